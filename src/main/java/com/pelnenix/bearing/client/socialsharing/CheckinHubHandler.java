/*
 * Posts a check-in item to the hub's V3 check-in URL through CompassHubHandler.doCreate, but only
 * when a user is authenticated. Otherwise it logs a warning, and the delegate receives no callback
 * at all.
 */
package com.pelnenix.bearing.client.socialsharing;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;

public class CheckinHubHandler {

    public static final String TAG    = CheckinHubHandler.class.getSimpleName();

    private CompassHubHandler handler = new CompassHubHandler();

    public void add(CompassItem compassItem, HttpClientResultCallback delegate) {
        if (AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CHECKIN_URL);
            String url = builder.toString();
            handler.doCreate(url, compassItem, delegate);
        } else {
            // A null item from a logged-out user is dropped without even a log line.
            if (null != compassItem) {
                CCLogger.warn(TAG, "add", "could not add compass item.  user is not logged in! compassItem=" + compassItem);
            }
        }
    }
}
