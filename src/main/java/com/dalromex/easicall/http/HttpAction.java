/*
 * Each constant opens its own HttpURLConnection through open, which sets the timeouts, the user
 * agent and the optional Authorization header. Every outcome is turned into an HttpActionResponse
 * rather than thrown. setUrl and setRequestBody must be called before perform. Each enum constant
 * exists only once, so those values are shared by every caller of that constant, and the last
 * value set wins.
 */
package com.dalromex.easicall.http;

import com.jalvatra.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The web requests that run through HttpRequestAsyncTask.
 */
public enum HttpAction implements IHttpAction {

	/**
	 * GETs the URL; the reply body is the one result.
	 */
	COMMON_GET {
		@Override
		public HttpActionResponse perform(String server, String authorization) {
			try {
				// Only mUrl is used here; the server argument is ignored. resolveUrl applies the
				// web server override to this request too.
				HttpURLConnection connection = open(FastPostHttp.resolveUrl(mUrl), authorization);
				String body = FastPostHttp.readBody(connection);
				// Any status other than 200, such as 201, is an ERROR. The body is still kept, so
				// the caller sees the server's text.
				return connection.getResponseCode() == HttpURLConnection.HTTP_OK
						? new HttpActionResponse(HttpActionResponse.Status.OK, body)
						: new HttpActionResponse(HttpActionResponse.Status.ERROR, body);
			} catch (Exception e) {
				Log.w("HttpAction.COMMON_GET failed", e);
				// Network or URL failures give an ERROR with no body.
				return new HttpActionResponse(HttpActionResponse.Status.ERROR);
			}
		}
	},

	/**
	 * Logs in with the user name and password of the request body; the results are the account's
	 * SIP login and password.
	 */
	RegisterLoginPass {
		@Override
		public HttpActionResponse perform(String server, String authorization) {
			try {
				HttpURLConnection connection = open(FastPostHttp.resolveUrl(server + "/api/RegisterLoginPass"), authorization);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// mBody must hold the login at index 0 and the password at index 1. A shorter
				// array throws here and ends as ERROR.
				params.add(new BasicNameValuePair("login", mBody[0]));
				params.add(new BasicNameValuePair("password", mBody[1]));
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.getOutputStream().write(FastPostHttp.encode(params).getBytes("UTF-8"));
				int code = connection.getResponseCode();
				String body = FastPostHttp.readBody(connection);
				// 401 and 403 count as a failed login. Other codes reach the JSON parse, and if
				// the body is not JSON with "l" and "p" the parse throws and the call ends as
				// ERROR.
				if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
					return new HttpActionResponse(HttpActionResponse.Status.VERIFICATION_FAIL);
				}
				JSONObject json = new JSONObject(body);
				// getString throws when "l" or "p" is missing, so an OK result always carries
				// both.
				return new HttpActionResponse(HttpActionResponse.Status.OK, json.getString("l"), json.getString("p"));
			} catch (Exception e) {
				Log.w("HttpAction.RegisterLoginPass failed", e);
				return new HttpActionResponse(HttpActionResponse.Status.ERROR);
			}
		}
	};

	protected String mUrl;
	protected String[] mBody;

	@Override
	public void setUrl(String url) {
		mUrl = url;
	}

	@Override
	public void setRequestBody(String[] body) {
		mBody = body;
	}

	/**
	 * Only opens and configures the connection. The method stays GET unless the caller changes it
	 * before writing, as RegisterLoginPass does.
	 */
	static HttpURLConnection open(String url, String authorization) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);
		connection.setRequestProperty("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
		if (authorization != null) {
			connection.setRequestProperty("Authorization", authorization);
		}
		return connection;
	}
}
