/*
 * Binds a listener notifier to one connection, so the avatar code can report avatar info and data
 * with that connection filled in as the source.
 */
package com.dalromex.easicall.service.xmpp.connection.asmack;

import com.dalromex.easicall.service.xmpp.XmppAvatarInfo;
import com.dalromex.easicall.service.xmpp.connection.XmppConnection;
import com.dalromex.easicall.service.xmpp.connection.XmppConnectionListenersNotifier;

public class AsmackXmppConnectionListenersNotifierWrapper {

    private XmppConnection mConnection;
    private XmppConnectionListenersNotifier mNotifier;

    public AsmackXmppConnectionListenersNotifierWrapper(XmppConnectionListenersNotifier notifier, XmppConnection connection) {
        mNotifier = notifier;
        mConnection = connection;
    }
    
    /**
     * Each method forwards to the stored notifier and passes the stored connection as the first
     * argument.
     */
    public void notifyOnAvatarInfo(XmppAvatarInfo info) {
        mNotifier.onAvatarInfo(mConnection, info);
    }
    
    public void notifyOnAvatar(XmppAvatarInfo info, byte[] data) {
        mNotifier.onAvatar(mConnection, info, data);
    }
}
