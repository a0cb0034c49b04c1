package com.dalromex.easicall.activation;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.settings.SettingsEditor;

/**
 * Activation with a code the user enters on the activation page (params[0]): a licence request
 * carrying the code; the code is kept once the licence holds.
 */
public class CodeActivationHandler extends CodeBaseActivationHandler {

	private static final String LICENSE_URL = "?f=license&imei=%s&system=Android&id=3&ac=%s&iac=%s";

	protected String mActivationCode = "";

	@Override
	public boolean activate(IActivationHandler.Action action, String... params) {
		if (IActivationHandler.Action.ACTIVATION_PAGE.equals(action)) {
			mActivationCode = params.length > 0 && params[0] != null ? params[0] : "";
			if (!activationProcess(getActivationUrl())) {
				return false;
			}
			SettingsEditor settings = VippieApplication.getSettings().getEditor();
			settings.get(SettingsEditor.KEY_ACTIVATION_CODE).setValue(mActivationCode);
			settings.commit();
			return true;
		}
		return isActivated();
	}

	protected String getActivationUrl() {
		return String.format(getPrefixUrl() + LICENSE_URL, mImei, mActivationCode, calculateSerialNumber(mActivationCode));
	}
}
