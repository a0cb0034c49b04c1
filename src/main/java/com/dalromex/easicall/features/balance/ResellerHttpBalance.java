package com.dalromex.easicall.features.balance;

import com.dalromex.easicall.http.FastPostHttpUserAuth;
import com.dalromex.easicall.util.VersionManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The balance from the reseller's web server, signed in as the stored user: POST d=<dialer
 * name> to balance.ashx; the reply is the balance ("12.34").
 */
public class ResellerHttpBalance extends AbstractBalanceHandler {

	private static final String URL = VersionManager.RESELLER_WEB_SERVER + "/balance.ashx";

	@Override
	public void check(OnAction action, String... regInfo) {
		requestInBackground(new BalanceRequest() {
			@Override
			public String request() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("d", VersionManager.RESELLER_DIALER_NAME));
				return new FastPostHttpUserAuth().request(params, URL);
			}
		});
	}
}
