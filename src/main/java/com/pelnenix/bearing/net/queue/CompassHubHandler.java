package com.pelnenix.bearing.net.queue;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends what the user made (a CompassItem, or a ready JSON body) to a hub collection: create is a
 * POST, update a PUT and delete a DELETE, each with the user's access token.
 */
public class CompassHubHandler {
    private static final String TAG = CompassHubHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_HUB_HANDLER;

    /**
     * Sends the item's JSON plus the token. A null item posts a body holding only the token.
     */
    public void doCreate(String url, CompassItem compassItem, HttpClientResultCallback delegate) {
        doCreate(url, bodyFor(compassItem), delegate);
    }

    public void doCreate(String url, JSONObject body, HttpClientResultCallback delegate) {
        if (DEBUG) {
            CCLogger.log(TAG, "doCreate", url);
        }
        // The delegate hears the start and one finish on the main thread. The request itself runs
        // on the thread pool.
        CompassHttpClient.getInstance().post(url, body, delegate);
    }

    public void doUpdate(String url, CompassItem compassItem, HttpClientResultCallback delegate) {
        if (DEBUG) {
            CCLogger.log(TAG, "doUpdate", url);
        }
        CompassHttpClient.getInstance().put(url, bodyFor(compassItem), delegate);
    }

    /**
     * Deletes the item at url; the access token goes into the query.
     */
    public void doDelete(String url, CompassItem compassItem, HttpClientResultCallback delegate) {
        // DELETE carries no body, so the token goes in the query, percent-encoded. Without a token
        // the URL is used unchanged.
        String token = AuthenticationHelper.getLocalAccessToken();
        if (token != null) {
            // E.g. "x?a=1" becomes "x?a=1&access_token=…", and "x" becomes "x?access_token=…".
            url = url + (url.contains("?") ? "&" : "?") + "access_token=" + android.net.Uri.encode(token);
        }
        doDelete(url, delegate);
    }

    /**
     * Deletes the resource at url as given.
     */
    public void doDelete(String url, HttpClientResultCallback delegate) {
        if (DEBUG) {
            CCLogger.log(TAG, "doDelete", url);
        }
        CompassHttpClient.getInstance().delete(url, delegate);
    }

    /**
     * The item's columns as JSON plus the access token.
     */
    private static JSONObject bodyFor(CompassItem compassItem) {
        // A null item yields a body holding just the token.
        JSONObject body = compassItem != null ? compassItem.toJSON() : new JSONObject();
        try {
            // org.json drops a key put with a null value, so without a local token the body has no
            // access_token.
            body.put("access_token", AuthenticationHelper.getLocalAccessToken());
        } catch (JSONException e) {
            CCLogger.error(TAG, "bodyFor", e);
        }
        return body;
    }
}
