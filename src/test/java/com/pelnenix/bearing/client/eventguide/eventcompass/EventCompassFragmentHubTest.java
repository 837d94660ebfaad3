package com.pelnenix.bearing.client.eventguide.eventcompass;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.hub.HubServer;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The activity feed opened from nx://eventCompass shows the event's posts from the hub stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class EventCompassFragmentHubTest {

    private HubServer hub;

    @After
    public void stopHub() {
        // The null check covers tests that never start the hub, such as the parcel test, and a
        // test that failed before startHub returned.
        if (hub != null) {
            HubTestSupport.stopHub(hub);
        }
    }

    @Test
    public void showsTheEventsFeedPosts() throws Exception {
        hub = HubTestSupport.startHub();
        Event event = new Event();
        event.setOid("evt-1");
        // The feeds value is saved as a JSON string, not a nested object, and its URL is built on
        // the hub's base URL so the screen's request reaches the server started above.
        event.put("feeds", new JSONObject().put("common", hub.getBaseUrl() + "/v3/events/evt-1/posts").toString());
        event.save();
        // The event is selected before the activity is built, so the screen can find the feed
        // saved above.
        Event.setSelectedEvent("evt-1");

        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), "nx://eventCompass");
        Activity activity = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        // Posts arrive asynchronously, so this idles until the list holds exactly two rows. The
        // list is looked up again on every round because it may not exist yet.
        HubTestSupport.idleUntil(() -> {
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.container).findViewById(android.R.id.list);
            return list != null && list.getChildCount() == 2;
        });

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.container).findViewById(android.R.id.list);
        assertEquals("Slides from the keynote are up.",
                ((TextView) list.getChildAt(0).findViewById(R.id.cc_social_feed_caption)).getText().toString());
        assertEquals("Ada Lovelace",
                ((TextView) list.getChildAt(1).findViewById(R.id.cc_social_feed_attendee_name)).getText().toString());
    }

    /** A quick compass with nothing loaded, parcelled before another value, leaves that value in place. */
    @Test
    public void emptyQuickCompassKeepsTheParcelsNextValue() {
        Parcel parcel = Parcel.obtain();
        new QuickCompassModel().writeToParcel(parcel, 0);
        parcel.writeString("next");
        // Rewinding lets the reader meet the model's data first and then "next".
        parcel.setDataPosition(0);

        QuickCompassModel read = QuickCompassModel.CREATOR.createFromParcel(parcel);

        assertEquals(0, read.getCount());
        // If createFromParcel read more or fewer bytes than writeToParcel wrote, this string would
        // come back wrong.
        assertEquals("next", parcel.readString());
        parcel.recycle();
    }
}
