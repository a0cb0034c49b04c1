package com.dalromex.easicall.features;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.DialerTabsActivity;
import com.dalromex.easicall.VippieApplication;

import org.robolectric.Robolectric;

/**
 * The host's contacts provider with the contacts a test adds (Robolectric has none): contacts,
 * a contact by id or lookup key, phones and phone lookup, one phone each (mobile). Stands in until
 * the project's own provider stand-in takes over.
 */
public class PhoneBook extends ContentProvider {

	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int CONTACTS = 1, CONTACT = 2, LOOKUP = 3, PHONES = 4, PHONE_LOOKUP = 5;
	static {
		URIS.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		URIS.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
		URIS.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*", LOOKUP);
		URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		URIS.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
	}

	private static SQLiteDatabase sDb;

	/** Registers the provider with the contacts given as name, number, name, number... */
	public static void install(String... namesAndNumbers) {
		sDb = SQLiteDatabase.create(null);
		sDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT, has_phone_number INTEGER)");
		sDb.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER, mimetype TEXT)");
		for (int i = 0; i < namesAndNumbers.length; i += 2) {
			sDb.execSQL("INSERT INTO contacts VALUES (?, ?, ?, 1)", new Object[] { i + 1, namesAndNumbers[i], "key" + (i + 1) });
			sDb.execSQL("INSERT INTO phones VALUES (?, ?, ?, 2, ?)", new Object[] { i + 1, i + 1, namesAndNumbers[i + 1],
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE });
		}
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Starts the app of the account signed up on the stand-ins, with the contacts (name, number...)
	 * in the phone book, and waits for the dialer, registered.
	 */
	public static DialerTabsActivity start(AppLauncher launcher, String... namesAndNumbers) {
		install(namesAndNumbers);
		launcher.launch();
		AppLauncher.waitFor("the dialer, registered",
				() -> launcher.top() instanceof DialerTabsActivity && VippieApplication.getSipManager().isRegistered());
		return (DialerTabsActivity) launcher.top();
	}

	/** The shown text view whose text has the text in it, or null. */
	public static View findText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.isShown()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		switch (URIS.match(uri)) {
		case CONTACTS:
			return sDb.query("contacts", projection, selection, args, null, null, order);
		case CONTACT:
			return sDb.query("contacts", projection, "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, null);
		case LOOKUP:
			return sDb.query("contacts", projection, "lookup = ?", new String[] { uri.getPathSegments().get(2) }, null, null, null);
		case PHONES:
			return sDb.query("phones", projection, selection, args, null, null, order);
		case PHONE_LOOKUP:
			return sDb.rawQuery("SELECT lookup FROM contacts JOIN phones ON contact_id = contacts._id WHERE replace(data1, '+', '') = replace(?, '+', '')",
					new String[] { uri.getLastPathSegment() });
		default:
			return new MatrixCursor(projection == null ? new String[] { "_id" } : projection);
		}
	}

	@Override public boolean onCreate() { return true; }
	@Override public String getType(Uri uri) { return null; }
	@Override public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
