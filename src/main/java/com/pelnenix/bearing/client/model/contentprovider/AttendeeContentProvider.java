package com.pelnenix.bearing.client.model.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;

/**
 * Serves the selected event's attendee list: the attendees table as "a", joined with the
 * attendee's contact record as "c" (contacts.oid = attendees.contact_id) so that searches can
 * look at the contact's fields too. The query parameters limit and offset page the rows. Cursors
 * are notified through the event's attendees entity URI.
 */
public class AttendeeContentProvider extends ContentProvider {

    public static final String AUTHORITY = "mobile.appr0Xok3vFUX.attendees";

    private static final String ATTENDEES = "attendees";
    /**
     * The left outer join keeps attendees that have no contact record; their c columns read as
     * null. Callers should build projections with getProjection so that attendee columns are
     * qualified.
     */
    private static final String TABLES = "attendees a LEFT OUTER JOIN contacts c ON c.oid = a.contact_id";

    public static Uri getUri(String table) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(table).build();
    }

    /**
     * @return the attendee columns qualified with the attendees alias, keeping their names
     */
    public static String[] getProjection(String[] columns) {
        String[] projection = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // For example, "name" becomes "a.name AS name", so the cursor column keeps its bare
            // name.
            projection[i] = "a." + columns[i] + " AS " + columns[i];
        }
        return projection;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only paths ending in attendees are served.
        if (!ATTENDEES.equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String limit = null;
        String limitParameter = uri.getQueryParameter("limit");
        // The offset defaults to 0. For example, limit=20 and offset=40 give "40,20". A
        // non-numeric value throws NumberFormatException, and parsing means only digits reach the
        // clause.
        if (limitParameter != null) {
            String offset = uri.getQueryParameter("offset");
            // SQLite reads "LIMIT offset,count"
            limit = Long.parseLong(offset == null ? "0" : offset) + "," + Long.parseLong(limitParameter);
        }
        Cursor cursor = StorageManager.getInstance().getDatabase(DBContext.DBContextType.EVENT)
                .query(TABLES, projection, selection, selectionArgs, null, null, sortOrder, limit);
        // The cursor is refreshed by changes announced on the selected event's attendees entity
        // URI, not on this provider's URI. The selected event is read at query time.
        cursor.setNotificationUri(getContext().getContentResolver(),
                EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), ATTENDEES).build());
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The attendee list is read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The attendee list is read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The attendee list is read only");
    }
}
