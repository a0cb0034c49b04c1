/*
 * Posts the stored login and password as l and p to the configured address on a background thread,
 * and hands the whole reply to onBalanceText, which keeps its first number.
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

/**
 * The balance from the address in the setting settings_key_balance_url (set by activation):
 * POST l, p; the reply is the balance ("12.34").
 */
public class HttpBalance extends AbstractBalanceHandler {

	@Override
	public void check(OnAction action, String... regInfo) {
		final String url = VippieApplication.getSettings().getEditor().get(SettingsEditor.KEY_BALANCE_URL).getValue();
		// An unset address, or the text "null", reports an error to the listeners without making
		// any request.
		if (url == null || url.length() == 0 || "null".equals(url)) {
			onBalanceText(null);
			return;
		}
		requestInBackground(new BalanceRequest() {
			@Override
			public String request() {
				Settings s = VippieApplication.getSettings();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("l", s.getUserName()));
				params.add(new BasicNameValuePair("p", s.getPassword()));
				// A reply of "12,34" would be kept as "12.34".
				return new FastPostHttp().request(params, url);
			}
		});
	}
}
