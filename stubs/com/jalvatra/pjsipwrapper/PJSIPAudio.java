// Stand-in for the native media layer (PJSIP audio), which this build does not have: it only holds
// the state that the app sets.
package com.jalvatra.pjsipwrapper;

/**
 * Device-wide audio switches of the call: microphone mute, speaker and Bluetooth.
 */
public class PJSIPAudio {
	private static boolean sMuted;
	private static boolean sSpeaker;
	private static boolean sBluetooth;

	public static synchronized void setMute(boolean mute) {
		sMuted = mute;
	}

	public static synchronized boolean isMuted() {
		return sMuted;
	}

	public static synchronized void setSpeaker(boolean enable) {
		sSpeaker = enable;
	}

	public static synchronized boolean isSpeakerEnable() {
		return sSpeaker;
	}

	public static synchronized void setBluetoothEnable(boolean enable) {
		sBluetooth = enable;
	}

	public static synchronized boolean isBluetoothEnable() {
		return sBluetooth;
	}
}
