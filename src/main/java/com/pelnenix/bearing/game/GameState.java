package com.pelnenix.bearing.game;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.Player;

import java.util.HashSet;
import java.util.Set;

/**
 * The game of the selected event: whether it is on for this user (the event has a game, the
 * "game_enabled" event setting, and the user has not switched it off in the event's settings
 * screen), and the player's latest state as the hub returned it.
 */
public class GameState {

    /** The local broadcast announcing an achievement (extra "achievements") new to the player. */
    public static final String ACTION_ACHIEVEMENT_AWARDED = "com.pelnenix.game.achievementAwarded";

    public boolean isGameEnabled() {
        String eventOid = Event.getSelectedEventOid();
        // Without a selected event, or with the event setting off, the game is off and the
        // preference is not read.
        if (eventOid == null || !EventSetting.settingEnabledForKey("game_enabled")) {
            return false;
        }
        // Each event has its own preferences file named "<oid>_preferences"; an unset preference
        // counts as on.
        return ApplicationDelegate.getContext()
                .getSharedPreferences(eventOid + "_preferences", Context.MODE_PRIVATE)
                .getBoolean("game_preference", true);
    }

    /**
     * Keeps the player the hub returned (points, achievements) as the local player record, and
     * broadcasts each of its achievements that the stored player did not have.
     */
    public void updatePlayer(Player player) {
        // Oids the stored player already had; for a first player this is empty, so all its
        // achievements are broadcast.
        Set<String> had = new HashSet<String>();
        Player stored = SyncObject.findFirstByField(Player.class, "event_oid", player.getAsString("event_oid"));
        if (stored != null) {
            // Taking the stored id means the save targets the existing player record rather than a
            // new one.
            player.setId(stored.getId());
            for (Achievement achievement : stored.getAchievements()) {
                had.add(achievement.getOid());
            }
        }
        player.save();
        for (Achievement achievement : player.getAchievements()) {
            if (!had.contains(achievement.getOid())) {
                // One broadcast per new achievement, each carrying a single achievement and sent
                // only after the save.
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                        .sendBroadcast(new Intent(ACTION_ACHIEVEMENT_AWARDED).putExtra("achievements", achievement));
            }
        }
    }
}
