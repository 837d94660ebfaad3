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
