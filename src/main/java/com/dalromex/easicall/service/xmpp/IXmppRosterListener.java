/*
 * Receives roster changes: added and updated entries arrive as XmppRosterEntry objects, deleted
 * ones only as strings.
 */
package com.dalromex.easicall.service.xmpp;

import java.util.Collection;

public interface IXmppRosterListener {
	void onEntriesAdded(XmppRoster roster, Collection<XmppRosterEntry> xmppRosterEntries);
	void onEntriesUpdated(XmppRoster roster, Collection<XmppRosterEntry> xmppRosterEntries);
	void onEntriesDeleted(XmppRoster roster, Collection<String> xmppRosterEntries);
		
	void onPresenceChanged(XmppRoster roster, XmppPresence xmppRostePresence);
}
