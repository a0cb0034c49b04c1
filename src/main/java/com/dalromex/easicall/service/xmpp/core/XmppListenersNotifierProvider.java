/*
 * Holds the current listeners notifier behind a monitor and hands out a shared empty one when none
 * is set, so callers can dispatch without null checks.
 */
package com.dalromex.easicall.service.xmpp.core;

public class XmppListenersNotifierProvider {
    private static final XmppListenersNotifier EMPTY_NOTIFIER = new XmppListenersNotifier();
    private XmppListenersNotifier mNotifier;

    public synchronized void setNotifier(XmppListenersNotifier notifier) {
        this.mNotifier = notifier;
    }

    public synchronized XmppListenersNotifier getNotifier() {
        return this.mNotifier != null ? this.mNotifier : EMPTY_NOTIFIER;
    }
}
