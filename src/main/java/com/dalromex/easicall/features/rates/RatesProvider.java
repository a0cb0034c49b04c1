/*
 * Fetches call and SMS rates for a country code from a web service and hands them to a listener.
 * provideCountryRates starts a worker thread that posts the code, parses the JSON reply into
 * RateEntries and calls IRatesProvider.onRates on that same worker thread. For that reason
 * setRatesProvider must be called before any request. When no reply arrives, a toast is also
 * queued through a Handler, and the listener still gets empty lists.
 */
package com.dalromex.easicall.features.rates;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.http.FastPostHttp;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatesProvider {

	private static final String RATES_WS_LINK = "https://sip.provider.example/rates.ashx";
	
	private static final int MESSAGE_CHECK_RATE = 0;
	
	private static final String JSON_CALL_RATES = "cr";
	private static final String JSON_SMS_RATES = "sr";
	private static final String JSON_DESCRIPTION = "d";
	private static final String JSON_RATE = "r";
		
	private Context mContext;
	private IRatesProvider mProvider;
	/**
	 * Created with the provider, so it binds to the looper of the thread that constructs
	 * RatesProvider; the toast is posted through it rather than shown from the worker thread.
	 */
	private Handler mHandler = new Handler() {

	};
	
	public RatesProvider(Context context) {
		this.mContext = context;
	}
	
	public void setRatesProvider(IRatesProvider provider) {
		this.mProvider = provider;
	}
	
	public void provideCountryRates(final String countryCode) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				String response = handleRateCheck(countryCode);
				handleResponse(response);
			}
		};
		thread.start();
	}
	
	/**
	 * Sends the country code as the single form field "cc"; returns null if the request throws.
	 */
	private String handleRateCheck(String countryCode) {
		String response = null; 
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		VippieApplication.getSettings();
		nameValuePairs.add(new BasicNameValuePair("cc", countryCode));
		FastPostHttp httpSender = new FastPostHttp();
		try {
			response = httpSender.request(nameValuePairs, RATES_WS_LINK);
		} catch (Exception e) {
			Log.e("Error setting voicemail attachmend send email ", e);
		}
		return response;
	}
	
	private void handleResponse(String response) {
		Log.d("RatesActivity: ws response: " + response);
		RateEntries rateEntries = new RateEntries();
		if (response != null) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				// Both arrays are optional. Each element needs string fields "d" and "r", or a
				// JSONException ends parsing and keeps only the entries added before it.
				if (jsonObject.has(JSON_CALL_RATES)) {
					JSONArray jsonArrayCallRates = jsonObject.getJSONArray(JSON_CALL_RATES);
					for (int i = 0; i < jsonArrayCallRates.length(); i++) {
						JSONObject temp = jsonArrayCallRates.getJSONObject(i);
						rateEntries.addCallRateEntry(new RateEntry(temp.getString(JSON_DESCRIPTION), temp.getString(JSON_RATE)));
					}

				}

				if (jsonObject.has(JSON_SMS_RATES)) {
					JSONArray jsonArraySmsRates = jsonObject.getJSONArray(JSON_SMS_RATES);
					for (int i = 0; i < jsonArraySmsRates.length(); i++) {
						JSONObject temp = jsonArraySmsRates.getJSONObject(i);
						rateEntries.addSmsRateEntry(new RateEntry(temp.getString(JSON_DESCRIPTION), temp.getString(JSON_RATE)));
					}
				}
			} catch (JSONException e) {
				Log.e("RatesActivity: error parsing json from response" + e);
			}
		} else {
			mHandler.post(new Runnable() {
				public void run() {
					Toast toast = Toast.makeText(mContext,
							mContext.getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG);
					toast.show();
				}
			});
		}
		// Runs on the worker thread and is reached on every path: after parsing, after a parse
		// error, or once the error toast has been queued.
		mProvider.onRates(rateEntries);
	}
}
