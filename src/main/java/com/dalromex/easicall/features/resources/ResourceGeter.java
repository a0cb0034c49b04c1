/*
 * Fetches a localized string resource by key from a web service and delivers it asynchronously.
 * provideStringResource starts a thread that runs doStringResourceGet. That method POSTs the key
 * with an Accept-Language header and extracts the "t" field from the JSON reply. It then hands the
 * result to the IResourceProvider given to setResourceProvider. setResourceProvider must be called
 * first, because the thread calls mProvider without a null check.
 */
package com.dalromex.easicall.features.resources;

import com.dalromex.easicall.http.FastPostHttpHeader;
import com.dalromex.easicall.http.FastPostHttpUserAuth;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceGeter
{
	public static final String PROBLEM_GETING_RESOURCE = "";
	
	private static final String WS_RESOURCE_LINK = "https://sip.provider.example/res.ashx";
	public static final String RESOURCE_KEY_RESPONSE = "t";
	public static final String RESOURCE_KEY_WHO_RECOMENDED = "tf";

	/**
	 * Read on the worker thread, so it must be set before provideStringResource is called.
	 */
	protected IResourceProvider mProvider;

	
	public void setResourceProvider(IResourceProvider provider)
	{
		mProvider = provider;
	}
	
	/**
	 * Retrieve a string resource in a background thread and pass it to the resource provider.
	 * @param key resource key.
	 * @param language language of the requested resource.
	 * */
	public boolean provideStringResource(final String key, final String language )
	{
        Thread fetchThread = new Thread()
		{
			public void run()
			{
				String response = doStringResourceGet(key,language);
				mProvider.onResource(response);
			}   
		};
		
		fetchThread.start();
		
		// Returns as soon as the thread starts; the actual result arrives later through
		// mProvider.onResource.
		return true;
	}
		
	/**
	 * Retrieve resource as a string.
	 * */
	private String doStringResourceGet(String key, String language)
	{
		String response = ResourceGeter.PROBLEM_GETING_RESOURCE;
		
		Log.i("Resource geter: get res for: " + key + " language: " + language);
		
		// Set up arguments
		List<NameValuePair> p = new ArrayList<NameValuePair>(1);

		p.add(new BasicNameValuePair("k", key));
		
		FastPostHttpUserAuth httpPoster = new FastPostHttpUserAuth();
		
		if(p != null)
		{
			try
			{
				// Set language header
				ArrayList<FastPostHttpHeader> headers = new ArrayList<FastPostHttpHeader>(1);
				headers.add(new FastPostHttpHeader("Accept-Language", language));
				
				response = httpPoster.request(p, WS_RESOURCE_LINK, headers);
				Log.d("response: " + response);
			}
			catch (Exception e)
			{
				Log.e(e);
				// On any request exception the PROBLEM_GETING_RESOURCE sentinel goes back to the
				// provider unparsed.
				return response;
			}
		}
		
		// Parse response on key-value pair
		if(response.length() > 3)
		{
			try
			{
				JSONObject js = new JSONObject(response);
				response = js.getString(ResourceGeter.RESOURCE_KEY_RESPONSE);
			}
			catch (JSONException e)
			{
				// If parsing fails, response still holds the raw reply, and that raw text is
				// returned as the resource.
				Log.e("Problem parsing resource response: " , e);
			}
		}
		else
		{
			// Replies of three characters or fewer count as a failure.
			response = ResourceGeter.PROBLEM_GETING_RESOURCE;
		}
		
		return response;
	}	
}
