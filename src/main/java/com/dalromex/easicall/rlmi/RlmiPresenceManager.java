/*
 * Keeps a cache of contacts' presence that is fed by RLMI NOTIFY bodies arriving as broadcasts.
 * Each body is parsed on a single-thread executor, merged into the in-memory map and the
 * persistent storage, and passed on to the registered listeners. Once contact synchronisation is
 * initialised, a delayed Handler message subscribes to a resource list URI built from the user
 * name and SIP server. Later contact changes trigger a debounced unsubscribe-then-subscribe
 * refresh. open() must run before any task is submitted, because init() creates the executor.
 * release() unsubscribes inline, shuts the executor down and clears the cache.
 */
package com.dalromex.easicall.rlmi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.features.profile.MyProfileManager;
import com.dalromex.easicall.sip.IOnSyncContactsListener;
import com.dalromex.easicall.sip.SipManager;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves three roles at once: the presence API used by callers, a lifecycle listener of the SIP
 * manager, and a listener of contact synchronisation events.
 */
public class RlmiPresenceManager implements ISipPresenceManager, ISipManager.SipManagerListener, IOnSyncContactsListener {

	/**
	 * An 'OFFLINE' presence info returned if no one is found.
	 */
	public static final PresenceInfo NULL_PRESENCE_INFO = new RlmiSinglePresenceInfo(3);

	/**
	 * The value is in milliseconds because it is passed to sendMessageDelayed. Each new scheduling
	 * removes the pending message first, so a burst of triggers inside 5 s collapses into one
	 * subscribe.
	 */
	public static final int SUBSCRIBE_DELAY = 5000;

	/**
	 * Debounce window in milliseconds for refreshSubscription(). Each contact change pushes the
	 * pending resubscribe 5 s further out.
	 */
	public static final int RESUBSCRIBE_DELAY = 5000;
	
	/**
	 * Delay in milliseconds before the background subscribe handler is initialised; it is
	 * scheduled together with the first subscribe.
	 */
	public static final int INIT_BACKGROUND_SUBSCRIBER_DELAY = 5000;

	/**
	 * The three message codes are dispatched by mHandler and must stay distinct.
	 */
	public static final int MSG_RESUBSCRIBE = 0;

	public static final int MSG_SUBSCRIBE = 1;
	
	public static final int MSG_INIT_BACKGROUND_SUBSCRIBER = 2;

	/**
	 * A copy-on-write set lets the notify loops iterate while other threads add or remove
	 * listeners, and adding the same listener twice has no effect.
	 */
	private CopyOnWriteArraySet<ISipPresenceListener> mListeners = new CopyOnWriteArraySet<>();

	/**
	 * Contains presence info <presenceUri, presenceInfo>
	 */
	private final HashMap<String, PresenceInfo> mPresences = new HashMap<>();

	/**
	 * Guards release() so its teardown runs only once for each init().
	 */
	private boolean mIsInited;

	/**
	 * Reset to 0 on release and before each subscribe, and set from every full-state NOTIFY;
	 * elsewhere it is only logged.
	 */
	private int mVersionCounter;

	private final RlmiContactProvider mRlmiContactProvider = new RlmiContactProvider();

	/**
	 * Created in the constructor and touched only through methods synchronized on this; while it
	 * is null, stores are skipped and lookups return the null presence.
	 */
	private RlmiPresenceStorage mPresenceStorage;

	/**
	 * The last full state of presence received.
	 */
	private RlmiPresenceInfo mLastFullRlmiPresenceInfo;
	
	/**
	 * Lets SubscribeForPresenceTask skip a subscribe or unsubscribe that would not change the
	 * state; reads and writes go through methods synchronized on this.
	 */
	private boolean mIsSubscribed = false;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this manager, so
	 * that thread must have one; every message is a delayed trigger.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
				case MSG_SUBSCRIBE:
					// Passes 200 so the delayed subscribe follows the same path as a successful
					// contact-send response: subscribe, then publish own presence.
					handleAllContactsSendResponse(200);
					break;
				case MSG_RESUBSCRIBE:
					doRefreshSubscription();
					break;
				case MSG_INIT_BACKGROUND_SUBSCRIBER:
					mApplicationBackgroundSubscribeHandler.init();
					break;
			}
		}
	};

	/**
	 * Receives incoming presence information.
	 */
	private BroadcastReceiver mPresenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The two checks are independent, and an intent carries only one action, so at most
			// one handler runs.
			final String action = intent.getAction();
			if ("com.dalromex.easicall.SIP_PRESENCE".equals(action)) {
				Log.d("RlmiPresenceManager: handling receivedPresence");
				handlePresenceReceived(intent);
			}
			if ("com.dalromex.easicall.SIP_PRESENCE_NOTIFY".equals(action)) {
				Log.d("RlmiPresenceManager: handling receivedNotify");
				handleReceivedNotify(intent);
			}
		}
	};

	private Context mContext;
	
	private ApplicationBackgroundSubscribeHandler mApplicationBackgroundSubscribeHandler ;

	/**
	 * Opens storage right away so stored presences can be read before open(). The background
	 * subscribe handler gets this instance so it can call the package-private subscribe and
	 * unsubscribe methods.
	 */
	public RlmiPresenceManager(Context context) {
		mContext = context;
		VippieApplication.getContactsRepository().registerListener(this);
		initPresenceStorage();
		mApplicationBackgroundSubscribeHandler = new ApplicationBackgroundSubscribeHandler(context,this);
	}

	@Override
	public void onContacsChanged() {
		Log.d("RlmiPresenceManager onContactsChanged from ContactsRepositoryImpl - do nothing here, wating for delete from ws");
	}

	@Override
	public void addPresenceListener(ISipPresenceListener listener) {
		if(listener != null) {
			mListeners.add(listener);
		}
	}

	@Override
	public PresenceInfo getPresenceInfo(SipUri presenceUri) {
		// A null URI never touches the locks and gets the shared null presence.
		PresenceInfo result;
		if(presenceUri == null) {
			result = getNullPresenceInfo();
		} else {
			// Takes this before mPresences. getStoredPresenceInfo needs the this monitor too, and
			// holding it keeps storage from being released mid-lookup; keep this order wherever
			// both locks are held.
			synchronized (this) {
				synchronized (mPresences) {
					result = requestPresenceInfo(presenceUri.getUser());
				}
			}
		}
		return result;
	}

	@Override
	public PresenceInfo getPresenceInfo(Uri uri) {
		// The URI is normalised before the SipUri lookup; a null result takes the null-presence
		// branch.
		return getPresenceInfo((SipUri) VippieApplication.convertToNormalizedSipUri(uri));
	}

	/**
	 * Checks memory first, then storage. A stored result is cached only when it is non-null and
	 * not the shared null instance, so a miss queries storage again on every call. The caller must
	 * hold both locks.
	 */
	private PresenceInfo requestPresenceInfo(String presenceUri) {
		PresenceInfo presenceInfo = mPresences.get(presenceUri);
		if(presenceInfo == null) {

			presenceInfo = getStoredPresenceInfo(presenceUri);
			if(presenceInfo != null && presenceInfo != getNullPresenceInfo()) {			
				mPresences.put(presenceUri, presenceInfo);
			}
		}
		return presenceInfo;
	}

	/**
	 * Runs on the executor thread. Entries are merged under the lock, then persisted and announced
	 * outside it, so listener callbacks never run while mPresences is held. Each entry produces a
	 * status callback followed by an avatar-last-change callback.
	 */
	private void updatePresenceInfo(Map<String, PresenceInfo> presenceInfoMap) {
		synchronized (mPresences) {
			mPresences.putAll(presenceInfoMap);
		}
		for(String presenceUri : presenceInfoMap.keySet()) {
			storePresence(presenceUri, presenceInfoMap.get(presenceUri));
		}
		
		for(String presenceUri : presenceInfoMap.keySet()) {
			PresenceInfo presenceInfo = presenceInfoMap.get(presenceUri);
			Log.v(String.format("RlmiPresenceManager - presence changed: %s -> %s ", presenceUri, presenceInfo));
			notifyPresenceChange(SipUri.parse(presenceUri), presenceInfo.getPresenceStatus(), presenceInfo.getPresenceText());
			notifyAlcChange(SipUri.parse(presenceUri), presenceInfo.getAvatarLastChange());
			
		}
	}

	@Override
	public void removePresenceListener(ISipPresenceListener listener) {
		if(listener != null) {
			mListeners.remove(listener);
		}
	}

	/**
	 * Throws IllegalArgumentException for any status outside 2..6 before anything is queued. The
	 * note text always comes from settings, not from the caller.
	 */
	private void publishMyPresence(final int presenceStatus) {
		final Settings settings = VippieApplication.getSettings();
		String avatarLastChange = MyProfileManager.prepareNoteMsg(settings.getMyProfileAlc(), settings.getSipPresenceStatus());
		validatePresenceStatus(presenceStatus);
		submit(new PublishMyPresenceTask(presenceStatus, avatarLastChange));
	}

	@Override
	public void publishMyPresence(int presenceStatus, String presenceText) {
		publishMyPresenceBlocking(presenceStatus, presenceText);
	}

	/**
	 * Static so PublishMyPresenceTask can call it. The service's return code is only logged, and
	 * any exception is logged and swallowed.
	 */
	private static void publishMyPresenceBlocking(int presenceStatus, String presenceText) {
		try {			
			int status = SipManager.getService().publishMyPresence(presenceStatus, presenceText);
			Log.v(String.format("RlmiPresenceManager - presence published (%d) status: %d text: %s", status, presenceStatus, presenceText));
		} catch (Exception e) {
			Log.e(e);
		}
	}

	private synchronized void setSubscribed(boolean isSubscribed) {
		Log.d("RlmiPresenceManager set subscribed: " + isSubscribed);
		mIsSubscribed = isSubscribed;
	}

	private synchronized boolean isSubscribed() {
		return mIsSubscribed;
	}

	/**
	 * Callbacks run on whichever thread calls this, which is the executor thread for NOTIFY-driven
	 * changes.
	 */
	private void notifyPresenceChange(SipUri presenceUri, int status, String text) {
		for(ISipPresenceListener l : mListeners) {
			l.onPresenceChanged(presenceUri, status, text);
		}
	}
	
	/**
	 * Used after the whole cache is cleared, so listeners refresh everything instead of one URI.
	 */
	private void notifyPresenceChange() {
		for(ISipPresenceListener l : mListeners) {
			l.onAllPresencesChanged();
		}
	}
	
	private void notifyAlcChange(SipUri presenceUri, String avatarLastChange) {
		for(ISipPresenceListener l : mListeners) {
			l.onPresenceHasAlc(presenceUri, avatarLastChange);
		}
	}



	/**
	 * A single worker runs tasks one at a time in submission order, which refreshSubscription
	 * relies on to unsubscribe before subscribing.
	 */
	private synchronized void createExecutorIfNeeded() {
		if(mExecutor == null) {
			mExecutor = Executors.newSingleThreadExecutor();
		}
	}

	/**
	 * Before init() or after closeExecutor() the executor is null or shut down. The resulting
	 * exception is logged and the task is dropped.
	 */
	private synchronized void submit(Runnable r) {
		try {
			mExecutor.submit(r);
		} catch (Exception e) {
			Log.e("RlmiPresenceManger - error while submitting task: " + e);
		}
	}

	/**
	 * shutdown() lets queued tasks finish but accepts no new ones. Nulling the field lets the next
	 * init() create a fresh executor.
	 */
	private synchronized void closeExecutor() {
		if(mExecutor != null) {
			Log.d("RlmiPresenceManager closing executor");
			mExecutor.shutdown();
			mExecutor = null;
		}
	}

	/**
	 * Accepts exactly 2 through 6; for example, 1 or 7 throws.
	 */
	private static void validatePresenceStatus(int status) {
		switch(status) {			
		case 2:					
		case 3:
		case 4:
		case 5:
		case 6:
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Registering as a contact-sync listener is what later schedules the initial subscribe through
	 * onSipContactsSyncInited.
	 */
	@Override
	public void open(ISipManager sipManager) {
		init();
		VippieApplication.getSipManager().getSipContactsSynchronizationManager().addContactListener(this);
	}	

	@Override
	public void close() {
		Log.d("RlmiPresenceManager close");
		release();
		VippieApplication.getSipManager().getSipContactsSynchronizationManager().removeContactListener(this);
	}

	/**
	 * Per-contact subscription control is not supported here: these methods return fixed values or
	 * do nothing.
	 */
	@Override
	public boolean isPresenceSubscriptionEnabled(SipUri sipUri) {		
		return false;
	}

	@Override
	public void setPresenceSubscriptionEnabled(SipUri sipUri, boolean enabled) {	
	}

	@Override
	public SipUri[] getPresenceSubscriptionsPermissionList(int subscribePermission) {
		return new SipUri[0];
	}

	@Override
	public void setPresenceSubscribePermission(SipUri sipUri, int subscribePermission) {
	}

	@Override
	public int getPendingPresenceSubscriptionRequestCount() {
		return 0;
	}

	@Override
	public boolean isPresenceFunctionalityEnabled() {
		return true;
	}

	/**
	 * This registration covers both the presence and the NOTIFY actions, while init() registers
	 * only the presence action.
	 */
	@Override
	public void onOpen(ISipManager sipManager) {

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dalromex.easicall.SIP_PRESENCE");	
		intentFilter.addAction("com.dalromex.easicall.SIP_PRESENCE_NOTIFY");
		
		try {
			// A failed registration is logged, not thrown, so opening continues.
			registerPresenceReceiver(new IntentFilter(intentFilter));
		} catch (Exception e) {
			Log.w("Error registering presenceReceiver for presences- already registered?" + e);
		}
	}

	/**
	 * From API 33 a runtime receiver must declare its export state. RECEIVER_NOT_EXPORTED limits
	 * delivery to broadcasts from this app or the system.
	 */
	private void registerPresenceReceiver(IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mPresenceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mPresenceReceiver, intentFilter);
		}
	}

	/**
	 * Idempotent, so repeated calls keep the existing storage.
	 */
	private synchronized void initPresenceStorage() {
		if(mPresenceStorage == null) {
			mPresenceStorage = new RlmiPresenceStorage(mContext);
		}
	}

	private synchronized void releasePresenceStorage() {
		if(mPresenceStorage != null) {
			mPresenceStorage.release();
			mPresenceStorage = null;
		}
	}

	/**
	 * A failing store is logged and ignored, so the remaining entries are still stored and
	 * notified.
	 */
	private synchronized void storePresence(String presenceUri, PresenceInfo presenceInfo) {
		if(mPresenceStorage != null) {
			try {
				mPresenceStorage.storePresenceInfo(presenceUri, presenceInfo);
			} catch (Exception e) {
				Log.w("RlmiPresenceManger error while storing presence info: " + e);
			}
		}
	}

	/**
	 * Returns the shared null presence when storage is absent or throws.
	 */
	private synchronized PresenceInfo getStoredPresenceInfo(String presenceUri) {
		if(mPresenceStorage != null) {
			try {
				return mPresenceStorage.getPresenceInfo(presenceUri);
			} catch (Exception e) {
				Log.w("RlmiPresenceManger error while storing presence info: " + e);
			}
		}
		return getNullPresenceInfo();
	}

	@Override
	public void onReady(ISipManager sipManager) {
	}

	/**
	 * Tears down state but keeps the contact-sync listener, which only close() removes.
	 */
	@Override
	public void onClose(ISipManager sipManager) {		
		release();
	}


	/**
	 * The executor is created first so tasks submitted afterwards have a worker. Clearing the
	 * subscribed flag keeps the next subscribe task from being skipped.
	 */
	private synchronized void init() {
		createExecutorIfNeeded();
		try {	
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.dalromex.easicall.SIP_PRESENCE");
			registerPresenceReceiver(intentFilter);
		} catch (Exception e) {
			Log.w("Error registering presenceReceiver for presences- already registered?" + e);
		}
		mIsInited = true;
		setSubscribed(false);
	}

	/**
	 * Holds the this monitor for the whole teardown, including the network unsubscribe, so other
	 * synchronized calls wait until it finishes.
	 */
	private synchronized void release() {
		Log.d("RlmiPresenceManager: release(), is Inited? : " + mIsInited);
		if(mIsInited) {
			mIsInited = false;

			mVersionCounter = 0;
			String resourceListUri = createResourceListUri();			
			if(mIsSubscribed) {
				// Runs on the current thread because the executor is about to shut down and a
				// queued task might never run.
				unsubscribeFromResourceListBlocking(resourceListUri);
			}
			closeExecutor();
			try {
				// unregisterReceiver throws if the receiver is not registered; that case is caught
				// and logged.
				mContext.unregisterReceiver(mPresenceReceiver);	}
			catch(Exception e) {
				Log.w("Unregistering presence receiver");
			}
			clearCachedData();
			mApplicationBackgroundSubscribeHandler.release();

		}
	}

	/**
	 * Clear any cached data (i.e. presences).
	 */
	private void clearCachedData() {
		synchronized (mPresences) {
			mPresences.clear();	
		}		
	}

	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
	}

	/**
	 * Acts only when the status changes. Every change clears the subscribed flag so a later
	 * subscribe is really sent. On 200, subscribing waits for contact-sync init; any other status
	 * clears the in-memory cache, so later lookups read storage again.
	 */
	@Override
	public void onRegistrationResult(ISipManager sipManager,
			int status, int lastStatus, String[] regStateInfo) {
		if(lastStatus != status) {
			setSubscribed(false);
			switch(status) {
			case 200:
				Log.d("Rlmi presence manager last status != status" +lastStatus + " =! "+ status+ " ?, but will start subscription on contactsSyncInit end");
				break;
			default:
				setAllPresencesToOffline();				
			}	
		}
	}

	private void setAllPresencesToOffline() {
		clearCachedData();
		notifyPresenceChange();
	}


	private void test() {
		RlmiContactProvider cp = new RlmiContactProvider();
		Collection<RlmiContact> contacts = cp.updateContactsCache();
		for(RlmiContact contact : contacts) {
			Log.d(contact.serialize());
		}

	}

	/**
	 * Only status 200 leads to a subscribe, gated by the background handler, and to publishing
	 * status 2 with a note built from settings.
	 */
	private void handleAllContactsSendResponse(int status) {		
		Log.d("RlmiPresenceManager contacts send response status: " + status);
		if(status == 200) {			
			subscribeToResourceList();
			Settings settings = VippieApplication.getSettings();
			String avatarLastChange = MyProfileManager.prepareNoteMsg(settings.getMyProfileAlc(), settings.getSipPresenceStatus());
			publishMyPresence(2, avatarLastChange);		
		}
	}

	private void handleAddedContactsSendResponse(int status) {		
		Log.d("RlmiPresenceManager added contacts send response status: " + status);
		if(status == 200) {			
			// A successful send of added contacts refreshes the subscription right away, without
			// the debounce.
			String resourceListUri = createResourceListUri();
			refreshSubscription(resourceListUri);
		}
	}
	
	private void handleRemovedContactsSendResponse(int status) {		
		Log.d("RlmiPresenceManager removed contacts send response status: " + status);
	}
	
		

	/**
	 * Built from settings each call; for example, user "u1" on server "host" gives "sip:u1@host".
	 */
	private String createResourceListUri() {		
		Settings settings = VippieApplication.getSettings();
		String resourceListUri = String.format("sip:%s@%s", settings.getUserName(), settings.getSipServer());
		Log.d("RlmiPresenceManager: resourceListUri: " + resourceListUri);
		return resourceListUri;
	}



	private void subscribeToResourceList(String resourceListUri) {
		if(resourceListUri != null) {		
			Log.d("RlmiPresenceManager subscribing to resource list: " + resourceListUri);
			// Queued on the executor, so the call returns before the SUBSCRIBE is sent.
			submit(new SubscribeForPresenceTask(resourceListUri, true));
		}
	}

	/**
	 * Package-private for the background handler; nothing is queued while it disallows
	 * subscribing.
	 */
	void subscribeToResourceList() {
		if (mApplicationBackgroundSubscribeHandler.isSubscribeAllowed()) {
			String resourceListUri = createResourceListUri();		
			subscribeToResourceList(resourceListUri);
		}
	}

	/**
	 * The single worker runs the unsubscribe, then the subscribe. Each task skips itself when the
	 * flag already matches, so if not subscribed only the subscribe does work.
	 */
	private void refreshSubscription(String resourceListUri) {
		Log.d("RlmiPresenceManager refreshing subscription: " + resourceListUri);		
		submit(new SubscribeForPresenceTask(resourceListUri, false));
		submit(new SubscribeForPresenceTask(resourceListUri, true));
	}



	/**
	 * Package-private for the background handler; the unsubscribe runs asynchronously on the
	 * executor.
	 */
	void unsubscribeFromResourceList() {
		String resourceListUri = createResourceListUri();		
		unsubscribeFromResourceList(resourceListUri);
	}

	private void unsubscribeFromResourceList(String resourceListUri) {
		if(resourceListUri != null) {		
			Log.d("RlmiPresenceManager unsubscribing from resource list: " + resourceListUri);
			submit(new SubscribeForPresenceTask(resourceListUri, false));
		}
	}

	private void unsubscribeFromResourceListBlocking(String resourceListUri) {
		Log.d("RlmiPresenceManager unsubscribing from resource list: " + resourceListUri);
		// Calls run() directly, bypassing the executor.
		new SubscribeForPresenceTask(resourceListUri, false).run();
	}

	/**
	 * Null until init() and after closeExecutor(); guarded by the this monitor.
	 */
	private ExecutorService mExecutor;

	private void handlePresenceReceived(Intent intent) {
		String presenceUri = intent.getStringExtra("EXTRA_URI");
		// A missing status extra defaults to 3, the status of the null presence. The received
		// values are only logged; the cache is not updated.
		int status = intent.getIntExtra("EXTRA_STATUS", 3);
		String text = intent.getStringExtra("EXTRA_STATUS_INFO");
		SipUri sipUri = SipUri.parse(presenceUri);

		Log.i(String.format("SipPresenceManager - presence received uri: %s presence: %d status: %s", sipUri.getUriString(), status, text));
		sipUri.recycle();
	}

	/**
	 * Parsing is moved off the receiver thread onto the executor; intents without a body are
	 * ignored.
	 */
	private void handleReceivedNotify(Intent intent) {
		String notify = intent.getStringExtra("EXTRA_CONTENT");
		if(notify != null) {
			submit(new HandleNotifyTask(notify));
		}	
	}

	/**
	 * Catches every exception, parse errors included, so one bad NOTIFY does not stop the presence
	 * flow.
	 */
	private class HandleNotifyTask implements Runnable {

		private String mNotify;

		public HandleNotifyTask(String notify) {
			mNotify = notify;
		}

		@Override
		public void run() {
			try {
				handleNotify();
			} catch (Exception e) {
				Log.w("Error handling NOTIFY: "+e);
				Log.e(e);
			}
		}

		/**
		 * The body is parsed as RLMI and then into presence info; its full-state flag selects
		 * between a full-state merge with deletion detection and a plain partial merge.
		 */
		private void handleNotify() throws ParseException {
			RlmiNotify notify = RlmiNotify.parse(mNotify);
			RlmiPresenceInfo receivedRlmiPresenceInfo = RlmiPresenceInfo.parse(notify);
			int version = receivedRlmiPresenceInfo.getVersion();
			if(receivedRlmiPresenceInfo.isFullState()) {
				handleFullStateNotify(receivedRlmiPresenceInfo, version);
			} else {
				handlePartialStateNotify(receivedRlmiPresenceInfo, version);
			}
		}



		/**
		 * Full state is merged into the cache, not swapped in, so contacts missing from it are
		 * found by comparing with the previous full state. The first full state has no baseline
		 * and deletes nothing. Storing the new baseline last keeps it available for that
		 * comparison.
		 */
		private void handleFullStateNotify(RlmiPresenceInfo fullRlmiPresenceInfo, int version) {
			Log.d(String.format("RlmiPresenceManager handle full state notify version:%d versionCounter:%d", version, mVersionCounter));
			mVersionCounter = version;
			updatePresenceInfo(fullRlmiPresenceInfo.getPresenceInfoMap());
			if(mLastFullRlmiPresenceInfo != null) {
				handleRemotelyDeletedContacts(fullRlmiPresenceInfo);
			}
			mLastFullRlmiPresenceInfo = fullRlmiPresenceInfo;
		}

		/**
		 * Handle remotely deleted contact and generate events for all of them.
		 * 
		 * @param fullRlmiPresenceInfo The new presence infos
		 */
		private void handleRemotelyDeletedContacts(RlmiPresenceInfo fullRlmiPresenceInfo) {
			Map<String, PresenceInfo> deletedContacts = findDeletedContacts(fullRlmiPresenceInfo, mLastFullRlmiPresenceInfo);
			int deletedCount = deletedContacts.size();
			if(deletedCount > 0) {
				Log.w("RlmiPresenceManager Detected remotely deleted contacts: " + deletedCount);
				for(String deletedContact : deletedContacts.keySet()) {
					Log.v("RlmiPresenceManager deleted contact: " + deletedContact);
					synchronized (mPresences) {
						mPresences.remove(deletedContact);
					}
					// A deleted contact is reported to listeners with status 3 and empty text,
					// after being removed from the in-memory map.
					notifyPresenceChange(SipUri.parse(deletedContact), 3, "");
				}
			}					
		}

		/**
		 * Find and return remotely deleted contacts. Those contacts are available in 
		 * <i>mLastFullRlmiPresenceInfo</i> but not in <i>fullRlmiPresenceInfo</i>.
		 * 
		 * @param fullRlmiPresenceInfo The full set of presences received.
		 * @param previousFullRlmiPresenceInfo The previous full presenceInfo, must not be null.
		 * @return Returns remotely deleted contacts.
		 */
		private Map<String, PresenceInfo> findDeletedContacts(RlmiPresenceInfo fullRlmiPresenceInfo, RlmiPresenceInfo previousFullRlmiPresenceInfo) {
			// For example, a previous state with {a, b} and a new one with {a} returns {b} with
			// its old info.
			Map<String, PresenceInfo> deletedContacts = new HashMap<>();

			Map<String, PresenceInfo> presenceInfoMap = fullRlmiPresenceInfo.getPresenceInfoMap();
			Set<String> previousUris = previousFullRlmiPresenceInfo.getPresenceInfoMap().keySet();
			for(String previousUri : previousUris) {
				if(!presenceInfoMap.containsKey(previousUri)) {
					deletedContacts.put(previousUri, previousFullRlmiPresenceInfo.getPresenceInfoMap().get(previousUri));
				}
			}
			return deletedContacts;
		}

		/**
		 * Merged without changing mVersionCounter or the full-state baseline used for deletion
		 * detection.
		 */
		private void handlePartialStateNotify(RlmiPresenceInfo receivedRlmiPresenceInfo, int version) {
			Log.d(String.format("RlmiPresenceManager handle partial notify version:%d versionCounter:%d", version,mVersionCounter));
			updatePresenceInfo(receivedRlmiPresenceInfo.getPresenceInfoMap());
		}
	}

	/**
	 * Makes subscribe and unsubscribe idempotent against mIsSubscribed, which also keeps
	 * refreshSubscription's paired tasks safe to repeat.
	 */
	private class SubscribeForPresenceTask implements Runnable {

		private String mUri;
		private boolean mSubscribe;
		
		public SubscribeForPresenceTask(String uri, boolean subscribe) {
			mUri = uri;
			mSubscribe = subscribe;
		}
		
		@Override
		public void run() {
			subscribe();
		}



		private void subscribe() {
			if (mUri != null) {
				String uri = mUri;
				if (mSubscribe) {
					Log.v(String.format("RlmiSipPresenceManager - subscribing for presence list: %s", uri));
					// Skipped when already subscribed. Otherwise it resets the version counter,
					// sends only while registered, and sets the flag only if the service call
					// returns without throwing; the returned status is only logged.
					if (mSubscribe == isSubscribed()) {
						Log.w("RlmiSipPresenceManager subscribe skipped - already subscribed");
					} else {
						mVersionCounter = 0;
						try {
							if (VippieApplication.getSipManager().isRegistered()) {
								final int status = SipManager.getService().rlmiSubscribeToList(uri);
								Log.d("RlmiPresenceManager subscribed to list status: " + status);
								setSubscribed(mSubscribe);
							} else {
								Log.w("RlmiPresenceManager presence subscribe request ignored, not registered");
							}
						} catch (Exception e) {
							Log.w("Error while subscribing for presence list: " + e);
						}
					}
				} else {
					Log.v(String.format("RlmiSipPresenceManager - unsubscribing from presence list: %s", uri));
					// Skipped when not subscribed; unlike subscribing, it does not check
					// registration first.
					if (mSubscribe == isSubscribed()) {
						Log.w("RlmiSipPresenceManager unsubscribe skipped - already unsubscribed");	
					} else {
						try {
							int status = SipManager.getService().rlmiUnsubscribeFromList(uri);
							Log.d("RlmiPresenceManager unsubscribed from list status: " + status);
							setSubscribed(mSubscribe);
						} catch (Exception e) {
							Log.w("Error while unsubscribing from presence list: " + e);
						}
					}
				}
			}
		}
	}

	/**
	 * Static because it uses only its own fields and the static publisher.
	 */
	private static class PublishMyPresenceTask implements Runnable {

		private int mPresenceStatus;
		private String mPresenceText;

		public PublishMyPresenceTask(int presenceStatus,
				String presenceText) {
			mPresenceStatus = presenceStatus;
			mPresenceText = presenceText;
		}

		@Override
		public void run() {
			publishMyPresenceBlocking(mPresenceStatus, mPresenceText);
		}

	}

	/**
	 * One shared instance, so requestPresenceInfo can detect it by identity.
	 */
	@Override
	public PresenceInfo getNullPresenceInfo() {
		return NULL_PRESENCE_INFO;
	}

	@Override
	public boolean isOnline(Uri uri) {
		PresenceInfo pi = getPresenceInfo(uri);
		// Only status 2 counts as online, so a null URI, whose null presence has status 3, gives
		// false.
		return pi.getPresenceStatus() == 2;
	}

	private void refreshSubscription() {
		// Skipped while an initial subscribe is pending, because that subscribe will include the
		// current contacts. Otherwise the pending resubscribe is replaced; for example, three
		// changes within 5 s give one refresh 5 s after the last.
		if (!mHandler.hasMessages(MSG_SUBSCRIBE)) {
			Log.d("RlmiPresenceManager: Removing all pending resubscribe and asigning new one with delay of " + RESUBSCRIBE_DELAY);
			mHandler.removeMessages(MSG_RESUBSCRIBE);
			Message m = mHandler.obtainMessage(MSG_RESUBSCRIBE);
			mHandler.sendMessageDelayed(m, RESUBSCRIBE_DELAY);
		} else {
			Log.d("RlmiPresenceManager: We have pending subscribe, so do not schedule resubscribe");
		}
	}
	/**
	 * Runs on the Handler thread and queues the unsubscribe and subscribe on the executor.
	 */
	private void doRefreshSubscription() {
		String resourceListUri = createResourceListUri();
		refreshSubscription(resourceListUri);
	}
	
	@Override
	public void onSynchronizedContactsChanged(String contactLogin) {	
		// contactLogin is not used; any synced contact change leads to a full debounced refresh.
		Log.d("RlmiPresenceManager: on new vippie contact");
		//only unsubscribe / resubscribe
		refreshSubscription();
	}
	@Override
	public void onSipContactsSyncInited() {
		Message msg = mHandler.obtainMessage(MSG_SUBSCRIBE);
		Log.d("RlmiPresenceManager: Removing all pending subscribe if any and asigning new one with delay of " + SUBSCRIBE_DELAY);
		mHandler.removeMessages(MSG_SUBSCRIBE);
		mHandler.sendMessageDelayed(msg, SUBSCRIBE_DELAY);
		mHandler.removeMessages(MSG_INIT_BACKGROUND_SUBSCRIBER);
		mHandler.sendEmptyMessageDelayed(MSG_INIT_BACKGROUND_SUBSCRIBER, INIT_BACKGROUND_SUBSCRIBER_DELAY); 
	}
}
