/*
 * Posts the stored login and password to the configured address on a background thread, reads the
 * balance field of the JSON reply and passes it to onBalanceText.
 */
package com.dalromex.easicall.features.balance;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.http.FastPostHttp;
import com.dalromex.easicall.settings.SettingsEditor;
import com.jalvatra.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The balance from a billing API at the address in settings_key_balance_url: POST login,
 * password; the reply is JSON {"balance":12.34}.
 */
public class PortaBalance extends AbstractBalanceHandler {

	@Override
	public void check(OnAction action, String... regInfo) {
		final String url = VippieApplication.getSettings().getEditor().get(SettingsEditor.KEY_BALANCE_URL).getValue();
		// No address, or the text "null", means an immediate error for the listeners and no
		// request.
		if (url == null || url.length() == 0 || "null".equals(url)) {
			onBalanceText(null);
			return;
		}
		requestInBackground(new BalanceRequest() {
			@Override
			public String request() throws Exception {
				Settings s = VippieApplication.getSettings();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("login", s.getUserName()));
				params.add(new BasicNameValuePair("password", s.getPassword()));
				// A numeric field 12.34 comes back as "12.34"; a missing field or a non-JSON reply
				// throws, which requestInBackground logs and reports as an error.
				return new JSONObject(new FastPostHttp().request(params, url)).getString("balance");
			}
		});
	}
}
