/*
 * Fills the push panel for a message push. PushContent reads the sender first, then the type tag
 * picks either a fixed attachment label or the message text from the intent. Unlike the other
 * panels, this one shows the reply field and send button. Sending, tapping the text, and the call
 * and video buttons all report the current login and display name to the listener, and typing in
 * the reply field reports that a reply has begun.
 */
package com.dalromex.easicall.push.widget;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import com.dalromex.easicall.R;
import com.dalromex.easicall.push.VippiePushNotification;

/**
 * A message push ("tm" text, "gm"/"vm"/"am" picture, video or audio): the text, or what the
 * attachment is; a tap on it opens the conversation; a reply can be typed and sent; call and
 * video call buttons.
 */
public class PushMessageContent extends PushContent {

	public interface PushMessageContentListener {
		void onMessageSend(String adress, String messageDisplayName, String messageText);

		void onMessageClick(int messagesType, String messageDisplayName, String adress);

		void onCallButtonClick(String address, String displayname);

		void onVideoButtonClick(String address, String displayname);

		/** The user started typing a reply. */
		void onMessageStarted();
	}

	/**
	 * Index 0, 1 and 2 give the picture, video and audio labels.
	 */
	private static final int[] ATTACHMENT_LABELS = { R.string.push_picture_message, R.string.push_video_message,
			R.string.push_audio_message };

	private PushMessageContentListener mListener;

	public PushMessageContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The base constructor hides these two views; this panel turns them back on.
		mReply.setVisibility(VISIBLE);
		mSend.setVisibility(VISIBLE);
		mSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the reply text as typed; there is no trimming or empty check here.
				mListener.onMessageSend(mLogin, mDisplayName, mReply.getText().toString());
			}
		});
		mText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Always opens the conversation with message type 0, whatever the push's type tag
				// was.
				mListener.onMessageClick(0, mDisplayName, mLogin);
			}
		});
		mReply.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Fires on every change that leaves text in the field, not just on the first
				// character, and is skipped while no listener is set.
				if (s.length() > 0 && mListener != null) {
					mListener.onMessageStarted();
				}
			}
		});
	}

	public void setListener(PushMessageContentListener listener) {
		mListener = listener;
	}

	@Override
	public void setNotificationContentFromIntent(Intent intent) {
		super.setNotificationContentFromIntent(intent);
		int type = VippiePushNotification.MessagePushNotification.getMessageTypeFromTag(
				VippiePushNotification.getPushNotificationTypeTagFromIntent(intent));
		// Any type outside 0 to 2, negative values included, shows the message extra as plain
		// text.
		if (type >= 0 && type < ATTACHMENT_LABELS.length) {
			mText.setText(ATTACHMENT_LABELS[type]);
		} else {
			mText.setText(intent.getStringExtra(VippiePushNotification.PUSH_NOTIFICATION_EXTRA_MESSAGE_KEY));
		}
		// Clears a reply left from the previous push; because the field ends up empty, this does
		// not call onMessageStarted.
		mReply.setText(null);
		// Only two labels, so the third button is hidden.
		setButtons(new int[] { R.string.push_call, R.string.push_video }, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onCallButtonClick(mLogin, mDisplayName);
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onVideoButtonClick(mLogin, mDisplayName);
			}
		});
	}
}
