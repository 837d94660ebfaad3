package com.pelnenix.bearing.game.model;

import android.os.Parcelable;

import com.pelnenix.bearing.client.model.DatabaseTable;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.LinkedHashMap;

/**
 * An achievement the game awarded the player. display_type says how it is announced: 0 as a
 * toast, anything else as a snackbar. It travels in the award broadcast as a Parcelable.
 */
@DatabaseTable(tableName = "achievements")
public class Achievement extends SyncObject implements Parcelable {

    public Achievement() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("display_type", Integer.class);
        return toReturn;
    }

    /**
     * @return how the award is announced: 0 (also when unset) as a toast, otherwise a snackbar
     */
    public int getDisplayType() {
        Integer displayType = getAsInteger("display_type");
        return displayType == null ? 0 : displayType;
    }

    public static final Parcelable.Creator<Achievement> CREATOR = creator(Achievement.class);
}
