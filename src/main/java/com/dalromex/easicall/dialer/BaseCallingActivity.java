/*
 * Base screen for calls in progress. It subscribes a listener to the SIP calls manager that
 * forwards each event to an overridable hook, and it keeps a main-thread copy of the call list and
 * the active call for subclasses to query. Most setup waits for the first window focus: views are
 * inflated and set up, the listener is registered and a call snapshot is requested. The first
 * snapshot handles the launch intent and finishes the activity if no calls remain. Static fields
 * report whether an instance is running or visible, and hold a pending call whose transfer
 * onNewIntent completes.
 */
package com.dalromex.easicall.dialer;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.dalromex.easicall.DialerTabsActivity;
import com.dalromex.easicall.VippieActivity;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.contacts.ContactsActivity;
import com.dalromex.easicall.features.balance.IBalanceHandler;
import com.jalvatra.sip.ConferenceCall;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activity used to handle calls.
 */
public abstract class BaseCallingActivity extends VippieActivity {
	/**
	 * Static, so it is shared by all instances: set at the start of onCreate and cleared in
	 * onDestroy.
	 */
	private static boolean mRunning = false;
	/**
	 * False only between onResume and onPause; other screens read it through isHidden to decide
	 * whether to bring the calling screen forward.
	 */
	private static boolean mHidden = true;

	private ISipCallsManager mCallsManager;
	private ISipAudioManager mAudioManager;
	
	/**
	 * Each callback only forwards to the protected hook of the same meaning; the audio and video
	 * media-state events map to onAudioMediaStateChanged and onCallVideoMediaState. Only onCalls
	 * moves its work onto the main thread; the other hooks run on whatever thread the calls
	 * manager uses.
	 */
	private ISipCallsManager.SipCallsManagerListener mCallsManagerListener = new ISipCallsManager.SipCallsManagerListener() {
		
		@Override
		public void onOutgoingCall(ISipCall call) {
			BaseCallingActivity.this.onOutgoingCall(call);
		}
		
		@Override
		public void onIncomingCall(ISipCall call) {
			BaseCallingActivity.this.onIncomingCall(call);
		}
		
		@Override
		public void onCallRinging(ISipCall call) {
			BaseCallingActivity.this.onCallRinging(call);
		}

		@Override
		public void onCallConfirmed(ISipCall call) {
			BaseCallingActivity.this.onCallConfirmed(call);
		}

		@Override
		public void onCallEnded(ISipCall call) {
			BaseCallingActivity.this.onCallEnded(call);
		}

		@Override
		public void onCallAudioMediaStateChanged(ISipCall call,	int audioMediaState) {
			BaseCallingActivity.this.onAudioMediaStateChanged(call, audioMediaState);
		}
		
		@Override
		public void onCallMute(ISipCall call, boolean mute) {
			BaseCallingActivity.this.onCallMute(call, mute);
		}

		@Override
		public void onCallDTMF(ISipCall call, String digits) {
			BaseCallingActivity.this.onCallDTMF(call, digits);
		}

		@Override
		public void onCallVideoMediaStateChanged(ISipCall call,	int videoMediaState) {
			BaseCallingActivity.this.onCallVideoMediaState(call, videoMediaState);
		}

		@Override
		public void onCallRemoteVideoOffer(ISipCall call) {
			BaseCallingActivity.this.onCallRemoteVideoOffer(call);
		}

		@Override
		public void onActiveCallChanged(ISipCall activeCall)
		{
			BaseCallingActivity.this.onActiveCallChanged(activeCall);
		}

		@Override
		public void onCallTransfer(ISipCall call, SipUri target) {
			BaseCallingActivity.this.onCallTransfer(call, target);
		}

		@Override
		public void onCallTransfer(ISipCall call1, ISipCall call2) {
			BaseCallingActivity.this.onCallTransfer(call1, call2);
		}

		@Override
		public void onConferenceStart(ConferenceCall conference) {
			BaseCallingActivity.this.onConferenceStart(conference);
		}

		@Override
		public void onConferenceEnd(ConferenceCall conference) {
			BaseCallingActivity.this.onConferenceEnd(conference);
		}

		@Override
		public void onError(ISipCall call) {
			BaseCallingActivity.this.onError(call);
		}

		@Override
		public void onCalls(ISipCall[] calls, ISipCall active) {
			BaseCallingActivity.this.onCalls(calls, active);
		}
	};
	/**
	 * Replaced wholesale by each onCalls snapshot on the main thread, so it mirrors the manager's
	 * last reported list rather than tracking individual events.
	 */
	private List<ISipCall> mCalls = new ArrayList<ISipCall>();

	// main thread handler
	private Handler mHandler = new Handler();

	private ProximitySensor mProximitySensor;

	private PowerManager.WakeLock mWakeLock;
	private KeyguardManager.KeyguardLock mKeyguardLock;

	// current active call
	private ISipCall mActiveCall = null;
	/**
	 * Set just before a snapshot is requested and cleared by the first reply, so
	 * onInitialCallsUpdated runs once per request.
	 */
	private boolean mInitialCallsUpdate;

	/**
	 * SipCall that should be transfered after user select number
	 * to be transfered too. Should be null everytime after that operation completed.
	 */
	protected static ISipCall sCallToTransfer;

	/**
	 * Guards the one-time setup in onWindowFocusChanged; focus changes back and forth many times
	 * during a call.
	 */
	private boolean mFirstShow;
	protected boolean mStartedInScreenLock; // true if activity is started while screen is locked

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("Calling.onCreate()");
		mRunning = true;
		super.onCreate(savedInstanceState);
		// Keeps the display on for as long as this window is shown.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mFirstShow = true;
		// True when the keyguard was showing or input was restricted at creation time; subclasses
		// can use it to adjust their behaviour on the lock screen.
		mStartedInScreenLock = detectIfStartedInScreenLock();
		Log.v("BaseCallingActivity mStartedInScreenLock: " + mStartedInScreenLock);
		createProximitySensor();
	}
	
	private boolean detectIfStartedInScreenLock() {
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		return km.inKeyguardRestrictedInputMode();
	}

	/**
	 * Registers for call events and requests the current calls before the audio manager is
	 * fetched; until this runs, mCallsManager and mAudioManager are null.
	 */
	protected void onActivitySetup() {
		retrieveActiveCalls();
		setAudioManager();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// do setup when the window gets focus for the first time
		if (hasFocus && mFirstShow) {
			// Cleared before setup so later focus gains do not inflate views again, register a
			// second listener or request another snapshot.
			mFirstShow = false;
			onInflateViews();
			onSetupViews();
			onActivitySetup();
		}
	}

	protected void onInflateViews() {
	}

	protected void onSetupViews() {
	}

	private void createProximitySensor() {
		mProximitySensor = new ProximitySensor(this);
	}

	protected void enableProximitySensor() {
		mProximitySensor.setEnabled(true);
	}
	
	protected void disableProximitySensor() {
		mProximitySensor.setEnabled(false);
	}

	/**
	 * The snapshot answer arrives through the listener's onCalls and is applied on the main
	 * thread. If the manager refuses the request, the screen cannot show any calls, so it closes.
	 */
	protected void retrieveActiveCalls() {
		ISipManager sipManager = VippieApplication.getSipManager();
		mCallsManager = sipManager.getCallManager();
		mCallsManager.registerListener(mCallsManagerListener);
		mInitialCallsUpdate = true;
		try {
			mCallsManager.requestCalls(mCallsManagerListener);
		} catch (ISipCallsManager.SipCallsManagerException ex) {
			Log.w("BaseCallingActivity requestCalls error: "+ex);
			this.finish();
		}
	}
	
	private void setAudioManager() {
		ISipManager sipManager = VippieApplication.getSipManager();
		mAudioManager = sipManager.getAudioManager();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		mHidden = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The proximity sensor is switched off whenever the screen leaves the foreground;
		// subclasses have to enable it again.
		this.disableProximitySensor();
		mHidden = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.v("Calling.onDestroy()");
		// Releases the wake lock and restores the keyguard before listeners are dropped; both
		// calls do nothing if the lock was never taken.
		this.disableWakeLock();
		this.enableKeyguard();
		
		// Null when the window never gained focus, because setup never ran.
		if (mCallsManager != null) {
			mCallsManager.unregisterListener(mCallsManagerListener);
		}
		
		mCallsManagerListener = null;
		mCallsManager = null;
		mAudioManager = null;
		// Drops any pending transfer so a later calling screen does not act on a call chosen here.
		sCallToTransfer = null;
		
		mRunning = false;
		// Asks the balance feature to refresh once the calling screen goes away; any failure is
		// only logged.
		this.refreshBalance();
		super.onDestroy();
	}
	
	private void refreshBalance() {
		IBalanceHandler bh;
		try {
			bh = VippieApplication.getFeaturesManager().getBalanceHandler();
			if (bh != null) {
				bh.check(IBalanceHandler.OnAction.REFRESH);
			}
		} catch (Exception e) {
			Log.e("BaseCallingActivity error refresh balance: " + e);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.v("Calling.onNewIntent()");
		// The intent is handled before super is called. getIntent() still returns the launch
		// intent because setIntent is not called here.
		handleNewIntent(intent);
		super.onNewIntent(intent);
	}
	
	/**
	 * Only ACTION_GET_NUMBER is acted on. A number is parsed, given the default host if it has
	 * none, and used to transfer the stored call. With no number the transfer is dropped.
	 * sCallToTransfer is cleared in both cases.
	 */
	private void handleNewIntent(Intent intent) {
		if ((intent.getAction() != null) && intent.getAction().equals(BaseDialerActivity.ACTION_GET_NUMBER)) {
			String uri = intent.getStringExtra(BaseDialerActivity.EXTRA_NUMBER);
			Log.v("Calling.onNewIntent() Transfering Call to number: " + uri);
			if (uri != null) {
				SipUri sipUri = SipUri.parse(uri);
				sipUri = VippieApplication.addHostIfMissing(sipUri);
				this.transferCall(sCallToTransfer, sipUri);
			}
			
			sCallToTransfer = null;
		}
	}

	@Override
	public void onBackPressed() {
		// With no calls the screen closes; otherwise the whole task moves to the background and
		// the calls keep running.
		if (this.getCallsCount() <= 0) {
			this.finish();
		} else {
			this.moveTaskToBack(true);
		}
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		switch (keyCode) {

		// Volume keys change the SIP audio volume instead of the system stream and are always
		// consumed.
		case KeyEvent.KEYCODE_VOLUME_UP: {
			mAudioManager.incVolume();
			break;
		}
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			mAudioManager.decVolume();
			break;
		}
		default: {
			// Keys that isKeyHandled claims are consumed without reaching super; any other key
			// falls through to the default handling.
			if (!isKeyHandled(keyCode)) {
				consumed = super.onKeyDown(keyCode, event);
			}
			break;
		} // default
		} // switch

		return consumed;
	}

	/**
	 * Claims only MENU, so that the default menu does not open during a call; subclasses can
	 * override it to claim more keys.
	 */
	protected boolean isKeyHandled(int keyCode) {
		boolean consumed = true;
		
		switch (keyCode) {
		// consume menu key down to avoid default menu behavior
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

	protected final ISipCallsManager getCallsManager() {
		return mCallsManager;
	}

	/**
	 * Returns the live internal list, which the next onCalls snapshot clears and refills.
	 */
	protected List<ISipCall> getCalls() {
		return mCalls;
	}

	protected final int getCallsCount() {
		return mCalls.size();
	}
	
	/**
	 * Walks the current snapshot; for example, calls [confirmed, ringing, confirmed] give 2.
	 */
	protected final int getConfirmedCallsCount() {
		int count = 0;

		for(ISipCall call: mCalls) {
			if(call.isConfirmed()) {
				count++;
			}
		}

		return count;
	}
	
	protected final int getConferenceCount() {
		int count = 0;

		for(ISipCall call: mCalls) {
			if(call.isConferenceCall()) {
				count++;
			}
		}

		return count;
	}

	protected final ISipAudioManager getAudioManager() {
		return mAudioManager;
	}

	protected final ISipCall getActiveCall() {
		return mActiveCall;
	}

	/**
	 * Exceptions from the manager are logged and swallowed, so callers get no failure signal;
	 * endCall works the same way.
	 */
	protected final void acceptCall(ISipCall call, boolean video) {
		try {
			mCallsManager.acceptCall(call, video);
		} catch (Exception ex) {
			Log.e(ex);
		}
	}

	protected final void endCall(ISipCall call) {
		try {
			mCallsManager.endCall(call);
		} catch (Exception ex) {
			Log.e(ex);
		}
	}

	protected final void transferCall(ISipCall call, SipUri target) {
		Log.i("Calling.transferCall: " + call + " to " + target);
		try {
			mCallsManager.transferCall(call, target);
		} catch (ISipCallsManager.SipCallsManagerException ex) {
			Log.e(ex);
		}
	}

	protected final void transferCall(ISipCall call1, ISipCall call2) {
		Log.i("Calling.transferCall: " + call1 + " and " + call2);
		try {
			mCallsManager.transferCall(call1, call2);
		} catch (ISipCallsManager.SipCallsManagerException ex) {
			Log.e(ex);
		}
	}

	Handler handler = new Handler();
	/**
	 * The work is posted to the handler, so it runs after the current callback returns. If the SIP
	 * stack was started by a push notification it is restarted first, then the dialer tabs are
	 * opened in a new task with ACTION_RESTORE.
	 */
	protected final void restoreDialer() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (VippieApplication.getSipManager().isStartedFromPushNotification()) {
					VippieApplication.restartSipManager();
				}
				Intent intent = new Intent(BaseCallingActivity.this, DialerTabsActivity.class).setAction(BaseDialerActivity.ACTION_RESTORE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

	protected final void restoreContacts() {
		Intent intent = new Intent(this, ContactsActivity.class).setAction(BaseDialerActivity.ACTION_RESTORE).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	/**
	 * Keeps the call in the static field, then opens contacts in transfer-pick mode. The transfer
	 * is completed by handleNewIntent when an ACTION_GET_NUMBER intent reaches this activity.
	 */
	protected final void getNumberFromDialerAndTransferCall(ISipCall call) {
		sCallToTransfer = call;
		Intent intent = new Intent(this, ContactsActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		ContactsActivity.setMode(ContactsActivity.Mode.PICK_PHONE_NUMBER_FOR_TRANSFER, intent);
		startActivity(intent);
	}

	/**
	 * The default hooks from here down to onError only log; subclasses override the ones they
	 * need.
	 */
	protected void onOutgoingCall(ISipCall call) {
		Log.i("SipCallsManagerListener.onOutgoingCall: " + call);
	}

	protected void onIncomingCall(ISipCall call) {
		Log.i("SipCallsManagerListener.onIncomingCall: " + call);
	}
	
	protected void onCallRinging(ISipCall call) {
		Log.i("SipCallsManagerListener.onCallRinging: " + call);
	}

	protected void onCallConfirmed(ISipCall call) {
		Log.i("SipCallsManagerListener.onCallConfirmed: " + call);
	}

	protected void onCallEnded(ISipCall call) {
		Log.i("SipCallsManagerListener.onCallEnded: " + call);
	}

	protected void onAudioMediaStateChanged(ISipCall call, int mediaState) {
		Log.i("SipCallsManagerListener.onMediaStateChanged: " + call + " mediaState=" + mediaState);
	}
	
	protected void onCallMute(ISipCall call, boolean mute) {
		Log.i("SipCallsManagerListener.onCallMute: " + call + " mute=" + mute);
	}
	
	protected void onCallDTMF(ISipCall call, String digits) {
		Log.i("SipCallsManagerListener.onCallDTMF: " + call + " digits=" + digits);
	}
	
	protected void onCallVideoMediaState(ISipCall call, int videoMediaState) {
		Log.i("SipCallsManagerListener.onCallVideoMediaState: " + call + " video=" + videoMediaState);
	}
	
	protected void onCallRemoteVideoOffer(ISipCall call) {
		Log.i("SipCallsManagerListener.onCallRemoteVideoOffer: " + call);
	}

	protected void onActiveCallChanged(ISipCall activeCall) {
		Log.v("SipCallsManagerListener.onActiveCallChanged: " + activeCall);
	}

	protected void onCallTransfer(ISipCall call, SipUri target) {
		Log.v("SipCallsManagerListener.onCallTransfer: " + call + " to " + target);
	}

	protected void onCallTransfer(ISipCall call1, ISipCall call2) {
		Log.v("SipCallsManagerListener.onCallTransfer: " + call1 + " and " + call2);
	}

	protected void onConferenceStart(ConferenceCall conference) {
		Log.v("SipCallsManagerListener.onConferenceStart: " + conference);
	}

	protected void onConferenceEnd(ConferenceCall conference) {
		Log.v("SipCallsManagerListener.onConferenceEnd: " + conference);
	}

	protected void onError(ISipCall call) {
		Log.e("SipCallsManagerListener.onError: " + call);
	}

	/**
	 * Posts to the main thread, so mCalls and mActiveCall change only there. Example: the first
	 * snapshot [A, B] with active B fills mCalls with A and B, sets the active call to B, runs
	 * onInitialCallsUpdated and then onCallsUpdated. Later snapshots run only onCallsUpdated.
	 */
	protected void onCalls(final ISipCall[] calls, final ISipCall active) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.v(String.format("SipCallsManagerListener.onCalls: %s active:%s", Arrays.toString(calls), active));
				mCalls.clear();
				for (ISipCall call : calls) {
				  mCalls.add(call);
				}
				mActiveCall = active;

				if (mInitialCallsUpdate) {
					mInitialCallsUpdate = false;
					onInitialCallsUpdated(calls, active);
				}
				onCallsUpdated(calls, active);				
			}
		});
	}

	/**
	 * Processes the launch intent once the calls are known, because a transfer needs the call
	 * list. If nothing is left to show, the screen closes, and the dialer is restored when the SIP
	 * stack came from a push notification.
	 */
	protected void onInitialCallsUpdated(ISipCall[] calls, ISipCall active) {
		// handle the intent the activity was started with
		handleNewIntent(this.getIntent());

		// no more active calls - finish activity 
		if (this.getCallsCount() == 0) {
			this.finish();
			
			if (VippieApplication.getSipManager().isStartedFromPushNotification()) {
				restoreDialer();
			}
		}
	}
	
	protected void onCallsUpdated(ISipCall[] calls, ISipCall active) {
	}

	/**
	 * Reads the shared static flag, so it reflects the most recent onCreate or onDestroy of any
	 * instance.
	 */
	public static final boolean isRunning() {
		return mRunning;
	}
	
	public static final boolean isHidden() {
		return mHidden;
	}

	/**
	 * Empty View handler that layouts can name as a click target that does nothing.
	 */
	public final void nop(View v) {

	}

	/**
	 * Does nothing if a lock is already held. The flags turn the screen on at full brightness, and
	 * failures are only logged.
	 */
	protected void enableWakeLock() {
		if (mWakeLock == null) {
			Log.d("Calling: acquiring WakeLock");
			try {
				PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "Vippie");
				mWakeLock.acquire();
				Log.i("Calling: acquired WakeLock");
			} catch (Exception ex) {
				Log.w("Calling: error acquiring WakeLock: " + ex);
			}
		}
	}

	/**
	 * The field is cleared even when release throws, so the next enableWakeLock creates a new
	 * lock.
	 */
	protected void disableWakeLock() {
		if (mWakeLock != null) {
			Log.d("Calling: Releasing WakeLock");

			// releasing wakelock can possibly throw exception
			try {
				mWakeLock.release();
				Log.i("Calling: Released WakeLock");
			} catch (Exception ex) {
				Log.w("Calling: error releasing WakeLock: " + ex);
			}
			mWakeLock = null;
		}
	}

	/**
	 * Pairs with disableKeyguard: it restores the keyguard only if this instance disabled it, and
	 * can safely be called again.
	 */
	protected void enableKeyguard() {
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
	}

	/**
	 * Creates and disables the lock only once; repeat calls do nothing until enableKeyguard clears
	 * it.
	 */
	protected void disableKeyguard() {
		if (mKeyguardLock == null) {
			mKeyguardLock = ((KeyguardManager)getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("Vippie");
			mKeyguardLock.disableKeyguard();
		}
	}
}
