package com.dalromex.easicall.service.xmpp;

import com.dalromex.easicall.R;

/**
 * A contact's presence, keyed by bare jid. Codes: -1 unknown, 2 available, 3 away, 4 free for
 * chat, 5 do not disturb, 6 extended away, 7 unavailable.
 */
public class XmppPresence {
	private final String mJid;
	private final int mPresence;
	private final String mPresenceStatus;

	public XmppPresence(String jid, int presence, String presenceStatus) {
		mJid = jid;
		mPresence = presence;
		mPresenceStatus = presenceStatus;
	}

	public String getJid() {
		return mJid;
	}

	public int getPresence() {
		return mPresence;
	}

	public String getPresenceStatus() {
		return mPresenceStatus;
	}

	/**
	 * 2 and 4 give the online icon and 5 the do-not-disturb icon; any other code the away icon.
	 */
	public static int getIconForPresence(int presence) {
		switch (presence) {
		case 2:
		case 4:
			return R.drawable.ic_xmpp_online;
		case 5:
			return R.drawable.ic_xmpp_dnd;
		default:
			return R.drawable.ic_xmpp_away;
		}
	}

	@Override
	public String toString() {
		return String.format("jid: %s presence: %d status: %s", mJid, mPresence, mPresenceStatus);
	}
}
