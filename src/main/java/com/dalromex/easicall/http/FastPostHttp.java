package com.dalromex.easicall.http;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.settings.SettingsEditor;
import com.jalvatra.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Posts form fields (UTF-8, application/x-www-form-urlencoded; null params = empty body) to a web
 * service and returns the reply body as trimmed text, "" when empty. The HTTP status is not
 * checked: the services put their own status in the body. Network failures are thrown as
 * unchecked exceptions, since callers such as MyProfileManager.setUsername declare none.
 */
public class FastPostHttp {

	private static final int TIMEOUT_MS = 20000;

	public String request(List<NameValuePair> params, String url) {
		return request(params, url, null);
	}

	public String request(List<NameValuePair> params, String url, List<FastPostHttpHeader> headers) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(resolveUrl(url)).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			connection.setRequestProperty("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
			if (headers != null) {
				for (FastPostHttpHeader header : headers) {
					connection.setRequestProperty(header.getName(), header.getValue());
				}
			}
			byte[] body = encode(params == null ? new ArrayList<NameValuePair>() : params).getBytes("UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			return readBody(connection).trim();
		} catch (IOException e) {
			Log.w("FastPostHttp: request to " + url + " failed", e);
			throw new RuntimeException(e);
		}
	}

	static String encode(List<NameValuePair> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	static String readBody(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
		}
		return out.toString("UTF-8");
	}

	/**
	 * The one place where the web server override is applied; every request path calls it. With
	 * the setting KEY_WEB_SERVER_OVERRIDE set (e.g. "http://127.0.0.1:8080"), the URL keeps its
	 * path and query and goes to that scheme, host and port instead. Unset, or with no application
	 * (hence no settings) yet, the URL is returned unchanged.
	 */
	public static String resolveUrl(String url) {
		if (url == null || VippieApplication.getContext() == null) {
			return url;
		}
		String override = VippieApplication.getSettings().getEditor().get(SettingsEditor.KEY_WEB_SERVER_OVERRIDE).getValue();
		int hostStart = url.indexOf("://");
		if (override == null || override.trim().length() == 0 || hostStart < 0) {
			return url;
		}
		override = override.trim();
		int pathStart = url.length();
		for (char c : new char[] { '/', '?', '#' }) {
			int i = url.indexOf(c, hostStart + 3);
			if (i >= 0 && i < pathStart) {
				pathStart = i;
			}
		}
		return (override.endsWith("/") ? override.substring(0, override.length() - 1) : override) + url.substring(pathStart);
	}
}
