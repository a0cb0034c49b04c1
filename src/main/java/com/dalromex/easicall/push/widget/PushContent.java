package com.dalromex.easicall.push.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.push.VippiePushNotification;

/**
 * A panel of the push pop-up (layout push_content): who the push is about, its text, a reply
 * field with its send button (messages only) and up to three action buttons. The panels set the
 * labels and hide what they don't use.
 */
abstract class PushContent extends LinearLayout {

	protected final TextView mName;
	protected final TextView mText;
	protected final EditText mReply;
	protected final Button mSend;
	protected final Button[] mButtons;
	/** The sender's login and shown name from the last intent. */
	protected String mLogin, mDisplayName;

	PushContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.push_content, this, true);
		mName = (TextView) findViewById(R.id.push_content_name);
		mText = (TextView) findViewById(R.id.push_content_text);
		mReply = (EditText) findViewById(R.id.push_content_reply);
		mSend = (Button) findViewById(R.id.push_content_send);
		mButtons = new Button[] { (Button) findViewById(R.id.push_content_button1),
				(Button) findViewById(R.id.push_content_button2), (Button) findViewById(R.id.push_content_button3) };
		mReply.setVisibility(GONE);
		mSend.setVisibility(GONE);
	}

	/**
	 * Reads the sender (login "cl", name "cdn", else "caller", else the login) and shows the name.
	 */
	public void setNotificationContentFromIntent(Intent intent) {
		mLogin = VippiePushNotification.getPushNotificationSenderAddressFromIntent(intent);
		mDisplayName = VippiePushNotification.getPushNotificationCallerDisplayNameFromIntent(intent);
		if (isEmpty(mDisplayName)) {
			mDisplayName = intent.getStringExtra(VippiePushNotification.PUSH_NOTIFICATION_CALLER_KEY);
		}
		if (isEmpty(mDisplayName)) {
			mDisplayName = mLogin;
		}
		mName.setText(mDisplayName);
		mText.setText(null);
	}

	static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Labels the buttons in order, each with its action; buttons without one are hidden.
	 */
	protected void setButtons(int[] labels, View.OnClickListener... actions) {
		for (int i = 0; i < mButtons.length; i++) {
			if (i < labels.length) {
				mButtons[i].setText(labels[i]);
				mButtons[i].setOnClickListener(actions[i]);
				mButtons[i].setVisibility(VISIBLE);
			} else {
				mButtons[i].setVisibility(GONE);
			}
		}
	}
}
