/*
 * Signs in through the login screen while an event whose database lives on the hub server is
 * selected, then checks that an achievement bar appears on screen and that the hub recorded the
 * sign-in as a player action. The event is saved locally, its settings table is synced, the login
 * intent comes from redirectToLoginPage, and the hub's authorization is handed to the controller.
 */
package com.pelnenix.bearing.client.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.TableSync;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.hub.HubServer;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Signing in with the seed event (whose game is on) open registers the SIGNUP_LOGIN player action
 * on the hub stand-in, and the achievement it awards (display type 1) is shown as a bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class AuthenticationControllerGameHubTest {

    private HubServer hub;

    @After
    public void stopHub() {
        HubTestSupport.stopHub(hub);
    }

    @Test
    public void signingInAwardsTheSignupAchievementAsABar() throws Exception {
        // The hub is started here, not in a @Before method, because the event's database_url must
        // carry this hub's base URL.
        hub = HubTestSupport.startHub();
        Event event = new Event();
        event.setOid("evt-1");
        event.put("database_url", hub.getBaseUrl() + "/v3/events/evt-1");
        event.save();
        Event.setSelectedEvent("evt-1");
        // Pulls the event_settings table from the hub into the selected event, so those settings
        // are stored locally before the callback is handled.
        new TableSync(null, null, "event_settings").sync();

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AuthenticationHelper.redirectToLoginPage(caller, "nx://home");
        Intent login = shadowOf(caller).getNextStartedActivity();
        AuthenticationController controller = Robolectric.buildActivity(AuthenticationController.class, login).setup().get();

        controller.handleHubCallback(HubTestSupport.authorize(hub));
        View content = controller.findViewById(android.R.id.content);
        ArrayList<View> bars = new ArrayList<View>();
        // findViewsWithText appends matches whose text contains the string, ignoring case, so
        // polling stops as soon as one view matches.
        HubTestSupport.idleUntil(() -> {
            content.findViewsWithText(bars, "Achievement unlocked: Welcome aboard", View.FIND_VIEWS_WITH_TEXT);
            return !bars.isEmpty();
        });
        // get(0) takes the first action the hub stored under the event's path, which has no
        // leading slash here.
        assertEquals("SIGNUP_LOGIN", hub.records("v3/events/evt-1/player/actions").get(0).getString("trigger_name"));
    }
}
