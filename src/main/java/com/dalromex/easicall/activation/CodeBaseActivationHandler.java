package com.dalromex.easicall.activation;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.http.HttpAction;
import com.dalromex.easicall.http.HttpActionResponse;
import com.dalromex.easicall.http.HttpRequestAsyncTask;
import com.dalromex.easicall.http.IHttpAction;
import com.dalromex.easicall.settings.SettingsEditor;
import com.dalromex.easicall.util.VersionManager;
import com.jalvatra.util.Log;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Activation against the provider's licence service ("VSL export"): GET requests on a prefix
 * address, each carrying the serial (iac) of this device. The licence holds only when the
 * service answers the serial that calculateSerialNumber("") gives; that answer is stored, and
 * isActivated() checks it again on every call.
 */
public abstract class CodeBaseActivationHandler implements IActivationHandler {

	/**
	 * The secret this device shares with the provider's licence service; the provider puts its own
	 * in its build.
	 */
	private static final String LICENCE_SECRET = "YOUR_LICENCE_SECRET";

	protected String mImei;
	protected boolean mUseUserName;
	private IActivationListener mListener;

	public CodeBaseActivationHandler() {
		this(false);
	}

	public CodeBaseActivationHandler(boolean useUserName) {
		mUseUserName = useUserName;
		mImei = VippieApplication.getDeviceId_2();
		if (mImei == null) {
			mImei = android.os.Build.SERIAL;
		}
	}

	@Override
	public boolean isActivated() {
		return isCorrectCode(VippieApplication.getSettings().getEditor().get(SettingsEditor.KEY_ACTIVATION_CODE_MD5).getValue());
	}

	/**
	 * True for the licence serial of this device.
	 */
	protected boolean isCorrectCode(String code) {
		return code != null && code.length() > 0 && code.equals(calculateSerialNumber(""));
	}

	@Override
	public void setListener(IActivationListener listener) {
		mListener = listener;
	}

	@Override
	public void removeListener() {
		mListener = null;
	}

	@Override
	public void sendReportProblems(Object arg) {
		Log.d("CodeBaseActivationHandler: no problem reports in this variant");
	}

	/**
	 * The address the requests' queries are added to: the stored activation address, else the
	 * build's.
	 */
	protected String getPrefixUrl() {
		String url = VippieApplication.getSettings().getEditor().get(SettingsEditor.KEY_ACTIVATION_PREFIX_URL).getValue();
		return url == null || url.length() == 0 ? VersionManager.ACTIVATION_PREFIX_URL : url;
	}

	protected boolean activationProcess(String url) {
		return activationProcess(url, true);
	}

	/**
	 * Requests the URL and hands the answer to parseResult. In sync mode this waits and returns
	 * the outcome; otherwise it runs in the background, tells the listener the outcome, and
	 * returns true.
	 */
	protected boolean activationProcess(final String url, boolean isSyncMode) {
		if (isSyncMode) {
			return parseResult(url, new ActivationTask(url).runInSyncMode());
		}
		new Thread("activation") {
			@Override
			public void run() {
				boolean activated = parseResult(url, new ActivationTask(url).runInSyncMode());
				IActivationListener listener = mListener;
				if (listener != null) {
					listener.onActivationResult(activated);
				}
			}
		}.start();
		return true;
	}

	/**
	 * The licence answer: activated when it is this device's serial, which is then stored.
	 */
	protected boolean parseResult(String url, HttpActionResponse response) {
		if (!HttpActionResponse.Status.OK.equals(response.getStatus())) {
			Log.w("CodeBaseActivationHandler: no answer from " + getPrefixUrl());
			return false;
		}
		String result = response.getResults()[0];
		if (!isCorrectCode(result)) {
			Log.d("CodeBaseActivationHandler: licence refused");
			return false;
		}
		SettingsEditor settings = VippieApplication.getSettings().getEditor();
		settings.get(SettingsEditor.KEY_ACTIVATION_CODE_MD5).setValue(result);
		settings.get(SettingsEditor.KEY_ACTIVATION_TIMESTAMP).setValue(Long.toString(System.currentTimeMillis()));
		settings.commit();
		return true;
	}

	/**
	 * The serial of this device for the name: an HMAC-SHA256 of the device id and the name under
	 * the provider's secret, in hex.
	 */
	protected String calculateSerialNumber(String name) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(LICENCE_SECRET.getBytes("UTF-8")),
					"HmacSHA256"));
			byte[] digest = mac.doFinal((mImei + "|" + name).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static class ActivationTask extends HttpRequestAsyncTask {
		private final String mUrl;

		ActivationTask(String url) {
			mUrl = url;
		}

		@Override
		public IHttpAction getAction() {
			IHttpAction action = HttpAction.COMMON_GET;
			action.setUrl(mUrl);
			return action;
		}

		@Override
		public void onResponseResult(HttpActionResponse response) {
		}
	}
}
