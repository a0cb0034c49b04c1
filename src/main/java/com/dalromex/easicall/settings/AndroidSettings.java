/*
 * Application settings contract built on the shared Settings interface, adding accessors for
 * tunnel, registration, phone number, ringtones, ZRTP file, SIP instance and XMPP account.
 */
package com.dalromex.easicall.settings;

import android.content.Context;
import android.net.Uri;

import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.jalvatra.settings.Settings;

import java.io.File;

public interface AndroidSettings extends Settings {

	SettingsEditor getEditor();

	String getTunnelID();

	boolean isBluetoothEnable();
	
	void useOtherTunnelNextTime();

	boolean getWasRegistered();

	void setWasRegistered(boolean wasRegistered);

	String getMSISDN();

	String getMSISDNPrefix();

	Uri getRingtoneUri();

	Uri getSmsRingtoneUri();

	File getZrtpConfigFile(Context context);

	String getSipInstance();
	
	void setSipInstance(String instance);

	int getCurrentTunnelNr();

	XmppAccount createXmppAccount();

	int getRegId();

	void setRegId(int regId);
}
