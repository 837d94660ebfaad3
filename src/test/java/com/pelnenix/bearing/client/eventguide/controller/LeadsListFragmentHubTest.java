/*
 * Enables lead retrieval through two system properties and saves one waiting Scan whose submit URL
 * points at the hub. It then opens the leads list and checks that the activity asked to start
 * ScansUploadingService with the reason leadsList. Robolectric records started services without
 * running them, so the test runs the service itself with that intent. It then waits until the
 * first row shows the name the hub returned, and checks the organization, the status text and the
 * raw code the hub received.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.leadscanning.ScansUploadingService;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.hub.HubServer;

import mobile.appr0Xok3vFUX.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Showing the lead scans uploads the waiting ones to the hub stand-in; they then show as uploaded,
 * with the names the hub reconciled for their codes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class LeadsListFragmentHubTest {

    private HubServer hub;

    @After
    public void stopHub() {
        HubTestSupport.stopHub(hub);
        // Feature switches are system properties shared across the JVM, so they are cleared after
        // the test to keep them out of other tests.
        System.clearProperty("feature.lead_retrieval");
        System.clearProperty("feature.lead_retrieval_updates");
    }

    @Test
    public void shownListUploadsWaitingScans() throws Exception {
        // The hub is started inside the test, so the scan's submit_url can be built from its base
        // URL.
        hub = HubTestSupport.startHub();
        System.setProperty("feature.lead_retrieval", "true");
        System.setProperty("feature.lead_retrieval_updates", "true");
        Event.setSelectedEvent("evt-1");
        Scan scan = new Scan();
        // raw_code is the scanned code the hub later reports back under its reconciled name.
        scan.put("raw_code", "att-2");
        scan.put("submit_url", hub.getBaseUrl() + "/v3/events/evt-1/leads");
        scan.save();

        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), "nx://leadsList");
        Activity activity = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        Intent upload = shadowOf(activity).getNextStartedService();
        assertEquals(ScansUploadingService.class.getName(), upload.getComponent().getClassName());
        assertEquals("leadsList", upload.getStringExtra("reason"));
        // create and startCommand run the service with the recorded intent.
        Robolectric.buildService(ScansUploadingService.class, upload).create().startCommand(0, 1);
        HubTestSupport.idleUntil(() -> "Charles Babbage".equals(text(activity, R.id.lead_first_last_name)));

        assertEquals("Analytical Engines", text(activity, R.id.lead_organization_name));
        assertEquals("Uploaded", text(activity, R.id.scan_status_help_text));
        assertEquals("att-2", hub.records("v3/events/evt-1/leads").get(0).getString("raw_code"));
    }

    private static String text(Activity activity, int id) {
        ListView list = (ListView) activity.findViewById(R.id.container).findViewById(android.R.id.list);
        // Returns null until the list has a row, so the wait condition can compare text without
        // failing while the upload is still pending.
        return list == null || list.getChildCount() == 0 ? null
                : ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }
}
