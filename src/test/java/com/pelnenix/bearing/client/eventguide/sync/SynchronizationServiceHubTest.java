/*
 * Follows a full sync from app start against a local HubServer. The test selects an event whose
 * database URL points at the hub, queues one upsync item, and registers a local broadcast receiver
 * for the userUpdated and userAggregateSynced actions. It starts SplashController, checks the
 * service intent it started, and runs SynchronizationService with that intent by hand. It then
 * waits for both broadcasts. The hub must have the queued flag, the local store must hold
 * sessions, and the user must be usr-1.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.hub.HubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Opening an event starts a full sync: the queued writes go to the hub, the event's tables and the
 * signed-in user come from it, and the screens hear of the user and of the finished sync.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class SynchronizationServiceHubTest {

    private HubServer hub;

    @After
    public void stopHub() {
        HubTestSupport.stopHub(hub);
    }

    @Test
    public void openedEventIsFullySynced() throws Exception {
        hub = HubTestSupport.startHub();
        HubTestSupport.signIn(hub);
        Event event = new Event();
        event.setOid("evt-1");
        // The event's tables are fetched from this URL, so pointing it at the hub keeps the
        // downsync local.
        event.setDatabaseUrl(hub.getBaseUrl() + "/v3/events/evt-1");
        event.save();
        Event.setSelectedEvent("evt-1");
        // The queued item POSTs {"flag":{}} to v3/flags with the local access token in the query,
        // and the sync must send it exactly once.
        SynchronizationClient.getInstance().enqueueUpsyncItem(new QueuedShareItem("POST", hub.getBaseUrl()
                + "/v3/flags?access_token=" + AuthenticationHelper.getLocalAccessToken(), new JSONObject().put("flag", new JSONObject())));
        // The receiver appends actions in delivery order, and the wait below polls this list's
        // size.
        final List<String> heard = new ArrayList<String>();
        IntentFilter filter = new IntentFilter("com.pelnenix.userUpdated");
        filter.addAction("com.pelnenix.userAggregateSynced");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);

        Activity splash = Robolectric.buildActivity(SplashController.class).setup().get();
        Intent sync = shadowOf(splash).getNextStartedService();
        assertEquals(SynchronizationService.class.getName(), sync.getComponent().getClassName());
        // With no action extra, the intent is told apart only by its reason, which is
        // "eventOpened" when the splash screen opens the selected event.
        assertNull(sync.getStringExtra("action"));
        assertEquals("eventOpened", sync.getStringExtra("reason"));
        // Robolectric only records the service start, so the test builds the service itself and
        // runs one start command with flags 0 and start id 1.
        Robolectric.buildService(SynchronizationService.class, sync).create().startCommand(0, 1);
        HubTestSupport.idleUntil(() -> heard.size() == 2);

        // The user update must be heard before the aggregate sync finishes.
        assertEquals(Arrays.asList("com.pelnenix.userUpdated", "com.pelnenix.userAggregateSynced"), heard);
        assertEquals(1, hub.records("v3/flags").size());
        // With no criteria given, any stored Session counts, which shows that the event's tables
        // came down from the hub.
        assertFalse(SyncObject.findByCriteria(Session.class, null, null, null).isEmpty());
        // "usr-1" is the user the hub knows after signIn, so the signed-in user was read from the
        // hub.
        assertEquals("usr-1", User.getInstance().getOid());
    }
}
