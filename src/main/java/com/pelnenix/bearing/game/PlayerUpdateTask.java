/*
 * Pushes one event's opt-out flags to the hub on a background thread and reports only whether the
 * PUT went through. The constructor captures the three values, and doInBackground builds the body,
 * sends it synchronously through the shared client and turns any failure into false.
 */
package com.pelnenix.bearing.game;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's game and leaderboard opt-outs for an event to the hub's player record (a PUT of
 * {"player": {...}, "access_token": ...}) in the background.
 */
public class PlayerUpdateTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = PlayerUpdateTask.class.getSimpleName();

    private final String eventOid;
    private final boolean leaderboardOptOut;
    private final boolean gameOptOut;

    public PlayerUpdateTask(String eventOid, boolean leaderboardOptOut, boolean gameOptOut) {
        this.eventOid = eventOid;
        this.leaderboardOptOut = leaderboardOptOut;
        this.gameOptOut = gameOptOut;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        JSONObject body = new JSONObject();
        try {
            // The opt-outs go in a nested "player" object and the token goes beside it at the top
            // level; the booleans are written as JSON true/false.
            body.put("player", new JSONObject()
                    .put("event_oid", eventOid)
                    .put("leaderboard_opt_out", leaderboardOptOut)
                    .put("game_opt_out", gameOptOut));
            // With org.json, putting a null token removes the key, so a missing token sends a body
            // with no "access_token" field rather than failing here.
            body.put("access_token", AuthenticationHelper.getLocalAccessToken());
        } catch (JSONException e) {
            CCLogger.error(TAG, "doInBackground", e);
            // Nothing has been sent when this returns, because the body could not be built.
            return false;
        }
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_GAME_PLAYER, eventOid).toString();
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousPut(url, body);
        // Success means only that no error came back; the answer's body is not read, so no local
        // Player record is changed by this task.
        if (result.getError() != null) {
            CCLogger.warn(TAG, "doInBackground", "player not updated: " + result.getError());
            return false;
        }
        return true;
    }
}
