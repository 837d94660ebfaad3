/*
 * Fetches the user for the access token from the hub and copies the answer's columns into the
 * stored user. A different stored user is first replaced, then the result is saved, announced by
 * local broadcast, and reported to an optional messenger. Any failure leaves the stored row
 * untouched and sends no done message.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.content.Intent;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the user the hub has for the access token ({"user": {...}}) in place of the stored one:
 * another user's row is dropped first. The screens hear of it by com.pelnenix.userUpdated.
 */
public class UserSync implements ISyncTask {
    private static final String TAG = UserSync.class.getSimpleName();

    /**
     * Set again on every sync run; read through failed().
     */
    private boolean failed;

    @Override
    public void sync() throws InterruptedException {
        // Runs with no messenger, so no done message goes out.
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER).appendAccessToken().toString();
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url);
        Object answer = result.getResult() != null ? result.getResult().getObject() : null;
        JSONObject json = answer instanceof JSONObject ? ((JSONObject) answer).optJSONObject("user") : null;
        // Fails on an HTTP error, or when the answer is not an object with a "user" object inside
        // it.
        failed = result.getError() != null || json == null;
        if (failed) {
            CCLogger.warn(TAG, "sync", "no user: " + result.getError());
            // Returns before the done message, so a caller waiting on replyTo gets no reply on
            // failure.
            return;
        }
        User user = User.getInstance();
        // A stored user with no oid is filled in place. A user with a different oid is deleted, so
        // the old user's columns cannot carry over.
        if (user.getOid() != null && !user.getOid().equals(json.optString("oid"))) {
            user.delete();
            user = new User();
        }
        try {
            for (String column : user.propertyNames()) {
                // The primary key is never overwritten. Columns missing from the answer keep their
                // stored values.
                if (!SyncObject.PK.equals(column) && json.has(column)) {
                    Object value = json.get(column);
                    if (value instanceof Boolean) {
                        user.put(column, (Boolean) value);
                    } else {
                        // Values other than Booleans are stored as their string form, so numbers
                        // become text.
                        user.put(column, value.toString());
                    }
                }
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "sync", e);
            failed = true;
            // The user is left unsaved, and no broadcast or done message follows.
            return;
        }
        user.save();
        // Sent only after the save, so listeners read the new row.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    /**
     * Does nothing; a request already under way cannot be stopped.
     */
    @Override
    public void interrupt() {
    }

    /**
     * @return whether the last sync stored no user
     */
    public boolean failed() {
        return failed;
    }
}
