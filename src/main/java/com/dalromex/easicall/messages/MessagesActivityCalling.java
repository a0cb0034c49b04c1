package com.dalromex.easicall.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalromex.easicall.R;
import com.dalromex.easicall.messages.widget.MessagesListAdapter;
import com.dalromex.easicall.messages.widget.MessagesListAdapterCalling;
import com.jalvatra.messages.Message;
import com.jalvatra.util.Uri;

public class MessagesActivityCalling extends MessagesActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Focus and keyboard are requested 500 ms after creation. The null check covers a layout
		// without the edit field.
		mHandler.postDelayed(new Runnable() {		
			@Override
			public void run() {
				if (mMessageEditText != null) {
					mMessageEditText.requestFocus();
					showKeyboard();
					showKeyboard();
				}			
			}
		}, 500);
		
		// Attachments are not offered in calling mode. This needs super.onCreate to have set the
		// field, or it throws.
		mMessageAddAttachment.setVisibility(View.GONE);
	}
	
	@Override
	protected void setContentViewMessages() {
		setContentView(R.layout.messages_calling);
	}
	
	/**
	 * Creates an intent that can be used to start activity.
	 * 
	 * @param context
	 *            - context.
	 * @param uri
	 *            - uri of contact.
	 * @return intent.
	 */
	public static Intent createStartIntent(Context context, Uri uri) {
		// Unlike the attachments variant, this does not force the attachments menu open.
		final Intent intent = new Intent(context, MessagesActivityCalling.class);
		MessagesActivity.setAddress(intent, uri.getDisplayName());
		int messageType = Message.determineMessageTypeFromUriScheme(uri);
		MessagesActivity.setMessageType(intent, messageType);
		MessagesActivity.setLogin(intent, uri.getUser());
		return intent;
	}
	
	@Override
	protected MessagesListAdapter provideMessagesListAdapter() {
		return new MessagesListAdapterCalling(this);
	}
	
	@Override
	protected void setMessage(int resId) {
		// we don't show a message in calling mode.
	}
	
	@Override
	protected void setMessage(String msg) {
		// we don't show a message in calling mode.
	}
}
