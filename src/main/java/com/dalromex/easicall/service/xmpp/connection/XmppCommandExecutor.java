/*
 * Runs queued XMPP commands one at a time on a single background thread, lowest priority number
 * first, and only while the connection reports itself connected. schedule adds to a queue guarded
 * by mLock and wakes the thread, and the first call starts that thread. close clears the queue and
 * interrupts the thread; a command already taken from the queue but not yet run is then dropped. A
 * failing command is logged, and the loop goes on to the next.
 */
package com.dalromex.easicall.service.xmpp.connection;

import com.dalromex.easicall.service.xmpp.XmppException;
import com.dalromex.easicall.service.xmpp.command.XmppCommand;
import com.dalromex.easicall.service.xmpp.core.XmppListenersNotifierProvider;
import com.jalvatra.util.Log;

import java.util.Comparator;
import java.util.PriorityQueue;

public class XmppCommandExecutor {
    private XmppConnection mConnection;
    private XmppListenersNotifierProvider mListenersNotifierProvider;

    private final XmppCommandPriorityComparator mCommandComparator = new XmppCommandPriorityComparator();
    /**
     * The capacity of 30 is only a starting size, since PriorityQueue grows past it. PriorityQueue
     * keeps no insertion order among equal priorities, so two normal commands may run in either
     * order.
     */
    private final PriorityQueue<XmppCommand> mCommands = new PriorityQueue<XmppCommand>(30, mCommandComparator);
    private CommandLoop mCommandLoop;
    /**
     * Guards mCommands and mCommandLoop, and is the monitor the loop waits on.
     */
    private final Object mLock = new Object();

    public XmppCommandExecutor(XmppConnection connection, XmppListenersNotifierProvider listenersNotifierProvider) {
        mConnection = connection;
        mListenersNotifierProvider = listenersNotifierProvider;
    }

    public void schedule(XmppCommand command) {
        synchronized (mLock) {
            createAndStartCommandLoopIfNeeded();
            mCommands.add(command);
            // Wakes the loop when it is blocked on an empty queue, a wait that has no timeout.
            mLock.notifyAll();
        }
    }

    private void scheduleWithHighPriority(XmppCommand command) {
        synchronized (mLock) {
            createAndStartCommandLoopIfNeeded();
            command.setPriority(XmppCommand.PRIORITY_HIGH);
            mCommands.offer(command);
        }
    }

    private void createAndStartCommandLoopIfNeeded() {
        // Both callers hold mLock, so at most one loop thread is ever created; mCommandLoop is
        // never cleared afterward, not even by close.
        if (mCommandLoop == null) {
            mCommandLoop = new CommandLoop();
            mCommandLoop.start();
        }
    }

    public void close() {
        Log.d("XMPP command executor - closing");
        synchronized (mLock) {
            removeAllCommands();
            if (mCommandLoop != null) {
                // A thread blocked in mLock.wait throws InterruptedException once close releases
                // mLock, and the loop then returns.
                mCommandLoop.interrupt();
                mLock.notifyAll();
            }
        }
    }

    public void removeAllCommands() {
        synchronized (mLock) {
            Log.d("XMPP command executor - removing all pending commands");
            mCommands.clear();
        }
    }

    private static class XmppCommandPriorityComparator implements Comparator<XmppCommand> {
        @Override
        public int compare(XmppCommand cmd1, XmppCommand cmd2) {
            // Ascending order: priorities 0 and 2 give -2, so the HIGH command is polled first.
            return cmd1.getPriority() - cmd2.getPriority();
        }
    }

    private class CommandLoop extends Thread {
        @Override
        public void run() {
            while (!isInterrupted()) {
                XmppCommand command;
                synchronized (mLock) {
                    // wait until there is a command to run and the connection is up
                    while (true) {
                        // The connection raises no event when it comes up, so while commands
                        // wait its state is re-read each second, as well as when mLock is notified.
                        int pendingCommands = mCommands.size();
                        boolean isConnected = mConnection.isConnected();
                        boolean isInterrupted = isInterrupted();
                        if (pendingCommands > 0 && isConnected && !isInterrupted) {
                            break;
                        }
                        try {
                            // With an empty queue the timeout is 0, so the loop waits until
                            // schedule or close notifies.
                            mLock.wait(pendingCommands > 0 ? 1000 : 0);
                        } catch (InterruptedException e) {
                            Log.w("XMPP command loop thread interrupted");
                            return;
                        }
                    }
                    // This poll never returns null, because the loop above breaks only on a
                    // non-empty queue and mLock has been held since that check.
                    command = mCommands.poll();
                }
                // Runs outside mLock, so schedule and close are not blocked while a command talks
                // to the server.
                if (!isInterrupted()) {
                    try {
                        command.execute(mConnection, mListenersNotifierProvider.getNotifier());
                    } catch (XmppException e) {
                        Log.w(String.format("XMPP error while executing command: %s", command), e);
                    } catch (Exception e) {
                        Log.w(String.format("Error while executing command: %s", command), e);
                    }
                } else {
                    Log.w("XMPP command loop thread interrupted");
                    return;
                }
            }
            Log.d("XMPP command loop thread finished");
        }
    }
}
