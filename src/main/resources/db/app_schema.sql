-- The app database: the event directory, app settings and the signed-in user.
-- Each statement ends with a semicolon at the end of a line.

CREATE TABLE events (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    name TEXT,
    short_name TEXT,
    start_date TEXT,
    end_date TEXT,
    time_zone TEXT,
    is_hidden INTEGER,
    is_preview INTEGER,
    is_downloaded INTEGER,
    database_url TEXT,
    feeds TEXT,
    features TEXT,
    login_enabled INTEGER,
    my_stuff_enabled INTEGER,
    my_schedule_enabled INTEGER,
    session_scheduling_enabled INTEGER,
    default_home TEXT,
    last_update TEXT,
    updated_by TEXT
);

CREATE TABLE app_settings (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    name TEXT,
    value TEXT
);

CREATE TABLE users (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    created_at TEXT,
    updated_at TEXT,
    ident TEXT,
    first_name TEXT,
    last_name TEXT,
    email TEXT,
    can_preview_events INTEGER,
    event_profiles TEXT
);
