/*
 * Implements IXmppListener with empty bodies, so a subclass receives every connection, roster,
 * contact, presence, avatar, vCard and chat event but acts only on those it overrides; the others
 * return at once with no effect.
 */
package com.dalromex.easicall.service.xmpp;

/**
 * No-op version of every callback. Extend it and override only the events of interest.
 */
public class XmppListenerStub implements IXmppListener {
	/**
	 * An override need not call super, since each body here does nothing.
	 */
	@Override
	public void onConnected(XmppAccount xmppAccount) {
	}

	@Override
	public void onDisconnected(XmppAccount xmppAccount) {
	}

	@Override
	public void onConnectionError(XmppAccount xmppAccount, XmppError error) {
	}

	@Override
	public void onContactAdded(XmppAccount xmppAccount, XmppContact xmppContact) {
	}

	@Override
	public void onContactDeleted(XmppAccount xmppAccount, String jid) {
	}

	@Override
	public void onContactUpdated(XmppAccount xmppAccount, XmppContact xmppContact) {
	}

	@Override
	public void onAvatarInfo(XmppAccount xmppAccount, XmppAvatarInfo xmppAvatarInfo) {
	}

	@Override
	public void onAvatar(XmppAccount xmppAccount, XmppAvatarInfo xmppAvatarInfo, byte[] avatarData) {
	}

	@Override
	public void onVCard(XmppAccount xmppAccount, String uri, XmppVCard vcard) {
	}

	@Override
	public void onRosterRetrieved(XmppAccount xmppAccount, XmppRoster roster) {
	}

	@Override
	public void onSubscriptionRequest(XmppAccount xmppAccount, String uri) {
	}

	@Override
	public void onPresenceChanged(XmppAccount xmppAccount, XmppPresence xmppPresence) {
	}

	/**
	 * Unlike onPresenceChanged, a change of the account's own presence arrives as a bare error
	 * code and status text rather than an XmppPresence object; the stub ignores both.
	 */
	@Override
	public void onMyPresenceChanged(XmppAccount xmppAccount, int errorCode, String statusInfo) {
	}

	@Override
	public void onMessageSent(XmppAccount xmppAccount, XmppMessage message) {
	}

	@Override
	public void onMessageReceived(XmppAccount xmppAccount, XmppMessage message) {
	}
}
