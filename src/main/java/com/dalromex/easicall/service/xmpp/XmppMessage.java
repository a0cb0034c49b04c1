package com.dalromex.easicall.service.xmpp;

/**
 * A chat message and its peer: the sender of an incoming message, the recipient of an outgoing
 * one. Equality is identity, so a sent message can be told apart from another with the same text.
 */
public class XmppMessage {
	private final String mJid;
	private final String mBody;

	/**
	 * The jid is kept bare, without "xmpp:" or a resource, so that all messages of one peer make
	 * one thread whichever resource they came from.
	 */
	public XmppMessage(String jid, String body) {
		mJid = XmppUri.parse(jid).getUriString();
		mBody = body;
	}

	public String getJid() {
		return mJid;
	}

	public String getBody() {
		return mBody;
	}

	@Override
	public String toString() {
		return String.format("jid: %s body: %s", mJid, mBody);
	}
}
