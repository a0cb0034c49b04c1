package com.dalromex.easicall.features.checkrate;

import com.dalromex.easicall.util.VersionManager;

/**
 * The check rate this build uses: HttpCheckRate on the service's checkrate.ashx.
 */
public class VippieHttpCheckRate extends HttpCheckRate {

	@Override
	protected String getUrl() {
		return VersionManager.CHECK_RATE_URL + "/checkrate.ashx";
	}
}
