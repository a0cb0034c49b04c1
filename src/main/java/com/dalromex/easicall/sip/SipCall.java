/*
 * Represents one SIP call on top of AbstractSipCall. Each action (make, accept, end, hold,
 * transfer, DTMF, video, conference) goes to the ISipService from SipManager, keyed by this call's
 * id, and any failure is wrapped in SipCallException. The id starts as ID_UNKNOWN and is set from
 * the id the service returns in make(). Raw PJSIP invite-state codes arrive through setPJSipState,
 * which keeps the code and maps it to the base-class state through translatePJSIPState.
 */
package com.dalromex.easicall.sip;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.service.ISipService;
import com.dalromex.easicall.service.ServiceMediaState;
import com.jalvatra.sip.AbstractSipCall;
import com.jalvatra.sip.ISipCall.SipCallException;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

public class SipCall extends AbstractSipCall {

	/**
	 * Marks a call with no id yet; make() rejects any returned id at or below this value.
	 */
	public final static int ID_UNKNOWN = -1;
	
	/**
	 * Raw PJSIP invite-state code from the last setPJSipState call, 0 before any; it is kept apart
	 * from the translated base state and shown by toString.
	 */
	protected int mPJSipState;
	
	/**
	 * The id and video flag are set before the null check, so a null uri still throws
	 * NullPointerException after they are set.
	 */
	protected SipCall(SipUri uri, int type, boolean videoRequested) {
		super(type);
		
		setId(ID_UNKNOWN);
		setVideoRequested(videoRequested);
		
		mPJSipState = 0;
		
		if (uri != null) {
			setUri(uri);
		} else {
			throw new NullPointerException();
		}
	}

	@Override
	public String toString() {
		return String.format("SipCall uri: %s id: %d pjsip_state: %s state: %s type: %d, isVideoRequested: %b", 
				getUri(), getId(), getPjsipStateDescription(mPJSipState),
				getStateDescription(getState()), 
				getType(), isVideoRequested());
	}

	@Override
	public int make() throws SipCallException {
		int callId = ID_UNKNOWN;
		try {
			Log.d("SipCall making " + this.toString());

			callId = getService().makeCall(getUri().getUriStringWithScheme(), isVideoRequested());
			
			setId(callId);
			Log.i("SipCall - makeCall - assigned call id: " + callId);
		} catch (Exception e) {
			throw new SipCallException(e);
		}
		
		// Reached only when the service returned normally; an id such as -1 or -5 fails here,
		// although setId has already stored it.
		if (ID_UNKNOWN >= callId) {
			throw new SipCallException("PJSipCall: id < 0");
		}
		
		return callId;
	}

	

	@Override
	public void accept(boolean video) throws SipCallException {
		try {
			Log.d("SipCall accepting " + this.toString());

			// Only an incoming call that has not ended may be accepted; this exception is caught
			// just below and wrapped again.
			if (!isIncomingCall() || isEnded()) {
				throw new SipCallException("Cant accept call: " + this.toString());
			}

			getService().acceptCall(getId(), video);
			return;
		} catch (Exception e) {
			Log.e("SipCall error while accepting call: " + e);
			throw new SipCallException(e);
		}
	}
	
	

	@Override
	public void end() throws SipCallException {
		try {
			Log.d("SipCall ending " + this.toString());

			// Without an id the service has no call to act on, so the method fails early; the
			// catch wraps this exception.
			if (getId() == ID_UNKNOWN) {
				throw new SipCallException();
			}
			
			// An incoming call that is neither ended nor confirmed is rejected. Every other call
			// (outgoing, confirmed or ended) gets state 5 locally and a listener notice before the
			// service releases it.
			if (isIncomingCall() && !isEnded() && !isConfirmed()) {
				// Reject the call
				getService().rejectCall(getId());
			} else {

				// Release the call and set end state
				setState(5);
				onStateChanged(4, getState() );

				getService().releaseCall(getId());
			}
		} catch (Exception e) {
			throw new SipCallException(e);
		}
	}
	
	@Override
	public String getCallInfoFromPJSIP() {
		String resp;
		try {
			Log.d("SipCall callInfoFromPJSIP " + this.toString());
			// This method never throws: a missing id or any service failure falls back to
			// toString().
			if (getId() == ID_UNKNOWN) {
				throw new SipCallException();
			}

			resp = getService().getCallInfo(getId());
		} catch (Exception e) {
			resp = toString();
		}
		return resp;
	}

	@Override
	public void transfer(SipUri to) throws SipCallException {
		try {
			getService().transferCall(getId(), to.getUriStringWithScheme());
		} catch (Exception e) {
			throw new SipCallException(e);
		}
	}

	@Override
	public void transfer(AbstractSipCall to) throws SipCallException {
		try {
			// The target must be a SipCall; any other type fails the cast and is wrapped like a
			// service error.
			getService().transferCalls(getId(), ((SipCall) to).getId());
		} catch (Exception e) {
			throw new SipCallException(e);
		}
	}

	@Override
	protected void setMute(boolean muted) throws SipCallException {
		super.setMute(muted);
	}

	@Override
	public void setHold(boolean on) throws SipCallException {
		
		// The service is called only when the requested hold differs from the current local hold,
		// and the base hold state changes only after that call returns.
		if (!(isLocalHeld() == on)) {
			try {
				getService().setCallHold(getId(), on);
				
				super.setHold(on);
			} catch (Exception e) {
				throw new SipCallException(e);
			}
		}
	}

	
	private int getCallStateOld() {
		boolean isIncomingCall = getType() == 0 ? true : false;

		if (isIncomingCall && !hasBeenConfimed()) {
			return 2;
		} else if (isIncomingCall) {
			return 0;
		} else {
			return 1;
		}
	}
	

	
	/**
	 * Stores the raw code, then sets the translated state; for example, code 6 becomes state 5.
	 */
	void setPJSipState(int state) {
		mPJSipState = state;
		setState(translatePJSIPState(mPJSipState));
	}
	
	void setPJSipLastStatus(int lastStatus) {
		super.setLastStatus(lastStatus);
	}
	
	int getPJSipState() {
		return mPJSipState;
	}

	@Override
	public void toggleVideoStream() throws SipCallException {
		try {
			// The service gets isVideoActive() as read before super.toggleVideoStream() runs.
			getService().setCallVideo(getId(), isVideoActive());
			super.toggleVideoStream();
		}
		catch (Exception e) {
			Log.e(e);
			throw new SipCallException(e);
		}
	}

	@Override
	protected void setId(int id) {
		super.setId(id);
	}
	@Override
	protected void setVideoMediaState(int state) {
		super.setVideoMediaState(state);
	}

	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public boolean isVideoActive() {
		return super.getVideoMediaState() == ServiceMediaState.ACTIVE;
	}
	
	@Override
	public boolean wasVideoActive() {

		return 
				super.getVideoMediaState() == ServiceMediaState.LOCAL_HOLD||
				super.getVideoMediaState() == ServiceMediaState.REMOTE_HOLD
				;
	}

	@Override
	public void sendDTMF(String digit) throws SipCallException {
		
		try {
			// The DTMF mode is read from settings on every send; the base sendDTMF runs only after
			// the service call succeeds.
			int mode = VippieApplication.getSettings().getDtmfMode();
			getService().sendDTMF(getId(), digit, mode );
			
			super.sendDTMF(digit);
		} catch (Exception e) {
			throw new SipCallException(e);
		}
	}


	@Override
	protected void setAudioMediaState(int audioMediaState) {
		super.setAudioMediaState(audioMediaState);
	}

	
	@Override
	protected void notifyRemoteVideoOffer() {
		super.notifyRemoteVideoOffer();
	}

	protected ISipService getService() {
		// Looked up from SipManager on every use, not cached in the call.
		return SipManager.getService();
	}

	@Override
	public void addToConference() throws SipCallException {
		try {
			// The service is asked only when inConference() is already true; otherwise nothing
			// happens. removeFromConference makes no such check.
			if (inConference()) {
				getService().addToConference( getId() );
			}
		} catch (Exception e) {
			throw new SipCallException(e);
		}
	}

	@Override
	public void removeFromConference() throws SipCallException {
		try {
			getService().removeFromConference(getId());
		} catch (Exception e) {
			throw new SipCallException(e);
		}
		
	}

	private int translatePJSIPState(int pjsipState) {
		int state;
		
		// Codes 0 and 1 map to 2, 2 to 1, 3 to 3, 5 to 4 and 6 to 5; code 4 depends on the current
		// state, and any other code gives 0.
		switch (pjsipState) {
			case 0: //PJSIP_INV_STATE_NULL:			/**< Before INVITE is sent or received  */
			case 1: //PJSIP_INV_STATE_CALLING:		/**< After INVITE is sent		    */
				state = 2;
				break;
			case 2: //PJSIP_INV_STATE_INCOMING:		/**< After INVITE is received.	    */
				state = 1;
				break;
			case 3: //PJSIP_INV_STATE_EARLY:		/**< After response with To tag.	    */
				state = 3;
				break;
			case 4: //PJSIP_INV_STATE_CONNECTING:	/**< After 2xx is sent/received.	    */
				state = translateBuggedConnectingState();		
				break;
			case 5: //PJSIP_INV_STATE_CONFIRMED:	/**< After ACK is sent/received.	    */
				state = 4;
				break;
			case 6: //PJSIP_INV_STATE_DISCONNECTED:	/**< Session is terminated.		    */
				state = 5;
				break;
			default:
				state = 0;
				break;
		}
		
		return state;
	}
	
	private int translateBuggedConnectingState() {
		// Code 4 moves state 3 to 4 and leaves any other current state unchanged; a call in state
		// 2 stays in state 2.
		int oldstate = getState();
		int state = oldstate;
		
		if (oldstate == 3) {
			state = 4;
		}
		
		return state;
	}
	
	public static String getPjsipStateDescription(int pjsipStateCode) {
		// Codes outside 0 to 6 keep this default.
		String description = "INVALID!!!";
		
		switch (pjsipStateCode) {
			case 0: //PJSIP_INV_STATE_NULL:			/**< Before INVITE is sent or received  */
				description = "IDLE";
				break;
			case 1: //PJSIP_INV_STATE_CALLING:		/**< After INVITE is sent		    */
				description = "CALLING";
				break;
			case 2: //PJSIP_INV_STATE_INCOMING:		/**< After INVITE is received.	    */
				description = "INCOMING";
				break;
			case 3: //PJSIP_INV_STATE_EARLY:		/**< After response with To tag.	    */
				description = "EARLY";
				break;
			case 4: //PJSIP_INV_STATE_CONNECTING:	/**< After 2xx is sent/received.	    */
				description = "CONNECTING";
				break;
			case 5: //PJSIP_INV_STATE_CONFIRMED:	/**< After ACK is sent/received.	    */
				description = "CONFIRMED";
				break;
			case 6: //PJSIP_INV_STATE_DISCONNECTED:	/**< Session is terminated.		    */
				description = "DISCONNECTED";
				break;
		}
		
		return description;
	}

}
