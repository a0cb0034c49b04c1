package com.dalromex.easicall.sip;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Uri;

/**
 * Presence while no presence service is joined: every contact is offline and never changes,
 * nothing is published or subscribed, and no subscription request is pending.
 */
public class OfflinePresenceManager implements ISipPresenceManager {

	private static final PresenceInfo NULL_PRESENCE_INFO = new PresenceInfo();

	@Override
	public void onContacsChanged() {
	}

	@Override
	public boolean isPresenceFunctionalityEnabled() {
		return false;
	}

	@Override
	public void addPresenceListener(ISipPresenceListener listener) {
	}

	@Override
	public void removePresenceListener(ISipPresenceListener listener) {
	}

	@Override
	public void publishMyPresence(int status, String text) {
	}

	@Override
	public PresenceInfo getPresenceInfo(SipUri uri) {
		return NULL_PRESENCE_INFO;
	}

	@Override
	public PresenceInfo getPresenceInfo(Uri uri) {
		return NULL_PRESENCE_INFO;
	}

	@Override
	public void open(ISipManager sipManager) {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean isPresenceSubscriptionEnabled(SipUri uri) {
		return false;
	}

	@Override
	public void setPresenceSubscriptionEnabled(SipUri uri, boolean enabled) {
	}

	@Override
	public SipUri[] getPresenceSubscriptionsPermissionList(int permission) {
		return new SipUri[0];
	}

	@Override
	public int getPendingPresenceSubscriptionRequestCount() {
		return 0;
	}

	@Override
	public void setPresenceSubscribePermission(SipUri uri, int permission) {
	}

	@Override
	public PresenceInfo getNullPresenceInfo() {
		return NULL_PRESENCE_INFO;
	}

	@Override
	public boolean isOnline(Uri uri) {
		return false;
	}
}
