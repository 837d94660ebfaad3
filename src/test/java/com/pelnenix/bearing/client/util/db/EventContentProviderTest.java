/*
 * Checks that an insert through EventContentProvider notifies observers of the exact entity URI.
 * The test selects event-1, builds the URI for its event-settings entity and registers an observer
 * on it. It then inserts a name and value row and expects a single change that names that same
 * URI.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EventContentProviderTest {

    @Test
    public void insertNotifiesItsUri() {
        Event.setSelectedEvent("event-1");
        Uri uri = EventContentProvider.buildEntityUri("event-1", "event-settings").build();
        final List<Uri> changed = new ArrayList<Uri>();
        // notifyForDescendants is false, so only changes reported on this exact URI count; with a
        // null Handler, onChange runs directly on the notifying thread, so no looper needs idling.
        ApplicationDelegate.getContext().getContentResolver().registerContentObserver(uri, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri changedUri) {
                changed.add(changedUri);
            }
        });

        ContentValues values = new ContentValues();
        values.put("name", "contactsReload");
        values.put("value", "true");
        ApplicationDelegate.getContext().getContentResolver().insert(uri, values);

        // Exactly one notification, so the insert must not notify twice.
        assertEquals(1, changed.size());
        assertEquals(uri, changed.get(0));
    }
}
