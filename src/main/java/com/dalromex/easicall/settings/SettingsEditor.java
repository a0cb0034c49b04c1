/*
 * Keeps an app's settings as an in-memory map of typed entries, each registered with a default in
 * initDefaults and then overwritten from a private text file of key=value lines. The constructor
 * fills in the defaults first and loads second, so only registered keys take values from the file,
 * and unknown lines are logged and dropped. When the file does not exist yet, values come from the
 * default shared preferences and are written straight back to a new file, so later loads read the
 * file. Callers read entries with get, change them through the type-checked setSetting overloads,
 * and persist them with commit, which rewrites the whole file. saveToPreferences and
 * loadFromPreferences copy the entries flagged for preferences to and from a SharedPreferences
 * store.
 */
package com.dalromex.easicall.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.util.VersionManager;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance holds one file name and one map. Every method reads or writes the Setting objects
 * inside that map, so changes made through get() or setSetting are exactly what commit later
 * writes.
 */
public class SettingsEditor {

    /**
     * Used to open the settings file for reading and writing. The preferences fallback in load
     * gets its context from VippieApplication.getContext() instead.
     */
    private Context mContext = null;

    /**
     * Name of settings file.
     */
    private String mFileName = null;

    /**
     * All settings.
     */
    private Map<String, Setting> mSettings = null;

    // Setting keys.
    public static final String KEY_USER_NAME = "settings_key_user_name";
    public static final String KEY_PASSWORD = "settings_key_password";
    public static final String KEY_MSISDN = "settings_key_msisdn";
    public static final String KEY_MSISDN_PREFIX = "own_msisdn_prefix";
    public static final String KEY_SIP_INSTANCE = "settings_key_sip_instance";
    public static final String KEY_REG_ID = "settings_key_reg_id";
    public static final String KEY_COUNTRY_CODE = "settings_key_country_code";
    public static final String KEY_DISPLAY_NAME = "settings_key_display_name";
    public static final String KEY_SIP_SERVER = "settings_key_sip_server";
    /**
     * Registered as a BOOLEAN setting with default false, so it is changed with setSetting(key,
     * boolean).
     */
    public static final String KEY_SIP_SERVER_DISABLE = "settings_disable_auto_server";
    public static final String KEY_SIP_PORT = "settings_key_sip_port";
    public static final String KEY_SIP_TUNNEL_PORT = "settings_key_sip_tunnel_port";
    public static final String KEY_SIP_TUNNEL_LOCAL_IP = "settings_key_sip_tunnel_local_id";
    public static final String KEY_SIP_TUNNEL_REMOTE_IP = "settings_key_sip_tunnel_remote_ip";
    public static final String KEY_SIP_PRESENCE = "settings_key_sip_presence";
    public static final String KEY_SIP_PRESENCE_STATUS = "settings_key_sip_presence_status";
    public static final String KEY_SIP_PRESENCE_PUBLISH_METHOD = "settings_key_sip_presence_publish_method";
    public static final String KEY_SIP_TUNNEL_REMOTE_PORT = "settings_key_sip_tunnel_remote_port";
    public static final String KEY_AUTH_USER_NAME = "settings_key_auth_user_name";
    public static final String KEY_OUTBOUND_PROXY = "settings_key_outbound_proxy";
    public static final String KEY_STUN_MODE = "settings_key_stun_mode";
    public static final String KEY_STUN_SERVER = "settings_key_stun_server";
    public static final String KEY_ENABLED_ICE = "settings_key_enabled_ice";
    public static final String KEY_ENABLED_TURN = "settings_key_enabled_turn";
    public static final String KEY_TURN_SERVER = "settings_key_turn_server";
    public static final String KEY_TURN_REALM = "settings_key_turn_realm";
    public static final String KEY_TURN_USERNAME = "settings_key_turn_username";
    public static final String KEY_TURN_PASSWORD = "settings_key_turn_password";
    public static final String KEY_CONTACT_REWRITE = "settings_key_allow_contact_rewrite";

    public static final String KEY_XMPP_LOGIN = "settings_key_xmpp_user_name";
    public static final String KEY_XMPP_PASSWORD = "settings_key_xmpp_password";
    public static final String KEY_XMPP_SERVER_LIST = "settings_key_xmpp_server_list";
    public static final String KEY_XMPP_SERVER = "settings_key_xmpp_server";
    public static final String KEY_XMPP_PORT = "settings_key_xmpp_port";
    public static final String KEY_XMPP_SERVICE = "settings_key_xmpp_service";
    public static final String KEY_XMPP_REGISTER_ON_STARTUP = "settings_key_xmpp_register_on_startup";
    public static final String KEY_XMPP_PRESENCE = "settings_key_xmpp_presence";
    public static final String KEY_XMPP_PRESENCE_STATUS = "settings_key_xmpp_presence_status";

    public static final String KEY_DEFAULT_CALL = "settings_key_default_call";

    public static final String KEY_VIDEO_FRONT_CAMERA = "settings_key_video_front_camera";
    public static final String KEY_VIDEO_TABLET_FIX = "settings_key_video_tablet_fix";
    public static final String KEY_VIDEO_CAMERA_PREVIEW_FIX = "settings_key_video_preview_horizontal_flip_fix";
    public static final String KEY_VIDEO_BPS = "settings_key_video_bps";
    public static final String KEY_VIDEO_RES = "settings_key_video_res";
    public static final String KEY_VIDEO_FPS = "settings_key_video_fps";

    /**
     * Registered as BOOLEAN with the boxed DEFAULT_REGISTERED. It is stored in preferences, unlike
     * KEY_WAS_REGISTERED, which lives only in the settings file.
     */
    public static final String KEY_REGISTERED = "settings_key_registered";

    public static final String KEY_RINGTONE = "settings_key_ringtone";
    public static final String KEY_RINGTONE_SMS = "settings_sms_key_ringtone";
    public static final String KEY_MESSAGE_TYPE = "settings_key_message_type";
    public static final String KEY_NATIVE_CALL_MODE = "settings_key_native_call_mode";
    public static final String KEY_KEYTONES = "settings_key_keytones";
    public static final String KEY_VIBRATION = "settings_key_vibration";
    public static final String KEY_BLUETOOTH = "settings_key_bluetooth";
    public static final String KEY_EC = "settings_key_ec";
    public static final String KEY_VOICEMAIL = "settings_key_voice";
    public static final String KEY_VOICEMAIL_SEND_EMAIL = "settings_voicemail_attachment_email";
    public static final String KEY_WAS_VOICEMAIL_CHECKED = "settings_voicemail_attachment_email_checked";
    
    public static final String KEY_USE_VIPPIE_RINGTONE = "settings_use_vippie_ringtone";
    
    public static final String KEY_USE_VIPPIE_RINGTONE_SMS = "settings_use_vippie_sms_ring";

    /**
     * Each codec key from here down to the H263 keys is registered as a BOOLEAN setting. They are
     * switched with setSetting(key, boolean); the String and int overloads return false for them.
     */
    public static final String KEY_AMR_NB = "settings_key_AMR_8000_1";
    public static final String KEY_AMR_WB = "settings_key_AMR_WB_16000_1";

    public static final String KEY_G722_16000 = "settings_key_G722_16000";
    public static final String KEY_G729 = "settings_key_G729";
    public static final String KEY_GSM_8000 = "settings_key_GSM_8000";

    public static final String KEY_PCMA_8000 = "settings_key_PCMA_8000";
    public static final String KEY_PCMU_8000 = "settings_key_PCMU_8000";
    public static final String KEY_SILK_8000 = "settings_key_SILK_8000";

    public static final String KEY_SPEEX_16000 = "settings_key_speex_16000";
    public static final String KEY_SPEEX_8000 = "settings_key_speex_8000";

    public static final String KEY_SILK_12000 = "settings_key_SILK_12000";
    public static final String KEY_SILK_16000 = "settings_key_SILK_16000";
    public static final String KEY_SILK_24000 = "settings_key_SILK_24000";

    public static final String KEY_ILBC_8000 = "settings_key_iLBC_8000";

    public static final String KEY_H264_1 = "settings_key_H264_116";
    public static final String KEY_H264_2 = "settings_key_H264_117";

    public static final String KEY_H263_1998_90000 = "settings_key_H263_1998_115";
    public static final String KEY_H263_90000 = "settings_key_H263_34";

    /**
     * Activation keys are registered as STRING, with two exceptions:
     * KEY_SMS_ACTIVATION_CODE_IS_READ is BOOLEAN and KEY_ACTIVATION_CODE_MODE is INT. Each must be
     * set through the matching setSetting overload.
     */
    public static final String KEY_ACTIVATION_CODE = "settings_key_activation_code";
    public static final String KEY_SMS_ACTIVATION_CODE = "settings_key_sms_activation_code";
    public static final String KEY_SMS_ACTIVATION_CODE_IS_READ = "settings_key_sms_activation_code_is_read";
    public static final String KEY_OPERATOR_CODE = "settings_key_operator_code";
    public static final String KEY_ACTIVATION_TIMESTAMP = "settings_key_activation_timestamp";
    public static final String KEY_ACTIVATION_PREFIX_URL = "settings_key_activation_prefix_url";
    public static final String KEY_ACTIVATION_PREFIX_URL_BACKUP = "settings_key_activation_prefix_url_backup";
    public static final String KEY_ACTIVATION_CODE_MD5 = "settings_key_activation_code_md5";
    public static final String KEY_ACTIVATION_CODE_MODE = "settings_key_activation_code_mode";
    public static final String KEY_REGISTRATION_NUMBER_SENT = "settings_key_registration_username";
    public static final String KEY_REGISTRATION_COUNTRY_SENT = "settings_key_registration_country";
    

    /**
     * Registered as STRING with default "0", so callers compare or parse the text themselves.
     */
    public static final String KEY_SECURITY_TRANSPORT = "settings_key_call_security_mode";

    public static final String KEY_SERVICE_AUTO_START = "settings_key_service_auto_start";
    public static final String KEY_DTMF_MODE = "settings_key_dtmf_mode";
    public static final String KEY_NATIVE_CALLLOG = "settings_key_native_calllog";
    public static final String KEY_WAS_REGISTERED = "settings_key_was_registered";
    public static final String KEY_FIRST_RUN = "settings_key_first_run";
    public static final String KEY_FIRST_PAYMENT = "settings_key_first_payment";

    public static final String KEY_TRANSPORT = "settings_key_transport";

    public static final String KEY_ERROR_REPORTS_INFO = "settings_key_complex_connection_info";
    public static final String KEY_VSL_LAST_SUCCESSFULL_CON = "settings_key_vsl_last_successfull_con";

    /**
     * KEY_TUNNEL_CURRENT is an INT setting starting at 0. KEY_TUNNEL_IDS is one STRING, empty by
     * default. KEY_TUNNEL_USE_NEXT is a BOOLEAN starting at false.
     */
    public static final String KEY_TUNNEL_CURRENT = "settings_key_tunnel_current";
    public static final String KEY_TUNNEL_IDS = "settings_key_tunnel_ids";
    public static final String KEY_TUNNEL_USE_NEXT = "settings_key_tunnel_use_next";

    public static final String KEY_BALANCE_URL = "settings_key_balance_url";
    
    public static final String KEY_LAST_ACTIVATED_USERNAME = "settings_key_last_activated_username";

    public static final String KEY_ADVERTISEMENT_URL = "settings_key_advertisement_url";
    
    public static final String KEY_LOG_SENDER_EMAIL = "settings_key_log_sender_email";

    public static final String KEY_CALL_THRU_ENABLE = "settings_key_callthru_enabled";
    public static final String KEY_CALL_THRU_NUMBER = "settings_key_callthru_number";
    
    public static final String KEY_MY_PROFILE_ALC = "my_profile_alc";
    
    public static final String KEY_MY_PROFILE_EMAIL = "my_profile_email";

    public static final String KEY_AUTOANSWER_AUDIO = "settings_key_auto_answer_audio";
    public static final String KEY_AUTOANSWER_VIDEO = "settings_key_auto_answer_video";

    public static final String KEY_STATUS_BAR_CUSTOM_TEXT = "settings_key_status_bar_custom_text";
    
    /**
     * These two keys are registered with the preferences flag off, so their values are kept only
     * in the settings file and never copied to or from SharedPreferences.
     */
    public static final String KEY_FACEBOOK_TOKEN = "settings_key_facebook_token";
    public static final String KEY_FACEBOOK_EXPIRES =  "settings_key_facebook_expires";
    
    public static final String KEY_WAS_SMS_SENT =  "settings_key_was_sms_send";

    public static final String KEY_PUSH_NOTIFICATIONS =  "settings_key_push_notifications";
    public static final String KEY_POP_UP_NOTIFICATIONS =  "settings_key_pop_up_notifications";
    
	/** First time checking avatar value */
	public static final String KEY_FIRST_AVATAR_CHECK = "first_avatar_check";

    /** First time checking avatar value for own avatar */
	public static final String KEY_MY_PROFILE_AVATAR_FIRST_CHECK = "my_profile_av_first_check";

    /** Push registration id */
	public static final String KEY_PUSH_REGISTRATION_ID = "settings_key_push_reg_id";

    public static final String KEY_LAST_CONTACTS_VERIFY = "last_contacts_verify";

    /** Scheme, host and port that every web request goes to instead of its own; "" keeps them. */
    public static final String KEY_WEB_SERVER_OVERRIDE = "settings_key_web_server_override";

    // Setting default values.
    public static final String DEFAULT_USER_NAME = "";
    public static final String DEFAULT_PASSWORD = "";
    public static final String DEFAULT_MSISDN = "";
    public static final String DEFAULT_MSISDN_PREFIX = "";
    public static final String DEFAULT_COUNTRY_CODE = "";
    public static final String DEFAULT_DISPLAY_NAME = "";
    /**
     * The presence defaults are ints but are registered as STRING settings. The stored value is
     * the decimal text, here "2", and it must be changed with setSetting(key, String).
     */
    public static final int DEFAULT_SIP_PRESENCE = 2;
    public static final String DEFAULT_SIP_PRESENCE_STATUS = "";
    /**
     * DEFAULT_SIP_PRESENCE_PUBLISH_METHOD has the same value, 2, as PRESENCE_PUBLISH_METHOD_AGENT,
     * so a new editor starts with the agent method. 3 is the other value named here.
     */
    public static final int PRESENCE_PUBLISH_METHOD_AGENT = 2;
    public static final int PRESENCE_PUBLISH_METHOD_P2P = 3;
    public static final int DEFAULT_SIP_PRESENCE_PUBLISH_METHOD = 2;  
    public static final String DEFAULT_AUTH_USER_NAME = "";
    public static final String DEFAULT_OUTBOUND_PROXY = "";
    public static final int DEFAULT_STUN_MODE = 1;
    public static final String DEFAULT_STUN_SERVER = "";
    public static final boolean DEFAULT_ENABLED_ICE = true;
    public static final boolean DEFAULT_ENABLED_TURN = false;
    public static final String DEFAULT_TURN_SERVER = "";
    public static final String DEFAULT_TURN_REALM = "";
    public static final String DEFAULT_TURN_USERNAME = "";
    public static final String DEFAULT_TURN_PASSWORD = "";
    public static final boolean DEFAULT_CONTACT_REWRITE = false;

    public static final String DEFAULT_XMPP_SERVER_LIST_VALUE = "gmail.com";
    public static final String DEFAULT_XMPP_SERVER = "";
    public static final String DEFAULT_XMPP_LOGIN = "";
    public static final String DEFAULT_XMPP_PASSWORD = "";
    public static final String DEFAULT_XMPP_SERVICE = "";
    /**
     * Passes through the int constructor but with type STRING. get(KEY_XMPP_PORT).getValue()
     * returns "5222", and getValueInt parses it back to 5222.
     */
    public static final int DEFAULT_XMPP_PORT = 5222;
    public static final boolean DEFAULT_XMPP_REGISTER_ON_STARTUP = true;
    public static final boolean DEFAULT_XMPP_IMPORT_CONTACTS = true;
    public static final int DEFAULT_XMPP_PRESENCE = 2;
    public static final String DEFAULT_XMPP_PRESENCE_STATUS = "";

    public static final int DEFAULT_DEFAULT_CALL = 0;

    public static final boolean DEFAULT_VIDEO_FRONT_CAMERA = true;
    public static final boolean DEFAULT_VIDEO_TABLET_FIX = false;
    public static final boolean DEFAULT_VIDEO_CAMERA_PREVIEW_FIX = false;
    /**
     * The video numbers go through the same int-to-text path and are STRING settings. For example,
     * the bit rate is stored as "192000" and set with the String overload.
     */
    public static final int DEFAULT_VIDEO_BPS = 192000;
    public static final int DEFAULT_VIDEO_RES = 3;
    public static final int DEFAULT_VIDEO_FPS = 10;

    public static final String DEFAULT_LAST_ACTIVATED_USERNAME = "settings_key_last_activated_username";
    /**
     * initDefaults does not use this empty default. KEY_RINGTONE and KEY_RINGTONE_SMS take their
     * defaults from the device's current ringtone and notification sound.
     */
    public static final String DEFAULT_RINGTONE = "";
    public static final String DEFAULT_RINGTONE_SMS = "";
    public static final int DEFAULT_MESSAGE_TYPE = 0;
    public static final int DEFAULT_NATIVE_CALL_MODE = 0;
    public static final boolean DEFAULT_KEYTONES = true;
    public static final boolean DEFAULT_VIBRATION = true;
    public static final boolean DEFAULT_BLUETOOTH = false;
    public static final boolean DEFAULT_EC = true;
    public static final String DEFAULT_VOICEMAIL = "";
    public static final String DEFAULT_VOICEMAIL_SEND_EMAIL = "";
    public static final boolean DEFAULT_WAS_VOICEMAIL_CHECKED = false;

    public static final boolean DEFAULT_AMR_NB_8000_1 = true;
    public static final boolean DEFAULT_AMR_WB_16000_1 = false;

    public static final boolean DEFAULT_G722_16000 = true;
    public static final boolean DEFAULT_G729 = true;
    public static final boolean DEFAULT_GSM_8000 = true;

    public static final boolean DEFAULT_PCMA_8000 = true;
    public static final boolean DEFAULT_PCMU_8000 = true;
    public static final boolean DEFAULT_SILK_8000 = true;

    public static final boolean DEFAULT_SPEEX_16000 = false;
    public static final boolean DEFAULT_SPEEX_8000 = true;

    public static final boolean DEFAULT_SILK_24000 = false;
    public static final boolean DEFAULT_SILK_16000 = false;
    public static final boolean DEFAULT_SILK_12000 = false;

    public static final boolean DEFAULT_ILBC_8000 = false;

    public static final boolean DEFAULT_H264_1 = true;
    public static final boolean DEFAULT_H264_2 = false;

    public static final boolean DEFAULT_H263_1998_90000 = false;
    public static final boolean DEFAULT_H263_90000 = false;

    public static final String DEFAULT_ACTIVATION_CODE = "";
    public static final String DEFAULT_SMS_ACTIVATION_CODE = "";
    public static final boolean DEFAULT_SMS_ACTIVATION_CODE_IS_READ = true;
    public static final boolean DEFAULT_USE_VIPPIE_RINGTONE = true;
    public static final boolean DEFAULT_USE_VIPPIE_SMS_RING = true;
    public static final String DEFAULT_OPERATOR_CODE = "";
    /**
     * Kept as the text "0" because KEY_ACTIVATION_TIMESTAMP is a STRING setting. Any numeric use
     * needs the caller to parse it.
     */
    public static final String DEFAULT_ACTIVATION_TIMESTAMP = "0";
    public static final String DEFAULT_ACTIVATION_CODE_MD5 = "";
    /**
     * Used by one of the four INT settings. It is stored as "-1" and read back with getValueInt.
     */
    public static final int DEFAULT_ACTIVATION_CODE_MODE = -1;

    public static final String DEFAULT_REGISTRATION_NUMBER_SENT = "";
    public static final String DEFAULT_REGISTRATION_COUNTRY_SENT = "";
    public static final String DEFAULT_SECURITY_TRANSPORT = "0";
    /**
     * Computed once when the class initializes, by the Settings.Transport library call. Every
     * SettingsEditor therefore shares the same transport default.
     */
    public static final String DEFAULT_TRANSPORT = Settings.Transport.getMode("TLS");

    public static final boolean DEFAULT_AUTOANSWER_AUDIO = false;
    public static final boolean DEFAULT_AUTOANSWER_VIDEO = false;

    public static final String DEFAULT_STATUS_BAR_CUSTOM_TEXT = "";

    public static final boolean DEFAULT_SERVICE_AUTO_START = true;
    public static final int DEFAULT_DTMF_MODE = 0;
    public static final boolean DEFAULT_NATIVE_CALLLOG = true;
    public static final boolean DEFAULT_WAS_REGISTERED = false;
    public static final boolean DEFAULT_FIRST_RUN = true;

    public static final String DEFAULT_KEY_ADVERTISEMENT_URL = "";
    public static final int DEFAULT_FACEBOOK_EXPIRES=0;
    public static final String DEFAULT_FACEBOOK_TOKEN = "";
    public static final boolean DEFAULT_WAS_SMS_SENT = false;

    public static final boolean DEFAULT_PUSH_NOTIFICATIONS = true;
    public static final boolean DEFAULT_POP_UP_NOTIFICATIONS = true;
    public static final String DEFAULT_PUSH_REGISTRATION_ID = "";

    /**
     * Taken from VersionManager when this class initializes, so the balance URL default follows
     * that constant rather than a literal here.
     */
    public static final String DEFAULT_KEY_BALANCE_URL = VersionManager.BALANCE_URL;
    
    public static final String DEFAULT_LAST_CONTACTS_VERIFY = "";
    
    public static final boolean DEFAULT_FIRST_MY_AVATAR_CHECK = false;

    public static final boolean DEFAULT_KEY_SIP_USE_BCK_TUNNEL = false;
    public static final boolean DEFAULT_KEY_SIP_BCK_TUNNEL_AVAILABLE = false;

    public static final boolean DEFAULT_CALL_THRU_VALUE = true;

    public static final String DEFAULT_CALL_THRU_NUMBER = "";

    public static final String DEFAULT_MY_PROFILE_ALC = "";

    public static final String DEFAULT_MY_PROFILE_EMAIL = "";

    /**
     * Declared as Boolean rather than boolean. When initDefaults passes these to Setting, unboxing
     * selects the boolean constructor, which stores "false" or "true".
     */
    public static final Boolean DEFAULT_REGISTERED = false;

    public static final Boolean DEFAULT_FIRST_AVATAR_CHECK = true;

	/**
	 * Registers each setting with its type and default in the given map. Map.put replaces on a
	 * duplicate key, so a key registered twice keeps the later entry. A key constant that is never
	 * put here makes get return null, and load logs it as unknown. This must run before load,
	 * because load only updates entries already in the map.
	 */
	private static final void initDefaults(Context context,
			Map<String, Setting> settings) {
        settings.put(KEY_USER_NAME, new Setting(KEY_USER_NAME, Setting.Type.STRING, DEFAULT_USER_NAME));
        settings.put(KEY_PASSWORD, new Setting(KEY_PASSWORD, Setting.Type.STRING, DEFAULT_PASSWORD));
        settings.put(KEY_MSISDN, new Setting(KEY_MSISDN, Setting.Type.STRING, DEFAULT_MSISDN));
        // The trailing false turns off the preferences flag. loadFromPreferences and
        // saveToPreferences skip this entry, and only the settings file holds its value.
        settings.put(KEY_SIP_INSTANCE, new Setting(KEY_SIP_INSTANCE, Setting.Type.STRING, "", false));
        // One of the four INT settings, with default 0. It is changed only through setSetting(key,
        // int).
        settings.put(KEY_REG_ID, new Setting(KEY_REG_ID, Setting.Type.INT, 0, false));
        settings.put(KEY_COUNTRY_CODE, new Setting(KEY_COUNTRY_CODE, Setting.Type.STRING, DEFAULT_COUNTRY_CODE));
        settings.put(KEY_DISPLAY_NAME, new Setting(KEY_DISPLAY_NAME, Setting.Type.STRING, DEFAULT_DISPLAY_NAME));
        settings.put(KEY_SIP_SERVER, new Setting(KEY_SIP_SERVER, Setting.Type.STRING, "sip-server.example"));
        settings.put(KEY_SIP_SERVER_DISABLE, new Setting(KEY_SIP_SERVER_DISABLE, Setting.Type.BOOLEAN, false));
        // Registered as STRING even though it is given an int. The int constructor stores "5060"
        // as text, so setSetting(KEY_SIP_PORT, 5060) returns false while setSetting(KEY_SIP_PORT,
        // "5060") succeeds.
        settings.put(KEY_SIP_PORT, new Setting(KEY_SIP_PORT, Setting.Type.STRING, 5060));
        settings.put(KEY_SIP_TUNNEL_PORT, new Setting(KEY_SIP_TUNNEL_PORT, Setting.Type.STRING, 1305));
        settings.put(KEY_SIP_TUNNEL_REMOTE_PORT, new Setting(KEY_SIP_TUNNEL_REMOTE_PORT, Setting.Type.STRING, 6060));
        settings.put(KEY_SIP_TUNNEL_LOCAL_IP, new Setting(KEY_SIP_TUNNEL_LOCAL_IP, Setting.Type.STRING, "sip-server.example"));
        settings.put(KEY_SIP_TUNNEL_REMOTE_IP, new Setting(KEY_SIP_TUNNEL_REMOTE_IP, Setting.Type.STRING, "sip-server.example"));

        settings.put(KEY_TUNNEL_IDS, new Setting(KEY_TUNNEL_IDS, Setting.Type.STRING, ""));
        settings.put(KEY_TUNNEL_USE_NEXT, new Setting(KEY_TUNNEL_USE_NEXT, Setting.Type.BOOLEAN, false));
        settings.put(KEY_TUNNEL_CURRENT, new Setting(KEY_TUNNEL_CURRENT, Setting.Type.INT, 0));

        settings.put(KEY_ERROR_REPORTS_INFO, new Setting(KEY_ERROR_REPORTS_INFO, Setting.Type.STRING, ""));
        settings.put(KEY_VSL_LAST_SUCCESSFULL_CON, new Setting(KEY_VSL_LAST_SUCCESSFULL_CON, Setting.Type.STRING, ""));

        // The presence settings store their int defaults as text under type STRING, so
        // loadFromPreferences reads them with getString, not getInt.
        settings.put(KEY_SIP_PRESENCE, new Setting(KEY_SIP_PRESENCE, Setting.Type.STRING, DEFAULT_SIP_PRESENCE));
        settings.put(KEY_SIP_PRESENCE_STATUS, new Setting(KEY_SIP_PRESENCE_STATUS, Setting.Type.STRING, DEFAULT_SIP_PRESENCE_STATUS));        
        settings.put(KEY_SIP_PRESENCE_PUBLISH_METHOD, new Setting(KEY_SIP_PRESENCE_PUBLISH_METHOD, Setting.Type.STRING, DEFAULT_SIP_PRESENCE_PUBLISH_METHOD));        

        settings.put(KEY_AUTH_USER_NAME, new Setting(KEY_AUTH_USER_NAME, Setting.Type.STRING, DEFAULT_AUTH_USER_NAME));
        settings.put(KEY_OUTBOUND_PROXY, new Setting(KEY_OUTBOUND_PROXY, Setting.Type.STRING, DEFAULT_OUTBOUND_PROXY));
        settings.put(KEY_STUN_MODE, new Setting(KEY_STUN_MODE, Setting.Type.STRING, DEFAULT_STUN_MODE));
        settings.put(KEY_STUN_SERVER, new Setting(KEY_STUN_SERVER, Setting.Type.STRING, DEFAULT_STUN_SERVER));
        settings.put(KEY_ENABLED_ICE, new Setting(KEY_ENABLED_ICE, Setting.Type.BOOLEAN, DEFAULT_ENABLED_ICE));
        settings.put(KEY_ENABLED_TURN, new Setting(KEY_ENABLED_TURN, Setting.Type.BOOLEAN, DEFAULT_ENABLED_TURN));
        settings.put(KEY_TURN_SERVER, new Setting(KEY_TURN_SERVER, Setting.Type.STRING, DEFAULT_TURN_SERVER));
        settings.put(KEY_TURN_REALM, new Setting(KEY_TURN_REALM, Setting.Type.STRING, DEFAULT_TURN_REALM));
        settings.put(KEY_TURN_USERNAME, new Setting(KEY_TURN_USERNAME, Setting.Type.STRING, DEFAULT_TURN_USERNAME));
        settings.put(KEY_TURN_PASSWORD, new Setting(KEY_TURN_PASSWORD, Setting.Type.STRING, DEFAULT_TURN_PASSWORD));
        settings.put(KEY_CONTACT_REWRITE, new Setting(KEY_CONTACT_REWRITE, Setting.Type.BOOLEAN, DEFAULT_CONTACT_REWRITE));

        settings.put(KEY_XMPP_LOGIN, new Setting(KEY_XMPP_LOGIN, Setting.Type.STRING, DEFAULT_XMPP_LOGIN));
        settings.put(KEY_XMPP_PASSWORD, new Setting(KEY_XMPP_PASSWORD, Setting.Type.STRING, DEFAULT_XMPP_PASSWORD));
        settings.put(KEY_XMPP_SERVER_LIST, new Setting(KEY_XMPP_SERVER_LIST, Setting.Type.STRING, DEFAULT_XMPP_SERVER_LIST_VALUE));
        settings.put(KEY_XMPP_SERVER, new Setting(KEY_XMPP_SERVER, Setting.Type.STRING, DEFAULT_XMPP_SERVER));
        settings.put(KEY_XMPP_PORT, new Setting(KEY_XMPP_PORT, Setting.Type.STRING, DEFAULT_XMPP_PORT));
        settings.put(KEY_XMPP_SERVICE, new Setting(KEY_XMPP_SERVICE, Setting.Type.STRING, DEFAULT_XMPP_SERVICE));
        settings.put(KEY_XMPP_REGISTER_ON_STARTUP, new Setting(KEY_XMPP_REGISTER_ON_STARTUP, Setting.Type.BOOLEAN, DEFAULT_XMPP_REGISTER_ON_STARTUP));
        settings.put(KEY_XMPP_PRESENCE, new Setting(KEY_XMPP_PRESENCE, Setting.Type.STRING, DEFAULT_XMPP_PRESENCE));
        settings.put(KEY_XMPP_PRESENCE_STATUS, new Setting(KEY_XMPP_PRESENCE_STATUS, Setting.Type.STRING, DEFAULT_XMPP_PRESENCE_STATUS));

        settings.put(KEY_DEFAULT_CALL, new Setting(KEY_DEFAULT_CALL, Setting.Type.STRING, DEFAULT_DEFAULT_CALL));

        settings.put(KEY_VIDEO_FRONT_CAMERA, new Setting(KEY_VIDEO_FRONT_CAMERA, Setting.Type.BOOLEAN, DEFAULT_VIDEO_FRONT_CAMERA));
        settings.put(KEY_VIDEO_TABLET_FIX, new Setting(KEY_VIDEO_TABLET_FIX, Setting.Type.BOOLEAN, DEFAULT_VIDEO_TABLET_FIX));
        settings.put(KEY_VIDEO_CAMERA_PREVIEW_FIX, new Setting(KEY_VIDEO_CAMERA_PREVIEW_FIX, Setting.Type.BOOLEAN, DEFAULT_VIDEO_CAMERA_PREVIEW_FIX));
        settings.put(KEY_VIDEO_BPS, new Setting(KEY_VIDEO_BPS, Setting.Type.STRING, DEFAULT_VIDEO_BPS));
        settings.put(KEY_VIDEO_RES, new Setting(KEY_VIDEO_RES, Setting.Type.STRING, DEFAULT_VIDEO_RES));
        settings.put(KEY_VIDEO_FPS, new Setting(KEY_VIDEO_FPS, Setting.Type.STRING, DEFAULT_VIDEO_FPS));

        // Ringtone defaults are read from the device each time an editor is built, through
        // getDefaultRingtone and getDefaultRingtoneSMS. They are null when the device reports no
        // default sound.
        settings.put(KEY_RINGTONE, new Setting(KEY_RINGTONE, Setting.Type.STRING, getDefaultRingtone(context)));
        settings.put(KEY_RINGTONE_SMS, new Setting(KEY_RINGTONE_SMS, Setting.Type.STRING, getDefaultRingtoneSMS(context)));
        settings.put(KEY_KEYTONES, new Setting(KEY_KEYTONES, Setting.Type.BOOLEAN, DEFAULT_KEYTONES));
        settings.put(KEY_VIBRATION, new Setting(KEY_VIBRATION, Setting.Type.BOOLEAN, DEFAULT_VIBRATION));
        settings.put(KEY_BLUETOOTH, new Setting(KEY_BLUETOOTH, Setting.Type.BOOLEAN, DEFAULT_BLUETOOTH));
        settings.put(KEY_EC, new Setting(KEY_EC, Setting.Type.BOOLEAN, DEFAULT_EC));
        settings.put(KEY_VOICEMAIL, new Setting(KEY_VOICEMAIL, Setting.Type.STRING, DEFAULT_VOICEMAIL));

        // Both transport settings are STRING. DEFAULT_TRANSPORT is whatever the library call
        // returned at class initialization, and the security default is "0".
        settings.put(KEY_TRANSPORT, new Setting(KEY_TRANSPORT, Setting.Type.STRING, DEFAULT_TRANSPORT));
        settings.put(KEY_SECURITY_TRANSPORT, new Setting(KEY_SECURITY_TRANSPORT, Setting.Type.STRING, DEFAULT_SECURITY_TRANSPORT));

        settings.put(KEY_MESSAGE_TYPE, new Setting(KEY_MESSAGE_TYPE, Setting.Type.STRING, DEFAULT_MESSAGE_TYPE));
        settings.put(KEY_NATIVE_CALL_MODE, new Setting(KEY_NATIVE_CALL_MODE, Setting.Type.STRING, DEFAULT_NATIVE_CALL_MODE));

        settings.put(KEY_SERVICE_AUTO_START, new Setting(KEY_SERVICE_AUTO_START, Setting.Type.BOOLEAN, DEFAULT_SERVICE_AUTO_START));

        settings.put(KEY_G729, new Setting(KEY_G729, Setting.Type.BOOLEAN, DEFAULT_G729));
        settings.put(KEY_G722_16000, new Setting(KEY_G722_16000, Setting.Type.BOOLEAN, DEFAULT_G722_16000));
        settings.put(KEY_PCMU_8000, new Setting(KEY_PCMU_8000, Setting.Type.BOOLEAN, DEFAULT_PCMU_8000));
        settings.put(KEY_PCMA_8000, new Setting(KEY_PCMA_8000, Setting.Type.BOOLEAN, DEFAULT_PCMA_8000));
        settings.put(KEY_SILK_8000, new Setting(KEY_SILK_8000, Setting.Type.BOOLEAN, DEFAULT_SILK_8000));
        settings.put(KEY_SILK_12000, new Setting(KEY_SILK_12000, Setting.Type.BOOLEAN, DEFAULT_SILK_12000));
        settings.put(KEY_SILK_16000, new Setting(KEY_SILK_16000, Setting.Type.BOOLEAN, DEFAULT_SILK_16000));
        settings.put(KEY_SILK_24000, new Setting(KEY_SILK_24000, Setting.Type.BOOLEAN, DEFAULT_SILK_24000));
        settings.put(KEY_GSM_8000, new Setting(KEY_GSM_8000, Setting.Type.BOOLEAN, DEFAULT_GSM_8000));
        settings.put(KEY_AMR_NB, new Setting(KEY_AMR_NB, Setting.Type.BOOLEAN, DEFAULT_AMR_NB_8000_1));
        settings.put(KEY_AMR_WB, new Setting(KEY_AMR_WB, Setting.Type.BOOLEAN, DEFAULT_AMR_WB_16000_1));
        settings.put(KEY_SPEEX_16000, new Setting(KEY_SPEEX_16000, Setting.Type.BOOLEAN, DEFAULT_SPEEX_16000));
        settings.put(KEY_SPEEX_8000, new Setting(KEY_SPEEX_8000, Setting.Type.BOOLEAN, DEFAULT_SPEEX_8000));
        settings.put(KEY_ILBC_8000, new Setting(KEY_ILBC_8000, Setting.Type.BOOLEAN, DEFAULT_ILBC_8000));
        
        settings.put(KEY_H264_1, new Setting(KEY_H264_1, Setting.Type.BOOLEAN, DEFAULT_H264_1));
        settings.put(KEY_H264_2, new Setting(KEY_H264_2, Setting.Type.BOOLEAN, DEFAULT_H264_2));      
        settings.put(KEY_H263_1998_90000, new Setting(KEY_H263_1998_90000, Setting.Type.BOOLEAN, DEFAULT_H263_1998_90000));
        settings.put(KEY_H263_90000, new Setting(KEY_H263_90000, Setting.Type.BOOLEAN, DEFAULT_H263_90000));
        settings.put(KEY_ACTIVATION_CODE, new Setting(KEY_ACTIVATION_CODE, Setting.Type.STRING, DEFAULT_ACTIVATION_CODE));
        settings.put(KEY_SMS_ACTIVATION_CODE, new Setting(KEY_SMS_ACTIVATION_CODE, Setting.Type.STRING, DEFAULT_SMS_ACTIVATION_CODE));
        settings.put(KEY_SMS_ACTIVATION_CODE_IS_READ, new Setting(KEY_SMS_ACTIVATION_CODE_IS_READ, Setting.Type.BOOLEAN, DEFAULT_SMS_ACTIVATION_CODE_IS_READ));
        settings.put(KEY_OPERATOR_CODE, new Setting(KEY_OPERATOR_CODE, Setting.Type.STRING, DEFAULT_OPERATOR_CODE));
        settings.put(KEY_ACTIVATION_TIMESTAMP, new Setting(KEY_ACTIVATION_TIMESTAMP, Setting.Type.STRING, DEFAULT_ACTIVATION_TIMESTAMP));
        settings.put(KEY_ACTIVATION_PREFIX_URL, new Setting(KEY_ACTIVATION_PREFIX_URL, Setting.Type.STRING, ""));
        settings.put(KEY_ACTIVATION_PREFIX_URL_BACKUP, new Setting(KEY_ACTIVATION_PREFIX_URL_BACKUP, Setting.Type.STRING, ""));
        settings.put(KEY_ACTIVATION_CODE_MD5, new Setting(KEY_ACTIVATION_CODE_MD5, Setting.Type.STRING, DEFAULT_ACTIVATION_CODE_MD5));
        // INT setting starting at -1. It is read with getValueInt and set with setSetting(key,
        // int).
        settings.put(KEY_ACTIVATION_CODE_MODE, new Setting(KEY_ACTIVATION_CODE_MODE, Setting.Type.INT, DEFAULT_ACTIVATION_CODE_MODE));

        settings.put(KEY_DTMF_MODE, new Setting(KEY_DTMF_MODE, Setting.Type.STRING, DEFAULT_DTMF_MODE));
        settings.put(KEY_NATIVE_CALLLOG, new Setting(KEY_NATIVE_CALLLOG, Setting.Type.BOOLEAN, DEFAULT_NATIVE_CALLLOG));
        // File-only BOOLEAN. Its value survives in the settings file but is never read from or
        // written to SharedPreferences.
        settings.put(KEY_WAS_REGISTERED, new Setting(KEY_WAS_REGISTERED, Setting.Type.BOOLEAN, DEFAULT_WAS_REGISTERED, false));
        settings.put(KEY_FIRST_RUN, new Setting(KEY_FIRST_RUN, Setting.Type.BOOLEAN, DEFAULT_FIRST_RUN));
        // Uses the literal true rather than a named default constant.
        settings.put(KEY_FIRST_PAYMENT, new Setting(KEY_FIRST_PAYMENT, Setting.Type.BOOLEAN, true));
        settings.put(KEY_LAST_ACTIVATED_USERNAME, new Setting (KEY_LAST_ACTIVATED_USERNAME, Setting.Type.STRING, DEFAULT_LAST_ACTIVATED_USERNAME));

        settings.put(KEY_ADVERTISEMENT_URL, new Setting(KEY_ADVERTISEMENT_URL, Setting.Type.STRING, DEFAULT_KEY_ADVERTISEMENT_URL));

        settings.put(KEY_BALANCE_URL, new Setting(KEY_BALANCE_URL, Setting.Type.STRING, DEFAULT_KEY_BALANCE_URL));

        // File-only STRING with an empty default. The preferences copy leaves it out in both
        // directions.
        settings.put(KEY_LOG_SENDER_EMAIL, new Setting(KEY_LOG_SENDER_EMAIL, Setting.Type.STRING, "", false));

        // The boxed Boolean defaults here and in the avatar check below unbox to the boolean
        // constructor.
        settings.put(KEY_REGISTERED, new Setting(KEY_REGISTERED, Setting.Type.BOOLEAN, DEFAULT_REGISTERED));

        settings.put(KEY_FIRST_AVATAR_CHECK, new Setting(KEY_FIRST_AVATAR_CHECK, Setting.Type.BOOLEAN, DEFAULT_FIRST_AVATAR_CHECK));
		settings.put(KEY_MSISDN_PREFIX, new Setting(KEY_MSISDN_PREFIX, Setting.Type.STRING, DEFAULT_MSISDN_PREFIX));

        settings.put(KEY_CALL_THRU_ENABLE, new Setting(KEY_CALL_THRU_ENABLE, Setting.Type.BOOLEAN, DEFAULT_CALL_THRU_VALUE));

        settings.put(KEY_CALL_THRU_NUMBER, new Setting(KEY_CALL_THRU_NUMBER, Setting.Type.STRING, DEFAULT_CALL_THRU_NUMBER));

        settings.put(KEY_MY_PROFILE_ALC, new Setting(KEY_MY_PROFILE_ALC, Setting.Type.STRING, DEFAULT_MY_PROFILE_ALC));

        settings.put(KEY_AUTOANSWER_AUDIO, new Setting(KEY_AUTOANSWER_AUDIO, Setting.Type.BOOLEAN, DEFAULT_AUTOANSWER_AUDIO));

        settings.put(KEY_AUTOANSWER_VIDEO, new Setting(KEY_AUTOANSWER_VIDEO, Setting.Type.BOOLEAN, DEFAULT_AUTOANSWER_VIDEO));

        settings.put(KEY_STATUS_BAR_CUSTOM_TEXT, new Setting(KEY_STATUS_BAR_CUSTOM_TEXT, Setting.Type.STRING, ""));

        settings.put(KEY_VOICEMAIL_SEND_EMAIL, new Setting(KEY_VOICEMAIL_SEND_EMAIL, Setting.Type.STRING, DEFAULT_VOICEMAIL_SEND_EMAIL));

        // File-only STRING entry for a token. The paired INT entry below is file-only too, with
        // default 0.
        settings.put(KEY_FACEBOOK_TOKEN, new Setting(KEY_FACEBOOK_TOKEN, Setting.Type.STRING, DEFAULT_FACEBOOK_TOKEN, false));

        settings.put(KEY_FACEBOOK_EXPIRES, new Setting(KEY_FACEBOOK_EXPIRES, Setting.Type.INT, DEFAULT_FACEBOOK_EXPIRES,false));

        settings.put(KEY_WAS_SMS_SENT, new Setting(KEY_WAS_SMS_SENT, Setting.Type.BOOLEAN, DEFAULT_WAS_SMS_SENT, false));

        settings.put(KEY_PUSH_NOTIFICATIONS, new Setting(KEY_PUSH_NOTIFICATIONS, Setting.Type.BOOLEAN, DEFAULT_PUSH_NOTIFICATIONS));

        settings.put(KEY_POP_UP_NOTIFICATIONS, new Setting(KEY_POP_UP_NOTIFICATIONS, Setting.Type.BOOLEAN, DEFAULT_POP_UP_NOTIFICATIONS));

        // Uses the literal false rather than DEFAULT_FIRST_MY_AVATAR_CHECK, though both are false.
        settings.put(KEY_MY_PROFILE_AVATAR_FIRST_CHECK, new Setting(KEY_MY_PROFILE_AVATAR_FIRST_CHECK, Setting.Type.BOOLEAN, false));

        settings.put(KEY_PUSH_REGISTRATION_ID, new Setting(KEY_PUSH_REGISTRATION_ID, Setting.Type.STRING, DEFAULT_PUSH_REGISTRATION_ID));

        settings.put(KEY_LAST_CONTACTS_VERIFY, new Setting(KEY_LAST_CONTACTS_VERIFY, Setting.Type.STRING, DEFAULT_LAST_CONTACTS_VERIFY));

        // Registered as STRING and flagged for preferences, so a value set here is kept by both
        // the settings file and the preferences copy.
        settings.put(KEY_WEB_SERVER_OVERRIDE, new Setting(KEY_WEB_SERVER_OVERRIDE, Setting.Type.STRING, ""));
                
        settings.put(KEY_REGISTRATION_NUMBER_SENT, new Setting(KEY_REGISTRATION_NUMBER_SENT, Setting.Type.STRING, DEFAULT_REGISTRATION_NUMBER_SENT));
        
        settings.put(KEY_REGISTRATION_COUNTRY_SENT, new Setting(KEY_REGISTRATION_COUNTRY_SENT, Setting.Type.STRING, DEFAULT_REGISTRATION_COUNTRY_SENT));
        
        settings.put(KEY_USE_VIPPIE_RINGTONE, new Setting(KEY_USE_VIPPIE_RINGTONE, Setting.Type.BOOLEAN, DEFAULT_USE_VIPPIE_RINGTONE));
                
        settings.put(KEY_USE_VIPPIE_RINGTONE_SMS, new Setting(KEY_USE_VIPPIE_RINGTONE_SMS, Setting.Type.BOOLEAN, DEFAULT_USE_VIPPIE_SMS_RING));
                
        settings.put(KEY_WAS_VOICEMAIL_CHECKED, new Setting(KEY_WAS_VOICEMAIL_CHECKED, Setting.Type.BOOLEAN, DEFAULT_WAS_VOICEMAIL_CHECKED));
        
        settings.put(KEY_MY_PROFILE_EMAIL, new Setting(KEY_MY_PROFILE_EMAIL, Setting.Type.STRING, DEFAULT_MY_PROFILE_EMAIL));
                                
	}

	/**
	 * Holds one entry as text: its key, a type code, the default and the current value. The typed
	 * getters parse the text on each read. Keeping every value as a string lets load and save
	 * treat all types the same, and the setValue overloads convert booleans and ints with
	 * String.valueOf.
	 */
	public static class Setting {
		/**
		 * Plain int codes, compared in the switch statements of loadFromPreferences and
		 * saveToPreferences. A code other than these three makes both methods skip the entry.
		 */
		public static class Type {
            /** Boolean value. */
            public static final int BOOLEAN = 2;
            /** Integer value. */
            public static final int INT = 3;
            /** String value. */
            public static final int STRING = 1;
        }

		/**
		 * init overwrites this in every constructor, so the initializer only sets the value before
		 * init runs.
		 */
		private int mType = Type.STRING;
        private String mKey = null;
        /**
         * mDefaultValue never changes after construction. reset copies it back into mValue.
         */
        private String mDefaultValue = null;
        private String mValue = null;
        /**
         * True unless a four-argument constructor passes false. When false, the preferences copy
         * skips this entry, but save still writes it to the file.
         */
        private boolean mExistsInPreferences = true;

        /**
         * The six constructors differ only in how the default becomes text. Strings are kept as
         * they are; ints and booleans go through String.valueOf, so 5222 becomes "5222" and true
         * becomes "true".
         */
        Setting(String key, int type, String defaultValue) {
            init(key, type, defaultValue);
        }

        Setting(String key, int type, String defaultValue, boolean preferences) {
            init(key, type, defaultValue);

            mExistsInPreferences = preferences;
        }

        Setting(String key, int type, int defaultValue) {
            init(key, type, String.valueOf(defaultValue));
        }

        Setting(String key, int type, int defaultValue, boolean preferences) {
            init(key, type, String.valueOf(defaultValue));

            mExistsInPreferences = preferences;
        }

        Setting(String key, int type, boolean defaultValue) {
            init(key, type, String.valueOf(defaultValue));
        }

        Setting(String key, int type, boolean defaultValue, boolean preferences) {
            init(key, type, String.valueOf(defaultValue));

            mExistsInPreferences = preferences;
        }

        public int getType() {
            return mType;
        }

        public String getKey() {
            return mKey;
        }

        public String getDefaultValue() {
            return mDefaultValue;
        }

        /**
         * Boolean.parseBoolean returns true only for "true" in any letter case and false for
         * anything else, including null, so this never throws.
         */
        public boolean getDefaultValueBoolean() {
            return Boolean.parseBoolean(mDefaultValue);
        }

        /**
         * Throws NumberFormatException when the default is not decimal text. INT settings get
         * their defaults from the int constructors, so for them the text parses.
         */
        public int getDefaultValueInt() {
            return Integer.parseInt(mDefaultValue);
        }

        /**
         * Performs no type check. setSetting adds one, but load passes text from the file straight
         * to this method.
         */
        public void setValue(String value) {
            mValue = value;
        }

        public void setValue(boolean value) {
            mValue = String.valueOf(value);
        }

        public void setValue(int value) {
            mValue = String.valueOf(value);
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Cannot throw: a value that is not "true" in any case, including null, reads as false.
         */
        public boolean getValueBoolean() throws NumberFormatException {
            return Boolean.parseBoolean(mValue);
        }

        /**
         * Parses on each call. It throws NumberFormatException when the current text is not a
         * decimal int, for example after load reads "abc" for an INT key from the file.
         */
        public int getValueInt() throws NumberFormatException {
            return Integer.parseInt(mValue);
        }

        public boolean existsInPreferences() {
            return mExistsInPreferences;
        }

        /**
         * Restores the default in memory only. The file and preferences change only on a later
         * save.
         */
        public void reset() {
            mValue = mDefaultValue;
        }

        /**
         * Sets the value and the default to the same text, so a new Setting reads its default
         * until setValue or load changes it.
         */
        private void init(String key, int type, String defaultValue) {
            mKey = key;
            mType = type;
            mDefaultValue = defaultValue;
            mValue = defaultValue;
        }

    }

    /**
     * A new editor holds file values for the keys the file has and defaults for all other keys.
     */
    public SettingsEditor(Context context, String fileName) {
        mContext = context;
        mFileName = fileName;
        mSettings = new HashMap<String, Setting>();
 
        initDefaults(context, mSettings);
  
        // load may also read shared preferences and write a new file, so building an editor does
        // disk I/O.
        load();
    }

    /**
     * Writes the map to the settings file only; SharedPreferences changes only through
     * saveToPreferences. Errors are logged inside save, so the caller gets no failure signal.
     */
    public void commit() {
        save();
    }

    /**
     * Re-reads the file over the current values. A setting absent from the file keeps its current
     * in-memory value instead of returning to its default, so call resetToDefaults first for a
     * clean read.
     */
    public void reload() {
        load();
    }

    /**
     * Changes memory only. Call commit to make the reset reach the file.
     */
    public void resetToDefaults() {
        Collection<Setting> values = mSettings.values();
        for (Setting setting : values) {
            setting.reset();
        }
    }

    /**
     * Returns the Setting held in the map itself, so setValue on it changes what commit writes.
     * Returns null for an unregistered key.
     */
    public Setting get(String key) {
        return mSettings.get(key);
    }

    /**
     * Only STRING settings accept a String. For an unknown key or another type it returns false
     * and changes nothing. This overload starts from true and clears the flag on failure; the
     * other overloads start from false and set it on success.
     */
    public boolean setSetting(String key, String value) {
        boolean result = true;
        Setting setting = mSettings.get(key);
        if (setting != null && setting.getType() == Setting.Type.STRING) {
            setting.setValue(value);
        }
        else {
            result = false;
        }

        return result;
    }

    /**
     * Only INT settings accept an int. Numeric settings registered as STRING, such as
     * KEY_SIP_PORT, return false here.
     */
    public boolean setSetting(String key, int value) {
        boolean result = false;
        Setting setting = mSettings.get(key);
        if (setting != null && setting.getType() == Setting.Type.INT) {
            setting.setValue(value);
            result = true;
        }

        return result;
    }

    /**
     * Only BOOLEAN settings accept a boolean. For example, setSetting(KEY_EC, false) stores
     * "false" and returns true.
     */
    public boolean setSetting(String key, boolean value) {
        boolean result = false;
        Setting setting = mSettings.get(key);
        if (setting != null && setting.getType() == Setting.Type.BOOLEAN) {
            setting.setValue(value);
            result = true;
        }

        return result;
    }

    /**
     * Overwrites each preferences-flagged entry from the store, falling back to the entry's
     * default when the store has no value under that key. A missing preference therefore resets
     * the entry instead of keeping its current value. File-only entries keep their values.
     * SharedPreferences getters throw ClassCastException when the stored value has a different
     * type from the one requested.
     */
    public void loadFromPreferences(SharedPreferences preferences) {
        Collection<Setting> values = mSettings.values();
        for (Setting setting : values) {
            if (setting.existsInPreferences()) {
                switch (setting.getType()) {
                    case Setting.Type.STRING:
                        setting.setValue(preferences.getString(setting.getKey(), setting.getDefaultValue()));
                        break;
                    case Setting.Type.BOOLEAN:
                        setting.setValue(preferences.getBoolean(setting.getKey(), setting.getDefaultValueBoolean()));
                        break;
                    case Setting.Type.INT:
                        setting.setValue(preferences.getInt(setting.getKey(), setting.getDefaultValueInt()));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Puts every preferences-flagged entry into one editor and commits once, so the store receives
     * all the changes together. File-only entries are left out.
     */
    public void saveToPreferences(SharedPreferences preferences) {
        Collection<Setting> values = mSettings.values();
        SharedPreferences.Editor editor = preferences.edit();
        for (Setting setting : values) {
            if (setting.existsInPreferences()) {
                switch (setting.getType()) {
                    case Setting.Type.STRING:
                        editor.putString(setting.getKey(), setting.getValue());
                        break;
                    case Setting.Type.BOOLEAN:
                        // STRING values are put as they are, while BOOLEAN and INT values are
                        // parsed from their text first. A failure in getValueInt throws before
                        // editor.commit is reached, so the store is left unchanged.
                        editor.putBoolean(setting.getKey(), setting.getValueBoolean());
                        break;
                    case Setting.Type.INT:
                        editor.putInt(setting.getKey(), setting.getValueInt());
                        break;
                    default:
                        break;
                }
            }
        }

        // SharedPreferences.Editor.commit writes to disk synchronously and returns only after the
        // write.
        editor.commit();
    }

    // Reads "key=value" lines from the settings file; without a file, settings come from shared preferences.
    private void load() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(mContext
                    .openFileInput(mFileName)));

            String line = null;
            int pos = -1;
            // readLine returns null at the end of the file, which ends the loop.
            while ((line = in.readLine()) != null) {
                pos = line.indexOf('=');
                // pos > 0 skips lines with no '=' (pos is -1) and lines starting with '=' (empty
                // key). For "x=1", pos is 1, the key is "x" and the value is "1". Because the
                // split is at the first '=', "a=b=c" sets key a to "b=c".
                if (pos > 0) {
                    String key = line.substring(0, pos);
                    String value = line.substring(pos + 1);
                    // Only keys registered by initDefaults are updated, so the file cannot add new
                    // settings.
                    Setting setting = mSettings.get(key);
                    if (setting != null) {
                        setting.setValue(value);
                    }
                    else {
                        // Lines for unregistered keys are logged and dropped. Renaming a key
                        // constant therefore loses the stored value on the next load.
                        Log.w("Unknow setting: " + key);
                    }
                }
            }
            
        } catch (FileNotFoundException ex) {
            // A missing file is the first-run path: values come from the default shared
            // preferences instead.
            Log.i("Loading settings for shared preferences");
            loadFromPreferences(PreferenceManager
                    .getDefaultSharedPreferences(VippieApplication.getContext()));
            // Writing the file right away makes the next load take the file path and skip
            // preferences. This includes file-only entries, which are written with their defaults.
            save();
        } catch (Exception ex) {
            // Any other failure is logged and stops reading. Lines already read keep their values,
            // and the remaining entries keep what they had.
            Log.e(ex);
        } finally {
            try {
                // A failure while closing is only logged.
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }

    /**
     * Rewrites the whole file from the map. MODE_PRIVATE replaces any old content, and every entry
     * is written, including those kept out of preferences. Line order follows HashMap iteration,
     * which load does not depend on.
     */
    private void save() {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(mContext
                    .openFileOutput(mFileName, Context.MODE_PRIVATE)));
            // The loop reads current values at write time, so changes made through get() or
            // setSetting before commit are included.
            Collection<Setting> values = mSettings.values();
            for (Setting setting : values) {
                // Each line is the key, '=', the value and a newline, which is the format load
                // splits at the first '='.
                out.writeBytes(setting.getKey() + "=" + setting.getValue()
                        + "\n");
            }
        } catch (Exception ex) {
            // Failures are logged, not thrown, so callers of commit and load see no error.
            Log.e(ex);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }

	/**
	 * Asks RingtoneManager for the current default ringtone and returns its URI text, or null when
	 * none is set. initDefaults calls it once per editor.
	 */
	static String getDefaultRingtone(Context context) {

        Uri defaultRingtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        return defaultRingtone == null ? null : defaultRingtone.toString();
	}

    /**
     * Works like getDefaultRingtone but for the notification sound, and supplies the default for
     * KEY_RINGTONE_SMS.
     */
    static String getDefaultRingtoneSMS(Context context) {

        Uri defaultRingtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);

        return defaultRingtone == null ? null : defaultRingtone.toString();
    }
}
