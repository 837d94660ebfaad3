/*
 * Content provider that runs every query, insert, update and delete against the activities table
 * of the database supplied by StorageManager, whatever URI is passed. The URI is used only for
 * change notifications: writes that change rows notify it, and query cursors register on it so
 * they can react to those notifications. onCreate must run before any other call, because it sets
 * the delegate the database comes from.
 */
package com.pelnenix.syncclient.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ConcurrentModificationException;

import net.sqlcipher.database.SQLiteDatabase;

public class SessionProvider extends ContentProvider {

	private static final String TAG = SessionProvider.class.getSimpleName();
	private static final UriMatcher uriMatcher;

	private static final int MESSAGE_ALL = 100;

	private static final String AUTHORITY = "com.pelnenix.syncclient.provider";
	private static final String TABLE_URL = "activities";

	/**
	 * Set in onCreate: the storage manager hands out the selected event's database.
	 */
	private ProviderDelegate delegate;

	static {
	   uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	   uriMatcher.addURI(AUTHORITY, getBasePath(TABLE_URL), MESSAGE_ALL);
	}

	/**
	 * The prefix is always TABLE_URL and a trailing slash is added, so the table name activities
	 * gives activities/activities/.
	 */
	private static String getBasePath(String value) {
	   return TABLE_URL + "/" + value + "/";
	}	

	public static Uri getUri(String tableName) {
		return Uri.parse("content://" + AUTHORITY + "/" + getBasePath(tableName));
   }

	@Override
	public boolean onCreate() {
		delegate = StorageManager.getInstance();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,  String[] selectionArgs, String sortOrder) {

	   SQLiteDatabase db = getWritableDatabase();

	   // Grouping and having are not supported; null is passed for both.
	   Cursor result = db.query(TABLE_URL, projection, selection, selectionArgs, null, null, sortOrder);

	   if (result != null) {
	   		ContentResolver resolver = getContentResolver();
	   		if (resolver != null) {
					result.setNotificationUri(resolver, uri);
	   		}
	   }

	   return result;
	}

	@Override
	public String getType(Uri uri) {
		return "sessionUpdateType";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();

		long id = db.insert(TABLE_URL, null, values);

		Uri uriResult = Uri.EMPTY;
		// SQLite insert returns -1 on failure, so a failed insert yields Uri.EMPTY and sends no
		// notification.
		if (id >= 0) {
			// The new row id is appended to the base activities URI, not to the caller's uri.
			uriResult = ContentUris.withAppendedId(getUri(TABLE_URL), id);
			notifyChange(uri);
		}

		return uriResult;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int result = 0;

		SQLiteDatabase db = getWritableDatabase();
		try {
			result = db.delete(TABLE_URL, selection, selectionArgs);
		} catch (SQLiteException e) {
			// a failed delete is reported as zero deleted rows
		}

		if (result > 0) {
			notifyChange(uri);
		}
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = getWritableDatabase();
		getType(uri);
		// Unlike delete, an SQL error here is not caught and reaches the caller.
		int result = db.update(TABLE_URL, values, selection, selectionArgs);

		if (result > 0) {
			notifyChange(uri);
		}
		return result;
	}

	private ContentResolver getContentResolver() {
		// Null before the provider is attached to a context; each caller checks for null and then
		// skips notification.
		return (getContext() == null) ? null : getContext().getContentResolver();
	}

	private void notifyChange(Uri uri) {
		ContentResolver cr = getContentResolver();

		if (cr != null) {
			try {
					cr.notifyChange(uri, null);
			} catch (ConcurrentModificationException e) {
					// there is a race condition that we cannot control here - so just consume the exception
			}
		}
	}

	public SQLiteDatabase getWritableDatabase() {
		// Throws NullPointerException if called before onCreate has set delegate.
		return delegate.getWritableDb();
	}
}
