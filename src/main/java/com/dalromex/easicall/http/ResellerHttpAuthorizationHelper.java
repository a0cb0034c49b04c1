package com.dalromex.easicall.http;

import android.os.Build;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.util.VersionManager;

/**
 * What the dialer tells web servers about itself.
 */
public class ResellerHttpAuthorizationHelper {

	/**
	 * "vippie/<app version> (Android <release>)"; before the application exists (a plain JVM, where
	 * android.os.Build cannot load) it is just "vippie".
	 */
	public static String getDialerUserAgent() {
		if (VippieApplication.getContext() == null) {
			return VersionManager.RESELLER_DIALER_NAME;
		}
		return VersionManager.RESELLER_DIALER_NAME + "/" + VippieApplication.getAppVersion() + " (Android " + Build.VERSION.RELEASE + ")";
	}
}
