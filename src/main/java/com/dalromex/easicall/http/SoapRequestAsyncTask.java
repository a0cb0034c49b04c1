/*
 * Sends a SoapAction's envelope by HTTP POST on a background thread and gives the status and reply
 * text back on the main thread. onPreExecute may open an indeterminate progress dialog.
 * doInBackground calls send with the action that getRequest returns. onPostExecute closes the
 * dialog and then calls onResponseResult. The static send can also be called directly; it never
 * throws, and it turns any failure into status -1 with an empty reply.
 */
package com.dalromex.easicall.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jalvatra.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the SoapAction of getRequest() off the main thread and hands the reply to
 * onResponseResult on the main thread, with an optional progress dialog meanwhile.
 */
public abstract class SoapRequestAsyncTask extends AsyncTask<Void, Void, SoapActionResponse> {

	private final Context mContext;
	private final boolean mShowProgressDialog;
	/**
	 * Set only in onPreExecute; it stays null when no dialog was asked for or when showing one
	 * threw.
	 */
	private ProgressDialog mProgressDialog;

	public SoapRequestAsyncTask(Context context, boolean showProgressDialog) {
		mContext = context;
		mShowProgressDialog = showProgressDialog;
	}

	public abstract SoapAction getRequest();

	public abstract void onResponseResult(SoapActionResponse response);

	@Override
	protected void onPreExecute() {
		if (mShowProgressDialog) {
			try {
				// If showing the dialog throws, the exception is logged and the request still goes
				// ahead without a dialog.
				mProgressDialog = ProgressDialog.show(mContext, null, "", true);
			} catch (RuntimeException e) {
				Log.w("SoapRequestAsyncTask: no progress dialog", e);
			}
		}
	}

	@Override
	protected SoapActionResponse doInBackground(Void... params) {
		return send(getRequest());
	}

	@Override
	protected void onPostExecute(SoapActionResponse response) {
		// The dialog is closed before onResponseResult runs, and an exception from dismiss is only
		// logged, so it cannot keep the callback from running.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			try {
				mProgressDialog.dismiss();
			} catch (RuntimeException e) {
				Log.w("SoapRequestAsyncTask: dialog already gone", e);
			}
		}
		onResponseResult(response);
	}

	static SoapActionResponse send(SoapAction action) {
		try {
			// The URL goes through FastPostHttp.resolveUrl before the connection opens. Both
			// timeouts are 20000 ms, so a silent server ends the call after about 20 s in either
			// the connect or the read phase.
			HttpURLConnection connection = (HttpURLConnection) new URL(FastPostHttp.resolveUrl(action.getUrl())).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// SOAP 1.1 expects the SOAPAction header value in double quotes, so the namespace plus
			// operation name is wrapped in them.
			connection.setRequestProperty("SOAPAction", "\"" + action.getSoapAction() + "\"");
			connection.setRequestProperty("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
			OutputStream out = connection.getOutputStream();
			out.write(action.getEnvelope().getBytes("UTF-8"));
			out.close();
			// The status is kept exactly as the server sent it, so a non-200 reply still reaches
			// the callback with its own code; FastPostHttp.readBody reads the body.
			int status = connection.getResponseCode();
			return new SoapActionResponse(status, FastPostHttp.readBody(connection));
		} catch (Exception e) {
			Log.e("SoapRequestAsyncTask: request failed", e);
			// Any exception, from a bad URL to a timeout, ends here as status -1 with an empty
			// body, so callers check getStatus instead of catching.
			return new SoapActionResponse(-1, "");
		}
	}
}
