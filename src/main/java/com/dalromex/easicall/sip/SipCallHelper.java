/*
 * Classifies a call by the user part of its URI.
 */
package com.dalromex.easicall.sip;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.util.Uri;

public class SipCallHelper {
	
	/**
	 * A null call gives false; otherwise the result is true when the URI user starts with "int".
	 */
	public static boolean isGsmCall(ISipCall call) {
		boolean isGsm = false;
		if (null != call ) {
			Uri uri = call.getUri();
			String phoneNumber = uri.getUser();
			isGsm = phoneNumber.startsWith("int");
		}
		return isGsm;
	}

}
