package com.dalromex.easicall.service.xmpp.connection;

import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.dalromex.easicall.service.xmpp.XmppError;
import com.dalromex.easicall.service.xmpp.XmppException;
import com.jalvatra.util.Log;

/**
 * Connects on a background thread, because register() calls it with locks held and from the UI
 * thread, and reports the outcome to the listener. A later link loss is reported as an error (9
 * for a drop) or as a disconnection. Retrying is left to the caller, which connects again for the
 * errors reconnectionPossibleForError allows; each attempt after a failure first waits, 5 seconds
 * and then twice as long each time up to 5 minutes, so an unreachable server is not hammered.
 */
public class XmppConnectionStateHandler implements IXmppConnectionStateHandler {
	private static final long FIRST_RETRY_DELAY = 5000;
	private static final long MAX_RETRY_DELAY = 300000;

	private final Object mLock = new Object();
	private final ConnectionWatcher mWatcher = new ConnectionWatcher();
	private XmppAccount mAccount;
	private XmppConnection mConnection;
	private IConnectionStateListener mListener;
	private ConnectThread mThread;
	private boolean mConnecting;
	private boolean mClosed;
	private long mRetryDelay;

	/**
	 * Transient failures only: timeout (2), server not reachable (3) and a dropped link (9).
	 */
	public static boolean reconnectionPossibleForError(XmppError error) {
		switch (error.getErrorCode()) {
		case 2:
		case 3:
		case 9:
			return true;
		default:
			return false;
		}
	}

	@Override
	public void connectAndRetainConnectedState(XmppAccount account, XmppConnection connection,
			IConnectionStateListener listener) {
		synchronized (mLock) {
			mAccount = account;
			mListener = listener;
			if (mConnection != connection) {
				if (mConnection != null) {
					mConnection.removeListener(mWatcher);
				}
				mConnection = connection;
				mConnection.addListener(mWatcher);
			}
			mClosed = false;
			startAttempt(mRetryDelay, false);
		}
	}

	/**
	 * Closes the link and logs in again, unless a connection attempt is running already.
	 */
	@Override
	public void reconnectionAsync() {
		synchronized (mLock) {
			if (mConnection == null || mClosed || mConnecting) {
				return;
			}
			startAttempt(0, true);
		}
	}

	private void startAttempt(long delay, boolean closeFirst) {
		mConnecting = true;
		mThread = new ConnectThread(mAccount, mConnection, mListener, delay, closeFirst);
		mThread.start();
	}

	@Override
	public boolean isConnecting() {
		synchronized (mLock) {
			return mConnecting;
		}
	}

	/**
	 * Stops a pending attempt, closes the connection and reports onClosed. Does not wait for a
	 * running attempt, whose result is then dropped.
	 */
	@Override
	public void close() {
		XmppConnection connection;
		IConnectionStateListener listener;
		synchronized (mLock) {
			mClosed = true;
			mConnecting = false;
			if (mThread != null) {
				mThread.interrupt();
				mThread = null;
			}
			connection = mConnection;
			listener = mListener;
		}
		if (connection != null) {
			connection.close();
			if (listener != null) {
				listener.onClosed(connection);
			}
		}
	}

	private class ConnectThread extends Thread {
		private final XmppAccount mAttemptAccount;
		private final XmppConnection mAttemptConnection;
		private final IConnectionStateListener mAttemptListener;
		private final long mDelay;
		private final boolean mCloseFirst;

		ConnectThread(XmppAccount account, XmppConnection connection, IConnectionStateListener listener, long delay,
				boolean closeFirst) {
			super("XMPP connect");
			setDaemon(true);
			mAttemptAccount = account;
			mAttemptConnection = connection;
			mAttemptListener = listener;
			mDelay = delay;
			mCloseFirst = closeFirst;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(mDelay);
			} catch (InterruptedException e) {
				return;
			}
			if (mCloseFirst) {
				mAttemptConnection.close();
			}
			XmppError error = null;
			try {
				Log.d(String.format("XMPP connection state - connecting: %s", mAttemptAccount));
				// AsmackXmppConnection takes the service name third and the resource last.
				mAttemptConnection.connect(mAttemptAccount.getHost(), mAttemptAccount.getPort(),
						mAttemptAccount.getServiceName(), mAttemptAccount.getLogin(), mAttemptAccount.getPassword(),
						mAttemptAccount.getResource());
			} catch (XmppException e) {
				error = e.getError();
			} catch (RuntimeException e) {
				Log.w(e);
				error = new XmppError(0);
			}
			synchronized (mLock) {
				if (mThread != this) {
					if (error == null) {
						mAttemptConnection.close();
					}
					return;
				}
				mThread = null;
				mConnecting = false;
				if (error == null) {
					mRetryDelay = 0;
				} else {
					mRetryDelay = mRetryDelay == 0 ? FIRST_RETRY_DELAY : Math.min(mRetryDelay * 2, MAX_RETRY_DELAY);
				}
			}
			if (error == null) {
				Log.d("XMPP connection state - connected");
				mAttemptListener.onConnected(mAttemptConnection);
			} else {
				Log.w(String.format("XMPP connection state - connection failed: %s", error));
				mAttemptListener.onConnectionError(mAttemptConnection, error);
			}
		}
	}

	/**
	 * Passes on link losses of an established connection; events during an attempt or after close
	 * are left to those.
	 */
	private class ConnectionWatcher extends XmppConnectionListenerStub {
		@Override
		public void onConnectionClosed(XmppConnection connection) {
			IConnectionStateListener listener = getListenerWhenConnected(connection);
			if (listener != null) {
				listener.onDisconnected(connection);
			}
		}

		@Override
		public void onConnectionClosedOnError(XmppConnection connection, XmppError error) {
			IConnectionStateListener listener = getListenerWhenConnected(connection);
			if (listener != null) {
				listener.onConnectionError(connection, error);
			}
		}

		private IConnectionStateListener getListenerWhenConnected(XmppConnection connection) {
			synchronized (mLock) {
				return (!mClosed && !mConnecting && connection == mConnection) ? mListener : null;
			}
		}
	}
}
