package com.dalromex.easicall.http;

import android.os.AsyncTask;

/**
 * Runs an IHttpAction off the main thread and hands its response to onResponseResult on the main
 * thread; runInSyncMode runs it on the caller's thread instead.
 */
public abstract class HttpRequestAsyncTask extends AsyncTask<Void, Void, HttpActionResponse> {

	public abstract IHttpAction getAction();

	public abstract void onResponseResult(HttpActionResponse response);

	/**
	 * The server for actions without a URL of their own.
	 */
	protected String getServer() {
		return null;
	}

	protected String getAuthorization() {
		return null;
	}

	public HttpActionResponse runInSyncMode() {
		return getAction().perform(getServer(), getAuthorization());
	}

	@Override
	protected HttpActionResponse doInBackground(Void... params) {
		return runInSyncMode();
	}

	@Override
	protected void onPostExecute(HttpActionResponse result) {
		onResponseResult(result);
	}
}
