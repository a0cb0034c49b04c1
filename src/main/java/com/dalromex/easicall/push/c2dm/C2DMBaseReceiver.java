/*
 * Dispatches C2DM broadcasts. Registration answers go through handleRegistration, which stores or
 * clears the id in C2DMessaging and then calls one of the hooks onRegistered, onUnregistered or
 * onError. Pushes go to onMessage, and any other intent action is ignored. Subclasses pass their
 * sender id to the constructor and override the hooks.
 */
package com.dalromex.easicall.push.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvatra.util.Log;

import java.io.IOException;

/**
 * Receives what Google's push service (C2DM) sends the app: the answer to a registration
 * (REGISTRATION: registration_id, error or unregistered) and the pushes themselves (RECEIVE).
 */
public abstract class C2DMBaseReceiver extends BroadcastReceiver {

	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	/**
	 * Only kept and returned by getSenderId; nothing here compares it with incoming intents.
	 */
	private final String mSenderId;

	public C2DMBaseReceiver(String senderId) {
		mSenderId = senderId;
	}

	protected String getSenderId() {
		return mSenderId;
	}

	/**
	 * A push arrived; its data are the intent's extras.
	 */
	protected abstract void onMessage(Context context, Intent intent);

	/**
	 * The registration failed, e.g. SERVICE_NOT_AVAILABLE or ACCOUNT_MISSING.
	 */
	public abstract void onError(Context context, String errorId);

	public void onRegistered(Context context, String registrationId) throws IOException {
	}

	public void onUnregistered(Context context) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		onHandleIntentRecieved(context, intent);
	}

	/**
	 * Because it is public, this dispatch can also be run with an intent that did not come through
	 * onReceive.
	 */
	public void onHandleIntentRecieved(Context context, Intent intent) {
		String action = intent.getAction();
		if (REGISTRATION_CALLBACK_INTENT.equals(action)) {
			handleRegistration(context, intent);
		} else if (C2DM_INTENT.equals(action)) {
			onMessage(context, intent);
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);
		// The order matters: the unregistered flag wins over an error, and an error wins over a
		// registration id. A reply carrying both an error and an id therefore clears the stored id
		// instead of saving it.
		if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
			C2DMessaging.clearRegistrationId(context);
			onUnregistered(context);
		} else if (error != null) {
			Log.w("C2DM registration error: " + error);
			C2DMessaging.clearRegistrationId(context);
			onError(context, error);
		} else if (registrationId != null) {
			C2DMessaging.setRegistrationId(context, registrationId);
			// The id is saved before the hook runs, so an IOException from onRegistered is only
			// logged and the stored id stays.
			try {
				onRegistered(context, registrationId);
			} catch (IOException e) {
				Log.e("C2DM registration could not be handled", e);
			}
		}
	}
}
