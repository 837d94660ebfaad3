/*
 * Before each test, after UploadSyncProcess.dirtyInstance() is called, a survey with one selected
 * text answer is stored under KEY. The first test signs in to a local HubServer and broadcasts a
 * connectivity change, then expects the receiver to start UploadIntentService. It runs that
 * service by hand, waits until the stored network-side survey appears, and checks that the hub
 * holds exactly one answer set and one answer. The second test points the hub URL at a bare server
 * that answers every request with status 299, and checks that this status still counts as
 * acknowledged.
 */
package com.zenlavo.pollingsdk.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.hub.HubServer;
import com.sun.net.httpserver.HttpServer;
import com.zenlavo.pollingsdk.rmodel.NAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * When connectivity comes back, the polling SDK uploads the stored answers the hub has not
 * acknowledged, and records the hub's acknowledgement per answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class NetworkChangeRecieverHubTest {

    /**
     * Fixed UUIDs let the test build the hub paths and find the answer again. KEY pairs the survey
     * with act-1, the same id its answer set carries.
     */
    private static final UUID SURVEY = UUID.fromString("5e1f0c2a-0000-4000-8000-000000000001");
    private static final UUID ANSWER = UUID.fromString("5e1f0c2a-0000-4000-8000-000000000002");
    private static final ResponseInstanceKey KEY = new ResponseInstanceKey(SURVEY, "act-1");

    private final Application app = RuntimeEnvironment.getApplication();
    private StorageManager storage;

    @Before
    public void storeAnswer() throws Exception {
        UploadSyncProcess.dirtyInstance();
        RSurvey<RAnswerSet, RAnswer> survey = new RSurvey<>(SURVEY);
        survey.setAnswerSet(new RAnswerSet("act-1"));
        RAnswer answer = new RAnswer(ANSWER);
        answer.setVersion(1L);
        // The choice gets a random id; only its value, Yes, is checked later at the hub.
        answer.getChoices().put(UUID.randomUUID(), new RAnswerChoice(RAnswerChoice.ANSWER_STATE.SELECTED, RAnswerChoice.CHOICE_TYPE.TEXT, "Yes"));
        survey.putAnswer(answer);
        storage = new StorageManager(app);
        // The survey reaches storage only in serialized form. Every later read goes through a
        // StorageManager with the same KEY.
        storage.storeRSurvey(KEY, JSONHelper.serializeRSurvey(survey));
    }

    @After
    public void clearHub() {
        // Cleared here because the second test sets the property itself without startHub or
        // stopHub. The first test stops its own hub in a finally block.
        System.clearProperty(ApplicationSettings.HUB_BASE_URL);
    }

    @Test
    public void connectivityBackUploadsStoredAnswers() throws Exception {
        HubServer hub = HubTestSupport.startHub();
        try {
            // Non-GET requests under v3/ get a 401 without a valid access token, so signing in
            // first lets the hub accept the uploads.
            HubTestSupport.signIn(hub);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The broadcast reaches its receiver only when the main looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            Intent upload = shadowOf(app).getNextStartedService();
            assertEquals(UploadIntentService.class.getName(), upload.getComponent().getClassName());
            // Robolectric records started services without running them, so the test builds the
            // service from the captured intent and calls startCommand itself.
            Robolectric.buildService(UploadIntentService.class, upload).create().startCommand(0, 1);
            // Waiting on the stored network-side survey avoids guessing how long the upload takes.
            HubTestSupport.idleUntil(() -> storage.getNSurvey(KEY) != null);

            // One answer set and one answer at the hub show the stored answer went up exactly
            // once.
            assertEquals(1, hub.records("v3/surveys/" + SURVEY + "/answer_sets").size());
            List<JSONObject> answers = hub.records("v3/surveys/" + SURVEY + "/answers");
            assertEquals(1, answers.size());
            assertEquals("Yes", answers.get(0).getJSONArray("answer_choices").getJSONObject(0).getString("value"));
            assertEquals(NAnswer.NETWORK_STATE.ACKNOWLEDGED, state());
        } finally {
            hub.stop();
        }
    }

    @Test
    public void status299IsAcknowledged() throws Exception {
        // A bare JDK server on loopback with a free port. It answers every path with 299 and no
        // body, since -1 means no response body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(299, -1);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty(ApplicationSettings.HUB_BASE_URL, "http://127.0.0.1:" + server.getAddress().getPort());
            UploadSyncProcess process = UploadSyncProcess.getInstance(app);
            // Syncs directly instead of through the broadcast, using whatever data the process
            // reports as needing sync.
            process.sync(process.getDataNeedingSync());
            assertEquals(NAnswer.NETWORK_STATE.ACKNOWLEDGED, state());
        } finally {
            server.stop(0);
        }
    }

    private NAnswer.NETWORK_STATE state() {
        // The state is read from the stored network-side survey, so it reflects what the sync
        // wrote back.
        return UploadSyncProcess.getNSurveyFromStorage(storage, KEY).getAnswer(ANSWER).getState();
    }
}
