/*
 * Stores SIP addresses for phone-book contacts in a local contacts table keyed by the platform
 * contact key, and merges them into contacts read from the platform by an API-level-specific
 * subclass. getInstance creates one shared instance, and open registers a content observer on the
 * platform contacts URI. A change there, or a saveContact that alters the table, clears the cache
 * and notifies listeners. cache fills a Cache from the platform through androidCache, then
 * overlays local SIP URIs; fetch by id or number queries directly when the cache misses.
 */
package com.dalromex.easicall.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.VippieDatabase;
import com.dalromex.easicall.util.IImageRepository;
import com.dalromex.easicall.util.StringUtils;
import com.dalromex.easicall.util.VersionManager;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class ContactsRepositoryImpl implements ContactsRepository {

	private static final int INDEX_KEY = 0;
	private static final int INDEX_LOGIN = 1;
	private static final int INDEX_NUMBER = 2;
	/**
	 * Column order must match the INDEX_ constants used when reading rows.
	 */
	private static final String[] localProjection = new String[] {
		"key",			//0 INDEX_KEY
		"sip_login",	//1 INDEX_LOGIN
		"sip_number",	//2 INDEX_NUMBER
	};
	
	protected ContentResolver resolver;
	private static ContactsRepositoryImpl sInstance;
	private ContactsContentObserver mObserver;
	private Cache sCache;
	private SQLiteDatabase mDb;
	/**
	 * The copy-on-write set lets listeners register or leave while onContactsChanged iterates, and
	 * ignores a listener added twice.
	 */
	private CopyOnWriteArraySet<ContactsRepository.ContactsChangeListener> mListeners 
		= new CopyOnWriteArraySet<ContactsRepository.ContactsChangeListener>();

	protected ContactsRepositoryImpl() {
		sCache = new Cache();
		// sInstance is still null while this constructor runs, so open sets up the resolver,
		// observer and database here.
		open();
	}

	public static ContactsRepositoryImpl getInstance() {
		synchronized (ContactsRepositoryImpl.class) {
			if (sInstance == null) {
				// API level 5 or higher gets NewContactsRepository, older levels
				// OldContactsRepository.
				if (VersionManager.getApiLevel() >= 5) {
					sInstance = new NewContactsRepository();
				} else {
					sInstance = new OldContactsRepository();
				}
			}
		}

		return sInstance;
	}
	
	@Override
	public void registerListener(ContactsChangeListener listener) {
		mListeners.add(listener);	
	}
	
	@Override
	public void unregisterListener(ContactsChangeListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void open() {
		// Runs only while no shared instance exists, so open on the live instance does nothing;
		// after close it sets everything up again.
		if (sInstance == null) {
			resolver = VippieApplication.getContentResolverStatic();
			
			mObserver = new ContactsContentObserver(null);
			resolver.registerContentObserver(getAndroidContactsUri(), true, mObserver);
			mDb = VippieDatabase.getDatabase();
			clearCache();
			
		}
	}

	@Override
	public void close() {
		try {
			// A failure here is only logged, so the rest of close still runs and sInstance is
			// cleared.
			resolver.unregisterContentObserver(mObserver);			
		}
		catch (Exception e) {
			Log.e(e);
		}

		clearCache();
		mObserver = null;
		resolver = null;
		mDb = null;
		sInstance = null;
	}
	
	public abstract long getLastId();
	
	@Override
	public void saveContact(Contact contact) {
		boolean changed = true;
		final String key = getAndroidKeyForId(contact.getId());
		final boolean exists = localExists(key);
		final SipUri sipUri = contact.getSipUri();
		
		// No SIP URI means no local row: an existing row is deleted, and with no row there is
		// nothing to change or announce.
		if (sipUri == null) {
			if (exists) {
				localRemove(key);
			}
			else {
				changed = false;
			}
		}
		else {
			if (exists) {
				localUpdate(key, sipUri != null ? sipUri.getUriString() : null);
			}
			else {
				localInsert(key, sipUri != null ? sipUri.getUriString() : null);
			}
		}
		
		// The cache is dropped before listeners hear of the change, so a listener that fetches
		// sees the new SIP URI.
		if (changed) {
			clearCache();
			onContactsChanged();
		}
	}
	
	@Override
	public Intent requestView(Contact contact) {
		Uri uri = ContentUris.withAppendedId(getAndroidContactsUri(), contact.getId());
		return new Intent(Intent.ACTION_VIEW, uri);
	}
	
	@Override
	public Intent requestEdit(Contact contact) {
		Uri uri = ContentUris.withAppendedId(getAndroidContactsUri(), contact.getId());
		return new Intent(Intent.ACTION_EDIT, uri);
	}
	
	@Override
	public Intent requestAddNew() {
		return new Intent(Intent.ACTION_INSERT, getAndroidContactsUri());
	}
	
	@Override
	public Intent requestPick() {		
		return new Intent(Intent.ACTION_PICK, getAndroidContactsUri());
	}
	
	@Override
	public Contact getLastAddedContact() {
		long id = getLastId();		
		return fetch(id, true);
	}
	
	@Override
	public synchronized void cache() {
		// Platform data goes in first because localCache looks contacts up in the map that
		// androidCache fills.
		if (!sCache.cached) {
			Log.i("ContactsRepository: Caching contacts...");
			long t = System.currentTimeMillis();
			androidCache(sCache);
			localCache(sCache);
			sCache.cached = true;
			Log.i("ContactsRepository: Caching contacts took: " + (System.currentTimeMillis() - t) + "ms");
		}
	}
	
	@Override
	public boolean isCached() {		
		return sCache.cached;
	}
	
	@Override
	public synchronized void clearCache() {
		sCache.cached = false;
		sCache.map = null;
		sCache.lookupMap = null;
		// An empty array, not null, is left for readers of contacts between a clear and the next
		// cache.
		sCache.contacts = new Contact[0];
	}
	
	@Override
	public Contact[] fetch() {
		cache();
		return sCache.contacts;
	}
	
	@Override
	public Contact fetch(long id, boolean useCache) {
		Contact contact = null;
		
		synchronized (this) {
			// The cache is read under the lock, but the slower direct queries below run outside
			// it.
			if (useCache && sCache.cached) {
				contact = sCache.map.get(id);
			}
		}
		
		// A cache miss, or useCache false, falls back to the platform record plus its local SIP
		// URI; negative ids are not looked up.
		if (contact == null && id >= 0) {
			String key = getAndroidKeyForId(id);
			
			if (key != null) {
				contact = androidFetch(id, null);
				contact = getLocalContactForKey(key, id, contact);
			}
		}
		
		return contact;
	}
	
	@Override
	public Contact fetch(String number, boolean useCache) {
		// The local table is searched first by SIP login or number, also trying the number with a
		// leading plus; LIKE treats % and _ in the number as wildcards.
		String key = getLocalKeyForNumber(number); 
		AndroidContact contact = null;
		int type = -1;
		
		if (key == null) {
			try {
				key = getAndroidKeyForNumber(number);
				// TYPE_HOME is used only when the local lookup missed and the platform lookup
				// returned without throwing; otherwise type stays -1.
				type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
			}
			catch (Exception e) {
				Log.e(e);
			}
		}
		
		if (key != null) {
			long id = getAndroidIdForKey(key);
			contact = (AndroidContact)fetch(id, useCache);
		}
		
		// Nothing found still yields a contact: an empty one holding the number, unless the number
		// is blank.
		if (contact == null) {
			contact = new AndroidContact();
			if (!StringUtils.isNullOrEmptyWhenTrimmed(number))
				AndroidContact.addPhone(contact, number, type);
		}
		
	    return contact;
	}
	
	private String getLocalKeyForNumber(String number) {
		Cursor cursor = mDb.query(true, "contacts", new String[] { "key" }
			, "sip_login LIKE ? OR sip_number LIKE ? OR sip_number LIKE ?"
			, new String[] { number, number, "+" + number }, null, null, null, null);
		String key = null;
		
		if (cursor.moveToFirst()) {
			key = cursor.getString(0);
		}
		
		cursor.close();
	    return key;
	}
	
	private Contact getLocalContactForKey(String key, long id, Contact contact) {
		Cursor c = mDb.query(true, "contacts", localProjection, "key LIKE ?", new String[] { key }, null, null, null, null);
		 
		if (c.moveToFirst()) {
			loadLocalContact(c, key, (id < 0 ? getAndroidIdForKey(key) : id), contact);
		}

		c.close();
		return contact;
	}
	
	private void localCache(Cache cache) {
		Cursor c = mDb.query(true, "contacts", localProjection, null, null, null, null, null, null);
		String key;
		long androidId;
		
		while (c.moveToNext()) {
			key = c.getString(INDEX_KEY);
			androidId = getAndroidIdForKey(key, cache);
			// The local SIP URI is applied to the contact already cached for that id; a row whose
			// key no longer maps to a platform contact gets deleted by loadLocalContact.
			loadLocalContact(c, key, androidId, cache.map.get(androidId));
		}
		
		c.close();
	}
	
	private long getAndroidIdForKey(String key, Cache cache) {		
		long id = -1;
		
		// When the cache has a lookup map it saves a platform query; only a miss queries by key.
		if (cache.lookupMap != null) {
			Contact androidContact = cache.lookupMap.get(key);
			
			if (androidContact != null) {
				id = androidContact.getId();
			}
		}
		
		if (id < 0) {
			id = getAndroidIdForKey(key);
		}
		
		return id;
	}
	
	private Contact loadLocalContact(Cursor c, String key, long id, Contact contact) {
		if (id >= 0) {
			if (contact != null) {
				SipUri sipUri;
				String login = c.getString(INDEX_LOGIN);
				String number = c.getString(INDEX_NUMBER);
				
				// The stored number wins over the login; an empty or null number falls back to the
				// login.
				String sipUriString = isEmptyOrNull(number)
					? login
					: number;
					
				sipUri = SipUri.parse(sipUriString);
				contact.setSipUri(sipUri);
			}
		}
		else {
			localRemove(key);
		}
		
		return contact;
	}
	
	private boolean localExists(String key) {
	    Cursor c = mDb.query(true, "contacts", new String[] { "key" }, "key LIKE ?", new String[] { key }, null, null, null, null);
	    boolean result = false;
	    
	    if (c.moveToFirst()) {
	    	result = true;
	    }
	    
	    c.close();
		return result;
	}
	
	private void localUpdate(String key, String sipUri) {
		ContentValues values = new ContentValues();
		
		// Only sip_number is written; sip_login in an existing row is left as it is.
		if (sipUri != null) {
			values.put("sip_number", sipUri);
		}

		mDb.update("contacts", values, "key LIKE ?", new String[] { key });
	}
	
	private void localInsert(String key, String sipUri) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		
		if (sipUri != null) {
			values.put("sip_number", sipUri);
		}
		
		mDb.insert("contacts", null, values);
	}
	
	private void localRemove(String key) {
		mDb.delete("contacts", "key LIKE ?",  new String[] { key });
	}		
	
	protected static boolean isEmptyOrNull(String s) {
		return s == null || s.length() == 0;
	}
	
	protected void onContactsChanged() {
		for (ContactsChangeListener l : mListeners) {
			l.onContacsChanged();
		}
	}
	
	protected int getAndroidContactsCount() {
		Cursor c = resolver.query(getAndroidContactsUri(), null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}
	
	protected abstract String getAndroidKeyForId(long id);

	protected abstract String getAndroidKeyForNumber(String number);
	
	protected abstract long getAndroidIdForKey(String key);	
	
	protected abstract Uri getAndroidContactsUri();
	
	protected abstract long[] fetchByNumber(String number);
	
	protected abstract long[] fetchByName(String name);
	
	protected abstract void androidCache(Cache cache);
	
	protected abstract Contact androidFetch(long id, Contact contact);
	
	@Override
	public abstract Bitmap getContactPhoto(Contact contact, IImageRepository.IImageRepositoryCallback<Contact> callback);
	
	@Override
	public abstract Bitmap getContactPhoto(Contact.Phone number, IImageRepository.IImageRepositoryCallback<Contact.Phone> callback);
	
	private class ContactsContentObserver extends ContentObserver {

		public ContactsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.i("ContactsContentObserver.onChange()");
			clearCache();
			onContactsChanged();
		}

	}
	
	/**
	 * cached says whether contacts, map and lookupMap hold a full load; map is keyed by platform
	 * id, lookupMap by platform key.
	 */
	protected static class Cache {
		public boolean cached;
		public Contact[] contacts;
		public Map<Long, Contact> map;
		public Map<String, Contact> lookupMap;
	}
	
}
