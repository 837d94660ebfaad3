/*
 * Checks that the leads list screen shows the stored scans in the expected order. The screen is
 * reached as the app reaches it: IntentBuilder turns an nx URL into an intent, and that intent
 * launches GuideActivity. The test saves two Scan records for the selected event, one with a name
 * and an upload time and one with only a raw code. It then waits until the list holds two rows and
 * reads one text view from each row.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;

import mobile.appr0Xok3vFUX.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The lead scans opened from nx://leadsList show the stored scans, newest first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class LeadsListFragmentTest {

    @Test
    public void showsStoredScansNewestFirst() throws Exception {
        Event.setSelectedEvent("evt-1");
        Scan uploaded = new Scan();
        uploaded.put("raw_code", "BADGE-1");
        uploaded.setFirstName("Ada");
        uploaded.setLastName("Lovelace");
        uploaded.setUploadedAt(1000L);
        uploaded.save();
        Scan pending = new Scan();
        pending.put("raw_code", "BADGE-2");
        // The pending scan is saved second and has no upload time. The test expects it in row 0
        // and the uploaded scan in row 1, read by its joined first and last name.
        pending.save();

        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), "nx://leadsList");
        Activity activity = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        // The rows may appear after setup() returns, so the test waits until both children exist.
        // With fewer rows, getChildAt below would return null.
        HubTestSupport.idleUntil(() -> {
            ListView list = (ListView) activity.findViewById(R.id.container).findViewById(android.R.id.list);
            return list != null && list.getChildCount() == 2;
        });

        ListView list = (ListView) activity.findViewById(R.id.container).findViewById(android.R.id.list);
        assertEquals("BADGE-2", ((TextView) list.getChildAt(0).findViewById(R.id.raw_code)).getText().toString());
        assertEquals("Ada Lovelace", ((TextView) list.getChildAt(1).findViewById(R.id.lead_first_last_name)).getText().toString());
    }
}
