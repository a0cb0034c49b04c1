package com.dalromex.easicall.http;

import android.os.Build;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.util.VersionManager;

/**
 * What the dialer tells web servers about itself.
 */
public class ResellerHttpAuthorizationHelper {

	public static String getDialerUserAgent() {
		return VersionManager.RESELLER_DIALER_NAME + "/" + VippieApplication.getAppVersion() + " (Android " + Build.VERSION.RELEASE + ")";
	}
}
