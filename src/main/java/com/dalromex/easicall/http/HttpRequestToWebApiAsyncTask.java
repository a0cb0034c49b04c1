package com.dalromex.easicall.http;

import android.util.Base64;

import com.dalromex.easicall.util.VersionManager;

/**
 * An HttpRequestAsyncTask for the provider's web API, with the dialer's authorization.
 */
public abstract class HttpRequestToWebApiAsyncTask extends HttpRequestAsyncTask {

	@Override
	protected String getServer() {
		return VersionManager.VIPPIE_WEB_SERVER;
	}

	@Override
	protected String getAuthorization() {
		return "Basic " + Base64.encodeToString(VersionManager.VIPPIE_AUTHORISATION.getBytes(), Base64.NO_WRAP);
	}
}
