/*
 * Presence info built from a status, optionally with text and an avatar change stamp, that can
 * report whether it is the SIP manager's shared null instance.
 */
package com.dalromex.easicall.rlmi;

import com.dalromex.easicall.VippieApplication;
import com.jalvatra.sip.ISipPresenceManager;

public class RlmiSinglePresenceInfo extends ISipPresenceManager.PresenceInfo {
	public RlmiSinglePresenceInfo(int presenceStatus) {
		setPresenceStatus(presenceStatus);
	}

	public RlmiSinglePresenceInfo(
			int presenceStatus, String presenceText, String lastChange) {
		setPresenceStatus(presenceStatus);
		setPresenceText(presenceText);
		setAvatarLastChange(lastChange);
	}
	
	@Override
	public int getSipPresenceIconResource() {
		return super.getSipPresenceIconResource();
	}
	
	public boolean isVippie() {
		// The comparison is by reference, so only the exact object returned by getNullPresenceInfo
		// reports false; any other instance, even with equal fields, reports true.
		return VippieApplication.getSipManager().getPresenceManager().getNullPresenceInfo() != this;
	}
	
	@Override
	public String toString() {
		return String.format("isVippie:%b %s", isVippie(), super.toString());
	}
}
