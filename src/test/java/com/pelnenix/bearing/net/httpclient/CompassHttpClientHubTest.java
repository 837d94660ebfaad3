/*
 * Checks how CompassHttpClient reports hub answers to callers, against a HubServer started before
 * each test. Asynchronous get calls report to an HttpClientResultCallback; the tests hold what
 * arrives in an AtomicReference and wait until it is set. synchronousGet and synchronousPost
 * return a CompassHttpResult carrying status, headers, result and error. Failures arrive as
 * HubErrors whose code names the cause, and signed-in calls through EventRegistration and User are
 * read back from the hub's records.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventRegistration;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.User;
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
 * Hub answers as the callers see them: records that come back as sent, and errors as HubErrors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class CompassHttpClientHubTest {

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
    public void errorAnswerArrivesAsHubError() throws Exception {
        // Fetches an event oid the hub does not hold; the error message is expected to name that
        // oid.
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_SCOPED_URL).appendPath("evt-404").toString();
        final AtomicReference<HubError> error = new AtomicReference<HubError>();
        CompassHttpClient.getInstance().get(url, new Callback() {
            @Override
            public void didFinishWithError(HubError hubError) {
                error.set(hubError);
            }
        });
        HubTestSupport.idleUntil(() -> error.get() != null);
        assertEquals(HubError.HubErrorCode.ITEM_NOT_FOUND, error.get().getStatusCode());
        assertTrue(error.get().getHubErrorMessage().contains("evt-404"));

        // No sign-in has happened in this test, so the note post is refused.
        CompassHttpResult anonymousWrite = CompassHttpClient.getInstance().synchronousPost(
                new CompassUriBuilder(CompassUriBuilder.UrlType.V3_NOTES_URL).toString(), new JSONObject().put("message", "hi"));
        // A refused write still carries the 401 status, a HubError of UNAUTHORIZED, and the body
        // parsed as a JSONObject.
        assertEquals(401, anonymousWrite.getStatusCode());
        assertEquals(HubError.HubErrorCode.UNAUTHORIZED, anonymousWrite.getError().getStatusCode());
        assertTrue(anonymousWrite.getResult().getObject() instanceof JSONObject);
    }

    @Test
    public void unreachableHubArrivesAsHubError() throws Exception {
        // A fresh hub supplies the base URL for the request, and is then stopped, so the request
        // goes to an address with nothing listening.
        HubTestSupport.stopHub(hub);
        hub = HubTestSupport.startHub();
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_SCOPED_URL).toString();
        hub.stop();

        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url);
        // With no connection there is no HTTP status, so the status code is 0 and the result is
        // null.
        assertEquals(0, result.getStatusCode());
        assertNull(result.getResult());
        assertEquals(HubError.HubErrorCode.NETWORK_UNREACHABLE, result.getError().getStatusCode());

        final AtomicReference<HubError> error = new AtomicReference<HubError>();
        // The asynchronous path reports the same NETWORK_UNREACHABLE code as the synchronous one.
        CompassHttpClient.getInstance().get(url, new Callback() {
            @Override
            public void didFinishWithError(HubError hubError) {
                error.set(hubError);
            }
        });
        HubTestSupport.idleUntil(() -> error.get() != null);
        assertEquals(HubError.HubErrorCode.NETWORK_UNREACHABLE, error.get().getStatusCode());
    }

    @Test
    public void signedInCallsAreStoredAndReadBack() throws Exception {
        HubTestSupport.signIn(hub);
        assertTrue(AuthenticationHelper.isAuthenticated());

        new EventRegistration("evt-1").register();
        // register runs asynchronously; its download record holds both the event oid and the
        // signed-in user's oid.
        HubTestSupport.idleUntil(() -> hub.records("v3/user/downloads").size() == 1);
        JSONObject download = hub.records("v3/user/downloads").get(0);
        assertEquals("evt-1", download.getString("event_oid"));
        assertEquals("usr-1", download.getString("user_oid"));

        new EventRegistration("evt-1").unregister();
        // unregister removes that record, so the collection is empty again.
        HubTestSupport.idleUntil(() -> hub.records("v3/user/downloads").isEmpty());

        final AtomicReference<Object> answer = new AtomicReference<Object>();
        User.getInstance().associateEvent("evt-1", new Callback() {
            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                answer.set(result);
            }
        });
        HubTestSupport.idleUntil(() -> answer.get() != null);
        // This callback gets the raw body as a String, not a parsed JSONObject, so it is parsed
        // before use.
        assertTrue(answer.get() instanceof String);
        String oid = new JSONObject((String) answer.get()).getJSONObject("event").getString("oid");
        // The oid returned under event.oid is used to read the association back from the user's
        // events, whose event.event_oid names evt-1.
        CompassHttpResult read = CompassHttpClient.getInstance().synchronousGet(
                new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_EVENTS).appendPath(oid).toString());
        assertNull(read.getError());
        assertEquals("evt-1", ((JSONObject) read.getResult().getObject()).getJSONObject("event").getString("event_oid"));
        assertNotNull(ApplicationSettings.getHubBaseUrl());
    }

    @Test
    public void unchangedListArrivesAsNotModified() throws Exception {
        HubTestSupport.signIn(hub);
        // appendAccessToken puts the token in the URL, and the post body carries it as well.
        String notes = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_NOTES_URL).appendAccessToken().toString();
        CompassHttpResult created = CompassHttpClient.getInstance().synchronousPost(notes,
                new JSONObject().put("message", "Great keynote").put("access_token", AuthenticationHelper.getLocalAccessToken()));
        // 201 shows that the note was created.
        assertEquals(201, created.getStatusCode());

        CompassHttpResult first = CompassHttpClient.getInstance().synchronousGet(notes);
        org.json.JSONArray items = ((JSONObject) first.getResult().getObject()).getJSONArray("items");
        // The newest note is the last item in the list.
        assertEquals("Great keynote", items.getJSONObject(items.length() - 1).getString("message"));
        HttpHeaders headers = new HttpHeaders();
        // The Last-Modified value from the first read is sent back as If-Modified-Since on a
        // client built with those headers; since the list is unchanged, the hub answers not
        // modified.
        headers.add("If-Modified-Since", first.getHeaders().getFirst("Last-Modified"));

        final AtomicReference<HubError> error = new AtomicReference<HubError>();
        new CompassHttpClient(headers).get(notes, new Callback() {
            @Override
            public void didFinishWithError(HubError hubError) {
                error.set(hubError);
            }
        });
        HubTestSupport.idleUntil(() -> error.get() != null);
        // A not-modified answer reaches didFinishWithError as NOT_MODIFIED rather than arriving as
        // a success.
        assertEquals(HubError.HubErrorCode.NOT_MODIFIED, error.get().getStatusCode());
    }

    /** A callback that ignores what a test does not look at. */
    private static class Callback implements HttpClientResultCallback {
        @Override
        public void didStartRequest() {
        }

        @Override
        public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
        }

        @Override
        public void didFinishWithError(HubError hubError) {
        }
    }
}
