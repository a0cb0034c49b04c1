/*
 * Base for a unit of work that the executor runs against an XMPP connection for one account. Each
 * subclass does its work in execute, and the priority sets its place in the executor's queue.
 */
package com.dalromex.easicall.service.xmpp.command;

import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.dalromex.easicall.service.xmpp.XmppException;
import com.dalromex.easicall.service.xmpp.connection.XmppConnection;
import com.dalromex.easicall.service.xmpp.core.XmppListenersNotifier;

public abstract class XmppCommand {
    /**
     * Smaller numbers run sooner: the executor's comparator sorts by ascending priority, so HIGH
     * (0) goes before NORMAL (1), and NORMAL before LOW (2).
     */
    public static final int PRIORITY_HIGH = 0;
    public static final int PRIORITY_NORMAL = 1;
    public static final int PRIORITY_LOW = 2;

    private XmppAccount mAccount;
    private int mPriority = PRIORITY_NORMAL;

    public XmppCommand(XmppAccount account) {
        mAccount = account;
    }

    public XmppCommand(XmppAccount account, int priority) {
        mAccount = account;
        mPriority = priority;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public XmppAccount getAccount() {
        return mAccount;
    }

    public abstract void execute(XmppConnection connection, XmppListenersNotifier notifier) throws XmppException;
}
