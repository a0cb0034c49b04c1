/*
 * Base for dialer screens. It shows the dialer layout, listens to SIP manager events for the whole
 * life of the activity and to voicemail (MWI) events only while resumed, and forwards both to
 * empty hooks. The intent action sets the mode: ACTION_GET_NUMBER makes dialing or picking a
 * contact send the number back to NewCallingActivity instead of placing a call. Dialpad numbers go
 * to the native dialer for emergencies, to SIP routing, or to a call-type chooser when
 * call-through is on.
 */
package com.dalromex.easicall.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieActivity;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.settings.SettingsManagerImpl;
import com.dalromex.easicall.sip.SipContactsSynchronizationManager;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipMwiManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

/**
 * Base activity for concrete dialer activities.
 */
public class BaseDialerActivity extends VippieActivity {
	private ISipManager mSipManager;

	/**
	 * Number-request mode: set by handleIntent for ACTION_GET_NUMBER and cleared once returnNumber
	 * sends a number back.
	 */
	private boolean mRequestNumber;

	/**
	 * onReady is ignored; the other callbacks forward to the empty hooks below.
	 */
	private ISipManager.SipManagerListener mSipManagerListener = new ISipManager.SipManagerListener() {
		
		@Override
		public void onReady(ISipManager sip) {
		}

		@Override
		public void onOpen(ISipManager sip) {
			BaseDialerActivity.this.onSipManagerOpen();
		}

		@Override
		public void onClose(ISipManager sip) {
			BaseDialerActivity.this.onSipManagerClose();
		}

		@Override
		public void onRegistrationStarted(ISipManager sip) {
			BaseDialerActivity.this.onRegistrationStarted();
		}

		@Override
		public void onRegistrationResult(ISipManager sip, int registrationState, int responseCode, String[] infos) {
			BaseDialerActivity.this.onRegistrationResult(registrationState, responseCode, infos);
		}
	};

	private ISipMwiManager.MwiManagerListener mSipMwiManagerListener = new ISipMwiManager.MwiManagerListener() {

		@Override
		public void onNewVoiceMessages(int voiceMessageCount, int urgentVoiceMessageCount) {
			BaseDialerActivity.this.onNewVoiceMessages(voiceMessageCount, urgentVoiceMessageCount);
		}

		@Override
		public void onMwiOpen(ISipMwiManager mwimanager) {
			BaseDialerActivity.this.onMwiOpen(mwimanager);
		}

		@Override
		public void onMwiClose() {
			BaseDialerActivity.this.onMwiClose();
		}
	};
	
	/**
	 * Actions and extras shared with the calling screen; ACTION_GET_NUMBER with EXTRA_NUMBER
	 * carries a picked transfer target back to it.
	 */
	public static final String ACTION_NO_SPLASH = "ACTION_NO_SPLASH";
	public static final String ACTION_GET_NUMBER = "ACTION_GET_NUMBER";
	public static final String ACTION_RESTORE = "ACTION_RESTORE";

	public static final String EXTRA_USER = "EXTRA_USER";
	public static final String EXTRA_PASS = "EXTRA_PASS";
	public static final String EXTRA_NUMBER= "NUMBER";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.dialer);
		
		mSipManager = VippieApplication.getSipManager();
		mSipManager.registerListener(mSipManagerListener);
		
		// The launch intent decides the initial mode.
		this.handleIntent(this.getIntent());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Registered in onResume and removed in onPause, so voicemail callbacks reach only a
		// visible dialer.
		mSipManager.getMwiManager().registerListener(mSipMwiManagerListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		mSipManager.getMwiManager().unregisterListener(mSipMwiManagerListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The SIP listener stays registered from onCreate until destruction, even while the screen
		// is in the background.
		mSipManager.unregisterListener(mSipManagerListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// MENU key-down is swallowed so the options menu opens on key-up instead.
		return isKeyHandled(keyCode) ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean consumed = true;
		switch (keyCode) {
		
		case KeyEvent.KEYCODE_MENU: {
			openOptionsMenu();
			consumed = true;
			break;
		}
		default: {
			consumed = super.onKeyUp(keyCode, event);
			break;
		} // default
		} // switch
		
		return consumed;
	}

	protected boolean isKeyHandled(int keyCode) {
		boolean consumed = true;
		
		switch (keyCode) {
		// consume menu key down to avoid default menu behavior,
		// handle it in keyup event
		case KeyEvent.KEYCODE_MENU: {
			consumed = true;
			break;
		}
		default: {
			consumed = false;
			break;
		} // default
		} // switch
		
		return consumed;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.handleIntent(intent);
	}
	
	/**
	 * Any non-null action resets the mode first, so ACTION_RESTORE switches request mode off. A
	 * null action leaves the previous mode as it was.
	 */
	protected void handleIntent(Intent intent) {
		if (intent.getAction() != null) {
			mRequestNumber = false;
			if (intent.getAction().equals(ACTION_GET_NUMBER)) {
				Log.i("Dialer.onNewIntent: GetNumberMode = true");
				mRequestNumber = true;
			}
		}
	}

	protected final ISipManager getSipManager() {
		return mSipManager;
	}
	
	protected final boolean isRegistered() {
		return mSipManager.isRegistered();
	}
	
	protected final boolean isTryingToRegister() {
		return mSipManager.isRegistering();
	}

	/**
	 * Brings the calling screen forward only when it is not already visible, reusing an existing
	 * instance.
	 */
	protected void restoreCalling() {
		if (NewCallingActivity.isHidden()) {
				Intent intent = new Intent(this, NewCallingActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
		}
	}

	/**
	 * Emergency numbers always go to the native dialer. Otherwise, with no number requested and
	 * call-through off, the call goes over SIP with the prepared number plus an "int" prefix as
	 * the user part and the raw number as the display name.
	 */
	protected final void makeDialpadCall(String number) {
		if (EmergencyNumbers.isEmergencyNumner(number)) {
			VippieApplication.nativeCall(number);
		} else {
			Log.d("Call thru state: " + SettingsManagerImpl.getInstance().isCallThruEnabled());
			// if no number is requested and call thru is off, use sip routing
			if (!mRequestNumber && !SettingsManagerImpl.getInstance().isCallThruEnabled()) {
				if (SipUri.isPhoneNumber(number)) {
					number = ""+ number;
				}
				String preparedNumber = SipContactsSynchronizationManager.prepareNumber(number);
				// use prefix for sip routing
				SipUri sipuri = SipUri.create("int" + preparedNumber, "", number, "");
				VippieApplication.makeGsmCall(this, sipuri);
			} else {
				// Call-through on opens the chooser whether or not a number is being requested;
				// with it off, this branch is only reached in request mode.
				if (SettingsManagerImpl.getInstance().isCallThruEnabled()) {
					Intent intent = new Intent(this, CallTypeChooseActivity.class);
					intent.putExtra("EXTRA_NUMBER", number);
					startActivity(intent);
				} else {
					returnNumber(number);
				}
				
			}
		}
	}

	/**
	 * In request mode the contact's current phone URI is returned instead of calling it.
	 */
	protected final void makeCall(Contact contact) {
		if (!mRequestNumber) {
			VippieApplication.handleContact(this, contact, 1);
		} else {
			returnNumber(contact.getCurrentPhone().getUri().getUriString());
		}
	}

	protected final void sendMessage(String number) {
		SipUri uri = SipUri.parse(number);
		VippieApplication.handleNumber(this, uri, 2);
		// The parsed URI is recycled once handleNumber returns, so it must not be kept beyond that
		// call.
		uri.recycle();
	}

	protected final void sendMessage(Contact contact) {
		VippieApplication.handleContact(this, contact, 2);
	}
	
	protected void onSipManagerOpen() {
		
	}
	
	protected void onSipManagerClose() {
		
	}

	protected void onRegistrationStarted() {

	}

	protected void onRegistrationResult(int registrationState, int responseCode, String[] info) {

	}
		
	protected void onNewVoiceMessages(int newMessagesCount, int oldMessagesCount) {

	}
	
	protected void onMwiOpen(ISipMwiManager mwimanager) {
		
	}
	
	protected void onMwiClose() {
		
	}
	
	public void nop(View v) {

	}
	
	/**
	 * Leaves request mode and sends ACTION_GET_NUMBER to NewCallingActivity. A null or empty
	 * number adds no extra, so the receiver gets no number and drops the pending transfer.
	 */
	private void returnNumber(String number) {
		Log.i("DialerActivity: returnNumber: " + number);
		
		mRequestNumber = false;
		
		Intent intent = new Intent(this, NewCallingActivity.class);
		intent.setAction(ACTION_GET_NUMBER);
		
		if (number != null && number.length() > 0) {
			intent.putExtra(EXTRA_NUMBER, number);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);	
	}
	
	
}
