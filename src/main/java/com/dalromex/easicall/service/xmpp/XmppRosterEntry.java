package com.dalromex.easicall.service.xmpp;

/**
 * One contact of the server's roster.
 */
public abstract class XmppRosterEntry {
	public abstract String getName();

	/**
	 * The bare jid.
	 */
	public abstract String getJid();
}
