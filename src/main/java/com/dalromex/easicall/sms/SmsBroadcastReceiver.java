/*
 * Receives SMS broadcasts, rebuilds the messages from the "pdus" extra and hands them to
 * registered listeners when the sender of the first part ends with the activation-code sender
 * number.
 */
package com.dalromex.easicall.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.dalromex.easicall.util.VersionManager;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SmsBroadcastReceiver extends BroadcastReceiver
{
	public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	
	/**
	 * A null filter lets every SMS through; otherwise the match is by suffix, so a sender written
	 * with an extra leading prefix still matches.
	 */
	private String mFilterByNumber = VersionManager.SMS_ACTIVATION_CODE_SENDER;
	private List<IncomingSmsLisener> incomingSmsListeners = new ArrayList<IncomingSmsLisener>();
	
		
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i("SmsBroadcastReceiver: "+intent);
		
		if( SMS_RECEIVED.equals(intent.getAction()) )
		{
			
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
			
				// Get the SMS map from Intent
				Object[] pdusObj = (Object[]) bundle.get("pdus");
				
				SmsMessage[] messages = new SmsMessage[pdusObj.length];
				
				for (int i = 0; i < pdusObj.length; i++) 
				{
			     	messages[i] = SmsMessage.createFromPdu((byte[])pdusObj[i]);
				}
				// Only the first part's sender and body are checked and logged, but every part is
				// passed to the listeners.
				if(messages.length > 0)
				{
					String number = messages[0].getDisplayOriginatingAddress();
					String message = messages[0].getMessageBody();
					
					Log.i(String.format("SmsBroadcastReceiver: Message recieved for number %s : %s", number, message));
					
					if( (mFilterByNumber == null) || (number.endsWith(mFilterByNumber)) )
					{
						Log.i(String.format("SmsBroadcastReceiver: Handling sms as activation code sms..." ));
						onIncomingSms(context, messages);
						
					}

					else
					{
						Log.i(String.format("SmsBroadcastReceiver: Ignoring sms" ));
					}
				}
			
			}
		}
	}

	protected void onIncomingSms(Context context, SmsMessage[] messages)
	{
		// Listeners run on the thread that delivered the broadcast, in the order they were added.
		for (IncomingSmsLisener listener : incomingSmsListeners)
		{
			listener.onIncomingSms(messages);
		}
	}
	
	/**
	 * Adding the same listener twice makes it receive each SMS twice; remove takes away one
	 * occurrence.
	 */
	public void addIncomingSmsListener(IncomingSmsLisener listener)
	{
		incomingSmsListeners.add(listener);
	}
	
	public void removeIncomingSmsListener(IncomingSmsLisener listener)
	{
		incomingSmsListeners.remove(listener);
	}

	public interface IncomingSmsLisener
	{
		public void onIncomingSms(SmsMessage[] messages);
	}
}
