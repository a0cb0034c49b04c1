/*
 * Connects the shared SIP call-management base class to Android. It builds SipCall and
 * ParkingSipCall objects, turns call-control requests into calls on those objects, and opens the
 * incoming or outgoing call screen with the call's data as intent extras. Between open and close
 * it holds four app-local broadcast receivers. They turn call-state, audio-media, video-mode and
 * remote-video-offer broadcasts into handlers queued by call id through scheduleCallStateChange,
 * and each handler later updates the matching SipCall. The static receivers reach the live
 * instance through the application's SIP manager, and a SIP 402 status opens the payment
 * notification screen.
 */
package com.dalromex.easicall.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.push.PushNotificationActivity;
import com.dalromex.easicall.push.VippiePushNotification;
import com.dalromex.easicall.service.ServiceMediaState;
import com.jalvatra.audio.AudioController;
import com.jalvatra.sip.AbstractSipCall;
import com.jalvatra.sip.AbstractSipCallsManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.util.Calendar;

public class SipCallsManager extends AbstractSipCallsManager {

	/**
	 * Context used for system services, receiver registration and starting call screens; it is set
	 * once in the constructor.
	 */
	private Context mContext;

	public static final String ACTION_SIP_INCOMING_CALL = "com.dalromex.easicall.ACTION_SIP_INCOMING_CALL";
	public static final String ACTION_SIP_OUTGOING_CALL = "com.dalromex.easicall.ACTION_SIP_OUTGOING_CALL";
	/**
	 * SIP response code 402 (Payment Required); handleCallStatus reacts to it by showing the
	 * payment screen.
	 */
	public static final int SIP_STATUS_PAYMENT_REQUIRED = 402;

	/**
	 * Stays 0 until open runs, so a manager that was never opened reports a limit of 0 from
	 * getMaxCallsCount.
	 */
	private int mMaxCalls = 0;

	/**
	 * Adds the caller and call type to the app call log, stamped with the current time; any
	 * exception is logged and swallowed, so a call-log failure cannot break the reject path that
	 * calls this.
	 */
	private static void saveToCallLog(SipUri incomingCaller, int callType, int duration) {
		Log.d("SipCallsManager - saving call to call log: " + incomingCaller);

		try {
			VippieApplication.getCallLog().add(incomingCaller, callType, 0, Calendar.getInstance().getTime());
		} catch (Exception e) {
			Log.e("SipCallsManager - error saving to call log: " + e);
		}

	}

	@Override
	public int getGsmCallState() {
		int result = TelephonyManager.CALL_STATE_IDLE;

		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		int state = tm.getCallState();

		switch (state) {
			case TelephonyManager.CALL_STATE_IDLE: {
				result = TelephonyManager.CALL_STATE_IDLE;
			}
			break;
			case TelephonyManager.CALL_STATE_OFFHOOK: {
				result = TelephonyManager.CALL_STATE_OFFHOOK;
			}
			break;
			case TelephonyManager.CALL_STATE_RINGING: {
				result = TelephonyManager.CALL_STATE_RINGING;
			}
			break;
		}

		return result;
	}

	/**
	 * True only when the given URI equals the URI of the current SIP profile, compared with
	 * Uri.equals.
	 */
	private boolean isMyUri(Uri uri) {
		Uri myUri = VippieApplication.getSipManager().getSipProfile().getSipUri();
		return uri.equals(myUri);
	}

	/**
	 * Only stores the context; the call limit and the receivers are set up later, in open.
	 */
	protected SipCallsManager(Context context) {
		Log.i("SipCallsManager.create()");
		mContext = context;
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 (TIRAMISU) the receiver is registered as not exported, so other apps
		// cannot deliver broadcasts to it; earlier releases use the two-argument overload, which
		// has no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Only 402 triggers an action; every other status, success codes included, is ignored here.
	 */
	private void handleCallStatus(int status) {
		switch (status) {
			case SIP_STATUS_PAYMENT_REQUIRED:
				showPaymentNotification();
				break;
		}
	}

	private void showPaymentNotification() {
		// Started from the application context, so FLAG_ACTIVITY_NEW_TASK is required; the type
		// extra tells PushNotificationActivity to show the payment notification.
		Intent pushNotificationIntent = new Intent(VippieApplication.getContext(),
				PushNotificationActivity.class);
		pushNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pushNotificationIntent.setAction(VippiePushNotification.ACTION_PUSH_NOTIFICATION_INTENT);
		pushNotificationIntent.putExtra(VippiePushNotification.PUSH_NOTIFICATION_TYPE_INTENT_KEY, VippiePushNotification.PaymentPushNotification.ID);

		VippieApplication.getContext().startActivity(pushNotificationIntent);
	}

	@Override
	protected AbstractSipCall createCall(SipUri uri, int type, boolean isVideo) {
		SipCall call = new SipCall(uri, type, isVideo);
		return call;
	}

	@Override
	protected AbstractSipCall createParkingCall(SipUri uri, int type, String replacesHeader) {
		return new ParkingSipCall(uri, type, replacesHeader);
	}

	@Override
	protected void open(ISipManager sipManager) {
		super.open(sipManager);

		// Up to four simultaneous calls are allowed once the manager is opened; getMaxCallsCount
		// returns this value.
		mMaxCalls = 4;

		// Each receiver is registered in its own try block, so a failure for one, such as a
		// repeated open, still lets the others register.
		try {
			registerAppReceiver(mCallstateReceiver, new IntentFilter("com.dalromex.easicall.CALLSTATE_CHANGED"));
		} catch (Exception e) {
			Log.w("Error registering callStateReceiver - already registered?" + e);
		}

		try {
			registerAppReceiver(mVideoMediaStateReceiver, new IntentFilter("com.dalromex.easicall.VIDEOMODE_CHANGED"));
		} catch (Exception e) {
			Log.w("Error registering videoModeReceiver - already registered?" + e);
		}

		try {
			registerAppReceiver(mRemoteVideoOfferReceiver, new IntentFilter("com.dalromex.easicall.INTENT_REMOTE_VIDEO_OFFER"));
		} catch (Exception e) {
			Log.w("Error registering incomingVideoOfferReceiver - already registered?" + e);
		}

		try {
			registerAppReceiver(mAudioMediaStateReceiver, new IntentFilter("com.dalromex.easicall.MEDIASTATE_CHANGED"));
		} catch (Exception e) {
			Log.w("Error registering mediaStateReceiver - already registered?" + e);
		}

	}

	@Override
	protected void close() {
		// The base class is closed first. Each unregister has its own try block because
		// unregisterReceiver throws for a receiver that is not registered, for example after an
		// open that failed, and one failure must not leave the others registered.
		super.close();

		try {
			mContext.unregisterReceiver(mCallstateReceiver);
		} catch (Exception e) {
			Log.w("SipCallsManager error while unregistering receiver: " + e);
		}

		try {
			mContext.unregisterReceiver(mVideoMediaStateReceiver);
		} catch (Exception e) {
			Log.w("SipCallsManager error while unregistering receiver: " + e);
		}

		try {
			mContext.unregisterReceiver(mRemoteVideoOfferReceiver);
		} catch (Exception e) {
			Log.w("SipCallsManager error while unregistering receiver: " + e);
		}

		try {
			mContext.unregisterReceiver(mAudioMediaStateReceiver);
		} catch (Exception e) {
			Log.w("SipCallsManager error while unregistering receiver: " + e);
		}

	}

	@Override
	public int getMaxCallsCount() {
		return mMaxCalls;
	}

	/**
	 * Turns a call-state broadcast into a handler queued for the call with that id; a missing int
	 * extra reads as 0.
	 */
	private BroadcastReceiver mCallstateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			int callId = intent.getExtras().getInt("EXTRA_CALL_ID");
			int callState = intent.getExtras().getInt("EXTRA_CALLSTATE");
			int status = intent.getExtras().getInt("EXTRA_STATUS");
			String statusInfo = intent.getExtras().getString("EXTRA_STATUS_INFO");

			Log.v("SipCallsManager: CallstateReceiver: id=" + callId + " state=" + callState + " status=" + status + " " + statusInfo);
			scheduleCallStateChange(callId, new SipCallPjSipStateChangeHandler(callState, status, statusInfo));

		}

	};

	/**
	 * Queues the broadcast's audio media state, a ServiceMediaState value, for the call with the
	 * broadcast's id.
	 */
	private BroadcastReceiver mAudioMediaStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int callId = intent.getExtras().getInt("EXTRA_CALL_ID");
			int audioMediaState = intent.getExtras().getInt("EXTRA_AUDIO_MEDIA_STATE");

			scheduleCallStateChange(callId, new SipCallMediaStateChangeHandler(audioMediaState));
		}

	};

	/**
	 * Reads the video state from the int extra EXTRA_IS_VIDEO_CALL_REQUESTED and queues it as that
	 * call's video media state.
	 */
	private BroadcastReceiver mVideoMediaStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int callId = intent.getExtras().getInt("EXTRA_CALL_ID");
			int videoMediaState = intent.getExtras().getInt("EXTRA_IS_VIDEO_CALL_REQUESTED");

			scheduleCallStateChange(callId, new SipCallVideoChangeHandler(videoMediaState));
		}

	};

	/**
	 * The broadcast carries only the call id; the queued handler tells that call that a remote
	 * video offer arrived.
	 */
	private BroadcastReceiver mRemoteVideoOfferReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int callId = intent.getExtras().getInt("EXTRA_CALL_ID");
			scheduleCallStateChange(callId, new SipCallNotifyRemoteVideoOfferHandler());
		}

	};

	/**
	 * Builds a bare outgoing-call intent that brings an existing call screen to the front without
	 * animation. It carries no call extras and no FLAG_ACTIVITY_NEW_TASK, so a caller outside an
	 * Activity has to add that flag before starting it.
	 */
	public static Intent getDefaultCallingActivityStartIntent() {
		Intent actionIntent = new Intent(ACTION_SIP_OUTGOING_CALL);
		actionIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		return actionIntent;
	}

	@Override
	protected void onOutgoingCall(ISipCall call) {
		// The call screen is started before super.onOutgoingCall runs. NEW_TASK lets mContext
		// start it outside an Activity, and CLEAR_TOP removes any activities above an existing
		// instance of the screen.
		Intent actionIntent = new Intent(ACTION_SIP_OUTGOING_CALL);
		actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		putCallDataIntoIntent(call, actionIntent);
		mContext.startActivity(actionIntent);

		super.onOutgoingCall(call);
	}

	@Override
	protected void onIncomingCall(ISipCall call) {
		// Audio is switched to ringing before the incoming-call screen opens; the base class
		// handles the call afterwards.
		AudioController.broadcastAudioRinging(mContext);

		Intent actionIntent = new Intent(ACTION_SIP_INCOMING_CALL);
		actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		putCallDataIntoIntent(call, actionIntent);
		mContext.startActivity(actionIntent);

		super.onIncomingCall(call);
	}

	/**
	 * Copies the id, URI, type, state and video flag into the extras the call screens read; the
	 * call must be a SipCall, since every getter is reached through that cast.
	 */
	private void putCallDataIntoIntent(ISipCall call, Intent actionIntent) {
		actionIntent.putExtra("EXTRA_CALL_ID", ((SipCall) call).getId());
		actionIntent.putExtra("EXTRA_CALL_URI", ((SipCall) call).getUri());
		actionIntent.putExtra("EXTRA_CALL_TYPE", ((SipCall) call).getType());
		actionIntent.putExtra("EXTRA_CALL_STATE", ((SipCall) call).getState());
		actionIntent.putExtra("EXTRA_CALL_VIDEO", ((SipCall) call).isVideoRequested());
	}

	@Override
	protected void onCallEnded(AbstractSipCall call) {
		// Audio returns to normal mode before the base class finishes ending the call.
		AudioController.broadcastAudioNormal(mContext);
		super.onCallEnded(call);
	}

	/*
	 * CALL INTERACTION IMPLEMENTATION
	 */
	@Override
	protected int onMakeCall(ISipCall outgoingCall) throws ISipCall.SipCallException {
		// Ringing audio is broadcast before dialling. Any exception from make is wrapped in
		// SipCallException, and a negative id, such as getInvalidCallId's -1, also counts as
		// failure, so a returned id is always zero or more.
		SipCall call = (SipCall) outgoingCall;
		int id;
		AudioController.broadcastAudioRinging(mContext);
		try {
			Log.d("SipCallsManager making " + call);
			id = call.make();

			Log.i("SipCallsManager - makeCall - assigned call id: " + call);
		} catch (Exception e) {
			throw new ISipCall.SipCallException(e);
		}

		if (id < 0) {
			throw new ISipCall.SipCallException("PJSipCall: id < 0");
		}

		return id;
	}

	@Override
	protected void onAcceptCall(ISipCall call, boolean video) throws ISipCall.SipCallException {
		AbstractSipCall sipCall = (AbstractSipCall) call;
		// Accepting a call that is already confirmed is logged and skipped, so a repeated accept
		// does nothing.
		if (sipCall.isConfirmed()) {
			Log.w("SipCallsManager call accept ignored, already accepted: " + call);
		} else {
			sipCall.accept(video);
		}
	}

	@Override
	protected void onEndCall(ISipCall call) throws ISipCall.SipCallException {
		AbstractSipCall sipCall = (AbstractSipCall) call;
		sipCall.end();
	}

	@Override
	protected void onSetCallHold(ISipCall call, boolean hold) throws ISipCall.SipCallException {
		AbstractSipCall sipCall = (AbstractSipCall) call;

		sipCall.setHold(hold);

	}

	@Override
	protected void onSendDTMF(ISipCall call, String digits) throws ISipCall.SipCallException {
		AbstractSipCall sipCall = (AbstractSipCall) call;
		sipCall.sendDTMF(digits);
	}

	@Override
	protected void onToggleCallVideoStream(ISipCall call) throws ISipCall.SipCallException {
		AbstractSipCall sipCall = (AbstractSipCall) call;

		sipCall.toggleVideoStream();
	}

	@Override
	protected void onTransferCall(ISipCall call, SipUri uri) throws ISipCall.SipCallException {
		AbstractSipCall sipCall = (AbstractSipCall) call;
		sipCall.transfer(uri);
	}

	@Override
	protected void onTransferCall(ISipCall call1, ISipCall call2) throws ISipCall.SipCallException {
		// Transfers the first call to the second call's URI; the second call object is not
		// otherwise touched, and call1 must be a SipCall.
		SipCall sipCall = (SipCall) call1;
		sipCall.transfer(call2.getUri());
	}

	@Override
	protected int getInvalidCallId() {
		// -1 marks a call without an id; onMakeCall rejects any negative id returned by make.
		return -1;
	}

	@Override
	protected void onStateChanged(ISipCall call, int lastState, int newState) {

	}

	@Override
	protected void onRejectCall(ISipCall call) {
		AbstractSipCall sipCall = (AbstractSipCall) call;
		int callId = sipCall.getId();
		Log.d("SipCallsManager - rejecting call: " + callId);

		// A failed reject on the SIP service is only logged; the call is still written to the call
		// log with type 2 afterwards.
		try {
			SipManager.getService().rejectCall(callId);
			Log.d("SipCallsManager - call rejected: " + callId);
		} catch (Exception e) {
			Log.w("SipCallsManager - call reject error! " + e);
		}

		saveToCallLog(call.getUri(), 2, 0);

	}

	@Override
	public String getCallInfo(ISipCall call) throws ISipCallsManager.SipCallsManagerException {
		AbstractSipCall sipCall = (AbstractSipCall) call;
		return sipCall.getCallInfoFromPJSIP();
	}

	/**
	 * On a phone-state broadcast, asks the current calls manager to reschedule its GSM call state;
	 * it does nothing when the SIP manager has no calls manager yet.
	 */
	public static class PhoneStateChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			SipManager sipManager = (SipManager) VippieApplication.getSipManager();

			SipCallsManager callsManager = (SipCallsManager) sipManager.getCallManager();
			if (callsManager != null) {
				callsManager.scheduleGsmCallStateChange();
			}
		}

	}

	/**
	 * Builds a SipCall from an incoming-call broadcast and hands it to the calls manager as an
	 * incoming call.
	 */
	public static class IncommingCallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int callId = intent.getExtras().getInt("EXTRA_CALL_ID");
			String uri = intent.getExtras().getString("EXTRA_URI");
			boolean isVideoRequested = intent.getExtras().getBoolean("EXTRA_IS_VIDEO_CALL_REQUESTED");

			Log.v("SipCallsManager: IncommingCallReceiver: id = " + callId + " uri = " + uri + " isVideoRequested = " + isVideoRequested);

			SipManager sipManager = (SipManager) VippieApplication.getSipManager();
			// The SIP manager is opened before the calls manager is fetched, so that a manager
			// exists to receive the call.
			sipManager.open(false);

			SipCallsManager callsManager = (SipCallsManager) sipManager.getCallManager();
			SipUri sipUri = SipUri.parse(uri);
			// Type 0 is passed through unchanged. The broadcast's id is set so that later state
			// broadcasts with the same EXTRA_CALL_ID match this call, and the PJSIP state is
			// preset to 2 before scheduling.
			SipCall call = (SipCall) callsManager.createCall(sipUri, 0, isVideoRequested);
			call.setId(callId);
			call.setPJSipState(2);
			try {
				callsManager.scheduleIncomingCall(call);
			} catch (ISipCallsManager.SipCallsManagerException e) {
				Log.w("IncomingCallReceiver error scheduling incoming call: " + e);
			}

		}

	}

	/**
	 * Holds one PJSIP state, status code and status text captured from a broadcast, and applies
	 * them when the base class runs the handler for the matching call.
	 */
	private class SipCallPjSipStateChangeHandler implements ISipCallStateChangeHandler {

		private int mCallState;
		private int mStatus;
		private String mStatusInfo;

		public SipCallPjSipStateChangeHandler(int callState, int status, String statusInfo) {
			mCallState = callState;
			mStatus = status;
			mStatusInfo = statusInfo;
		}

		@Override
		public void handleStateChange(ISipCall call) {
			Log.v(String.format("SipCallsManager: handleStateChange call:%s pjsipState=%s status:%d info:%s", call, SipCall.getPjsipStateDescription(mCallState), mStatus, mStatusInfo));

			SipCall sipCall = (SipCall) call;

			// The status is stored before the state, and only then is it checked for 402, so a
			// payment-required reply opens the payment screen after the call has been updated.
			sipCall.setPJSipLastStatus(mStatus);
			sipCall.setPJSipState(mCallState);

			handleCallStatus(mStatus);

		}

	}

	/**
	 * Stores an audio media state on the call. The switch only builds a log label, and a value
	 * outside the five known states logs as an empty string.
	 */
	private class SipCallMediaStateChangeHandler implements ISipCallStateChangeHandler {

		private int mAudioMediaState;

		public SipCallMediaStateChangeHandler(int mediaState) {
			mAudioMediaState = mediaState;
		}

		@Override
		public void handleStateChange(ISipCall call) {
			SipCall sipCall = (SipCall) call;

			sipCall.setAudioMediaState(mAudioMediaState);

			String callMediaState = "";
			switch (mAudioMediaState) {
				case ServiceMediaState.NONE:
					callMediaState = "NONE";
					break;
				case ServiceMediaState.ACTIVE:
					callMediaState = "ACTIVE";
					break;
				case ServiceMediaState.LOCAL_HOLD:
					callMediaState = "LOCAL_HOLD";
					break;
				case ServiceMediaState.REMOTE_HOLD:
					callMediaState = "REMOTE_HOLD";
					break;
				case ServiceMediaState.ERROR:
					callMediaState = "ERROR";
					break;
			}

			Log.v(String.format("SipCallsManager: handleAudioMediaStateChange call:%s (Audio = %s)", call, callMediaState));
		}

	}

	/**
	 * Works like the audio handler but for the video media state, again with a label used only for
	 * logging.
	 */
	private class SipCallVideoChangeHandler implements ISipCallStateChangeHandler {

		private int mVideoMediaState;

		public SipCallVideoChangeHandler(int videoMode) {
			mVideoMediaState = videoMode;
		}

		@Override
		public void handleStateChange(ISipCall call) {
			SipCall sipCall = (SipCall) call;

			sipCall.setVideoMediaState(mVideoMediaState);

			String callMediaState = "";
			switch (mVideoMediaState) {
				case ServiceMediaState.NONE:
					callMediaState = "NONE";
					break;
				case ServiceMediaState.ACTIVE:
					callMediaState = "ACTIVE";
					break;
				case ServiceMediaState.LOCAL_HOLD:
					callMediaState = "LOCAL_HOLD";
					break;
				case ServiceMediaState.REMOTE_HOLD:
					callMediaState = "REMOTE_HOLD";
					break;
				case ServiceMediaState.ERROR:
					callMediaState = "ERROR";
					break;
			}

			Log.v(String.format("SipCallsManager: handleVideoMediaStateChange call:%s (Video = %s)", call, callMediaState));
		}

	}

	/**
	 * Tells the call that the remote side offered video; it needs no data beyond the call the base
	 * class passes in.
	 */
	private class SipCallNotifyRemoteVideoOfferHandler implements ISipCallStateChangeHandler {

		@Override
		public void handleStateChange(ISipCall call) {
			SipCall sipCall = (SipCall) call;
			sipCall.notifyRemoteVideoOffer();

			Log.v(String.format("SipCallsManager: handleRemoteVideoOffer call:%s", call));
		}

	}

}
