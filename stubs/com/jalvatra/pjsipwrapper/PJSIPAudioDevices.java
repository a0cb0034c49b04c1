// Stand-in for the native media layer (PJSIP audio devices), which this build does not have: one
// plain configuration for every device.
package com.jalvatra.pjsipwrapper;

import android.media.AudioManager;

/**
 * The audio settings for this device model that AudioController applies around a call.
 */
public class PJSIPAudioDevices {

	public static class Configuration {
		private final int mAudioMode;
		private final boolean mAudioFocus;
		private final int mHacks;

		public Configuration(int audioMode, boolean audioFocus, int hacks) {
			mAudioMode = audioMode;
			mAudioFocus = audioFocus;
			mHacks = hacks;
		}

		/** An AudioManager.MODE_* value. */
		public int getAudioMode() {
			return mAudioMode;
		}

		public boolean isAudioFocusEnabled() {
			return mAudioFocus;
		}

		/** 1: pass through MODE_IN_CALL first, 2: play a short tone, 4: never touch stream or mic mute. */
		public boolean isHackEnabled(int hack) {
			return (mHacks & hack) != 0;
		}

		@Override
		public String toString() {
			return "Configuration mode=" + mAudioMode + " focus=" + mAudioFocus + " hacks=" + mHacks;
		}
	}

	private static final Configuration DEFAULT = new Configuration(AudioManager.MODE_IN_COMMUNICATION, true, 0);

	public static Configuration getConfigurationForThisDevice() {
		return DEFAULT;
	}
}
