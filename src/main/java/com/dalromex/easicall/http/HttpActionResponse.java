package com.dalromex.easicall.http;

/**
 * The outcome of an IHttpAction: a status and the values read from the reply.
 */
public class HttpActionResponse {

	public enum Status {
		OK, VERIFICATION_FAIL, ERROR
	}

	private final Status mStatus;
	private final String[] mResults;

	public HttpActionResponse(Status status, String... results) {
		mStatus = status;
		mResults = results;
	}

	public Status getStatus() {
		return mStatus;
	}

	public String[] getResults() {
		return mResults;
	}
}
