/*
 * Creates, updates and deletes note items at the hub's V3 notes URL through one CompassHubHandler.
 * Create and update run only for an authenticated user and otherwise just log a warning, without
 * calling the delegate. Update and delete address a single item by adding its oid to the path.
 * Delete runs with no authentication check and reads the oid directly, so its item must be
 * non-null.
 */
package com.pelnenix.bearing.client.socialsharing;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

public class NotesSharingHubHandler {

    public static final String TAG = NotesSharingHubHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SOCIAL_SHARING;

    private CompassHubHandler handler = new CompassHubHandler();

    public void add(CompassItem compassItem, HttpClientResultCallback delegate) {
        if (AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_NOTES_URL);
            String url = builder.toString();
            handler.doCreate(url, compassItem, delegate);
        } else {
            // When no user is logged in, the delegate is never called, and a null item produces no
            // log line.
            if (null != compassItem) {
                CCLogger.warn(TAG, "add", "could not add compass item.  user is not logged in! compassItem=" + compassItem);
            }
        }
    }

    public void update(CompassItem compassItem, HttpClientResultCallback delegate) {
        // A null item is skipped silently even for a logged-in user, since the warning below only
        // logs non-null items.
        if (AuthenticationHelper.isAuthenticated() && null != compassItem) {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_NOTES_URL);
            // The oid is added as an already-encoded path segment, giving the notes URL followed
            // by "/<oid>".
            builder.appendEncodedPath(compassItem.getOid());
            handler.doUpdate(builder.toString(), compassItem, delegate);
        } else {
            if (null != compassItem) {
                CCLogger.warn(TAG, "update", "could not update compass item.  user is not logged in! compassItem=" + compassItem);
            }
        }
    }

    public void deleteItem(CompassItem compassItem, HttpClientResultCallback delegate) {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_NOTES_URL);
        // The item is dereferenced without a null check, so callers must pass a non-null item.
        builder.appendEncodedPath(compassItem.getOid());
        String url = builder.toString();
        // The target URL is logged only when DEBUG_SOCIAL_SHARING is on.
        if (DEBUG) {
            CCLogger.log(TAG, "deleteItem", String.format("url : %s", url));
        }
        handler.doDelete(url, compassItem, delegate);
    }
}
