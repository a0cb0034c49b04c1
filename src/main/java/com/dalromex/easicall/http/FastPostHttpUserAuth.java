package com.dalromex.easicall.http;

import android.util.Base64;

import com.dalromex.easicall.VippieApplication;
import com.jalvatra.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * A FastPostHttp that signs each request as the stored user, with an "Authorization: Basic
 * base64(login:password)" header. A header rather than l/p fields, because some of its requests
 * carry their own "p": step two of changing the phone number (spn.ashx) sends the new password.
 */
public class FastPostHttpUserAuth extends FastPostHttp {

	@Override
	public String request(List<NameValuePair> params, String url, List<FastPostHttpHeader> headers) {
		Settings settings = VippieApplication.getSettings();
		String credentials = settings.getUserName() + ":" + settings.getPassword();
		List<FastPostHttpHeader> all = new ArrayList<FastPostHttpHeader>();
		if (headers != null) {
			all.addAll(headers);
		}
		all.add(new FastPostHttpHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP)));
		return super.request(params, url, all);
	}
}
