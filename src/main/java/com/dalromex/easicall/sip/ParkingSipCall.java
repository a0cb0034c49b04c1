package com.dalromex.easicall.sip;

import com.jalvatra.sip.SipUri;

/**
 * An outgoing call that picks up a call the server parked, by its Replaces header.
 */
public class ParkingSipCall extends SipCall {

	private final String mReplacesHeader;

	protected ParkingSipCall(SipUri uri, int type, String replacesHeader) {
		super(uri, type, false);
		mReplacesHeader = replacesHeader;
	}

	@Override
	public int make() throws SipCallException {
		int callId;
		try {
			callId = getService().makeCallToParking(getUri().getUriStringWithScheme(), isVideoRequested(), mReplacesHeader);
		} catch (Exception e) {
			throw new SipCallException(e);
		}
		setId(callId);
		if (callId < 0) {
			throw new SipCallException("PJSipCall: id < 0");
		}
		return callId;
	}
}
