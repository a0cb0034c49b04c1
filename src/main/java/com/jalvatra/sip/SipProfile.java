package com.jalvatra.sip;

import com.jalvatra.settings.Settings;

/**
 * The account to register: login, password and the SIP server (proxy) with its port.
 */
public class SipProfile {

	public String userName;
	public String password;
	public String proxy;
	public int port;
	public String authUserName;
	public String displayName;
	public boolean allowContactRewrite;

	/**
	 * The profile of the account stored in the settings.
	 */
	public static SipProfile create(Settings settings) {
		SipProfile profile = new SipProfile();
		profile.userName = settings.getUserName();
		profile.password = settings.getPassword();
		profile.proxy = settings.getSipServer();
		profile.port = settings.getSipPort();
		profile.authUserName = settings.getAuthUserName();
		profile.displayName = settings.getDisplayName();
		profile.allowContactRewrite = settings.getAllowContactRewrite();
		return profile;
	}

	/**
	 * The account's own address, user@server.
	 */
	public SipUri getSipUri() {
		return SipUri.create(userName, proxy, displayName, "");
	}
}
