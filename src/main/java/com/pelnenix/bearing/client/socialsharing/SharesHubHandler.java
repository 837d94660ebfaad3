/*
 * Sends a CompassItem to the shares endpoint, but only when the user is authenticated. add builds
 * the V3 shares URL with CompassUriBuilder and passes the item and callback to a CompassHubHandler
 * kept for the life of this instance. When the user is not logged in, no request is made and the
 * delegate is never called.
 */
package com.pelnenix.bearing.client.socialsharing;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

public class SharesHubHandler {

    public static final String TAG = SharesHubHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SOCIAL_SHARING;

    /**
     * One hub handler is reused for every add call on this instance.
     */
    private CompassHubHandler handler = new CompassHubHandler();

    /**
     * Send the shared item to the shares endpoint if the user is logged in.
     *
     * @param compassItem the item being shared
     * @param delegate    callback for the request
     */
    public void add(CompassItem compassItem, HttpClientResultCallback delegate) {
        if (AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SHARES_URL);
            String url = uriBuilder.toString();

            handler.doCreate(url, compassItem, delegate);
        } else {
            // For a logged-out call with a null item nothing is logged, so the call ends silently.
            if (compassItem != null) {
                CCLogger.warn(TAG, "add",
                        "could not add compass item.  user is not logged in!"
                                + " compassItem=" + compassItem);
            }
        }

    }

}
