/*
 * Starts a local HubServer before each test and stops it after, so the app's hub base URL system
 * property points at it while the test runs. The test sends a GET for an event's authentication
 * challenges through the shared NetworkQueue, then runs the main looper until one of the two
 * listeners has stored a result. Both listeners write into the same AtomicReference. A failed
 * request therefore shows up as a ClassCastException at the cast to JSONObject, not as a timeout.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.hub.HubServer;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Volley queue's JSON request, as the sign-in challenge screen sends it, against the hub stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class NetworkQueueHubTest {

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
    public void challengesArriveThroughTheQueue() throws Exception {
        // Non-null is the signal idleUntil waits for. Volley's answers only reach the listeners
        // when the main looper is idled.
        final AtomicReference<Object> answer = new AtomicReference<Object>();
        NetworkQueue.CCJsonObjectRequest request = new NetworkQueue.CCJsonObjectRequest(Request.Method.GET,
                CompassUriBuilder.getAuthenticationUrl("evt-1", "nx://auth"), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        answer.set(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        answer.set(error);
                    }
                });
        // The content type and Accept header are set here because the test sends the request in
        // the same shape as the sign-in challenge screen.
        request.setContentType("application/json; charset=utf-8");
        request.addHeader("Accept", "application/json");
        NetworkQueue.getInstance().addToRequestQueue(request);
        HubTestSupport.idleUntil(() -> answer.get() != null);

        // The hub lists the event's challenges under the "challenges" key in seed order. The first
        // one for evt-1 must be the names challenge.
        JSONObject challenge = ((JSONObject) answer.get()).getJSONArray("challenges").getJSONObject(0);
        assertEquals("names", challenge.getString("id"));
        // The url embeds the hub's base URL, so it carries whatever port the server picked at
        // start.
        assertEquals(hub.getBaseUrl() + "/v3/events/evt-1/login_attempts", challenge.getString("url"));
    }
}
