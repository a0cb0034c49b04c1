package com.dalromex.easicall.service;

import android.content.Context;
import android.os.PowerManager;

import com.jalvatra.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Utility class which handles holding cpu wake lock.
 *
 */
public class CpuWakeLock {
	/**
	 * Created lazily and reset to null whenever a release leaves it no longer held, so the next
	 * acquire creates a fresh lock.
	 */
	private PowerManager.WakeLock mWakeLock;
	/* Timer for releasing wake lock */
	private Timer mReleaseTimer;
	/* TimerTask for releasing wake lock */
	private TimerTask mReleaseTimerTask;
	private Context mContext;
	
	/**
	 * Constructs new object of {@link CpuWakeLock}
	 * 
	 * @param context Context of the application.
	 */
	public CpuWakeLock(Context context) {
		mContext = context;
	}
	
	/**
	 * Acquires wake lock (with reference counting) in order to hold cpu on 
	 * while doing some job. 
	 * Be sure to release wake lock (using {@link #release()} when you finish 
	 * your work to free system resources and prevent cpu to be on for longer 
	 * than it is really needed. 
	 */
	public synchronized void acquire() {
		Log.v("CpuWakeLock acquiring...");
		
		try {
			createWakeLockIfNeeded();
			// Reference counted: every acquire needs a matching release before isHeld() turns
			// false.
			mWakeLock.acquire();
			Log.d("CpuWakeLock acquired");
		} catch (Exception e) {
			Log.w("CpuWakeLock error acquiring wake lock: " + e);	
		}
	}
	
	/**
	 * Acquires wake lock (with reference counting) for specific time period 
	 * in order to hold cpu on while doing some job. 
	 * Prefer this method over {@link #acquire()} to ensure that cpu won't be 
	 * on when you will forget about releasing wake lock. When the specified 
	 * time period expires, wake lock will be released.
	 * 
	 * @param heldTimeInMillis Time in milliseconds for which wake lock should be held.  
	 */
	public synchronized void acquireForSpecificTimePeriod(long heldTimeInMillis) {
		Log.v(
			String.format("CpuWakeLock acquiring for %d ms...", heldTimeInMillis)
		);
		
		try {
			createWakeLockIfNeeded();
			mWakeLock.acquire();
			Log.d("CpuWakeLock acquired");
			
			// Each call replaces any running timer, so only the latest period counts. When it
			// expires, every reference is dropped, including those taken with acquire().
			startReleaseTimer(heldTimeInMillis);
		} catch (Exception e) {
			Log.w("CpuWakeLock error acquiring wake lock: " + e);	
		}
	}

	private synchronized void startReleaseTimer(long heldTimeInMillis) {
		// At most one release timer exists at a time.
		cancelReleaseTimer();
		Log.v("CpuWakeLock scheduling relase timer...");
		
		mReleaseTimer = new Timer();
		mReleaseTimerTask = new TimerTask() {
			@Override
			public void run() {
				handleReleaseTimerTaskLaunched(this);
			}
		};
		
		try {
			// A negative delay makes schedule throw. The timer fields are then cleared and the
			// lock stays held until it is released explicitly.
			mReleaseTimer.schedule(mReleaseTimerTask, heldTimeInMillis);
			Log.d(
				String.format("CpuWakeLock relase timer scheduled for %d ms",
						heldTimeInMillis)
			);
		} catch (Exception e) {
			Log.w("CpuWakeLock release timer schedule error: " + e);
			cleanTimer();
		}
	}
	
	private synchronized void cancelReleaseTimer() {
		Log.v("CpuWakeLock cancelling relase timer");
		if (mReleaseTimer != null) {
			try {
				mReleaseTimer.cancel();
				Log.d("CpuWakeLock relase timer cancelled");
			} catch (Exception e) {
				Log.w("CpuWakeLock relase timer cancel error: " + e);
			}
			cleanTimer();
		} else {
			Log.v("CpuWakeLock no relase timer scheduled");
		}
	}
	
	/**
	 * Only called with the object monitor held, because all of its callers are synchronized.
	 */
	private void cleanTimer() {
		mReleaseTimer = null;
		mReleaseTimerTask = null;
	}
	
	private synchronized void handleReleaseTimerTaskLaunched(TimerTask task) {
		// The identity check ignores a task that fired but was replaced or cancelled before it got
		// the monitor.
		if (task == mReleaseTimerTask) {
			Log.v("CpuWakeLock relase timer launched");
			// The timer is cancelled and cleared first, so the cancelReleaseTimer call inside
			// releaseUntilRefCountIsZero finds no timer.
			cancelReleaseTimer();

			releaseUntilRefCountIsZero();
		}
	}

	private void createWakeLockIfNeeded() {
		if (mWakeLock == null) {
			Log.v("CpuWakeLock initializing");
			PowerManager pm = 
				(PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the screen may turn off.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Vippie");
		}
	}
	
	/**
	 * Releases wake lock. 
	 */
	public synchronized void release() {
		Log.v("CpuWakeLock: releasing wake lock");
		// Drops one reference only, but it always cancels the release timer. Any remaining
		// references then stay held until they are released explicitly.
		if (mWakeLock != null) {
			try {
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
					Log.i("CpuWakeLock: wake lock released");
				} else {
					Log.v("CpuWakeLock: wake lock already released");
				}
			} catch (Exception e) {
				Log.w("CpuWakeLock error releasing wake lock: " + e);
			}

			// The lock is dropped only when the count has reached zero. Otherwise it is kept so
			// later releases can balance it.
			nullifyIfNotHeld();
			cancelReleaseTimer();
		} else {
			Log.v("CpuWakeLock: no wake lock");
		}
	}
	
	private void nullifyIfNotHeld() {
		// Requires mWakeLock to be non-null; both callers check this first.
		if (!mWakeLock.isHeld()) {
			mWakeLock = null;
		}
	}
	
	/**
	 * Releases wake lock until reference count is zero. 
	 */
	public synchronized void releaseUntilRefCountIsZero() {
		Log.v("CpuWakeLock: releasing wake lock until ref count is zero");
		if (mWakeLock != null) {
			try {
				// Releases once per outstanding reference until the count reaches zero.
				while (mWakeLock.isHeld()) {
					mWakeLock.release();
				}
				Log.i("CpuWakeLock: wake lock released");
			} catch (Exception e) {
				Log.w("CpuWakeLock error releasing wake lock: " + e);
			}

			nullifyIfNotHeld();
			cancelReleaseTimer();
		} else {
			Log.v("CpuWakeLock: no wake lock");
		}
	}
}
