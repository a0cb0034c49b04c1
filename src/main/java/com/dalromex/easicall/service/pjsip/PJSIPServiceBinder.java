/*
 * Exposes the ISipService binder interface by forwarding each call to the static PJSIPManager, or
 * to PJSIPAudio for mute, speaker and Bluetooth routing. The binder keeps no state of its own;
 * call, registration and audio state all live behind those static classes. A PJSIPException
 * reaches the client in one of two ways: call-control operations such as accept, reject, release,
 * register, DTMF, hold, video and transfer rethrow it as a RemoteException, while makeCall,
 * makeCallToParking, sendInfo and sendMessage log it and return a sentinel (-1 or false).
 */
package com.dalromex.easicall.service.pjsip;

import android.os.RemoteException;

import com.dalromex.easicall.service.ISipService;
import com.jalvatra.pjsipwrapper.PJSIPAudio;
import com.jalvatra.util.Log;

public class PJSIPServiceBinder extends ISipService.Stub {
	/**
	 * Any answer failure reaches the client as a bare RemoteException; the PJSIPException and its
	 * message are not attached to it.
	 */
	@Override
	public void acceptCall(int callId, boolean hasVideo) throws RemoteException {
		try {
			PJSIPManager.acceptCall(callId, hasVideo);
		} catch (PJSIPException e) {
			throw new RemoteException();
		}
	}

	@Override
	public String getCallInfo(int callId) throws RemoteException {
		return PJSIPManager.getCallInfo(callId);
	}

	@Override
	public int makeCall(String number, boolean hasVideo) throws RemoteException {
		// Stays -1 if PJSIPManager throws, so the client cannot tell that case apart from a -1
		// returned by PJSIPManager.makeCall itself.
		int status = -1;
		
		try {
			status = PJSIPManager.makeCall(number, hasVideo);
		} catch (PJSIPException e) {
			Log.e(e);
		}
		
		return status;
	}

	@Override
	public void rejectCall(int callId) throws RemoteException {
		try {
			PJSIPManager.rejectCall(callId);
		} catch (PJSIPException e) {
			throw new RemoteException();
		}
	}

	@Override
	public void releaseCall(int callId) throws RemoteException {
		try {
			PJSIPManager.releaseCall(callId);
		} catch (PJSIPException e) {
			throw new RemoteException();
		}
	}

	@Override
	public void register(String userName, String password, String proxy, int port, String authUserName, String displayName, boolean allowContactRewrite, boolean isTriggeredFromPushNotification) throws RemoteException {
		try {
			PJSIPManager.register(userName, password, proxy, port, authUserName, displayName, allowContactRewrite, isTriggeredFromPushNotification);
		} catch (PJSIPException e) {
			throw new RemoteException();
		}
	}

	/**
	 * Passed through with no try block because PJSIPManager.unregister declares no PJSIPException;
	 * otherwise this method would not compile.
	 */
	@Override
	public void unregister() throws RemoteException {
		PJSIPManager.unregister();
	}

	@Override
	public int getRegistrationStatus() throws RemoteException {
		return PJSIPManager.getRegistrationStatus();
	}

	@Override
	public void sendDTMF(int callId, String digits, int mode) throws RemoteException {
		try {
			PJSIPManager.dialDTMF(callId, digits, mode);
		} catch (PJSIPException e) {
			throw new RemoteException();
		}
	}

	@Override
	public boolean sendInfo(String message, String number, String contentType, String callId) throws RemoteException {
		// Remains false when sendInfo throws; true means only that PJSIPManager.sendInfo returned
		// without an exception.
		boolean ret = false;
		
		try {
			PJSIPManager.sendInfo(message, number, contentType, callId);
			ret = true;
		} catch (PJSIPException e) {
			Log.e(e);
		}
		
		return ret;
	}

	@Override
	public boolean sendMessage(String message, String number, String contentType, String callId, String confirmationId) throws RemoteException {
		// Same pattern as sendInfo: the error is logged and false is returned instead of
		// rethrowing.
		boolean ret = false;
		
		try {
			PJSIPManager.sendMessage(message, number, contentType, callId, confirmationId);
			ret = true;
		} catch (PJSIPException e) {
			Log.e(e);
		}
		
		return ret;
	}

	@Override
	public void setCallHold(int callId, boolean hold) throws RemoteException {
		try {
			PJSIPManager.setCallHold(callId, hold);
		} catch (PJSIPException e) {
			throw new RemoteException();
		}
	}

	@Override
	public void setCallVideo(int callId, boolean activate) throws RemoteException {
		try {
			PJSIPManager.setCallVideo(callId, activate);
		} catch (PJSIPException e) {
			throw new RemoteException();
		}
	}

	/**
	 * Conference changes do not catch anything, since PJSIPManager's conference methods declare no
	 * checked PJSIPException.
	 */
	@Override
	public void addToConference(int callId) throws RemoteException {
		PJSIPManager.addToConference(callId);
	}

	@Override
	public void removeFromConference(int callId) throws RemoteException {
		PJSIPManager.removeFromConference(callId);
	}

	@Override
	public void transferCall(int callId, String number) throws RemoteException {
		try {
			PJSIPManager.transferCall(callId, number);
		} catch (PJSIPException e) {
			throw new RemoteException();
		}
	}

	@Override
	public void transferCalls(int callId, int destCallId) throws RemoteException {
		try {
			PJSIPManager.transferCalls(callId, destCallId);
		} catch (PJSIPException e) {
			throw new RemoteException();
		}
	}

	/**
	 * The audio controls take no call id and go to PJSIPAudio rather than PJSIPManager.
	 */
	@Override
	public void setMute(boolean mute) {
		PJSIPAudio.setMute(mute);		
	}

	@Override
	public boolean isMuted() {
		return PJSIPAudio.isMuted();
	}
	
	@Override
	public void setSpeakerEnable(boolean enable) {
		PJSIPAudio.setSpeaker(enable);
	}
	
	@Override
	public boolean isSpeakerEnabled() {
		return PJSIPAudio.isSpeakerEnable();
	}
	
	@Override
	public void setBluetoothEnable(boolean enable) throws RemoteException {
		PJSIPAudio.setBluetoothEnable(enable);
	}
	
	/**
	 * Tunnel settings are forwarded as given, with no range or format check on the port or IP.
	 */
	@Override
	public void setTunnelPort(int port) throws RemoteException {
		PJSIPManager.setTunnelPort(port);
	}
	
	@Override
	public void setTunnelIP(String ip) throws RemoteException {
		PJSIPManager.setTunnelIP(ip);
	}
	
	@Override
	public void setCodecPriority(String codec, int priority, int type) throws RemoteException {
		PJSIPManager.setCodecPriority(codec, priority, type);
	}
	
	@Override
	public int makeCallToParking(String number, boolean video, String replacesHeader) throws RemoteException {
		// Uses the same -1 sentinel as makeCall when PJSIPManager throws.
		int status = -1;
		
		try {
			status = PJSIPManager.makeCallToParking(number, video, replacesHeader);
		} catch (PJSIPException e) {
			Log.e(e);
		}
		
		return status;
	}
	
	/**
	 * The presence and RLMI methods return PJSIPManager's int status unchanged.
	 */
	@Override
	public int publishMyPresence(final int status, final String note) throws RemoteException {
		return PJSIPManager.publishMyPresence(status, note);
	}
	
	@Override
	public int subscribeForPresence(final String uri, final boolean subscribe) throws RemoteException {
		return PJSIPManager.subscribeForPresence(uri, subscribe);
	}
	
	@Override
	public int sendPresenceSubscribeRequestResponse(final String uri, final boolean accept) throws RemoteException {
		return PJSIPManager.sendPresenceSubscribeRequestResponse(uri, accept);
	}

	@Override
	public int rlmiSubscribeToList(String resourceListUri) throws RemoteException {
		return PJSIPManager.rlmiSubscribeToList(resourceListUri);
	}

	@Override
	public int rlmiUnsubscribeFromList(String resourceListUri) throws RemoteException {
		return PJSIPManager.rlmiUnsubscribeFromList(resourceListUri);
	}
}
