/*
 * Persists XMPP contacts in the xmpp_contacts SQLite table and the user's own jid in shared
 * preferences. Delete and update match contacts by their jid string, and reads come back ordered
 * by name. A full replace runs as one transaction, so a failure leaves the old rows in place. Read
 * errors are logged and turned into an empty list rather than thrown.
 */
package com.dalromex.easicall.service.xmpp.core;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalromex.easicall.VippieDatabase;
import com.dalromex.easicall.service.xmpp.IXmppDataStorage;
import com.dalromex.easicall.service.xmpp.XmppContact;
import com.dalromex.easicall.service.xmpp.XmppContactsArrayVector;
import com.dalromex.easicall.service.xmpp.XmppUri;
import com.jalvatra.util.Log;

import java.util.Iterator;

public class XmppDataStorage implements IXmppDataStorage {
    private static final String KEY_MY_JID = "xmpp_my_jid";
    private SQLiteDatabase mDb;
    private SharedPreferences mPrefs;

    public XmppDataStorage(SQLiteDatabase db, SharedPreferences prefs) {
        this.mDb = db;
        this.mPrefs = prefs;
    }

    /**
     * Wipes every contact row and removes the stored own jid, since putting null into
     * SharedPreferences removes the key.
     */
    @Override
    public void clear() {
        this.mDb.delete("xmpp_contacts", null, null);
        setMyJid(null);
    }

    /**
     * Deletes all rows and inserts each contact in one transaction. An exception is only logged;
     * because setTransactionSuccessful is then skipped, endTransaction rolls back and the previous
     * rows return.
     */
    @Override
    public void setContacts(XmppContactsArrayVector contacts) {
        try {
            this.mDb.beginTransaction();
            this.mDb.delete("xmpp_contacts", null, null);
            ContentValues contentValues = null;
            Iterator<XmppContact> it = contacts.iterator();
            while (it.hasNext()) {
                XmppContact contact = it.next();
                contentValues = createContentValuesForContact(contact, contentValues);
                this.mDb.insert("xmpp_contacts", null, contentValues);
            }
            this.mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("Error while inserting XMPP contacts into database!", e);
        } finally {
            // Covers the case where beginTransaction itself failed, leaving no transaction to end.
            if (this.mDb.inTransaction()) {
                this.mDb.endTransaction();
            }
        }
    }

    /**
     * Reuses one ContentValues across rows: the first call, given null, allocates it, and later
     * calls clear it so no column from the previous contact carries into the next insert.
     */
    private ContentValues createContentValuesForContact(XmppContact contact, ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        } else {
            contentValues.clear();
        }
        contentValues.put("jid", contact.getUri().getUriString());
        contentValues.put("name", contact.getName());
        contentValues.put("last_presence_status", contact.getLastPresenceStatus());
        return contentValues;
    }

    @Override
    public XmppContactsArrayVector getContacts() {
        Cursor cursor = null;
        try {
            try {
                // Sorted by name ascending; the vector is sized from the row count so it does not
                // grow while filling.
                cursor = this.mDb.query("xmpp_contacts", VippieDatabase.KEYS_XMPP_CONTACT, null, null, null, null, "name asc");
                XmppContactsArrayVector contacts = new XmppContactsArrayVector(cursor.getCount());
                while (cursor.moveToNext()) {
                    contacts.add(createXmppContactFromCursor(cursor));
                }
                Log.v(String.format("XMPP contacts loaded from db: %d", Integer.valueOf(contacts.size())));
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception ex) {
                        Log.w(ex);
                    }
                }
                return contacts;
            } catch (Exception ex2) {
                Log.e("Error while fetching XMPP contacts from database!", ex2);
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception ex3) {
                        Log.w(ex3);
                    }
                }
                return new XmppContactsArrayVector(0);
            }
        } catch (Throwable th) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex4) {
                    Log.w(ex4);
                }
            }
            throw th;
        }
    }

    private XmppContact createXmppContactFromCursor(Cursor c) {
        XmppContact contact = new XmppContact(c.getLong(c.getColumnIndexOrThrow("id")), XmppUri.parse(c.getString(c.getColumnIndexOrThrow("jid"))), c.getString(c.getColumnIndexOrThrow("name")), c.getString(c.getColumnIndexOrThrow("last_presence_status")));
        return contact;
    }

    @Override
    public String getMyJid() {
        String myJid = this.mPrefs.getString(KEY_MY_JID, null);
        return myJid;
    }

    /**
     * commit writes synchronously, so the value is stored when this returns.
     */
    @Override
    public void setMyJid(String jid) {
        this.mPrefs.edit().putString(KEY_MY_JID, jid).commit();
    }

    /**
     * insert returns the new row id, or -1 if the row could not be inserted. That value becomes
     * the id of the returned copy, which otherwise keeps the argument's URI, name and last
     * presence status.
     */
    @Override
    public XmppContact addContact(XmppContact contact) {
        ContentValues contentValues = createContentValuesForContact(contact);
        long contactId = this.mDb.insert("xmpp_contacts", null, contentValues);
        XmppContact newContact = new XmppContact(contactId, contact.getUri(), contact.getName(), contact.getLastPresenceStatus());
        return newContact;
    }

    /**
     * Deletes by jid string alone and returns true when at least one row was removed.
     */
    @Override
    public boolean deleteContact(XmppContact contact) {
        String whereClause = "jid=?";
        String[] whereArgs = {String.valueOf(contact.getUri().getUriString())};
        int affectedRows = this.mDb.delete("xmpp_contacts", whereClause, whereArgs);
        return affectedRows > 0;
    }

    /**
     * Rewrites jid, name and last presence status on rows whose jid matches; returns false when no
     * row matched.
     */
    @Override
    public boolean updateContact(XmppContact contact) {
        ContentValues contentValues = createContentValuesForContact(contact);
        String whereClause = "jid=?";
        String[] whereArgs = {String.valueOf(contact.getUri().getUriString())};
        int affectedRows = this.mDb.update("xmpp_contacts", contentValues, whereClause, whereArgs);
        return affectedRows > 0;
    }

    private ContentValues createContentValuesForContact(XmppContact contact) {
        ContentValues values = new ContentValues();
        values.put("jid", contact.getUri().getUriString());
        values.put("name", contact.getName());
        values.put("last_presence_status", contact.getLastPresenceStatus());
        return values;
    }
}
