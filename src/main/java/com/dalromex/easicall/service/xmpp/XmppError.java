/*
 * Wraps an integer error code; the constants list the known codes, and the constructor accepts any
 * int without checking it against them.
 */
package com.dalromex.easicall.service.xmpp;

public class XmppError {
	/**
	 * The codes are not contiguous: 5 and 8 have no constant.
	 */
	public static final int ERROR_GENERAL_ERROR = 0;
	public static final int ERROR_CONNECTION_IN_PROGRESS = 1;
	public static final int ERROR_SERVER_CONNECTION_TIMEOUT = 2;
	public static final int ERROR_SERVER_NOT_REACHABLE = 3;
	public static final int ERROR_INVALID_CREDENTIALS = 4;	
	public static final int ERROR_ALREADY_CONNECTED = 6;
	public static final int ERROR_NOT_CONNECTED = 7;
	public static final int ERROR_SOCKET_DISCONNECTED = 9;
	public static final int ERROR_INVALID_PARAM = 10;
	public static final int ERROR_CONTACT_NOT_FOUND = 11;
	
	private int mErrorCode;

	public XmppError(int errorCode) {
		mErrorCode = errorCode;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	@Override
	public String toString() {
		// For example, ERROR_INVALID_CREDENTIALS prints as "XmppError: 4".
		return String.format("XmppError: %d", mErrorCode);
	}
}
