package com.pelnenix.bearing.game.model.json;

import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

/**
 * A blocking GET of a JSON object from the URL a subclass names.
 */
public abstract class JSONRequester {
    private static final String TAG = JSONRequester.class.getSimpleName();

    public abstract String getUrl();

    /**
     * @return the answer's JSON object, or null when the request failed or the answer is no object
     */
    public JSONObject requestJson() {
        // Blocks the calling thread, so call it off the main thread.
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(getUrl());
        if (result.getError() != null) {
            CCLogger.warn(TAG, "requestJson", getUrl() + ": " + result.getError());
            return null;
        }
        // Reached only after a 2xx answer. An empty body parses to null, and an array or plain
        // text is no object, so each gives null.
        Object object = result.getResult().getObject();
        return object instanceof JSONObject ? (JSONObject) object : null;
    }
}
