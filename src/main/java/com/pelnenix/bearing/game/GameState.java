package com.pelnenix.bearing.game;

import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.game.model.Player;

/**
 * The game of the selected event: whether it is on for this user (the event has a game, the
 * "game_enabled" event setting, and the user has not switched it off in the event's settings
 * screen), and the player's latest state as the hub returned it.
 */
public class GameState {

    public boolean isGameEnabled() {
        String eventOid = Event.getSelectedEventOid();
        if (eventOid == null || !EventSetting.settingEnabledForKey("game_enabled")) {
            return false;
        }
        return ApplicationDelegate.getContext()
                .getSharedPreferences(eventOid + "_preferences", Context.MODE_PRIVATE)
                .getBoolean("game_preference", true);
    }

    /**
     * Keeps the player the hub returned (points, achievements) as the local player record.
     */
    public void updatePlayer(Player player) {
        player.save();
    }
}
