/*
 * Holds the connection settings, credentials and presence for one XMPP login. String getters
 * return "" instead of null, so callers can format and compare them without null checks. getJid
 * and toString build display forms from these fields.
 */
package com.dalromex.easicall.service.xmpp;

/** XmppAccount miscellaneous data related to the xmpp connectivity */
public class XmppAccount {
	public static final String DEFAULT_XMPP_RESOURCE = "vippie";

	private String mHost;
	private int mPort;
	private String mResource;
	private String mServiceName;
	
	private String mLogin;
	private String mPassword;
	
	private boolean mRegisterOnStartup;
	
	private int mPresence;
	private String mPresenceStatus;
		
	/**
	 * Leaves every string null and port and presence at 0; the getters hide the nulls.
	 */
	public XmppAccount() {
		
	}
	
	public XmppAccount(String host, int port, String resource, String serviceName, String login, String password, boolean registerOnStartup, int presence, String presenceStatus) {
		mHost = host;
		mPort = port;
		mResource = resource;
		mServiceName = serviceName;
		mLogin = login;
		mPassword = password;
		mRegisterOnStartup = registerOnStartup;	
		mPresence = presence;
		mPresenceStatus = presenceStatus;
	}
	
	public String getHost() {
		return (mHost != null ? mHost : "");
	}
	
	public int getPort() {
		return mPort;
	}
	
	public String getResource() {
		return (mResource != null ? mResource : "");
	}
	
	public String getServiceName() {
		return (mServiceName != null ? mServiceName : "");
	}
	
	public String getLogin() {
		return (mLogin != null ? mLogin : "");
	}
	
	public String getPassword() {
		return (mPassword != null ? mPassword : "");
	}
	
	public boolean isRegisterOnStartupEnabled() {
		return mRegisterOnStartup;
	}
	
	public int getPresence() {
		return mPresence;
	}
	
	public String getPresenceStatus() {
		return (mPresenceStatus != null ? mPresenceStatus : "");
	}
	
	/**
	 * Both login and host must be non-blank after trimming; for example, a host of "  " makes the
	 * jid invalid.
	 */
	public boolean isJidValid() {
		return (mLogin != null && !mLogin.trim().equals("")) && (mHost != null && !mHost.trim().equals(""));
	}
	
	public String getJid() {
		return ((mLogin != null && mLogin.contains("@")) ? mLogin : String.format("%s@%s", mLogin, mHost));
	}
		
	@Override
	public String toString() {
		String res = ""; 
		if (!getResource().equals("")) {
			res = String.format("/%s", getResource());
		}
		String serviceName = "";
		if (!getServiceName().equals("")) {
			serviceName = String.format(" sn:%s", getServiceName());
		}
		return String.format("%s@%s:%s%s%s", 
				getLogin(), 
				getHost(),
				mPort,
				res,
				serviceName);
	}
}
