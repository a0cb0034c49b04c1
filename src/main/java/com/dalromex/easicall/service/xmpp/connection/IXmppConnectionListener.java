/*
 * Callbacks a connection raises toward its observers: closing with or without an error, incoming
 * messages, subscription requests, and avatar metadata or downloaded avatar bytes.
 */
package com.dalromex.easicall.service.xmpp.connection;

import com.dalromex.easicall.service.xmpp.XmppAvatarInfo;
import com.dalromex.easicall.service.xmpp.XmppError;
import com.dalromex.easicall.service.xmpp.XmppMessage;

public interface IXmppConnectionListener {
    public void onConnectionClosed(XmppConnection connection);

    public void onConnectionClosedOnError(XmppConnection connection, XmppError error);

    public void onMessage(XmppConnection connection, XmppMessage message);

    public void onSubscriptionRequest(XmppConnection connection, String jid);

    /**
     * data carries the downloaded bytes described by avatarInfo.
     */
    public void onAvatar(XmppConnection connection, XmppAvatarInfo avatarInfo, byte[] data);

    public void onAvatarInfo(XmppConnection connection, XmppAvatarInfo info);

}
