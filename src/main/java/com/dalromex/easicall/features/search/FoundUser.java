package com.dalromex.easicall.features.search;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user search.ashx found: login "l" (-1 when the server gives none), whether an avatar exists
 * "fe" ("1"), first and last name "fn"/"ln" and country "co" ("NULL" = unset, shown empty).
 */
public class FoundUser {

	private final long mLogin;
	private final boolean mFileExist;
	private final String mFirstName, mLastName, mCountry;

	public FoundUser(JSONObject json) throws JSONException {
		mLogin = json.optLong("l", -1);
		mFileExist = "1".equals(json.optString("fe"));
		mFirstName = text(json, "fn");
		mLastName = text(json, "ln");
		mCountry = text(json, "co");
	}

	private static String text(JSONObject json, String key) {
		String value = json.optString(key);
		return "NULL".equals(value) ? "" : value;
	}

	public long getLogin() {
		return mLogin;
	}

	public boolean isFileExist() {
		return mFileExist;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getCountry() {
		return mCountry;
	}
}
