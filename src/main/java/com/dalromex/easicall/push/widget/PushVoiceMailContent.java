/*
 * Fills a notification view for a voicemail push. The type extra chooses between the video and
 * voice texts, and the listen, call and SMS buttons pass the sender fields inherited from
 * PushContent on to a listener. setListener must be called before any button is clicked, since
 * each click handler dereferences mListener without a null check.
 */
package com.dalromex.easicall.push.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.dalromex.easicall.R;
import com.dalromex.easicall.push.VippiePushNotification;

/**
 * A voicemail push ("vn"): listen to it (type 0 voice, 1 video, from the "type" extra), call the
 * caller back or message them.
 */
public class PushVoiceMailContent extends PushContent {

	public interface PushVoiceMailContentListener {
		void onListenButtonClick(int mVoiceMailType, String adress);

		void onCallButtonClick(String address, String displayname);

		void onSmsButtonClick(String address, String displayname);
	}

	private PushVoiceMailContentListener mListener;
	/**
	 * 0 for voice and 1 for video. It is set again for each intent and read only when the listen
	 * button is clicked.
	 */
	private int mVoiceMailType;

	public PushVoiceMailContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(PushVoiceMailContentListener listener) {
		mListener = listener;
	}

	@Override
	public void setNotificationContentFromIntent(Intent intent) {
		super.setNotificationContentFromIntent(intent);
		boolean video = VippiePushNotification.VoiceMailPushNotification.isVideoMail(
				intent.getStringExtra(VippiePushNotification.PUSH_NOTIFICATION_EXTRA_VOICEMAIL_TYPE_KEY));
		mVoiceMailType = video ? 1 : 0;
		mText.setText(video ? R.string.push_new_videomail : R.string.push_new_voicemail);
		// Three labels and three handlers, in the same order: listen, call, SMS.
		setButtons(new int[] { R.string.push_listen, R.string.push_call, R.string.push_sms }, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mLogin and mDisplayName are read at click time, so a click uses the values from
				// the last intent shown.
				mListener.onListenButtonClick(mVoiceMailType, mLogin);
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onCallButtonClick(mLogin, mDisplayName);
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onSmsButtonClick(mLogin, mDisplayName);
			}
		});
	}
}
