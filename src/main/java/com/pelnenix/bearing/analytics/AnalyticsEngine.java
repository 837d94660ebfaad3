package com.pelnenix.bearing.analytics;

import android.os.Bundle;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports what the user does (page views, sign-in choices, external links, note exports) to the
 * hub as tracked events: JSON records with "action", "view_type", "context", "arguments" (the
 * screen's arguments) and "values", posted in the background, with the signed-in user's token
 * when there is one.
 */
public final class AnalyticsEngine {
    /**
     * The simple class name, so every log line from here is tagged "AnalyticsEngine".
     */
    private static final String TAG = AnalyticsEngine.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_METRICS;

    private AnalyticsEngine() {
    }

    /**
     * A screen was shown.
     * @param context where it was shown from, or null
     * @param arguments the screen's arguments, or null
     * @param values values of the view such as its title, or null
     */
    public static void pageViewed(TrackedActionType action, TrackedParameterType viewType, String context,
                                  Bundle arguments, TrackedParameterMap values) {
        track(action, viewType, context, arguments, values);
    }

    /**
     * The user signed up or left the sign-in screen.
     */
    public static void logAuthMetrics(TrackedParameterValue authAction) {
        TrackedParameterMap values = new TrackedParameterMap();
        // authAction must not be null; its toString() is the value sent.
        values.put(TrackedParameterType.AUTH_ACTION, authAction.toString());
        track(TrackedActionType.AUTHENTICATION, null, null, null, values);
    }

    /**
     * A link in a text opened a web page outside the app.
     */
    public static void logExternalWebPageMetrics(TrackedParameterContext context, String url) {
        TrackedParameterMap values = new TrackedParameterMap();
        values.put(TrackedParameterType.URL, url);
        // A null context stays null here and is then left out of the event.
        track(TrackedActionType.EXTERNAL_WEB_PAGE_VIEWED, null, context != null ? context.toString() : null, null, values);
    }

    /**
     * The user's notes were exported.
     */
    public static void logNoteExport(int noteCount) {
        TrackedParameterMap values = new TrackedParameterMap();
        // The count is sent as decimal text; for example, 12 notes become "12".
        values.put(TrackedParameterType.NOTE_COUNT, String.valueOf(noteCount));
        track(TrackedActionType.NOTES_EXPORTED, null, null, null, values);
    }

    /**
     * Builds the event JSON and posts it. An event that cannot be built is logged and dropped,
     * never posted half-built. action must not be null.
     */
    private static void track(TrackedActionType action, TrackedParameterType viewType, String context,
                              Bundle arguments, TrackedParameterMap values) {
        JSONObject event = new JSONObject();
        try {
            event.put("action", action.toString());
            if (viewType != null) {
                event.put("view_type", viewType.toString());
            }
            // org.json drops a key that is put with null, so an event without a context has no
            // "context" key at all.
            event.put("context", context);
            if (arguments != null) {
                JSONObject args = new JSONObject();
                for (String key : arguments.keySet()) {
                    Object value = arguments.get(key);
                    // Each argument is sent as its toString() text, so an int 5 becomes "5". A
                    // null argument drops that key.
                    args.put(key, value != null ? value.toString() : null);
                }
                event.put("arguments", args);
            }
            JSONObject valuesJson = new JSONObject();
            if (values != null) {
                for (Map.Entry<TrackedParameterType, String> value : values.entrySet()) {
                    valuesJson.put(value.getKey().toString(), value.getValue());
                }
            }
            // "values" is always present. It is an empty object when there are no values.
            event.put("values", valuesJson);
        } catch (JSONException e) {
            CCLogger.error(TAG, "track", e);
            return;
        }
        if (DEBUG) {
            CCLogger.debug(TAG, "track", event.toString());
        }
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_TRACKED_EVENTS).appendAccessToken().toString();
        // The post is given no callback, so nothing here learns whether it arrived.
        CompassHttpClient.getInstance().post(url, event, null);
    }
}
