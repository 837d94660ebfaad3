package com.pelnenix.bearing.game.model;

import android.os.Parcelable;

import com.pelnenix.bearing.client.model.DatabaseTable;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An achievement the game awarded the player. display_type says how it is announced: 0 as a
 * toast, anything else as a snackbar. It travels in the award broadcast as a Parcelable.
 */
@DatabaseTable(tableName = "achievements")
public class Achievement extends SyncObject implements Parcelable {

    public Achievement() {
        super();
    }

    /**
     * Starts from the base columns, so these two extend the table's column list rather than
     * replace it.
     */
    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("display_type", Integer.class);
        return toReturn;
    }

    /**
     * Builds an unsaved achievement from one element of a player's achievements array.
     */
    public static Achievement fromJSON(JSONObject json) throws JSONException {
        Achievement achievement = new Achievement();
        achievement.readJSON(json);
        return achievement;
    }

    /**
     * @return how the award is announced: 0 (also when unset) as a toast, otherwise a snackbar
     */
    public int getDisplayType() {
        Integer displayType = getAsInteger("display_type");
        return displayType == null ? 0 : displayType;
    }

    /**
     * Parcelable requires a public static field named exactly CREATOR to rebuild the achievement
     * from the broadcast.
     */
    public static final Parcelable.Creator<Achievement> CREATOR = creator(Achievement.class);
}
