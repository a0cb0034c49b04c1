package com.dalromex.easicall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** The host's contacts provider, without rows (Robolectric has none). */
public class EmptyContactsProvider extends ContentProvider {
	@Override public boolean onCreate() { return true; }
	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return new MatrixCursor(projection == null ? new String[] { "_id" } : projection);
	}
	@Override public String getType(Uri uri) { return null; }
	@Override public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
