package com.dalromex.easicall.http;

/**
 * One extra header of a FastPostHttp request.
 */
public class FastPostHttpHeader {

	private final String mName;
	private final String mValue;

	public FastPostHttpHeader(String name, String value) {
		mName = name;
		mValue = value;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}
}
