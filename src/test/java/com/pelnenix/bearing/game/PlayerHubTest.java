/*
 * Runs player calls against a HubServer that each test starts and signs into. One test runs
 * PlayerUpdateTask for evt-1 with two opt-out flags and waits until the AsyncTask reports
 * FINISHED. It then reads the Player for evt-1 locally and expects one player record on the hub.
 * The other test selects evt-1 and registers a VIEW_SCHEDULE action, which must appear as
 * trigger_name in the event's actions collection.
 */
package com.pelnenix.bearing.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.hub.HubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The player's opt-outs and actions on the hub stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class PlayerHubTest {

    private HubServer hub;

    @Before
    public void signIn() throws Exception {
        hub = HubTestSupport.startHub();
        HubTestSupport.signIn(hub);
    }

    @After
    public void stopHub() {
        HubTestSupport.stopHub(hub);
    }

    @Test
    public void optOutsAreStoredOnTheHubAndReadBack() throws Exception {
        final PlayerUpdateTask task = new PlayerUpdateTask("evt-1", true, false);
        // THREAD_POOL_EXECUTOR runs the task off the test thread, so the test waits on its status
        // instead of assuming it is done.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        HubTestSupport.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        Player player = Player.getPlayer("evt-1");
        assertNotNull(player);
        assertEquals("evt-1", player.getAsString("event_oid"));
        // The second constructor argument, true, comes back as the leaderboard opt-out, and the
        // third, false, as the game opt-out.
        assertTrue(player.isLeaderboardOptOut());
        assertFalse(player.isGameOptOut());
        assertEquals(1, hub.records("v3/events/evt-1/player").size());
    }

    @Test
    public void actionIsReportedForTheSelectedEvent() throws Exception {
        Event.setSelectedEvent("evt-1");
        // No event oid is passed, so the action goes to the selected event, evt-1. The hub record
        // is read with no wait, so it has already been sent when the call returns.
        Player player = Player.registerPlayerAction(new PlayerAction(PlayerAction.TriggerName.VIEW_SCHEDULE));
        assertNotNull(player);
        assertEquals("VIEW_SCHEDULE", hub.records("v3/events/evt-1/player/actions").get(0).getString("trigger_name"));
    }
}
