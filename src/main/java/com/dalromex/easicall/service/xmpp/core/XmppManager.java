/*
 * Keeps one XMPP account connection for the whole app and mirrors its roster, presences, vCards
 * and messages into local storage. The shared instance is set up once with init(), which wires
 * storage, subscribes the inner XmppListener to the shared notifier and may register the account
 * saved in settings. setAccount() then closes and replaces the account handler, or updates it in
 * place, depending on which connection settings changed. Events from the handler come back through
 * the notifier to XmppListener, which updates the contacts repository. Public methods and
 * callbacks all guard the handler and repository with mLock.
 */
package com.dalromex.easicall.service.xmpp.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.messages.AndroidMessage;
import com.dalromex.easicall.service.xmpp.IXmppContactsRepository;
import com.dalromex.easicall.service.xmpp.IXmppDataStorage;
import com.dalromex.easicall.service.xmpp.IXmppListener;
import com.dalromex.easicall.service.xmpp.IXmppManager;
import com.dalromex.easicall.service.xmpp.Util;
import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.dalromex.easicall.service.xmpp.XmppAvatarInfo;
import com.dalromex.easicall.service.xmpp.XmppContact;
import com.dalromex.easicall.service.xmpp.XmppContactsArrayVector;
import com.dalromex.easicall.service.xmpp.XmppError;
import com.dalromex.easicall.service.xmpp.XmppException;
import com.dalromex.easicall.service.xmpp.XmppListenerStub;
import com.dalromex.easicall.service.xmpp.XmppMessage;
import com.dalromex.easicall.service.xmpp.XmppPresence;
import com.dalromex.easicall.service.xmpp.XmppRoster;
import com.dalromex.easicall.service.xmpp.XmppRosterEntry;
import com.dalromex.easicall.service.xmpp.XmppUri;
import com.dalromex.easicall.service.xmpp.XmppVCard;
import com.dalromex.easicall.service.xmpp.connection.XmppConnectionStateHandler;
import com.dalromex.easicall.settings.SettingsActivity;
import com.dalromex.easicall.util.NotificationHelper;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.util.Log;

import java.util.Calendar;
import java.util.Vector;

public class XmppManager implements IXmppManager {

	private Dialog mInvalidCredentialsDialog = null;
	private final Object mLock = new Object();
	private final XmppListenersNotifier mListenersNotifier = new XmppListenersNotifier(); 

	private IXmppDataStorage mDataStorage;
	
	/**
	 * Placeholder handler used before any account is set and after close(); its notifier provider
	 * is given no notifier here, unlike the handlers built by createAccountHandler. It must stay
	 * declared above sInstance so it is already assigned when the instance initializer copies it
	 * into mAccountHandler.
	 */
	private static final XmppAccountHandler DEFAULT_ACCOUNT_HANDLER = new XmppAccountHandler(new XmppAccount(),
																							 new XmppConnectionStateHandler(),
																							 new XmppListenersNotifierProvider());
	
	private static final XmppManager sInstance = new XmppManager();
	/**
	 * Never null in the code shown: it starts as the default handler and close() resets it to the
	 * default handler.
	 */
	private XmppAccountHandler mAccountHandler = DEFAULT_ACCOUNT_HANDLER;
	private final XmppListener mXmppListener = new XmppListener();
	private XmppError mLastRegistrationError;
	private final XmppContactsRepository mContactsRepository = new XmppContactsRepository(); 
	
	/**
	 * Must run before the other public methods, since the account-change path reads mDataStorage.
	 * Adding mXmppListener to the notifier is what lets this class react to events from handlers
	 * built later by createAccountHandler.
	 */
	public void init(IXmppDataStorage dataStorage) {
		synchronized (mLock) {
			mDataStorage = dataStorage;
			mContactsRepository.setDataStorage(dataStorage);
			mListenersNotifier.add(mXmppListener);
			performAutoRegisterIfEnabled();
		}
	}
	
	/**
	 * Any failure while reading settings or connecting is logged and swallowed, so init() still
	 * finishes with storage and listener wired.
	 */
	private void performAutoRegisterIfEnabled() {
		try {
			XmppAccount account = loadAccountFromSettings();
			boolean registerOnStartup = account.isRegisterOnStartupEnabled();
			Log.d(String.format("XMPP manager - registerOnStartup: %b", registerOnStartup)); 
			
			if(registerOnStartup) {
				setAccount(account);
			}
		}
		catch(Exception e) {
			Log.w(e);
		}
		
	}
	
	private XmppAccount loadAccountFromSettings() {
		return VippieApplication.getSettings().createXmppAccount();
	}
	
	/**
	 * After this, isAccountSet() returns false until setAccount() is called again.
	 */
	public void close() {
		Log.d("XMPP manager - closing");
		synchronized (mLock) {
			if(mAccountHandler != null) {
				mAccountHandler.close();
				mAccountHandler = DEFAULT_ACCOUNT_HANDLER;
			}
			VippieApplication.updateXmppRegistrationStatus();
		}
	}
	
	/**
	 * Either rebuilds the connection or only pushes the new values to the current handler. A
	 * rebuild is forced when the connection settings differ, or when the current handler is not
	 * registered, so calling this with an unchanged account still retries a failed login.
	 */
	public void setAccount(XmppAccount account) {
		if(account == null) throw new NullPointerException();
		
		synchronized (mLock) {
			final XmppAccountHandler previousAccountHandler = mAccountHandler;
			final XmppAccount previousAccount = previousAccountHandler.getAccount();
			
			boolean reconnectionNeeded = isReconnectionNeededOnAccountChange(previousAccount, account);
			
			Log.d(String.format("XMPP manager - account change: %s -> %s reconnection: %b", previousAccount, account, 
						reconnectionNeeded));
			
			if ( ! mAccountHandler.isRegistered()) {
				Log.d("XMPP manager - not registered");
				reconnectionNeeded = true;
			}
			
			// The old handler is closed before the new one exists, and the stored data is switched
			// to the new JID before the new handler registers.
			if(reconnectionNeeded) {
				previousAccountHandler.close();
				
				handleAccountChange(account);
				mAccountHandler = createAccountHandler(account);
				tryToRegister();
			}
			else {
				tryToUpdateAccount(account);
			}
			
			VippieApplication.updateXmppRegistrationStatus();
		}
	}
	
	
	/**
	 * Each new handler gets a provider pointing at the shared notifier, so events from every
	 * account reach the same listeners.
	 */
	private XmppAccountHandler createAccountHandler(XmppAccount account) {
		XmppListenersNotifierProvider listenersNotifierProvider = new XmppListenersNotifierProvider();
		listenersNotifierProvider.setNotifier(mListenersNotifier);
		
		return new XmppAccountHandler(account,
											new XmppConnectionStateHandler(),  listenersNotifierProvider);
	}

	/**
	 * Only XmppException is passed on to error handling and clears presences; any other exception
	 * is just logged.
	 */
	private void tryToRegister() {
		try {
			mAccountHandler.register();
		} catch (XmppException e) {
			handleAccountRegisterError(e);
		} catch(Exception e) {
			Log.e(String.format("XMPP manager - error while registering to account: %s", e));
		}
	}
	
	private void tryToUpdateAccount(XmppAccount account) {
		try {
			mAccountHandler.updateAccount(account);
		} catch(Exception e) {
			Log.w(String.format("XMPP manager - error while updating account: %s", e), e);
		}
	}

	
	/**
	 * Every XmppException clears all contact presences. Code 10 only adds log lines naming an
	 * invalid JID or presence 7 as the cause.
	 */
	private void handleAccountRegisterError(XmppException e) {
		XmppError error = e.getError();
		
		switch(error.getErrorCode()) {
		
			case 10:
				XmppAccount account = mAccountHandler.getAccount();
				if( ! account.isJidValid())	{
					Log.w("XMPP manager - register interrupted, account has invalid login data");
				}
				if(account.getPresence() == 7) {
					Log.w("XMPP manager - register interrupted, presence was set to unavailable");					
				}
				break;
		}
		
		mContactsRepository.clearPresences();
	}
	
	/**
	 * Also clears the last registration error. The JID comparison ignores case: stored "a@x" and
	 * new "A@x" count as the same account and keep their data. A null stored JID never matches, so
	 * the new JID is stored without dropping anything. account.getJid() must not be null here.
	 */
	private void handleAccountChange(XmppAccount account) {
		
		setLastRegistrationError(null);
		
		String storedDataJid = mDataStorage.getMyJid();
		String currentJid = account.getJid();
		
		if( ! currentJid.equalsIgnoreCase(storedDataJid)) {
			
			if(storedDataJid != null) {
				dropAccountData(storedDataJid);
			}
			Log.d(String.format("XMPP manager - storing current account data: %s", currentJid));
			mDataStorage.setMyJid(currentJid);
		}
	}

	/**
	 * Wipes the whole storage, then refreshes the repository so it reflects the emptied storage.
	 */
	private void dropAccountData(String jid) {
		
		Log.d(String.format("XMPP manager - dropping all data from the previous account: %s", jid));

		mDataStorage.clear();
		mContactsRepository.refresh();
	}

	
	public void sendMessage(XmppMessage message) throws XmppException {
		synchronized (mLock) {
			mAccountHandler.sendMessage(message);
		}
	}

	public boolean isRegistered() {
		synchronized (mLock) {
			return mAccountHandler != null ? mAccountHandler.isRegistered() : false;
		}
	}
	
	/**
	 * Compares by reference with the default handler, not by account contents.
	 */
	public boolean isAccountSet() {
		synchronized (mLock) {
			return mAccountHandler != DEFAULT_ACCOUNT_HANDLER;
		}
	}
	
	
	public void setLastRegistrationError(XmppError error) {
		synchronized (mLock) {
			mLastRegistrationError = error;
		}
	}
	
	public XmppError getLastRegistrationError() {
		synchronized (mLock) {
			return mLastRegistrationError;
		}
	}
	
	public XmppAccount getAccount() {
		synchronized (mLock) {
			return mAccountHandler != null ? mAccountHandler.getAccount() : null;
		}
	}
	
	/**
	 * True when there is no previous account or host, port, login, password, resource or service
	 * name differ; the string checks go through Util.compareStringsIncludingNulls. Presence counts
	 * only in the cases below.
	 */
	private boolean isReconnectionNeededOnAccountChange(XmppAccount previousAccount, XmppAccount newAccount) {
		return previousAccount == null ||
				! Util.compareStringsIncludingNulls(previousAccount.getHost(), newAccount.getHost()) ||
				  previousAccount.getPort() != newAccount.getPort() ||
				! Util.compareStringsIncludingNulls(previousAccount.getLogin(), newAccount.getLogin()) ||
				! Util.compareStringsIncludingNulls(previousAccount.getPassword(), newAccount.getPassword()) ||
				! Util.compareStringsIncludingNulls(previousAccount.getResource(), newAccount.getResource()) ||
				! Util.compareStringsIncludingNulls(previousAccount.getServiceName(), newAccount.getServiceName()) ||
				  hasPresenceChangedFromOrToUnavailable(previousAccount, newAccount);
	}
	
	/**
	 * Examples: previous 1 and new 7 gives true; 7 and 7 gives false; 1 and 2 gives false, so such
	 * a change goes through updateAccount without reconnecting.
	 */
	private boolean hasPresenceChangedFromOrToUnavailable(XmppAccount previousAccount, 
															XmppAccount newAccount) {
		return (previousAccount.getPresence() == 7 || 
				newAccount.getPresence() == 7) &&
				newAccount.getPresence() != previousAccount.getPresence();
	}

	
	public static IXmppManager getInstance() {
		return sInstance;
	}
	
	public void addListener(IXmppListener xmppListener) {
		mListenersNotifier.add(xmppListener);
	}

	public void removeListener(IXmppListener listener) {
		mListenersNotifier.remove(listener);
	}

	public IXmppContactsRepository getContactsRepository() {
		return mContactsRepository;
	}

	/**
	 * Only one dialog at a time. The field is cleared by the two button handlers or on cancel, and while
	 * it is non-null further calls do nothing.
	 */
	public void showXmppRegistrationErrorDialog(final Context context, final XmppAccount account, XmppError error) {
		// The field is read and written without mLock, so it should only be touched from the
		// thread that shows the dialog.
		if(mInvalidCredentialsDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.xmpp_regstate_error_title);
			int messageResId;
			// Code 4 selects the authentication message, 3 the server message, any other code the
			// generic one. The account JID is added on a second line.
			switch(error.getErrorCode()) {
				case 4:
					
					messageResId = R.string.regstate_authentification_error;
					break;
				case 3:
					
					messageResId = R.string.regstate_server_error;
					break;
				default:
					
					messageResId = R.string.regstate_unknown_error;
			}
			String errorMessage = context.getResources().getString(messageResId);
			String message = String.format("%s\n%s", errorMessage, account.getJid());
			
			builder.setMessage(message);
			builder.setNeutralButton(R.string.regstate_ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mInvalidCredentialsDialog = null;
				}
			});
			builder.setPositiveButton(R.string.regstate_settings_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mInvalidCredentialsDialog = null;
					context.startActivity(new Intent(context, SettingsActivity.class));
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mInvalidCredentialsDialog = null;
				}
			});
			mInvalidCredentialsDialog = builder.create();
			mInvalidCredentialsDialog.show();
		}
	}
	
	public void startXmppService(Context context) {
		Log.d("XMPP manager - service starting");
		Intent intent = new Intent(context, XmppService.class);
		context.startService(intent);
	}
	
	public void stopXmppService(Context context) {
		Log.d("XMPP manager - service stopping");
		Intent intent = new Intent(context, XmppService.class);
		context.stopService(intent);
	}
	
	public void addContact(XmppContact contact) throws XmppException {
		synchronized(mLock) {
			mAccountHandler.addContact(contact);
		}
	}

	public void deleteContact(XmppContact contact) throws XmppException {
		synchronized(mLock) {
			mAccountHandler.deleteContact(contact);
		}
	}
	
	public void editContact(XmppContact contact) throws XmppException {
		synchronized(mLock) {
			mAccountHandler.editContact(contact);
		}
	}
	
	public void reLogin() {
		synchronized(mLock) {
			mAccountHandler.reLogin();
		}
	}
	
	/**
	 * Receives the events from account handlers. Most callbacks take mLock around repository work
	 * and catch exceptions, so one bad event does not stop later ones.
	 */
	private class XmppListener extends XmppListenerStub {
		
		/**
		 * The repository is filled from the roster before the own presence is sent.
		 */
		public void onRosterRetrieved(XmppAccount account, XmppRoster roster) {
			Log.d(String.format("XMPP manager - roster retrieved, size: %d", roster.size()));
			
			synchronized(mLock) {
				syncContactsWithRoster(roster);
				updateMyPresenceOnServer();
			}
		}

		public void onContactAdded(XmppAccount account, XmppContact contact) {
			Log.d(String.format("XMPP manager - contact added: %s", contact));
			synchronized(mLock) {
				try {
					mContactsRepository.addContact(contact);
					showContactAddedNotification(contact);
				}
				catch(Exception e) {
					Log.w(e);
				}
			}
		}

		private void showContactAddedNotification(XmppContact contact) {
			VippieApplication.showToast(R.string.contact_xmpp_contact_added_notification,
					contact.getUri().getUriString());
		}

		public void onContactUpdated(XmppAccount account, XmppContact contact) {
			Log.d(String.format("XMPP manager - contact updated: %s", contact));
			synchronized(mLock) {
				try {
					mContactsRepository.updateContact(contact, true);
				}
				catch(Exception e) {
					Log.w(e);
				}
			}
		}
		
		public void onContactDeleted(XmppAccount account, String jid) {
			Log.d(String.format("XMPP manager - contact deleted: %s", jid));
			synchronized(mLock) {
				try {
					mContactsRepository.deleteContact(jid);
				}
				catch(Exception e) {
					Log.w(e);
				}
			}
		}
		
		public void onPresenceChanged(XmppAccount account, XmppPresence presence) {
			Log.d(String.format("XMPP manager - presence changed: %s", presence));
			
			synchronized(mLock) {
				updatePresence(presence);
			}
		}
		
		public void onMessageReceived(XmppAccount account, XmppMessage message) {
			Log.d(String.format("XMPP manager - message received: %s", message));
			
			synchronized(mLock) {
				handleMessageReceived(message);
			}
		}

		public void onConnected(XmppAccount account) {
			setLastRegistrationError(null);
			VippieApplication.updateXmppRegistrationStatus();
		}
		
		public void onDisconnected(XmppAccount account) {
			setLastRegistrationError(null);
			VippieApplication.updateXmppRegistrationStatus();
		}
		
		/**
		 * The error is stored and presences are cleared before the status update, so the status
		 * shown already reflects the error. A new registration attempt is made only for errors
		 * that XmppConnectionStateHandler treats as retryable.
		 */
		public void onConnectionError(XmppAccount account, XmppError error) {
			
			setLastRegistrationError(error);
			
			synchronized(mLock) {
				mContactsRepository.clearPresences();
			}
			
			VippieApplication.updateXmppRegistrationStatus();
			
			if( XmppConnectionStateHandler.reconnectionPossibleForError(error) ) {
				synchronized(mLock) {
					tryToRegister();
				}
			}
		}
		
		public void onVCard(XmppAccount account, String jid, XmppVCard vCard) {
			Log.d(String.format("XMPP manager - vCard retrieved for jid: %s - %s", jid, vCard ));
			synchronized(mLock) {
				updateVCard(jid, vCard);
			}
		}
		
		public void onAvatarInfo(XmppAccount account, XmppAvatarInfo avatarInfo) {
			Log.d(String.format("XMPP manager - onAvatarInfo: %s", avatarInfo ));
		}
		
		/**
		 * Sends a subscription request back to the same JID, then re-sends the own presence taken
		 * from the callback's account. Each step has its own try, so a failure in the first does
		 * not skip the second.
		 */
		public void onSubscriptionRequest(XmppAccount account, String jid) {
			Log.d(String.format("XMPP manager - on subscription request: %s", jid));
			
			synchronized(mLock) {
			try {
				mAccountHandler.sendSubscriptionRequest(jid);
			} catch (XmppException e) {
				Log.e(e);
			}
			
			try {
				// re-send own presence
				mAccountHandler.sendMyPresence(
						account.getPresence(), account.getPresenceStatus());
			} catch (XmppException e) {
				Log.e(e);
			}
			}
		}
		
		
		/**
		 * Builds both lists in roster order, so index i in presences belongs to contact i. A
		 * roster entry without presence adds a null. Both setters run only after the loop, so an
		 * exception while reading the roster leaves the repository as it was.
		 */
		private void syncContactsWithRoster(XmppRoster roster) {
			
			try {
				@SuppressWarnings("unchecked")
				XmppContactsArrayVector contacts = new XmppContactsArrayVector(roster.size());
				Vector<XmppPresence> presences = new Vector<XmppPresence>(roster.size());
				
				for(int i=0; i<roster.size(); i++) {
					XmppRosterEntry entry = roster.getEntry(i);
					
					XmppContact contact = createContactFromRosterEntry(entry, roster);
					contacts.add(contact);
					
					XmppPresence presence = roster.getPresence(entry.getJid());
					presences.add(presence);
				}
				
				mContactsRepository.setPresences(presences);
				mContactsRepository.setContacts(contacts);
			}
			catch(Exception e) {
				Log.e(e);
			}
		}
		
		private void requestVCardsForContacts(XmppRoster roster) {
			for(int i=0; i<roster.size(); i++) {
				scheduleVCardRetrieve(roster.getEntry(i).getJid());
			}
		}

		private void scheduleVCardRetrieve(String jid) {
			try {
				mAccountHandler.getVCard(jid);
			}
			catch(XmppException e) {
				Log.w(String.format("Error while scheduling vCard retrieve: %s", jid));				
			}
		}

		private void updateMyPresenceOnServer() {
			try {
				mAccountHandler.sendMyCurrentPresence();
			} catch (XmppException e) {
				Log.e(e);
			}
		}
		
		/**
		 * The contact is created with id -1L; its status is empty when the roster has no presence
		 * for the JID.
		 */
		private XmppContact createContactFromRosterEntry(XmppRosterEntry entry, XmppRoster roster) {
			String jid = entry.getJid();
			XmppPresence presence = roster.getPresence(jid);
			XmppUri xmppUri = XmppUri.parse(jid);
			String presenceStatus = presence != null ? presence.getPresenceStatus() : "";
			return new XmppContact(-1L, xmppUri, entry.getName(), presenceStatus);
		}

		/**
		 * Stores the message as incoming with the current time, shows a message notification, then
		 * plays the notification sound.
		 */
		private void handleMessageReceived(XmppMessage message) {
			IMessagesRepository repo = VippieApplication.getMessagesRepository();
			repo.add(AndroidMessage.createNewIncoming(
					1, message.getJid(), "", 
					message.getBody(), Calendar.getInstance().getTime(), -1), false);
			
			NotificationHelper.showMessageNotification(
					1, 
					VippieApplication.getContext(), 
					message.getJid(), 
					message.getBody(), 
					""
				);
			VippieApplication.getSipManager().getAudioManager().playNotification();

		}
		
		/**
		 * Presences for JIDs not in the repository are logged and dropped. For a known contact the
		 * presence is stored first, then an updated copy of the contact is saved with false as the
		 * second argument, unlike onContactUpdated, which passes true.
		 */
		private void updatePresence(XmppPresence presence) {
			try {
				XmppContact contact = mContactsRepository.getContact(presence.getJid());
				if(contact != null) {
					// make an updated copy with new status
					contact = XmppContact.updateLastPresenceStatus(contact, presence.getPresenceStatus());
					mContactsRepository.setPresence(presence.getJid(), presence);
					mContactsRepository.updateContact(contact, false);
				}
				else {
					Log.w("XMPP manager - Can't update presence, contact not found");
				}
			}
			catch(Exception e) {
				Log.w(e);
			}
		}
		
		private void updateVCard(String jid, XmppVCard vCard) {
			try {
				mContactsRepository.setVCard(jid, vCard);
			}
			catch(Exception e) {
				Log.w(e);
			}
		}
	}
}
