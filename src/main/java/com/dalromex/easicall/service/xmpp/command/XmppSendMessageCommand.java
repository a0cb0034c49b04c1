/*
 * Queued command that sends one chat message over the connection and then reports it to listeners
 * as sent.
 */
package com.dalromex.easicall.service.xmpp.command;

import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.dalromex.easicall.service.xmpp.XmppException;
import com.dalromex.easicall.service.xmpp.XmppMessage;
import com.dalromex.easicall.service.xmpp.connection.XmppConnection;
import com.dalromex.easicall.service.xmpp.core.XmppListenersNotifier;
import com.jalvatra.util.Log;

public class XmppSendMessageCommand extends XmppCommand {
    private XmppMessage mMessage;

    public XmppSendMessageCommand(XmppAccount account, XmppMessage message) {
        // High priority lets an outgoing message overtake queued normal commands, such as contact
        // edits, and low ones, such as vCard fetches.
        super(account, XmppCommand.PRIORITY_HIGH);
        mMessage = message;
    }

    @Override
    public void execute(XmppConnection connection, XmppListenersNotifier listeners) throws XmppException {
        Log.d(String.format("XMPP connection - sending message: %s", mMessage));
        // onMessageSent fires only after sendMessage returns without throwing.
        connection.sendMessage(mMessage);
        listeners.onMessageSent(getAccount(), mMessage);
    }
}
