/*
 * Rows are matched by entity table name and record oid. The table URI is rebuilt on every call
 * from whichever event is selected at that moment. bookmarkSingle inserts a row only when none
 * matches, then posts it. unBookmarkSingle deletes every matching row and sends a DELETE that
 * names the first match's oid.
 */
package com.pelnenix.bearing.client.eventguide.bookmark;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.JSONHelper;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.UUID;

/**
 * Bookmarks records of the selected event (a row of its bookmarks table per record) and removes
 * bookmarks; each change is also sent to the hub for a signed-in user.
 */
public class BookmarkHelper {

    /**
     * The placeholders are filled from {tableName, oid}, in that order.
     */
    private static final String WHERE = "entity_table_name = ? AND entity_record_oid = ?";

    private static Uri bookmarksUri() {
        return EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "bookmarks").build();
    }

    /**
     * @return true when the record is bookmarked now (also when it was already)
     */
    public boolean bookmarkSingle(String tableName, String oid) {
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        String[] args = {tableName, oid};
        // try-with-resources closes the cursor even on the early returns.
        try (Cursor found = resolver.query(bookmarksUri(), null, WHERE, args, null)) {
            // A null cursor counts as failure; nothing is inserted or sent.
            if (found == null) {
                return false;
            }
            if (found.getCount() > 0) {
                return true;
            }
        }
        ContentValues values = new ContentValues();
        // Both timestamps come from one Date, so created_at equals updated_at.
        String now = DateUtility.formatDatetimeForRESTURL(new Date());
        // A new random oid names the bookmark both locally and on the hub, since the posted body
        // is built from these same values.
        values.put("oid", UUID.randomUUID().toString());
        values.put("entity_table_name", tableName);
        values.put("entity_record_oid", oid);
        values.put("created_at", now);
        values.put("updated_at", now);
        // A failed insert returns false before anything is sent to the hub.
        if (resolver.insert(bookmarksUri(), values) == null) {
            return false;
        }
        MyScheduleHandler.send("POST", CompassUriBuilder.UrlType.V3_BOOKMARKS, null, JSONHelper.contentValueToJSONObject(values));
        return true;
    }

    /**
     * @return true when a bookmark of the record was removed
     */
    public boolean unBookmarkSingle(String tableName, String oid) {
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        String[] args = {tableName, oid};
        String bookmarkOid = null;
        try (Cursor found = resolver.query(bookmarksUri(), new String[]{"oid"}, WHERE, args, null)) {
            // Only the first match's oid is kept for the hub request.
            if (found != null && found.moveToFirst()) {
                bookmarkOid = found.getString(0);
            }
        }
        // False when no row matched or none was deleted; the hub is not contacted in either case.
        if (bookmarkOid == null || resolver.delete(bookmarksUri(), WHERE, args) == 0) {
            return false;
        }
        MyScheduleHandler.send("DELETE", CompassUriBuilder.UrlType.V3_BOOKMARKS, bookmarkOid, null);
        return true;
    }
}
