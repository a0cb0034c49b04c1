/*
 * Gives typed access to the app's stored settings through one SettingsEditor. Each getter looks up
 * its key at call time and converts the stored text to the type asked for. Each setter stores text
 * and commits at once. Nothing is cached here except the editor, so a change made through
 * getEditor shows in the next get. Numeric keys fall back to their default when the stored text
 * does not parse. A few getters derive their value: the video size from an index, the echo tail
 * from a flag, and the XMPP account from several keys. One shared instance, tied to the
 * application's context, comes from getInstance.
 */
package com.dalromex.easicall.settings;

import android.content.Context;
import android.net.Uri;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.dalromex.easicall.util.VersionManager;
import com.jalvatra.util.Log;

import java.io.File;

/**
 * The application's settings, read from and written to the SettingsEditor's private file.
 */
public class SettingsManagerImpl implements AndroidSettings {

	/**
	 * Name handed to SettingsEditor for its store; changing it points the app at a different
	 * store, so values saved under the old name would no longer be read.
	 */
	private static final String SETTINGS_FILE = "vippie_settings";
	private static final String ZRTP_FILE = "zrtp.zid";
	/**
	 * Echo-canceller tail in milliseconds that getEchoCancellationTail reports while echo
	 * cancellation is on; off gives 0.
	 */
	private static final int EC_TAIL_MS = 200;
	/**
	 * Indexed by the stored video resolution value, from 0 for 176x144 to 3 for 640x480, so
	 * reordering changes what every saved index means.
	 */
	private static final VideoSize[] VIDEO_SIZES = { new VideoSize(176, 144), new VideoSize(320, 240),
			new VideoSize(352, 288), new VideoSize(640, 480) };

	/**
	 * Read and replaced only inside getInstance, under the class lock.
	 */
	private static SettingsManagerImpl sInstance;

	private final Context mContext;
	private final SettingsEditor mEditor;

	private SettingsManagerImpl(Context context) {
		mContext = context;
		mEditor = new SettingsEditor(context, SETTINGS_FILE);
	}

	/**
	 * The settings of the running application (made anew when the application is).
	 */
	public static synchronized SettingsManagerImpl getInstance() {
		// When VippieApplication reports a context other than the cached one, a new instance with
		// a new editor replaces it, so the shared instance always wraps the current context.
		if (sInstance == null || sInstance.mContext != VippieApplication.getContext()) {
			sInstance = new SettingsManagerImpl(VippieApplication.getContext());
		}
		return sInstance;
	}

	private String string(String key) {
		return mEditor.get(key).getValue();
	}

	private boolean bool(String key) {
		return mEditor.get(key).getValueBoolean();
	}

	/**
	 * The value is trimmed before parsing, so " 5060 " gives 5060. "abc", an empty string or a
	 * null value (its NullPointerException is caught too) log a warning and use the key's default,
	 * which is parsed outside the try and so must be numeric text.
	 */
	private int integer(String key) {
		try {
			return Integer.parseInt(string(key).trim());
		} catch (Exception e) {
			Log.w("Setting " + key + " is not a number, using its default");
			return Integer.parseInt(mEditor.get(key).getDefaultValue());
		}
	}

	/**
	 * Commits after every single value, so each setter persists on its own and several changes in
	 * a row mean one commit each.
	 */
	private void set(String key, String value) {
		mEditor.get(key).setValue(value);
		mEditor.commit();
	}

	@Override
	public SettingsEditor getEditor() {
		return mEditor;
	}

	public boolean isCallThruEnabled() {
		return bool(SettingsEditor.KEY_CALL_THRU_ENABLE);
	}

	public String getCallthruNumber() {
		return string(SettingsEditor.KEY_CALL_THRU_NUMBER);
	}

	@Override
	public boolean isFirstRun() {
		return bool(SettingsEditor.KEY_FIRST_RUN);
	}

	@Override
	public String getUserName() {
		return string(SettingsEditor.KEY_USER_NAME);
	}

	@Override
	public boolean isRegistered() {
		return bool(SettingsEditor.KEY_REGISTERED);
	}

	@Override
	public String getCoutryCode() {
		return string(SettingsEditor.KEY_COUNTRY_CODE);
	}

	@Override
	public String getSipServer() {
		return string(SettingsEditor.KEY_SIP_SERVER);
	}

	@Override
	public int getSipPort() {
		return integer(SettingsEditor.KEY_SIP_PORT);
	}

	@Override
	public int getTransport() {
		return integer(SettingsEditor.KEY_TRANSPORT);
	}

	@Override
	public int getSecurityTransport() {
		return integer(SettingsEditor.KEY_SECURITY_TRANSPORT);
	}

	@Override
	public int getStunMode() {
		return integer(SettingsEditor.KEY_STUN_MODE);
	}

	@Override
	public String getStunServer() {
		return string(SettingsEditor.KEY_STUN_SERVER);
	}

	@Override
	public String getAuthUserName() {
		return string(SettingsEditor.KEY_AUTH_USER_NAME);
	}

	@Override
	public String getPassword() {
		return string(SettingsEditor.KEY_PASSWORD);
	}

	@Override
	public String getDisplayName() {
		return string(SettingsEditor.KEY_DISPLAY_NAME);
	}

	@Override
	public String getVoiceMailNumber() {
		return string(SettingsEditor.KEY_VOICEMAIL);
	}

	@Override
	public String getRegistrationCountry() {
		return string(SettingsEditor.KEY_REGISTRATION_COUNTRY_SENT);
	}

	@Override
	public String getRegistrationNumber() {
		return string(SettingsEditor.KEY_REGISTRATION_NUMBER_SENT);
	}

	@Override
	public void setRegistrationNumber(String suggestNumber) {
		set(SettingsEditor.KEY_REGISTRATION_NUMBER_SENT, suggestNumber);
	}

	@Override
	public void setRegistrationCountry(String iso) {
		set(SettingsEditor.KEY_REGISTRATION_COUNTRY_SENT, iso);
	}

	@Override
	public boolean isIceEnabled() {
		return bool(SettingsEditor.KEY_ENABLED_ICE);
	}

	@Override
	public boolean isTurnEnabled() {
		return bool(SettingsEditor.KEY_ENABLED_TURN);
	}

	@Override
	public String getTurnServer() {
		return string(SettingsEditor.KEY_TURN_SERVER);
	}

	@Override
	public String getTurnRealm() {
		return string(SettingsEditor.KEY_TURN_REALM);
	}

	@Override
	public String getTurnUsername() {
		return string(SettingsEditor.KEY_TURN_USERNAME);
	}

	@Override
	public String getTurnPassword() {
		return string(SettingsEditor.KEY_TURN_PASSWORD);
	}

	@Override
	public int getVideoCamera() {
		// Stored as a boolean and reported as a VideoCamera constant: true gives FRONT, false
		// gives MAIN.
		return bool(SettingsEditor.KEY_VIDEO_FRONT_CAMERA) ? VideoCamera.FRONT : VideoCamera.MAIN;
	}

	@Override
	public String getVoicemailSendEmail() {
		return string(SettingsEditor.KEY_VOICEMAIL_SEND_EMAIL);
	}

	@Override
	public void setVoicemailSendEmail(String email) {
		set(SettingsEditor.KEY_VOICEMAIL_SEND_EMAIL, email);
	}

	@Override
	public int getVideoBPS() {
		return integer(SettingsEditor.KEY_VIDEO_BPS);
	}

	@Override
	public int getVideoFPS() {
		return integer(SettingsEditor.KEY_VIDEO_FPS);
	}

	@Override
	public boolean getAllowContactRewrite() {
		return bool(SettingsEditor.KEY_CONTACT_REWRITE);
	}

	@Override
	public boolean isVideoEnabled() {
		// Taken from VersionManager.VIDEO rather than from the store, so no stored setting changes
		// it.
		return VersionManager.VIDEO;
	}

	@Override
	public VideoSize getVideoSize() {
		int index = integer(SettingsEditor.KEY_VIDEO_RES);
		// Out-of-range indices are clamped: 7 becomes 3 (640x480), and -1 becomes 0 (176x144).
		return VIDEO_SIZES[Math.max(0, Math.min(index, VIDEO_SIZES.length - 1))];
	}

	@Override
	public int getSipPresence() {
		return integer(SettingsEditor.KEY_SIP_PRESENCE);
	}

	@Override
	public boolean isSipPresencePublishEnabled() {
		// True only when the stored method number equals PRESENCE_PUBLISH_METHOD_AGENT; any other
		// number, or a default used after a parse failure, that differs from it gives false.
		return integer(SettingsEditor.KEY_SIP_PRESENCE_PUBLISH_METHOD) == SettingsEditor.PRESENCE_PUBLISH_METHOD_AGENT;
	}

	@Override
	public void setSipPresenceStatus(String value) {
		set(SettingsEditor.KEY_SIP_PRESENCE_STATUS, value);
	}

	@Override
	public String getSipPresenceStatus() {
		return string(SettingsEditor.KEY_SIP_PRESENCE_STATUS);
	}

	@Override
	public int getEchoCancellationTail() {
		return bool(SettingsEditor.KEY_EC) ? EC_TAIL_MS : 0;
	}

	@Override
	public String getOutboundProxy() {
		return string(SettingsEditor.KEY_OUTBOUND_PROXY);
	}

	@Override
	public int getCallMode() {
		return integer(SettingsEditor.KEY_DEFAULT_CALL);
	}

	@Override
	public int getNativeCallMode() {
		return integer(SettingsEditor.KEY_NATIVE_CALL_MODE);
	}

	@Override
	public int getDtmfMode() {
		return integer(SettingsEditor.KEY_DTMF_MODE);
	}

	@Override
	public int getMessageType() {
		return integer(SettingsEditor.KEY_MESSAGE_TYPE);
	}

	@Override
	public boolean isDialpadButtonsToneEnabled() {
		return bool(SettingsEditor.KEY_KEYTONES);
	}

	@Override
	public boolean isButtonsVibrationEnabled() {
		return bool(SettingsEditor.KEY_VIBRATION);
	}

	@Override
	public boolean wasVoceimilMailChecked() {
		return bool(SettingsEditor.KEY_WAS_VOICEMAIL_CHECKED);
	}

	/**
	 * Stores "true" or "false", the text that wasVoceimilMailChecked reads back through bool.
	 */
	@Override
	public void setVoceimilmailChecked(boolean checked) {
		set(SettingsEditor.KEY_WAS_VOICEMAIL_CHECKED, String.valueOf(checked));
	}

	@Override
	public boolean isPreviewHorizontalFixEnabled() {
		return bool(SettingsEditor.KEY_VIDEO_CAMERA_PREVIEW_FIX);
	}

	@Override
	public boolean useNativeCallLog() {
		return bool(SettingsEditor.KEY_NATIVE_CALLLOG);
	}

	@Override
	public boolean isVideoTabletFixEnabled() {
		return bool(SettingsEditor.KEY_VIDEO_TABLET_FIX);
	}

	@Override
	public int getTunnelLocalPort() {
		return integer(SettingsEditor.KEY_SIP_TUNNEL_PORT);
	}

	@Override
	public String getTunnelLocalIp() {
		return string(SettingsEditor.KEY_SIP_TUNNEL_LOCAL_IP);
	}

	@Override
	public int getTunnelRemotePort() {
		return integer(SettingsEditor.KEY_SIP_TUNNEL_REMOTE_PORT);
	}

	@Override
	public String getTunnelRemoteIp() {
		return string(SettingsEditor.KEY_SIP_TUNNEL_REMOTE_IP);
	}

	@Override
	public String getTunnelID() {
		return string(SettingsEditor.KEY_TUNNEL_IDS);
	}

	@Override
	public int getCurrentTunnelNr() {
		return integer(SettingsEditor.KEY_TUNNEL_CURRENT);
	}

	/**
	 * Only raises the flag as the text "true"; this class neither clears it nor changes
	 * getCurrentTunnelNr.
	 */
	@Override
	public void useOtherTunnelNextTime() {
		set(SettingsEditor.KEY_TUNNEL_USE_NEXT, "true");
	}

	/**
	 * Reads the same key as getMSISDN, so both always return the same value.
	 */
	@Override
	public String getUserDid() {
		return string(SettingsEditor.KEY_MSISDN);
	}

	@Override
	public String getMSISDN() {
		return string(SettingsEditor.KEY_MSISDN);
	}

	@Override
	public String getMSISDNPrefix() {
		return string(SettingsEditor.KEY_MSISDN_PREFIX);
	}

	/**
	 * The primitive result of bool is boxed, so this never returns null.
	 */
	@Override
	public Boolean isPushNotificationEnabled() {
		return bool(SettingsEditor.KEY_PUSH_NOTIFICATIONS);
	}

	@Override
	public Boolean isPopUpNotificationEnabled() {
		return bool(SettingsEditor.KEY_POP_UP_NOTIFICATIONS);
	}

	@Override
	public boolean autoStartSipManager() {
		return bool(SettingsEditor.KEY_SERVICE_AUTO_START);
	}

	@Override
	public boolean isVippieRingtoneOn() {
		return bool(SettingsEditor.KEY_USE_VIPPIE_RINGTONE);
	}

	@Override
	public boolean isVippieSmsRingtoneOn() {
		return bool(SettingsEditor.KEY_USE_VIPPIE_RINGTONE_SMS);
	}

	@Override
	public Uri getRingtoneUri() {
		String value = string(SettingsEditor.KEY_RINGTONE);
		// A missing value and the literal text "null" both mean no ringtone was chosen;
		// SipAudioManager then plays the app's packaged tone.
		return value == null || "null".equals(value) ? null : Uri.parse(value);
	}

	@Override
	public Uri getSmsRingtoneUri() {
		String value = string(SettingsEditor.KEY_RINGTONE_SMS);
		return value == null || "null".equals(value) ? null : Uri.parse(value);
	}

	@Override
	public String getLogSenderEmail() {
		return string(SettingsEditor.KEY_LOG_SENDER_EMAIL);
	}

	@Override
	public void saveLogSenderEmail(String email) {
		set(SettingsEditor.KEY_LOG_SENDER_EMAIL, email);
	}

	@Override
	public void setMyProfileAlc(String alc) {
		set(SettingsEditor.KEY_MY_PROFILE_ALC, alc);
	}

	@Override
	public String getMyProfileAlc() {
		return string(SettingsEditor.KEY_MY_PROFILE_ALC);
	}

	@Override
	public void setMyProfileAvatarChecked(boolean checked) {
		set(SettingsEditor.KEY_MY_PROFILE_AVATAR_FIRST_CHECK, String.valueOf(checked));
	}

	@Override
	public boolean isMyProfileAvatartChecked() {
		return bool(SettingsEditor.KEY_MY_PROFILE_AVATAR_FIRST_CHECK);
	}

	@Override
	public boolean isFirstAvatarCheck() {
		return bool(SettingsEditor.KEY_FIRST_AVATAR_CHECK);
	}

	@Override
	public void setWasSmsSent(Boolean value) {
		set(SettingsEditor.KEY_WAS_SMS_SENT, String.valueOf(value));
	}

	@Override
	public Boolean getWasSmsSent() {
		return bool(SettingsEditor.KEY_WAS_SMS_SENT);
	}

	@Override
	public boolean isServerUpdateDisabled() {
		return bool(SettingsEditor.KEY_SIP_SERVER_DISABLE);
	}

	@Override
	public boolean isBluetoothEnable() {
		return bool(SettingsEditor.KEY_BLUETOOTH);
	}

	@Override
	public boolean getWasRegistered() {
		return bool(SettingsEditor.KEY_WAS_REGISTERED);
	}

	@Override
	public void setWasRegistered(boolean wasRegistered) {
		set(SettingsEditor.KEY_WAS_REGISTERED, String.valueOf(wasRegistered));
	}

	@Override
	public File getZrtpConfigFile(Context context) {
		// Built from the context passed in, not the one this instance holds; only the path is
		// formed, and no file is created.
		return new File(context.getFilesDir(), ZRTP_FILE);
	}

	@Override
	public String getSipInstance() {
		return string(SettingsEditor.KEY_SIP_INSTANCE);
	}

	@Override
	public void setSipInstance(String instance) {
		set(SettingsEditor.KEY_SIP_INSTANCE, instance);
	}

	@Override
	public XmppAccount createXmppAccount() {
		// A null or empty XMPP server setting makes the server-list value the host, taken as one
		// string without splitting.
		String host = string(SettingsEditor.KEY_XMPP_SERVER);
		if (host == null || host.length() == 0) {
			host = string(SettingsEditor.KEY_XMPP_SERVER_LIST);
		}
		// Every value is read now, so the account is a snapshot; later settings changes need
		// another createXmppAccount call.
		return new XmppAccount(host, integer(SettingsEditor.KEY_XMPP_PORT), XmppAccount.DEFAULT_XMPP_RESOURCE,
				string(SettingsEditor.KEY_XMPP_SERVICE), string(SettingsEditor.KEY_XMPP_LOGIN),
				string(SettingsEditor.KEY_XMPP_PASSWORD), bool(SettingsEditor.KEY_XMPP_REGISTER_ON_STARTUP),
				integer(SettingsEditor.KEY_XMPP_PRESENCE), string(SettingsEditor.KEY_XMPP_PRESENCE_STATUS));
	}

	@Override
	public int getRegId() {
		return integer(SettingsEditor.KEY_REG_ID);
	}

	/**
	 * Stored as decimal text, so getRegId's integer parse reads the same number back.
	 */
	@Override
	public void setRegId(int regId) {
		set(SettingsEditor.KEY_REG_ID, String.valueOf(regId));
	}
}
