/*
 * Describes the personal schedule view a_v_my_schedule_activity_tracks for callers that resolve
 * its columns through getFields. Its field keys largely match those of the activity-tracks schema,
 * so code written against the interface can look up the shared keys in either view. The map is
 * built on the first call and reused afterwards.
 */
package com.pelnenix.bearing.client.eventguide.schedule.schema;

import android.support.v4.util.ArrayMap;

import java.util.Map;

/**
 * Data layer class to contain the schema for the database table a_v_my_schedule_activity_tracks.
 */

public class VMyScheduleSchema implements IGeneratedScheduleView {
    private ArrayMap<String, String> fields;
    private final String NAME_COL = "name";
    private final String END_COL = "end_datetime";
    private final String LOCATION_NAME_COL = "location_name";
    private final String TRACK_NAME_COL = "track_name";
    private final String TRACK_COLOR_COL = "track_color";
    private final String ASSET_URL_COL = "asset_url";
    private final String ICON_NAME_COL = "icon_name";

    @Override
    public String getTableName() {
        return "a_v_my_schedule_activity_tracks";
    }

    @Override
    public Map<String, String> getFields() {
        if(fields == null) {
            fields = new ArrayMap<>();
            // Here oid reads activity_oid, while schedule_item_oid below reads the view's own oid
            // column. Swapping them would give callers a schedule item id where an activity id is
            // expected.
            fields.put("oid", "activity_oid");
            fields.put("name", NAME_COL);
            fields.put("start", "start_datetime");
            fields.put("end", END_COL);
            fields.put("location_name", LOCATION_NAME_COL);
            fields.put("track_name", TRACK_NAME_COL);
            fields.put("track_color", TRACK_COLOR_COL);
            fields.put("asset_url", ASSET_URL_COL);
            fields.put("icon_name", ICON_NAME_COL);
            fields.put("schedule_item_oid", "oid");
        }

        return fields;
    }
}
