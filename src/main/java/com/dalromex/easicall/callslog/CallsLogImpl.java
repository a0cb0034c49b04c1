/*
 * Stores the app's call history in the local SQLite table calllog through a lazily created
 * singleton, and copies some calls into the Android system call log. add normalises the SIP
 * address, inserts a row and, for phone numbers when the setting is on, writes a system entry.
 * Every write then calls onChange, which notifies registered listeners in order. The query methods
 * bind filters through ? placeholders, read rows newest first and map each row through loadEntry.
 * Type codes 0 and 2 count as incoming, 1 and 3 as outgoing.
 */
package com.dalromex.easicall.callslog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.VippieDatabase;
import com.jalvatra.callslog.CallsLog;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CallsLogImpl implements CallsLog {
	
	private static CallsLogImpl sInstance;

    /**
     * Creation runs under a class lock, so two threads calling this first cannot build two
     * instances, and the database handle is fetched only once.
     */
    public static CallsLog getInstance () {
        synchronized (CallsLogImpl.class) {
            if (sInstance == null) {
                sInstance = new CallsLogImpl();
            }
        }
        return sInstance;
    }

	/**
	 * Every query passes this array as its column list, so the INDEX_ constants follow this order,
	 * not the CREATE TABLE order in remove(), where display_name comes before date.
	 */
	private static final String [] ALL_COLUMNS = 
	{"id", "number", "type", "duration", "date", "display_name" };
	
	// column IDs
	private static final int INDEX_ID = 0;
	private static final int INDEX_NUMBER = 1;
	private static final int INDEX_TYPE = 2;
	private static final int INDEX_DURATION = 3;
	private static final int INDEX_DATE = 4;
	private static final int INDEX_DISPLAYNAME = 5;
	
	/**
	 * Dates are stored as text in this pattern; the fields are zero-padded and run from year down
	 * to second, so sorting the text by "date desc" gives newest-first order.
	 */
	private final DateFormat mDateFormat =
	    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private SQLiteDatabase mDb;
	
	/**
	 * onChange iterates this list, so a listener that registers or unregisters inside its callback
	 * makes the iterator throw ConcurrentModificationException.
	 */
	private List<OnCallLogChangeListener> mListeners;
	
	private CallsLogImpl() {
		mListeners = new LinkedList<OnCallLogChangeListener>();
		mDb = VippieDatabase.getDatabase();
	}
	
	@Override
	public void registerListener(OnCallLogChangeListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void unregisterListener(OnCallLogChangeListener listener) {
		mListeners.remove(listener);
	}
	
	@Override
	public void add(SipUri number, final int type, int duration, Date date) {		
		ContentValues cv = new ContentValues();
		SipUri params = prepareNumberFromIncomingCall(number);
		cv.put("number", params.getUser());
                cv.put("display_name", params.getDisplayName());
		cv.put("type", type);
		cv.put("duration", duration);
		cv.put("date", mDateFormat.format(date));
		// insert returns the new row id, or -1 when it fails; the value is only logged.
		Long id = mDb.insert("calllog", null, cv);
		Log.d("CallsLogImpl : added with id " + id);
                // The system copy is written only for phone numbers with useNativeCallLog on;
                // listeners are notified either way.
                if (params.isPhoneNumber() && VippieApplication.getSettings().useNativeCallLog() ) {
                    addToNativeCallLog(VippieApplication.getContentResolverStatic(), params, type, duration, date);
		}
		onChange();
	}
        
        /**
         * Both user and display name must be non-null, since startsWith is called on each.
         */
        private SipUri prepareNumberFromIncomingCall(SipUri number){
            Settings settings = VippieApplication.getSettings();
            String user = number.getUser();
            String displayName = number.getDisplayName();
            
            // Only the first "int" goes, so display name "int123" becomes "123".
            if(displayName.startsWith("int")){
                displayName = displayName.replaceFirst("int", "");
            }
            
            
            // A leading "int0" becomes "int" plus the configured country code: user "int0123" with
            // code "48" becomes "int48123".
            if(user.startsWith("int0")){
                    user = user.replaceFirst("int0", "int"+settings.getCoutryCode());
            }
            
            return SipUri.create(user, number.getHost(), displayName, number.getParams());
        }	

	@Override
	public CallsLogEntry[] fetch(final String calleeNumber) {
		// A null filter falls back to the unfiltered fetch().
		if (calleeNumber == null) {
			return fetch();
		}
		
		CallsLogEntry[] result = null;
		
		if (calleeNumber != null) {

			// No wildcards are added, so unless the caller includes % or _, only whole values
			// match (SQLite LIKE ignores ASCII case). A match in either column returns the row.
			String selection = "number LIKE ? OR display_name LIKE ?";
			String[] selectionArgs = {
					String.valueOf(calleeNumber),
					String.valueOf(calleeNumber) };

			Cursor cursor = mDb.query(true, "calllog", ALL_COLUMNS, selection, selectionArgs, null, null,
					"date desc", null);
			
			
			int i = 0;
		    // Unlike the type-filtered fetches, this returns an empty array, not null, when
		    // nothing matches.
		    result = new CallsLogEntry[cursor.getCount()];
			while (cursor.moveToNext()) {
				result[i++] = loadEntry(cursor);
			}
			cursor.close();
		}
	    return result;
	}
	
	
	@Override
	public CallsLogEntry[] fetch(final int type) {
		
		long start = System.currentTimeMillis();
	    CallsLogEntry [] result = null;
	    
	    String selection = "type = ?";
	    String [] selectionArgs = { String.valueOf(type) };
	    
	    Cursor cursor = mDb.query(true, "calllog", ALL_COLUMNS, selection, selectionArgs, null, null,
									"date desc", null);
									
		int i = 0;
		// result stays null when no rows match, so callers get null; the loop then never runs, so
		// null is never indexed.
		if(cursor.getCount() > 0) result = new CallsLogEntry[cursor.getCount()];
		while (cursor.moveToNext()) {
			result[i++] = loadEntry(cursor);
		}
		cursor.close();
	    Log.i("CallLogImpl: fetching Type took: " + (System.currentTimeMillis() - start) + "ms");
	    return result;
	}
	
        
    @Override
	public CallsLogEntry[] fetch(final int type, final String calleeNumber) {
		
		long start = System.currentTimeMillis();
	    CallsLogEntry [] result = null;
	    
	    String selection = "type = ?";
	    String [] selectionArgs;
		if (calleeNumber != null) {
			// The parentheses keep the OR inside the type filter; without them AND binds first and
			// a display name match of any type would be returned.
			selection += " AND ( number LIKE ? OR display_name LIKE ? )";
			selectionArgs = new String[] { String.valueOf(type), calleeNumber, calleeNumber };
		} else {
			selectionArgs = new String[] { String.valueOf(type) };
		}
		
	    Cursor cursor = mDb.query(true, "calllog", ALL_COLUMNS, selection, selectionArgs, null, null,
									"date desc", null);
									
		int i = 0;
		if(cursor.getCount() > 0) result = new CallsLogEntry[cursor.getCount()];
		while (cursor.moveToNext()) {
			result[i++] = loadEntry(cursor);
		}
		cursor.close();
	    Log.i("CallLogImpl: fetching Type took: " + (System.currentTimeMillis() - start) + "ms");
	    return result;
	}
        
        @Override
	public CallsLogEntry[] fetchByTypeAndNumber(final int type,
			final String calleeNumber) {

		long start = System.currentTimeMillis();
		CallsLogEntry[] result = null;

		String selection = "type = ?";
		String[] selectionArgs;
		if (calleeNumber != null) {
			// Unlike fetch(type, number), this matches the number column only, not display_name.
			selection += " AND number LIKE ?";
			selectionArgs = new String[] { String.valueOf(type), calleeNumber };
		} else {
			selectionArgs = new String[] { String.valueOf(type) };
		}

		Cursor cursor = mDb.query(true, "calllog", ALL_COLUMNS, selection, selectionArgs, null, null,
				"date desc", null);

		int i = 0;
		if (cursor.getCount() > 0)
			result = new CallsLogEntry[cursor.getCount()];
		while (cursor.moveToNext()) {
			result[i++] = loadEntry(cursor);
		}
		cursor.close();
		Log.i("CallLogImpl: fetching Type took: "
				+ (System.currentTimeMillis() - start) + "ms");
		return result;
	}
	
	private CallsLogEntry[] fetchByTypesAndNumber(final int firstType, final int secondType,
			final String calleeNumber) {

		long start = System.currentTimeMillis();
		CallsLogEntry[] result = null;

		String selection = "( type = ? OR type = ? )";
		String[] selectionArgs;
		if (calleeNumber != null) {
			selection += " AND number LIKE ?";
			selectionArgs = new String[] { String.valueOf(firstType), String.valueOf(secondType),
					calleeNumber };
		} else {
			selectionArgs = new String[] { String.valueOf(firstType), String.valueOf(secondType) };
		}

		Cursor cursor = mDb.query(true, "calllog", ALL_COLUMNS, selection, selectionArgs, null, null,
				"date desc", null);

		int i = 0;
		if (cursor.getCount() > 0)
			result = new CallsLogEntry[cursor.getCount()];
		while (cursor.moveToNext()) {
			result[i++] = loadEntry(cursor);
		}
		cursor.close();
		Log.i("CallLogImpl: fetching Type took: "
				+ (System.currentTimeMillis() - start) + "ms");
		return result;
	}
	
	@Override
	public CallsLogEntry[] fetchIncomingByNumber(final String calleeNumber) {
		// 0 and 2 are the codes translateType maps to incoming and missed.
		return fetchByTypesAndNumber(0, 2, calleeNumber);
	}

	@Override
	public CallsLogEntry[] fetchOutgoingByNumber(final String calleeNumber) {
		return fetchByTypesAndNumber(1, 3, calleeNumber);
	}
	
	@Override
	public CallsLogEntry[] getNumbers () {
		
		long start = System.currentTimeMillis();
		
		String selection = null;
		String[] selectionArgs = null;
		// Grouping by number gives one row per distinct number, and the groups come back ordered
		// by date descending.
		Cursor cursor = mDb.query(true, "calllog", ALL_COLUMNS, selection, selectionArgs, "number", null,
				"date desc", null);
		
		int i = 0;
		CallsLogEntry[] result = new CallsLogEntry[cursor.getCount()];
		while (cursor.moveToNext()) {
			result[i++] = loadEntry(cursor);
		}
		cursor.close();
		Log.i("CallLogImpl: fetching Numbers took: " + (System.currentTimeMillis() - start) + "ms");
		return result;
	}
	
	@Override
	public CallsLogEntry[] fetch() {
		
		long start = System.currentTimeMillis();
		
	    Cursor cursor = mDb.query(true, "calllog", ALL_COLUMNS, null, null, null, null,
	        									"date desc", null);
	    
	    int i = 0;
	    CallsLogEntry [] result = new CallsLogEntry[cursor.getCount()];
		while (cursor.moveToNext()) {
			result[i++] = loadEntry(cursor);
		}
		cursor.close();
		Log.i("CallLogImpl: fetching All took: " + (System.currentTimeMillis() - start) + "ms");
		
	    return result;
	}
	
	@Override
	public void remove(CallsLogEntry entry) {
		if (entry != null) {
		    // remove a given log entry, using its id
		    String selection = "id = ?";
		    // Deletes by primary key, so at most one row goes; listeners are notified even if none
		    // matched.
		    String [] selectionArgs = { String.valueOf(entry.getId()) };
		    mDb.delete("calllog", selection, selectionArgs);
		    onChange();
		}
	}
	
	@Override
	public void remove(String calleeNumber) {
		// A null number clears the whole log through remove().
		if (calleeNumber != null) {
        // remove selective call logs, using their callee (number)
        String selection = "number LIKE ?";
        String [] selectionArgs = { String.valueOf(calleeNumber) };
        mDb.delete("calllog", selection, selectionArgs);
        onChange();
		} else {
			remove();
		}
	}
	
	@Override
	public void remove(final int type) {
        String selection = "type = ?";
        String [] selectionArgs = { String.valueOf(type) };
        mDb.delete("calllog", selection, selectionArgs);
        onChange();
	}
	
	@Override
	public void remove(final int type, final String calleeNumber) {
	    String selection = "type = ?";
	    String [] selectionArgs;
		if (calleeNumber != null) {
			selection += " AND number LIKE ?";
			selectionArgs = new String[] { String.valueOf(type), calleeNumber };
		} else {
			selectionArgs = new String[] { String.valueOf(type) };
		}
	    // With a null number this deletes every row of the type, like remove(type).
	    mDb.delete("calllog", selection, selectionArgs);
	    onChange();
	}
	
	@Override
	public void remove() {
		// remove whole call logs
		mDb.execSQL("DROP TABLE IF EXISTS calllog");
		
		// The recreated table must keep the names in ALL_COLUMNS; number and display_name are NOT
		// NULL, so an insert from add() with either null returns -1.
		mDb.execSQL("CREATE TABLE calllog (id integer primary key autoincrement, " +
	    "number text not null, type integer, duration integer, " +
	    		"display_name text not null, date text" +
	    				");");
		onChange();
	}
	
	/**
	 * The cursor must come from a query that used ALL_COLUMNS, so the INDEX_ constants line up
	 * with its columns.
	 */
	private CallsLogEntry loadEntry(Cursor cursor) {
		AndroidCallsLogEntry res = new AndroidCallsLogEntry();
		res.setId(cursor.getLong(INDEX_ID));
		res.setNumber(cursor.getString(INDEX_NUMBER));
		res.setType(cursor.getInt(INDEX_TYPE));
		res.setDuration(cursor.getInt(INDEX_DURATION));
		res.setDisplayname(cursor.getString(INDEX_DISPLAYNAME));
		try {
			res.setDate(mDateFormat.parse(cursor.getString(INDEX_DATE)));
		} catch (ParseException e) {
			Log.e(e);
		}
		return res; 
	}
	
	private void onChange() {
		for (OnCallLogChangeListener l : mListeners) {
			l.onCallLogChanged();
		}
	}
        
        /**
         * Maps the app's code to the system type: 0 to incoming, 1 and 3 to outgoing, while 2 and
         * any unknown code keep the initial MISSED_TYPE.
         */
        private static int translateType(int vippieType) {
		int type = CallLog.Calls.MISSED_TYPE;
		switch (vippieType) {
		case 0:
			type = CallLog.Calls.INCOMING_TYPE;
			break;
		case 2:

			break;
		case 1:
		case 3:
			type = CallLog.Calls.OUTGOING_TYPE;
			break;
		}

		return type;
	}
        
        private static void addToNativeCallLog(ContentResolver cResolver, SipUri params, int type, int duration, Date date){
		final ContentValues values = new ContentValues();
		// Nothing is written for a null or empty display name; otherwise "00" plus the display
		// name is used as both number and cached name, the date goes in as epoch milliseconds and
		// the entry is marked new.
		if (params.getDisplayName() != null
				&& !"".equals(params.getDisplayName())) {
			values.put(CallLog.Calls.NUMBER, "00" + params.getDisplayName());
			values.put(CallLog.Calls.DATE, date.getTime());
			values.put(CallLog.Calls.DURATION, duration);
			values.put(CallLog.Calls.TYPE, translateType(type));
			values.put(CallLog.Calls.NEW, 1);
			values.put(CallLog.Calls.CACHED_NAME, "00" + params.getDisplayName());
			cResolver.insert(CallLog.Calls.CONTENT_URI, values);
		}
	}
}
