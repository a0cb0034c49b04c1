/*
 * Fills the push panel for a call push. PushContent reads the sender first, then the type tag
 * chooses between an incoming-call layout with answer and reject buttons and the missed-call
 * layout with three buttons. setMissedCallButtons is shared with PushSocialContent and takes the
 * listener from whichever of the two panels it is given. The incoming buttons read the listener
 * when clicked, but the missed-call buttons capture it when they are set.
 */
package com.dalromex.easicall.push.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.dalromex.easicall.R;
import com.dalromex.easicall.push.VippiePushNotification;

/**
 * A call push: an incoming call parked on the server ("ic": answer or reject) or a missed call
 * ("mc": call back, video call, message).
 */
public class PushCallInfoContent extends PushContent {

	public interface PushCallInfoContentListener {
		void onIncomingCallAnswer(String adress, String messageDisplayName, String callerReplaceheade);

		void onIncomingCallReject();

		void onMissedCallCall(String adress, String messageDisplayName);

		void onMissedCallVideo(String adress, String messageDisplayName);

		void onMissedCallSMS(String adress, String messageDisplayName);
	}

	private PushCallInfoContentListener mListener;
	/**
	 * Read from the intent on each call to setNotificationContentFromIntent and passed to
	 * onIncomingCallAnswer.
	 */
	private String mReplaceHeader;

	public PushCallInfoContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(PushCallInfoContentListener listener) {
		mListener = listener;
	}

	@Override
	public void setNotificationContentFromIntent(Intent intent) {
		super.setNotificationContentFromIntent(intent);
		mReplaceHeader = VippiePushNotification.getPushNotificationCallerReplaceHeaderFromIntent(intent);
		// The video flag only changes the incoming-call text; the missed-call buttons are the same
		// for both kinds of call.
		boolean video = VippiePushNotification.CallInfoPushNotification.isVideoCallType(
				VippiePushNotification.getPushNotificationCallerCallTypeFromIntent(intent));
		if (VippiePushNotification.CallInfoPushNotification.isIncomingCallInfo(
				VippiePushNotification.getPushNotificationTypeTagFromIntent(intent))) {
			mText.setText(video ? R.string.push_incoming_video_call : R.string.push_incoming_call);
			// Two labels, so setButtons hides the third button.
			setButtons(new int[] { R.string.push_answer, R.string.push_reject }, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onIncomingCallAnswer(mLogin, mDisplayName, mReplaceHeader);
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onIncomingCallReject();
				}
			});
		} else {
			setMissedCallButtons(this);
		}
	}

	/**
	 * Call back, video call and message buttons, as missed calls and social pushes show them.
	 */
	static void setMissedCallButtons(final PushContent content) {
		// Any panel that is neither of these two classes fails the cast. The listener is read now,
		// so a listener set later is not seen by these buttons until they are set again.
		final PushCallInfoContentListener listener = content instanceof PushCallInfoContent
				? ((PushCallInfoContent) content).mListener : ((PushSocialContent) content).getListener();
		content.setButtons(new int[] { R.string.push_call, R.string.push_video, R.string.push_sms },
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The login and name are read from the panel at click time, so a later
						// intent on the same panel changes whom these buttons contact.
						listener.onMissedCallCall(content.mLogin, content.mDisplayName);
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onMissedCallVideo(content.mLogin, content.mDisplayName);
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onMissedCallSMS(content.mLogin, content.mDisplayName);
					}
				});
	}
}
