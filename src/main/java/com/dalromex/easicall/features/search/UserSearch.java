/*
 * Runs a user search against a web service and then fetches avatar thumbnails for the matches.
 * search POSTs the query on a new thread and parses the JSON array into FoundUser objects. It
 * reports that list, or reports an error if the reply is null or empty. Each match that has an
 * avatar file and a login other than -1 is queued as a download message on a looper-backed
 * handler. Each download reschedules a delayed view-update message, and destroy quits that looper.
 */
package com.dalromex.easicall.features.search;

import android.os.Handler;
import android.os.Message;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.http.FastPostHttp;
import com.dalromex.easicall.util.LooperCreator;
import com.dalromex.easicall.util.StringUtils;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSearch
{
	private static final int MESSAGE_DOWNLOAD = 1;
	private static final int MESSAGE_UPDATE = 2;

	private static final int VIEW_UPDATE_DELAY = 1000;
	
	public static final String SEARCH_WS_LINK = "https://sip.provider.example/search.ashx";

	private IUserSearch mUserSearchCallback;

	/**
	 * The handler is bound to the looper from LooperCreator, so downloads run on that looper's
	 * thread, one message at a time in queue order, not on the search thread.
	 */
	private Handler mHandler = new Handler(new LooperCreator().getLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MESSAGE_DOWNLOAD:
				{
					// Downloading thumbnail avatar to sdcard.
					// Thumbnail will be stored in /sdcard/Vippie/avatars/temp folder.
					VippieApplication.getSipManager().getAvatarsManager().getTempThumbnailAvatar((String)msg.obj);
					
					sheduleViewUpdateMessage();

					break;
				}
				case MESSAGE_UPDATE:
				{
					mUserSearchCallback.onUpdateView();
					break;
				}
			}
		}
	};

	public UserSearch(IUserSearch userSearchCallback)
	{
		this.mUserSearchCallback = userSearchCallback;
	}

	public void search(final String text)
	{
		Thread searchThread = new Thread()
		{
			public void run()
			{
				// Stays null if the request throws, which sends control to onError below.
				String response = null;
				// TODO: in case of code refactor - Trim space from text to search.

				List<NameValuePair> p = new ArrayList<NameValuePair>(2);

				p.add(new BasicNameValuePair("q", text));

				FastPostHttp http = new FastPostHttp();

				try
				{
					response = http.request(p, SEARCH_WS_LINK);
				}
				catch (Exception e)
				{
					Log.e("Error deactivating account ", e);
				}

				if (StringUtils.isNullOrEmpty(response))
				{
					mUserSearchCallback.onError();
				}
				else
				{
					ArrayList<FoundUser> foundList = parseUserSearchData(response);
					mUserSearchCallback.onUsersFound(foundList);
					
					// Remove all messages from handler before start loading new thumbnails.
					mHandler.removeMessages(MESSAGE_DOWNLOAD);
					// Results are reported before any downloads are queued, so avatars show up
					// later through onUpdateView.
					getTempAvatars(foundList);
				}
			}
		};
		
		searchThread.start();

	}
	
	/**
	 * Parse response to list of FoundUser objects.
	 * @param response
	 */
	private ArrayList<FoundUser> parseUserSearchData(String response)
	{
		ArrayList<FoundUser> list = new ArrayList<FoundUser>();

		try
		{
			// A reply that is not a JSON array yields an empty list, which still goes to
			// onUsersFound rather than onError.
			JSONArray foundUsers = new JSONArray(response);
			for (int i = 0; i < foundUsers.length(); i++)
			{
				// Each row is parsed on its own, so one bad row is logged and skipped without
				// losing the rest.
				try
				{
					JSONObject foundUserRow = foundUsers.getJSONObject(i);
					FoundUser foundUser = new FoundUser(foundUserRow);
					list.add(foundUser);
				}
				catch (Exception e)
				{
					Log.e("UserSearch: error parsing found user as JsonObject", e);
				}
			}

		}
		catch (JSONException e)
		{
			Log.e("UserSearch: error parsing response as JsonArray", e);
		}

		return list;
	}
	
	/**
	 *	Loop through user list and get avatars from store if avatar exist for user. 
	 * @param usersList
	 */
	private void getTempAvatars(ArrayList<FoundUser> usersList)
	{
		for (FoundUser foundUser : usersList)
		{
			// Users whose login is -1 are skipped; for example, login 1234 with a file queues the
			// string "1234".
			if (foundUser.isFileExist() && foundUser.getLogin() != -1)
			{
				String login = String.valueOf(foundUser.getLogin());
				sheduleTempThumbnailDownload(login);
			}
		}
	}
	
	
	private void sheduleTempThumbnailDownload(String login)
	{
		// The login string travels as msg.obj, and the MESSAGE_DOWNLOAD case casts it back to
		// String.
		Message msg = mHandler.obtainMessage(MESSAGE_DOWNLOAD, login);
		mHandler.sendMessage(msg);
	}

	private void sheduleViewUpdateMessage()
	{
		// Dropping any pending update before posting a new one means downloads that finish less
		// than 1000 ms apart trigger a single onUpdateView, 1000 ms after the last one.
		mHandler.removeMessages(MESSAGE_UPDATE);
		mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE, VIEW_UPDATE_DELAY);
	}

	public void destroy()
	{
		// Quits the handler's looper; messages still queued are discarded and are not processed.
		mHandler.getLooper().quit();
	}
}
