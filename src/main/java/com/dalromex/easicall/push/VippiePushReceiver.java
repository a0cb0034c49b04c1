/*
 * Receives C2DM pushes and registration callbacks. When a push arrives and push is disabled in
 * settings, it unregisters. Otherwise, when SIP is not yet registered, it starts SIP registration
 * and stores a PushNotificationActivity intent carrying the payload extras as the application's
 * pending push intent. Registration callbacks send the C2DM registration ID to a push web service.
 * The send is skipped when the ID equals the stored one, and the ID is stored only after a "200"
 * reply. refreshAppC2DMRegistrationState starts registration or unregistration from the enabled
 * flag.
 */
package com.dalromex.easicall.push;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.http.FastPostHttp;
import com.dalromex.easicall.push.c2dm.C2DMBaseReceiver;
import com.dalromex.easicall.push.c2dm.C2DMessaging;
import com.dalromex.easicall.settings.SettingsEditor;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

import java.io.IOException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VippiePushReceiver extends C2DMBaseReceiver
{
	private static final String SENDER_ID = "YOUR_C2DM_SENDER_ID";
	
	/**
	 * Sent in place of a registration ID when unregistering, so the web service receives this
	 * marker as the device token.
	 */
	public static String VIPPIE_PUSH_DISABLE_MSG = "NULL";
	
	public VippiePushReceiver()
	{
		super(SENDER_ID);
		Log.d("PUSH: VippiePushReceiver(" + SENDER_ID + ")");
	}
	
	@Override
	public void onError(final Context context, final String errorId)
	{
		Log.d("PUSH: VippiePushReceiver: onError");
	}
	
	@Override
	public void onReceive(final Context context, final Intent pushIntent)
	{
		Log.d("PUSH: VippiePushReceiver: onReceive");
		super.onHandleIntentRecieved(context, pushIntent);
	}
	
	@Override
	protected void onMessage(final Context context, final Intent pushIntent)
	{
		Log.d("PUSH: VippiePushReceiver: onMessage()");
		
		// True when the SIP manager already reports registration; such a push is then only logged
		// and dropped.
		final boolean shouldDissmissPush = preparePushDissmissState();
		
		// With push turned off in settings, an incoming push leads to unregistration instead of
		// being shown.
		if (VippieApplication.getSettings().isPushNotificationEnabled() == false)
		{
			VippieApplication.unregisterPushNotificationService();
		}
		else
		{
			if (shouldDissmissPush == false)
			{
				printMessage(pushIntent);
				
				Log.d("Vippie Push reciever calling register");
				
				VippieApplication.registerFromPushNotification();
				
				// NEW_TASK lets this stored intent be started from a non-activity context.
				android.content.Intent intent = new android.content.Intent(VippieApplication.getContext(), PushNotificationActivity.class);
				intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(VippiePushNotification.ACTION_PUSH_NOTIFICATION_INTENT);
				// Numeric category, e.g. "ic" gives 0; the raw tag is copied too so the activity
				// can decode the subtype.
				intent.putExtra(VippiePushNotification.PUSH_NOTIFICATION_TYPE_INTENT_KEY, VippiePushNotification.getPushNotificationFromIntent(pushIntent));
				
				intent.putExtra(VippiePushNotification.PUSH_NOTIFICATION_TYPE_KEY, pushIntent.getStringExtra(VippiePushNotification.PUSH_NOTIFICATION_TYPE_KEY));
				intent.putExtra(VippiePushNotification.PUSH_NOTIFICATION_CALLER_KEY, pushIntent.getStringExtra(VippiePushNotification.PUSH_NOTIFICATION_CALLER_KEY));
				intent.putExtra(VippiePushNotification.PUSH_NOTIFICATION_CALLER_LOGIN_KEY, pushIntent.getStringExtra(VippiePushNotification.PUSH_NOTIFICATION_CALLER_LOGIN_KEY));
				intent.putExtra(VippiePushNotification.PUSH_NOTIFICATION_CALLER_DISP_NAME_KEY, pushIntent.getStringExtra(VippiePushNotification.PUSH_NOTIFICATION_CALLER_DISP_NAME_KEY));
				intent.putExtra(VippiePushNotification.PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_REPLACE_KEY, pushIntent.getStringExtra(VippiePushNotification.PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_REPLACE_KEY));
				intent.putExtra(VippiePushNotification.PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_CALL_TYPE_KEY, pushIntent.getStringExtra(VippiePushNotification.PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_CALL_TYPE_KEY));
				intent.putExtra(VippiePushNotification.PUSH_NOTIFICATION_EXTRA_MESSAGE_KEY, pushIntent.getStringExtra(VippiePushNotification.PUSH_NOTIFICATION_EXTRA_MESSAGE_KEY));
				intent.putExtra(VippiePushNotification.PUSH_NOTIFICATION_EXTRA_MESSAGE_ID_KEY, pushIntent.getStringExtra(VippiePushNotification.PUSH_NOTIFICATION_EXTRA_MESSAGE_ID_KEY));
				intent.putExtra(VippiePushNotification.PUSH_NOTIFICATION_EXTRA_VOICEMAIL_TYPE_KEY, pushIntent.getStringExtra(VippiePushNotification.PUSH_NOTIFICATION_EXTRA_VOICEMAIL_TYPE_KEY));
				intent.putExtra(VippiePushNotification.PUSH_NOTIFICATION_EXTRA_PLATFORM_KEY, pushIntent.getStringExtra(VippiePushNotification.PUSH_NOTIFICATION_EXTRA_PLATFORM_KEY));
				
				// The intent is not started here; it is only handed to the application to hold.
				VippieApplication.setPendingPushIntent(intent);
			}
			else
			{
				Log.e("VippiePushReceiver: push dissmissed, reason: registered or registering");
			}
		}
	}
	
	/**
	 * Only the SIP registration state decides dismissal.
	 */
	private boolean preparePushDissmissState()
	{
		final ISipManager sMgr = VippieApplication.getSipManager();
		
		return sMgr.isRegistered();
	}
	
	private void printMessage(final android.content.Intent itent)
	{
		// Expects an extras bundle; getExtras() returns null for an intent without extras, and
		// this line would then throw. Non-string extras log as "null".
		final java.util.Set<String> keys = itent.getExtras().keySet();
		final java.util.Iterator<String> iter = keys.iterator();
		
		while (iter.hasNext() == true)
		{
			final String key = iter.next();
			
			final String line = key + ": " + itent.getStringExtra(key);
			
			Log.i("PUSH: " + line);
		}
	}
	
	@Override
	public void onRegistered(final Context context, final String registrationId) throws IOException
	{
		Log.i("PUSH: VippiePushReceiver: onRegistered()");
		
		super.onRegistered(context, registrationId);
		
		Log.i("PUSH: onReceive");
		Log.i("PUSH: RegistrationID: " + registrationId);
		Log.i("PUSH: RegistrationID lenght: " + registrationId.length());
		
		// The settings read and the HTTP request run on a new thread, so onRegistered returns
		// without waiting for the network.
		new java.lang.Thread()
		{
			public void run()
			{
				// Comparing with the last ID that the service accepted avoids resending an
				// unchanged ID on every registration callback.
				String lastPushRegistrationID = VippieApplication.getSettings().getEditor().get("settings_key_push_reg_id").getValue();
				
				if (lastPushRegistrationID.equals(registrationId) == false)
				{
					Log.i("PUSH: RegistrationID: changed, sending to ws");
					
					registerInPushWebService(registrationId);
				}
				else
				{
					Log.i("PUSH: RegistrationID: id not chanaged don't send to ws");
				}
			}
		}.start();
	}
	
	private void registerInPushWebService(final String registrationId)
	{
		Log.d("PUSH: VippiePushReceiver: registerInPushWebService()");
		
		final java.util.List<NameValuePair> params = new java.util.ArrayList<NameValuePair>(2);
		
		final Settings settings = VippieApplication.getSettings();
		
		// Login, password, device token and type "p"; the list capacity of 2 is only an initial
		// size.
		params.add(new BasicNameValuePair("l", settings.getUserName()));
		params.add(new BasicNameValuePair("p", settings.getPassword()));
		params.add(new BasicNameValuePair("dt", registrationId));
		params.add(new BasicNameValuePair("t", "p"));
		
		FastPostHttp http = new FastPostHttp();
		
		try
		{
			final String responseText = http.request(params, "https://sip.provider.example/pn.ashx");
			
			// The whole reply body must be the text "200". Only then is the ID stored, so a failed
			// send is tried again the next time the same ID arrives.
			if (responseText.equals("200") == true)
			{
				final SettingsEditor editor = VippieApplication.getSettings().getEditor();
				
				editor.get("settings_key_push_reg_id").setValue(registrationId);
				
				editor.commit();
			}
			
			Log.i("PUSH: Response: " + responseText);
		}
		catch (Exception e)
		{
			// Any failure is only logged, and the stored ID stays unchanged.
			Log.e("PUSH: Error registering for push ", e);
		}
	}
	
	@Override
	public void onUnregistered(Context context)
	{
		Log.d("PUSH: VippiePushReceiver: onUnregistered()");
		
		// Runs on the caller's thread. A "200" reply stores "NULL" as the last ID, so the next
		// real ID differs and is sent again.
		registerInPushWebService(VIPPIE_PUSH_DISABLE_MSG);
		
		super.onUnregistered(context);
	}
	
	public static void refreshAppC2DMRegistrationState(Context context, boolean enabled)
	{
		Log.d("PUSH: VippiePushReceiver: refreshAppC2DMRegistrationState()");
		
		// C2DM calls are made only on API level 8 and above; older devices do nothing here.
		if (Build.VERSION.SDK_INT >= 8)
		{
			if (enabled == true)
			{
				// Logs the current registration ID before a new registration is requested.
				Log.d("PUSH: " + C2DMessaging.getRegistrationId(context));
				C2DMessaging.register(context, SENDER_ID);
			}
			else
			{
				C2DMessaging.unregister(context);
			}
		}
	}
}
