package com.jalvatra.sip;

import android.telephony.TelephonyManager;

import com.dalromex.easicall.VippieApplication;
import com.jalvatra.audio.AudioController;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the calls in progress and the active one, queues every operation on the executor and
 * turns the calls' changes into listener events. A subclass talks to the SIP stack.
 */
public abstract class AbstractSipCallsManager implements ISipCallsManager {

	/**
	 * A change reported by the stack, applied to the call it names on that call's thread.
	 */
	protected interface ISipCallStateChangeHandler {
		void handleStateChange(ISipCall call);
	}

	private final CopyOnWriteArraySet<SipCallsManagerListener> mListeners = new CopyOnWriteArraySet<SipCallsManagerListener>();
	/**
	 * Single calls and conferences; the calls inside a conference are held by it. Guarded by
	 * itself.
	 */
	private final List<AbstractSipCall> mCalls = new ArrayList<AbstractSipCall>();
	private volatile ISipCall mActiveCall;
	private volatile IAsyncCallsManagerExecutor mExecutor;

	protected AbstractSipCallsManager() {
	}

	protected void open(ISipManager sipManager) {
		if (mExecutor == null) {
			IAsyncCallsManagerExecutor executor = new AsyncCallsManagerExecutor(this);
			executor.open();
			mExecutor = executor;
		}
	}

	protected void close() {
		IAsyncCallsManagerExecutor executor = mExecutor;
		mExecutor = null;
		if (executor != null) {
			executor.close();
		}
		synchronized (mCalls) {
			mCalls.clear();
		}
		mActiveCall = null;
	}

	protected abstract AbstractSipCall createCall(SipUri uri, int type, boolean video);

	protected abstract AbstractSipCall createParkingCall(SipUri uri, int type, String replacesHeader);

	/**
	 * Places the call and returns the id the stack gave it.
	 */
	protected abstract int onMakeCall(ISipCall call) throws ISipCall.SipCallException;

	protected abstract void onAcceptCall(ISipCall call, boolean video) throws ISipCall.SipCallException;

	protected abstract void onEndCall(ISipCall call) throws ISipCall.SipCallException;

	protected abstract void onSetCallHold(ISipCall call, boolean hold) throws ISipCall.SipCallException;

	protected abstract void onSendDTMF(ISipCall call, String digits) throws ISipCall.SipCallException;

	protected abstract void onToggleCallVideoStream(ISipCall call) throws ISipCall.SipCallException;

	protected abstract void onTransferCall(ISipCall call, SipUri uri) throws ISipCall.SipCallException;

	protected abstract void onTransferCall(ISipCall call1, ISipCall call2) throws ISipCall.SipCallException;

	protected abstract int getInvalidCallId();

	protected abstract void onStateChanged(ISipCall call, int lastState, int newState);

	/**
	 * Turns down an incoming call that cannot be taken.
	 */
	protected abstract void onRejectCall(ISipCall call);

	@Override
	public void registerListener(SipCallsManagerListener listener) {
		if (listener != null) {
			mListeners.add(listener);
		}
	}

	@Override
	public void unregisterListener(SipCallsManagerListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void requestCalls(final SipCallsManagerListener listener) throws SipCallsManagerException {
		executor().post(new Runnable() {
			@Override
			public void run() {
				listener.onCalls(getCallsArray(), mActiveCall);
			}
		});
	}

	@Override
	public ISipCall makeCall(SipUri uri, boolean video) throws SipCallsManagerException {
		return placeCall(createCall(uri, 1, video));
	}

	@Override
	public ISipCall makeParkingCall(SipUri uri, String replacesHeader) throws SipCallsManagerException {
		return placeCall(createParkingCall(uri, 1, replacesHeader));
	}

	private ISipCall placeCall(AbstractSipCall call) throws SipCallsManagerException {
		IAsyncCallsManagerExecutor executor = executor();
		synchronized (mCalls) {
			if (getCallsCount() >= getMaxCallsCount()) {
				throw new SipCallsManagerException("Too many calls");
			}
			call.setListener(mCallListener);
			mCalls.add(call);
		}
		Log.i("AbstractSipCallsManager placing " + call);
		setActiveCall(call);
		onOutgoingCall(call);
		executor.makeCall(call);
		return call;
	}

	@Override
	public void acceptCall(ISipCall call, boolean video) throws SipCallsManagerException {
		setActiveCall(call);
		executor().acceptCall(call, video);
	}

	@Override
	public void endCall(ISipCall call) throws SipCallsManagerException {
		executor().endCall(call);
	}

	@Override
	public void setCallHold(ISipCall call, boolean hold) throws SipCallsManagerException {
		executor().setCallHold(call, hold);
	}

	@Override
	public void toggleVideoStream(ISipCall call) throws SipCallsManagerException {
		executor().toggleVideoStream(call);
	}

	@Override
	public void sendDTMF(ISipCall call, String digits) throws SipCallsManagerException {
		executor().sendDTMF(call, digits);
	}

	@Override
	public void transferCall(ISipCall call, SipUri destination) throws SipCallsManagerException {
		executor().transferCall(call, destination);
	}

	@Override
	public void transferCall(ISipCall call1, ISipCall call2) throws SipCallsManagerException {
		executor().transferCall(call1, call2);
	}

	@Override
	public void setActiveCall(ISipCall call) throws SipCallsManagerException {
		for (ISipCall other : getCallsArray()) {
			if (other != call && other.isConfirmed() && !other.isLocalHeld()) {
				setCallHold(other, true);
			}
		}
		if (call.isLocalHeld()) {
			setCallHold(call, false);
		}
		changeActiveCall(call);
		notifyCalls();
	}

	@Override
	public void makeConference() throws SipCallsManagerException {
		executor().post(new Runnable() {
			@Override
			public void run() {
				joinConference();
			}
		});
	}

	@Override
	public void endConference(final ConferenceCall conference) throws SipCallsManagerException {
		executor().post(new Runnable() {
			@Override
			public void run() {
				splitConference(conference);
				notifyCalls();
			}
		});
	}

	/**
	 * The confirmed single calls join the conference in progress, or a new one when there are at
	 * least two of them. Calls with video stay out.
	 */
	private void joinConference() {
		ConferenceCall conference = null;
		List<AbstractSipCall> calls = new ArrayList<AbstractSipCall>();
		synchronized (mCalls) {
			for (AbstractSipCall call : mCalls) {
				if (call instanceof ConferenceCall) {
					conference = (ConferenceCall) call;
				} else if (call.isConfirmed() && !call.isVideoActive() && !call.wasVideoActive()) {
					calls.add(call);
				}
			}
		}
		boolean isNew = conference == null;
		if (calls.isEmpty() || (isNew && calls.size() < 2)) {
			Log.w("AbstractSipCallsManager no calls to make a conference of");
			return;
		}
		if (isNew) {
			conference = new ConferenceCall();
		}
		// The calls move into the conference at once, so that no snapshot taken meanwhile on
		// another call's thread misses them.
		synchronized (mCalls) {
			mCalls.removeAll(calls);
			for (AbstractSipCall call : calls) {
				conference.add(call);
				call.setParent(conference);
			}
			if (isNew) {
				mCalls.add(conference);
			}
		}
		for (AbstractSipCall call : calls) {
			try {
				if (call.isLocalHeld()) {
					call.setHold(false);
				}
				call.setConference(true);
				call.addToConference();
			} catch (ISipCall.SipCallException e) {
				Log.w("AbstractSipCallsManager adding to conference: " + e);
			}
		}
		if (isNew) {
			for (SipCallsManagerListener l : mListeners) {
				l.onConferenceStart(conference);
			}
		}
		changeActiveCall(conference);
		notifyCalls();
	}

	/**
	 * The calls of the conference go back to the list, the first one active and the others held.
	 */
	private void splitConference(ConferenceCall conference) {
		List<AbstractSipCall> calls = new ArrayList<AbstractSipCall>(conference.getCalls());
		synchronized (mCalls) {
			if (!mCalls.remove(conference)) {
				return;
			}
			for (AbstractSipCall call : calls) {
				conference.remove(call);
				call.setParent(null);
				mCalls.add(call);
			}
		}
		AbstractSipCall first = calls.isEmpty() ? null : calls.get(0);
		for (AbstractSipCall call : calls) {
			try {
				call.setConference(false);
				if (call != first) {
					call.setHold(true);
				}
			} catch (ISipCall.SipCallException e) {
				Log.w("AbstractSipCallsManager removing from conference: " + e);
			}
		}
		for (SipCallsManagerListener l : mListeners) {
			l.onConferenceEnd(conference);
		}
		if (mActiveCall == conference) {
			changeActiveCall(first);
		}
	}

	protected void onOutgoingCall(ISipCall call) {
		for (SipCallsManagerListener l : mListeners) {
			l.onOutgoingCall(call);
		}
	}

	protected void onIncomingCall(ISipCall call) {
		for (SipCallsManagerListener l : mListeners) {
			l.onIncomingCall(call);
		}
	}

	protected void onCallEnded(AbstractSipCall call) {
		for (SipCallsManagerListener l : mListeners) {
			l.onCallEnded(call);
		}
	}

	/**
	 * Runs the handler on the thread of the call with this id, once the call is known. Changes
	 * for a call that is no longer in progress are dropped.
	 */
	protected void scheduleCallStateChange(final int callId, final ISipCallStateChangeHandler handler) {
		IAsyncCallsManagerExecutor executor = mExecutor;
		if (executor == null) {
			Log.w("AbstractSipCallsManager not open, state change dropped for call " + callId);
			return;
		}
		executor.post(callId, new Runnable() {
			@Override
			public void run() {
				AbstractSipCall call = findCall(callId);
				if (call != null) {
					handler.handleStateChange(call);
				} else {
					Log.w("AbstractSipCallsManager no call with id " + callId);
				}
			}
		});
	}

	/**
	 * Adds the incoming call on its own thread, so the stack's later changes for it come after.
	 * With all lines busy, or while the phone is in a GSM call, the call is turned down.
	 */
	protected void scheduleIncomingCall(final AbstractSipCall call) throws SipCallsManagerException {
		executor().post(call.getId(), new Runnable() {
			@Override
			public void run() {
				call.setListener(mCallListener);
				boolean busy;
				synchronized (mCalls) {
					busy = getCallsCount() >= getMaxCallsCount() || getGsmCallState() != TelephonyManager.CALL_STATE_IDLE;
					if (!busy) {
						mCalls.add(call);
					}
				}
				if (busy) {
					Log.w("AbstractSipCallsManager busy, rejecting " + call);
					onRejectCall(call);
					return;
				}
				// The ringing call takes the screen, over a call in progress too, to be answered.
				changeActiveCall(call);
				onIncomingCall(call);
				notifyCalls();
			}
		});
	}

	/**
	 * When the phone goes off hook in a GSM call, the calls in progress are held.
	 */
	protected void scheduleGsmCallStateChange() {
		IAsyncCallsManagerExecutor executor = mExecutor;
		if (executor == null) {
			return;
		}
		executor.post(new Runnable() {
			@Override
			public void run() {
				if (getGsmCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
					return;
				}
				for (ISipCall call : getCallsArray()) {
					if (call.isConfirmed() && !call.isLocalHeld()) {
						try {
							setCallHold(call, true);
						} catch (SipCallsManagerException e) {
							Log.w("AbstractSipCallsManager holding for GSM call: " + e);
						}
					}
				}
			}
		});
	}

	/*
	 * Called by the executor on the call's thread.
	 */

	int handleMakeCall(ISipCall call) throws Exception {
		try {
			return onMakeCall(call);
		} catch (Exception e) {
			// The call never reached the stack: it ends here.
			for (SipCallsManagerListener l : mListeners) {
				l.onError(call);
			}
			((AbstractSipCall) call).setState(5);
			throw e;
		}
	}

	void handleEndCall(ISipCall call) throws Exception {
		onEndCall(call);
	}

	void handleAcceptCall(ISipCall call, boolean video) throws Exception {
		try {
			onAcceptCall(call, video);
		} catch (Exception e) {
			for (SipCallsManagerListener l : mListeners) {
				l.onError(call);
			}
			throw e;
		}
	}

	void handleSetCallHold(ISipCall call, boolean hold) throws Exception {
		onSetCallHold(call, hold);
	}

	void handleToggleCallVideoStream(ISipCall call) throws Exception {
		onToggleCallVideoStream(call);
	}

	void handleSendDTMF(ISipCall call, String digits) throws Exception {
		onSendDTMF(call, digits);
	}

	void handleTransferCall(ISipCall call, SipUri uri) throws Exception {
		onTransferCall(call, uri);
		for (SipCallsManagerListener l : mListeners) {
			l.onCallTransfer(call, uri);
		}
	}

	void handleTransferCall(ISipCall call1, ISipCall call2) throws Exception {
		onTransferCall(call1, call2);
		for (SipCallsManagerListener l : mListeners) {
			l.onCallTransfer(call1, call2);
		}
	}

	private IAsyncCallsManagerExecutor executor() throws SipCallsManagerException {
		IAsyncCallsManagerExecutor executor = mExecutor;
		if (executor == null) {
			throw new SipCallsManagerException("Calls manager is not open");
		}
		return executor;
	}

	/**
	 * Counts the calls inside conferences one by one.
	 */
	private int getCallsCount() {
		synchronized (mCalls) {
			int count = 0;
			for (AbstractSipCall call : mCalls) {
				count += call instanceof ConferenceCall ? ((ConferenceCall) call).getCallsCount() : 1;
			}
			return count;
		}
	}

	private ISipCall[] getCallsArray() {
		synchronized (mCalls) {
			return mCalls.toArray(new ISipCall[mCalls.size()]);
		}
	}

	private AbstractSipCall findCall(int callId) {
		synchronized (mCalls) {
			for (AbstractSipCall call : mCalls) {
				if (call instanceof ConferenceCall) {
					for (AbstractSipCall child : ((ConferenceCall) call).getCalls()) {
						if (child.getId() == callId) {
							return child;
						}
					}
				} else if (call.getId() == callId) {
					return call;
				}
			}
		}
		return null;
	}

	/**
	 * Takes an ended call out of the list, or out of its conference; a conference left with one
	 * call is split. Returns false when the call was already gone.
	 */
	private boolean removeCall(AbstractSipCall call) {
		AbstractSipCall parent = call.getParent();
		if (parent instanceof ConferenceCall) {
			ConferenceCall conference = (ConferenceCall) parent;
			if (!conference.remove(call)) {
				return false;
			}
			call.setParent(null);
			if (conference.getCallsCount() < 2) {
				splitConference(conference);
			}
			return true;
		}
		synchronized (mCalls) {
			if (!mCalls.remove(call)) {
				return false;
			}
		}
		if (mActiveCall == call) {
			ISipCall[] calls = getCallsArray();
			changeActiveCall(calls.length > 0 ? calls[calls.length - 1] : null);
		}
		return true;
	}

	private void changeActiveCall(ISipCall call) {
		if (mActiveCall != call) {
			mActiveCall = call;
			for (SipCallsManagerListener l : mListeners) {
				l.onActiveCallChanged(call);
			}
		}
	}

	private void notifyCalls() {
		ISipCall[] calls = getCallsArray();
		ISipCall active = mActiveCall;
		for (SipCallsManagerListener l : mListeners) {
			l.onCalls(calls, active);
		}
	}

	private final AbstractSipCall.SipCallListener mCallListener = new AbstractSipCall.SipCallListener() {

		@Override
		public void onStateChanged(AbstractSipCall call, int oldState, int newState) {
			AbstractSipCallsManager.this.onStateChanged(call, oldState, newState);
			switch (newState) {
			case 3:
				for (SipCallsManagerListener l : mListeners) {
					l.onCallRinging(call);
				}
				break;
			case 4:
				AudioController.broadcastAudioInCall(VippieApplication.getContext());
				for (SipCallsManagerListener l : mListeners) {
					l.onCallConfirmed(call);
				}
				break;
			case 5:
				// SipCall.end() reports ENDED twice; the call is ended once.
				if (removeCall(call)) {
					onCallEnded(call);
				}
				break;
			}
			notifyCalls();
		}

		@Override
		public void onAudioMediaStateChanged(AbstractSipCall call, int audioState) {
			for (SipCallsManagerListener l : mListeners) {
				l.onCallAudioMediaStateChanged(call, audioState);
			}
			// Hold shows in the calls' snapshot.
			notifyCalls();
		}

		@Override
		public void onVideoMediaStateChanged(AbstractSipCall call, int videoState) {
			for (SipCallsManagerListener l : mListeners) {
				l.onCallVideoMediaStateChanged(call, videoState);
			}
			notifyCalls();
		}

		@Override
		public void onNotifyRemoteVideoOffer(AbstractSipCall call) {
			for (SipCallsManagerListener l : mListeners) {
				l.onCallRemoteVideoOffer(call);
			}
		}

		@Override
		public void onDTMFSend(AbstractSipCall call, String digits) {
			for (SipCallsManagerListener l : mListeners) {
				l.onCallDTMF(call, digits);
			}
		}

		@Override
		public void onConference(AbstractSipCall call, boolean state) {
			notifyCalls();
		}

		@Override
		public void onMuteChanged(AbstractSipCall call, boolean state) {
			for (SipCallsManagerListener l : mListeners) {
				l.onCallMute(call, state);
			}
		}
	};
}
