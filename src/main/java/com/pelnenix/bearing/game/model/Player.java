package com.pelnenix.bearing.game.model;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.DatabaseTable;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's player in an event's game: whether they opted out of the game, and of the
 * leaderboard, and the achievements awarded to it (kept as their JSON array's text).
 */
@DatabaseTable(tableName = "players")
public class Player extends SyncObject {

    public Player() {
        super();
    }

    /**
     * The base columns come first. Achievements are kept as raw JSON text in one column, not in a
     * table of their own.
     */
    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("event_oid", String.class);
        toReturn.put("game_opt_out", Boolean.class);
        toReturn.put("leaderboard_opt_out", Boolean.class);
        toReturn.put("achievements", String.class);
        return toReturn;
    }

    /**
     * @return the achievements awarded to the player, as far as their JSON text reads
     */
    public List<Achievement> getAchievements() {
        List<Achievement> achievements = new ArrayList<Achievement>();
        // An unset column reads as an empty array, which gives an empty list.
        String text = getAsString("achievements");
        // On malformed text or a non-object element, the list keeps the achievements read before
        // it and drops the rest.
        try {
            JSONArray array = new JSONArray(text != null ? text : "[]");
            for (int i = 0; i < array.length(); i++) {
                achievements.add(Achievement.fromJSON(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            CCLogger.error(Player.class.getSimpleName(), "getAchievements", e);
        }
        return achievements;
    }

    public boolean isGameOptOut() {
        // An unset column counts as not opted out.
        return Boolean.TRUE.equals(getAsBoolean("game_opt_out"));
    }

    public boolean isLeaderboardOptOut() {
        return Boolean.TRUE.equals(getAsBoolean("leaderboard_opt_out"));
    }

    //////////////////////////////////////////////////
    // hub calls

    /**
     * Reads the signed-in user's player in the event from the hub; blocks. A user without a player
     * there yet gets a new one for the event.
     *
     * @return the player, or null when the hub could not be asked
     */
    public static Player getPlayer(String eventOid) {
        // The token travels in the query because a GET sends no body.
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_GAME_PLAYER, eventOid).appendAccessToken().toString();
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url);
        Object answer = result.getResult() != null ? result.getResult().getObject() : null;
        // A failed request and an answer that is no JSON object (an array, plain text or no body)
        // both give null.
        if (result.getError() != null || !(answer instanceof JSONObject)) {
            CCLogger.warn(Player.class.getSimpleName(), "getPlayer", "no player: " + result.getError());
            return null;
        }
        Player player = new Player();
        // Only the first item is read. An empty or missing items array leaves just this: a new
        // player for the event.
        player.put("event_oid", eventOid);
        JSONArray players = ((JSONObject) answer).optJSONArray("items");
        try {
            if (players != null && players.length() > 0) {
                player.readJSON(players.getJSONObject(0));
            }
        } catch (JSONException e) {
            CCLogger.error(Player.class.getSimpleName(), "getPlayer", e);
            return null;
        }
        return player;
    }

    /**
     * Reports the action in the selected event to the hub; blocks.
     *
     * @return the player as the hub has it afterwards, or null when the action was not taken
     */
    public static Player registerPlayerAction(PlayerAction action) {
        // Without a selected event nothing is sent.
        String eventOid = Event.getSelectedEventOid();
        if (eventOid == null) {
            return null;
        }
        JSONObject body = action.toJSON();
        try {
            // A null token drops the key rather than sending null.
            body.put("access_token", AuthenticationHelper.getLocalAccessToken());
        } catch (JSONException e) {
            CCLogger.error(Player.class.getSimpleName(), "registerPlayerAction", e);
            return null;
        }
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_GAME_PLAYER, eventOid).appendPath("actions").toString();
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(url, body);
        // A second blocking GET, so the returned player shows the hub's state after the action.
        return result.getError() != null ? null : getPlayer(eventOid);
    }
}
