/*
 * Exercises the session survey path from a detail screen to the posted form. A Robolectric shadow
 * replaces WebView.postUrl and records the URL and body. A system property supplies the survey
 * URL. Two EventSetting values, named sessionSurveyScodeStub and
 * sessionSurveySessionNameQuestionStub, make the survey button appear. The test opens a stored
 * session's detail through GuideActivity and checks the button is hidden without the settings and
 * visible with them. It then clicks the button, opens the activity that was started, and decodes
 * the recorded body as a form.
 */
package com.pelnenix.bearing.client.eventguide.survey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;

import java.nio.charset.StandardCharsets;

import mobile.appr0Xok3vFUX.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The survey button of a session's detail screen (nx://detail through IntentBuilder into
 * GuideActivity) and the survey screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class, shadows = SurveyStubTest.PostedWebView.class)
public class SurveyStubTest {

    /** Keeps what the app posts to a WebView. */
    @Implements(WebView.class)
    public static class PostedWebView extends ShadowWebView {
        /**
         * These fields are static so the test can read them without a handle on the WebView or its
         * shadow; they are not reset between tests.
         */
        static String url;
        static byte[] data;

        @Implementation
        protected void postUrl(String postedUrl, byte[] postData) {
            // No real request is made, because the replacement only stores its arguments and does
            // not call the shadow's own postUrl.
            url = postedUrl;
            data = postData;
        }
    }

    @After
    public void clearSetting() {
        // System properties outlive a test, so the survey URL is cleared here to keep it from
        // reaching other tests in the same JVM.
        System.clearProperty(ApplicationSettings.SESSION_SURVEY_URL);
    }

    private static Activity open(Intent intent) throws Exception {
        // The guide's content can appear only after queued work has run, so open waits for the
        // container view before handing back the activity.
        Activity activity = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        HubTestSupport.idleUntil(() -> activity.findViewById(R.id.container) != null);
        return activity;
    }

    private static Activity openDetail() throws Exception {
        // tableName=activities and oid=act-1 point at the Session saved in the test.
        return open(new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(),
                "nx://detail?tableName=activities&oid=act-1"));
    }

    @Test
    public void surveyButtonPostsTheSessionsFormToTheSurveyUrlSetting() throws Exception {
        Event event = new Event();
        event.setOid("evt-1");
        event.save();
        Event.setSelectedEvent("evt-1");
        Session session = new Session();
        session.setOid("act-1");
        session.put("name", "Opening Keynote");
        session.save();
        // The survey endpoint is given by this property; the shadowed postUrl only records it.
        System.setProperty(ApplicationSettings.SESSION_SURVEY_URL, "http://localhost:9/Surveys/APIs/Reg.aspx");

        // Without the event's two survey settings there is no survey.
        assertEquals(View.GONE, openDetail().findViewById(R.id.detail_survey).getVisibility());

        // The first argument is the value and the second the name: "summit26" comes back as the
        // scode field, and "session_name" as the question.
        EventSetting.saveSettingValueForName("summit26", "sessionSurveyScodeStub");
        EventSetting.saveSettingValueForName("session_name", "sessionSurveySessionNameQuestionStub");
        // A fresh detail screen is opened so that it reads the settings saved just above.
        Activity detail = openDetail();
        View button = detail.findViewById(R.id.detail_survey);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Clicking starts another activity, and opening that intent in GuideActivity is what makes
        // the survey screen post its form.
        open(shadowOf(detail).getNextStartedActivity());

        assertEquals("http://localhost:9/Surveys/APIs/Reg.aspx", PostedWebView.url);
        // Prefixing "?" lets Uri parse the URL-encoded body as a query string. Each field is
        // decoded, so "Opening+Keynote" or "Opening%20Keynote" reads back as "Opening Keynote".
        Uri form = Uri.parse("?" + new String(PostedWebView.data, StandardCharsets.UTF_8));
        assertEquals("summit26", form.getQueryParameter("scode"));
        assertEquals("session_name", form.getQueryParameter("question_stub1"));
        // The question setting's value is sent as question_stub1, and the session's name is sent
        // as its answer.
        assertEquals("Opening Keynote", form.getQueryParameter("answer1"));
    }
}
