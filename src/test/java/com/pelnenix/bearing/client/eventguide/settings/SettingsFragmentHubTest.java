package com.pelnenix.bearing.client.eventguide.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Checkable;
import android.widget.ListView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.hub.HubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The game settings opened from nx://settings show the signed-in user's player on the hub
 * stand-in, and a switch change reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class SettingsFragmentHubTest {

    private HubServer hub;

    @After
    public void stopHub() {
        HubTestSupport.stopHub(hub);
    }

    private static Checkable switchAt(ListView list, int position) {
        // Rows are taken by child index among the laid-out children, which matches the adapter
        // position only while all three rows are on screen.
        return (Checkable) list.getChildAt(position).findViewById(android.R.id.switch_widget);
    }

    @Test
    public void switchesShowThePlayerAndTurningTheLeaderboardOnStoresNoOptOut() throws Exception {
        hub = HubTestSupport.startHub();
        HubTestSupport.signIn(hub);
        Event event = new Event();
        event.setOid("evt-1");
        event.save();
        Event.setSelectedEvent("evt-1");
        // The test sets this object now and polls it later, so it relies on getting the hub's own
        // player record rather than a snapshot.
        JSONObject player = hub.records("v3/events/evt-1/player").get(0);
        player.put("leaderboard_opt_out", true);

        Intent intent = new IntentBuilder().buildIntentFromUrl(RuntimeEnvironment.getApplication(), "nx://settings");
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // An opt-out of true shows as an unchecked switch, so the wait ends once three rows exist
        // and the leaderboard switch reflects the hub's value.
        HubTestSupport.idleUntil(() -> list.getChildCount() == 3 && !switchAt(list, 2).isChecked());
        // The game switch is checked, matching the game opt-out that is asserted false at the end.
        assertTrue(switchAt(list, 1).isChecked());

        // Rows: the game category, the game switch, the leaderboard switch.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        // The default of true keeps the wait going while the key is missing, so only a stored
        // false from the click ends it.
        HubTestSupport.idleUntil(() -> !player.optBoolean("leaderboard_opt_out", true));
        // Turning the leaderboard on must leave the game opt-out false.
        assertFalse(player.getBoolean("game_opt_out"));
    }
}
