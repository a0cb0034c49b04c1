package com.dalromex.easicall.push.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.dalromex.easicall.R;
import com.dalromex.easicall.push.VippiePushNotification;

/**
 * The account has no credit left for a call (a payment-required push, or a call answered with
 * 402): the push's message, or a default text, and a button to recharge.
 */
public class PushPaymentRequiredContent extends PushContent {

	public interface PushPaymentContentListener {
		void onPaymentRequired();
	}

	private PushPaymentContentListener mListener;

	public PushPaymentRequiredContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(PushPaymentContentListener listener) {
		mListener = listener;
	}

	@Override
	public void setNotificationContentFromIntent(Intent intent) {
		super.setNotificationContentFromIntent(intent);
		String message = intent.getStringExtra(VippiePushNotification.PUSH_NOTIFICATION_EXTRA_MESSAGE_KEY);
		if (isEmpty(message)) {
			mText.setText(R.string.push_payment_required);
		} else {
			mText.setText(message);
		}
		setButtons(new int[] { R.string.push_recharge }, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onPaymentRequired();
			}
		});
	}
}
