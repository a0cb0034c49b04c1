package com.dalromex.easicall.messages.widget;

import android.content.Context;
import android.widget.Toast;

import com.dalromex.easicall.R;

/**
 * The chat list during a call: an image opens as usual, but a video or an audio clip is not
 * played over the call.
 */
public class MessagesListAdapterCalling extends MessagesListAdapter {

	private final Context mContext;

	public MessagesListAdapterCalling(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void handleAttachmentShow(String filename, int type) {
		if (type == 0) {
			super.handleAttachmentShow(filename, type);
		} else {
			Toast.makeText(mContext, R.string.message_att_not_allowed, Toast.LENGTH_SHORT).show();
		}
	}
}
