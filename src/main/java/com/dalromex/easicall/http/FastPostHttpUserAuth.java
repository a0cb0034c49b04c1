package com.dalromex.easicall.http;

import com.dalromex.easicall.VippieApplication;
import com.jalvatra.settings.Settings;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A FastPostHttp that signs each request with the stored user's login and password.
 */
public class FastPostHttpUserAuth extends FastPostHttp {

	@Override
	protected List<NameValuePair> addParameters(List<NameValuePair> params) {
		Settings settings = VippieApplication.getSettings();
		params.add(new BasicNameValuePair("l", settings.getUserName()));
		params.add(new BasicNameValuePair("p", settings.getPassword()));
		return params;
	}
}
