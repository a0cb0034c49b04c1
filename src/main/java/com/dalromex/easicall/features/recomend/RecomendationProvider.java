/*
 * Checks a recommender given as a user name or phone number, then posts it as type "t" and value
 * "v" to a web service on a new thread. The result goes to the IRecomendationProvider set with
 * setRecomendationProvider. A reply longer than three characters is treated as JSON, and a shorter
 * one as a numeric error code, where 426 means a recommender is already set. Callbacks run on the
 * worker thread, not the main thread.
 */
package com.dalromex.easicall.features.recomend;

import com.dalromex.easicall.http.FastPostHttpUserAuth;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RecomendationProvider
{
	private static final String WS_RECOMENDATION_LINK = "https://sip.example/reco.ashx";	
	private static final int LENGTH_PHONENUNUMBER_MAX = 15;
	private static final int LENGTH_ID_MIN = 6;
	private static final int LENGTH_PHONENUMBER_MIN = 7;
	public static final String RECOMENDER_TYPE_USER_NAME = "un";
	public static final String RECOMENDER_TYPE_PHONE_NUMBER = "pn";
	
	private static final String RECOMENDER_KEY_TYPE = "t";
	private static final String RECOMENDER_KEY_VALUE = "v";

	private static final int RECOMENDER_GET_ERROR = -1;
	private static final int RECOMENDER_SET_ERROR = -2;
	private static final int RECOMENDER_ALREADY_SET = 426;
	
	/**
	 * This listener receives every result; it must be set before any request starts, because the
	 * handlers call it without a null check.
	 */
	protected IRecomendationProvider mProvider; 

	public void setRecomendationProvider(IRecomendationProvider provider)
	{
		mProvider = provider;
	}
	
	public void setRecomenderFromUsername(String userName)
	{
		setRecomender(RECOMENDER_TYPE_USER_NAME, userName);
	}
	
	public void setRecomenderFromPhonenumber(String phoneNumber)
	{
		setRecomender(RECOMENDER_TYPE_PHONE_NUMBER, phoneNumber);
	}
	
	public void getRecomender()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				String result = request(null);
				handleGetResponse(result);
			}
		}.start();
	}
	
	protected void handleGetResponse(String result)
	{
		// Replies of three characters or fewer are ignored; a longer reply must be a JSON object
		// with fields t and v, such as {"t":"pn","v":"12345678"}.
		if (result.length() > 3)
		{
			try
			{
				JSONObject recobject = new JSONObject(result);
				String type = recobject.getString(RECOMENDER_KEY_TYPE);
				String value = recobject.getString(RECOMENDER_KEY_VALUE);
				mProvider.onWhoRecomendsResponse(type, value);
			}
			catch (JSONException e)
			{
				Log.e("Problem parsing recomenderSet response: ", e);
			}
		}
	}
	
	private void setRecomender(String type, String value)
	{
		
		// Invalid input is dropped silently: no request is made and no callback fires.
		if (isSetInputDataCorrect(value, type))
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair(RECOMENDER_KEY_TYPE, type));
			nameValuePairs.add(new BasicNameValuePair(RECOMENDER_KEY_VALUE, value));
			
			new Thread()
			{
				@Override
				public void run()
				{
					// Runs on the new thread, using the pairs and value captured from the
					// enclosing call.
					String result = request(nameValuePairs);
					handleSetResponse(result, value);
				}
			}.start();
		}
	}
	
	private boolean isSetInputDataCorrect(String id, String type)
	{
		boolean isCorrect = false;
		
		// Phone numbers need 7 to 15 characters of any kind, and user names need at least 6
		// characters, all ASCII letters, so "abcdef" passes and "abc12de" fails; any other type is
		// rejected.
		if (RECOMENDER_TYPE_PHONE_NUMBER.equals(type))
		{
			int length = id.length();
			if (LENGTH_PHONENUMBER_MIN <= length && LENGTH_PHONENUNUMBER_MAX >= length)
			{
				isCorrect = true;
			}
		}
		else if (RECOMENDER_TYPE_USER_NAME.equals(type))
		{
			int length = id.length();
			if (LENGTH_ID_MIN <= length && hasOnlyLetters(id))
			{
				isCorrect = true;
			}
		}
		
		return isCorrect;
	}
	
	public boolean hasOnlyLetters(String id){
	     String regex = "^[a-zA-Z]+$";
	     // matches checks the whole string, so a digit or space anywhere fails, and an empty
	     // string fails because + needs at least one letter.
	     return id.matches(regex);
	}

	
	private void handleSetResponse(String result, String value)
	{
		Log.d("RecomendationProvider set response: " + result);
		
		// Replies longer than three characters are success bodies that are only parsed, and no
		// callback is made for them.
		if (result.length() > 3)
		{
			try
			{
				// the response is only checked for valid JSON
				new JSONObject(result);
			}
			catch (JSONException e)
			{
				Log.e("Problem parsing recomenderSet response: ", e);
			}
		}
		else
		{
			// Short replies are error codes; an empty reply from a failed request makes parseInt
			// throw, which is logged here with no callback.
			try
			{
				handleSetError(result, value);
			}
			catch (Exception e)
			{
				Log.e("RecomendationProvider: recomender set, p[roblem parsing response", e);
			}
		}
	}
	
	private void handleSetError(String result, String valueSet)
	{
		// For example, "426" calls onRecomenderAlreadySet with the value just sent, while "-2" or
		// any other number goes unchanged to onRecomenderSetResponse.
		int errorCode = Integer.parseInt(result);
		
		switch (errorCode)
		{
			case RECOMENDER_ALREADY_SET :
				mProvider.onRecomenderAlreadySet(valueSet);
				break;
			
			default :
				mProvider.onRecomenderSetResponse(result);
				break;
		}
	}
	
	private String request(List<NameValuePair> values)
	{
		// Returns "" when values is null or the post throws, so callers get an empty reply rather
		// than an exception.
		String response = "";
		
		if (values != null)
		{
			FastPostHttpUserAuth postUserData = new FastPostHttpUserAuth();
	
			try
			{
				response = postUserData.request(values, WS_RECOMENDATION_LINK);
				Log.d("response: " + response);
			}
			catch (Exception e)
			{
				Log.e(e);
			}
		}
	
		return response;
	}
	
}
