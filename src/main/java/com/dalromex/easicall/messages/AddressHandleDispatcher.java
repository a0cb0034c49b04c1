/*
 * Classifies address strings as SIP or XMPP with regular expressions and routes them to an
 * IAddressHandler. dispatch sends SIP matches to handleAsSipAddress and everything else to
 * handleUnresolvedAddress.
 */
package com.dalromex.easicall.messages;

public class AddressHandleDispatcher {

	public static final String SIP_PREFIX	= "sip";
	public static final String JID_PREFIX	= "xmpp";
	
	/**
	 * The whole string must match one of two branches: a sip: form, or any text that starts with a
	 * non-blank and does not begin with xmpp:. So a bare alice@host also counts as SIP, and an
	 * empty string does not.
	 */
	private static final String SIP_REGEX = "^sip:\\S+@?[^@]*|(?!xmpp:)\\S+@?[^@]*$";
	private static final String JID_REGEX = "^xmpp:\\S+@\\S+$";
	
	public void dispatch(String address, IAddressHandler handler) {
		if(isSipAddress(address)) {
			handler.handleAsSipAddress(address);
		} else {
			handler.handleUnresolvedAddress(address);
		}
	}
	
	public static boolean isXmppAddress(String address) {
		return address.matches(JID_REGEX);
	}
	
	public static boolean isSipAddress(String address) {
		return address.matches(SIP_REGEX);
	}
	
	/**
	 * Example: ("sip", "alice@host") gives "sip:alice@host", while "sip:alice@host" is returned
	 * unchanged.
	 */
	public static String appendPrefixIfNeeded(String prefix, String address) {
		if(!address.startsWith(String.format("%s:", prefix))) {
			address = String.format("%s:%s", prefix, address);
		}
		return address;
	}
}
