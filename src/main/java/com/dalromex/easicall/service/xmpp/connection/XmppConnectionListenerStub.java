/*
 * Implements every connection callback with an empty body, so a listener can extend it and
 * override only the events it handles.
 */
package com.dalromex.easicall.service.xmpp.connection;

import com.dalromex.easicall.service.xmpp.XmppAvatarInfo;
import com.dalromex.easicall.service.xmpp.XmppError;
import com.dalromex.easicall.service.xmpp.XmppMessage;

public class XmppConnectionListenerStub implements IXmppConnectionListener {
    @Override
    public void onConnectionClosed(XmppConnection connection) {
    }

    @Override
    public void onConnectionClosedOnError(XmppConnection connection, XmppError error) {
    }

    @Override
    public void onMessage(XmppConnection connection, XmppMessage message) {
    }

    @Override
    public void onSubscriptionRequest(XmppConnection connection, String jid) {
    }

    /**
     * Unless a subclass overrides this, the avatar bytes passed in are dropped.
     */
    @Override
    public void onAvatar(XmppConnection connection, XmppAvatarInfo avatarInfo, byte[] data) {
    }

    @Override
    public void onAvatarInfo(XmppConnection connection, XmppAvatarInfo avatarInfo) {
    }
}
