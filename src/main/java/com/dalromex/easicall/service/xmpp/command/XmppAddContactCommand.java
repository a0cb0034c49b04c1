/*
 * Queued command that adds one contact over an XMPP connection and then reports the new contact to
 * the account's listeners.
 */
package com.dalromex.easicall.service.xmpp.command;

import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.dalromex.easicall.service.xmpp.XmppContact;
import com.dalromex.easicall.service.xmpp.XmppException;
import com.dalromex.easicall.service.xmpp.connection.XmppConnection;
import com.dalromex.easicall.service.xmpp.core.XmppListenersNotifier;
import com.jalvatra.util.Log;

public class XmppAddContactCommand extends XmppCommand {
    private XmppContact mContact;

    public XmppAddContactCommand(XmppAccount account, XmppContact contact) {
        super(account);
        mContact = contact;
    }

    @Override
    public void execute(XmppConnection connection, XmppListenersNotifier listeners) throws XmppException {
        Log.d(String.format("XMPP connection - adding contact %s", mContact));
        // If addContact throws, the listener call below is skipped, so listeners only hear of a
        // contact the connection accepted.
        connection.addContact(mContact);
        listeners.onContactAdded(getAccount(), mContact);
    }
}
