/*
 * Creates and hands out one shared writable SQLite database with seven tables, reopening it when
 * it has been closed or the application context has changed. An upgrade drops every table and
 * recreates it, so all stored data is lost.
 */
package com.dalromex.easicall;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The application's one database: calls log, messages, contact marks, numbers that use the service,
 * avatars and XMPP contacts.
 */
public class VippieDatabase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "vippie.db";
	/**
	 * Raising this value makes onUpgrade run on existing installs, which wipes all tables.
	 */
	private static final int DATABASE_VERSION = 1;

	public static final String[] KEYS_XMPP_CONTACT = { "id", "jid", "name", "last_presence_status" };

	/**
	 * These are the tables onUpgrade drops. A table added in onCreate must be listed here as well,
	 * or it survives an upgrade and its CREATE TABLE then fails.
	 */
	private static final String[] TABLES = { "calllog", "messages", "xmpp_messages", "contacts", "vippie_numbers",
			"vippie_avatars", "xmpp_contacts" };

	/**
	 * Both messages and xmpp_messages use this column list, so a change here alters both tables.
	 */
	private static final String MESSAGE_COLUMNS = " (id integer primary key autoincrement, "
			+ "address text not null, body text, status text, date date text, folder text, att_type text, "
			+ "delivery_conf_id text, login text not null);";

	private static SQLiteDatabase sDatabase;
	private static Context sDatabaseContext;

	private VippieDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The running application's database (opened anew when the application is).
	 */
	public static synchronized SQLiteDatabase getDatabase() {
		// The stored context is compared by identity with the application's current one. A
		// different one causes a fresh helper to be opened.
		if (sDatabase == null || !sDatabase.isOpen() || sDatabaseContext != VippieApplication.getContext()) {
			sDatabaseContext = VippieApplication.getContext();
			sDatabase = new VippieDatabase(sDatabaseContext).getWritableDatabase();
		}
		return sDatabase;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE calllog (id integer primary key autoincrement, number text not null, type integer, "
				+ "duration integer, display_name text not null, date text);");
		db.execSQL("CREATE TABLE messages" + MESSAGE_COLUMNS);
		db.execSQL("CREATE TABLE xmpp_messages" + MESSAGE_COLUMNS);
		db.execSQL("CREATE TABLE contacts (key text, sip_login text, sip_number text);");
		db.execSQL("CREATE TABLE vippie_numbers (phone_number text, vippie_number text, vippie_mark integer, "
				+ "vippie_id integer, vippie_os text);");
		db.execSQL("CREATE TABLE vippie_avatars (vippie_login text, avatar_last_change text, downloaded text, "
				+ "avatar_thumbnail_fialename text, avatar_filename text);");
		db.execSQL("CREATE TABLE xmpp_contacts (id integer primary key autoincrement, jid text, name text, "
				+ "last_presence_status text);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}
}
