package com.dalromex.easicall.sip;

/**
 * Hears the contacts synchronisation with the service: a contact's login found or removed, and
 * the end of the first synchronisation.
 */
public interface IOnSyncContactsListener {
	void onSynchronizedContactsChanged(String login);

	void onSipContactsSyncInited();
}
