package com.dalromex.easicall.http;

/**
 * The reply to a SoapAction: the HTTP status (RESPONSE_CODE_OK, another HTTP code such as 500 for
 * a SOAP fault, or -1 when nothing came back) and the reply envelope as XML text.
 */
public class SoapActionResponse {

	public static final int RESPONSE_CODE_OK = 200;

	private final int mStatus;
	private final String mResponse;

	public SoapActionResponse(int status, String response) {
		mStatus = status;
		mResponse = response;
	}

	public int getStatus() {
		return mStatus;
	}

	public String getResponse() {
		return mResponse;
	}
}
