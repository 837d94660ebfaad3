/*
 * Tests how the stored text of a notification's state is counted for the badge, parsed into
 * NotificationState, and passed on to observers when a notification is saved. It also tests how
 * the quick compass picks one notification to show. Notifications are saved with publish times a
 * set number of minutes before now. This lets the time-based selection in QuickCompassModel be
 * checked against the current clock.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

import com.pelnenix.bearing.client.eventguide.eventcompass.QuickCompassModel;
import com.pelnenix.util.date.DateFormatterConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Notification states as the side-nav badge counts them, the notifications list reads them and
 * the quick compass picks the newest unread one.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCountsTest {

    @Before
    public void selectEvent() {
        Event.setSelectedEvent("event-1");
    }

    /**
     * Formats the moment a given number of minutes ago in the hub date format, in UTC. The 60000L
     * makes the multiplication long. For example, 90 minutes is 5,400,000 ms before now.
     */
    private static String utcMinutesAgo(int minutes) {
        SimpleDateFormat format = new SimpleDateFormat(DateFormatterConstants.HUB_DATE_FORMAT, Locale.US);
        format.setTimeZone(DateFormatterConstants.UTC_TZ);
        return format.format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    private static void save(String oid, String state, String publishedAt) {
        Notification notification = new Notification();
        notification.setOid(oid);
        notification.put("message", "Message " + oid);
        notification.put("notification_state", state);
        notification.put("published_at", publishedAt);
        notification.save();
    }

    @Test
    public void badgeCountsTheUnreadNotificationsOnly() {
        // Before any save, the count is zero.
        assertEquals(0, Notification.NotificationState.UNREAD.getCount());

        save("n-1", "unread", utcMinutesAgo(90));
        // "UNREAD" is counted along with "unread", so the count is 2. The null state at n-4 is
        // counted under neither state.
        save("n-2", "UNREAD", utcMinutesAgo(60));
        save("n-3", "read", utcMinutesAgo(30));
        save("n-4", null, utcMinutesAgo(10));

        assertEquals(2, Notification.NotificationState.UNREAD.getCount());
        assertEquals(1, Notification.NotificationState.READ.getCount());
    }

    @Test
    public void listReadsStatesInAnyCaseAndOthersAsUnknown() {
        // Parsing ignores case. Any other word or null maps to UNKNOWN, and toString gives the
        // lower-case name.
        assertEquals(Notification.NotificationState.UNREAD, Notification.NotificationState.fromString("Unread"));
        assertEquals(Notification.NotificationState.READ, Notification.NotificationState.fromString("read"));
        assertEquals(Notification.NotificationState.UNKNOWN, Notification.NotificationState.fromString("archived"));
        assertEquals(Notification.NotificationState.UNKNOWN, Notification.NotificationState.fromString(null));
        assertEquals("read", Notification.NotificationState.READ.toString());
    }

    @Test
    public void observersHearOfSavedNotificationsUntilUnregistered() {
        final List<Observable> heard = new ArrayList<Observable>();
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                heard.add(o);
            }
        };
        // Each save while registered reaches the observer once. After unregistering, the next save
        // adds nothing.
        Notification.registerStateChangeObserver(observer);
        save("n-1", "unread", utcMinutesAgo(1));
        assertEquals(1, heard.size());

        Notification.unregisterStateChangeObserver(observer);
        save("n-2", "unread", utcMinutesAgo(1));
        assertEquals(1, heard.size());
    }

    @Test
    public void quickCompassShowsTheNewestRecentUnreadNotification() {
        // Saved 20 minutes ago and not returned, while notifications from 1 and 2 minutes ago stay
        // in play.
        save("n-old", "unread", utcMinutesAgo(20));
        save("n-read", "read", utcMinutesAgo(1));
        save("n-new", "unread", utcMinutesAgo(2));
        save("n-newer", "unread", utcMinutesAgo(1));

        List<ContentValues> results = new QuickCompassResults().build();

        // n-read is excluded by its state. Of the two recent unread ones, the newer (1 minute ago)
        // beats the one from 2 minutes ago.
        assertEquals(1, results.size());
        assertEquals("n-newer", results.get(0).getAsString("oid"));
        assertTrue(results.get(0).containsKey("_id"));
    }

    /** Opens QuickCompassModel's result building to the test. */
    private static class QuickCompassResults extends QuickCompassModel {
        List<ContentValues> build() {
            // Reached through this subclass so the test can call it directly.
            return buildResults();
        }
    }
}
