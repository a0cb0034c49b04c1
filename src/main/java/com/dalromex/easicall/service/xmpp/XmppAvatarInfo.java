/*
 * Record of an avatar reference for a contact: a jid, a hash and, when the three-argument
 * constructor is used, a url.
 */
package com.dalromex.easicall.service.xmpp;

public class XmppAvatarInfo {
	private String mJid;
	private String mHash;
	private String mUrl;
		
	/**
	 * The url stays null with this constructor, so getUrl can return null.
	 */
	public XmppAvatarInfo(String jid, String hash) {
		mJid = jid;
		mHash = hash;
	}
	
	public XmppAvatarInfo(String jid, String hash, String url) {
		mJid = jid;
		mHash = hash;
		mUrl = url;
	}
	
	public String getJid() {
		return mJid;
	}
	
	public String getHash() {
		return mHash;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	@Override
	public String toString() {
		return String.format("jid: %s hash: %s url: %s", mJid, mHash, mUrl);
	}
}
