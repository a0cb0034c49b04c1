/*
 * Base for an XMPP connection: subclasses supply connecting, sending, and the roster, contact,
 * presence, subscription, vCard and avatar operations. This class holds the listener registry
 * through which events are reported. The command executor calls these methods from its own thread,
 * and listeners are added to and removed from the shared notifier.
 */
package com.dalromex.easicall.service.xmpp.connection;

import com.dalromex.easicall.service.xmpp.XmppAvatarInfo;
import com.dalromex.easicall.service.xmpp.XmppContact;
import com.dalromex.easicall.service.xmpp.XmppException;
import com.dalromex.easicall.service.xmpp.XmppMessage;
import com.dalromex.easicall.service.xmpp.XmppRoster;
import com.dalromex.easicall.service.xmpp.XmppVCard;

public abstract class XmppConnection {
    /**
     * Protected so subclasses can raise events through it; each call is forwarded to every
     * registered listener.
     */
    protected XmppConnectionListenersNotifier mListeners = new XmppConnectionListenersNotifier();

    public void addListener(IXmppConnectionListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(IXmppConnectionListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The command executor calls this while holding its lock, once a second while commands are
     * pending, so a slow answer here also delays schedule and close.
     */
    public abstract boolean isConnected();

    public abstract void connect(String server, int port, String resource, String login, String password, String serviceName)
            throws XmppException;

    // does nothing by default
    public void reConnect() throws XmppException {
    }

    public abstract void close();

    public abstract void sendMessage(XmppMessage message) throws XmppException;

    public abstract XmppRoster getRoster() throws XmppException;

    public abstract void addContact(XmppContact contact) throws XmppException;

    public abstract void editContact(XmppContact contact) throws XmppException;

    public abstract void deleteContact(XmppContact contact) throws XmppException;

    public abstract void setPresence(int presence, String presenceStatus) throws XmppException;

    public abstract void sendSubscriptionRequest(String uri) throws XmppException;

    public abstract void acceptSubscriptionRequest(String uri) throws XmppException;

    public abstract XmppVCard getVCard(String jid) throws XmppException;

    public abstract void downloadAvatar(XmppAvatarInfo avatarInfo) throws XmppException;

}
