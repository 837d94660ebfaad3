package com.pelnenix.bearing.client.global.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.TableSync;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.hub.HubServer;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The seed event's game on the hub stand-in: opening a schedule registers a player action, and
 * the achievement it awards is shown once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class BaseGameActivityHubTest {

    private HubServer hub;
    private ActivityController<GuideActivity> guide;

    @Before
    public void selectSeedEvent() throws Exception {
        hub = HubTestSupport.startHub();
        Event event = new Event();
        event.setOid("evt-1");
        event.put("database_url", hub.getBaseUrl() + "/v3/events/evt-1");
        event.put("time_zone", "Europe/Berlin");
        event.put("start_date", "2026-06-10");
        event.put("end_date", "2026-06-11");
        event.save();
        Event.setSelectedEvent("evt-1");
        // Only event_settings is synced, directly and before any screen opens, so the guide starts
        // with the event's settings already stored.
        new TableSync(null, null, "event_settings").sync();
    }

    @After
    public void stopHub() {
        // Its schedule page would otherwise go on receiving later tests' broadcasts.
        guide.pause().stop().destroy();
        HubTestSupport.stopHub(hub);
    }

    private List<JSONObject> actions() {
        return hub.records("v3/events/evt-1/player/actions");
    }

    @Test
    public void openingTheScheduleAwardsItsAchievementOnce() throws Exception {
        HubTestSupport.signIn(hub);
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), "nx://mySchedule");
        guide = Robolectric.buildActivity(GuideActivity.class, intent).setup();
        // Any toast ends the wait; the next two lines check that it followed a VIEW_SCHEDULE
        // action and announced the achievement.
        HubTestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("VIEW_SCHEDULE", actions().get(0).getString("trigger_name"));
        assertEquals("Achievement unlocked: Planner", ShadowToast.getTextOfLatestToast());
        // The count is taken after the first toast so that the end of the test can show the repeat
        // adds none.
        int shown = ShadowToast.shownToastCount();

        guide.get().registerPlayerAction(PlayerAction.TriggerName.VIEW_SCHEDULE);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The wait needs the second action on the hub and no running or queued AsyncTask in the
        // shared pool, so any handling of the hub's reply has finished.
        HubTestSupport.idleUntil(() -> actions().size() == 2 && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // Running the main looper's pending tasks lets any toast posted by that reply be shown
        // before counting.
        shadowOf(Looper.getMainLooper()).idle();
        // An unchanged count means the achievement toast appeared only once.
        assertEquals(shown, ShadowToast.shownToastCount());
    }
}
