/*
 * Runs EventSyncTask against a HubServer that HubTestSupport starts before each test and stops
 * after it. Each test then checks what the sync left behind: Event rows looked up by oid,
 * AppSetting values, the task's needsUpdate field, or broadcasts on the eventDataChanged action.
 * One test signs in a user who may preview, so a second, preview pass runs. Another overrides
 * saveEventsToDatabase to stop the hub between the public pass and the preview pass. The last
 * interrupts the task before it starts.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.hub.HubServer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The event directory sync against the hub stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class EventSyncTaskHubTest {

    /**
     * A new server for each test; tests read its base URL to build expected feed links, and one
     * stops it to make a later fetch fail.
     */
    private HubServer hub;

    @Before
    public void startHub() throws Exception {
        hub = HubTestSupport.startHub();
    }

    @After
    public void stopHub() {
        // Also runs after the test that stops the hub in the middle of a sync, so the server
        // passed here may already be stopped.
        HubTestSupport.stopHub(hub);
    }

    @Test
    public void publicSyncStoresEventsAndHiddenEventsSetting() throws Exception {
        EventSyncTask task = new EventSyncTask(new AtomicBoolean());
        // sync() runs on the test thread, so the database can be checked as soon as it returns.
        task.sync();

        Event summit = SyncObject.findFirstByOid(Event.class, "evt-1");
        assertNotNull(summit);
        assertEquals("Pelnenix Summit 2026", summit.getName());
        assertEquals("S", summit.getAsString("updated_by"));
        // The common feed link is expected to be absolute and to start with this run's base URL,
        // so the check holds wherever the server listens.
        assertEquals(hub.getBaseUrl() + "/v3/events/evt-1/posts", new JSONObject(summit.getFeeds()).getString("common"));
        Event partners = SyncObject.findFirstByOid(Event.class, "evt-2");
        assertNotNull(partners);
        assertTrue(partners.getAsBoolean("is_hidden"));
        // the directory does not give away the database of an event behind an access code
        assertNull(partners.getAsString("database_url"));
        // The setting is stored as the text "true"; it is expected because the fetched list holds
        // the hidden evt-2.
        assertEquals("true", AppSetting.settingValueForName("has_hidden_events_in_public"));
        // needsUpdate is read straight off the task; a first sync into an empty database is
        // expected to set it.
        assertTrue(task.needsUpdate);

        // A second task rather than a second call on the first, so the flag comes from a new
        // instance instead of being left over from the first run.
        EventSyncTask again = new EventSyncTask(new AtomicBoolean());
        again.sync();
        assertFalse("nothing changed on the hub since the last sync", again.needsUpdate);
    }

    @Test
    public void previewPassRunsForSignedInUserWhoMayPreview() throws Exception {
        HubTestSupport.signIn(hub);
        User user = new User();
        user.setOid("usr-1");
        // The saved user's preview flag is the only setup added to the public case, and with it
        // the preview pass is expected to run.
        user.put("can_preview_events", true);
        user.save();

        new EventSyncTask(new AtomicBoolean()).sync();

        assertEquals("true", AppSetting.settingValueForName("has_hidden_events_in_preview"));
        // getLastEventDirectorySyncDate(true) reads the preview pass's date; a time above zero
        // means that pass recorded one.
        assertTrue(Event.getLastEventDirectorySyncDate(true).getTime() > 0);
        assertNotNull(SyncObject.findFirstByOid(Event.class, "evt-1"));
    }

    @Test
    public void failedPreviewFetchStillBroadcastsThePublicUpdate() throws Exception {
        HubTestSupport.signIn(hub);
        User user = new User();
        user.setOid("usr-1");
        user.put("can_preview_events", true);
        user.save();
        // A one-element array lets the anonymous receiver increase a count that belongs to the
        // test method, whose locals it can only read.
        final int[] broadcasts = {0};
        // The receiver is registered before sync, so the task's broadcast has a listener when it
        // is sent.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter("com.pelnenix.eventDataChanged"));

        // The anonymous subclass runs its own step between fetching the public list and fetching
        // the preview list.
        new EventSyncTask(new AtomicBoolean()) {
            @Override
            protected boolean saveEventsToDatabase(JSONArray events, boolean loadingPreview) throws InterruptedException {
                // loadingPreview is false on the public pass, so the hub goes down after the
                // public fetch and before the preview request that follows.
                if (!loadingPreview) {
                    hub.stop(); // the preview fetch that follows finds no hub
                }
                return super.saveEventsToDatabase(events, loadingPreview);
            }
        }.sync();
        // LocalBroadcastManager.sendBroadcast delivers through the main looper, so queued
        // broadcasts reach the receiver only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one broadcast: the public pass's update is still sent although the preview fetch
        // failed.
        assertEquals(1, broadcasts[0]);
    }

    @Test(expected = InterruptedException.class)
    public void interruptedSyncStopsBeforeStoring() throws Exception {
        EventSyncTask task = new EventSyncTask(new AtomicBoolean());
        // The task is interrupted before sync starts, so sync is expected to throw
        // InterruptedException before anything is stored.
        task.interrupt();
        // The finally block checks the database even though sync throws, and the exception still
        // propagates to satisfy the expected attribute.
        try {
            task.sync();
        } finally {
            assertNull(SyncObject.findFirstByOid(Event.class, "evt-1"));
        }
    }
}
