package com.jalvatra.sip;

/**
 * Message waiting indication: the voicemail counts the server reports.
 */
public interface ISipMwiManager {

	interface MwiManagerListener {
		void onNewVoiceMessages(int newCount, int oldCount);

		void onMwiOpen(ISipMwiManager mwiManager);

		void onMwiClose();
	}

	void registerListener(MwiManagerListener listener);

	void unregisterListener(MwiManagerListener listener);

	/**
	 * Set when the user declined to hear the new voice messages.
	 */
	void setCancel(boolean cancel);
}
