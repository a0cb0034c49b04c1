/*
 * Turns a number from a platform call action into a call placed by the app, once the SIP manager
 * is registered. handleCallInterceptFromIntentIfProvided stores the decoded URI in
 * mCallInterceptUri and posts a message to the handler. The handler calls at once if registered;
 * otherwise it adds sipManagerListener and waits. A new 200 registration result reposts the call
 * message, while any other result or a close runs clean(), which drops the pending URI and removes
 * the listener. The static helpers copy call or SMS action data from a launch intent onto a target
 * intent, skipping launches from recent history.
 */
package com.dalromex.easicall.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.sip.SipContactsSynchronizationManager;
import com.dalromex.easicall.sip.SipServersManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

public class NativeActionInterceptHelper {
	public static final String KEY_SMS_BODY = "sms_body";
	/**
	 * The first message tries the call directly; the second is posted once registration is known
	 * to have succeeded.
	 */
	private static final int MSG_MAKE_INTERCEPTED_CALL = 7;
	private static final int MSG_MAKE_INTERCEPTED_CALL_AFTER_REGISTER = 8;
	public static final String[] CALL_INTERCEPT_ACTIONS = {
			"android.intent.action.CALL_PRIVILEGED",
			"android.intent.action.CALL_DIAL" };
	public static final String[] SMS_INTERCEPT_ACTIONS = { Intent.ACTION_SENDTO,
			Intent.ACTION_SEND };
	private Context mContext;
	/**
	 * Holds only one pending target, so a second intercept before the first is handled overwrites
	 * it.
	 */
	private String mCallInterceptUri;
	/**
	 * A Handler built with no Looper binds to the constructing thread's Looper, so this helper
	 * must be created on a thread that has one, usually the main thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Registration is checked again here, and clean() runs after the try whatever happens,
			// so the listener is removed and the URI dropped whether the call was made, skipped or
			// threw.
			case MSG_MAKE_INTERCEPTED_CALL_AFTER_REGISTER:
				try {
					String number = mCallInterceptUri;
					Log.d("NativeActionInterceptHelper making call after registration: "
							+ number);
					if (number != null) {
						if (VippieApplication.getSipManager().isRegistered()) {
							makeInterceptedCall(number);
						}
					}
				} catch (Exception e) {
					Log.w("NativeActionInterceptHelper Error while handling call interception: "
							+ e, e);
				}
				clean();
				break;
			// If not registered, the URI is kept and the listener is added, so a later
			// registration result can finish the call; only an exception clears the state here.
			case MSG_MAKE_INTERCEPTED_CALL:
				try {
					String number = mCallInterceptUri;
					Log.d("NativeActionInterceptHelper making call registration: "
							+ number);
					if (number != null) {
						if (VippieApplication.getSipManager().isRegistered()) {
							makeInterceptedCall(number);
						} else {
							waitUntilRegistered();
						}
					}
				} catch (Exception e) {
					Log.w("NativeActionInterceptHelper Error while handling call interception: "
							+ e);
					clean();
				}
				break;
			}
		}

	};

	public NativeActionInterceptHelper(Context context) {
		mContext = context;
	}

	private void scheduleInterceptedCallMake() {
		handler.sendEmptyMessage(MSG_MAKE_INTERCEPTED_CALL);
	}

	private void scheduleInterceptedCallMakeAfterRegistration() {
		handler.sendEmptyMessage(MSG_MAKE_INTERCEPTED_CALL_AFTER_REGISTER);
	}

	private void clean() {
		mCallInterceptUri = null;
		unregisterSipManagerListener();
	}

	private void waitUntilRegistered() {
		Log.d("NativeActionInterceptHelper waiting until register");
		// The listener is added before registration is checked again, so a registration that
		// completes between the handler's check and this one still leads to the call.
		registerSipManagerListener();
		if (VippieApplication.getSipManager().isRegistered()) {
			scheduleInterceptedCallMakeAfterRegistration();
		}
	}

	private void registerSipManagerListener() {
		VippieApplication.getSipManager().registerListener(sipManagerListener);
	}

	private void unregisterSipManagerListener() {
		VippieApplication.getSipManager()
				.unregisterListener(sipManagerListener);
	}

	private ISipManager.SipManagerListener sipManagerListener = new ISipManager.SipManagerListener() {

		@Override
		public void onRegistrationStarted(ISipManager sipManager) {
			// nothing to do
		}

		@Override
		public void onRegistrationResult(ISipManager sipManager, int code,
				int oldCode, String[] accountUsernamesChanged) {
			// 200 is the SIP OK status
			if (code == 200 && oldCode != 200) {
				scheduleInterceptedCallMakeAfterRegistration();
			} else {
				Log.d("NativeActionInterceptHelper registration failed, intercepted call cancelled");
				clean();
			}
		}

		@Override
		public void onReady(ISipManager sipManger) {
			// nothing to do
		}

		@Override
		public void onOpen(ISipManager sipManager) {
			// nothing to do
		}

		@Override
		public void onClose(ISipManager sipManager) {
			Log.d("NativeActionInterceptHelper registration failed, intercepted call cancelled");
			clean();
		}

	};

	/**
	 * Prepares the number as in contact sync, then routes it by membership: numbers scsmgr knows
	 * go through makeVippieCall, all others through makeGsmCall.
	 */
	private void makeInterceptedCall(String number) {
		String normalizedNumber = VippieApplication.normalizeNumber(number);
		String preparedNumber = SipContactsSynchronizationManager
				.prepareNumber(normalizedNumber);
		Log.i(String.format(
				"NativeActionInterceptHelper call %s normalized:%s prepared:%s",
				number, normalizedNumber, preparedNumber));
		SipContactsSynchronizationManager scsmgr = VippieApplication
				.getSipManager().getSipContactsSynchronizationManager();
		if (scsmgr.isVippieNumber(preparedNumber)) {
			makeVippieCall(preparedNumber);
		} else {
			makeGsmCall(preparedNumber);
		}
	}

	private void makeGsmCall(String preparedNumber) {
		SipUri sipuri = SipUri.create("int" + preparedNumber, "",
				preparedNumber, "");
		VippieApplication.makeGsmCall(mContext, sipuri);
	}

	private void makeVippieCall(String preparedNumber) {
		SipContactsSynchronizationManager scsmgr = VippieApplication
				.getSipManager().getSipContactsSynchronizationManager();
		// The call URI uses the login mapped to this number and the server SipServersManager
		// assigns to that login.
		String login = scsmgr.getVippieLoginForNumber(preparedNumber);
		SipUri sipuri = SipUri.create(login,
				SipServersManager.getServerForLogin(login), preparedNumber, "");
		VippieApplication.makeCall(mContext, sipuri, true);
	}

	public void handleCallInterceptFromIntentIfProvided(Intent intent) {
		String action = intent.getAction();
		Uri uri = intent.getData();
		if (isCallInterceptAction(action) && uri != null) {
			// Percent escapes are decoded first, so data such as tel:%2B4412 arrives as tel:+4412.
			String uriStr = Uri.decode(uri.toString());
			handleCallIntercept(uriStr);
		}
	}

	private void handleCallIntercept(String uri) {
		mCallInterceptUri = uri;
		scheduleInterceptedCallMake();
	}

	/**
	 * A null action or one not in CALL_INTERCEPT_ACTIONS gives false.
	 */
	public static boolean isCallInterceptAction(String action) {
		if (action != null) {
			for (String a : CALL_INTERCEPT_ACTIONS) {
				if (a.equals(action)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isSmsInterceptAction(String action) {
		if (action != null) {
			for (String a : SMS_INTERCEPT_ACTIONS) {
				if (a.equals(action)) {
					return true;
				}
			}
		}
		return false;
	}

	public static void extractDataFromStartIntent(Intent startIntent,
			Intent targetIntent) {
		String action = startIntent.getAction();
		// Launches from recent history are skipped, so an old call or SMS action is not replayed
		// when the app is reopened that way.
		if (!isStartedFromHistory(startIntent)) {
			if (isCallInterceptAction(action)) {
				// if action is one from intercepting list and uri is set
				// store it for later usage
				Uri uri = startIntent.getData();
				Log.d(String.format("Start intent Action: %s uri: %s", action,
						uri != null ? uri.toString() : null));
				// Action and data are copied only together, and only when a URI is present.
				if (uri != null) {
					targetIntent.setAction(action);
					targetIntent.setData(uri);
				}
			}
			if (isSmsInterceptAction(action)) {
				Uri uri = startIntent.getData();
				String smsBody = startIntent
						.getStringExtra(NativeActionInterceptHelper.KEY_SMS_BODY);
				Log.d(String.format("Start intent Action: %s uri: %s body: %b",
						action, uri != null ? uri.toString() : null,
						smsBody != null));
				if (uri != null) {
					targetIntent.setAction(action);
					targetIntent.setData(uri);
					// The SMS body extra is copied only when there is also a URI.
					if (smsBody != null) {
						targetIntent.putExtra(
								NativeActionInterceptHelper.KEY_SMS_BODY,
								smsBody);
					}
				}
			}
		}
	}

	private static boolean isStartedFromHistory(Intent startIntent) {
		return (startIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
	}
}
