/*
 * Runs one XMPP account's connection. register validates the settings, creates the asmack
 * connection once, rebuilds the command executor and hands the connection to the state handler to
 * connect and keep connected. The public operations (presence, roster, vCard, message, contacts)
 * each wrap a request in a command and schedule it on the executor under mLock. They throw only
 * when no connection object exists and log any scheduling failure. Inner listeners forward
 * connection, roster and state events to the provider's notifier; on connect the handler resends
 * presence and fetches the roster, and the retrieved roster is then wired to the roster listener.
 */
package com.dalromex.easicall.service.xmpp.core;

import com.dalromex.easicall.service.xmpp.IXmppRosterListener;
import com.dalromex.easicall.service.xmpp.Util;
import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.dalromex.easicall.service.xmpp.XmppAvatarInfo;
import com.dalromex.easicall.service.xmpp.XmppContact;
import com.dalromex.easicall.service.xmpp.XmppError;
import com.dalromex.easicall.service.xmpp.XmppException;
import com.dalromex.easicall.service.xmpp.XmppListenerStub;
import com.dalromex.easicall.service.xmpp.XmppMessage;
import com.dalromex.easicall.service.xmpp.XmppPresence;
import com.dalromex.easicall.service.xmpp.XmppRoster;
import com.dalromex.easicall.service.xmpp.XmppRosterEntry;
import com.dalromex.easicall.service.xmpp.XmppUri;
import com.dalromex.easicall.service.xmpp.command.XmppAddContactCommand;
import com.dalromex.easicall.service.xmpp.command.XmppDeleteContactCommand;
import com.dalromex.easicall.service.xmpp.command.XmppEditContactCommand;
import com.dalromex.easicall.service.xmpp.command.XmppPresenceCommand;
import com.dalromex.easicall.service.xmpp.command.XmppRosterRetrieveCommand;
import com.dalromex.easicall.service.xmpp.command.XmppSendMessageCommand;
import com.dalromex.easicall.service.xmpp.command.XmppSubscriptionRequestCommand;
import com.dalromex.easicall.service.xmpp.command.XmppVCardRetrieveCommand;
import com.dalromex.easicall.service.xmpp.connection.IXmppConnectionListener;
import com.dalromex.easicall.service.xmpp.connection.IXmppConnectionStateHandler;
import com.dalromex.easicall.service.xmpp.connection.XmppCommandExecutor;
import com.dalromex.easicall.service.xmpp.connection.XmppConnection;
import com.dalromex.easicall.service.xmpp.connection.asmack.AsmackInitHandler;
import com.dalromex.easicall.service.xmpp.connection.asmack.AsmackXmppConnection;
import com.jalvatra.util.Log;

import java.util.Collection;

public class XmppAccountHandler {
	
	/**
	 * Guards mAccount, mConnection, mRoster and mCommandExecutor. The public operations and the
	 * roster callback take it, but the connection and state listeners read mAccount directly
	 * without it.
	 */
	private final Object mLock = new Object();
	private final XmppListenersNotifierProvider mListenersNotifierProvider;
	private IXmppConnectionStateHandler mConnectionStateHandler;
	private final XmppConnectionListener mConnectionListener = new XmppConnectionListener();
	private final XmppListener mXmppListener = new XmppListener();
	private final XmppRosterListener mRosterListener = new XmppRosterListener();
	/**
	 * Replaced on each register and set to null by close, while mConnection stays set.
	 */
	private XmppCommandExecutor mCommandExecutor;
	
	private XmppAccount mAccount;
	/**
	 * Only createConnectionIfNeeded assigns this field and nothing here clears it. After the first
	 * register it stays non-null, so throwIfNotRegistered passes from then on.
	 */
	private XmppConnection mConnection;
	private XmppRoster mRoster;
	
	public XmppAccountHandler(XmppAccount account,
			IXmppConnectionStateHandler connectionStateHandler,
			XmppListenersNotifierProvider listenersNotifierProvider) {
		mAccount = account;
		mConnectionStateHandler = connectionStateHandler;
		mListenersNotifierProvider = listenersNotifierProvider;
	}
	
	/**
	 * The order matters: validate settings, refuse to register while already connecting or
	 * connected, then make sure the connection exists before building the executor on it and
	 * handing it to the state handler.
	 */
	public void register() throws XmppException {
		synchronized (mLock) {
			Log.d(String.format("XMPP account handler - registering to account: %s", mAccount));
			if (!validateXmppAccountSettings()) {
				throw new XmppException(new XmppError(10));
			}
			// On a first call mConnection is null and this check passes. A connection that is
			// neither connecting nor connected can be registered again, and the same object is
			// reused.
			if (mConnection != null && (mConnectionStateHandler.isConnecting() || mConnection.isConnected())) {
				throw new XmppException(new XmppError(6));
			}
			createConnectionIfNeeded();
			// Closes any previous executor so that commands run against the current mConnection.
			setupCommandExecutor();
			// A new state listener is passed on each register; its onConnected starts the presence
			// sync and the roster fetch.
			mConnectionStateHandler.connectAndRetainConnectedState(mAccount, mConnection, new ConnectionStateListener());
		}
	}
	
	/**
	 * Checks the live connection state, whereas throwIfNotRegistered only checks that a connection
	 * object exists.
	 */
	public boolean isRegistered() {
		synchronized (mLock) {
			return mConnection != null && mConnection.isConnected();
		}
	}
	
	/**
	 * Calls AsmackInitHandler.init on every call, but creates the connection and attaches its
	 * listener only once, so repeated registers add no duplicate listener. The returned flag is
	 * true only when a connection was created, and register ignores it.
	 */
	private boolean createConnectionIfNeeded() {
		initAsmack();
		boolean result = false;
		if (mConnection == null) {
			mConnection = new AsmackXmppConnection();
			mConnection.addListener(mConnectionListener);
			result = true;
		}
		return result;
	}

	private void initAsmack() {
		AsmackInitHandler.init();
	}

	private void setupCommandExecutor() {
		if (mCommandExecutor != null) {
			mCommandExecutor.close();
		}
		mCommandExecutor = new XmppCommandExecutor(mConnection, mListenersNotifierProvider);
	}
	
	/**
	 * All four conditions must hold: a non-empty host and login, a port above 0, and an account
	 * presence other than 7.
	 */
	private boolean validateXmppAccountSettings() {
		final XmppAccount account = mAccount;
		return !Util.isNullOrEmpty(account.getHost())
				&& account.getPort() > 0 
				&& !Util.isNullOrEmpty(account.getLogin())
				&& account.getPresence() != 7; 
	}

	/**
	 * Detaches the notifier, then the roster listener, then the executor, and finally closes the
	 * state handler. mConnection and mRoster keep their values.
	 */
	public void close() {
		synchronized (mLock) {
			mListenersNotifierProvider.setNotifier(null);
			if (mRoster != null) {
				mRoster.removeRosterListener(mRosterListener);
			}
			if (mCommandExecutor != null) {
				mCommandExecutor.close();
				mCommandExecutor = null;
			}
			mConnectionStateHandler.close();
		}
	}

	/**
	 * Does not store the given presence in mAccount. A later sendMyCurrentPresence or reconnect
	 * sync sends the account's stored values again.
	 */
	public void sendMyPresence(int presence, String presenceStatus) throws XmppException {
		setPresence(presence, presenceStatus);
	}
	
	public void sendMyCurrentPresence() throws XmppException {
		setPresence(mAccount.getPresence(), mAccount.getPresenceStatus());
	}
	
	/**
	 * Reads presence and status from mAccount and is used by the connect sync path. Java monitors
	 * are reentrant, so the nested synchronized block in the overload does not deadlock.
	 */
	private void setPresence() throws XmppException {
		synchronized (mLock) {
			throwIfNotRegistered();
			int presence = mAccount.getPresence();
			String presenceStatus = mAccount.getPresenceStatus();
			setPresence(presence, presenceStatus);
		}
	}

	private void setPresence(int presence, String presenceStatus) throws XmppException {
		synchronized (mLock) {
			throwIfNotRegistered();
			try {
				XmppPresenceCommand command = new XmppPresenceCommand(mAccount, presence, presenceStatus);
				// A failure to schedule is logged and swallowed; only a missing connection reaches
				// the caller as an XmppException.
				mCommandExecutor.schedule(command);
			} catch (Exception e) {
				Log.w(e);
			}
		}
	}
	
	private void throwIfNotRegistered() throws XmppException {
		if (mConnection == null) {
			throw new XmppException(new XmppError(7));
		}
	}
	
	public XmppAccount getAccount() {
		synchronized (mLock) {
			return mAccount;
		}
	}
	
	/**
	 * Swaps in the new account, then compares it with the old one to decide whether presence must
	 * be resent. No other setting is pushed to the server here.
	 */
	public void updateAccount(XmppAccount account) throws XmppException {
		synchronized (mLock) {
			throwIfNotRegistered();
			XmppAccount previousAccount = mAccount;
			mAccount = account;
			Log.d("XMPP account handler - scheduling required commands on account change");
			syncWithServer(previousAccount);
		}
	}
	
	private void syncWithServer() {
		synchronized (mLock) {
			schedulePresenceUpdate();
		}
	}

	private void syncWithServer(XmppAccount previousAccount) {
		synchronized (mLock) {
			scheduleMyPresenceUpdateIfNeeded(previousAccount);
		}
	}
	
	private void scheduleMyPresenceUpdateIfNeeded(XmppAccount previousAccount) {
		// Example: old presence 1 with status "a" and new presence 1 with status "b" schedules an
		// update because the statuses differ. Equal presence with both statuses null schedules
		// nothing. A null previous account always schedules an update.
		if (previousAccount == null || previousAccount.getPresence() != mAccount.getPresence()
				|| !Util.compareStringsIncludingNulls(previousAccount.getPresenceStatus(), mAccount.getPresenceStatus())) {
			schedulePresenceUpdate();
		}
	}

	/**
	 * Turns the XmppException from setPresence into a log entry, so the connect and account-change
	 * paths never throw from here.
	 */
	private void schedulePresenceUpdate() {
		Log.d("XMPP account handler - scheduling presence update command");
		try {
			setPresence();
		} catch (Exception e) {
			Log.w(e);
		}
	}
	
	/**
	 * Logs instead of throwing for the same reason, because onConnected calls this method.
	 */
	private void scheduleRosterRetrieve() {
		Log.d("XMPP account handler - scheduling roster retrieve");
		try {
			getRoster();
		} catch (Exception e) {
			Log.w(e);
		}
	}

	public void getRoster() throws XmppException {
		synchronized (mLock) {
			throwIfNotRegistered();
			try {
				// Passes mXmppListener, so the retrieved roster comes back through
				// onRosterRetrieved and is stored by updateRoster.
				XmppRosterRetrieveCommand command = new XmppRosterRetrieveCommand(mAccount, mXmppListener);
				mCommandExecutor.schedule(command);
			} catch (Exception e) {
				Log.w(e);
			}
		}
	}

	public void getVCard(final String jid) throws XmppException {
		synchronized (mLock) {
			throwIfNotRegistered();
			try {
				// Unlike the roster command, this one receives no listener from this class.
				XmppVCardRetrieveCommand command = new XmppVCardRetrieveCommand(mAccount, jid);
				mCommandExecutor.schedule(command);
			} catch (Exception e) {
				Log.w(e);
			}
		}
	}

	public void sendMessage(XmppMessage message) throws XmppException {
		synchronized (mLock) {
			throwIfNotRegistered();
			// After close, mCommandExecutor is null while mConnection remains set, so this second
			// check reports the same error instead of dereferencing null.
			if (mCommandExecutor == null) {
				throw new XmppException(new XmppError(7));
			}
			try {
				XmppSendMessageCommand command = new XmppSendMessageCommand(mAccount, message);
				mCommandExecutor.schedule(command);
			} catch (Exception e) {
				Log.w(e);
			}
		}
	}

	public void sendSubscriptionRequest(final String jid) throws XmppException {
		synchronized (mLock) {
			throwIfNotRegistered();
			try {
				XmppSubscriptionRequestCommand command = new XmppSubscriptionRequestCommand(mAccount, jid);
				mCommandExecutor.schedule(command);
			} catch (Exception e) {
				Log.w(e);
			}
		}
	}

	public void addContact(XmppContact contact) throws XmppException {
		synchronized (mLock) {
			throwIfNotRegistered();
			try {
				XmppAddContactCommand command = new XmppAddContactCommand(mAccount, contact);
				mCommandExecutor.schedule(command);
			} catch (Exception e) {
				Log.w(e);
			}
		}
	}

	public void deleteContact(XmppContact contact) throws XmppException {
		synchronized (mLock) {
			throwIfNotRegistered();
			try {
				XmppDeleteContactCommand command = new XmppDeleteContactCommand(mAccount, contact);
				mCommandExecutor.schedule(command);
			} catch (Exception e) {
				Log.w(e);
			}
		}
	}

	public void editContact(XmppContact contact) throws XmppException {
		synchronized (mLock) {
			throwIfNotRegistered();
			try {
				XmppEditContactCommand command = new XmppEditContactCommand(mAccount, contact);
				mCommandExecutor.schedule(command);
			} catch (Exception e) {
				Log.w(e);
			}
		}
	}
	
	/**
	 * Moves the roster listener from the old roster to the new one, so only the latest roster's
	 * changes are forwarded. Callers hold mLock, and roster must be non-null.
	 */
	private void updateRoster(XmppRoster roster) {
		if (mRoster != null) {
			mRoster.removeRosterListener(mRosterListener);
		}
		mRoster = roster;
		mRoster.addRosterListener(mRosterListener);
	}

	/**
	 * Overrides only onRosterRetrieved; every other callback keeps the stub's behaviour.
	 */
	private class XmppListener extends XmppListenerStub {
		@Override
		public void onRosterRetrieved(XmppAccount account, XmppRoster roster) {
			Log.d("XMPP account handler - roster retrieved");
			synchronized (mLock) {
				updateRoster(roster);
			}
		}
	}
	
	/**
	 * Sends one notifier call per changed entry; each getAccount call takes mLock separately.
	 */
	private class XmppRosterListener implements IXmppRosterListener {

		@Override
		public void onEntriesAdded(XmppRoster roster, Collection<XmppRosterEntry> items) {
			for (XmppRosterEntry item : items) {
				mListenersNotifierProvider.getNotifier().onContactAdded(getAccount(), createContactFromRosterEntry(item, roster));
			}
		}

		@Override
		public void onEntriesDeleted(XmppRoster roster, Collection<String> items) {
			for (String item :items) {
				mListenersNotifierProvider.getNotifier().onContactDeleted(getAccount(), item);
			}
		}

		@Override
		public void onEntriesUpdated(XmppRoster roster, Collection<XmppRosterEntry> items) {
			for (XmppRosterEntry item : items) {
				mListenersNotifierProvider.getNotifier().onContactUpdated(getAccount(), createContactFromRosterEntry(item, roster));
			}
		}

		@Override
		public void onPresenceChanged(XmppRoster roster, XmppPresence xmppPresence) {
			mListenersNotifierProvider.getNotifier().onPresenceChanged(getAccount(), xmppPresence);
		}
		
		private XmppContact createContactFromRosterEntry(XmppRosterEntry rosterEntry, XmppRoster roster) {
			final String jid = rosterEntry.getJid();
			final XmppUri uri = XmppUri.parse(jid);
			// Passes -1L as the id and takes the status from the roster's presence for the same
			// jid, so that presence lookup must return non-null for every entry.
			return new XmppContact(-1L, uri, rosterEntry.getName(), roster.getPresence(jid).getPresenceStatus());  
		}
	}
	
	/**
	 * The two close callbacks do nothing, so closures reach the notifier only through
	 * ConnectionStateListener.
	 */
	private class XmppConnectionListener implements IXmppConnectionListener {
		@Override
		public void onConnectionClosed(XmppConnection connection) {

		}

		@Override
		public void onConnectionClosedOnError(XmppConnection connection, XmppError error) {

		}

		@Override
		public void onMessage(XmppConnection connection, XmppMessage message) {
			mListenersNotifierProvider.getNotifier().onMessageReceived(mAccount, message);
		}

		@Override
		public void onSubscriptionRequest(XmppConnection connection, String jid) {
			mListenersNotifierProvider.getNotifier().onSubscriptionRequest(mAccount, jid);
		}
		
		@Override
		public void onAvatar(XmppConnection connection, XmppAvatarInfo info, byte[] data) {
			mListenersNotifierProvider.getNotifier().onAvatar(mAccount, info, data);
		}
		
		@Override
		public void onAvatarInfo(XmppConnection connection, XmppAvatarInfo info) {
			mListenersNotifierProvider.getNotifier().onAvatarInfo(mAccount, info);
		}
	}

	/**
	 * Passes the state handler's callbacks on to the notifier; both onClosed and onDisconnected
	 * report onDisconnected.
	 */
	private class ConnectionStateListener implements IXmppConnectionStateHandler.IConnectionStateListener {
		@Override
		public void onClosed(XmppConnection connection) {
			mListenersNotifierProvider.getNotifier().onDisconnected(mAccount);
		}

		@Override
		public void onConnected(XmppConnection connection) {
			mListenersNotifierProvider.getNotifier().onConnected(mAccount);
			// The notifier hears of the connection first; then presence is rescheduled from
			// mAccount and the roster is requested, and both log rather than throw on failure.
			syncWithServer();
			scheduleRosterRetrieve();
		}

		@Override
		public void onDisconnected(XmppConnection connection) {
			mListenersNotifierProvider.getNotifier().onDisconnected(mAccount);
		}

		@Override
		public void onConnectionError(XmppConnection connection, XmppError error) {
			mListenersNotifierProvider.getNotifier().onConnectionError(mAccount, error);
		}
	}
	
	/**
	 * Hands off to the state handler without taking mLock or checking that a connection exists.
	 */
	public void reLogin() {
		mConnectionStateHandler.reconnectionAsync();
	}
}
