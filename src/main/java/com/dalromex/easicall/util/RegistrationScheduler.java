/*
 * Delays a SIP registration request by an AlarmManager alarm whose broadcast comes back to this
 * object and then calls the listener. Only one alarm is pending at a time: registerAfter ignores
 * requests while mAlarmIntent is set, and the receiver is registered only while an alarm is
 * pending. Firing, cancel() or a scheduling error each clear mAlarmIntent and unregister the
 * receiver, so a new request can then be made. Every method that touches this state runs
 * synchronized on the instance or only from such methods.
 */
package com.dalromex.easicall.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jalvatra.util.Log;

import java.util.Calendar;

public class RegistrationScheduler {

	// -------------------------------------------------------------
	// Constants

	private static final String ACTION_POSTPONED_REGISTER = RegistrationScheduler.class
			.getName();
	/**
	 * With FLAG_CANCEL_CURRENT, any earlier pending broadcast with this code is cancelled and
	 * replaced.
	 */
	private static final int ALARM_INTENT_REQUEST_CODE = 1;
	private static final String EXTRA_FORCE_UNREGISTER = "force_unregister";

	// -------------------------------------------------------------
	// Public types

	public interface IListener {
		/**
		 * Receives the forceUnregister value passed to registerAfter.
		 */
		void onRegisterRequest(boolean forceUnregister);
	}

	// -------------------------------------------------------------
	// Members

	private Context mContext;
	private final RegistrationSchedulerBroadcastReceiver mReceiver = new RegistrationSchedulerBroadcastReceiver();
	private IListener mListener;
	private PendingIntent mAlarmIntent;
	private AlarmManager mAlarmManager;

	// -------------------------------------------------------------
	// Constructors

	public RegistrationScheduler(Context context) {
		mContext = context;
		mAlarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
	}

	// -------------------------------------------------------------
	// Public methods

	public synchronized void setListener(IListener listener) {
		mListener = listener;
	}

	public synchronized void registerAfter(long millis, boolean forceUnregister) {
		if (mAlarmIntent == null) {
			try {
				Log.d(String
						.format("RegistrationScheduler scheduled registration after %d ms - forceUnregister:%b",
								millis, forceUnregister));

				Calendar cal = Calendar.getInstance();
				// The delay is added as an int, so it must fit int range, about 24.8 days.
				cal.add(Calendar.MILLISECOND, (int) millis);

				Intent intent = new Intent(ACTION_POSTPONED_REGISTER);
				intent.putExtra(EXTRA_FORCE_UNREGISTER, forceUnregister);
				PendingIntent sender = PendingIntent.getBroadcast(mContext,
						ALARM_INTENT_REQUEST_CODE, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				// The receiver is registered before the alarm is set, so the broadcast has
				// somewhere to arrive.
				mReceiver.register();
				// RTC_WAKEUP uses wall-clock time and wakes the device when it fires.
				mAlarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
				mAlarmIntent = sender;
			} catch (Exception e) {
				Log.w("RegistrationScheduler register after error: " + e);
				// Resets state after a failure, so a later registerAfter is not ignored.
				onNoActiveTimer();
			}
		} else {
			Log.w("RegistrationScheduler register schedule request ignored - already scheduled");
		}
	}

	public synchronized void cancel() {
		if (mAlarmIntent != null) {
			try {
				mAlarmManager.cancel(mAlarmIntent);
			} catch (Exception e) {
				Log.w("RegistrationScheduler registration timer cancel error: "
						+ e);
			}
			// State is reset even if the cancel call threw.
			onNoActiveTimer();
			Log.d("RegistrationScheduler registration timer cancelled");
		}
	}

	// -------------------------------------------------------------
	// Private methods

	private void onNoActiveTimer() {
		// Not synchronized itself; registerAfter, cancel and onRegisterRequest all call it while
		// holding the lock.
		mAlarmIntent = null;
		mReceiver.unregister();
	}

	private synchronized void onRegisterRequest(boolean forceUnregister) {
		// State is cleared before the listener runs, so the listener can schedule again from
		// inside its callback; the lock is reentrant for that thread.
		onNoActiveTimer();
		IListener listener = mListener;
		if (listener != null) {
			listener.onRegisterRequest(forceUnregister);
		}
	}

	// -------------------------------------------------------------
	// Private types

	private class RegistrationSchedulerBroadcastReceiver extends
			BroadcastReceiver {

		// ---------------------------------------------------------
		// public methods

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean forceUnregister = intent.getBooleanExtra(
					EXTRA_FORCE_UNREGISTER, false);
			onRegisterRequest(forceUnregister);
		}

		// ---------------------------------------------------------
		// private methods

		private void register() {
			try {
				IntentFilter intentFilter = new IntentFilter(
						ACTION_POSTPONED_REGISTER);
				// On TIRAMISU and later the receiver is registered as not exported, so broadcasts
				// from other apps do not reach it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					mContext.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					mContext.registerReceiver(mReceiver, intentFilter);
				}
			} catch (Exception e) {
				Log.w("RegistrationScheduler registering receiver error: " + e);
			}
		}

		private void unregister() {
			try {
				// Errors, such as unregistering a receiver that is not registered, are only
				// logged.
				mContext.unregisterReceiver(mReceiver);
			} catch (Exception e) {
				Log.w("RegistrationScheduler unregistering receiver error: "
						+ e);
			}
		}

	}

}
