/*
 * Holds ready-made SQLite queries for the schedule screens, looked up by a short label in one
 * shared read-only map. Each query gives its columns fixed aliases and joins related tables with
 * left outer joins, so a missing related row yields nulls instead of dropping the main row. Each
 * one ends with a case-insensitive sort that falls back to oid, so rows with equal names keep a
 * stable order.
 */
package com.pelnenix.bearing.client.eventguide.schedule.schema;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Queries that perform more complicated aggregations based on the schema.
 */
public interface VActivitiesFilteredSchema {

    /**
     * Interface fields are implicitly public static final, so this map is built once when the
     * interface is initialized. The anonymous subclass fills it in its initializer, and the
     * unmodifiable wrapper makes any later put throw UnsupportedOperationException.
     */
    Map<String, String> QUERY_MAP= Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            // Lists bookmarked top-level activities. A bookmark on any of the listed activity
            // tables counts. The group restriction subquery keeps an activity that has no
            // restriction at all, or whose restricting groups include at least one matching
            // user_groups row. startHour truncates the start to the hour, so a start at 14:35
            // falls in the 14:00:00.000 bucket. Rows are grouped per activity and sent invitation.
            put("Bookmarks", "select activities.oid as sessionOid, activities.name as title, activities.start_datetime as startDate, activities.end_datetime as endDate, strftime('%Y-%m-%d %H:00:00.000', activities.start_datetime) as startHour, strftime('%Y-%m-%d', activities.start_datetime) as startDay, coalesce(activities.location_name,locations.name) as locationName, tracks.name as trackName, tracks.oid as trackOid, tracks.color as trackColor, bookmarks.oid as bookmarkOid, tags.oid as tagOid, presenters.person_oid as personOid, assets.asset_url as assetUrl, assets.asset_path as assetPath, schedule_items.oid as scheduleItemOid, schedule_items.organizer as organizer, count(sent_invitations.oid) as sentInvitesCount from activities left outer join taggings on taggings.entity_record_oid = activities.oid and taggings.entity_table_name = 'activities' left outer join tracks on tracks.oid = activities.track_oid left outer join locations on locations.oid = activities.location_oid left outer join assets on assets.entity_record_oid = activities.oid and assets.entity_table_name = 'activities' and assets.asset_type = 'IMAGE_MAIN' left outer join bookmarks on bookmarks.entity_record_oid = activities.oid and bookmarks.entity_table_name in ('activities', 'v_activity_tracks','v_activity_topic_tags','v_activities_people','v_activities','v_all_activities','v_activity_track_groups') left outer join tags on tags.oid = taggings.tag_oid left outer join presenters on presenters.activity_oid = activities.oid LEFT OUTER JOIN (SELECT entity_record_oid, COUNT(user_groups.oid) > 0 AS accessible FROM group_restrictions LEFT JOIN user_groups ON (group_restrictions.group_oid = user_groups.oid) WHERE entity_table_name = 'activities' GROUP BY group_restrictions.entity_record_oid) group_restriction ON (activities.oid = group_restriction.entity_record_oid) left outer join schedule_items on schedule_items.entity_record_oid = activities.oid and schedule_items.entity_table_name = 'activities' left outer join schedule_item_invitees sent_invitations on schedule_items.oid = sent_invitations.schedule_item_oid where (group_restriction.accessible is null or group_restriction.accessible == 1) and activities.parent_activity_oid is null and bookmarks.oid not null and activities.start_datetime collate nocase < '2015-07-15 00:00:00.000' group by activities.oid, sent_invitations.oid order by activities.start_datetime asc, activities.name collate nocase asc, activities.oid collate nocase asc;");
            // Only tags that tag at least one activity are returned, which keeps tags used only on
            // other tables out of the list.
            put("Tags", "select tags.oid as oid, tags.name as name from tags where tags.oid in (select tag_oid from taggings where entity_table_name = 'activities') order by tags.name collate nocase asc, tags.oid collate nocase asc;");
            // Every track is returned, with its color exposed under the alias icon.
            put("Tracks", "select tracks.oid as oid, tracks.color as icon, tracks.name as name from tracks order by tracks.name collate nocase asc, tracks.oid collate nocase asc;");
            // Speakers are people listed in presenters who are visible under the same group
            // restriction rule as activities. nullif turns a blank display name into null, so
            // coalesce falls back to the first or last name. The list sorts by display-or-first
            // name, then display-or-last name, then oid.
            put("Speakers", "select people.oid as oid, people.display_name as name, people.first_name as firstName, people.last_name as lastName, people.suffix as suffix, coalesce(nullif(people.display_name, ''), people.last_name) as sort_display_last_name, coalesce(nullif(people.display_name, ''), people.first_name) as sort_display_first_name, assets.asset_url as asset_url, assets.asset_path as asset_path from people left outer join assets on assets.entity_record_oid = people.oid and assets.entity_table_name = 'people' and assets.asset_type = 'IMAGE_MAIN' LEFT OUTER JOIN (SELECT entity_record_oid, COUNT(user_groups.oid) > 0 AS accessible FROM group_restrictions LEFT JOIN user_groups ON (group_restrictions.group_oid = user_groups.oid) WHERE entity_table_name = 'people' GROUP BY group_restrictions.entity_record_oid) group_restriction ON (people.oid = group_restriction.entity_record_oid) where (group_restriction.accessible is null or group_restriction.accessible == 1) and people.oid in (select person_oid from presenters) order by coalesce(nullif(people.display_name, ''), people.first_name) collate nocase asc, coalesce(nullif(people.display_name, ''), people.last_name) collate nocase asc, people.oid collate nocase asc;");
        }
    });
}
