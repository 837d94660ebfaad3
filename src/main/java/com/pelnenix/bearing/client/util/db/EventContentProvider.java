package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves the tables of the selected event's database as content URIs and notifies each URI it
 * writes through. Entity URIs are content://AUTHORITY/events/EVENT_OID/entities/ENTITY, where the
 * entity is the table name, with dashes allowed for underscores (launch-items is launch_items).
 * List URIs (…/events/EVENT_OID/lists/NAME) name lists that models build themselves; they are
 * observed, and queried only for the named queries of {@link #LIST_QUERIES}. URIs of an event
 * other than the selected one give no data.
 */
public class EventContentProvider extends ContentProvider {

    public static final String AUTHORITY = "mobile.appr0Xok3vFUX.event";

    private static final int ENTITY = 1;
    private static final int LIST = 2;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Each "*" matches one segment: the event oid and the entity name.
        uriMatcher.addURI(AUTHORITY, "events/*/entities/*", ENTITY);
        uriMatcher.addURI(AUTHORITY, "events/*/lists/*", LIST);
    }

    /**
     * Lists served by a query of their own, which takes the query's selection arguments. The days
     * of the schedule and of my schedule (schedule day spinner): arguments are the event's first
     * day and the day after its last (yyyy-MM-dd); one row (_id, day) per day in order, where
     * earlier days come as one row "before" and later days as one row "after".
     */
    private static final Map<String, String> LIST_QUERIES = new HashMap<String, String>();

    static {
        // The numbered ?1 and ?2 bind the first and second selection arguments. For an event of
        // days D1 to D3 the rows are: before, D1, D2, D3, after. min(pk) gives each row a distinct
        // _id.
        String days = "SELECT min(pk) AS _id, CASE WHEN date(start_datetime) < date(?1) THEN 'before'"
                + " WHEN date(start_datetime) >= date(?2) THEN 'after' ELSE date(start_datetime) END AS day"
                + " FROM %s WHERE start_datetime IS NOT NULL GROUP BY day ORDER BY min(start_datetime)";
        // %s is replaced by the name of the view or table that is read.
        LIST_QUERIES.put("schedule-days", String.format(days, "a_v_schedule_activity_tracks"));
        LIST_QUERIES.put("my-schedule-days", String.format(days, "a_v_my_schedule_activity_tracks"));
    }

    public static Uri.Builder buildEntityUri(Event event, String entity) {
        return buildEntityUri(event.getOid(), entity);
    }

    public static Uri.Builder buildEntityUri(String eventOid, String entity) {
        // appendPath encodes the event oid and the entity name.
        return eventUri(eventOid).appendPath("entities").appendPath(entity);
    }

    public static Uri.Builder buildListUri(Event event, String list) {
        return eventUri(event.getOid()).appendPath("lists").appendPath(list);
    }

    private static Uri.Builder eventUri(String eventOid) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("events").appendPath(eventOid);
    }

    /**
     * @return whether the URI is one of this provider's entity or list URIs
     */
    public static boolean canRegisterWith(Uri uri) {
        // True for URIs of any event, whether or not it is selected.
        return uriMatcher.match(uri) != UriMatcher.NO_MATCH;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * @return the selected event's database when the URI is an entity URI of that event, else null
     */
    private SQLiteDatabase databaseFor(Uri uri) {
        // The path segments are "events", the event oid, "entities" and the entity. URIs of any
        // other event give null, so nothing is read or written.
        if (uriMatcher.match(uri) != ENTITY || !uri.getPathSegments().get(1).equals(Event.getSelectedEventOid())) {
            return null;
        }
        return StorageManager.getInstance().getDatabase(DBContext.DBContextType.EVENT);
    }

    private static String tableFor(Uri uri) {
        // Dashes become underscores, e.g. launch-items names the table launch_items.
        return uri.getPathSegments().get(3).replace('-', '_');
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A list with no named query falls through to databaseFor, which gives null for list URIs.
        String listQuery = LIST_QUERIES.get(uri.getLastPathSegment());
        if (uriMatcher.match(uri) == LIST && listQuery != null && uri.getPathSegments().get(1).equals(Event.getSelectedEventOid())) {
            // selectionArgs must hold both days. The projection, selection and sort order are not
            // used here.
            Cursor cursor = StorageManager.getInstance().getDatabase(DBContext.DBContextType.EVENT).rawQuery(listQuery, selectionArgs);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }
        SQLiteDatabase db = databaseFor(uri);
        if (db == null) {
            // Null for an unmatched URI, a list URI or another event.
            return null;
        }
        Cursor cursor = db.query(tableFor(uri), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = databaseFor(uri);
        if (db == null) {
            // For another event nothing is inserted and null is returned.
            return null;
        }
        long id = db.insert(tableFor(uri), null, values);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseFor(uri);
        // Zero when the URI does not resolve to the selected event's database.
        int count = db == null ? 0 : db.delete(tableFor(uri), selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseFor(uri);
        int count = db == null ? 0 : db.update(tableFor(uri), values, selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }
}
