/*
 * Exposes a Smack RosterEntry as an XmppRosterEntry, reading the name and the JID from the live
 * entry on each call.
 */
package com.dalromex.easicall.service.xmpp.connection.asmack;

import com.dalromex.easicall.service.xmpp.XmppRosterEntry;

import org.jivesoftware.smack.RosterEntry;

public class AsmackXmppRosterEntry extends XmppRosterEntry {

    private RosterEntry mEntry;

    public AsmackXmppRosterEntry(RosterEntry rosterEntry) {
        mEntry = rosterEntry;
        
    }

    @Override
    public String getName() {
        return mEntry.getName();
    }

    @Override
    public String getJid() {
        // The JID is the Smack entry's user field.
        return mEntry.getUser();
    }
    
}
