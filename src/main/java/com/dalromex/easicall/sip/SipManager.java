/*
 * Owns the sub-managers and the link to SipService. Readiness depends on two signals that arrive
 * on different paths in either order: the service binding in mServiceConnection and the inited
 * broadcast in mServiceReceiver. Each runs checkReady, so whichever comes last completes it. The
 * static getService lets other classes, such as SipAudioManager, reach the bound service without
 * holding this object. open and close are guarded by mOpened and share the object's lock with
 * register, checkReady and the receiver's flag update.
 */
package com.dalromex.easicall.sip;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.features.attachment.AttachmentManager;
import com.dalromex.easicall.features.avatar.AvatarManager;
import com.dalromex.easicall.rlmi.RlmiPresenceManager;
import com.dalromex.easicall.service.ISipService;
import com.dalromex.easicall.service.SipService;
import com.dalromex.easicall.service.SipServiceCallbacks;
import com.dalromex.easicall.util.NotificationHelper;
import com.jalvatra.sip.AbstractSipManager;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.ISipCodecsManager;
import com.jalvatra.sip.ISipMessagesManager;
import com.jalvatra.sip.ISipMwiManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.ISiplinkManager;
import com.jalvatra.sip.SipProfile;
import com.jalvatra.util.Log;

/**
 * The application's SIP manager. open starts and binds SipService and opens the sub-managers;
 * once the service is bound and its stack is up, the manager is ready and a registration asked
 * for earlier is sent. The service's registration broadcasts become listener events and update
 * the status notification.
 */
public class SipManager extends AbstractSipManager {

	/**
	 * Time left for the unregistering REGISTER before the service releases the stack.
	 */
	private static final int DEINIT_DELAY = 2000;

	private final Context mContext;
	private final SipCallsManager mCallsManager;
	private final SipAudioManager mAudioManager;
	private final SipCodecsManager mCodecsManager;
	private final ISipPresenceManager mPresenceManager;
	private final SipMessagesManager mMessagesManager;
	private final AttachmentManager mAttachmentManager;
	private final SipMwiManager mMwiManager;
	private final SiplinkManager mSiplinkManager;
	private final SipContactsSynchronizationManager mContactsSynchronizationManager;
	private final SipServersManager mServersManager;
	private final AvatarManager mAvatarManager;

	/**
	 * Volatile because the connection callbacks write it while getService callers read it without
	 * the lock.
	 */
	private volatile ISipService mService;
	private boolean mOpened;
	/**
	 * Set by either inited broadcast and cleared by close; it is one of the conditions checkReady
	 * waits for.
	 */
	private boolean mServiceInited;
	/**
	 * Once true, register sends at once; only close clears it.
	 */
	private boolean mReady;
	/**
	 * Kept from open and passed with every REGISTER request to the service.
	 */
	private boolean mStartedFromPushNotification;

	/**
	 * The one the application created.
	 */
	public static SipManager getInstance() {
		return (SipManager) VippieApplication.getSipManager();
	}

	/**
	 * The bound SIP service, or null while it is not bound.
	 */
	public static ISipService getService() {
		// Goes through the application's instance, so it works from classes that hold no
		// SipManager reference.
		return getInstance().mService;
	}

	public SipManager(Context context) {
		mContext = context;
		mCallsManager = new SipCallsManager(context);
		mAudioManager = new SipAudioManager(context);
		mCodecsManager = new SipCodecsManager(context);
		mPresenceManager = new RlmiPresenceManager(context);
		mMessagesManager = new SipMessagesManager();
		mAttachmentManager = new AttachmentManager();
		mMwiManager = new SipMwiManager();
		mSiplinkManager = new SiplinkManager();
		mContactsSynchronizationManager = new SipContactsSynchronizationManager(context);
		mServersManager = new SipServersManager(context);
		mAvatarManager = new AvatarManager();
		// These start their work when registration first succeeds.
		registerListener((RlmiPresenceManager) mPresenceManager);
		registerListener(mContactsSynchronizationManager);
		registerListener(mAvatarManager);
	}

	/**
	 * Does nothing when already open, so an incoming call may call it each time.
	 */
	@Override
	public synchronized void open(boolean isTriggeredFromPushNotification) {
		if (mOpened) {
			return;
		}
		Log.i("SipManager open, from push: " + isTriggeredFromPushNotification);
		mOpened = true;
		mStartedFromPushNotification = isTriggeredFromPushNotification;

		// The receiver is registered before binding starts, so the service's inited broadcast
		// cannot arrive with nobody listening.
		IntentFilter filter = new IntentFilter();
		filter.addAction(SipServiceCallbacks.INTENT_SERVICE_INITED);
		filter.addAction(SipServiceCallbacks.INTENT_SERVICE_ALREADY_INITED);
		filter.addAction(SipServiceCallbacks.INTENT_REGSTATE_CHANGED);
		filter.addAction(SipServiceCallbacks.INTENT_DEREGISTERED);
		// From API 33 the receiver is registered as not exported, so only broadcasts from this app
		// reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mServiceReceiver, filter);
		}

		Intent service = new Intent(mContext, SipService.class);
		// Started as well as bound, so the service keeps running after close unbinds it, until the
		// deinit broadcast asks it to stop.
		mContext.startService(service);
		mContext.bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);

		mCallsManager.open(this);
		// Comes after mCallsManager.open because the audio manager registers its listener on the
		// calls manager.
		mAudioManager.open(mCallsManager);
		mCodecsManager.open(this);
		mPresenceManager.open(this);
		mMessagesManager.open(mContext);
		mMwiManager.open(mContext);
		mSiplinkManager.open(this);
		mContactsSynchronizationManager.open();
		mAvatarManager.open();
		mServersManager.init(isTriggeredFromPushNotification);
		onOpen();
	}

	/**
	 * Closes the sub-managers, unbinds the service and asks it to release the stack and stop. An
	 * open soon after starts it again once that is done.
	 */
	@Override
	public synchronized void close() {
		if (!mOpened) {
			return;
		}
		Log.i("SipManager close");
		// The flags drop first, so a connection or broadcast handled after close (checkReady waits
		// for this lock) sees mOpened false and does nothing.
		mOpened = false;
		mServiceInited = false;
		mReady = false;

		mSiplinkManager.close();
		mMwiManager.close(mContext);
		mMessagesManager.close(mContext);
		mPresenceManager.close();
		mCodecsManager.close();
		mAudioManager.close();
		mCallsManager.close();

		// Both calls are wrapped because each throws when its receiver or binding is not
		// registered, and the rest of close must still run.
		try {
			mContext.unregisterReceiver(mServiceReceiver);
		} catch (Exception e) {
			Log.w("SipManager unregistering receiver: " + e);
		}
		try {
			mContext.unbindService(mServiceConnection);
		} catch (Exception e) {
			Log.w("SipManager unbinding service: " + e);
		}
		// Cleared here because unbinding does not call onServiceDisconnected.
		mService = null;
		setRegistering(false);
		setRegistered(false);

		Intent deinit = SipService.createDeinitIntent(DEINIT_DELAY);
		// Setting the package limits delivery to this app's own receivers.
		deinit.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(deinit);
		onClose();
	}

	/**
	 * Sent to the service at once when ready, otherwise when it becomes ready.
	 */
	@Override
	public synchronized void register(SipProfile profile) throws SipManagerException {
		super.register(profile);
		// If the manager is not ready yet, this flag is what checkReady checks before it sends the
		// profile.
		setRegistering(true);
		NotificationHelper.showRegisterNotification(mContext);
		if (mReady) {
			sendRegister(profile);
		}
	}

	@Override
	public synchronized void unregister() throws SipManagerException {
		super.unregister();
		// Clearing the flag first also cancels a registration still waiting for readiness; with no
		// service bound, nothing else is sent.
		setRegistering(false);
		ISipService service = mService;
		if (service != null) {
			try {
				service.unregister();
			} catch (Exception e) {
				throw new SipManagerException(e);
			}
		}
	}

	private void sendRegister(SipProfile p) throws SipManagerException {
		Log.i("SipManager registering " + p.userName + " at " + p.proxy + ":" + p.port);
		try {
			// Callers reach this only while ready. Any failure clears the registering flag, so the
			// registration is no longer pending, and is rethrown as SipManagerException.
			mService.register(p.userName, p.password, p.proxy, p.port, p.authUserName, p.displayName,
					p.allowContactRewrite, mStartedFromPushNotification);
		} catch (Exception e) {
			setRegistering(false);
			throw new SipManagerException(e);
		}
	}

	/**
	 * Ready once the service is bound and its stack is up: the codecs go to the stack, the
	 * listeners hear onReady, and a registration asked for meanwhile is sent.
	 */
	private synchronized void checkReady() {
		// The mReady check makes the body run once per open, whichever of the two signals arrives
		// last.
		if (!mOpened || mReady || !mServiceInited || mService == null) {
			return;
		}
		mReady = true;
		// Codecs go to the stack before onReady, so listeners that react to readiness find them in
		// place.
		mCodecsManager.initCodecs();
		onReady();
		SipProfile profile = getSipProfile();
		if (profile != null && isRegistering()) {
			try {
				sendRegister(profile);
			} catch (SipManagerException e) {
				// Here the failure is only logged, because this callback has no caller to pass it
				// to.
				Log.e("SipManager register failed: " + e);
			}
		}
	}

	@Override
	protected void onRegistrationResult(int status, String[] regstateInfo) {
		super.onRegistrationResult(status, regstateInfo);
		// Refreshes the status notification after the base class has handled the result.
		NotificationHelper.showRegisterNotification(mContext);
	}

	@Override
	public ISipAudioManager getAudioManager() {
		return mAudioManager;
	}

	@Override
	public ISipCallsManager getCallManager() {
		return mCallsManager;
	}

	@Override
	public ISipCodecsManager getCodecsManager() {
		return mCodecsManager;
	}

	@Override
	public ISipPresenceManager getPresenceManager() {
		return mPresenceManager;
	}

	@Override
	public ISipMessagesManager getMessagesManager() {
		return mMessagesManager;
	}

	@Override
	public AttachmentManager getAttachmentManager() {
		return mAttachmentManager;
	}

	@Override
	public AvatarManager getAvatarsManager() {
		return mAvatarManager;
	}

	@Override
	public ISipMwiManager getMwiManager() {
		return mMwiManager;
	}

	@Override
	public ISiplinkManager getSiplinkManager() {
		return mSiplinkManager;
	}

	@Override
	public SipContactsSynchronizationManager getSipContactsSynchronizationManager() {
		return mContactsSynchronizationManager;
	}

	@Override
	public boolean isStartedFromPushNotification() {
		return mStartedFromPushNotification;
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.d("SipManager service connected");
			mService = ISipService.Stub.asInterface(binder);
			checkReady();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.w("SipManager service disconnected");
			// getService returns null from here until the next binding.
			mService = null;
		}
	};

	/**
	 * DEREGISTERED counts as status 0, not registered.
	 */
	private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (SipServiceCallbacks.INTENT_REGSTATE_CHANGED.equals(action)) {
				// A broadcast without the state extra reads as status 0.
				onRegistrationResult(intent.getIntExtra(SipServiceCallbacks.EXTRA_REGSTATE, 0),
						intent.getStringArrayExtra(SipServiceCallbacks.EXTRA_REGSTATE_INFO));
			} else if (SipServiceCallbacks.INTENT_DEREGISTERED.equals(action)) {
				onRegistrationResult(0);
			} else {
				// The flag is set under the manager's lock, and checkReady, which is itself
				// synchronized, runs after the block.
				synchronized (SipManager.this) {
					mServiceInited = true;
				}
				checkReady();
			}
		}
	};
}
