/*
 * Queued command that fetches the vCard for one JID over the connection and passes it to listeners
 * together with that JID.
 */
package com.dalromex.easicall.service.xmpp.command;

import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.dalromex.easicall.service.xmpp.XmppException;
import com.dalromex.easicall.service.xmpp.XmppVCard;
import com.dalromex.easicall.service.xmpp.connection.XmppConnection;
import com.dalromex.easicall.service.xmpp.core.XmppListenersNotifier;
import com.jalvatra.util.Log;

public class XmppVCardRetrieveCommand extends XmppCommand {
    private String mJid;

    public XmppVCardRetrieveCommand(XmppAccount account, String jid) {
        // Low priority (2) keeps vCard fetches behind messages, presence changes and contact
        // changes waiting in the queue.
        super(account, PRIORITY_LOW);
        mJid = jid;
    }

    @Override
    public void execute(XmppConnection connection, XmppListenersNotifier listeners) throws XmppException {
        Log.d(String.format("XMPP connection - vcard retrieve: %s", mJid));
        XmppVCard vCard = connection.getVCard(mJid);
        listeners.onVCard(getAccount(), mJid, vCard);
    }
}
