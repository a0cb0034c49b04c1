/*
 * Each callback of ISipCallsManager.SipCallsManagerListener gets an empty body, so a caller can
 * register a listener that overrides only the events it follows; AppLauncher.followCalls, for one,
 * overrides just onCalls to keep the current call list.
 */
package com.jalvatra.sip;

/**
 * A listener that ignores every event; subclasses override the ones they need.
 */
public class SipCallsManagerListenerStub implements ISipCallsManager.SipCallsManagerListener {

	@Override
	public void onOutgoingCall(ISipCall call) {
	}

	@Override
	public void onIncomingCall(ISipCall call) {
	}

	@Override
	public void onCallRinging(ISipCall call) {
	}

	@Override
	public void onCallConfirmed(ISipCall call) {
	}

	@Override
	public void onCallEnded(ISipCall call) {
	}

	@Override
	public void onCallAudioMediaStateChanged(ISipCall call, int audioMediaState) {
	}

	@Override
	public void onCallMute(ISipCall call, boolean mute) {
	}

	@Override
	public void onCallDTMF(ISipCall call, String digits) {
	}

	@Override
	public void onCallVideoMediaStateChanged(ISipCall call, int videoMediaState) {
	}

	@Override
	public void onCallRemoteVideoOffer(ISipCall call) {
	}

	@Override
	public void onActiveCallChanged(ISipCall activeCall) {
	}

	@Override
	public void onCallTransfer(ISipCall call, SipUri target) {
	}

	/**
	 * This overload, for a transfer between two calls, is a separate callback from the one taking
	 * a SipUri target; overriding one leaves the other empty.
	 */
	@Override
	public void onCallTransfer(ISipCall call1, ISipCall call2) {
	}

	@Override
	public void onConferenceStart(ConferenceCall conference) {
	}

	@Override
	public void onConferenceEnd(ConferenceCall conference) {
	}

	@Override
	public void onError(ISipCall call) {
	}

	/**
	 * Carries the whole current call list together with the active call.
	 */
	@Override
	public void onCalls(ISipCall[] calls, ISipCall activeCall) {
	}
}
