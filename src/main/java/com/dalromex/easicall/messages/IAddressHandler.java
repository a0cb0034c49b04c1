/*
 * Callbacks that AddressHandleDispatcher calls according to how it classified an address.
 */
package com.dalromex.easicall.messages;

public interface IAddressHandler {
	void handleAsXmppAddress(String address);
	void handleAsSipAddress(String address);
	void handleUnresolvedAddress(String address);
}
