/*
 * Queued command that sets this account's own presence and status text on the connection, then
 * reports the new presence to listeners.
 */
package com.dalromex.easicall.service.xmpp.command;

import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.dalromex.easicall.service.xmpp.XmppException;
import com.dalromex.easicall.service.xmpp.connection.XmppConnection;
import com.dalromex.easicall.service.xmpp.core.XmppListenersNotifier;
import com.jalvatra.util.Log;

public class XmppPresenceCommand extends XmppCommand {
    private int mPresence;
    private String mPresenceStatus;

    public XmppPresenceCommand(XmppAccount account, int presence, String presenceStatus) {
        // Presence changes get high priority (0), so they run ahead of normal and low commands
        // already waiting in the queue.
        super(account, PRIORITY_HIGH);
        mPresence = presence;
        mPresenceStatus = presenceStatus;
    }

    @Override
    public void execute(XmppConnection connection, XmppListenersNotifier listeners) throws XmppException {
        Log.d(String.format("XMPP connection - sending presence: %d status: %s", mPresence, mPresenceStatus));
        connection.setPresence(mPresence, mPresenceStatus);
        listeners.onMyPresenceChanged(getAccount(), mPresence, mPresenceStatus);
    }

    @Override
    public String toString() {
        // This text is what the executor's log line shows when execute fails.
        return String.format("Presence: %d Status: %s", mPresence, mPresenceStatus);
    }
}
