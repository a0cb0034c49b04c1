package com.dalromex.easicall.features.reporting;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A failed connection to a service: its type ("vsl"), its address, and when it first failed.
 * Two reports are equal when type and address are, whatever their dates.
 */
public class Report {

	private static final String TYPE = "type", IP = "ip", DATE = "date";

	private final String mType;
	private final String mIp;
	private final long mDate;

	public Report(String type, String ip, long date) {
		mType = type;
		mIp = ip;
		mDate = date;
	}

	public String getType() {
		return mType;
	}

	public String getIp() {
		return mIp;
	}

	public long getDate() {
		return mDate;
	}

	public JSONObject serialise() throws JSONException {
		return new JSONObject().put(TYPE, mType).put(IP, mIp).put(DATE, mDate);
	}

	public static Report deserialise(JSONObject json) throws JSONException {
		return new Report(json.getString(TYPE), json.optString(IP), json.getLong(DATE));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Report)) {
			return false;
		}
		Report r = (Report) o;
		return eq(mType, r.mType) && eq(mIp, r.mIp);
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		return (mType == null ? 0 : mType.hashCode()) * 31 + (mIp == null ? 0 : mIp.hashCode());
	}
}
