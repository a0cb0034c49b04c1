/*
 * Replaces the license step of the operator-code activation with a sip_data request that also
 * sends the activation code, and stores the returned SIP login and password. The provider_data
 * step is inherited, and the cached codes and activation time are saved only when the sip_data
 * response parses.
 */
package com.dalromex.easicall.activation;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.http.HttpActionResponse;
import com.dalromex.easicall.settings.SettingsEditor;
import com.jalvatra.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OperatorCodeWithUserDataActivationHandler extends OperatorCodeActivationHandler {

	/**
	 * Arguments are the device id, the provider name, calculateSerialNumber of the provider name
	 * and the activation code.
	 */
	private static final String SIP_USER_DATA_URL = "?f=sip_data&imei=%s&provider=%s&id=3&iac=%s&ac=%s";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dalromex.easicall.activation.OperatorCodeActivationHandler#getSipProvisioningUrl
	 * ()
	 */
	@Override
	protected String getSipProvisioningUrl() {
		return String.format(getPrefixUrl() + SIP_USER_DATA_URL, mImei, mProviderName,
				calculateSerialNumber(mProviderName), mActivationCode);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dalromex.easicall.activation.OperatorCodeActivationHandler#parseResult(java
	 * .lang.String, com.dalromex.easicall.http.HttpActionResponse)
	 */
	@Override
	protected boolean parseResult(String url, HttpActionResponse response) {
		// Unlike the parent, a failed request is neither reported nor retried on another prefix,
		// and any result other than a parsed sip_data or provider_data response returns false.
		boolean activated = false;

		if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
			String result = response.getResults()[0];

			if ("".equals(result) || "-1".equals(result)) {
				// operator code is invalid
				Log.d("OperatorCodeWithUserDataActivationHandler Invalid operator code");
			} else {
				if (url.contains("?f=sip_data&")) {
					// user's data
					try {
						processSipUserData(result);
						Log.d("OperatorCodeWithUserDataActivationHandler Sip user data correctly parsed from server");
						setActivationTime();
						saveCodesToCache();
						return true;
					} catch (JSONException e) {
						Log.e("OperatorCodeWithUserDataActivationHandler Problem with parsing JSON response", e);
					}
				}

				// A sip_data parse failure falls through to this check, which cannot match, so
				// false is returned.
				if (url.contains("?f=provider_data&")) {
					// operator data
					try {
						parseJSONbody(result);
						Log.d("OperatorCodeWithUserDataActivationHandler Sip credential correctly parsed from serwer");
						activated = activationProcess(getSipProvisioningUrl());
					} catch (JSONException e) {
						Log.e("OperatorCodeWithUserDataActivationHandler Problem with parsing JSON response", e);
					}

				}
			}
		} else {
			// error doing http request.
			Log.w("OperatorCodeWithUserDataActivationHandler Problem with connection to server");
		}

		return activated;

	}

	private void processSipUserData(String resultJSON) throws JSONException {

		JSONObject sipData = new JSONObject(resultJSON);
		SettingsEditor settings = VippieApplication.getSettings().getEditor();

		String sip_login = sipData.optString("SipLogin");
		String sip_password = sipData.optString("SipPassword");
		sipData.optString("SipDomain");

		// optString gives the text null for a JSON null value, which is skipped; a missing key
		// yields an empty string, which is stored.
		if (!sip_login.equals("null")) {
			settings.get("settings_key_user_name").setValue(sip_login);
		}
		if (!sip_password.equals("null")) {
			settings.get("settings_key_password").setValue(sip_password);
		}
		settings.commit();

	}

}
