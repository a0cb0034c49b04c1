/*
 * Keeps a shared list of login-prefix to SIP server host entries and uses it to pick the server
 * for the stored user, loading the list from a web endpoint or from a cached app-private file.
 * init either reloads the cached file or counts calls and, when the list is empty or the count
 * passes 10, starts a background thread that downloads, parses and caches the list. A successful
 * download runs checkServerAfterUpdate on that thread, which looks up the user's server by longest
 * prefix and, if it differs from the stored setting, saves it and re-registers. The list is
 * static, so every instance shares it, and each access locks on the list itself.
 */
package com.dalromex.easicall.sip;

import android.content.Context;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.http.FastPostHttp;
import com.dalromex.easicall.http.IResultSetter;
import com.dalromex.easicall.http.ThreadWithResult;
import com.dalromex.easicall.settings.SettingsEditor;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SipServersManager
{
	private static final String serversLink = "https://servers.voip.example/balancing.ashx";
	/**
	 * Name of the app-private cache file, which is written only after a response parsed without
	 * error.
	 */
	private static final String serversFile = "vservlist";
	public static final String GSM_CALL_PREFIX = "int";
	public static final String GSM_CALL_SERVER = "gsm.voip.example";
	private Context mContext;
	/**
	 * Shared by all instances and emptied and refilled whole by parseServersResponseAndPut; every
	 * access synchronizes on this list.
	 */
	private static ArrayList<Server> mServers = new ArrayList<>();
	

	
	/**
	 * Counts init calls since the last successful download; checkServerAfterUpdate resets it to 0.
	 */
	private int mServersCounter = 0;
	/**
	 * Written from the update thread through the result setter.
	 */
	private Boolean mServersThreadResult;
	
	public SipServersManager(Context context)
	{
		mContext = context;
		
		mServersCounter = 0;
	}
	
	/**
	 * Returns 0 on both paths. With the flag set no request is made and only the cache file is
	 * parsed; a missing file yields "", which fails in the JSONObject constructor before the list
	 * is cleared, so the current list stays as it was.
	 */
	public int init(Boolean isTriggeredFromPushNotification)
	{
		Log.i("SipServersManager called init(), serverCounter: " + mServersCounter);
		if (isTriggeredFromPushNotification) {
			
			String fakeResponse = readJsonFromFile();
			try {
				
				parseServersResponseAndPut(fakeResponse);
			} catch (JSONException e) {
				
				Log.e("SipServersManager: problem parsing servers for push", e);
			}
		}
		else
		{
			doServersCheckIfNeeded();
		}
		
		return 0;
	}
	
	/**
	 * Synchronized so that concurrent init calls each count. Example: with a filled list, the 11th
	 * call since the last reset gives a counter of 11 > 10 and starts a download. A failed
	 * download does not reset the counter, so every later call starts a new thread until one
	 * succeeds.
	 */
	private synchronized void doServersCheckIfNeeded()
	{
		mServersCounter++;
		
		if (mServers.size() == 0 || mServersCounter > 10 || mServersCounter == 0)
			handleServersCheck();
	}
	
	/**
	 * Returns at once; the request and the callback below both run on the new thread, not the
	 * caller's.
	 */
	private void handleServersCheck()
	{
		IResultSetter resultSetter = new IResultSetter()
		{
			@Override
			public void setResult(Boolean result)
			{
				mServersThreadResult = result;			
				if (mServersThreadResult)
				{
					// Only a successful download leads to the server comparison and reset of the
					// counter.
					checkServerAfterUpdate();
				}
			}
		};

		Log.d("SipServersManager: thread start");
		ServersUpdateThread thread = new ServersUpdateThread();
		thread.setResultSetter(resultSetter);
		thread.start();
	}
	
	/**
	 * An empty lookup result (updates disabled, no user name or no matching prefix) leaves the
	 * settings untouched. Re-registration happens only when the looked-up host differs from the
	 * stored one.
	 */
	private synchronized void checkServerAfterUpdate()
	{
		Log.d("SipServersManager: check for server change");
		Settings settings = VippieApplication.getSettings();
		SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
		String actualServer = settings.getSipServer();
		String checkedServer = getServerForLogin(settings.getUserName());
		Log.d("SipServersManager: server old: " + actualServer + "new: " + checkedServer);
		
		if (!checkedServer.equals("")) {
			if (!actualServer.equals(checkedServer)) {
				Log.d("SipServersManager: server changed, will reregister, old: " + actualServer + "new: "
						+ checkedServer);
				// The new host is committed before unregister and register, so it is already
				// stored when re-registration starts.
				settingsEditor.get("settings_key_sip_server").setValue(checkedServer);
				settingsEditor.commit();
				VippieApplication.unregister();
				VippieApplication.register();
			}
		}

		// Reset even when nothing changed, so the next ten init calls reuse the current list.
		mServersCounter = 0;
		
	}
	
	/**
	 * Returns the server name of the entry whose prefix is the longest start of the login, or ""
	 * when server update is disabled, for a null or empty login or no match. Example: login
	 * "4412345" with prefixes "4" and "44" picks "44". On equal lengths the earlier entry wins, and
	 * an empty prefix never matches.
	 */
	public static String getServerForLogin(String login)
	{
		
	    Settings settings = VippieApplication.getSettings();
		if(settings.isServerUpdateDisabled()) return "";
		{
			Server server = null;
			int size = 0;

			if (login != null && login.length() > 0) {
				// the server with the longest matching prefix wins
				synchronized (mServers) {
					for (int i = 0; i < mServers.size(); i++) {
						if (login.startsWith(mServers.get(i).getPrefix())
								&& size < mServers.get(i).getPrefix().length()) {
							server = mServers.get(i);
							size = mServers.get(i).getPrefix().length();
						}
					}
				}

				if (server != null) {
					return server.getDns();
				}
			}

			return "";
		}
	}
	
	/**
	 * Runs on the update thread. Returns false on any request exception or JSON error. A response
	 * under 10 characters is replaced by the cached file content, which is then parsed and written
	 * back on success.
	 */
	private boolean getServersRequest()
	{
		boolean retVal = true;
		Log.i("SipServersManager: reading servers from webserver");
		String response = null;
		FastPostHttp http = new FastPostHttp();
		try {
			
			response = http.request(null, serversLink);
			Log.d("response: " + response);
		} catch (Exception e) {
			
			Log.e(e);
			retVal = false;
			return retVal;
		}
		
		// fall back to the cached list when the response is too short to be valid
		if (response.length() < 10) {
			
			response = readJsonFromFile();
		}
		
		try {
			parseServersResponseAndPut(response);
		}catch (JSONException e) {
			
			e.printStackTrace();
			
			retVal =  false;
			return retVal;
		}
		
		// Reached only after parsing succeeded, so the cache never receives a response that failed
		// to parse.
		saveJsonToFile(response);
		
		Log.i("SipServersManager: reading servers from webserver done");
		
		retVal = true;
		
		return retVal;
		
	}
	
	/**
	 * Expects an object with a "servers" array whose entries have "prefix" and "dns" strings. The
	 * clear and refill happen under the list lock, so getServerForLogin never reads a half-built
	 * list; an entry missing a key throws after the clear and leaves only the earlier entries.
	 */
	private void parseServersResponseAndPut(String response) throws JSONException
	{
		JSONObject jsonObject = new JSONObject(response);
		JSONArray jsonArray = jsonObject.getJSONArray("servers");
		
		synchronized (mServers) {
			mServers.clear();
			
			for (int i = 0; i < jsonArray.length(); i++)
			{
				String prefix = jsonArray.getJSONObject(i).getString("prefix");
				String dns = jsonArray.getJSONObject(i).getString("dns");
				mServers.add(new Server(prefix  , dns));
			}
		}
	}
	
	/**
	 * Overwrites the cache file with the string's bytes in the platform default charset; errors
	 * are only printed, and the return value is always 0.
	 */
	private int saveJsonToFile(String json)
	{
		try
		{
			FileOutputStream outputStream = mContext.openFileOutput(serversFile, Context.MODE_PRIVATE);
			try {
				outputStream.write(json.getBytes());
			} finally {
				outputStream.close();
			}
		} 
		catch (FileNotFoundException e) 
		{
			
			e.printStackTrace();
		} 
		catch (IOException e)
		{
		
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Returns the whole file as one string, or "" when the file is missing or reading fails.
	 */
	private String readJsonFromFile()
	{
		String result = "";
		FileInputStream inputStream;
		
		try 
		{
			inputStream = mContext.openFileInput(serversFile);
			InputStreamReader streamReader = new InputStreamReader(inputStream);
			
			char[] buffer = new char[inputStream.available()];
			streamReader.read(buffer);
			
			result = new String(buffer);
			
			streamReader.close();
			inputStream.close();
		} 
		catch (FileNotFoundException e) 
		{
			
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * An empty list makes the next non-push init call start a download, since
	 * doServersCheckIfNeeded checks for size 0.
	 */
	public void clearServersList()
	{
		synchronized (mServers) {
			mServers.clear();
		}
		
	}
	
	/**
	 * Moves getServersRequest off the caller's thread and hands its boolean to the result setter
	 * given via setResultSetter.
	 */
	private class ServersUpdateThread extends ThreadWithResult
	{
		@Override
		public void run()
		{			
			Boolean result = getServersRequest();
			setter.setResult(result);
		}
	}
	
	/**
	 * One list entry: a login prefix and the host returned for logins starting with it.
	 */
	private class Server
	{
		private String prefix;
		private String dns;
		
		public Server(String prefix, String dns)
		{
			this.prefix = prefix;
			this.dns = dns;
		}
		
		public String getPrefix()
		{
			return this.prefix;
		}
		
		public void setPrefix(String prefix)
		{
			this.prefix = prefix;
		}
		
		public String getDns()
		{
			return this.dns;
		}
		
		public void setDns(String dns)
		{
			this.dns = dns;
		}
	}
	
}
