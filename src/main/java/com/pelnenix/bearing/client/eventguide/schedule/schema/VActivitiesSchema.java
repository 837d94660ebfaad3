/*
 * Describes the schedule activity-tracks view: the view name, plus a map from the field keys
 * callers use to the view's column names. The map is created on the first getFields call, and the
 * same instance is returned afterwards, so changes a caller makes to it are seen by later callers.
 */
package com.pelnenix.bearing.client.eventguide.schedule.schema;

import android.support.v4.util.ArrayMap;

import java.util.Map;

/**
 * Data layer class to contain the schema for the database table a_v_schedule_activity_tracks
 */

public class VActivitiesSchema implements IGeneratedScheduleView {
    /**
     * Stays null until getFields first runs.
     */
    private ArrayMap<String, String> fields;
    private final String NAME_COL = "activity_name";
    private final String END_COL = "end_datetime";
    private final String LOCATION_NAME_COL = "location_name";
    private final String TRACK_NAME_COL = "track_name";
    private final String TRACK_COLOR_COL = "track_color";
    private final String ASSET_URL_COL = "asset_url";
    private final String ICON_NAME_COL = "icon_name";
    private final String TITLE_COL = "title";
    private final String DISPLAY_NAME_COL = "display_name";
    private final String FIRST_NAME_COL = "first_name";
    private final String LAST_NAME_COL = "last_name";

    @Override
    public String getTableName() {
        return "a_v_schedule_activity_tracks";
    }

    @Override
    public Map<String, String> getFields() {
        if(fields == null) {
            fields = new ArrayMap<>();
            // The key and the column differ here: name reads activity_name.
            fields.put("name", NAME_COL);
            fields.put("start", "start_datetime");
            fields.put("end", END_COL);
            fields.put("location_name", LOCATION_NAME_COL);
            fields.put("track_name", TRACK_NAME_COL);
            fields.put("track_color", TRACK_COLOR_COL);
            fields.put("asset_url", ASSET_URL_COL);
            fields.put("icon_name", ICON_NAME_COL);
            // Key and column share the same name here, whereas in the my-schedule view this key
            // reads the oid column.
            fields.put("schedule_item_oid", "schedule_item_oid");
            fields.put("title", TITLE_COL);
            fields.put("display_name", DISPLAY_NAME_COL);
            fields.put("first_name", FIRST_NAME_COL);
            fields.put("last_name", LAST_NAME_COL);
        }

        return fields;
    }
}
