package com.pelnenix.bearing.client.global.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.EventDirectoryActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.hub.HubServer;

import java.util.ArrayList;
import java.util.List;

import mobile.appr0Xok3vFUX.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start's path: the manifest's launcher, with no event selected, opens the event directory,
 * which lists the hub's public events; with a selected event it opens the event's guide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class SplashControllerTest {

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
    public void launcherOpensDirectoryListingTheHubsEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent is the one the package manager builds from the manifest's launcher
        // entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashController.class, launch).setup().get();
        // The splash finishes itself once it has started the next screen.
        assertTrue(splash.isFinishing());

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(EventDirectoryActivity.class.getName(), next.getComponent().getClassName());

        Activity directory = Robolectric.buildActivity(EventDirectoryActivity.class, next).setup().get();
        final View list = directory.findViewById(R.id.event_directory_list);
        // The directory fills only after the hub answers, so the test polls the visible texts.
        HubTestSupport.idleUntil(() -> texts(list).contains("Pelnenix Summit 2026"));
        // The date line is built from the event's start and end dates.
        assertTrue(texts(list).contains("Jun 10, 2026 - Jun 11, 2026"));
        // hidden events are found by searching only
        assertFalse(texts(list).contains("Partner Day 2026 (invitation only)"));
    }

    @Test
    public void selectedEventOpensItsGuide() throws Exception {
        Event event = new Event();
        event.setOid("evt-1");
        event.put("name", "Pelnenix Summit 2026");
        event.save();
        Event.setSelectedEvent("evt-1");

        Activity splash = Robolectric.buildActivity(SplashController.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("nx://home", next.getDataString());
    }

    /**
     * Walks the tree depth first, adding a view's own text before its children's. isShown is false
     * when the view or any ancestor is not visible, so hidden rows add nothing. For a group
     * holding visible TextViews "A" and "B", it returns ["A", "B"].
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.isShown() && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // The instanceof check in the condition makes the loop run zero times for views that are
        // not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
