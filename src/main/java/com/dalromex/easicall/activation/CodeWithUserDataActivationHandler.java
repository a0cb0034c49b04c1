/*
 * Activation becomes two requests in a row. activate sends the sip_data query built here, and
 * parseResult stores SipLogin and SipPassword from its JSON answer. It then synchronously requests
 * CodeActivationHandler's licence URL, whose answer takes the inherited check.
 */
package com.dalromex.easicall.activation;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.http.HttpActionResponse;
import com.dalromex.easicall.settings.SettingsEditor;
import com.jalvatra.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CodeActivationHandler that first fetches the SIP account of the code (sip_data: SipLogin,
 * SipPassword) and stores it, then asks for the licence as usual.
 */
public class CodeWithUserDataActivationHandler extends CodeActivationHandler {

	private static final String SIP_DATA_URL = "?f=sip_data&imei=%s&system=Android&id=3&ac=%s&iac=%s";

	@Override
	protected String getActivationUrl() {
		return String.format(getPrefixUrl() + SIP_DATA_URL, mImei, mActivationCode, calculateSerialNumber(mActivationCode));
	}

	@Override
	protected boolean parseResult(String url, HttpActionResponse response) {
		// The licence request made at the end of this method comes back here too; its URL lacks
		// this marker.
		if (!url.contains("?f=sip_data&")) {
			return super.parseResult(url, response);
		}
		if (!HttpActionResponse.Status.OK.equals(response.getStatus())) {
			return false;
		}
		String result = response.getResults()[0];
		// Any other answer must be JSON with both keys, or getString throws and activation fails.
		if ("".equals(result) || "-1".equals(result)) {
			Log.d("CodeWithUserDataActivationHandler: invalid activation code");
			return false;
		}
		try {
			JSONObject sipData = new JSONObject(result);
			SettingsEditor settings = VippieApplication.getSettings().getEditor();
			settings.get(SettingsEditor.KEY_USER_NAME).setValue(sipData.getString("SipLogin"));
			settings.get(SettingsEditor.KEY_PASSWORD).setValue(sipData.getString("SipPassword"));
			settings.commit();
		} catch (JSONException e) {
			Log.e("CodeWithUserDataActivationHandler: bad sip_data", e);
			return false;
		}
		// Runs in sync mode, so this returns the licence outcome. The SIP account is already
		// committed either way.
		return activationProcess(super.getActivationUrl());
	}
}
