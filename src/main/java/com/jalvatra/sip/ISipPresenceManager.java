package com.jalvatra.sip;

import com.dalromex.easicall.R;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.util.Uri;

/**
 * Presence of the contacts and of the user. Status codes: 2 online, 3 offline (the default),
 * 4 and 5 other published states, 6 reachable through push. Subscription permissions: 0 unknown,
 * 1 pending, 2 allowed, 3 denied.
 */
public interface ISipPresenceManager extends ContactsRepository.ContactsChangeListener {

	interface ISipPresenceListener {
		void onPresenceChanged(SipUri uri, int status, String text);

		void onAllPresencesChanged();

		void onPresenceSubscriptionRequestPermissionChanged(SipUri uri, int permission);

		void onPresenceHasAlc(SipUri uri, String avatarLastChange);
	}

	/**
	 * One contact's presence: status, note text and the time its avatar last changed.
	 */
	class PresenceInfo {
		private int mPresenceStatus = 3;
		private String mPresenceText = "";
		private String mAvatarLastChange;

		public int getPresenceStatus() {
			return mPresenceStatus;
		}

		public String getPresenceText() {
			return mPresenceText;
		}

		public String getAvatarLastChange() {
			return mAvatarLastChange;
		}

		/**
		 * Green for online, grey otherwise.
		 */
		public int getSipPresenceIconResource() {
			return mPresenceStatus == 2 ? R.drawable.ic_status_green : R.drawable.ic_status_gray;
		}

		protected void setPresenceStatus(int status) {
			mPresenceStatus = status;
		}

		protected void setPresenceText(String text) {
			mPresenceText = text;
		}

		protected void setAvatarLastChange(String avatarLastChange) {
			mAvatarLastChange = avatarLastChange;
		}

		@Override
		public String toString() {
			return String.format("status:%d text:%s alc:%s", mPresenceStatus, mPresenceText, mAvatarLastChange);
		}
	}

	boolean isPresenceFunctionalityEnabled();

	void addPresenceListener(ISipPresenceListener listener);

	void removePresenceListener(ISipPresenceListener listener);

	void publishMyPresence(int status, String text);

	PresenceInfo getPresenceInfo(SipUri uri);

	PresenceInfo getPresenceInfo(Uri uri);

	void open(ISipManager sipManager);

	void close();

	boolean isPresenceSubscriptionEnabled(SipUri uri);

	void setPresenceSubscriptionEnabled(SipUri uri, boolean enabled);

	SipUri[] getPresenceSubscriptionsPermissionList(int permission);

	int getPendingPresenceSubscriptionRequestCount();

	void setPresenceSubscribePermission(SipUri uri, int permission);

	/**
	 * The shared offline presence given for addresses without one.
	 */
	PresenceInfo getNullPresenceInfo();

	boolean isOnline(Uri uri);
}
