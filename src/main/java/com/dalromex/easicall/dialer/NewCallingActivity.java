package com.dalromex.easicall.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.dalromex.easicall.R;
import com.dalromex.easicall.contacts.ContactAvatarRetriever;
import com.dalromex.easicall.sip.SipCallsManager;
import com.dalromex.easicall.util.NotificationHelper;
import com.jalvatra.sip.ISipCall;

/**
 * The call screen: shows the calls in progress through ContentViewActiveCall and closes when the
 * last one ends. While it has calls, the status notification leads back to it. For a call coming
 * in it wakes the screen and shows over the lock screen; in a call without video the screen goes
 * off at the ear.
 */
public class NewCallingActivity extends BaseCallingActivity {

	private ContentViewActiveCall mActiveCallView;
	private boolean mCallNotificationShown;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.new_calling);

		if (SipCallsManager.ACTION_SIP_INCOMING_CALL.equals(getIntent().getAction())) {
			enableWakeLock();
			disableKeyguard();
		}
	}

	@Override
	protected void onActivitySetup() {
		super.onActivitySetup();
		mActiveCallView = new ContentViewActiveCall(this, getCallsManager(), getAudioManager(),
				new ContactAvatarRetriever());
		mActiveCallView.setStartedInScreenLock(mStartedInScreenLock);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateProximitySensor();
	}

	@Override
	protected void onDestroy() {
		if (mActiveCallView != null) {
			mActiveCallView.onDestroy();
			mActiveCallView = null;
		}
		if (mCallNotificationShown) {
			NotificationHelper.hideStatusNotification(this);
			NotificationHelper.showRegisterNotification(this);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mActiveCallView != null) {
			mActiveCallView.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCallsUpdated(ISipCall[] calls, ISipCall active) {
		super.onCallsUpdated(calls, active);
		if (calls.length == 0) {
			finish();
			return;
		}
		if (mActiveCallView != null) {
			mActiveCallView.onCallsUpdated(calls, active);
			mActiveCallView.onShow();
		}
		if (!mCallNotificationShown) {
			mCallNotificationShown = true;
			NotificationHelper.showCallNotification(this);
		}
		if (!isRinging(active)) {
			// The screen was woken for the ringing call only.
			disableWakeLock();
		}
		updateProximitySensor();
	}

	private static boolean isRinging(ISipCall call) {
		return call != null && call.isIncomingCall() && !call.isConfirmed() && !call.isEnded();
	}

	/**
	 * On at the ear only while this screen shows a call that is neither ringing nor showing video.
	 */
	private void updateProximitySensor() {
		ISipCall active = getActiveCall();
		if (!isHidden() && active != null && !isRinging(active) && !active.isVideoActive()) {
			enableProximitySensor();
		} else {
			disableProximitySensor();
		}
	}
}
