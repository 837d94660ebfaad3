/*
 * Registers or unregisters one event, by oid, for the signed-in user through the user-downloads
 * endpoint. Registering posts a JSON body and unregistering sends a DELETE with the same fields as
 * query parameters. Both calls do nothing unless the user is authenticated.
 */
package com.pelnenix.bearing.client.eventdirectory.event.manager;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class EventRegistration {
    private static final String TAG = EventRegistration.class.getSimpleName();

    private static final String EVENT_OID = "event_oid";
    private static final String PLATFORM = "platform";
    private static final String ACCESS_TOKEN = "access_token";

    private String oid;

    public EventRegistration(String oid) {
        this.oid = oid;
    }

    /**
     * If a put fails, the error is logged and the partly filled object is still returned and
     * posted.
     */
    JSONObject getPostData() {
        JSONObject jdata = new JSONObject();

        try {
            jdata.put(EVENT_OID, oid);
            jdata.put(PLATFORM, "android");
            jdata.put(ACCESS_TOKEN, AuthenticationHelper.getLocalAccessToken());
        } catch (JSONException e) {
            CCLogger.error(TAG, "getPostData", "failed to generate json.", e);
        }

        return jdata;
    }

    public void register() {
        if (AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_DOWNLOADS);
            // The null third argument is passed through to the client unchanged.
            CompassHttpClient.getInstance().post(uriBuilder.toString(), getPostData(), null);
        }
    }

    public void unregister() {
        if (AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_DOWNLOADS);
            // DELETE carries no body here, so the token, platform and oid that register sends as
            // JSON go in the URL instead.
            uriBuilder.appendAccessToken();
            uriBuilder.appendQueryParameter(PLATFORM, "android");
            uriBuilder.appendQueryParameter(EVENT_OID, oid);
            CompassHttpClient.getInstance().delete(uriBuilder.toString(), null);
        }
    }
}
