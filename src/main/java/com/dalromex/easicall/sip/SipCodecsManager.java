/*
 * Supplies a fixed table of audio and video codecs to the SIP stack, and switches each codec on or
 * off from the user's settings before the base class initialises them. Each codec's settings key
 * is derived from its name, and setUpdateCodec pushes a codec's name, priority and type to the SIP
 * service.
 */
package com.dalromex.easicall.sip;

import android.content.Context;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.service.ISipService;
import com.dalromex.easicall.settings.SettingsEditor;
import com.jalvatra.sip.AbstractSipCodecsManager;
import com.jalvatra.sip.ISipCodecsManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

public class SipCodecsManager extends AbstractSipCodecsManager {

	private static final String G729 = "G729";
	private static final String G722 = "G722/16000";
	private static final String PCMU = "PCMU/8000";
	private static final String PCMA = "PCMA/8000";
	private static final String SILK_8 = "SILK/8000";
	private static final String SILK_12 = "SILK/12000";
	private static final String SILK_16 = "SILK/16000";
	private static final String SILK_24 = "SILK/24000";
	private static final String GSM = "GSM/8000";
	private static final String AMR_NB = "AMR/8000/1";
	private static final String AMR_WB = "AMR-WB/16000/1";
	private static final String SPEEX_16 = "speex/16000";
	private static final String SPEEX_8 = "speex/8000";
	private static final String ILBC = "iLBC/8000";

	//video codecs
	private static final String H264_1 = "H264/116";
	private static final String H264_2 = "H264/117";
	private static final String KEY_H263_1998_115 = "H263-1998/115";
	private static final String KEY_H263_34 = "H263/34";

	// arguments: name, priority, type (0 = audio, 1 = video), default enabled
	private static final ISipCodecsManager.Codec[] sCodecs = new ISipCodecsManager.Codec[] {
		new ISipCodecsManager.Codec(G729, 1, 0, true),
		new ISipCodecsManager.Codec(G722, 0, 0, false),
		new ISipCodecsManager.Codec(PCMU, 0, 0, true),
		new ISipCodecsManager.Codec(PCMA, 0, 0, true),
		new ISipCodecsManager.Codec(SILK_8, 0, 0, true),
		new ISipCodecsManager.Codec(SILK_12, 0, 0, true),
		new ISipCodecsManager.Codec(SILK_16, 0, 0, true),
		new ISipCodecsManager.Codec(SILK_24, 0, 0, true),
		new ISipCodecsManager.Codec(GSM, 0, 0, false),
		new ISipCodecsManager.Codec(AMR_NB, 2, 0, true),
		new ISipCodecsManager.Codec(AMR_WB, 0, 0, true),
		new ISipCodecsManager.Codec(SPEEX_16, 0, 0, false),
		new ISipCodecsManager.Codec(SPEEX_8, 0, 0, false),
		new ISipCodecsManager.Codec(ILBC, 0, 0, false),
		new ISipCodecsManager.Codec(H264_1, 4, 1, true),
		new ISipCodecsManager.Codec(H264_2, 0, 1, true),
		new ISipCodecsManager.Codec(KEY_H263_1998_115, 0, 1, true),
		new ISipCodecsManager.Codec(KEY_H263_34, 0, 1, true),
	};

	/**
	 * Prefix for every codec's settings key; getKey adds the codec name to it.
	 */
	private static final String SETTINGS_KEY_PREFIX = "settings_key_";

	/**
	 * The context is not stored.
	 */
	protected SipCodecsManager(Context context) {
	}

	@Override
	public void open(ISipManager sipManager) {
		super.open(sipManager);
	}

	@Override
	public void close() {
		super.close();
	}

	@Override
	public ISipCodecsManager.Codec[] getCodecs() {
		return sCodecs;
	}

	@Override
	public void initCodecs() {
		setCodecsConfigurationFormSettings(true);
		super.initCodecs();
	}

	@Override
	public void setUpdateCodec(ISipCodecsManager.Codec codec) {
		try {
			Log.i(codec.getName() + " - priority: " + codec.getPriority()
					+ " - type: " + codec.getType());
			getService().setCodecPriority(codec.getName(),
					codec.getPriority(), codec.getType());
		} catch (Exception e) {
			Log.e(e);
		}
	}

	/**
	 * A codec is enabled only when its setting exists and is true. A missing setting disables the
	 * codec whatever its table default, and video codecs stay disabled whenever videoEnable is
	 * false.
	 */
	private void setCodecsConfigurationFormSettings(boolean videoEnable) {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		for (ISipCodecsManager.Codec codec : sCodecs) {
			boolean enable = false;
			if (codec.isVideo()) {
				if (videoEnable) {
					SettingsEditor.Setting setting = editor.get(getKey(codec));
					if (setting != null) {
						enable = setting.getValueBoolean();
					}
				}
			} else {
				SettingsEditor.Setting setting = editor.get(getKey(codec));
				if (setting != null) {
					enable = setting.getValueBoolean();
				}
			}
			codec.setEnable(enable);
		}
	}

	private ISipService getService() {
		return SipManager.getService();
	}

	/**
	 * Prepends settings_key_ and turns slashes and hyphens into underscores; for example,
	 * AMR-WB/16000/1 becomes settings_key_AMR_WB_16000_1.
	 */
	public String getKey(ISipCodecsManager.Codec codec) {
		return (SETTINGS_KEY_PREFIX + codec.getName()).replace("/", "_")
				.replace("-", "_");
	}

}
