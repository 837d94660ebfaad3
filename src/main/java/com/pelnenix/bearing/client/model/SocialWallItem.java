package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * A post of the event's social wall, taken from a social network: when it was published, the
 * network, its author (name and picture), its text, its image and its link.
 */
@DatabaseTable(tableName = "socialwall_items")
public class SocialWallItem extends SyncObject {

    public SocialWallItem() {
        super();
    }

    /**
     * Takes the values of the item's columns that the hub's JSON has.
     */
    public SocialWallItem(JSONObject json) throws JSONException {
        this();
        // readJSON never takes pk, so an item built from the hub has no row id.
        readJSON(json);
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("published", String.class);
        toReturn.put("network", String.class);
        toReturn.put("author_name", String.class);
        toReturn.put("author_image_url", String.class);
        toReturn.put("text", String.class);
        toReturn.put("image_url", String.class);
        toReturn.put("link", String.class);
        return toReturn;
    }

    /**
     * @return the item's column values, ready to insert as a new row
     */
    public ContentValues getContentValues() {
        // The copy leaves the record's own values untouched.
        ContentValues row = new ContentValues(values);
        // Without pk the database assigns a new row id on insert.
        row.remove(PK);
        return row;
    }
}
