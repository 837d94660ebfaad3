package com.pelnenix.bearing.client.eventguide.eventextras;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Looks records up through a content provider of the app, e.g. a record of the selected event by
 * its oid alone through AppContentProvider's models URI.
 */
class ContentProviderLookup {

    private final ContentResolver resolver;

    private ContentProviderLookup(ContentResolver resolver) {
        this.resolver = resolver;
    }

    static ContentProviderLookup fromAppContentProvider(Activity activity) {
        return new ContentProviderLookup(activity.getContentResolver());
    }

    /**
     * @return the _id of the row with the oid at the URI, or 0 when there is none
     */
    int getIdByOidFromUri(Uri uri, String oid) {
        // try-with-resources closes the cursor; a null cursor is skipped.
        try (Cursor cursor = resolver.query(uri, new String[]{"_id"}, "oid = ?", new String[]{oid}, null)) {
            // 0 also when the provider returns no cursor.
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
}
