/*
 * Holds two process-wide Wi-Fi locks, one in full mode and one in high-performance mode, in static
 * fields so that one acquire call and one later release call manage both. Both methods are
 * synchronized on the class, so acquire and release calls from different threads do not interleave
 * on the shared fields.
 */
package com.dalromex.easicall.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.dalromex.easicall.VippieApplication;
import com.jalvatra.util.Log;

/**
 * Acquires and releases the WIFI_MODE_FULL and high performance wifi locks.
 */
public class WifiLockHelper {
  private static WifiManager.WifiLock sWifiLock;
  private static WifiManager.WifiLock sWifiLockHighPerf;

  synchronized static public void acquireWifiLock(Context context) {
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    // A lock is created only when none is stored, so repeated acquire calls do not stack; on any
    // exception the field is reset to null so a later call retries.
    if (sWifiLock == null) {
      try {
        Log.d("WifiLockHelper acquiring WIFI_MODE_FULL wifi lock...");
        sWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, VippieApplication.class.getSimpleName());
        if (!sWifiLock.isHeld()) {
          sWifiLock.acquire();
          Log.d("WifiLockHelper WIFI_MODE_FULL wifi lock acquired");
        }
      } catch (Exception e) {
        Log.e("WifiLockHelper Error acquiring WIFI_MODE_FULL wifi lock: " + e);
        sWifiLock = null;
      }
    }
    if (sWifiLockHighPerf == null) {
      // value of WifiManager.WIFI_MODE_FULL_HIGH_PERF, which older API levels lack
      final int WIFI_MODE_FULL_HIGH_PREF = 3;

      try {
        Log.d("WifiLockHelper acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock...");
        // Passes the raw mode value defined just above and uses the same tag as the first lock.
        sWifiLockHighPerf =
            wifiManager.createWifiLock(WIFI_MODE_FULL_HIGH_PREF, VippieApplication.class.getSimpleName());
        if (!sWifiLockHighPerf.isHeld()) {
          sWifiLockHighPerf.acquire();
          Log.d("WifiLockHelper WIFI_MODE_FULL_HIGH_PREF wifi lock acquired");
        }
      } catch (Exception e) {
        Log.e("WifiLockHelper Error acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock: " + e);
        sWifiLockHighPerf = null;
      }
    }
  }

  synchronized static public void releaseWifiLock() {
    if (sWifiLock != null) {
      try {
        if (sWifiLock.isHeld()) {
          sWifiLock.release();
          // The field is cleared only after a held lock has been released, which lets
          // acquireWifiLock create a fresh lock next time.
          sWifiLock = null;
          Log.d("WifiLockHelper WIFI_MODE_FULL wifi lock released");
        }
      } catch (Exception e) {
        Log.e("WifiLockHelper Error releasing WIFI_MODE_FULL wifi lock: " + e);
      }
    }
    if (sWifiLockHighPerf != null) {
      try {
        if (sWifiLockHighPerf.isHeld()) {
          sWifiLockHighPerf.release();
          sWifiLockHighPerf = null;
          Log.d("WifiLockHelper WIFI_MODE_FULL_HIGH_PREF wifi lock released");
        }
      } catch (Exception e) {
        Log.e("WifiLockHelper Error releasing WIFI_MODE_FULL_HIGH_PREF wifi lock: " + e);
      }
    }
  }
}
