-- The database of one event: its records and event settings.
-- Each statement ends with a semicolon at the end of a line.

CREATE TABLE event_settings (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    name TEXT,
    value TEXT,
    is_local INTEGER
);

CREATE TABLE activities (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    name TEXT,
    activity_description TEXT,
    activity_code TEXT,
    location_name TEXT,
    location_oid TEXT,
    start_datetime TEXT,
    end_datetime TEXT,
    is_all_day INTEGER,
    track_oid TEXT,
    parent_activity_oid TEXT,
    child_sort_order TEXT,
    custom_one TEXT,
    custom_two TEXT,
    custom_three TEXT,
    custom_four TEXT,
    custom_five TEXT,
    icon_name TEXT,
    external_ref TEXT
);

CREATE TABLE roles (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    name TEXT,
    display_name TEXT,
    role_description TEXT
);

CREATE TABLE attendee_roles (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    role_oid TEXT,
    attendee_oid TEXT
);

CREATE TABLE list_definitions (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    table_name TEXT,
    group_rule TEXT,
    group_field_display_name TEXT,
    group_rule_date_pattern TEXT,
    section_rule TEXT,
    section_field_name TEXT,
    section_order_columns TEXT,
    section_rule_date_pattern TEXT,
    section_rule_magnitude TEXT,
    filter_rule TEXT,
    filter_field_name TEXT,
    filter_field_value TEXT,
    aggregate_filter_field_name TEXT,
    aggregate_filter_field_value TEXT,
    filter_rule_date_pattern TEXT,
    display_title_field_name TEXT,
    display_subtitle_field_name TEXT,
    cell_style TEXT,
    cell_favoriting TEXT
);

CREATE TABLE md_entity_relationships (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    md_entity_relationships TEXT,
    parent_entity_name TEXT,
    parent_column_name TEXT,
    child_entity_name TEXT,
    child_column_name TEXT
);

CREATE TABLE v_md_join_tables (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    join_table_name TEXT,
    table_one_name TEXT,
    table_one_key_column_name TEXT,
    table_one_join_column_name TEXT,
    table_two_name TEXT,
    table_two_key_column_name TEXT,
    table_two_join_column_name TEXT,
    join_attribute_column_names TEXT
);

-- people and contacts

CREATE TABLE attendees (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    first_name TEXT,
    last_name TEXT,
    suffix TEXT,
    job_title TEXT,
    organization_name TEXT,
    bio TEXT,
    display_email TEXT,
    website TEXT,
    website2 TEXT,
    linkedin_url TEXT,
    twitter_url TEXT,
    facebook_url TEXT,
    avatar_url TEXT,
    address_line_1 TEXT,
    address_line_2 TEXT,
    city TEXT,
    state TEXT,
    postal_code TEXT,
    country TEXT,
    is_public INTEGER,
    custom_fields TEXT,
    custom_fields_search_data TEXT,
    contact_id TEXT,
    ident TEXT,
    messaging_id TEXT,
    sort_index TEXT,
    visible_on_attendee_list INTEGER,
    is_confirmed INTEGER,
    is_linkedin_connection INTEGER
);

CREATE TABLE contacts (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    first_name TEXT,
    last_name TEXT,
    suffix TEXT,
    job_title TEXT,
    organization_name TEXT,
    bio TEXT,
    display_email TEXT,
    website TEXT,
    website2 TEXT,
    linkedin_url TEXT,
    twitter_url TEXT,
    facebook_url TEXT,
    avatar_url TEXT,
    address_line_1 TEXT,
    address_line_2 TEXT,
    city TEXT,
    state TEXT,
    postal_code TEXT,
    country TEXT,
    is_public INTEGER,
    custom_fields TEXT,
    custom_fields_search_data TEXT,
    display_name TEXT,
    status TEXT,
    source TEXT,
    shared_or_received TEXT
);

CREATE TABLE social_connections (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    contact_oid TEXT,
    service TEXT,
    status TEXT,
    default_message TEXT,
    default_subject TEXT,
    connect_url TEXT,
    link_url TEXT
);

CREATE TABLE scans (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    raw_code TEXT,
    submit_url TEXT,
    first_name TEXT,
    last_name TEXT,
    organization_name TEXT,
    uploaded_at INTEGER
);

CREATE TABLE players (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    event_oid TEXT,
    game_opt_out INTEGER,
    leaderboard_opt_out INTEGER,
    achievements TEXT
);

CREATE TABLE player_actions (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    trigger_name TEXT
);

CREATE TABLE achievements (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    name TEXT,
    display_type INTEGER
);

-- schedule, notifications and feeds

CREATE TABLE schedule_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    name TEXT,
    start_datetime TEXT,
    end_datetime TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    organizer TEXT,
    is_editable INTEGER
);

CREATE TABLE schedule_item_invitees (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    schedule_item_oid TEXT,
    ident TEXT,
    state TEXT
);

CREATE TABLE notifications (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    message TEXT,
    nx_url TEXT,
    notification_state TEXT,
    published_at TEXT
);

CREATE TABLE feed_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    item_type TEXT,
    published_at TEXT,
    actor TEXT,
    object TEXT,
    target TEXT,
    removed INTEGER
);

CREATE TABLE compass_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    share_type TEXT,
    status TEXT,
    message TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    attachment_path TEXT,
    attachment_status TEXT,
    attachment_remote_thumb_url TEXT
);

CREATE TABLE launch_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    display_name TEXT,
    icon_name TEXT,
    url TEXT,
    sort_order INTEGER,
    is_badgeable INTEGER
);

CREATE TABLE assets (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    asset_type TEXT,
    asset_url TEXT,
    asset_path TEXT
);

CREATE TABLE reminders (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    start_datetime TEXT,
    fire_date TEXT
);

CREATE TABLE socialwall_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    published TEXT,
    network TEXT,
    author_name TEXT,
    author_image_url TEXT,
    text TEXT,
    image_url TEXT,
    link TEXT
);

-- The tables the schedule views and queries read besides the records above.

CREATE TABLE tracks (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    name TEXT,
    color TEXT
);

CREATE TABLE locations (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    name TEXT
);

CREATE TABLE people (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    display_name TEXT,
    first_name TEXT,
    last_name TEXT,
    suffix TEXT,
    title TEXT
);

CREATE TABLE presenters (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    activity_oid TEXT,
    person_oid TEXT
);

CREATE TABLE tags (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    name TEXT
);

CREATE TABLE taggings (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    tag_oid TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT
);

CREATE TABLE bookmarks (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT
);

CREATE TABLE group_restrictions (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    group_oid TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT
);

CREATE TABLE user_groups (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    name TEXT
);

-- Every activity with its location and main picture (event compass).
CREATE VIEW v_all_activities AS
SELECT activities.pk AS pk, activities.oid AS oid, coalesce(activities.location_name, locations.name) AS location_name,
    activities.name AS activity_name, activities.activity_code AS activity_code,
    activities.start_datetime AS start_datetime, activities.end_datetime AS end_datetime,
    (SELECT asset_path FROM assets WHERE assets.entity_table_name = 'activities' AND assets.entity_record_oid = activities.oid AND assets.asset_type = 'IMAGE_MAIN' LIMIT 1) AS asset_path,
    (SELECT asset_url FROM assets WHERE assets.entity_table_name = 'activities' AND assets.entity_record_oid = activities.oid AND assets.asset_type = 'IMAGE_MAIN' LIMIT 1) AS asset_url
FROM activities
LEFT OUTER JOIN locations ON locations.oid = activities.location_oid;

-- The schedule (VActivitiesSchema): one row per top-level activity the user may see (no group
-- restriction, or one of the user's groups), with its track, its schedule item and bookmark when
-- it has them, its first tag and its first speaker (the tag_oid and speaker_oid filters match
-- those).
CREATE VIEW a_v_schedule_activity_tracks AS
SELECT activities.pk AS pk, activities.oid AS oid, activities.name AS activity_name,
    activities.start_datetime AS start_datetime, activities.end_datetime AS end_datetime,
    coalesce(activities.location_name, locations.name) AS location_name,
    tracks.oid AS track_oid, tracks.name AS track_name, tracks.color AS track_color,
    (SELECT asset_url FROM assets WHERE assets.entity_table_name = 'activities' AND assets.entity_record_oid = activities.oid AND assets.asset_type = 'IMAGE_MAIN' LIMIT 1) AS asset_url,
    activities.icon_name AS icon_name,
    (SELECT schedule_items.oid FROM schedule_items WHERE schedule_items.entity_table_name = 'activities' AND schedule_items.entity_record_oid = activities.oid LIMIT 1) AS schedule_item_oid,
    (SELECT bookmarks.oid FROM bookmarks WHERE bookmarks.entity_table_name = 'activities' AND bookmarks.entity_record_oid = activities.oid LIMIT 1) AS bookmark_oid,
    (SELECT taggings.tag_oid FROM taggings WHERE taggings.entity_table_name = 'activities' AND taggings.entity_record_oid = activities.oid ORDER BY taggings.pk LIMIT 1) AS tag_oid,
    people.oid AS speaker_oid, people.title AS title, people.display_name AS display_name,
    people.first_name AS first_name, people.last_name AS last_name
FROM activities
LEFT OUTER JOIN locations ON locations.oid = activities.location_oid
LEFT OUTER JOIN tracks ON tracks.oid = activities.track_oid
LEFT OUTER JOIN people ON people.oid = (SELECT presenters.person_oid FROM presenters WHERE presenters.activity_oid = activities.oid ORDER BY presenters.pk LIMIT 1)
WHERE (activities.parent_activity_oid IS NULL OR activities.parent_activity_oid = '')
    AND (NOT EXISTS (SELECT 1 FROM group_restrictions WHERE group_restrictions.entity_table_name = 'activities' AND group_restrictions.entity_record_oid = activities.oid)
        OR EXISTS (SELECT 1 FROM group_restrictions JOIN user_groups ON user_groups.oid = group_restrictions.group_oid WHERE group_restrictions.entity_table_name = 'activities' AND group_restrictions.entity_record_oid = activities.oid));

-- My schedule (VMyScheduleSchema): one row per schedule item; activity_oid is empty for an
-- appointment, whose own name and times are used. my_invitation_state is the answer of the
-- item's invitee who is not its organizer (on an invitation to the user, the user's).
CREATE VIEW a_v_my_schedule_activity_tracks AS
SELECT schedule_items.pk AS pk, schedule_items.oid AS oid,
    CASE WHEN schedule_items.entity_table_name = 'activities' THEN schedule_items.entity_record_oid END AS activity_oid,
    coalesce(activities.name, schedule_items.name) AS name,
    coalesce(activities.start_datetime, schedule_items.start_datetime) AS start_datetime,
    coalesce(activities.end_datetime, schedule_items.end_datetime) AS end_datetime,
    coalesce(activities.location_name, locations.name) AS location_name,
    tracks.name AS track_name, tracks.color AS track_color,
    (SELECT asset_url FROM assets WHERE assets.entity_table_name = 'activities' AND assets.entity_record_oid = activities.oid AND assets.asset_type = 'IMAGE_MAIN' LIMIT 1) AS asset_url,
    activities.icon_name AS icon_name,
    schedule_items.is_editable AS is_editable,
    (SELECT count(*) FROM schedule_item_invitees WHERE schedule_item_invitees.schedule_item_oid = schedule_items.oid) AS sent_invitees_count,
    schedule_items.organizer AS organizer,
    (SELECT schedule_item_invitees.state FROM schedule_item_invitees WHERE schedule_item_invitees.schedule_item_oid = schedule_items.oid AND schedule_item_invitees.ident IS NOT schedule_items.organizer ORDER BY schedule_item_invitees.pk LIMIT 1) AS my_invitation_state
FROM schedule_items
LEFT OUTER JOIN activities ON schedule_items.entity_table_name = 'activities' AND activities.oid = schedule_items.entity_record_oid
LEFT OUTER JOIN locations ON locations.oid = activities.location_oid
LEFT OUTER JOIN tracks ON tracks.oid = activities.track_oid;
