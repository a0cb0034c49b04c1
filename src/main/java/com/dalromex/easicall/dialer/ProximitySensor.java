package com.dalromex.easicall.dialer;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.jalvatra.util.Log;

/**
 * While enabled, the screen goes off when the phone is held to the ear, through the platform's
 * proximity wake lock. On a device without one it does nothing.
 */
public class ProximitySensor {
	private PowerManager.WakeLock mWakeLock;

	public ProximitySensor(Activity activity) {
		PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				&& pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
			mWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Vippie:proximity");
			mWakeLock.setReferenceCounted(false);
		} else {
			Log.i("ProximitySensor not supported on this device");
		}
	}

	public void setEnabled(boolean enabled) {
		if (mWakeLock == null) {
			return;
		}
		if (enabled) {
			mWakeLock.acquire();
		} else if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
}
