/*
 * Holds preference keys for the settings screens and categories. Its enum ties each advanced SIP
 * option to its preference key and a flag value, so single options can be removed from a
 * preference hierarchy.
 */
package com.dalromex.easicall.settings;

import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class SettingField {
		
	public static final String KEY_CATEGORY_SIP_ADVANCED = "settings_key_category_sip_advanced";
	
	public static final String KEY_CATEGORY_SIP_NAT_TRAVERSAL = "settings_key_category_sip_nat_traversal";
	
	public static final String KEY_CATEGORY_SIP_SERVER = "settings_key_category_sip_server";
	
	public static final String KEY_SCREEN_SIP = "settings_screen_sip";
	
	public static final String KEY_SCREEN_VIDEO = "settings_screen_video";
	
	public static final String KEY_SCREEN_AUDIO = "settings_screen_audio";
	
	public static final String KEY_SCREEN_XMPP = "settings_screen_xmpp";
	
	
	
	public enum SipAdvancedField{
		
		/**
		 * The numbers are distinct powers of two, so options can be OR-ed into one mask: TRANSPORT
		 * | DTMF_MODE = 1 | 4 = 5.
		 */
		TRANSPORT(1 , "settings_key_transport"),
		SECURE_TRANSPORT(2 , "settings_key_call_security_mode"),
		DTMF_MODE(4 , "settings_key_dtmf_mode"),
		MESSAGE_TYPE(8 , "settings_key_message_type"),
		AUTH_USER_NAME(16 , "settings_key_auth_user_name"),
		OUTBOUND_PROXY(32 , "settings_key_outbound_proxy"),
		ALLOW_CONTACT_REWRITE(64 , "settings_key_allow_contact_rewrite"),
		;
		
		private String key;
		
		/**
		 * Holds the flag value itself (1, 2, 4 ...), not a bit index.
		 */
		private int bitPosition;
	
		
		private SipAdvancedField(int bit , String key){
			this.key = key;
			bitPosition = bit;
		}
		
		
		public String getKey(){
			return key;
		}
		
		public int getBitPosition(){
			return bitPosition;
		}
		
		
		public void removeField(PreferenceScreen root) {
			// Does nothing when the root has no advanced SIP category. The field's own preference
			// is searched for from the root but removed from that category.
			PreferenceCategory preferenceCategory = (PreferenceCategory)root.findPreference(KEY_CATEGORY_SIP_ADVANCED);
			if(preferenceCategory != null){
				Preference preference = root.findPreference(getKey());
				preferenceCategory.removePreference(preference);
			}
		}
	}
	
	
}
