package com.pelnenix.bearing.game.model;

import com.pelnenix.bearing.client.model.DatabaseTable;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.LinkedHashMap;

/**
 * The signed-in user's player in an event's game: whether they opted out of the game, and of the
 * leaderboard.
 */
@DatabaseTable(tableName = "players")
public class Player extends SyncObject {

    public Player() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("event_oid", String.class);
        toReturn.put("game_opt_out", Boolean.class);
        toReturn.put("leaderboard_opt_out", Boolean.class);
        return toReturn;
    }

    public boolean isGameOptOut() {
        return Boolean.TRUE.equals(getAsBoolean("game_opt_out"));
    }

    public boolean isLeaderboardOptOut() {
        return Boolean.TRUE.equals(getAsBoolean("leaderboard_opt_out"));
    }
}
