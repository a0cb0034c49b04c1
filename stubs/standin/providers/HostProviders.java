// Stand-in for Android's own content providers (contacts, call log, SMS inbox), which the host
// has and Robolectric lacks, for tests and local runs: it is not part of the app.
package standin.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

/**
 * One in-memory SQLite database per registered authority, answering the URIs the app queries:
 * com.android.contacts (contacts, a contact by id or lookup key and its photo, raw contacts, data
 * and its phones, phone lookup), call_log (calls) and sms (inbox). Rows come in as apps add them:
 * a raw contact, then data rows (name, phones, IM handles, photo) naming it, often in one
 * applyBatch. Each raw contact is a contact of its own, with the same id and the lookup key
 * "lookup" + id; its name is its StructuredName row's display name. Phone lookup matches numbers as
 * Android does, by PhoneNumberUtils.compare.
 */
public class HostProviders extends ContentProvider {

	public static final String[] AUTHORITIES = { ContactsContract.AUTHORITY, "call_log", "sms" };

	private static final int CONTACTS = 1, CONTACT = 2, PHOTO = 3, LOOKUP = 4, RAW = 5, DATA = 6, PHONES = 7,
			PHONE_LOOKUP = 8, CALLS = 9, INBOX = 10;
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String contacts = ContactsContract.AUTHORITY;
		URIS.addURI(contacts, "contacts", CONTACTS);
		URIS.addURI(contacts, "contacts/#", CONTACT);
		URIS.addURI(contacts, "contacts/#/photo", PHOTO);
		URIS.addURI(contacts, "contacts/lookup/*", LOOKUP);
		URIS.addURI(contacts, "raw_contacts", RAW);
		URIS.addURI(contacts, "data", DATA);
		URIS.addURI(contacts, "data/phones", PHONES);
		URIS.addURI(contacts, "phone_lookup/*", PHONE_LOOKUP);
		URIS.addURI("call_log", "calls", CALLS);
		URIS.addURI("sms", "inbox", INBOX);
	}
	private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
	private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
	private static final String PHOTO_TYPE = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;

	private SQLiteDatabase mDb;
	private boolean mInBatch;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, "
				+ "mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT, data3 TEXT, data5 TEXT, data15 BLOB)");
		mDb.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, 'lookup' || r._id AS lookup, (SELECT data1 FROM data "
				+ "WHERE raw_contact_id = r._id AND mimetype = '" + NAME + "') AS display_name, EXISTS (SELECT 1 FROM data "
				+ "WHERE raw_contact_id = r._id AND mimetype = '" + PHONE + "') AS has_phone_number FROM raw_contacts r");
		mDb.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contact_id AS contact_id, c.display_name AS display_name, "
				+ "c.lookup AS lookup FROM data JOIN contacts c ON c._id = data.raw_contact_id");
		mDb.execSQL("CREATE VIEW phone_lookup AS SELECT _id AS data_id, contact_id AS _id, lookup, display_name, "
				+ "data1 AS number, data2 AS type FROM view_data WHERE mimetype = '" + PHONE + "'");
		mDb.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, "
				+ "duration INTEGER, type INTEGER, new INTEGER, name TEXT)");
		mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, date INTEGER, "
				+ "read INTEGER DEFAULT 0, type INTEGER DEFAULT 1)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		switch (URIS.match(uri)) {
		case CONTACTS: return select("contacts", projection, selection, args, order, null);
		case CONTACT: return select("contacts", projection, selection, args, order, "_id = ?", uri.getPathSegments().get(1));
		case LOOKUP: return select("contacts", projection, selection, args, order, "lookup = ?", uri.getPathSegments().get(2));
		case PHOTO: return select("view_data", projection, selection, args, order, "contact_id = ? AND mimetype = ?",
				uri.getPathSegments().get(1), PHOTO_TYPE);
		case DATA: return select("view_data", projection, selection, args, order, null);
		case PHONES: return select("view_data", projection, selection, args, order, "mimetype = ?", PHONE);
		case PHONE_LOOKUP: return select("phone_lookup", projection, selection, args, order, "data_id IN (" + matching(uri.getLastPathSegment()) + ")");
		case CALLS: return select("calls", projection, selection, args, order, null);
		case INBOX: return select("sms", projection, selection, args, order, "type = 1");
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** The ids of the phone rows whose number is the same phone number as the given one. */
	private String matching(String number) {
		StringBuilder ids = new StringBuilder("-1");
		Cursor c = mDb.query("phone_lookup", new String[] { "data_id", "number" }, null, null, null, null, null);
		while (c.moveToNext()) {
			if (PhoneNumberUtils.compare(c.getString(1), number)) {
				ids.append(',').append(c.getLong(0));
			}
		}
		c.close();
		return ids.toString();
	}

	private Cursor select(String table, String[] projection, String selection, String[] args, String order, String where,
			String... whereArgs) {
		if (where != null) {
			selection = selection == null ? where : where + " AND (" + selection + ")";
			String[] all = new String[whereArgs.length + (args == null ? 0 : args.length)];
			System.arraycopy(whereArgs, 0, all, 0, whereArgs.length);
			if (args != null) {
				System.arraycopy(args, 0, all, whereArgs.length, args.length);
			}
			args = all;
		}
		return mDb.query(table, projection, selection, args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table;
		switch (URIS.match(uri)) {
		case RAW: table = "raw_contacts"; break;
		case DATA: table = "data"; break;
		case CALLS: table = "calls"; break;
		case INBOX: table = "sms"; break;
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id = mDb.insertOrThrow(table, null, values);
		changed(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		if (URIS.match(uri) != RAW) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		int count = mDb.delete("raw_contacts", selection, args);
		mDb.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
		changed(uri);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException("update " + uri);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** Applies the operations in one transaction and tells the observers once, as Android's contacts provider does. */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		mDb.beginTransaction();
		mInBatch = true;
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			mDb.setTransactionSuccessful();
			return results;
		} finally {
			mInBatch = false;
			mDb.endTransaction();
			if (!operations.isEmpty()) {
				changed(operations.get(0).getUri());
			}
		}
	}

	/**
	 * Android tells the observers of the whole authority; Robolectric's resolver reaches only those
	 * at or above the URI told, so a contacts change is told on the contacts URI, which apps observe.
	 */
	private void changed(Uri uri) {
		if (!mInBatch) {
			boolean contacts = ContactsContract.AUTHORITY.equals(uri.getAuthority());
			getContext().getContentResolver().notifyChange(contacts ? ContactsContract.Contacts.CONTENT_URI : uri, null);
		}
	}
}
