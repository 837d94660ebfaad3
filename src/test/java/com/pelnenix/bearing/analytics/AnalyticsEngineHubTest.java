/*
 * Checks two analytics paths end to end under Robolectric against a local HubServer: a list page
 * view reported through AnalyticsEngine.pageViewed, and a tap on a linkified web URL in a TextView
 * prepared by TextViewUtility. Each test triggers the event, waits until the hub has recorded
 * exactly one tracked event, then asserts the JSON fields it carries. A hub is started before and
 * stopped after each test.
 */
package com.pelnenix.bearing.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.hub.HubServer;
import com.pelnenix.util.TextViewUtility;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * A page view reported the way the schedule screen reports it (BaseScheduleFragment.sendAnalytics),
 * and a web link tapped in a text that TextViewUtility set up, arrive at the hub stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class AnalyticsEngineHubTest {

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
    public void pageViewArrivesAtHub() throws Exception {
        Bundle arguments = new Bundle();
        arguments.putString("track_oid", "trk-1");
        TrackedParameterMap map = new TrackedParameterMap();
        map.put(TrackedParameterType.VIEW_TITLE, "Schedule");

        // The assertions expect the bundle's entries under "arguments", the map's under "values",
        // and the action, view type and context as lowercase names.
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST,
                "activities", arguments, map);

        // Waiting until the hub holds exactly one record before reading index 0 lets a report that
        // arrives after the call returns still be seen.
        HubTestSupport.idleUntil(() -> hub.records("v3/tracked_events").size() == 1);
        JSONObject event = hub.records("v3/tracked_events").get(0);
        assertEquals("event_page_viewed", event.getString("action"));
        assertEquals("list", event.getString("view_type"));
        assertEquals("Schedule", event.getJSONObject("values").getString("title"));
        assertEquals("activities", event.getString("context"));
        assertEquals("trk-1", event.getJSONObject("arguments").getString("track_oid"));
    }

    @Test
    public void tappedWebLinkArrivesAtHub() throws Exception {
        // A set-up activity supplies the TextView's context and is handed to setNavigatorForLinks
        // as the one that follows the link.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(activity);
        text.setText("See https://example.com/agenda");
        // Linkify wraps the URL in a URLSpan before setNavigatorForLinks sees the text; the tap
        // below expects that span to yield an external_web_page_viewed event in the detail
        // context.
        Linkify.addLinks(text, Linkify.WEB_URLS);
        TextViewUtility.setNavigatorForLinks(text, activity,
                TrackedParameterContext.ACTION_CONTEXT_DETAIL);

        Spannable spannable = (Spannable) text.getText();
        // The text holds a single URL, so span 0 is that link, and onClick stands for the user's
        // tap.
        spannable.getSpans(0, spannable.length(), URLSpan.class)[0].onClick(text);

        HubTestSupport.idleUntil(() -> hub.records("v3/tracked_events").size() == 1);
        JSONObject event = hub.records("v3/tracked_events").get(0);
        assertEquals("external_web_page_viewed", event.getString("action"));
        assertEquals("detail", event.getString("context"));
        assertEquals("https://example.com/agenda", event.getJSONObject("values").getString("url"));
    }
}
