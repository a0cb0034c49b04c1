package com.dalromex.easicall.service.xmpp;

/**
 * This interface is for maintaining xmpp data storage: the own jid and the contacts.
 */
public interface IXmppDataStorage {

	void setMyJid(String myJid);
	String getMyJid();
	
	XmppContact addContact(XmppContact contact);
	boolean deleteContact(XmppContact contact);
	XmppContactsArrayVector getContacts();	
	void setContacts(XmppContactsArrayVector contacts);
	boolean updateContact(XmppContact contact);
	
	void clear();
}
