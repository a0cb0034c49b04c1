/*
 * Callbacks that an XMPP manager delivers to its listeners, each with the XmppAccount concerned.
 * They cover connection state, contact changes, avatars and vCards, the roster, subscription
 * requests, presence and messages.
 */
package com.dalromex.easicall.service.xmpp;

/**
 * Callback interface for receiving notifications from an Xmpp manager
 */
public interface IXmppListener {
	void onConnected(XmppAccount xmppAccount);
	void onDisconnected(XmppAccount xmppAccount);
	void onConnectionError(XmppAccount xmppAccount, XmppError error);
	
	void onContactAdded(XmppAccount xmppAccount, XmppContact xmppContact);
	/**
	 * A deletion carries only the jid, not an XmppContact.
	 */
	void onContactDeleted(XmppAccount xmppAccount, String jid);
	void onContactUpdated(XmppAccount xmppAccount, XmppContact xmppContact);
	
	/**
	 * The info callback carries the jid, hash and optional url; onAvatar adds the raw image bytes.
	 */
	void onAvatarInfo(XmppAccount xmppAccount, XmppAvatarInfo xmppAvatarInfo);
	void onAvatar(XmppAccount xmppAccount, XmppAvatarInfo xmppAvatarInfo, byte[] avatarData);
	void onVCard(XmppAccount xmppAccount, String uri, XmppVCard vcard);
		
	void onRosterRetrieved(XmppAccount xmppAccount, XmppRoster roster);
	void onSubscriptionRequest(XmppAccount xmppAccount, String uri);
	void onPresenceChanged(XmppAccount xmppAccount, XmppPresence xmppPresence);
	/**
	 * The result of publishing one's own presence comes as an error code and status text, not as
	 * an XmppPresence.
	 */
	void onMyPresenceChanged(XmppAccount xmppAccount, int errorCode, String statusInfo);
	
	void onMessageSent(XmppAccount xmppAccount, XmppMessage message);
	void onMessageReceived(XmppAccount xmppAccount, XmppMessage message);
}
