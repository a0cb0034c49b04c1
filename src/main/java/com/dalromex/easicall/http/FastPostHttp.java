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
 * Posts form fields to a web service and returns the reply body as text. Failures are thrown as
 * unchecked exceptions.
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
			byte[] body = encode(addParameters(params == null ? new ArrayList<NameValuePair>() : new ArrayList<NameValuePair>(params))).getBytes("UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			return readBody(connection).trim();
		} catch (IOException e) {
			Log.w("FastPostHttp: request to " + url + " failed", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lets subclasses add their own fields to every request.
	 */
	protected List<NameValuePair> addParameters(List<NameValuePair> params) {
		return params;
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
	 * With the web server override setting set (e.g. "http://127.0.0.1:8080"), the URL keeps its
	 * path and query and goes to that scheme, host and port instead.
	 */
	public static String resolveUrl(String url) {
		String override = VippieApplication.getSettings().getEditor().get(SettingsEditor.KEY_WEB_SERVER_OVERRIDE).getValue();
		if (url == null || override == null || override.length() == 0) {
			return url;
		}
		int hostStart = url.indexOf("://");
		int pathStart = hostStart < 0 ? -1 : url.indexOf('/', hostStart + 3);
		String path = pathStart < 0 ? "" : url.substring(pathStart);
		return (override.endsWith("/") ? override.substring(0, override.length() - 1) : override) + path;
	}
}
