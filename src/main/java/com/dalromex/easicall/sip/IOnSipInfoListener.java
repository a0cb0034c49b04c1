package com.dalromex.easicall.sip;

/**
 * Hears SIP INFO messages, such as the typing state of the other side.
 */
public interface IOnSipInfoListener {
	void onSipInfo(String displayname, String body);
}
