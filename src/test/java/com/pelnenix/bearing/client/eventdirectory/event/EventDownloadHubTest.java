/*
 * Covers the directory's download path against a hub server started before each test. Clicking an
 * event row starts EventDownloadService, which the test runs by hand until it opens
 * SplashController with the event selected and its records stored. A protected event found by
 * search first shows an access-code dialog that rejects a wrong code. An event whose database URL
 * cannot be reached is marked failed in EventCache and is not selected.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.hub.HubServer;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Tapping an event in the directory downloads its records from the hub into its database and
 * opens it through the launcher; a protected event found by search needs its access code first;
 * an event whose database cannot be had stays unselected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class EventDownloadHubTest {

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
    public void tappedEventIsDownloadedAndOpened() throws Exception {
        EventDirectoryActivity directory = Robolectric.buildActivity(EventDirectoryActivity.class).setup().get();
        final ListView list = (ListView) directory.findViewById(R.id.event_directory_list);
        HubTestSupport.idleUntil(() -> EventDirectorySearchTest.texts(list).contains("Pelnenix Summit 2026"));
        // Skips items that are not event JSONObjects, such as headers; the adapter position is
        // also used as the visible child index, so the list is assumed to be at its top.
        int position = 0;
        while (!(list.getAdapter().getItem(position) instanceof JSONObject)) {
            position++;
        }
        list.performItemClick(list.getChildAt(position), position, position);

        Intent download = shadowOf(directory).getNextStartedService();
        assertEquals(EventDownloadService.class.getName(), download.getComponent().getClassName());
        // Services are not run automatically, so the captured intent is used to create the service
        // and deliver one start command.
        Robolectric.buildService(EventDownloadService.class, download).create().startCommand(0, 1);
        HubTestSupport.idleUntil(() -> shadowOf(directory).peekNextStartedActivity() != null);

        Intent open = shadowOf(directory).getNextStartedActivity();
        assertEquals(SplashController.class.getName(), open.getComponent().getClassName());
        assertEquals("evt-1", Event.getSelectedEventOid());
        assertTrue(SyncObject.findFirstByOid(Event.class, "evt-1").getAsBoolean("is_downloaded"));
        // A non-empty Session table shows that the event's records were written, not only the
        // is_downloaded flag.
        assertFalse(SyncObject.findByCriteria(Session.class, null, null, null).isEmpty());
    }

    @Test
    public void protectedEventFoundBySearchOpensWithItsAccessCode() throws Exception {
        EventDirectoryActivity directory = Robolectric.buildActivity(EventDirectoryActivity.class).setup().get();
        // Waits until the directory has stored evt-2 locally before searching for it.
        HubTestSupport.idleUntil(() -> SyncObject.findFirstByOid(Event.class, "evt-2") != null);
        directory.search("partner");
        // The event_list view may not exist until results are drawn, and at least two rows are
        // needed because the row at index 1 is clicked.
        HubTestSupport.idleUntil(() -> directory.findViewById(R.id.event_list) != null
                && ((ListView) directory.findViewById(R.id.event_list)).getCount() > 1);
        ListView results = (ListView) directory.findViewById(R.id.event_list);
        results.performItemClick(results.getChildAt(1), 1, 1);

        HubTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText code = editText(dialog.getWindow().getDecorView());
        code.setText("WRONG");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A toast reports the rejected code, and the dialog stays open for another try.
        HubTestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(dialog.isShowing());

        code.setText("PARTNER26");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With the right code, the dialog starts the download service instead of opening the
        // event.
        HubTestSupport.idleUntil(() -> shadowOf(directory).peekNextStartedService() != null);
        Robolectric.buildService(EventDownloadService.class, shadowOf(directory).getNextStartedService()).create().startCommand(0, 1);
        HubTestSupport.idleUntil(() -> shadowOf(directory).peekNextStartedActivity() != null);
        assertEquals("evt-2", Event.getSelectedEventOid());
    }

    @Test
    public void failedDownloadKeepsTheEarlierSelection() throws Exception {
        Event event = new Event();
        event.setOid("evt-x");
        // Port 1 on the loopback address makes the download fail, so the service reaches its
        // failure path.
        event.setDatabaseUrl("http://127.0.0.1:1/unreachable");
        event.save();
        EventDirectoryActivity directory = Robolectric.buildActivity(EventDirectoryActivity.class).setup().get();
        directory.openEvent("evt-x");
        Robolectric.buildService(EventDownloadService.class, shadowOf(directory).getNextStartedService()).create().startCommand(0, 1);
        // Waits on EventCache's failed mark instead of a started activity, because a failed
        // download starts none.
        HubTestSupport.idleUntil(() -> EventCache.getInstance().isFailed("evt-x"));

        assertNull(Event.getSelectedEventOid());
        assertNull(shadowOf(directory).getNextStartedActivity());
    }

    /**
     * Searches children depth-first before the view itself and returns the first EditText found,
     * or null when there is none.
     */
    private static EditText editText(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }
}
