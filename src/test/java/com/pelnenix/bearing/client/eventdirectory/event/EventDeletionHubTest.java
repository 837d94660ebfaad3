/*
 * Downloads an event for a signed-in user, then removes it through the directory's long-press menu
 * and checks that the removal reaches both the hub and the device. The download runs through
 * EventDownloadService, which the test builds and starts by hand. After Delete is clicked, the
 * test waits for the hub's download records to empty and then checks the local event flag, the
 * selection and the database file.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.hub.HubServer;

import java.io.File;
import java.util.ArrayList;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A long press on a downloaded event in the directory and Delete undo its download, here and on
 * the hub.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class EventDeletionHubTest {

    private HubServer hub;

    @Before
    public void startHub() throws Exception {
        hub = HubTestSupport.startHub();
    }

    @After
    public void stopHub() {
        HubTestSupport.stopHub(hub);
    }

    @Test
    public void longPressAndDeleteUndoTheDownload() throws Exception {
        // Signing in first lets the hub record the download under a user, which the deletion is
        // later checked against.
        HubTestSupport.signIn(hub);
        EventDirectoryActivity directory = Robolectric.buildActivity(EventDirectoryActivity.class).setup().get();
        final ListView list = (ListView) directory.findViewById(R.id.event_directory_list);
        HubTestSupport.idleUntil(() -> EventDirectorySearchTest.texts(list).contains("Pelnenix Summit 2026"));
        directory.openEvent("evt-1");
        // Robolectric does not run started services by itself, so the intent captured from
        // openEvent is used to create the service and deliver one start command (flags 0, start id
        // 1).
        Robolectric.buildService(EventDownloadService.class, shadowOf(directory).getNextStartedService()).create().startCommand(0, 1);
        // The download is treated as done once it starts an activity.
        HubTestSupport.idleUntil(() -> shadowOf(directory).peekNextStartedActivity() != null);
        File database = directory.getDatabasePath("event_evt-1.db");
        assertTrue(database.exists());
        assertFalse(hub.records("v3/user/downloads").isEmpty());

        // Skips items that are not event JSONObjects, such as headers, to reach the first event
        // row.
        int position = 0;
        while (!(list.getAdapter().getItem(position) instanceof JSONObject)) {
            position++;
        }
        // getChildAt counts visible children, so the adapter position matches the child index only
        // while the list is scrolled to its top.
        assertTrue(list.getChildAt(position).performLongClick());
        // Runs the pending main-looper work so the long-press menu is shown before its "Delete"
        // entry is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> delete = new ArrayList<View>();
        directory.getWindow().getDecorView().findViewsWithText(delete, "Delete", View.FIND_VIEWS_WITH_TEXT);
        delete.get(0).performClick();

        // Local checks follow only after the hub has no downloads left, since the removal reaches
        // the hub asynchronously.
        HubTestSupport.idleUntil(() -> hub.records("v3/user/downloads").isEmpty());
        assertFalse(SyncObject.findFirstByOid(Event.class, "evt-1").getAsBoolean("is_downloaded"));
        assertNull(Event.getSelectedEventOid());
        assertFalse(database.exists());
    }
}
