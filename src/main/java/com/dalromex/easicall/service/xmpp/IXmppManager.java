/*
 * Contract for the component that connects an XmppAccount to an XMPP server, keeps contacts in an
 * IXmppContactsRepository, sends messages and reports events to IXmppListener instances.
 */
package com.dalromex.easicall.service.xmpp;

import android.content.Context;

/**
 * Xmpp manager that defines methods to talk with xmpp server.  
 */
public interface IXmppManager {
	/**
	 * Receives the storage that holds the user's own jid and the contacts.
	 */
	void init(IXmppDataStorage xmppDataStorage);
	
	void reLogin();
	void close();
	
	boolean isRegistered();
	
	void startXmppService(Context context);
	void stopXmppService(Context context);
	
	boolean isAccountSet();
	XmppAccount getAccount();
	void setAccount(XmppAccount account);
	
	/**
	 * Contact edits and sendMessage are declared to throw XmppException.
	 */
	void addContact(XmppContact contact) throws XmppException;
	void editContact(XmppContact editedContact) throws XmppException;
	void deleteContact(XmppContact contact) throws XmppException;
	
	/**
	 * Holds the most recent registration failure so that it can be read after the event.
	 */
	XmppError getLastRegistrationError();
	void setLastRegistrationError(XmppError xmppError);
	
	void addListener(IXmppListener listener);
	void removeListener(IXmppListener listener);
	
	IXmppContactsRepository getContactsRepository();
	
	void sendMessage(XmppMessage message) throws XmppException;

	void showXmppRegistrationErrorDialog(final Context context, final XmppAccount xmppAccount, final XmppError error);
}
