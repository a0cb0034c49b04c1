/*
 * Queued command that pushes the changed details of one contact to the server over an XMPP
 * connection.
 */
package com.dalromex.easicall.service.xmpp.command;

import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.dalromex.easicall.service.xmpp.XmppContact;
import com.dalromex.easicall.service.xmpp.XmppException;
import com.dalromex.easicall.service.xmpp.connection.XmppConnection;
import com.dalromex.easicall.service.xmpp.core.XmppListenersNotifier;
import com.jalvatra.util.Log;

public class XmppEditContactCommand extends XmppCommand {
    private XmppContact mContact;

    public XmppEditContactCommand(XmppAccount account, XmppContact contact) {
        super(account);
        mContact = contact;
    }

    @Override
    public void execute(XmppConnection connection, XmppListenersNotifier listeners) throws XmppException {
        Log.d(String.format("XMPP connection - editing contact %s", mContact));
        // Only the connection is called here, so listeners get no event for an edit, unlike the
        // add and delete commands.
        connection.editContact(mContact);
    }
}
