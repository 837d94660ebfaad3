package com.pelnenix.bearing.game.model;

import com.pelnenix.bearing.client.model.DatabaseTable;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.LinkedHashMap;

/**
 * Something the player did that the game counts, named by its trigger.
 */
@DatabaseTable(tableName = "player_actions")
public class PlayerAction extends SyncObject {

    /**
     * The actions the game counts; the constant's name is the stored trigger name.
     */
    public enum TriggerName {
        SIGNUP_LOGIN,
        VIEW_SCHEDULE
    }

    public PlayerAction() {
        super();
    }

    public PlayerAction(TriggerName triggerName) {
        super();
        // Stored as the constant's name, e.g. "VIEW_SCHEDULE". Renaming a constant changes the
        // trigger the hub receives.
        put("trigger_name", triggerName.name());
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        // Extends the base columns with the trigger name.
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("trigger_name", String.class);
        return toReturn;
    }
}
