/*
 * Queued command that removes one contact over an XMPP connection, then reports the removal to
 * listeners using the contact's URI string.
 */
package com.dalromex.easicall.service.xmpp.command;

import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.dalromex.easicall.service.xmpp.XmppContact;
import com.dalromex.easicall.service.xmpp.XmppException;
import com.dalromex.easicall.service.xmpp.connection.XmppConnection;
import com.dalromex.easicall.service.xmpp.core.XmppListenersNotifier;
import com.jalvatra.util.Log;

public class XmppDeleteContactCommand extends XmppCommand {
    private XmppContact mContact;

    public XmppDeleteContactCommand(XmppAccount account, XmppContact contact) {
        super(account);
        mContact = contact;
    }

    @Override
    public void execute(XmppConnection connection, XmppListenersNotifier listeners) throws XmppException {
        Log.d(String.format("XMPP connection - deleting contact %s", mContact));
        connection.deleteContact(mContact);
        // The deletion has already happened when this line runs, so an exception while building
        // the URI string still leaves the contact removed; the executor only logs it.
        listeners.onContactDeleted(getAccount(), mContact.getUri().getUriString());
    }
}
