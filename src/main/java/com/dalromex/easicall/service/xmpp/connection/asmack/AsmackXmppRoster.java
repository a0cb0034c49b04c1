/*
 * Wraps a Smack Roster as an XmppRoster and turns Smack roster events into calls to the base class
 * callbacks. The constructor registers a listener that turns added and updated addresses into
 * AsmackXmppRosterEntry objects looked up in the live roster, passes deleted addresses on
 * unchanged, and forwards a presence change only when its type or status differs from the last one
 * forwarded for that JID. getPresence reads the current presence directly from the Smack roster.
 */
package com.dalromex.easicall.service.xmpp.connection.asmack;

import com.dalromex.easicall.service.xmpp.Util;
import com.dalromex.easicall.service.xmpp.XmppException;
import com.dalromex.easicall.service.xmpp.XmppPresence;
import com.dalromex.easicall.service.xmpp.XmppRoster;
import com.dalromex.easicall.service.xmpp.XmppRosterEntry;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

public class AsmackXmppRoster extends XmppRoster {

    private class AsmackRosterListener implements RosterListener {

        @Override
        public void entriesAdded(Collection<String> addresses) {
            Log.i(String.format("XMPP asmack roster - entries added: %d", addresses.size()));
            // Each added address is looked up in the live roster and wrapped; entriesUpdated does
            // the same through createXmppRosterEntries.
            Collection<XmppRosterEntry> xmppRosterEntriesAdded = new ArrayList<XmppRosterEntry> (addresses.size());
            for (String address: addresses) {
                RosterEntry asmackRosterEntry = mRoster.getEntry(address);
                XmppRosterEntry xmppRosterEntry = new AsmackXmppRosterEntry(asmackRosterEntry);
                xmppRosterEntriesAdded.add(xmppRosterEntry);
            }
            onEntriesAdded(xmppRosterEntriesAdded);
        }

        @Override
        public void entriesDeleted(Collection<String> addresses) {
            Log.i(String.format("XMPP asmack roster - entries deleted: %d", addresses.size()));
            // Deleted addresses are passed on as plain strings, with no roster lookup.
            onEntriesDeleted(addresses);
        }

        @Override
        public void entriesUpdated(Collection<String> addresses) {
            Log.i(String.format("XMPP asmack roster - entries updated: %d", addresses.size()));
            Collection<XmppRosterEntry> entries = createXmppRosterEntries(addresses);
            onEntriesUpdated(entries);
        }

        @Override
        public void presenceChanged(Presence presence) {
            String jid = presence.getFrom();
            Log.i(String.format("XMPP asmack roster - presence changed jid: %s presence: %s(%s) status: %s",
                    jid, presence.getType(), presence.getMode(), presence.getStatus()));
            // Uses the roster's current presence for the JID rather than the packet itself, so the
            // value forwarded is what the roster now holds for that user.
            Presence rosterPresence = mRoster.getPresence(jid);
            XmppPresence rosterXmppPresence = AsmackPresence.createFromAsmackPresence(rosterPresence);
            // Smack has already stored the packet, so the roster's presence is compared with the
            // last one passed on for the jid.
            XmppPresence lastXmppPresence = mLastPresences.put(rosterXmppPresence.getJid(), rosterXmppPresence);
            // The first presence for a JID is always forwarded; after that, only a change of type
            // or status is. For example, last type 1 with status x and now type 1 with status x is
            // suppressed, while now status y is forwarded. The map already holds the new value
            // either way.
            if (lastXmppPresence == null || lastXmppPresence.getPresence() != rosterXmppPresence.getPresence()
                    || !Util.compareStringsIncludingNulls(lastXmppPresence.getPresenceStatus(), rosterXmppPresence.getPresenceStatus())) {
                onPresenceChanged(rosterXmppPresence);
            }
        }

        private Collection<XmppRosterEntry> createXmppRosterEntries(Collection<String> addresses) {
            Collection<XmppRosterEntry> entries = new ArrayList<XmppRosterEntry>(addresses.size());
            for (String address: addresses) {
                RosterEntry asmackRosterEntry = mRoster.getEntry(address);
                XmppRosterEntry xmppRosterEntry = new AsmackXmppRosterEntry(asmackRosterEntry);
                entries.add(xmppRosterEntry);
            }
            return entries;
        }

    }

    private final RosterListener mListener = new AsmackRosterListener();
    /**
     * Holds the last presence forwarded for each JID and is filled by presenceChanged; entries are
     * only replaced, never removed.
     */
    private final Map<String, XmppPresence> mLastPresences = new HashMap<String, XmppPresence>();
    private Roster mRoster;

    /**
     * The listener is registered at once, so events are handled as soon as the wrapper exists.
     */
    public AsmackXmppRoster(Roster roster) {
        mRoster = roster;
        mRoster.addRosterListener(mListener);
    }

    @Override
    protected void addEntry(XmppRosterEntry entry) throws XmppException {
        super.addEntry(entry);
    }

    @Override
    public XmppPresence getPresence(String jid) {
        // If Smack returns no presence, the result has type -1 and an empty status; otherwise the
        // type comes from AsmackPresence and the status is taken as Smack gives it, which may be
        // null.
        Presence presence = mRoster.getPresence(jid);
        String status = "";
        int type = -1;
        if (presence != null) {
            type = AsmackPresence.convertFromAsmackPresence(presence);
            status = presence.getStatus();
        }
        XmppPresence xmppPresence = new XmppPresence(jid, type, status);
        return xmppPresence;
    }

}
