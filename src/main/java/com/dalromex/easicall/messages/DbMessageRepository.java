/*
 * Stores and reads messages in one SQLite table whose name, address prefix and message type come
 * from a subclass. Writes go through add and modify, and every fetch overload funnels into the
 * private fetch, which runs the query and builds AndroidMessage objects through loadEntry.
 * Addresses are matched in both prefixed and unprefixed form, so rows saved either way are found
 * together. Dates are written and parsed with one shared SimpleDateFormat, and the no-argument
 * remove recreates the table from scratch.
 */
package com.dalromex.easicall.messages;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalromex.easicall.VippieDatabase;
import com.jalvatra.messages.Message;
import com.jalvatra.messages.MessagesThread;
import com.jalvatra.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

public abstract class DbMessageRepository {
	
	/**
	 * Positions of columns in query results. They must match the order of ALL_COLUMNS, which every
	 * query here passes as its projection.
	 */
	private static final int INDEX_ID = 0;
	private static final int INDEX_ADDR = 1;
	private static final int INDEX_LOGIN = 2;
	private static final int INDEX_BODY = 3;
	private static final int INDEX_STATUS = 4;
	private static final int INDEX_DATE = 5;
	private static final int INDEX_FOLDER = 6;
	private static final int INDEX_TYPE = 7;	
	private static final int INDEX_DELIVERY_ID = 8;
	
	private static final String[] ALL_COLUMNS = new String[] {
			"id",
			"address",
			"login",
			"body",
			"status",
			"date",
			"folder",
			"att_type",
			"delivery_conf_id"
		};
	
	/**
	 * Dates are kept as text in the form yyyy-MM-dd HH:mm:ss, which sorts in time order; the date
	 * asc and date desc orderings rely on this.
	 */
	private final DateFormat mDateFormat;
	private SQLiteDatabase mDb;
	
	protected DbMessageRepository() {
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mDb = VippieDatabase.getDatabase();
	}
	
	/**
	 * Example with prefix "sip": "sip:alice" becomes "alice", and "alice" is returned unchanged.
	 * getAddressWithPrefix does the reverse.
	 */
	protected String getAddressWithoutPrefix(String address) {
		String prefix = getAddressPrefix() + ":";
		if(address.startsWith(prefix)) {
			address = address.substring(prefix.length());
		}
		return address;
	}
	
	protected String getAddressWithPrefix(String address) {
		String prefix = getAddressPrefix() + ":";
		if(!address.startsWith(prefix)) {
			address = String.format("%s%s", prefix, address);
		}
		return address;
	}
	
	/**
	 * The folder column is left unset. SQLiteDatabase.insert returns the new row id, or -1 on
	 * error, and that value is stored on the same message object, which is then returned.
	 */
	public Message add(Message msg) {
		ContentValues c = new ContentValues();
		c.put("address", msg.getAddress());
		c.put("login", msg.getLogin());
		c.put("body", msg.getBody());
		c.put("status", msg.getStatus());
		c.put("date", mDateFormat.format(msg.getDate()));
		c.put("att_type", msg.getAttachmentType());
		c.put("delivery_conf_id", msg.getRawVippieIDid());
		long id = mDb.insert(getTableName(), null, c);
		msg.setId(id);
		return msg;
	}
	
	/**
	 * Updates the row whose id equals msg.getId(); the date and folder are not changed. Returns
	 * the number of rows updated, which is 0 for a null message or an unknown id.
	 */
	public int modify(Message msg) {
		int affectedRows = 0;
		if(msg != null) {
			ContentValues c = new ContentValues();
			c.put("address", msg.getAddress());
			c.put("login", msg.getLogin());
			c.put("body", msg.getBody());
			c.put("status", msg.getStatus());
			c.put("att_type", msg.getAttachmentType());
			c.put("delivery_conf_id", msg.getRawVippieIDid());
			
			String where = "id = ?";
			String[] args = new String[] {String.valueOf(msg.getId())};
			affectedRows = mDb.update(getTableName(), c, where, args);
		}
		return affectedRows;
	}
	
	public Vector<Message> fetch() {
		String selection = null;
		String[] selectionArgs = null;
		return fetch(selection, selectionArgs);
	}
	
	/**
	 * Returns null unless exactly one row has this id.
	 */
	public Message fetch(long id) {
		String selection = "id = ?";
		String[] selectionArgs = new String[] {String.valueOf(id)};
		Message msg = null;
		
		Vector<Message> results = fetch(selection, selectionArgs);
		if(results.size() == 1) {
			msg = results.get(0);
		}
		
		return msg;
	}
	
	/**
	 * Both spellings are searched: with prefix "sip", either "alice" or "sip:alice" yields the
	 * arguments "alice" and "sip:alice".
	 */
	public Vector<Message> fetch(String address) {
		String selection = String.format("%s = ? OR %s = ?", "address", "address");
		String[] selectionArgs = new String[] {getAddressWithoutPrefix(address), getAddressWithPrefix(address)};
		return fetch(selection, selectionArgs);
	}
	
	/**
	 * Drops and recreates the table, deleting every message. The column list here must stay in
	 * step with ALL_COLUMNS and the INDEX_ constants.
	 */
	public void remove() {
		mDb.execSQL("DROP TABLE IF EXISTS " + getTableName());
		mDb.execSQL("CREATE TABLE " + getTableName() + " (id integer primary key autoincrement, "
				+ "address text not null, body text, status text, date date text, folder text"
				+ ", att_type text"
				+ ", delivery_conf_id text" 
				+ ", login text not null);");
	}
	
	public void remove(long id) {
		String selection = "id = ?";
		String[] selectionArgs = new String[] {String.valueOf(id)};
		mDb.delete(getTableName(), selection, selectionArgs);
	}
	
	/**
	 * A null address deletes nothing, and both prefixed and unprefixed rows are removed, as in
	 * fetch(address).
	 */
	public void remove(String address) {
		if(address != null) {
			String selection = String.format("%s = ? OR %s = ?", "address", "address");
			String[] selectionArgs = new String[] {getAddressWithoutPrefix(address), getAddressWithPrefix(address)};
			mDb.delete(getTableName(), selection, selectionArgs);
		}
	}
	
	/**
	 * Takes one distinct row per address, newest first. For each address it then runs a separate
	 * fetch(address) to load that thread's messages in ascending date order, so the number of
	 * queries grows with the number of threads. Rows with a null address are skipped.
	 */
	public Vector<MessagesThread> fetchThreads() {
		long timer = System.currentTimeMillis();
		
		String orderBy = "date desc";
		Cursor cursor = mDb.query(true, getTableName(), ALL_COLUMNS, null, null, "address", null, orderBy, null);		
		Vector<MessagesThread> entries = new Vector<MessagesThread>(cursor.getCount());
		
		while(cursor.moveToNext()) {
			String address = cursor.getString(INDEX_ADDR);
			if(address != null) {
				MessagesThread threadDesc = new MessagesThread(fetch(address), getMessagesType());
				entries.add(threadDesc);
			}
		}
		
		cursor.close();
		Log.i("DbMessageRepository: fetching threads took: " + (System.currentTimeMillis() - timer) + "ms");
		return entries;
	}
	
	/**
	 * LIKE treats % and _ in vippieId as wildcards. Only the first matching row is loaded, and the
	 * method returns null when none match.
	 */
	public Message fetchMessageForDeliveryConfirmation(String vippieId) {
		Message message = null;
		
		String selection = "delivery_conf_id LIKE ?" ; 
		String[] selectionArgs = new String[] { vippieId } ;
		Cursor cursor = mDb.query(true, getTableName(), ALL_COLUMNS, selection, selectionArgs, null, null, null, null);
		
		if(cursor.moveToFirst()) {
			message = loadEntry(cursor);
			cursor.close();
		} else {
			cursor.close();
		}
		return message;
	}
	
	/**
	 * A null selection returns all rows. Results come back in ascending date order, and the query
	 * time is logged at verbose level.
	 */
	private Vector<Message> fetch(String selection, String[] selectionArgs) {
		long timer = System.currentTimeMillis();
		
		String orderBy = "date asc";
		Cursor cursor = mDb.query(true, getTableName(), ALL_COLUMNS, selection, selectionArgs, null, null, orderBy, null);		
		Vector<Message> entries = new Vector<Message>(cursor.getCount());
		
		while(cursor.moveToNext()) {
			Message entry = loadEntry(cursor);
			entries.add(entry);
		}
		
		cursor.close();
		Log.v(String.format("DbMessageRepository: fetching %s : %s - %d ms", selection, Arrays.toString(selectionArgs), (System.currentTimeMillis() - timer)));
		return entries;
	}
	
	/**
	 * A date string that fails to parse is logged and leaves the message date null, and loading
	 * carries on.
	 */
	private Message loadEntry(Cursor cursor) {
		Date date = null;
		try {
			date = mDateFormat.parse(cursor.getString(INDEX_DATE));
		} catch (ParseException ex) {
			Log.e(ex);
		}
		
		Message entry = new AndroidMessage(
					cursor.getLong(INDEX_ID), getMessagesType(),
					cursor.getString(INDEX_ADDR), cursor.getString(INDEX_LOGIN),
					cursor.getString(INDEX_BODY), date, cursor.getInt(INDEX_STATUS),
					cursor.getString(INDEX_FOLDER), cursor.getInt(INDEX_TYPE),cursor.getString(INDEX_DELIVERY_ID));
		return entry;
	}
	
	/**
	 * Subclass hooks: the table name, the address prefix without its colon, and the message type
	 * set on every loaded message.
	 */
	protected abstract String getTableName();
	protected abstract String getAddressPrefix();
	protected abstract int getMessagesType();
}
