/*
 * Shows a fixed contact-joined text for a social push, ignoring any message in the intent. It
 * reuses the missed-call button set by passing this view to the static helper in
 * PushCallInfoContent.
 */
package com.dalromex.easicall.push.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.dalromex.easicall.R;

/**
 * A social push ("cj"): a contact has joined the service; call, video call or message them.
 */
public class PushSocialContent extends PushContent {

	private PushCallInfoContent.PushCallInfoContentListener mListener;

	public PushSocialContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(PushCallInfoContent.PushCallInfoContentListener listener) {
		mListener = listener;
	}

	/**
	 * Package-private, so only classes in this package can read the listener given to setListener.
	 */
	PushCallInfoContent.PushCallInfoContentListener getListener() {
		return mListener;
	}

	@Override
	public void setNotificationContentFromIntent(Intent intent) {
		super.setNotificationContentFromIntent(intent);
		mText.setText(R.string.push_contact_joined);
		PushCallInfoContent.setMissedCallButtons(this);
	}
}
