/*
 * Queued command that asks the given JID for a presence subscription and raises no listener event
 * of its own.
 */
package com.dalromex.easicall.service.xmpp.command;

import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.dalromex.easicall.service.xmpp.XmppException;
import com.dalromex.easicall.service.xmpp.connection.XmppConnection;
import com.dalromex.easicall.service.xmpp.core.XmppListenersNotifier;
import com.jalvatra.util.Log;

public class XmppSubscriptionRequestCommand extends XmppCommand {
    private String mJid;

    public XmppSubscriptionRequestCommand(XmppAccount account, String jid) {
        // Runs at normal priority (1), the default inherited from the base class.
        super(account);
        mJid = jid;
    }

    @Override
    public void execute(XmppConnection connection, XmppListenersNotifier listeners) throws XmppException {
        Log.d(String.format("XMPP connection - sending subsription request to: %s", mJid));
        connection.sendSubscriptionRequest(mJid);
    }

    @Override
    public String toString() {
        // Gives the executor's error log a readable form that names the target JID.
        return String.format("Subscription request: %s", mJid);
    }


}
