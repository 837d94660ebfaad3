/*
 * Uploads a stored Scan to a local HubServer. The scan's submit_url points at the hub's leads
 * endpoint with the local access token in the query. ScansUploadingService.onHandleIntent runs on
 * a plain thread while the test idles until that thread ends. The hub must then hold exactly one
 * lead carrying the scan's raw_code, and the stored scan must have uploaded_at set.
 */
package com.pelnenix.bearing.client.leadscanning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.hub.HubServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A stored scan goes to its submit URL on the hub stand-in and is marked uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class ScansUploadingServiceHubTest {

    private HubServer hub;

    @After
    public void stopHub() {
        HubTestSupport.stopHub(hub);
    }

    @Test
    public void uploadsStoredScanAndMarksIt() throws Exception {
        hub = HubTestSupport.startHub();
        HubTestSupport.signIn(hub);
        Event.setSelectedEvent("evt-1");
        Scan scan = new Scan();
        scan.put("raw_code", "BADGE-42");
        scan.put("submit_url", hub.getBaseUrl() + "/v3/events/evt-1/leads?access_token="
                + AuthenticationHelper.getLocalAccessToken());
        scan.save();

        ScansUploadingService service = Robolectric.setupService(ScansUploadingService.class);
        // The upload runs on its own thread, while the test thread keeps idling in idleUntil so
        // that work posted to the main looper can still run.
        Thread worker = new Thread(() -> service.onHandleIntent(ScansUploadingService.getServiceIntent(service, "test")));
        worker.start();
        HubTestSupport.idleUntil(() -> !worker.isAlive());

        List<JSONObject> leads = hub.records("v3/events/evt-1/leads");
        assertEquals(1, leads.size());
        assertEquals("BADGE-42", leads.get(0).getString("raw_code"));
        // No criteria are given, so this finds the first stored Scan, which here is the only one
        // saved.
        Scan stored = SyncObject.findFirstByCriteria(Scan.class, null);
        // A set uploaded_at is how the stored scan is marked as sent.
        assertNotNull(stored.getAsLong("uploaded_at"));
    }
}
