/*
 * Broadcast receiver that marks the application running and starts SIP registration when auto
 * start is enabled and both registration checks pass; otherwise it only logs.
 */
package com.dalromex.easicall.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalromex.easicall.VippieApplication;
import com.jalvatra.util.Log;

/**
 * Receiver which fires service start after phone boot completed.
 *
 */
public class ServiceAutoStarter extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("ServiceAutoStarter.onReceive()");
		
		// The intent's action is not inspected, so any broadcast routed here takes this path.
		if (VippieApplication.getSettings().autoStartSipManager() && 
				VippieApplication.isRegisterPossible() && 
				VippieApplication.isAutoRegisterPossible()) {
			Log.i("Register triggered after phone boot");
			VippieApplication.setApplicationRunning(true);
			VippieApplication.register();
		} else {
			Log.i("ServiceAutoStarter - Service service start skipped");
		}
	}
}
