package com.jalvatra.sip;

/**
 * Runs the calls manager's work off the caller's thread: the operations on one call in order on
 * that call's own thread, and the manager's own work on a main handler thread.
 */
public interface IAsyncCallsManagerExecutor {

	/**
	 * Logs an error when not called on the main handler thread.
	 */
	void checkIfMainHandlerThread(String codePoint);

	void makeCall(ISipCall call);

	void endCall(ISipCall call);

	void acceptCall(ISipCall call, boolean video);

	void setCallHold(ISipCall call, boolean hold);

	void toggleVideoStream(ISipCall call);

	void sendDTMF(ISipCall call, String digits);

	void transferCall(ISipCall call, SipUri uri);

	void transferCall(ISipCall call1, ISipCall call2);

	/**
	 * Runs the runnable on the thread of the call with this id.
	 */
	void post(int callId, Runnable runnable);

	/**
	 * Runs the runnable on the main handler thread.
	 */
	void post(Runnable runnable);

	void open();

	void close();
}
