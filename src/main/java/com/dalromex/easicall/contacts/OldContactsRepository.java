/*
 * Backs the contacts repository with the legacy android.provider.Contacts API, where a contact key
 * is the People row id written as a decimal string. Name and number lookups run LIKE queries and
 * return matching person ids. androidFetch fills one contact with its name and phones, while
 * androidCache loads every person with a non-null name into the cache's map and name-ordered
 * array, then attaches phones and IM handles by id. Photos come through an ImageRepository whose
 * loader reads the stored People photo, and onContactsChanged empties that repository.
 */
package com.dalromex.easicall.contacts;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.util.IImageRepository;
import com.dalromex.easicall.util.ImageRepository;
import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

import java.util.HashMap;

public class OldContactsRepository extends ContactsRepositoryImpl {

	private final ImageRepository<Contact> mImageRepository;
	
	OldContactsRepository() {
		super();
		mImageRepository = new ImageRepository<Contact>(new ImageRepository.IImageLoader[] { new ImageLoader() });
		Log.d("OldContactsRepository instance");
	}
	
	@Override
	public Uri getAndroidContactsUri() {
		return Contacts.People.CONTENT_URI;
	}

	@Override
	protected long getAndroidIdForKey(String tkey) {
		// A key such as "42" maps to id 42; a non-numeric key makes Long.valueOf throw
		// NumberFormatException.
		return Long.valueOf(tkey);
	}

	@Override
	protected String getAndroidKeyForId(long id) {
		return String.valueOf(id);
	}
	
	private static class ImageLoader implements ImageRepository.IImageLoader<Contact> {

		@Override
		public Bitmap load(Contact key) {
			long id = key.getId();
			Uri uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, id);
			// The ic_list_contact drawable is passed as the placeholder returned when the person
			// has no stored photo.
			Bitmap photo = Contacts.People.loadContactPhoto(VippieApplication.getContext(), uri, R.drawable.ic_list_contact, null);
			return photo;
		}

		@Override
		public boolean cachingAllowed() {
			return true;
		}
		
	}
	
	@Override
	protected Contact androidFetch(long id, Contact contact) {
		Uri contactUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, id);
		// If no row exists or its name is null, the passed contact comes back unchanged, which may
		// be null.
		Cursor cur = resolver.query(contactUri, new String[] { "name" }, null, null, null);
		if (cur.moveToFirst()) {
			String name = cur.getString(0);
			if (name != null) {
				// A passed-in contact is updated in place and cast, so it must be an
				// AndroidContact.
				if (contact == null) {
					contact = new AndroidContact();
					((AndroidContact)contact).setId(id);
				}
				((AndroidContact)contact).setDisplayName(name);
				// fetch phone numbers asociated with user
				fetchPhoneNumbers(id, contact);
			}
		}
		cur.close();
		return contact;
	}
	
	@Override
	public Bitmap getContactPhoto(Contact contact, IImageRepository.IImageRepositoryCallback<Contact> callback) {
		Bitmap bitmap = null;
		// A null contact or id -1 yields null without touching the image repository.
		if ((contact != null) && (contact.getId() != -1)) {
			bitmap = mImageRepository.requestImage(contact, callback);
		}
		return bitmap;
	}

	@Override
	public Bitmap getContactPhoto(Contact.Phone phone, IImageRepository.IImageRepositoryCallback<Contact.Phone> callback) {
		Log.w("ContactsRepository loading photo for phone not supported");
		return null;
	}
	
	@Override
	protected long[] fetchByNumber(String number) {
		String selection = "number LIKE ? OR number LIKE ?";
		// Matches numbers starting with the input with or without a leading plus, e.g. "4812"
		// finds "4812…" and "+4812…". A person with several matching phones appears once per
		// phone.
		String[] selectionArgs = new String[] { number + "%", "+" + number + "%" };
		Cursor cur = resolver.query(Contacts.Phones.CONTENT_URI, new String[] { "person" }, selection, selectionArgs,
				"person");
		// Every row fills one slot, so the array needs no trimming.
		long[] matches = new long[cur.getCount()];
		int i = 0;
		while (cur.moveToNext()) {
			matches[i++] = cur.getLong(0);
		}
		cur.close();
		return matches;
	}
	
	@Override
	protected long[] fetchByName(String pattern) {
		String selection = null;
		String[] selectionArgs = null;
		// An empty or null pattern leaves the selection null, so every person is returned.
		if (isEmptyOrNull(pattern) == false) {
			selection = "name LIKE ? OR name LIKE ?";
			// The first pattern matches names starting with the input, the second a later word,
			// e.g. "ann" finds "Ann Lee" and "Mary Ann".
			selectionArgs = new String[] { pattern+"%", "% "+pattern+"%" };
		}
		Cursor cur = resolver.query(Contacts.People.CONTENT_URI, new String[] { "_id", "name" }, selection, selectionArgs, "name");
		long[] matches = new long[cur.getCount()];
		int i = 0;
		while (cur.moveToNext()) {
			String name = cur.getString(1);
			if (name != null) {
				matches[i++] = cur.getLong(0);
			}
		}
		cur.close();
		// Null-name rows leave slots unused, so the array is copied down to the i filled entries.
		if (i != matches.length) {
			long[] trimmed = new long[i];
			System.arraycopy(matches, 0, trimmed, 0, i);
			matches = trimmed;
		}
		return matches;
	}

	@Override
	protected String getAndroidKeyForNumber(String number) {
		// Returns the first matching person id as the key, or null when the filter finds no phone.
		Uri uri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(number));
		Cursor cur = resolver.query(uri, new String[] { "person" }, null, null, null);
		String key = null;
		if (cur.moveToFirst()) {
			key = String.valueOf(cur.getLong(0));
		}
		cur.close();
		return key;
	}
	
	@Override
	protected void androidCache(Cache cache) {
		Contact contact;
		Cursor cur = resolver.query(Contacts.People.CONTENT_URI, new String[] { "_id", "name" }, null, null, "name asc");
		
		// Sized for all rows, though rows with a null name are skipped below.
		cache.map = new HashMap<Long, Contact>(cur.getCount());
		Contact[] contacts = new Contact[cur.getCount()];
		
		int i = 0;
		while (cur.moveToNext()) {
			long id = cur.getLong(0);
			String name = cur.getString(1);
			if (name != null) {
				contact = new AndroidContact();
				((AndroidContact)contact).setId(id);
				((AndroidContact)contact).setDisplayName(name);
				contacts[i++] = contact;
				cache.map.put(contact.getId(), contact);
			}
		}
		// Skipped rows leave empty slots, so the array is trimmed to i, e.g. 10 rows with 2 null
		// names gives 8 contacts.
		if (i == cur.getCount()) {
			cache.contacts = contacts;
		} else {
			cache.contacts = new Contact[i];
			System.arraycopy(contacts, 0, cache.contacts, 0, i);
		}
		cur.close();
		
		// get phones by order person
		cur = resolver.query(Contacts.Phones.CONTENT_URI, new String[] { "person", "number", "type" }, null, null, "person");
		// Phones are sorted by person, so the map is searched only when the id changes; phones of
		// people missing from the map are dropped.
		contact = null;
		while (cur.moveToNext()) {
			long id = cur.getLong(0);
			if ((contact == null) || (contact.getId() != id)) {
				contact = cache.map.get(id);
			}
			if (contact != null) {
				AndroidContact.addPhone((AndroidContact)contact, cur.getString(1), translatePhoneType(cur.getInt(2)));
			}
		}
		cur.close();
		
		fetchImNumbers(cache);
	}

	private void fetchImNumbers(Cache cache) {
		Cursor cur = null;
		// The 7 matches what getCommonDataKindsValues returns for "im_protocol_jabber"; each match
		// is stored as a phone of type 5.
		String selection = "aux_data LIKE ?";
		String[] selectionArgs = { "%pre:7%" };
		try {
			cur = resolver.query(Contacts.ContactMethods.CONTENT_URI, new String[] { "person", "data" }, selection, selectionArgs, null);
			Contact contact = null;
			while (cur.moveToNext()) {
				long id = cur.getLong(cur.getColumnIndex(Contacts.ContactMethods.PERSON_ID));
				if ((contact == null) || (contact.getId() != id)) {
					contact = cache.map.get(id);
				}
				if (contact != null) {
					String protocol = cur.getString(cur.getColumnIndex(Contacts.ContactMethods.DATA));
					AndroidContact.addPhone((AndroidContact)contact, protocol, translateProtocolType(Contacts.ContactMethods.PROTOCOL_JABBER));
				}
			}
		} catch (Exception e) {
			// Any failure is only logged, so the cache keeps the contacts and phones already
			// loaded.
			Log.e(e);
		} finally {
			if (cur != null) cur.close();
		}	
	}

	/**
	 * Only Jabber maps to 5; any other protocol gives -1.
	 */
	private int translateProtocolType(int protocol) {
		switch (protocol) {
		case Contacts.ContactMethods.PROTOCOL_JABBER:
			return 5;
		}
		return -1;
	}

	@Override
	public long getLastId() {
		Cursor cur = resolver.query(getAndroidContactsUri(), new String[] { "_id" }, null, null, null);
		long id = -1;
		// Takes the last row of an unordered query, or -1 when the table is empty.
		if (cur.moveToLast()) {
			id = cur.getLong(0);
		}
		cur.close();
		return id;
	}
	
	@Override
	public boolean delete(Contact contact) { 
		// Returns true only if at least one row was deleted.
		int removed = resolver.delete(Contacts.People.CONTENT_URI, "_id=?", new String[] { String.valueOf(contact.getId()) });
		Log.v(String.format("Contact %s removed: %b", contact.getDisplayName(), removed > 0));
		return removed > 0;
	}

	private void fetchPhoneNumbers(long person, Contact contact) {
		Cursor cur = VippieApplication.getContentResolverStatic().query(Contacts.Phones.CONTENT_URI, new String[] { "number", "type" }, 
				"person = " + person, null, "type");
        while (cur.moveToNext()) {
        	AndroidContact.addPhone((AndroidContact)contact, cur.getString(0), translatePhoneType(cur.getInt(1)));
        }
        cur.close();
	}
	
	/**
	 * Home maps to 2, mobile to 3 and work to 4; other types give -1.
	 */
	private int translatePhoneType(int type) {
		switch (type) {
		case Contacts.Phones.TYPE_HOME:
			return 2;
		case Contacts.Phones.TYPE_MOBILE:
			return 3;
		case Contacts.Phones.TYPE_WORK:
			return 4;
		}
		return -1;
	}

	@Override
	public String getIntentInsertIdentifier(String key) {
		if ("intent_insert_name".equals(key)) {
			return Contacts.People.NAME;
		}
		if ("intent_insert_phone".equals(key)) {
			return Contacts.Intents.Insert.PHONE;
		}
		if ("intent_insert_im_protocol".equals(key)) {
			return Contacts.Intents.Insert.IM_PROTOCOL;
		}
		if ("intent_insert_im_handle".equals(key)) {
			return Contacts.Intents.Insert.IM_HANDLE;
		}
		// Any key other than the four above throws.
		throw new IllegalArgumentException();
	}

	@Override
	public int getCommonDataKindsValues(String key) {
		if ("im_protocol_jabber".equals(key)) {
			return 7;
		}
		throw new IllegalArgumentException();
	}

	@Override
	protected void onContactsChanged() {
		// Dropping cached photos makes later requests reload them from the provider.
		mImageRepository.clear();
		super.onContactsChanged();
	}
	
}
