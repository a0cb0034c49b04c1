/*
 * Passes each connection event to every registered listener, so a connection reports through one
 * object however many observers it has. Listeners are kept in a copy-on-write set. Adding or
 * removing one during a callback does not disturb the loop in progress, which walks the set as it
 * was when the loop began.
 */
package com.dalromex.easicall.service.xmpp.connection;

import com.dalromex.easicall.service.xmpp.XmppAvatarInfo;
import com.dalromex.easicall.service.xmpp.XmppError;
import com.dalromex.easicall.service.xmpp.XmppMessage;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class XmppConnectionListenersNotifier implements IXmppConnectionListener {

    /**
     * As a set, it drops duplicates by equals: a listener registered twice still gets each event
     * once, and a single remove unregisters it.
     */
    private final Set<IXmppConnectionListener> mListeners = new CopyOnWriteArraySet<IXmppConnectionListener>();

    @Override
    public void onConnectionClosed(XmppConnection connection) {
        // An exception from one listener ends the loop, so listeners later in the set miss that
        // event.
        for (IXmppConnectionListener l : mListeners) {
            l.onConnectionClosed(connection);
        }
    }

    @Override
    public void onConnectionClosedOnError(XmppConnection connection, XmppError error) {
        for (IXmppConnectionListener l : mListeners) {
            l.onConnectionClosedOnError(connection, error);
        }
    }

    @Override
    public void onMessage(XmppConnection connection, XmppMessage message) {
        for (IXmppConnectionListener l : mListeners) {
            l.onMessage(connection, message);
        }
    }

    @Override
    public void onSubscriptionRequest(XmppConnection connection, String jid) {
        for (IXmppConnectionListener l : mListeners) {
            l.onSubscriptionRequest(connection, jid);
        }
    }

    @Override
    public void onAvatar(XmppConnection connection, XmppAvatarInfo avatarInfo, byte[] data) {
        for (IXmppConnectionListener l : mListeners) {
            l.onAvatar(connection, avatarInfo, data);
        }
    }

    @Override
    public void onAvatarInfo(XmppConnection connection, XmppAvatarInfo avatarInfo) {
        for (IXmppConnectionListener l : mListeners) {
            l.onAvatarInfo(connection, avatarInfo);
        }
    }

    public void add(IXmppConnectionListener listener) {
        mListeners.add(listener);
    }

    public void remove(IXmppConnectionListener listener) {
        mListeners.remove(listener);
    }
}
