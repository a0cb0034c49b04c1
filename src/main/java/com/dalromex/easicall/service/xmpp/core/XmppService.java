/*
 * Android service whose lifetime brackets the XMPP manager. On creation it wires the app database
 * and default shared preferences into a storage object and initializes the manager with it; on
 * destruction it closes the manager before the base teardown.
 */
package com.dalromex.easicall.service.xmpp.core;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.VippieDatabase;
import com.jalvatra.util.Log;

public class XmppService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d("XMPP service - started");
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		XmppDataStorage xmppDataStorage = new XmppDataStorage(VippieDatabase.getDatabase(), prefs);
		VippieApplication.getXmppManager().init(xmppDataStorage);
	}
	
	@Override
	public void onDestroy() {
		VippieApplication.getXmppManager().close();
		
		Log.d("XMPP service - stopped");
		
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service is only started and stopped.
		return null;
	}
}
