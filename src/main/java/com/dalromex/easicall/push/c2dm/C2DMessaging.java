/*
 * Sends registration requests to the push service package and keeps the last registration id in
 * private shared preferences. register and unregister build the request intent with an application
 * PendingIntent and start the service. C2DMBaseReceiver later calls setRegistrationId or
 * clearRegistrationId with the answer, and getRegistrationId reads the id back.
 */
package com.dalromex.easicall.push.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalvatra.util.Log;

/**
 * Registration with Google's push service (C2DM): register and unregister send its
 * REGISTER/UNREGISTER intents; the answer comes to C2DMBaseReceiver, which keeps the
 * registration id here.
 */
public class C2DMessaging {

	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	public static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
	public static final String GSF_PACKAGE = "com.google.android.gsf";
	static final String EXTRA_SENDER = "sender";
	static final String EXTRA_APPLICATION_PENDING_INTENT = "app";

	private static final String PREFERENCE = "com.google.android.c2dm";
	private static final String KEY_REGISTRATION_ID = "dm_registration";

	public static void register(Context context, String senderId) {
		Intent intent = new Intent(REQUEST_REGISTRATION_INTENT);
		intent.setPackage(GSF_PACKAGE);
		// The push service reads this PendingIntent to learn which application is asking.
		intent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, applicationIntent(context));
		intent.putExtra(EXTRA_SENDER, senderId);
		send(context, intent);
	}

	public static void unregister(Context context) {
		Intent intent = new Intent(REQUEST_UNREGISTRATION_INTENT);
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, applicationIntent(context));
		// No sender extra here; unregistering names only the application.
		send(context, intent);
	}

	/**
	 * The id of the last registration, or "" when not registered.
	 */
	public static String getRegistrationId(Context context) {
		// clearRegistrationId stores the empty string instead of removing the key, so a fresh
		// install and a cleared registration both read as empty here.
		return prefs(context).getString(KEY_REGISTRATION_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		// commit writes synchronously, so the id is stored before the receiver's hooks run.
		prefs(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
	}

	static void clearRegistrationId(Context context) {
		setRegistrationId(context, "");
	}

	/**
	 * Tells the push service which application asks.
	 */
	private static PendingIntent applicationIntent(Context context) {
		// Uses request code 0 and an empty Intent; FLAG_IMMUTABLE stops the holder of the
		// PendingIntent from filling it in.
		return PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
	}

	private static void send(Context context, Intent intent) {
		try {
			// startService returns null when no service matches the intent, such as on a device
			// without the push service package. Exceptions are logged as well, so callers never
			// see a failure.
			if (context.startService(intent) == null) {
				Log.w("C2DMessaging: no push service on this device");
			}
		} catch (Exception e) {
			Log.w("C2DMessaging: cannot reach the push service: " + e);
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	}
}
