package com.jalvatra.sip;

import com.dalromex.easicall.features.attachment.AttachmentManager;
import com.dalromex.easicall.features.avatar.AvatarManager;
import com.dalromex.easicall.sip.SipContactsSynchronizationManager;

/**
 * The SIP account: opens the SIP service, registers a profile and hands out the managers of calls,
 * codecs, presence, messages, voicemail indication and siplink.
 */
public interface ISipManager {

	/**
	 * Status codes are SIP response codes: 200 registered, 0 none (not registered or
	 * unregistered), 400 and above failed.
	 */
	interface SipManagerListener {
		void onOpen(ISipManager sipManager);

		void onReady(ISipManager sipManager);

		void onClose(ISipManager sipManager);

		void onRegistrationStarted(ISipManager sipManager);

		void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, String[] regStateInfo);
	}

	class SipManagerException extends Exception {
		private static final long serialVersionUID = 1L;

		public SipManagerException() {
		}

		public SipManagerException(String message) {
			super(message);
		}

		public SipManagerException(Throwable cause) {
			super(cause);
		}
	}

	void registerListener(SipManagerListener listener);

	void unregisterListener(SipManagerListener listener);

	void open(boolean isTriggeredFromPushNotification) throws SipManagerException;

	void close();

	ISipAudioManager getAudioManager();

	ISipCallsManager getCallManager();

	ISipCodecsManager getCodecsManager();

	boolean isRegistered();

	boolean isRegistering();

	int getLastRegistrationStatus();

	void register(SipProfile profile) throws SipManagerException;

	void unregister() throws SipManagerException;

	SipProfile getSipProfile();

	ISipPresenceManager getPresenceManager();

	ISipMessagesManager getMessagesManager();

	/**
	 * Uploads and downloads the files sent in messages.
	 */
	AttachmentManager getAttachmentManager();

	AvatarManager getAvatarsManager();

	ISipMwiManager getMwiManager();

	ISiplinkManager getSiplinkManager();

	SipContactsSynchronizationManager getSipContactsSynchronizationManager();

	/**
	 * True when the last open came from a push notification; the status notification is then not
	 * shown.
	 */
	boolean isStartedFromPushNotification();
}
