package com.dalromex.easicall.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.sip.SipCodecsManager;
import com.dalromex.easicall.util.VersionManager;
import com.jalvatra.sip.ISipCodecsManager;
import com.jalvatra.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * The settings screens (res/xml/settings.xml). The settings are copied into the preferences the
 * screens edit; each change is copied back and saved at once, and applied on leaving: a changed
 * account, server or SIP option registers again, changed codecs are set again, and the push
 * setting registers or unregisters with the push service; changed XMPP settings (with
 * VersionManager.XMPP on) give the XMPP manager the account anew, which logs in again if needed.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String[] SIP_SCREEN_PREFIX = { "settings_key_user_name", "settings_key_password",
			"settings_key_display_name", "settings_key_sip_", "settings_disable_auto_server", "settings_key_stun_",
			"settings_key_enabled_", "settings_key_turn_", "settings_key_transport", "settings_key_call_security_mode",
			"settings_key_auth_user_name", "settings_key_outbound_proxy", "settings_key_allow_contact_rewrite" };

	private final Set<String> mChanged = new HashSet<String>();
	private SharedPreferences mPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		VippieApplication.getSettings().getEditor().saveToPreferences(mPreferences);
		addPreferencesFromResource(R.xml.settings);
		PreferenceScreen root = getPreferenceScreen();
		hideSipAdvancedFields(root);
		if (!VersionManager.XMPP) {
			root.removePreference(root.findPreference(SettingField.KEY_SCREEN_XMPP));
		}
		if (!VippieApplication.getSettings().isVideoEnabled()) {
			root.removePreference(root.findPreference(SettingField.KEY_SCREEN_VIDEO));
		}
		mPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Without SETTING_SIP_ADVANCED_ENABLE the advanced category goes; with it, a non-empty
	 * SETTING_SIP_ADVANCED_ENABLE_FIELD_BIT is the mask of the advanced fields shown.
	 */
	private void hideSipAdvancedFields(PreferenceScreen root) {
		PreferenceScreen sip = (PreferenceScreen) root.findPreference(SettingField.KEY_SCREEN_SIP);
		if (!VersionManager.SETTING_SIP_ADVANCED_ENABLE) {
			sip.removePreference(root.findPreference(SettingField.KEY_CATEGORY_SIP_ADVANCED));
			return;
		}
		String mask = VersionManager.SETTING_SIP_ADVANCED_ENABLE_FIELD_BIT;
		if (mask.length() > 0) {
			int shown = Integer.parseInt(mask);
			for (SettingField.SipAdvancedField field : SettingField.SipAdvancedField.values()) {
				if ((shown & field.getBitPosition()) == 0) {
					field.removeField(root);
				}
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		SettingsEditor.Setting setting = editor.get(key);
		if (setting == null) {
			return;
		}
		switch (setting.getType()) {
		case SettingsEditor.Setting.Type.BOOLEAN:
			setting.setValue(preferences.getBoolean(key, setting.getDefaultValueBoolean()));
			break;
		case SettingsEditor.Setting.Type.INT:
			setting.setValue(preferences.getInt(key, setting.getDefaultValueInt()));
			break;
		default:
			setting.setValue(preferences.getString(key, setting.getDefaultValue()));
			break;
		}
		editor.commit();
		mChanged.add(key);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!mChanged.isEmpty()) {
			apply(mChanged);
			mChanged.clear();
		}
	}

	@Override
	protected void onDestroy() {
		mPreferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	private static void apply(Set<String> changed) {
		boolean sip = false, codecs = false, xmpp = false;
		SipCodecsManager codecsManager = (SipCodecsManager) VippieApplication.getSipManager().getCodecsManager();
		for (String key : changed) {
			xmpp |= key.startsWith("settings_key_xmpp_");
			for (String prefix : SIP_SCREEN_PREFIX) {
				sip |= key.startsWith(prefix);
			}
			for (ISipCodecsManager.Codec codec : codecsManager.getCodecs()) {
				codecs |= key.equals(codecsManager.getKey(codec));
			}
		}
		if (changed.contains(SettingsEditor.KEY_PUSH_NOTIFICATIONS)) {
			if (VippieApplication.getSettings().isPushNotificationEnabled()) {
				VippieApplication.registerPushNotificationService();
			} else {
				VippieApplication.unregisterPushNotificationService();
			}
		}
		if (codecs) {
			codecsManager.initCodecs();
		}
		if (xmpp && VersionManager.XMPP) {
			VippieApplication.getXmppManager().setAccount(VippieApplication.getSettings().createXmppAccount());
		}
		if (sip && VippieApplication.isRegisterPossible()) {
			Log.i("SettingsActivity: SIP settings changed, registering again");
			VippieApplication.unregister();
			VippieApplication.register();
		}
	}
}
