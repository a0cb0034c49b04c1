/*
 * Keeps the entries of a retrieved roster and forwards later changes to registered listeners.
 * Subclasses append entries through addEntry and call the protected on* methods; the list is
 * guarded by locking on itself, and listeners live in a copy-on-write set.
 */
package com.dalromex.easicall.service.xmpp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The roster as retrieved: its entries at that time, the live presences, and the later changes
 * passed on to the added listeners.
 */
public abstract class XmppRoster {
	private final List<XmppRosterEntry> mEntries = new ArrayList<XmppRosterEntry>();
	/**
	 * Duplicate listeners are kept once; each notification loop walks a snapshot, so a listener
	 * added mid-loop misses that event.
	 */
	private final Set<IXmppRosterListener> mListeners = new CopyOnWriteArraySet<IXmppRosterListener>();

	protected void addEntry(XmppRosterEntry entry) throws XmppException {
		synchronized (mEntries) {
			mEntries.add(entry);
		}
	}

	public int size() {
		synchronized (mEntries) {
			return mEntries.size();
		}
	}

	/**
	 * size and getEntry lock separately, so a loop up to size() may see the list grow meanwhile;
	 * entries are only appended, so earlier indexes stay valid.
	 */
	public XmppRosterEntry getEntry(int index) {
		synchronized (mEntries) {
			return mEntries.get(index);
		}
	}

	/**
	 * Never null: a jid without presence gets code -1 or 7.
	 */
	public abstract XmppPresence getPresence(String jid);

	public void addRosterListener(IXmppRosterListener listener) {
		mListeners.add(listener);
	}

	public void removeRosterListener(IXmppRosterListener listener) {
		mListeners.remove(listener);
	}

	protected void onEntriesAdded(Collection<XmppRosterEntry> entries) {
		for (IXmppRosterListener l : mListeners) {
			l.onEntriesAdded(this, entries);
		}
	}

	protected void onEntriesUpdated(Collection<XmppRosterEntry> entries) {
		for (IXmppRosterListener l : mListeners) {
			l.onEntriesUpdated(this, entries);
		}
	}

	protected void onEntriesDeleted(Collection<String> jids) {
		for (IXmppRosterListener l : mListeners) {
			l.onEntriesDeleted(this, jids);
		}
	}

	protected void onPresenceChanged(XmppPresence presence) {
		for (IXmppRosterListener l : mListeners) {
			l.onPresenceChanged(this, presence);
		}
	}
}
