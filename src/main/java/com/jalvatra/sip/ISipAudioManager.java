package com.jalvatra.sip;

/**
 * Call audio: volume, microphone, speaker, and the ringing, call-waiting (knocking) and message
 * sounds.
 */
public interface ISipAudioManager {

	void incVolume();

	void decVolume();

	boolean isMicrophoneMuted();

	void setMicrophoneMute(boolean mute);

	boolean isSpeakerEnable();

	void setSpeakerEnable(boolean enable);

	void playNotification();

	void stopRinging(Object call);

	void stopKnocking(Object call);
}
