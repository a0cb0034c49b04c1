package com.dalromex.easicall.contacts;

/**
 * Interface for ContactsEntry click handler, every
 * ContactsEntry needs to have an responsible click handler.
 * 
 * In case ContactsEntry does not have responsible
 * click handler NullPointerException is thrown on ContactsEntry click event.
 */
public interface IContactEntryClickHandler {
	
	/**
	 * Called on ContactsEntry click event.
	 * 
	 * @param contactEntry ContactEntry for which click came from
	 */
	void onContactEntryClick(ContactEntry contactEntry);

}
