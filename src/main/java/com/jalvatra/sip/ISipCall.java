package com.jalvatra.sip;

/**
 * A call as the screens see it. Types: 0 incoming, 1 outgoing, 2 conference. States: 0 IDLE,
 * 1 INCOMING, 2 DIALING, 3 RINGING, 4 CONFIRMED, 5 ENDED. Media states: 0 none, 1 active,
 * 2 local hold, 3 remote hold, 4 error.
 */
public interface ISipCall {

	class SipCallException extends Exception {
		private static final long serialVersionUID = 1L;

		public SipCallException() {
		}

		public SipCallException(String message) {
			super(message);
		}

		public SipCallException(Throwable cause) {
			super(cause);
		}
	}

	int getId();

	int getType();

	int getState();

	/**
	 * The last SIP status if it is a failure (400 and above), else 0.
	 */
	int getLastError();

	int getVideoMediaState();

	int getAudioMediaState();

	boolean isVideoActive();

	boolean wasVideoActive();

	boolean isLocalHeld();

	boolean isRemoteHeld();

	boolean isMuted();

	boolean hasBeenConfimed();

	boolean inConference();

	long getStartTime();

	long getConfirmTime();

	long getEndTime();

	/**
	 * Seconds since the call was confirmed, up to its end.
	 */
	int getCallDuration();

	boolean isIncoming();

	boolean isDialing();

	boolean isRinging();

	boolean isConfirmed();

	boolean isEnded();

	SipUri getUri();

	boolean isOutgoingCall();

	boolean isIncomingCall();

	boolean isConferenceCall();

	boolean isVideoRequested();

	boolean isRecording();

	/**
	 * A diagnostic dump of the call from the SIP stack.
	 */
	String getCallInfoFromPJSIP();
}
