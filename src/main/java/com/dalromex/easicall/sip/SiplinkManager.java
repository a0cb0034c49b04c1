/*
 * Tracks whether siplink messages arrive. The first message after creation or after close() marks
 * siplink as supported and first requests offline SMS and voicemail messages, each in its own try
 * so one failure does not stop the other. close() clears the flag, so the next session fetches
 * again.
 */
package com.dalromex.easicall.sip;

import com.jalvatra.sip.AbstractSiplinkManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISiplinkManager;
import com.jalvatra.util.Log;

public class SiplinkManager extends AbstractSiplinkManager
{
	private boolean mIsSupported;
	
	@Override
	protected void open(ISipManager sipManager)
	{
		super.open(sipManager);
	}
	
	@Override
	protected void close()
	{
		mIsSupported = false;
		super.close();
	}
	
	@Override
	public boolean isSupported()
	{
		return mIsSupported;
	}
	
	@Override
	protected void onSiplinkMessage(ISiplinkManager.SiplinkMessage siplinkMessage)
	{
		// on the first siplink message fetch pending sms and voicemail messages
		if (mIsSupported == false)
		{
			try
			{
				Log.d("SiplinkManager: call get offline sms messages");
				getSmsMessages();
			}
			catch (Exception e)
			{
				Log.e(e);
			}
			
			try
			{
				Log.d("SiplinkManager: call get voicemail messages");
				getVoicemailMessages();
			}
			catch (Exception e)
			{
				Log.e(e);
			}
		}
		
		// Set after the fetches, so they run only once per session.
		mIsSupported = true;
		super.onSiplinkMessage(siplinkMessage);
	}
}
