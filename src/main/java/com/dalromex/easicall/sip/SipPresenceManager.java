/*
 * Caches presence per SIP URI, tells registered listeners about changes, and runs SIP presence
 * work on one lazily created background thread. Broadcasts reach mPresenceReceiver. A presence
 * update is applied to the cache only when isPresenceSubscriptionEnabled allows it, and listeners
 * hear of it only if something changed. A subscription request is looked up in the stored
 * permissions of SipPresenceSubscriptions and answered on the executor. Contact changes queue a
 * pass that subscribes every contact whose subscription is enabled there. The cache is locked on
 * mPresences and the executor on this object; close stops the executor and clears cached state.
 */
package com.dalromex.easicall.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalromex.easicall.VippieApplication;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SipPresenceManager implements ISipPresenceManager, ISipManager.SipManagerListener {
	/**
	 * Returned by isPresenceFunctionalityEnabled.
	 */
	public static final boolean PRESENCE_SUPPORTED = false;

	/**
	 * One shared instance handed out for non-SIP URIs; it is never put in mPresences.
	 */
	public static final PresenceInfo NULL_PRESENCE_INFO = new PresenceInfo();

	private Context mContext;

	/**
	 * Copy-on-write lets the notify loops iterate while listeners add or remove themselves without
	 * a ConcurrentModificationException; adding the same listener twice keeps one entry.
	 */
	private final CopyOnWriteArraySet<ISipPresenceListener> mListeners = new CopyOnWriteArraySet<ISipPresenceListener>();

	/**
	 * Guarded by its own monitor; keys are copies made in requestPresenceInfo.
	 */
	private final HashMap<SipUri, PresenceInfo> mPresences = new HashMap<SipUri, PresenceInfo>();

	/**
	 * Null until first submit and again after close; read and written only while holding this
	 * object's monitor.
	 */
	private ExecutorService mExecutor;

	private final SipPresenceSubscriptions mPresenceSubscriptions;

	/**
	 * The overrides only delegate to super, but declaring them here lets updatePresence call the
	 * protected setters on cached entries.
	 */
	private static class PresenceInfo extends ISipPresenceManager.PresenceInfo {
		@Override
		protected void setPresenceStatus(int status) {
			super.setPresenceStatus(status);
		}

		@Override
		protected void setPresenceText(String text) {
			super.setPresenceText(text);
		}
	}

	public SipPresenceManager(Context context) {
		mContext = context;
		mPresenceSubscriptions = new SipPresenceSubscriptions(context);
		// Registering here is what makes onContacsChanged fire; SipPresenceSubscriptions has
		// already loaded stored permissions in its own constructor.
		VippieApplication.getContactsRepository().registerListener(this);
	}

	@Override
	public boolean isPresenceFunctionalityEnabled() {
		return PRESENCE_SUPPORTED;
	}

	private static String getDefaultHost() {
		return VippieApplication.getSettings().getSipServer();
	}

	@Override
	public void addPresenceListener(ISipPresenceListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removePresenceListener(ISipPresenceListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void publishMyPresence(int status, String text) {
	}

	/**
	 * Callers must hold this object's monitor, as all four submit helpers do.
	 */
	private void createExecutorIfNeeded() {
		if (mExecutor == null) {
			mExecutor = Executors.newSingleThreadExecutor();
		}
	}

	@Override
	public PresenceInfo getPresenceInfo(SipUri sipUri) {
		// Locked because requestPresenceInfo inserts on a miss, so asking about an unknown URI
		// caches and returns a default entry rather than null.
		synchronized (mPresences) {
			PresenceInfo info = requestPresenceInfo(sipUri);
			Log.d(String.format("PRESENCE: %s info: %s", sipUri, info));
			return info;
		}
	}

	@Override
	public PresenceInfo getPresenceInfo(com.jalvatra.util.Uri uri) {
		// Relies on any Uri with scheme "sip" being a SipUri instance, or the cast throws
		// ClassCastException; other schemes never touch the cache.
		return "sip".equals(uri.getScheme()) ? getPresenceInfo((SipUri) uri) : getNullPresenceInfo();
	}

	private static void validatePresenceStatus(int status) {
		// Accepts 2 to 5 inclusive; any other value throws IllegalArgumentException.
		switch (status) {
		case 2:
		case 3:
		case 4:
		case 5:
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void open(ISipManager sipManager) {
	}

	@Override
	public void close() {
		synchronized (this) {
			if (mExecutor != null) {
				// shutdownNow interrupts a running task and drops queued ones; nulling the field
				// lets a later submit build a new executor.
				mExecutor.shutdownNow();
				mExecutor = null;
			}
		}
		// unregisterReceiver throws if the receiver is not currently registered; the catch keeps
		// close going so the cache is still cleared.
		try {
			mContext.unregisterReceiver(mPresenceReceiver);
		} catch (Exception ex) {
			Log.w("Unregistering presence receiver");
		}
		// Clears the presence cache and the enable-flag cache in SipPresenceSubscriptions; stored
		// preferences are kept.
		clearCachedData();
	}

	@Override
	public boolean isPresenceSubscriptionEnabled(SipUri sipUri) {
		return false;
	}

	@Override
	public void setPresenceSubscriptionEnabled(SipUri sipUri, boolean enabled) {
	}

	/**
	 * Caller must hold the mPresences lock.
	 */
	private void putToPresences(SipUri sipUri, PresenceInfo info) {
		mPresences.put(sipUri, info);
	}

	private SipUri copyEnsuringHostIsProvided(SipUri sipUri) {
		// Example: a URI with user "alice" and an empty host becomes alice at the configured SIP
		// server; a URI that already has a host is returned as the same instance.
		return sipUri.hasEmptyHost() ? SipUri.create(sipUri.getUser(), getDefaultHost(), sipUri.getDisplayName(),
				sipUri.getParams()) : sipUri;
	}

	@Override
	public SipUri[] getPresenceSubscriptionsPermissionList(int permission) {
		return new SipUri[0];
	}

	@Override
	public int getPendingPresenceSubscriptionRequestCount() {
		return 0;
	}

	@Override
	public void setPresenceSubscribePermission(SipUri sipUri, int permission) {
	}

	@Override
	public void onClose(ISipManager sipManager) {
	}

	@Override
	public void onOpen(ISipManager sipManager) {
		Log.d("SipPresenceManager SipManager onOpen");
	}

	@Override
	public void onReady(ISipManager sipManger) {
	}

	@Override
	public void onContacsChanged() {
		// Each contact change queues one full resubscription pass on the executor.
		subscribeForAllUsersPresence();
	}

	@Override
	public void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, String[] regstateInfo) {
	}

	private void clearCachedData() {
		synchronized (mPresences) {
			mPresences.clear();
		}
		mPresenceSubscriptions.clear();
	}

	private void updatePresence() {
		// An exception from publishing skips the subscription pass too; it is only logged.
		try {
			publishMyPresence();
			subscribeForAllUsersPresence();
		} catch (Exception ex) {
			Log.w(ex);
		}
	}

	private void publishMyPresence() {
		int status = VippieApplication.getSettings().getSipPresence();
		String text = VippieApplication.getSettings().getSipPresenceStatus();
		publishMyPresence(status, text);
	}

	/**
	 * A null URI tells the task to walk all contacts; synchronizing on this keeps creation and
	 * submit from racing close, which nulls the executor.
	 */
	private void subscribeForAllUsersPresence() {
		synchronized (this) {
			createExecutorIfNeeded();
			mExecutor.submit(new SubscribeForUserPresenceTask(null, true));
		}
	}

	private void subscribeForUserPresence(SipUri sipUri) {
		synchronized (this) {
			createExecutorIfNeeded();
			mExecutor.submit(new SubscribeForUserPresenceTask(sipUri, true));
		}
	}

	/**
	 * With subscribe false the task also drops the cache entry and reports status 3 to listeners.
	 */
	private void unsubscribeFromUserPresence(SipUri sipUri) {
		synchronized (this) {
			createExecutorIfNeeded();
			mExecutor.submit(new SubscribeForUserPresenceTask(sipUri, false));
		}
	}

	private void sendPresenceSubscribeRequestResponse(String uri, boolean allowed) {
		synchronized (this) {
			createExecutorIfNeeded();
			mExecutor.submit(new SendPresenceSubscribeRequestResponse(uri, allowed));
		}
	}

	private static SipUri ensureHostIsProvided(SipUri sipUri) {
		return sipUri.hasEmptyHost() ? SipUri.create(sipUri.getUser(), getDefaultHost(), sipUri.getDisplayName(),
				sipUri.getParams()) : sipUri;
	}

	private void handlePresenceReceived(Intent intent) {
		String uriString = intent.getStringExtra("EXTRA_URI");
		// A missing status extra defaults to 3, the same status used when an entry is dropped on
		// unsubscribe.
		int status = intent.getIntExtra("EXTRA_STATUS", 3);
		String text = intent.getStringExtra("EXTRA_STATUS_INFO");
		SipUri sipUri = SipUri.parse(uriString);
		Log.i(String.format("SipPresenceManager - presence received uri: %s presence: %d status: %s",
				sipUri.getUriString(), status, text));
		if (isPresenceSubscriptionEnabled(sipUri)) {
			if (updatePresence(sipUri, status, text)) {
				notifyPresenceChange(sipUri, status, text);
			}
		} else {
			Log.w(String.format("SipPresenceManager - presence subscription for uri: %s is disabled", sipUri));
		}
		// Safe for the cache, because requestPresenceInfo stored a copy of this URI as the key.
		sipUri.recycle();
	}

	private void handlePresenceSubscriptionRequestReceived(Intent intent) {
		SipUri uri = SipUri.parse(intent.getStringExtra("EXTRA_URI"), false);
		// Permission 2 answers allow and republishes our own presence, 3 answers deny, 0 marks the
		// requester pending as 1, and 1 leaves the request waiting.
		int permission = mPresenceSubscriptions.getPresenceSubscribeRequestPermission(uri);
		if (SipPresenceSubscriptions.canBeSentAsResponse(permission)) {
			boolean val = SipPresenceSubscriptions.getPermissionResponseValue(permission);
			sendPresenceSubscribeRequestResponse(uri.getUriStringWithScheme(), val);
			if (val) {
				publishMyPresence();
			}
		} else if (permission == 0) {
			// unknown requester: mark the request as pending
			setPresenceSubscribePermission(uri, 1);
		}
	}

	private boolean updatePresence(SipUri sipUri, int status, String text) {
		synchronized (mPresences) {
			PresenceInfo info = requestPresenceInfo(sipUri);
			// Example: cached (2, "away") and incoming (2, "away") give false, so no notification;
			// incoming (4, "away") gives true.
			boolean changed = !(info.getPresenceStatus() == status && info.getPresenceText().equals(text));
			info.setPresenceStatus(status);
			info.setPresenceText(text);
			return changed;
		}
	}

	private void notifyPresenceChange(SipUri sipUri, int status, String text) {
		for (ISipPresenceListener listener : mListeners) {
			listener.onPresenceChanged(sipUri, status, text);
		}
	}

	private void notifyPresenceSubscriptionRequestPermissionChange(SipUri sipUri, int permission) {
		for (ISipPresenceListener listener : mListeners) {
			listener.onPresenceSubscriptionRequestPermissionChanged(sipUri, permission);
		}
	}

	/**
	 * Caller must hold the mPresences lock. The key is copied before storing so the caller's
	 * instance, which may be recycled, never becomes a map key.
	 */
	private PresenceInfo requestPresenceInfo(SipUri sipUri) {
		PresenceInfo info = mPresences.get(sipUri);
		if (info == null) {
			sipUri = new SipUri(sipUri);
			info = new PresenceInfo();
			putToPresences(sipUri, info);
		}
		return info;
	}

	@Override
	public PresenceInfo getNullPresenceInfo() {
		return NULL_PRESENCE_INFO;
	}

	@Override
	public boolean isOnline(com.jalvatra.util.Uri uri) {
		PresenceInfo presence = getPresenceInfo(uri);
		// Online means status 2; for non-SIP URIs the answer comes from the shared null entry's
		// default status.
		return presence.getPresenceStatus() == 2;
	}

	/**
	 * Does one of three jobs: a null URI means a pass over all contacts, otherwise it subscribes
	 * or unsubscribes one URI according to mSubscribe.
	 */
	private class SubscribeForUserPresenceTask implements Runnable {
		private SipUri mUri;
		private boolean mSubscribe;

		public SubscribeForUserPresenceTask(SipUri sipUri, boolean subscribe) {
			mUri = sipUri;
			mSubscribe = subscribe;
		}

		@Override
		public void run() {
			if (mUri != null) {
				subscribe(mUri);
			} else {
				subscribeForAllContactPresences();
			}
		}

		/**
		 * Contacts without a SIP URI are skipped; the enable check uses the stored flags in
		 * SipPresenceSubscriptions, whose default is enabled.
		 */
		private void subscribeForAllContactPresences() {
			ContactsRepository repo = VippieApplication.getContactsRepository();
			Contact[] contacts = repo.fetch();
			for (Contact c : contacts) {
				SipUri uri = c.getSipUri();
				if (uri != null) {
					boolean subscriptionEnabled = mPresenceSubscriptions.isPresenceSubscriptionEnabled(uri);
					if (subscriptionEnabled) {
						subscribe(uri);
					}
				}
			}
		}

		private void subscribe(SipUri sipUri) {
			Log.v(String.format("SipPresenceManager - subscribing for presence, uri: %s", sipUri));
			try {
				String uriStr = sipUri.getUriStringWithScheme();
				SipManager.getService().subscribeForPresence(uriStr, mSubscribe);
				// The cache entry is removed only after the service call returns; if it throws,
				// the entry and listeners are left as they were.
				if (mSubscribe == false) {
					synchronized (mPresences) {
						mPresences.remove(sipUri);
						notifyPresenceChange(sipUri, 3, "");
					}
				}
			} catch (Exception ex) {
				Log.w(ex);
				Log.w("Error while subscribing for presence: " + ex);
			}
		}
	}

	/**
	 * Static, so it touches no manager state; the URI is wrapped in angle brackets before sending,
	 * e.g. "sip:user@host" becomes "<sip:user@host>".
	 */
	private static class SendPresenceSubscribeRequestResponse implements Runnable {
		private String mUri;
		private boolean mAllowed;

		public SendPresenceSubscribeRequestResponse(String uri, boolean allowed) {
			mUri = uri;
			mAllowed = allowed;
		}

		@Override
		public void run() {
			try {
				Log.v(String.format("SipPresenceManager sending presence subscription response: %s allow: %b", mUri,
						mAllowed));
				int status = SipManager.getService().sendPresenceSubscribeRequestResponse(String.format("<%s>", mUri),
						mAllowed);
				Log.v(String.format("SipPresenceManager response send status: %d", status));
			} catch (Exception ex) {
				Log.e(ex);
			}
		}
	}

	/**
	 * Sends a status and text to the SIP service and logs the result code it returns; failures are
	 * only logged.
	 */
	private static class PublishMyPresenceTask implements Runnable {
		private int mPresenceStatus;
		private String mPresenceText;

		public PublishMyPresenceTask(int presenceStatus, String presenceText) {
			mPresenceStatus = presenceStatus;
			mPresenceText = presenceText;
		}

		@Override
		public void run() {
			try {
				int status = SipManager.getService().publishMyPresence(mPresenceStatus, mPresenceText);
				Log.v(String.format("SipPresenceManager - presence published (%d) status: %d text: %s", status,
						mPresenceStatus, mPresenceText));
			} catch (Exception ex) {
				Log.e(ex);
			}
		}
	}

	/**
	 * Handles the presence and subscription-request actions; any other action is ignored.
	 */
	private BroadcastReceiver mPresenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalromex.easicall.SIP_PRESENCE".equals(action)) {
				handlePresenceReceived(intent);
			} else if ("com.dalromex.easicall.SIP_PRESENCE_SUBSCRIPTION_REQUEST".equals(intent.getAction())) {
				handlePresenceSubscriptionRequestReceived(intent);
			}
		}
	};

	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
	}
}
