/*
 * Checks a license on SIP registration without user input. When the base handler reports no
 * activation, it sends a license request built from a fixed provider name and the device id. If
 * that fails while SIP is registered or registering, it unregisters, ends the active call and
 * shows a toast. mActivationNeeded keeps that outcome for callers of isActivationNeeded.
 */
package com.dalromex.easicall.activation;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.sip.SipCallsManagerStateHolder;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

/** Class to handle activation, base on activation code stored on device code. */
public class SilentCodeActivationHandler extends CodeBaseActivationHandler {

	/**
	 * Static and created with no Looper argument, so it posts to the Looper of the thread that
	 * first loads this class.
	 */
	protected static Handler sHandler = new Handler();
	private final String ACTIVATION_URL = "?f=license&imei=%s&provider=%s&system=Android&id=3&iac=%s";

	private boolean mActivationNeeded;

	/**
	 * Creates Activation handler without usage of user name in url during activation.
	 */
	public SilentCodeActivationHandler() {
		super(false);
	}

	/**
	 * @param useUserName
	 *            if true, user name from settings is added to activation url.
	 */
	public SilentCodeActivationHandler(boolean useUserName) {
		super(useUserName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalromex.easicall.activation.IActivationHandler#isActivated()
	 */
	@Override
	public boolean isActivated() {
		return super.isActivated();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dalromex.easicall.activation.IActivationHandler#activate(com.dalromex.easicall
	 * .activation.IActivationHandler.Action, java.lang.String[])
	 */
	@Override
	public boolean activate(IActivationHandler.Action action, String... params) {

		// Other actions do nothing, and every call returns true whatever the license result.
		if (IActivationHandler.Action.ON_SIP_REGISTRATION.equals(action)) {
			process();
		}
		return true;
	}

	public boolean isActivationNeeded() {
		return mActivationNeeded;
	}

	private void process() {
		if (!isActivated()) {
			if (makeActivation()) {
				mActivationNeeded = false;
			} else {
				try {
					ISipManager sipManager = VippieApplication.getSipManager();
					// A failure while SIP is idle leaves mActivationNeeded unchanged.
					if (sipManager.isRegistered() || sipManager.isRegistering()) {
						// activation failed: drop the registration and end the active call
						mActivationNeeded = true;
						// Unregistering is posted to sHandler's thread, and ending the call waits
						// on a separate thread, so neither blocks this method.
						sHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
                                        sipManager.unregister();
								} catch (ISipManager.SipManagerException e) {
									Log.e(e);
								}
							}
						});
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									ISipCallsManager callsManager = sipManager.getCallManager();
									SipCallsManagerStateHolder sSipCallsManagerStateHolder = new SipCallsManagerStateHolder();
									sSipCallsManagerStateHolder.refresh();
									// Waits for refreshed call state before asking for the active
									// call to end.
									sSipCallsManagerStateHolder.waitUntilStateUpdated();
									callsManager.endCall(sSipCallsManagerStateHolder.getActiveCall());
								} catch (ISipCallsManager.SipCallsManagerException e) {
									Log.e(e);
								}
							}
						});
						t.start();
						Context context = VippieApplication.getContext();
						// The app name fills the placeholder of the toast text.
						String text = String.format(context.getText(R.string.toast_cannot_activate).toString(), context
								.getText(R.string.app_name).toString());
						VippieApplication.showToast(text);
					}
				} catch (Exception e) {
					Log.e(e);
				}
			}
		}
	}

	private boolean makeActivation() {
		String url = getActivationUrl();
		return activationProcess(url);
	}

	private String getActivationUrl() {

		// Falls back to the hardware serial when no device id is available.
		String imei = VippieApplication.getDeviceId_2();
		if (imei == null) {
			imei = android.os.Build.SERIAL;
		}

		String provider_name = "vshop";
		String url = String.format(getPrefixUrl() + ACTIVATION_URL, imei, provider_name,
				calculateSerialNumber(provider_name));

		if (mUseUserName) {
			String userName = VippieApplication.getSettings().getUserName();
			// The user name from settings is added only when the handler was built with
			// useUserName true.
			url += "&login=" + userName;
		}

		return url;
	}

}
