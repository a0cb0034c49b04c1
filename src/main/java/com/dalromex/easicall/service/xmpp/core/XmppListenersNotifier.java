/*
 * Fans each IXmppListener callback out to every registered listener, so one instance can be handed
 * to code that expects a single listener. Each method loops over the set in iteration order and
 * passes its arguments through unchanged. An exception thrown by one listener propagates and skips
 * the listeners after it.
 */
package com.dalromex.easicall.service.xmpp.core;

import com.dalromex.easicall.service.xmpp.IXmppListener;
import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.dalromex.easicall.service.xmpp.XmppAvatarInfo;
import com.dalromex.easicall.service.xmpp.XmppContact;
import com.dalromex.easicall.service.xmpp.XmppError;
import com.dalromex.easicall.service.xmpp.XmppMessage;
import com.dalromex.easicall.service.xmpp.XmppPresence;
import com.dalromex.easicall.service.xmpp.XmppRoster;
import com.dalromex.easicall.service.xmpp.XmppVCard;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class XmppListenersNotifier implements IXmppListener {
    /**
     * Copy-on-write set: adding the same listener twice keeps one entry, and listeners may add or
     * remove themselves mid-dispatch because each loop iterates over a snapshot.
     */
    private final Set<IXmppListener> mListeners = new CopyOnWriteArraySet();

    public void add(IXmppListener listener) {
        this.mListeners.add(listener);
    }

    public void remove(IXmppListener listener) {
        this.mListeners.remove(listener);
    }

    /**
     * Every callback below follows this pattern; none returns a value or catches listener
     * exceptions.
     */
    @Override
    public void onConnected(XmppAccount account) {
        for (IXmppListener listener : this.mListeners) {
            listener.onConnected(account);
        }
    }

    @Override
    public void onConnectionError(XmppAccount account, XmppError error) {
        for (IXmppListener listener : this.mListeners) {
            listener.onConnectionError(account, error);
        }
    }

    @Override
    public void onDisconnected(XmppAccount account) {
        for (IXmppListener listener : this.mListeners) {
            listener.onDisconnected(account);
        }
    }

    @Override
    public void onRosterRetrieved(XmppAccount account, XmppRoster roster) {
        for (IXmppListener listener : this.mListeners) {
            listener.onRosterRetrieved(account, roster);
        }
    }

    @Override
    public void onMessageSent(XmppAccount account, XmppMessage message) {
        for (IXmppListener listener : this.mListeners) {
            listener.onMessageSent(account, message);
        }
    }

    @Override
    public void onMessageReceived(XmppAccount account, XmppMessage message) {
        for (IXmppListener listener : this.mListeners) {
            listener.onMessageReceived(account, message);
        }
    }

    @Override
    public void onPresenceChanged(XmppAccount account, XmppPresence presence) {
        for (IXmppListener listener : this.mListeners) {
            listener.onPresenceChanged(account, presence);
        }
    }

    @Override
    public void onMyPresenceChanged(XmppAccount account, int status, String presenceStatus) {
        for (IXmppListener listener : this.mListeners) {
            listener.onMyPresenceChanged(account, status, presenceStatus);
        }
    }

    @Override
    public void onContactAdded(XmppAccount account, XmppContact contact) {
        for (IXmppListener listener : this.mListeners) {
            listener.onContactAdded(account, contact);
        }
    }

    @Override
    public void onContactDeleted(XmppAccount account, String jid) {
        for (IXmppListener listener : this.mListeners) {
            listener.onContactDeleted(account, jid);
        }
    }

    @Override
    public void onContactUpdated(XmppAccount account, XmppContact contact) {
        for (IXmppListener listener : this.mListeners) {
            listener.onContactUpdated(account, contact);
        }
    }

    @Override
    public void onSubscriptionRequest(XmppAccount account, String jid) {
        for (IXmppListener listener : this.mListeners) {
            listener.onSubscriptionRequest(account, jid);
        }
    }

    @Override
    public void onVCard(XmppAccount account, String userId, XmppVCard vCard) {
        for (IXmppListener listener : this.mListeners) {
            listener.onVCard(account, userId, vCard);
        }
    }

    @Override
    public void onAvatarInfo(XmppAccount account, XmppAvatarInfo avatarInfo) {
        for (IXmppListener listener : this.mListeners) {
            listener.onAvatarInfo(account, avatarInfo);
        }
    }

    /**
     * Every listener receives the same byte array reference, so a listener that modifies it
     * affects those called after it.
     */
    @Override
    public void onAvatar(XmppAccount account, XmppAvatarInfo avatarInfo, byte[] data) {
        for (IXmppListener listener : this.mListeners) {
            listener.onAvatar(account, avatarInfo, data);
        }
    }
}
