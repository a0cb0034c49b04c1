package com.dalromex.easicall.contacts;

import android.graphics.Bitmap;

import com.jalvatra.contacts.Contact;

/**
 * Everything a regular contact entry needs from its handler: click and context-menu callbacks,
 * plus per-contact icon, presence and avatar choices. The icon methods return drawable resource
 * ids, and avatar fetching runs only when isAvatarSupported is true.
 */
public interface IRegularContactEntryHandler extends IContactEntryClickHandler, IContactEntryContextMenuHandler {

	/**
	 * Provide default icon for contact.
	 * @return resource id. 
	 */
	int getDefaultIconForContact();
	
	/**
	 * Provide icon for contact.
	 * @param contact Contact for which icon should be provided.
	 * @return resource id. 
	 */
	int getIconForContact(Contact contact);
	
	/**
	 * Provide icon button for contact.
	 * @param contact Contact for which icon should be provided.
	 * @return resource id. 
	 */
	int getIconButtonIconForContact(Contact contact);
	
	/**
	 * Indicates whether presence data should be queried.
	 * @param contact
	 * @return true if presence service needs to be queried.
	 */
	boolean isPresenceSupported(Contact contact);
	
	/**
	 * Indicates whether avatar & caller id image should be downloaded.
	 * @param contact
	 * @return true if fetch functions needs to be called.
	 */
	boolean isAvatarSupported(Contact contact);
	
	/**
	 * Returns avatar image for contact.
	 * @param contact for which displayed image data should be downloaded.
	 * @return Bitmap that will be used for displayed image.
	 */
	Bitmap getAvatarBitmap(Contact contact);
	
	/**
	 * ContactButton click event handler.
	 * @param contact Contact for which ContactButton was clicked.
	 */
	void onContactButtonClick(Contact contact);

}
