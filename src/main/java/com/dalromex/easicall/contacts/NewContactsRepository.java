/*
 * Reads Android's contacts provider to serve contact ids, lookup keys, names, phone and Jabber
 * entries, and photos to the rest of the app through the ContactsRepositoryImpl overrides. Photo
 * requests go to one of two ImageRepository instances built in the constructor: one keyed by
 * Contact and one keyed by a single Contact.Phone. Each instance is given an avatar-file loader
 * first and a platform contact-photo loader second. Bulk loading happens in androidCache, which
 * fills the shared Cache in three passes: contacts first, then phone rows, then Jabber IM rows,
 * which are attached to contacts found by id in the first pass. Queries go through the inherited
 * resolver, except fetchPhoneNumbers, which uses the application's static content resolver.
 */
package com.dalromex.easicall.contacts;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.features.avatar.AvatarManager;
import com.dalromex.easicall.sip.SipContactsSynchronizationManager;
import com.dalromex.easicall.util.IImageRepository;
import com.dalromex.easicall.util.IOUtils;
import com.dalromex.easicall.util.ImageRepository;
import com.dalromex.easicall.util.PhoneNumber;
import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Platform based repository utility. This implementation uses internal platform
 * interface for contact management
 * 
 */
public class NewContactsRepository extends ContactsRepositoryImpl {
    
    /**
     * Loads a whole contact's avatar from a file path given by the avatar manager, for the login
     * that the synchronization manager finds among the contact's phones. It reports caching as not
     * allowed.
     */
    private static final class AvatarManagerImageLoader implements ImageRepository.IImageLoader<Contact> {
        
        @Override
        public android.graphics.Bitmap load(final Contact contact) {
            final AvatarManager avmgr = VippieApplication.getSipManager().getAvatarsManager();
            // A contact without a phone list has no login to look up, so no avatar is tried.
            final List<Contact.Phone> phones = contact.getPhones();
            if (phones == null) {
                return null;
            }
            
            final String login = VippieApplication.getSipManager().getSipContactsSynchronizationManager()
                    .containsVippieNumber(phones);
            final String avatarPath = avmgr.getAvatarFullPath(login);
            // The path is compared with the literal text "null", not with a null reference, so
            // only that exact string skips the file read.
            if (!"null".equals(avatarPath)) {
                try {
                    Bitmap bitmap = null;
                    // The stream is closed in the finally block even when decoding throws. A
                    // missing file is caught below and logged, and the method then returns null.
                    final InputStream in = new BufferedInputStream(new FileInputStream(avatarPath));
                    if (in != null) {
                        try {
                            bitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            IOUtils.closeQuietly(in);
                        }
                    }
                    
                    return bitmap;
                } catch (final FileNotFoundException e) {
                    Log.e("MessagesThreadsListAdapter: error reading file from path: " + avatarPath, e);
                }
            }
            
            return null;
        }
        
        @Override
        public boolean cachingAllowed() {
            return false;
        }
    }
    
    /**
     * Same file-based avatar lookup as AvatarManagerImageLoader, but for one phone entry. The
     * number is normalized before it is matched to a login.
     */
    private static final class SinglePhoneAvatarManagerImageLoader implements ImageRepository.IImageLoader<Contact.Phone> {
        
        @Override
        public android.graphics.Bitmap load(final Contact.Phone phone) {
        	
        	Log.d(String.format("AvatarManagerImageLoader load for phone: %s", phone));
        	
            final AvatarManager avmgr = VippieApplication.getSipManager().getAvatarsManager();
            
            // check if a vippie login is available for the number
            String phoneStr = phone.getUri().getUriString();
            // The URI string is first passed through PhoneNumber.normalize and then through
            // prepareNumber, so the number handed to getVippieLoginForNumber is in prepared form.
            phoneStr = SipContactsSynchronizationManager.prepareNumber(PhoneNumber.normalize(phoneStr));
            
            final String login = VippieApplication.getSipManager().getSipContactsSynchronizationManager().getVippieLoginForNumber(phoneStr);
            Log.d(String.format("AvatarManagerImageLoader login:%s for normalized phone:%s", login, phoneStr));
            // A number with no known login has no avatar file, so null is returned before the
            // avatar manager is asked for a path.
            if (login == null) {
                return null;
            }
            
            final String avatarPath = avmgr.getAvatarFullPath(login);
            Log.d(String.format("AvatarManagerImageLoader load login:%s file:%s phone:%s", login, avatarPath, phone));
            if (!"null".equals(avatarPath)) {
                try {
                    Bitmap bitmap = null;
                    final InputStream in = new BufferedInputStream(new FileInputStream(avatarPath));
                    if (in != null) {
                        try {
                            bitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            IOUtils.closeQuietly(in);
                        }
                    }
                    
                    return bitmap;
                } catch (final FileNotFoundException e) {
                    Log.e("MessagesThreadsListAdapter: error reading file from path: " + avatarPath, e);
                }
            }
            
            return null;
        }
        
        @Override
        public boolean cachingAllowed() {
            return false;
        }
    }
    
    /**
     * Finds the platform contact that owns a phone's number and decodes that contact's photo. It
     * reports caching as allowed.
     */
    private static final class SinglePhoneImageLoader implements ImageRepository.IImageLoader<Contact.Phone> {
        
        @Override
        public Bitmap load(final Contact.Phone phone) {
            
            Bitmap bitmap = null;
            final String phoneStr = phone.getUri().getUser();
            // Only the user part of the phone URI is used to look the contact up through the
            // application-wide contacts repository.
            final Contact contact = VippieApplication.getContactsRepository().fetch(phoneStr, true);
            if (contact != null) {
                final long id = contact.getId();
                final Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
                final InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(
                        VippieApplication.getContentResolverStatic(), person);
                // openContactPhotoInputStream gives null when the contact has no photo, so the
                // bitmap stays null and null is returned.
                if (photoDataStream != null) {
                    try {
                        bitmap = BitmapFactory.decodeStream(photoDataStream);
                    } finally {
                        IOUtils.closeQuietly(photoDataStream);
                    }
                }
            }
            
            return bitmap;
        }
        
        @Override
        public boolean cachingAllowed() {
            return true;
        }
    }
    
    /**
     * Decodes the platform photo of a contact by building its content URI from the contact id. It
     * returns null when the contact has no photo stream.
     */
    private static final class ImageLoader implements ImageRepository.IImageLoader<Contact> {
        
        @Override
        public Bitmap load(final Contact contact) {
            final long id = contact.getId();
            final Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            final InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(
                    VippieApplication.getContentResolverStatic(), person);
            if (photoDataStream == null) {
                return null;
            }
            try {
                return BitmapFactory.decodeStream(photoDataStream);
            } finally {
                IOUtils.closeQuietly(photoDataStream);
            }
        }
        
        @Override
        public boolean cachingAllowed() {
            return true;
        }
    }
    
    /**
     * Photo source for whole contacts. It is the only one of the two repositories cleared in
     * onContactsChanged.
     */
    private final ImageRepository<Contact> mImageRepository;
    /**
     * Photo source for single phone entries, used by the Contact.Phone overload of
     * getContactPhoto.
     */
    private final ImageRepository<Contact.Phone> mPhonesImageRepository;
    
    NewContactsRepository() {
        Log.d("NewContactsRepository instance");
        // Loaders are listed with the avatar-file loader first and the platform photo loader
        // second. The same order is used for the phone repository below.
        final ImageRepository.IImageLoader[] loaders = new ImageRepository.IImageLoader[] {
                new AvatarManagerImageLoader(),
                new ImageLoader()
        };
        mImageRepository = new ImageRepository<Contact>(loaders);
        
        final ImageRepository.IImageLoader[] phLoaders = new ImageRepository.IImageLoader[] {
                new SinglePhoneAvatarManagerImageLoader(),
                new SinglePhoneImageLoader()
        };
        mPhonesImageRepository = new ImageRepository<Contact.Phone>(phLoaders);
    }
    
    @Override
    public Uri getAndroidContactsUri() {
        return ContactsContract.Contacts.CONTENT_URI;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected long getAndroidIdForKey(final String key) {
        // The lookup key is appended to the lookup URI, and the _ID of the first matching row is
        // read from the result.
        final Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key);
        final Cursor cursor = resolver.query(contactUri, new String[] { ContactsContract.Contacts._ID }, null, null,
                null);
        // -1 is returned when no contact matches the key.
        long id = -1L;
        if (cursor.moveToFirst()) {
            id = cursor.getLong(0);
        }
        cursor.close();
        return id;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected String getAndroidKeyForId(final long id) {
        // Reads LOOKUP_KEY for the given id. The result is null when no row exists for that id.
        final Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        final Cursor cursor = resolver.query(contactUri, new String[] { ContactsContract.Contacts.LOOKUP_KEY }, null,
                null, null);
        String key = null;
        if (cursor.moveToFirst()) {
            key = cursor.getString(0);
        }
        cursor.close();
        return key;
    }
    
    @Override
    protected Contact androidFetch(final long id, final Contact contact) {
        final Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        
        final Cursor cursor = resolver.query(contactUri, new String[] { ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER }, null, null, null);
        
        Contact returnContact = contact;
        if (cursor.moveToFirst()) {
            if (returnContact == null) {
                returnContact = new AndroidContact();
                ((AndroidContact)(returnContact)).setId(id);
            }
            ((AndroidContact)(returnContact)).setDisplayName(cursor.getString(0));
            // HAS_PHONE_NUMBER is read as an int, and a second query for the numbers runs only
            // when it is non-zero.
            if (cursor.getInt(1) != 0) {
                fetchPhoneNumbers(id, returnContact);
            }
        }
        cursor.close();
        return returnContact;
    }
    
    @Override
    public Bitmap getContactPhoto(final Contact contact,
            final IImageRepository.IImageRepositoryCallback<Contact> callback) {
        // A null contact, or one whose id is -1 (the value getAndroidIdForKey gives for no match),
        // returns null without asking the image repository.
        if (contact == null) {
            return null;
        }
        
        if (contact.getId() == -1L) {
            return null;
        }
        
        // The result and any later callback come from mImageRepository and its loaders.
        return mImageRepository.requestImage(contact, callback);
    }
    
    @Override
    public Bitmap getContactPhoto(final Contact.Phone phone,
            final IImageRepository.IImageRepositoryCallback<Contact.Phone> callback) {
        if (phone == null) {
            return null;
        }
        
        return mPhonesImageRepository.requestImage(phone, callback);
    }
    
    @Override
    public long[] fetchByNumber(final String number) {
        // query matches numbers with or without a leading plus
        
        final String select = "(" + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR "
                + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? )";
        // Both patterns are prefix matches. For example, "4812" matches stored numbers "4812345"
        // and "+4812345", but not "004812345".
        final String[] selectionArgs = { number + "%", "+" + number + "%" };
        final Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID }, select, selectionArgs,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
        final long[] ids = new long[cursor.getCount()];
        int index = 0;
        while (cursor.moveToNext()) {
            ids[index++] = cursor.getLong(0);
        }
        cursor.close();
        return ids;
    }
    
    @Override
    public long[] fetchByName(final String name) {
        String select = null;
        String[] selectionArgs = null;
        // A null or empty name leaves the selection null, so every contact's id is returned,
        // sorted by display name.
        if (!isEmptyOrNull(name)) {
            select = "(" + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? OR " + ContactsContract.Contacts.DISPLAY_NAME
                    + " LIKE ? )";
            // The first pattern matches names that start with the text. The second matches a word
            // after a space: "Ann" finds both "Ann Lee" and "Mary Ann".
            selectionArgs = new String[] { name + "%", "% " + name + "%" };
        }
        final Cursor cursor = resolver
                .query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID }, select,
                        selectionArgs, ContactsContract.Contacts.DISPLAY_NAME);
        final long[] ids = new long[cursor.getCount()];
        int index = 0;
        while (cursor.moveToNext()) {
            ids[index++] = cursor.getLong(0);
        }
        cursor.close();
        return ids;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public String getAndroidKeyForNumber(final String number) {
        // The number is URI-encoded so that characters such as '+' or '#' stay inside the path
        // segment.
        final Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String lookupKey = null;
        final Cursor cursor = resolver.query(lookupUri, new String[] { ContactsContract.Contacts.LOOKUP_KEY }, null,
                null, null);
        // This is the only query in the class whose cursor is checked for null. In that case no
        // key is returned.
        if (cursor == null) {
            return null;
        }
        
        if (cursor.moveToFirst()) {
            lookupKey = cursor.getString(0);
        }
        cursor.close();
        return lookupKey;
    }
    
    /**
     * Unlike the bulk pass in androidCache, every phone row of the contact is added, including
     * several rows of the same type. The contact must be an AndroidContact. The id is concatenated
     * into the selection as a number, not bound as an argument.
     */
    protected void fetchPhoneNumbers(final long id, final Contact contact) {
        final Cursor phoneCursor = VippieApplication.getContentResolverStatic().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE },
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null,
                ContactsContract.CommonDataKinds.Phone.TYPE);
        while (phoneCursor.moveToNext()) {
            AndroidContact.addPhone((AndroidContact)contact, phoneCursor.getString(0),
                    translatePhoneType(phoneCursor.getInt(1)));
        }
        phoneCursor.close();
    }
    
    // maps platform phone types to the repository's phone types
    private int translatePhoneType(final int type) {
        // Android's TYPE_HOME, TYPE_MOBILE and TYPE_WORK map to 2, 3 and 4. Every other platform
        // type, such as TYPE_OTHER, maps to -1.
        switch (type) {
        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
            return 2;
            
        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
            return 3;
            
        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
            return 4;
            
        default:
            return -1;
        }
    }
    
    @Override
    protected void androidCache(final Cache cache) {
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY }, null, null,
                ContactsContract.Contacts.DISPLAY_NAME + " ASC");
        cache.map = new HashMap<Long, Contact>(cursor.getCount() * 2);
        cache.lookupMap = new HashMap<String, Contact>(cursor.getCount() * 2);
        cache.contacts = new Contact[cursor.getCount()];
        int index = 0;
        while (cursor.moveToNext()) {
            final Contact contact = new AndroidContact();
            ((AndroidContact)(contact)).setId(cursor.getLong(0));
            ((AndroidContact)(contact)).setDisplayName(cursor.getString(1));
            final String lookupKey = cursor.getString(2);
            cache.contacts[index++] = contact;
            // Contacts are keyed both by lookup key and by id. A duplicate key replaces the
            // earlier mapping, while the array keeps both contacts.
            cache.lookupMap.put(lookupKey, contact);
            cache.map.put(contact.getId(), contact);
        }
        cursor.close();
        
        cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE }, null, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + ", " + ContactsContract.CommonDataKinds.Phone.TYPE);
        Contact contact = null;
        int type = -1;
        while (cursor.moveToNext()) {
            final long id = cursor.getLong(0);
            // On a change of contact id the contact is looked up again, and the remembered type is
            // reset so that the new contact's first number is always added.
            if (contact == null || contact.getId() != id) {
                contact = cache.map.get(id);
                type = -1;
            }
            // Phone rows whose contact is not in the map from the first pass are skipped.
            if (contact == null) {
                continue;
            }
            final int t = cursor.getInt(2);
            // Only the first number of each type is kept. For example, contact 7 with rows home
            // "111", mobile "222" and mobile "333" gets "111" and "222"; "333" is dropped because
            // its type equals the previous one.
            if (type != t) {
                type = t;
                final String number = cursor.getString(1);
                final int contactType = translatePhoneType(type);
                AndroidContact.addPhone((AndroidContact)contact, number, contactType);
            }
        }
        cursor.close();
        
        fetchImNumbers(cache);
    }
    
    /**
     * Adds each Jabber IM handle as a phone entry on its cached contact. Any exception is logged
     * and swallowed, so androidCache still completes, and the cursor is closed in every case.
     */
    private void fetchImNumbers(final Cache cache) {
        Cursor cursor = null;
        try {
            final String select = ContactsContract.CommonDataKinds.Im.MIMETYPE + " = ? AND "
                    + ContactsContract.CommonDataKinds.Im.PROTOCOL + " = ?";
            // The selection keeps only IM data rows whose protocol is Jabber, so every handle
            // added below gets type 5 from translateProtocolType.
            final String[] selectionArgs = { ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
                    String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER) };
            cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {
                    ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Im.DATA,
                    ContactsContract.CommonDataKinds.Im.PROTOCOL }, select, selectionArgs,
                    ContactsContract.Data.CONTACT_ID + ", " + ContactsContract.CommonDataKinds.Im.PROTOCOL);
            Contact contact = null;
            while (cursor.moveToNext()) {
                final long id = cursor.getLong(0);
                // Rows are ordered by contact id, so the contact is looked up in the map again
                // only when the id changes.
                if (contact == null || contact.getId() != id) {
                    contact = cache.map.get(id);
                }
                if (contact == null) {
                    continue;
                }
                final String data = cursor.getString(1);
                final int type = cursor.getInt(2);
                AndroidContact.addPhone((AndroidContact)contact, data, translateProtocolType(type));
            }
        } catch (final Exception e) {
            Log.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Only PROTOCOL_JABBER maps to 5. Every other protocol maps to -1.
     */
    private int translateProtocolType(final int type) {
        switch (type) {
        case ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER:
            return 5;
            
        default:
            return -1;
        }
    }
    
    @Override
    public long getLastId() {
        final Cursor ids = resolver.query(getAndroidContactsUri(), new String[] { ContactsContract.Contacts._ID }, null,
                null, ContactsContract.Contacts._ID);
        try {
            if (!ids.moveToLast()) {
                return -1L;
            }
            return ids.getLong(0);
        } finally {
            ids.close();
        }
    }
    
    @Override
    public boolean delete(final Contact contact) {
        // All raw contacts aggregated under the contact id are deleted. The method returns true
        // when at least one raw row was removed.
        final int deletedCount = resolver.delete(ContactsContract.RawContacts.CONTENT_URI,
                ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contact.getId()), });
        Log.v(String.format("Contact %s(%d) removed: %b", contact.getDisplayName(), contact.getId(), deletedCount > 0));
        
        return deletedCount > 0;
    }
    
    @Override
    public String getIntentInsertIdentifier(final String action) {
        if ("intent_insert_name".equals(action)) {
            return "name";
        }
        if ("intent_insert_phone".equals(action)) {
            return "phone";
        }
        if ("intent_insert_im_protocol".equals(action)) {
            return "im_protocol";
        }
        if ("intent_insert_im_handle".equals(action)) {
            return "im_handle";
        }
        throw new IllegalArgumentException();
    }
    
    @Override
    public int getCommonDataKindsValues(final String action) {
        // Only "im_protocol_jabber" is recognised, and it gives the platform's PROTOCOL_JABBER
        // value. Anything else throws IllegalArgumentException.
        if ("im_protocol_jabber".equals(action)) {
            return ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER;
        }
        throw new IllegalArgumentException();
    }
    
    @Override
    protected void onContactsChanged() {
        // Bitmaps held by the contact image repository are cleared before the superclass handles
        // the change.
        mImageRepository.clear();
        super.onContactsChanged();
    }
}
