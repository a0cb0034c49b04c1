/*
 * Foreground Android service that owns the lifecycle of the native SIP stack in PJSIPManager. A
 * start command either asks for a status notification, which becomes the foreground notification,
 * or queues an init message; a deinit broadcast queues a possibly delayed deinit, after which a
 * finish message stops the service. All three messages run in order on one HandlerThread, and the
 * synchronized schedule methods inspect the handler's queue to coordinate them. Init takes Wi-Fi
 * locks, registers the receiver, starts the stack and audio controller and broadcasts readiness;
 * deinit undoes these and refreshes push notification registration.
 */
package com.dalromex.easicall.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.service.pjsip.PJSIPException;
import com.dalromex.easicall.service.pjsip.PJSIPManager;
import com.dalromex.easicall.service.pjsip.PJSIPServiceBinder;
import com.dalromex.easicall.util.ServiceForegroundController;
import com.jalvatra.audio.AudioController;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

/**
 * Service responsible for managing Sip connection.
 */
public class SipService extends Service {
	/**
	 * The same binder instance is returned from onBind for every bind request.
	 */
	private final PJSIPServiceBinder mBinder = new PJSIPServiceBinder(); 
	
	/**
	 * Message codes handled by ServiceHandler; the schedule methods call hasMessages with them to
	 * decide whether a new message may be queued.
	 */
	private static final int MSG_INIT	 	= 1;
	private static final int MSG_DEINIT 	= 2;
	private static final int MSG_FINISH		= 3;
	
	/**
	 * Only start intents carrying exactly this action are treated as notification requests; any
	 * other intent, including null, leads to init.
	 */
	private static final String ACTION_NOTIFICATION = 
			SipService.class.getName() + ".SHOW_NOTIFICATION"; 
	private static final String EXTRA_NOTIFICATION_ICON_RES_ID = "icon_res_id";
	private static final String EXTRA_NOTIFICATION_TITLE = "title";
	private static final String EXTRA_NOTIFICATION_TEXT = "text";
	private static final String EXTRA_NOTIFICATION_TICKER_TEXT = "ticker_text";
	private static final String EXTRA_NOTIFICATION_ACTIVITY_CLASS_NAME = "activity";
	private static final String EXTRA_NOTIFICATION_ACTIVITY_FLAGS = "activity_flags";
	private static final String EXTRA_NOTIFICATION_ACTIVITY_EXTRAS = "activity_extras";
	
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Static, so a lock survives a single service instance; acquireWifiLock creates a lock only
	 * while its field is null.
	 */
	private static WifiManager.WifiLock mWifiLock;
	private static WifiManager.WifiLock mWifiLockHighPerf;
	private AudioController mAudioController;
	private ServiceForegroundController mForegroundController;
	/**
	 * Bound to mSipStackThread's looper in onCreate; the schedule methods dereference it without a
	 * null check, so they rely on onCreate having run.
	 */
	private ServiceHandler mHandler;
	/* Serializes init and deinit between the handler thread and onDestroy */
	private final Object mStackLock = new Object();

	/**
	 * Deinit requests arrive as this broadcast and only take effect while the receiver is
	 * registered, which is between init and deinit.
	 */
	private static final String INTENT_ACTION_SERVICE_DEINIT = "com.dalromex.easicall.service.SERVICE_DEINIT";
	private static final String INTENT_ACTION_SERVICE_DEINIT_EXTRA_DELAY = "delay";
	/* Receiver handling service deinit requests */
	private BroadcastReceiver mSipServiceBroadcastReceiver;
	
	/* 
	 * Set when init is requested while a deinit is pending, so that init is 
	 * scheduled once the deinit has finished.
	 */
	private boolean mInitCalledWhileDeinitScheduled;
	/* Thread used to create jni sip stack */ 
	private HandlerThread mSipStackThread = null;
	
	/**
	 * Creates service status notification.
	 * 
	 * @param context Context of application.
	 * @param iconResId Id of resource to use as icon in status bar and notification content view.
	 * @param title Title of notification.
	 * @param text Text of notification.
	 * @param tickerText Text showed in status bar ticker, when notification is shown.
	 * @param onClickActivityClassName Full class name of activity to be started after notification click. 
	 */
	public static void showStatusNotification(
			Context context, int iconResId, String title, String text, String tickerText, 
			String onClickActivityClassName, int onClickActivityFlags, Bundle onClickActivityExtras) {
		// Explicit intent for this service; onStartCommand recognises it by action and shows the
		// notification instead of scheduling init.
		Intent i = new Intent(context,SipService.class);
		i.setAction(ACTION_NOTIFICATION);
		i.putExtra(EXTRA_NOTIFICATION_ICON_RES_ID, iconResId);
		
		// Null strings are left out, so the matching getStringExtra on the reading side returns
		// null for them.
		if(title != null) {
			i.putExtra(EXTRA_NOTIFICATION_TITLE, title);
		}
		
		if(text != null) {
			i.putExtra(EXTRA_NOTIFICATION_TEXT, text);
		}
		
		if(tickerText != null) {
			i.putExtra(EXTRA_NOTIFICATION_TICKER_TEXT, tickerText);
		}
		
		if(onClickActivityClassName != null) {
			i.putExtra(EXTRA_NOTIFICATION_ACTIVITY_CLASS_NAME, onClickActivityClassName);
		}
		
		// Flags are always put; the reader falls back to 0 only if the extra is absent.
		i.putExtra(EXTRA_NOTIFICATION_ACTIVITY_FLAGS, onClickActivityFlags);
		
		if (onClickActivityExtras != null) {
			i.putExtra(EXTRA_NOTIFICATION_ACTIVITY_EXTRAS, onClickActivityExtras);
		}
		
		context.startService(i); 
	}

	/**
	 * Shows the foreground notification described by the given intent.
	 * 
	 * @param intent Intent carrying the notification extras.
	 */
	private void showNotificationFromIntent(Intent intent) {
		try {
			// A missing icon extra falls back to the inactive icon.
			int iconResId = intent.getIntExtra(EXTRA_NOTIFICATION_ICON_RES_ID, R.drawable.icon_inactive);
			String title = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
			String text = intent.getStringExtra(EXTRA_NOTIFICATION_TEXT);
			String tickerText = intent.getStringExtra(EXTRA_NOTIFICATION_TICKER_TEXT);
			String onClickActivityClassName = intent.getStringExtra(EXTRA_NOTIFICATION_ACTIVITY_CLASS_NAME);
			// A null or unknown class name makes Class.forName throw; the catch below logs it and
			// no foreground notification is shown.
			Class<?> onClickActivity = Class.forName(onClickActivityClassName);
			int onClickActivityFlags = intent.getIntExtra(EXTRA_NOTIFICATION_ACTIVITY_FLAGS, 0);
			Bundle onClickActivityExtras = intent.getBundleExtra(EXTRA_NOTIFICATION_ACTIVITY_EXTRAS);
			mForegroundController.startForeground(
					iconResId, title, text, tickerText, onClickActivity, 
					onClickActivityFlags, onClickActivityExtras);
		} catch (Throwable throwable) {
			Log.e("SipService show notification error: " + throwable, throwable);
		}
	}
	
	/**
	 * Handles intent accepting custom actions.
	 * 
	 * @param intent Intent to handle.
	 * @return true if intent was handled, false otherwise. 
	 */
	private boolean handleIntent(Intent intent) {
		// A null intent, as delivered when the system restarts a sticky service, yields false and
		// therefore triggers init.
		boolean result = false;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_NOTIFICATION.equals(action)) {
				showNotificationFromIntent(intent);
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * The delay is in milliseconds and is read by SipServiceBroadcastReceiver; the caller must
	 * broadcast the returned intent itself.
	 */
	public static Intent createDeinitIntent(int delay) {
		Intent i = new Intent(INTENT_ACTION_SERVICE_DEINIT);
		i.putExtra(INTENT_ACTION_SERVICE_DEINIT_EXTRA_DELAY, delay);
		return i;
	}

	private void registerBroadcastReceiver() {
		// The null check keeps the receiver from being registered twice; a failed registration
		// leaves the field null so the next init tries again.
		if (mSipServiceBroadcastReceiver == null) {
			try {
				IntentFilter iF = new IntentFilter();
				iF.addAction(INTENT_ACTION_SERVICE_DEINIT);

				mSipServiceBroadcastReceiver = new SipServiceBroadcastReceiver();
				// From API 33 the not-exported flag limits delivery to broadcasts sent by this
				// app.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(mSipServiceBroadcastReceiver, iF,
							Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(mSipServiceBroadcastReceiver, iF);
				}
				
			} catch (Exception e) {
				Log.e("SipService error while registering receiver");
				mSipServiceBroadcastReceiver = null;
			}
		}
	}

	private void unregisterBroadcastReceiver() {
		if (mSipServiceBroadcastReceiver != null) {
			try {
				unregisterReceiver(mSipServiceBroadcastReceiver);
			} catch (Exception e) {
				Log.e("SipService error while unregistering receiver");
			}
			// Cleared even when unregistering throws, so a later init registers a fresh receiver.
			mSipServiceBroadcastReceiver = null;
		}
	}
	
	/**
	 * Broadcast receiver catching service events.
	 *
	 */
	private class SipServiceBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (INTENT_ACTION_SERVICE_DEINIT.equals(action)) {
				// A missing delay extra yields 0, so the deinit is queued for immediate handling.
				int deinitDelay = intent.getIntExtra(
						INTENT_ACTION_SERVICE_DEINIT_EXTRA_DELAY,0);
				scheduleDeinit(deinitDelay);
			}
		}
	};
	
	@Override
	public synchronized void onCreate() {
		Log.i("SipService: onCreate pid: " + android.os.Process.myPid());
		super.onCreate();
		
		// The service goes foreground before anything else, using id 8888 and a placeholder
		// notification until a notification request arrives.
		startForeground(8888, createInitialNotification());
		mForegroundController = new ServiceForegroundController(this);
		// Replaces the process-wide default handler while chaining the previous one, so every
		// onCreate adds another layer.
		setupUncaughtExceptionHandler();

		// The thread is created once per service object; onDestroy quits it and clears the field.
		if (mSipStackThread == null) {
			// Start up the thread running the service. 
			mSipStackThread = new HandlerThread("SipServiceThread", android.os.Process.THREAD_PRIORITY_DEFAULT);
			mSipStackThread.start();
		}

		// Messages run one at a time on this thread, so queued init and deinit never overlap each
		// other; mStackLock still guards against onDestroy.
		mHandler = new ServiceHandler(mSipStackThread.getLooper());
	}
	
	private Notification createInitialNotification() {
		// Before Android O a bare Notification is used; from O a low-importance channel keyed by
		// the class name is created and the notification is built on it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return new Notification();
		}
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel(
				SipService.class.getName(), getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		return new Notification.Builder(this, SipService.class.getName())
				.setSmallIcon(R.drawable.icon_inactive).build();
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case MSG_INIT:
				synchronized (mStackLock) { init(); }
				break;
			case MSG_DEINIT:
				synchronized (mStackLock) { deinit(); }
				// Finish follows every deinit unless an init is pending; for example, an init
				// deferred during this deinit is queued by deinit itself, so scheduleFinish sees
				// MSG_INIT and skips, and the service keeps running.
				scheduleFinish();
				break;
			case MSG_FINISH:
				Log.d("SipService stopping...");
				// stopSelf without a start id stops the service regardless of later start
				// commands, which leads to onDestroy.
				stopSelf();
				break;
			}
		}
	};
	

	/**
	 * Schedules init request as a HandlerMessage to prevent blocking UI 
	 * Thread. Pending finish requests are removed; if a deinit is pending, 
	 * init is postponed until it has finished.
	 */
	private synchronized void scheduleInit() {
		// Dropping a queued finish keeps a new start request from being undone by a stop that was
		// already waiting.
		if (mHandler.hasMessages(MSG_FINISH)) {
			Log.d("SipService removed FINISH requests");
			mHandler.removeMessages(MSG_FINISH);
		}
				
		// While a deinit is queued, init is only flagged; deinit queues it afterwards so the order
		// deinit then init is kept.
		if (mHandler.hasMessages(MSG_DEINIT)) {
			mInitCalledWhileDeinitScheduled = true;
			Log.d("SipService INIT will be scheduled after " +
					"pending DEINIT will be finished");
		} else {
			mHandler.sendEmptyMessage(MSG_INIT);			
		}
	}
	
	/**
	 * Schedules deinit request as a HandlerMessage to prevent blocking UI 
	 * Thread. No new deinit is queued while one is already pending. 
	 * 
	 * @param delay Number of milliseconds to delay deinit.
	 */
	private synchronized void scheduleDeinit(int delay) {
		Log.d("SipService scheduling DEINIT - delay:" + delay);
		// A new deinit request cancels any init that was deferred before it.
		mInitCalledWhileDeinitScheduled = false;
		// Duplicate requests are ignored while one is queued, so the first delay wins;
		// deinit(5000) followed by deinit(0) still runs after 5000 ms.
		if (!mHandler.hasMessages(MSG_DEINIT)) {
			mHandler.sendEmptyMessageDelayed(MSG_DEINIT, delay);
			Log.d("SipService scheduled DEINIT");
		} else {
			Log.e("SipService DEINIT already scheduled");
		}
	}
	
	/**
	 * Schedules stop service request as a HandlerMessage to prevent blocking 
	 * UI Thread. Nothing is queued while an init is pending. 
	 */
	private synchronized void scheduleFinish() {
		Log.d("SipService scheduling FINISH");
		// Finish is skipped when an init is queued so a stop cannot follow a just-requested start.
		if (!mHandler.hasMessages(MSG_INIT)) {
			mHandler.sendEmptyMessage(MSG_FINISH);
			Log.d("SipService scheduled finish");
		} else {
			Log.d("SipService FINISH not scheduled because " +
					"of pending INIT");
		}
	}
	
	private void setupUncaughtExceptionHandler() {
		Thread.UncaughtExceptionHandler previousUncaughtHandler;
		previousUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(
				new SipServiceUncaughtExceptionHandler(previousUncaughtHandler)
			);
	}
	
	/**
	 * Stack state is held statically by PJSIPManager, not by this service object.
	 */
	private synchronized boolean isInited() {
		return PJSIPManager.isInited();
	}
	
	@Override
	public void onDestroy() {
		Log.v("SipService: onDestroy");
		// onDestroy runs on the main thread, so the lock keeps this deinit from overlapping one
		// running on the handler thread; quitting the thread afterwards drops any still queued
		// messages.
		synchronized (mStackLock) { deinit(); }
		mSipStackThread.quit();
		mSipStackThread = null;
		super.onDestroy();
		Log.v("SipService: onDestroy finished");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.v("SipService: onBind: " + intent);
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.v("SipService: onUnbind: " + intent);
		return super.onUnbind(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			Log.v("SipService: onStartCommand: " + intent);
			if (!handleIntent(intent)) {
				scheduleInit();
			}
		} catch (Exception e) {
			Log.e("SipService: onStartCommand error: " + e);
		}
		// START_STICKY makes the system recreate the service after it is killed, and the resulting
		// null intent schedules init.
		return START_STICKY;
	}
	
	private void deinit() {
		try {
			// Wi-Fi locks and the receiver are dropped before checking whether the stack is up, so
			// they are freed even after a failed init.
			releaseWifiLock();

			Log.d("SipService deiniting...");
			// The receiver is unregistered whether or not the stack was initialised.
			unregisterBroadcastReceiver();
			if (isInited()) {
				release();
				Log.d("SipService deinited");
			} else {
				Log.w("SipService deinit skipped - service not inited");
			}
			
			// The message being handled is already off the queue, so scheduleInit sees no pending
			// deinit and queues MSG_INIT directly.
			if (mInitCalledWhileDeinitScheduled) {
				Log.d("SipService scheduling waiting INIT");
				mInitCalledWhileDeinitScheduled = false;
				scheduleInit();
			}
		} catch (Exception e) {
			Log.e("SipService: Error while deiniting:" + e);			
		}
	}
	
	private void init() {
		// The context is set on every init, including when the stack is already running.
		PJSIPManager.setContext(this);
		try {
			if (!isInited()) {
				Log.v("SipService: Initializing...");
				acquireWifiLock();
				registerBroadcastReceiver();

				// If this throws, the Wi-Fi locks and receiver taken above stay in place, no ready
				// broadcast is sent, and a later deinit still frees them.
				PJSIPManager.init();
				
				initAudioController();
				Log.i("SipService: Initialized");
				// Receivers can tell a fresh start from a repeated one by the broadcast action.
				notifyServiceReady("com.dalromex.easicall.SERVICE_INITED");
			} else {
				Log.w("SipService: Already inited");
				notifyServiceReady("com.dalromex.easicall.SERVICE_ALREADY_INITED");
			}
		} catch (PJSIPException e) {
			Log.e(e);
        }
		Log.v("SipService: Initializing - finished");
	}

	private void initAudioController() {
		if (mAudioController == null) {
			mAudioController = new AudioController(this);
		}
		mAudioController.init();
	}
	
	private void notifyServiceReady(final String action) {
		// Posted rather than sent directly, so the broadcast goes out from the stack thread after
		// the current message finishes.
		mHandler.post(new Runnable() {
			public void run() {
				Intent intent = new Intent(action);
				sendBroadcast(intent);
			}
		});		
	}

	private void release() {
		Log.v("SipService: Releasing...");

		// The audio controller is released before the stack, the reverse of init's order.
		releaseAudioController();
		try {
			PJSIPManager.release();
		} catch (PJSIPException e) {
			Log.e(e);
		}
		
		// After the stack is down, push notification registration follows the current setting.
		Settings settings = VippieApplication.getSettings();
		if (settings.isPushNotificationEnabled()) {
			VippieApplication.registerPushNotificationService();
		} else {
			VippieApplication.unregisterPushNotificationService();
		}
		
		Log.v("SipService: Releasing - finished");
	}

	private void releaseAudioController() {
		if (mAudioController != null) {
			mAudioController.release();
		}
	}
	
	/**
	 * Each lock is created only when its field is null; a failure clears the field so the next
	 * init tries again.
	 */
	private synchronized void acquireWifiLock() {
		WifiManager wm = 
				(WifiManager) this.getSystemService(Context.WIFI_SERVICE);

		if (mWifiLock == null) {
			try {
				Log.d("SipService acquiring WIFI_MODE_FULL wifi lock...");
				mWifiLock = wm.createWifiLock(
						WifiManager.WIFI_MODE_FULL, 
						(VippieApplication.class).getSimpleName()
					);
				if (!mWifiLock.isHeld()) {
					mWifiLock.acquire();
					Log.d("SipService WIFI_MODE_FULL wifi lock acquired");
				}
			} catch (Exception e) {
				Log.e("SipService Error acquiring WIFI_MODE_FULL wifi lock: " + e);
				mWifiLock = null;
			}
		}
		
		if (mWifiLockHighPerf == null) {
			int WIFI_MODE_FULL_HIGH_PREF = 3;
			
			try {
				Log.d("SipService acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock...");
				mWifiLockHighPerf = wm.createWifiLock(
						WIFI_MODE_FULL_HIGH_PREF, 
						(VippieApplication.class).getSimpleName()
					);
				if (!mWifiLockHighPerf.isHeld()) {
					mWifiLockHighPerf.acquire();
					Log.d("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock acquired");
				}
			} catch (Exception e) {
				Log.e("SipService Error acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock: " + e);
				mWifiLockHighPerf = null;
			}
		}
	}
	
	private synchronized void releaseWifiLock() {
		if (mWifiLock != null) {
			try {
				// The field is cleared only after a held lock has been released.
				if(mWifiLock.isHeld()){
					mWifiLock.release();
					mWifiLock = null;
					Log.d("SipService WIFI_MODE_FULL wifi lock released");
				}
			} catch (Exception e) {
				Log.e("SipService Error releasing WIFI_MODE_FULL wifi lock: " + e);
			}
		}
		
		if (mWifiLockHighPerf != null) {
			try {
				if(mWifiLockHighPerf.isHeld()){
					mWifiLockHighPerf.release();
					mWifiLockHighPerf = null;
					Log.d("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock released");
				}
			} catch (Exception e) {
				Log.e("SipService Error releasing WIFI_MODE_FULL_HIGH_PREF wifi lock: " + e);
			}
		}
	}
	
	private synchronized void acquireWakeLock() {
		// A lock is created and acquired only when none is stored, so repeated calls do not stack
		// acquisitions.
		if (mWakeLock == null) {
			Log.i("SipService acquiring wake lock");
			try {
				PowerManager pm = 
					(PowerManager) getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, "Vippie"
					);
				mWakeLock.acquire();
			} catch (Exception e) {
				Log.w("SipService error acquiring wake lock: " + e);
			}
		}
	}
	
	private synchronized void releaseWakeLock() {
		// Release is attempted without checking isHeld; any exception is logged and the field is
		// cleared either way.
		if (mWakeLock != null) {
			try {
				mWakeLock.release();
				Log.i("SipService: released wake lock");
			} catch (Exception e) {
				Log.w("SipService error releasing wake lock: " + e);
			}
			mWakeLock = null;
		}
	}
	
	/**
	 * Utility class which creates delegation hierarchy of uncaught exception handlers
	 *
	 */
	public class SipServiceUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		/**
		 * The handler that was default before this one; it may be null.
		 */
		private Thread.UncaughtExceptionHandler mDefaultHandler;
		
		/**
		 * Creates handler, delegating the handling further.
		 * 
		 * @param defaultHandler Default uncaught exception handler, to which 
		 * delegate handling after this object handling is completed.
		 */
		public SipServiceUncaughtExceptionHandler(
				Thread.UncaughtExceptionHandler defaultHandler) {
			mDefaultHandler = defaultHandler;
		}
		
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			// Each stack frame is logged as class:method (file:line) before control passes to the
			// previous handler.
			if (ex != null) {
				StackTraceElement[] stack = ex.getStackTrace();
				if (stack != null) {
					for (StackTraceElement el : stack) {
						Log.e(
							String.format(
								"%s:%s (%s:%d)",
								el.getClassName(),
								el.getMethodName(),
								el.getFileName(),
								el.getLineNumber()
							)
						);
					}
				}
			}
			
			// With no earlier handler, handling ends after the logging above.
			if (mDefaultHandler != null) {
				mDefaultHandler.uncaughtException(thread, ex);
			}
		}
	}
}
