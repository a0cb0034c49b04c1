package com.dalromex.easicall.service.xmpp;

/**
 * Failure of an XMPP operation; the XmppError tells which one.
 */
public class XmppException extends Exception {
	private final XmppError mError;

	public XmppException(XmppError error) {
		super(error.toString());
		mError = error;
	}

	public XmppError getError() {
		return mError;
	}
}
