package com.dalromex.easicall.features.checkrate;

import com.dalromex.easicall.http.FastPostHttp;
import com.dalromex.easicall.http.FastPostHttpUserAuth;
import com.dalromex.easicall.util.VersionManager;

/**
 * HttpCheckRate on the reseller's web server, signed in as the stored user.
 */
public class ResellerHttpCheckRate extends HttpCheckRate {

	@Override
	protected String getUrl() {
		return VersionManager.RESELLER_WEB_SERVER + "/checkrate.ashx";
	}

	@Override
	protected FastPostHttp getHttp() {
		return new FastPostHttpUserAuth();
	}
}
