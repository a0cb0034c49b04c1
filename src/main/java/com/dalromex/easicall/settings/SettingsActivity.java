/*
 * Keeps the app's settings and Android's default shared preferences in step while the screens are
 * open. onCreate writes the settings into the preferences before listening. Each later write is
 * copied into its SettingsEditor entry and its key recorded. onPause hands the recorded keys to
 * apply, which works out from key names what to redo. Profile requests run on their own threads
 * and report back through toasts or runOnUiThread.
 */
package com.dalromex.easicall.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.features.profile.DetailsActivity;
import com.dalromex.easicall.features.profile.MyProfileManager;
import com.dalromex.easicall.features.profile.UserProfile;
import com.dalromex.easicall.sip.SipCodecsManager;
import com.dalromex.easicall.util.VersionManager;
import com.jalvatra.sip.ISipCodecsManager;
import com.jalvatra.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * The settings screens (res/xml/settings.xml). The settings are copied into the preferences the
 * screens edit; each change is copied back and saved at once, and applied on leaving: a changed
 * account, server or SIP option registers again, changed codecs are set again, and the push
 * setting registers or unregisters with the push service; changed XMPP settings (with
 * VersionManager.XMPP on) give the XMPP manager the account anew, which logs in again if needed.
 * The user's profile on the server is edited here too (setupProfile).
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * A changed key that starts with any of these makes apply register again; for example, any key
	 * beginning with settings_key_stun_ counts.
	 */
	private static final String[] SIP_SCREEN_PREFIX = { "settings_key_user_name", "settings_key_password",
			"settings_key_display_name", "settings_key_sip_", "settings_disable_auto_server", "settings_key_stun_",
			"settings_key_enabled_", "settings_key_turn_", "settings_key_transport", "settings_key_call_security_mode",
			"settings_key_auth_user_name", "settings_key_outbound_proxy", "settings_key_allow_contact_rewrite" };

	private static final String KEY_PROFILE_DETAILS = "settings_key_profile_details";
	private static final String KEY_PROFILE_USERNAME = "settings_key_profile_username";
	private static final int REQUEST_PROFILE_DETAILS = 1;

	/**
	 * Keys written since the last onPause; cleared once applied, so each change is applied once.
	 */
	private final Set<String> mChanged = new HashSet<String>();
	private SharedPreferences mPreferences;
	private final MyProfileManager mProfileManager = new MyProfileManager();
	/**
	 * Null until the server's profile arrives, and the details click refuses to open
	 * DetailsActivity while it is null.
	 */
	private volatile UserProfile mProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The copy runs before the listener is registered, so these writes are not recorded as
		// changes.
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
		setupProfile(root);
	}

	/**
	 * The profile is read from the server when the settings open, and its user name shown; "my
	 * details" edits it in DetailsActivity, and a changed profile is sent back; a new user name is
	 * sent at once. Each answer is shown as a toast.
	 */
	@SuppressWarnings("deprecation")
	private void setupProfile(PreferenceScreen root) {
		final EditTextPreference username = (EditTextPreference) root.findPreference(KEY_PROFILE_USERNAME);
		username.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, final Object value) {
				// The server call runs off the UI thread; a runtime failure becomes an empty
				// reply, which is shown as not saved.
				new Thread("username") {
					@Override
					public void run() {
						String reply;
						try {
							reply = mProfileManager.setUsername((String) value);
						} catch (RuntimeException e) {
							reply = "";
						}
						showProfileReply(reply);
					}
				}.start();
				// Returning true lets the preference keep the new name at once, before the server
				// answers.
				return true;
			}
		});
		root.findPreference(KEY_PROFILE_DETAILS).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (mProfile == null) {
					VippieApplication.showToast(R.string.profile_not_loaded);
				} else {
					startActivityForResult(new Intent(SettingsActivity.this, DetailsActivity.class).putExtra("extraUserProfile", mProfile),
							REQUEST_PROFILE_DETAILS);
				}
				return true;
			}
		});
		// Fetched with the stored user name and password; a null answer leaves mProfile null and
		// the name field untouched.
		new Thread("profile") {
			@Override
			public void run() {
				JSONObject json = mProfileManager.getProfile(VippieApplication.getSettings().getUserName(), VippieApplication.getSettings()
						.getPassword());
				if (json != null) {
					final UserProfile profile = new UserProfile(json);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mProfile = profile;
							// A user name of the literal text NULL is shown as empty.
							String name = "NULL".equals(profile.getUsername()) ? "" : profile.getUsername();
							username.setText(name);
							username.setSummary(name);
						}
					});
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PROFILE_DETAILS && resultCode == RESULT_OK) {
			final UserProfile profile = data.getParcelableExtra("extraUserProfile");
			mProfile = profile;
			// An unedited profile is kept locally but not sent.
			if (profile.isEdited()) {
				new Thread("profile") {
					@Override
					public void run() {
						showProfileReply(String.valueOf(mProfileManager.setProfile(profile)));
					}
				}.start();
			}
		}
	}

	private static void showProfileReply(String reply) {
		// Any other reply, including the empty one from a failed call, is shown within the
		// not-saved message.
		if ("200".equals(reply)) {
			VippieApplication.showToast(R.string.profile_saved);
		} else if ("408".equals(reply)) {
			VippieApplication.showToast(R.string.profile_username_used);
		} else {
			VippieApplication.showToast(R.string.profile_not_saved, reply);
		}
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
		// Worked case: the mask "5" gives shown = 5, so a field whose getBitPosition() is 4 stays
		// (5 & 4 = 4) and one with 2 is removed (5 & 2 = 0). An empty mask keeps every advanced
		// field.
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
		// Keys unknown to SettingsEditor are neither saved nor recorded.
		if (setting == null) {
			return;
		}
		// The preference is read with the type the setting declares, and its default is used if
		// the key is missing.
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
		// Applying on pause rather than per key gathers several edits into one pass, so SIP
		// registers again at most once.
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
		// One pass sets three independent flags, so a single key can count for XMPP, SIP and
		// codecs at once.
		for (String key : changed) {
			xmpp |= key.startsWith("settings_key_xmpp_");
			for (String prefix : SIP_SCREEN_PREFIX) {
				sip |= key.startsWith(prefix);
			}
			for (ISipCodecsManager.Codec codec : codecsManager.getCodecs()) {
				codecs |= key.equals(codecsManager.getKey(codec));
			}
		}
		// The settings already hold the new push value, since onSharedPreferenceChanged committed
		// it.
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
		// Runs last, after push, codecs and XMPP. When registering is not possible, the new SIP
		// values stay stored without a new registration.
		if (sip && VippieApplication.isRegisterPossible()) {
			Log.i("SettingsActivity: SIP settings changed, registering again");
			VippieApplication.unregister();
			VippieApplication.register();
		}
	}
}
