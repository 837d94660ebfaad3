package com.pelnenix.bearing.client.eventguide.survey;

import android.net.Uri;
import android.webkit.WebView;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

/**
 * Represents a survey for a particular event session.
 *
 * In particular, this class handles the following:
 *   1. Abstracts away the names of the survey form fields
 *   2. Queries SCODE and QUESTION_STUB, which are both required
 *   3. Composes an HTTP Post string and gives it to a WebView
 */
public class SurveyStub {
    private final static String TAG = SurveyStub.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_SURVEYS;

    /**
     * Stays null when no session matches the oid, so the answer1 and target fields are then posted
     * with null values.
     */
    private String _sessionName;
    private String _title;

    public SurveyStub(String entityOid) {

        final Session session = SyncObject.findFirstByOid(Session.class, entityOid);
        if (session == null) {
            CCLogger.error(TAG, "Survey", "no session found for oid=" + entityOid);
        } else {
            _sessionName = session.getName();
            _title = "Welcome Page";
        }
    }

    /**
     * The survey is offered only when both event settings are non-empty, since the form needs both
     * values.
     */
    public static boolean shouldShowSurvey() {
        return !StringUtility.isNullOrEmpty(getScode()) && !StringUtility.isNullOrEmpty(getStub());
    }

    private static String getScode() {
        return EventSetting.settingValueForName("sessionSurveyScodeStub");
    }

    private static String getStub() {
        return EventSetting.settingValueForName("sessionSurveySessionNameQuestionStub");
    }

    /** Gets the URL that the WebView will be posting to. */
    String getFormUrl() {
        return Uri.parse(ApplicationSettings.getSetting(ApplicationSettings.SESSION_SURVEY_URL)).buildUpon().toString();
    }

    public void postWithWebView(WebView webView) {
        if (DEBUG) {
            CCLogger.log(TAG, "postWithWebView", String.format("userAgent = %s", webView.getSettings().getUserAgentString()));
        }
        webView.postUrl(getFormUrl(), getPostData());
    }

    public byte[] getPostData() {
        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.appendQueryParameter("scode", getScode());
        uriBuilder.appendQueryParameter("question_stub1", getStub());
        uriBuilder.appendQueryParameter("answer1", _sessionName);
        uriBuilder.appendQueryParameter("target", _title);
        // Drop the leading '?' of the query string
        final String postData = uriBuilder.toString().substring(1);
        if (DEBUG) {
            CCLogger.log(TAG, "getPostData", String.format("postData = %s", postData));
        }
        // Encoded with the platform default charset; the percent-encoding done by
        // appendQueryParameter keeps the body ASCII.
        return postData.getBytes();

    }
}
