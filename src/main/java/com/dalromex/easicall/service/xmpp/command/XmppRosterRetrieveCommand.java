/*
 * Queued command that fetches the account's contact list from the connection and hands it to the
 * listener that asked for it and to the shared notifier.
 */
package com.dalromex.easicall.service.xmpp.command;

import com.dalromex.easicall.service.xmpp.IXmppListener;
import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.dalromex.easicall.service.xmpp.XmppException;
import com.dalromex.easicall.service.xmpp.XmppRoster;
import com.dalromex.easicall.service.xmpp.connection.XmppConnection;
import com.dalromex.easicall.service.xmpp.core.XmppListenersNotifier;
import com.jalvatra.util.Log;

public class XmppRosterRetrieveCommand extends XmppCommand {
    private IXmppListener mListener;

    public XmppRosterRetrieveCommand(XmppAccount account, IXmppListener listener) {
        super(account);
        mListener = listener;
    }

    @Override
    public void execute(XmppConnection connection, XmppListenersNotifier listeners) throws XmppException {
        Log.d("XMPP connection - roster retrieve");
        XmppRoster roster = connection.getRoster();
        // The requesting listener is called first and the notifier second, so if the requester
        // throws, the notifier call is skipped and the executor logs the error.
        mListener.onRosterRetrieved(getAccount(), roster);
        listeners.onRosterRetrieved(getAccount(), roster);
    }
}
