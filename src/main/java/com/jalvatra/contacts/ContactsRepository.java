package com.jalvatra.contacts;

import android.content.Intent;
import android.graphics.Bitmap;

import com.dalromex.easicall.util.IImageRepository;

/**
 * Interface defining android contact database data wrapper - gives access to
 * contact database - selection, update etc..
 * 
 * 
 */
public interface ContactsRepository {

	/**
	 * Listener type taken by registerListener and unregisterListener. Implementers must override
	 * onContacsChanged with exactly this spelling.
	 */
	public static interface ContactsChangeListener {
		public void onContacsChanged();
	}

	/**
	 * Deletes contact from database based on info set inside the contact
	 */
	public boolean delete(Contact contact);

	/**
	 * Saves contact - either creates new or updates.
	 */
	public void saveContact(Contact contact);

	/**
	 * Fetches contacts that match the criteria - sip or voip
	 */
	public Contact fetch(String phone, boolean pstn);

	/**
	 * Looks up a contact by the database id that Contact.getId returns, rather than by phone.
	 */
	public Contact fetch(long id, boolean pstn);

	/**
	 * Fetch all contacts which are stored on the phone
	 */
	public Contact[] fetch();


	/**
	 * Gets the photo of the contact the phone belongs to
	 */

	public Bitmap getContactPhoto(Contact.Phone phone,
			IImageRepository.IImageRepositoryCallback<Contact.Phone> callback);

	/**
	 * Gets the photo of the contact. The contact may be altered with
	 * corresponding data.
	 * 
	 * @param contact
	 *            Contact used to obtain the resource id.
	 * @param callback
	 */
	public Bitmap getContactPhoto(Contact contact, IImageRepository.IImageRepositoryCallback<Contact> callback);

	/**
	 * Creates an intent that can be used for adding the contact
	 * 
	 * @return Intent that the can be used to launch the new contact activity
	 */
	public Intent requestAddNew();

	/**
	 * Creates an intent that can be used for displaying the contact inside the
	 * contact db app
	 */
	public Intent requestView(Contact contact);

	/**
	 * Creates an intent that can be used for modifying contact - can be used
	 * with ACTION_EDIT
	 * 
	 * @param contact
	 */
	public Intent requestEdit(Contact contact);

	/**
	 * Creates an intent for picking a contact - can be used with ACTION_PICK
	 */
	public Intent requestPick();

	public String getIntentInsertIdentifier(String identifier);

	public int getCommonDataKindsValues(String identifier);

	public void open();

	public void close();

	/**
	 * Last added contact
	 */
	public Contact getLastAddedContact();

	public void clearCache();

	/**
	 * Pair each registration with unregisterListener using the same listener instance.
	 */
	public void registerListener(ContactsChangeListener listener);

	public void unregisterListener(ContactsChangeListener listener);

	/**
	 * Preloads all contacts
	 */
	public void cache();

	/**
	 * Whether the contacts have been already cached
	 */
	public boolean isCached();

	/**
	 * Plain string keys. Use these constants rather than retyping the text, so both sides of the
	 * exchange match.
	 */
	public static final String	INTENT_INSERT_NAME				= "intent_insert_name";
	public static final String	INTENT_INSERT_PHONE				= "intent_insert_phone";
	public static final String	INTENT_INSERT_IM_HANDLE		= "intent_insert_im_handle";
	public static final String	INTENT_INSERT_IM_PROTOCOL	= "intent_insert_im_protocol";
	public static final String	IM_PROTOCOL_JABBER				= "im_protocol_jabber";

}
