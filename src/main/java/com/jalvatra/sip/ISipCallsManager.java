package com.jalvatra.sip;

/**
 * Places and controls calls. Every operation is queued and runs on the call's own thread; the
 * outcome reaches the listeners.
 */
public interface ISipCallsManager {

	interface SipCallsManagerListener {
		void onOutgoingCall(ISipCall call);

		void onIncomingCall(ISipCall call);

		void onCallRinging(ISipCall call);

		void onCallConfirmed(ISipCall call);

		void onCallEnded(ISipCall call);

		void onCallAudioMediaStateChanged(ISipCall call, int audioMediaState);

		void onCallMute(ISipCall call, boolean mute);

		void onCallDTMF(ISipCall call, String digits);

		void onCallVideoMediaStateChanged(ISipCall call, int videoMediaState);

		void onCallRemoteVideoOffer(ISipCall call);

		void onActiveCallChanged(ISipCall activeCall);

		void onCallTransfer(ISipCall call, SipUri target);

		void onCallTransfer(ISipCall call1, ISipCall call2);

		void onConferenceStart(ConferenceCall conference);

		void onConferenceEnd(ConferenceCall conference);

		void onError(ISipCall call);

		/**
		 * The whole list of calls (a conference stands for the calls in it) and the active one.
		 */
		void onCalls(ISipCall[] calls, ISipCall activeCall);
	}

	class SipCallsManagerException extends Exception {
		private static final long serialVersionUID = 1L;

		public SipCallsManagerException(String message) {
			super(message);
		}
	}

	void registerListener(SipCallsManagerListener listener);

	void unregisterListener(SipCallsManagerListener listener);

	/**
	 * The listener gets onCalls later, on the manager's thread.
	 */
	void requestCalls(SipCallsManagerListener listener) throws SipCallsManagerException;

	/**
	 * Starts an outgoing call to the address, which must have its host.
	 */
	ISipCall makeCall(SipUri uri, boolean video) throws SipCallsManagerException;

	/**
	 * Picks up a call that the server parked: the INVITE carries the given Replaces header.
	 */
	ISipCall makeParkingCall(SipUri uri, String replacesHeader) throws SipCallsManagerException;

	void acceptCall(ISipCall call, boolean video) throws SipCallsManagerException;

	void endCall(ISipCall call) throws SipCallsManagerException;

	void setCallHold(ISipCall call, boolean hold) throws SipCallsManagerException;

	void toggleVideoStream(ISipCall call) throws SipCallsManagerException;

	void sendDTMF(ISipCall call, String digits) throws SipCallsManagerException;

	void transferCall(ISipCall call, SipUri destination) throws SipCallsManagerException;

	void transferCall(ISipCall call1, ISipCall call2) throws SipCallsManagerException;

	/**
	 * Makes the call the active one, holding the other calls in progress.
	 */
	void setActiveCall(ISipCall call) throws SipCallsManagerException;

	/**
	 * Joins the confirmed calls into one conference.
	 */
	void makeConference() throws SipCallsManagerException;

	/**
	 * Splits the conference back into single calls.
	 */
	void endConference(ConferenceCall conference) throws SipCallsManagerException;

	String getCallInfo(ISipCall call) throws SipCallsManagerException;

	int getMaxCallsCount();

	/**
	 * The phone's own (GSM) call state: 0 idle, 1 ringing, 2 off hook.
	 */
	int getGsmCallState();
}
