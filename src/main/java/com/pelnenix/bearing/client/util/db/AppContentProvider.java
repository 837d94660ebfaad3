/*
 * Content URIs are resolved by uriMatcher into a table name and, for a row, an oid, and are then
 * run against the app database from StorageManager. The models URI is the exception: queryModels
 * reads the event database and builds a UNION ALL over every table that has both key columns.
 * query attaches the request URI to the cursor, while insert, update and delete call notifyChange
 * on the same URI after a change. Those write calls affect only the app database, so a models
 * cursor is never notified by them. Paths deeper than two segments match nothing and throw.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves the tables of the app database as content URIs (content://AUTHORITY/TABLE, one row:
 * content://AUTHORITY/TABLE/OID) and notifies each URI it writes through; an event record is at
 * {@link #getEventUri(Event)}. The models URI lists every record of the selected event's database
 * as (_id, oid, table_name), so a record can be looked up by oid alone.
 */
public class AppContentProvider extends ContentProvider {

    public static final String AUTHORITY = "mobile.appr0Xok3vFUX.app";

    private static final String MODELS = "models";

    private static final int MODELS_MATCH = 1;
    private static final int TABLE_MATCH = 2;
    private static final int ROW_MATCH = 3;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // "models" comes first so that it wins over the table wildcard
        uriMatcher.addURI(AUTHORITY, MODELS, MODELS_MATCH);
        uriMatcher.addURI(AUTHORITY, "*", TABLE_MATCH);
        uriMatcher.addURI(AUTHORITY, "*/*", ROW_MATCH);
    }

    /**
     * @return the URI of an app database table, or of its row with the oid when the oid is not null
     */
    public static Uri buildUri(String table, String oid) {
        Uri.Builder builder = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(table);
        if (oid != null) {
            builder.appendPath(oid);
        }
        return builder.build();
    }

    public static Uri getEventUri(Event event) {
        return buildUri(SyncObject.tableNameForClass(Event.class), event.getOid());
    }

    public static Uri getModelsUri() {
        return buildUri(MODELS, null);
    }

    /**
     * Fetched on every call rather than kept in a field; onCreate therefore has nothing to open.
     */
    private static SQLiteDatabase appDatabase() {
        return StorageManager.getInstance().getDatabase(DBContext.DBContextType.APP);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            case MODELS_MATCH:
                cursor = queryModels(projection, selection, selectionArgs, sortOrder);
                break;
            case TABLE_MATCH:
                // A table URI's single segment is the table name; for ROW_MATCH the first segment
                // is the table and the last is the oid.
                cursor = appDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case ROW_MATCH:
                cursor = appDatabase().query(uri.getPathSegments().get(0), projection, "oid = ?",
                        new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // queryModels can return null when no event is selected; otherwise the cursor watches the
        // request URI so that notifyChange from a write reaches its observers.
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * Queries the union of the selected event's tables that have pk and oid columns.
     *
     * @return the rows, or null when no event is selected
     */
    private Cursor queryModels(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (Event.getSelectedEventOid() == null) {
            return null;
        }
        // This branch reads the event database, unlike every other operation here, which uses the
        // app database.
        SQLiteDatabase db = StorageManager.getInstance().getDatabase(DBContext.DBContextType.EVENT);
        List<String> selects = new ArrayList<String>();
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (tables.moveToNext()) {
                String table = tables.getString(0);
                // Tables that lack either column are left out, so every branch of the union has
                // the same three columns.
                if (hasColumns(db, table, SyncObject.PK, "oid")) {
                    selects.add("SELECT " + SyncObject.PK + " AS _id, oid, '" + table + "' AS table_name FROM " + table);
                }
            }
        }
        // Projection, selection and sort apply to the outer query, so they name _id, oid and
        // table_name; e.g. selection "oid = ?" with args {"42"} returns the table that holds
        // record 42.
        String columns = projection == null ? "*" : TextUtils.join(", ", projection);
        String sql = "SELECT " + columns + " FROM (" + TextUtils.join(" UNION ALL ", selects) + ")"
                + (selection == null ? "" : " WHERE " + selection)
                + (sortOrder == null ? "" : " ORDER BY " + sortOrder);
        return db.rawQuery(sql, selectionArgs);
    }

    private static boolean hasColumns(SQLiteDatabase db, String table, String first, String second) {
        int found = 0;
        try (Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (info.moveToNext()) {
                String column = info.getString(info.getColumnIndexOrThrow("name"));
                if (first.equals(column) || second.equals(column)) {
                    found++;
                }
            }
        }
        // SQLite forbids duplicate column names in a table, so a count of 2 means both columns are
        // present.
        return found == 2;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only table URIs accept inserts; a row URI throws.
        if (uriMatcher.match(uri) != TABLE_MATCH) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = appDatabase().insert(uri.getLastPathSegment(), null, values);
        // SQLiteDatabase.insert returns -1 on failure; then nothing is notified and null is
        // returned.
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        // The appended id is SQLite's row id, not the record's oid.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (uriMatcher.match(uri)) {
            case TABLE_MATCH:
                count = appDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
                break;
            case ROW_MATCH:
                count = appDatabase().delete(uri.getPathSegments().get(0), "oid = ?", new String[]{uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Cannot delete from " + uri);
        }
        // Observers are notified only when rows actually changed, so a delete that matches nothing
        // triggers no reload.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        switch (uriMatcher.match(uri)) {
            case TABLE_MATCH:
                count = appDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
                break;
            case ROW_MATCH:
                count = appDatabase().update(uri.getPathSegments().get(0), values, "oid = ?", new String[]{uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Cannot update " + uri);
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        // A null observer means that every registered observer of the URI is notified.
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
