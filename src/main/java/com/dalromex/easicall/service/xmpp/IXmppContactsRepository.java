/*
 * Contract for a store of XMPP contacts with their presence and avatars, addressed either by an
 * XmppContact or by its jid string. The whole list can be replaced through setContacts, or it can
 * be changed one contact at a time. Registered listeners receive change callbacks.
 */
package com.dalromex.easicall.service.xmpp;

import android.graphics.Bitmap;

import com.dalromex.easicall.service.xmpp.core.XmppContactsRepository;

public interface IXmppContactsRepository {

	/**
	 * Plural callbacks carry only the repository; singular ones also pass the affected contact.
	 * onVCardChanged takes the concrete XmppContactsRepository, not this interface.
	 */
	public interface IXmppContactsRepositoryListener {
		public void onContactsChanged(IXmppContactsRepository contactsRepo);
		public void onContactChanged(IXmppContactsRepository contactsRepo, XmppContact contact);
		public void onPresencesChanged(IXmppContactsRepository contactsRepo);
		public void onPresenceChanged(IXmppContactsRepository contactsRepo, XmppContact contact, XmppPresence presence);
		public void onVCardChanged(XmppContactsRepository contactsRepo, XmppContact contact, XmppVCard vcard);
	}
	
	/**
	 * Declared to throw Exception, so callers must handle a failure while the list is being
	 * replaced.
	 */
	void setContacts(XmppContactsArrayVector contacts) throws Exception;
	XmppContact[] getContacts();
	XmppContact getContact(String jid);
	XmppPresence getPresence(XmppContact contact);
	XmppPresence getPresence(String jid);
	Bitmap getAvatar(String jid);
	
	void addContact(XmppContact contact) throws Exception;
	void deleteContact(XmppContact contact);
	void deleteContact(String jid);
	
	void addListener(IXmppContactsRepositoryListener listener);
	void removeListener(IXmppContactsRepositoryListener listener);
}
