package com.dalromex.easicall.features.checkrate;

import com.dalromex.easicall.http.FastPostHttp;
import com.dalromex.easicall.util.VersionManager;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Checks a rate over the web: POST l, p, n (the number) to the check-rate address; the reply is
 * JSON {"p":"<matched prefix>","d":"<destination>","r":"<call rate>","s":"<SMS rate>",
 * "t":"<minutes the balance buys>"}, with an empty "r" for a number without a rate. Any other
 * reply, or a failure, is an error.
 */
public class HttpCheckRate extends AbstractCheckRateHandler {

	protected String getUrl() {
		return VersionManager.CHECK_RATE_URL;
	}

	protected FastPostHttp getHttp() {
		return new FastPostHttp();
	}

	@Override
	public void check(final String user, final String pass, final String prefix) throws Exception {
		new Thread("checkrate") {
			@Override
			public void run() {
				RateInfo info = null;
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("l", user));
					params.add(new BasicNameValuePair("p", pass));
					params.add(new BasicNameValuePair("n", prefix));
					info = parse(prefix, getHttp().request(params, getUrl()));
				} catch (Exception e) {
					Log.w("HttpCheckRate: no rate for " + prefix + ": " + e);
				}
				onResult(info);
			}
		}.start();
	}

	/**
	 * The rate in the reply, keyed by the number that was checked (so callers find it under the
	 * number they asked for).
	 */
	static RateInfo parse(String number, String reply) throws Exception {
		JSONObject json = new JSONObject(reply);
		RateInfo info = new RateInfo();
		info.mPrefix = number;
		info.mDestination = json.optString("d");
		info.mRate = json.optString("r");
		info.mSmsRate = json.optString("s");
		info.mDuration = json.optString("t");
		return info;
	}
}
