/*
 * Translates between the filter category keys stored in the database, the schedule column each
 * category filters on, and the plural string resource that names it on screen. Column lookups use
 * one bidirectional map, so the same three pairs answer both directions. Each lookup falls back to
 * a default (full_schedule, an empty string or 0) instead of returning null.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.schedule.schema.VActivitiesFilteredSchema;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mobile.appr0Xok3vFUX.R;

public class ScheduleFilterCategoryMapping implements VActivitiesFilteredSchema {

    //used for translation from db filter type to ui screen name.
    private static Map<String, Integer> categoryTypeNameMap = Collections.unmodifiableMap(
            new HashMap<String, Integer>() {{
                put("full_schedule", R.plurals.schedule_filter_plurals_all);
                put("Bookmarks", R.plurals.schedule_filter_plurals_saved);
                put("Speakers", R.plurals.schedule_filter_plurals_speakers);
                put("Tracks", R.plurals.schedule_filter_plurals_tracks);
                put("Tags", R.plurals.schedule_filter_plurals_tags);
            }});

    //used for translation from db filter type to db schedule column name.
    private static BiMap<String, String> categoryTypeColumnMap = HashBiMap.create(
            new HashMap<String, String>() {{
                // Only three categories map to a column. full_schedule and Bookmarks have no
                // column, so they are absent here and are handled by the fallbacks below.
                put("Speakers", "speaker_oid");
                put("Tracks", "track_oid");
                put("Tags", "tag_oid");
            }});

    public static String getCategoryByFilterColumn(String filterColumn) {
        String category = categoryTypeColumnMap.inverse().get(filterColumn);
        // A column with no inverse entry, such as "person_oid", gives null here and falls back to
        // the full schedule category.
        if (TextUtils.isEmpty(category)) {
            return "full_schedule";
        }
        return category;
    }

    public static String getFilterColumnByCategory(String filterCategory) {
        String columnName = categoryTypeColumnMap.get(filterCategory);
        if (columnName == null ) {
            return "";
        }
        return columnName;
    }

    public static int getCategoryNameByCategoryKey(String filterCategory){
        Integer nameRes = categoryTypeNameMap.get(filterCategory);
        if (nameRes != null) {
            return nameRes;
        }
        return 0;
    }

}
