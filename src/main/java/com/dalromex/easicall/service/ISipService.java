package com.dalromex.easicall.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The SIP service's binder interface, written as AIDL would generate it. The service runs in the
 * application's process, so a bind hands back the Stub object itself and no parcel marshalling
 * is needed.
 */
public interface ISipService extends IInterface {

	abstract class Stub extends Binder implements ISipService {
		private static final String DESCRIPTOR = "com.dalromex.easicall.service.ISipService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The interface behind a binder from onServiceConnected: the local Stub, or null for a
		 * null binder or one from another process.
		 */
		public static ISipService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof ISipService ? (ISipService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	void acceptCall(int callId, boolean hasVideo) throws RemoteException;

	String getCallInfo(int callId) throws RemoteException;

	/**
	 * number is "sip:user@host". Returns the call id, or -1 on failure.
	 */
	int makeCall(String number, boolean hasVideo) throws RemoteException;

	void rejectCall(int callId) throws RemoteException;

	void releaseCall(int callId) throws RemoteException;

	void register(String userName, String password, String proxy, int port, String authUserName, String displayName,
			boolean allowContactRewrite, boolean isTriggeredFromPushNotification) throws RemoteException;

	void unregister() throws RemoteException;

	int getRegistrationStatus() throws RemoteException;

	void sendDTMF(int callId, String digits, int mode) throws RemoteException;

	boolean sendInfo(String message, String number, String contentType, String callId) throws RemoteException;

	boolean sendMessage(String message, String number, String contentType, String callId, String confirmationId)
			throws RemoteException;

	void setCallHold(int callId, boolean hold) throws RemoteException;

	void setCallVideo(int callId, boolean activate) throws RemoteException;

	void addToConference(int callId) throws RemoteException;

	void removeFromConference(int callId) throws RemoteException;

	void transferCall(int callId, String number) throws RemoteException;

	void transferCalls(int callId, int destCallId) throws RemoteException;

	void setMute(boolean mute) throws RemoteException;

	boolean isMuted() throws RemoteException;

	void setSpeakerEnable(boolean enable) throws RemoteException;

	boolean isSpeakerEnabled() throws RemoteException;

	void setBluetoothEnable(boolean enable) throws RemoteException;

	void setTunnelPort(int port) throws RemoteException;

	void setTunnelIP(String ip) throws RemoteException;

	/**
	 * type 0 audio, 1 video; priority 0 disables the codec.
	 */
	void setCodecPriority(String codec, int priority, int type) throws RemoteException;

	int makeCallToParking(String number, boolean video, String replacesHeader) throws RemoteException;

	int publishMyPresence(int status, String note) throws RemoteException;

	int subscribeForPresence(String uri, boolean subscribe) throws RemoteException;

	int sendPresenceSubscribeRequestResponse(String uri, boolean accept) throws RemoteException;

	int rlmiSubscribeToList(String resourceListUri) throws RemoteException;

	int rlmiUnsubscribeFromList(String resourceListUri) throws RemoteException;
}
