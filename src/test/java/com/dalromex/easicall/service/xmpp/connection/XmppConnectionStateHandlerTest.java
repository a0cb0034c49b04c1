/*
 * Drives XmppConnectionStateHandler and XmppCommandExecutor against a connection whose connect()
 * blocks until the test queues an outcome, so each test decides when and how an attempt ends. A
 * recorder notes each state callback as a string and reads the handler's connecting flag at the
 * moment of an error. The tests check that an attempt runs off the caller's thread, that a repeat
 * request waits out a back-off, that drops are reported until close(), that a re-login closes and
 * reopens the link, and which error codes allow reconnection.
 */
package com.dalromex.easicall.service.xmpp.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.dalromex.easicall.service.xmpp.XmppAvatarInfo;
import com.dalromex.easicall.service.xmpp.XmppContact;
import com.dalromex.easicall.service.xmpp.XmppError;
import com.dalromex.easicall.service.xmpp.XmppException;
import com.dalromex.easicall.service.xmpp.XmppMessage;
import com.dalromex.easicall.service.xmpp.XmppRoster;
import com.dalromex.easicall.service.xmpp.XmppVCard;
import com.dalromex.easicall.service.xmpp.command.XmppCommand;
import com.dalromex.easicall.service.xmpp.core.XmppListenersNotifier;
import com.dalromex.easicall.service.xmpp.core.XmppListenersNotifierProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * How XmppConnectionStateHandler connects, reports and retries: XmppManager registers again at
 * once on every error it calls transient, and relies on the handler for the rest. Commands wait
 * in XmppCommandExecutor until the link is up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmppConnectionStateHandlerTest {

	/**
	 * The attempt string below shows where these values land in connect(): host and port first,
	 * "example.org" as the service name, the login and password, and "vippie" last as the
	 * resource.
	 */
	private static final XmppAccount ACCOUNT = new XmppAccount("chat.example.org", 5223, "vippie", "example.org",
			"alice", "secret", true, 2, "");

	/**
	 * JUnit builds a new instance per test, so each test starts with a fresh handler, connection
	 * and recorder.
	 */
	private final XmppConnectionStateHandler mHandler = new XmppConnectionStateHandler();
	private final FakeConnection mConnection = new FakeConnection();
	private final Recorder mListener = new Recorder();

	@Test
	public void failedAttemptIsReportedOffTheCallersThreadAndTheNextWaits() throws Exception {
		// No outcome is queued yet, so the attempt blocks inside FakeConnection.connect();
		// isConnecting() being true shows the call returned before the attempt finished.
		mHandler.connectAndRetainConnectedState(ACCOUNT, mConnection, mListener);
		assertTrue("the caller does not wait for the server", mHandler.isConnecting());
		assertEquals("chat.example.org 5223 example.org alice secret vippie", mConnection.attempts.poll(10, TimeUnit.SECONDS));
		mConnection.outcomes.put(3);
		waitFor(() -> mListener.events.size() == 1);
		// The error arrives with isConnecting() already false, so the handler clears its
		// connecting state before calling the listener.
		assertEquals("error 3 connecting=false", mListener.events.get(0));

		// As XmppManager does on a transient error: register again at once.
		mHandler.connectAndRetainConnectedState(ACCOUNT, mConnection, mListener);
		// Waits two seconds for an attempt that must not come: after a failure the next attempt
		// sits behind a back-off of more than that.
		assertEquals("no second attempt before the back-off", null, mConnection.attempts.poll(2, TimeUnit.SECONDS));
		mHandler.close();
		// close() must also end the thread waiting out the back-off; connectThreadAlive() finds it
		// only by its name, and once it is gone no late attempt and just one close() of the
		// connection may have happened.
		waitFor(() -> !connectThreadAlive());
		assertEquals(null, mConnection.attempts.poll());
		assertEquals(List.of("error 3 connecting=false", "closed"), mListener.events);
		assertEquals(1, mConnection.closes);

		// Timeouts, an unreachable server and a dropped socket allow reconnection; the codes in
		// the second loop, credentials and state errors among them, do not.
		for (int code : new int[] { XmppError.ERROR_SERVER_CONNECTION_TIMEOUT, XmppError.ERROR_SERVER_NOT_REACHABLE,
				XmppError.ERROR_SOCKET_DISCONNECTED }) {
			assertTrue(XmppConnectionStateHandler.reconnectionPossibleForError(new XmppError(code)));
		}
		for (int code : new int[] { XmppError.ERROR_CONNECTION_IN_PROGRESS, XmppError.ERROR_INVALID_CREDENTIALS,
				XmppError.ERROR_ALREADY_CONNECTED, XmppError.ERROR_NOT_CONNECTED, XmppError.ERROR_INVALID_PARAM }) {
			assertFalse(XmppConnectionStateHandler.reconnectionPossibleForError(new XmppError(code)));
		}
	}

	@Test
	public void connectedLinkReportsDropsUntilClosedAndReLogsIn() throws Exception {
		// Closing a handler that never connected must not throw.
		new XmppConnectionStateHandler().close(); // the placeholder handler, never connected

		// Queued before connecting, so the attempt succeeds as soon as it starts.
		mConnection.outcomes.put(0);
		mHandler.connectAndRetainConnectedState(ACCOUNT, mConnection, mListener);
		waitFor(() -> mListener.events.size() == 1);
		assertEquals("connected", mListener.events.get(0));

		mConnection.fireClosedOnError(XmppError.ERROR_SOCKET_DISCONNECTED);
		mConnection.fireClosed();
		// A drop on error comes through onConnectionError with code 9 and connecting false, a
		// clean close through onDisconnected.
		assertEquals(List.of("connected", "error 9 connecting=false", "disconnected"), mListener.events);

		// reLogin: the link is closed and opened again, without delay after a good connection.
		mConnection.outcomes.put(0);
		// Success is again queued first; the re-login shows as one close of the old link and a
		// second recorded attempt, the attempts queue never being drained in this test.
		mHandler.reconnectionAsync();
		waitFor(() -> mListener.events.size() == 4);
		assertEquals("connected", mListener.events.get(3));
		assertEquals(1, mConnection.closes);
		assertEquals(2, mConnection.attempts.size());

		mHandler.close();
		// After close() reports "closed", a later drop adds no event, so five remain, and the
		// connection's close() has run a second time.
		mConnection.fireClosedOnError(XmppError.ERROR_SOCKET_DISCONNECTED);
		assertEquals("closed", mListener.events.get(4));
		assertEquals(5, mListener.events.size());
		assertEquals(2, mConnection.closes);
	}

	@Test
	public void commandQueuedOfflineRunsOnceTheLinkComesUp() throws Exception {
		XmppCommandExecutor executor = new XmppCommandExecutor(mConnection, new XmppListenersNotifierProvider());
		CountDownLatch ran = new CountDownLatch(1);
		executor.schedule(new XmppCommand(ACCOUNT) {
			// Counts down when run, so the latch shows whether the executor ran the command.
			public void execute(XmppConnection connection, XmppListenersNotifier notifier) {
				ran.countDown();
			}
		});
		assertFalse(ran.await(1, TimeUnit.SECONDS));
		mConnection.connected = true; // nothing else is scheduled
		// With nothing else calling the executor, it must itself see, through isConnected(), that
		// the link came up; connected is volatile so its thread sees this write.
		assertTrue(ran.await(10, TimeUnit.SECONDS));
		executor.close();
	}

	private static boolean connectThreadAlive() {
		// Scans every live thread for the handler's connect thread, known to the test only by its
		// name.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("XMPP connect") && t.isAlive()) {
				return true;
			}
		}
		return false;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and fails after 20 seconds, giving the handler's threads time without
		// one fixed sleep.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * An inner class so onConnectionError can read mHandler; the list is copy-on-write since
	 * callbacks come from the handler's thread while the test reads it.
	 */
	private class Recorder implements IXmppConnectionStateHandler.IConnectionStateListener {
		final List<String> events = new CopyOnWriteArrayList<String>();

		public void onConnected(XmppConnection connection) {
			events.add("connected");
		}

		public void onDisconnected(XmppConnection connection) {
			events.add("disconnected");
		}

		public void onConnectionError(XmppConnection connection, XmppError error) {
			events.add("error " + error.getErrorCode() + " connecting=" + mHandler.isConnecting());
		}

		public void onClosed(XmppConnection connection) {
			events.add("closed");
		}
	}

	/**
	 * Records each connect's arguments and ends it with the next queued outcome: 0 connects, any
	 * other number fails with that error code.
	 */
	private static class FakeConnection extends XmppConnection {
		/**
		 * Attempts are recorded for the test to poll; each connect() takes one outcome, blocking
		 * until the test supplies it.
		 */
		final BlockingQueue<String> attempts = new LinkedBlockingQueue<String>();
		final BlockingQueue<Integer> outcomes = new LinkedBlockingQueue<Integer>();
		volatile boolean connected;
		volatile int closes;

		@Override
		public void connect(String host, int port, String serviceName, String login, String password, String resource)
				throws XmppException {
			attempts.add(host + " " + port + " " + serviceName + " " + login + " " + password + " " + resource);
			int outcome;
			try {
				// If the waiting thread is interrupted, the attempt ends with a general error
				// instead.
				outcome = outcomes.take();
			} catch (InterruptedException e) {
				throw new XmppException(new XmppError(XmppError.ERROR_GENERAL_ERROR));
			}
			if (outcome != 0) {
				throw new XmppException(new XmppError(outcome));
			}
			connected = true;
		}

		void fireClosedOnError(int code) {
			// Marks the link down before telling the listeners, so the handler sees isConnected()
			// false while it handles the drop.
			connected = false;
			mListeners.onConnectionClosedOnError(this, new XmppError(code));
		}

		void fireClosed() {
			connected = false;
			mListeners.onConnectionClosed(this);
		}

		@Override
		public boolean isConnected() {
			return connected;
		}

		@Override
		public void close() {
			// Counts calls so the tests can tell a re-login's close from the final one.
			closes++;
			connected = false;
		}

		/**
		 * The remaining operations are not used by these tests and do nothing.
		 */
		public void sendMessage(XmppMessage message) {}
		public XmppRoster getRoster() { return null; }
		public void addContact(XmppContact contact) {}
		public void editContact(XmppContact contact) {}
		public void deleteContact(XmppContact contact) {}
		public void setPresence(int presence, String presenceStatus) {}
		public void sendSubscriptionRequest(String uri) {}
		public void acceptSubscriptionRequest(String uri) {}
		public XmppVCard getVCard(String jid) { return null; }
		public void downloadAvatar(XmppAvatarInfo avatarInfo) {}
	}
}
