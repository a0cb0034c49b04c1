package com.dalromex.easicall;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

import com.dalromex.easicall.settings.AndroidSettings;
import com.dalromex.easicall.settings.SettingsManagerImpl;
import com.jalvatra.util.Log;

/**
 * The application: holds the context and hands out the shared managers through static getters.
 */
public class VippieApplication extends Application {

	private static Context sContext;
	private static boolean sApplicationRunning = false;
	private static boolean sInForeground = false;
	private static ApplicationForegroundListener sForegroundListener;

	public interface ApplicationForegroundListener {
		void onApplicationInForeground(boolean isForeground);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}

	public static Context getContext() {
		return sContext;
	}

	public static AndroidSettings getSettings() {
		return SettingsManagerImpl.getInstance();
	}

	public static String getAppVersion() {
		try {
			return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			Log.e(e);
			return "";
		}
	}

	public static String getVippiePackageName() {
		return sContext.getPackageName();
	}

	public static boolean isApplicationRunning() {
		return sApplicationRunning;
	}

	public static void setApplicationRunning(boolean running) {
		sApplicationRunning = running;
	}

	public static boolean isApplicationInForeground() {
		return sInForeground;
	}

	public static void setApplicationForegroundListener(ApplicationForegroundListener listener) {
		sForegroundListener = listener;
	}

	static void onActivityForeground(boolean foreground) {
		sInForeground = foreground;
		if (sForegroundListener != null) {
			sForegroundListener.onApplicationInForeground(foreground);
		}
	}
}
