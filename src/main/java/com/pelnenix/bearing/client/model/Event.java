package com.pelnenix.bearing.client.model;

import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An event of the event directory, kept in the app database. One event at a time is the selected
 * event (an app setting); its records are in the event database that
 * {@link com.pelnenix.bearing.client.util.db.StorageManager} opens for it. The event's days
 * (start_date, end_date) are yyyy-MM-dd in its time zone (time_zone, e.g. "America/New_York");
 * feeds holds the JSON of its feed URLs ("user", "common", "social"); features holds the JSON
 * array of its enabled feature names (see {@link Feature}). The app adds is_downloaded once the
 * event's data is in its database. Hidden events (is_hidden) are listed once downloaded, preview
 * events (is_preview) only to a signed-in user.
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "events")
public class Event extends SyncObject implements Parcelable {

    /**
     * These names are keys in the app settings, not in any event's settings.
     */
    private static final String SELECTED_EVENT_OID = "selected_event_oid";
    private static final String DIRECTORY_SYNC_DATE = "event_directory_sync_date";
    private static final String PREVIEW_DIRECTORY_SYNC_DATE = "event_directory_preview_sync_date";

    /**
     * Days are yyyy-MM-dd text, so sorting the text sorts by date.
     */
    private static final String ORDER = "start_date ASC, end_date ASC";

    /** The features an event may have, named in its features column in lower case. */
    public enum Feature {
        /**
         * Each constant, lower-cased, is the text matched in the features column (LEAD_SCANNING as
         * "lead_scanning"). Renaming a constant stops it matching stored events.
         */
        LEAD_SCANNING,
        MESSAGING,
        ATTENDEE_APPOINTMENTS,
        RESTRICTED_ATTENDEE_DIRECTORY;

        String key() {
            return name().toLowerCase(Locale.US);
        }
    }

    public Event() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("short_name", String.class);
        toReturn.put("start_date", String.class);
        toReturn.put("end_date", String.class);
        toReturn.put("time_zone", String.class);
        toReturn.put("is_hidden", Boolean.class);
        toReturn.put("is_preview", Boolean.class);
        toReturn.put("is_downloaded", Boolean.class);
        toReturn.put("database_url", String.class);
        toReturn.put("feeds", String.class);
        toReturn.put("features", String.class);
        toReturn.put("login_enabled", Boolean.class);
        toReturn.put("my_stuff_enabled", Boolean.class);
        toReturn.put("my_schedule_enabled", Boolean.class);
        toReturn.put("session_scheduling_enabled", Boolean.class);
        toReturn.put("default_home", String.class);
        toReturn.put("last_update", String.class);
        toReturn.put("updated_by", String.class);
        return toReturn;
    }

    /**
     * @return an unsaved event holding the event JSON's values of the event columns
     */
    public static Event fromJSON(JSONObject json) throws JSONException {
        Event event = new Event();
        event.readJSON(json);
        return event;
    }

    //////////////////////////////////////////////////
    // the selected event

    /**
     * Selects the event whose data the app shows; the event database follows it.
     */
    public static void setSelectedEvent(String eventOid) {
        AppSetting.saveSettingValueForName(eventOid, SELECTED_EVENT_OID);
    }

    /**
     * @return the oid of the selected event, or null when none is selected
     */
    public static String getSelectedEventOid() {
        return AppSetting.settingValueForName(SELECTED_EVENT_OID);
    }

    /**
     * @return the selected event, or null when none is selected or it is not stored
     */
    public static Event getSelectedEvent() {
        String oid = getSelectedEventOid();
        return oid == null ? null : findFirstByOid(Event.class, oid);
    }

    /**
     * @return the selected event's JSON, or null when there is no selected event
     */
    public static JSONObject getSelectedEventJSON() {
        Event event = getSelectedEvent();
        return event == null ? null : event.toJSON();
    }

    /**
     * @return the selected event's time zone, or the device's when there is no selected event
     */
    public static TimeZone getSelectedEventTimeZone() {
        Event event = getSelectedEvent();
        return event == null ? TimeZone.getDefault() : event.timeZone();
    }

    public static boolean isFeatureEnabled(Feature feature) {
        Event event = getSelectedEvent();
        return event != null && event.featureEnabled(feature);
    }

    //////////////////////////////////////////////////
    // the event directory

    public static List<Event> getPastEvents(String query, boolean authenticated) {
        return findListed("date(end_date) < date(?)", new String[]{today()}, query, authenticated);
    }

    public static List<Event> getCurrentEvents(String query, boolean authenticated) {
        String today = today();
        return findListed("date(start_date) <= date(?) AND date(end_date) >= date(?)", new String[]{today, today}, query, authenticated);
    }

    public static List<Event> getFutureEvents(String query, boolean authenticated) {
        return findListed("date(start_date) > date(?)", new String[]{today()}, query, authenticated);
    }

    private static String today() {
        // This is the device's day in its default time zone, not the event's. Near midnight an
        // event far away may be placed in the neighbouring past, current or future list.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Finds the listed events within the days: not hidden or downloaded, not preview unless the
     * user is signed in, named like the query when there is one.
     */
    private static List<Event> findListed(String days, String[] dayArgs, String query, boolean authenticated) {
        // A missing is_hidden counts as not hidden. A hidden event is listed only once it is
        // downloaded.
        StringBuilder where = new StringBuilder(days)
                .append(" AND (is_hidden IS NULL OR is_hidden != '1' OR is_downloaded = '1')");
        if (!authenticated) {
            where.append(" AND (is_preview IS NULL OR is_preview != '1')");
        }
        List<String> args = new ArrayList<String>();
        for (String arg : dayArgs) {
            args.add(arg);
        }
        // A null or empty query adds no filter. A % or _ in the query acts as a LIKE wildcard.
        if (!TextUtils.isEmpty(query)) {
            where.append(" AND name LIKE ?");
            // "Expo" becomes "%Expo%", matching any name that contains it.
            args.add("%" + query + "%");
        }
        // The arguments follow the order of the placeholders: the day arguments first, then the
        // query.
        return findByCriteria(Event.class, where.toString(), args.toArray(new String[args.size()]), ORDER);
    }

    /**
     * @return when the event directory (public, or preview) was last fetched, the epoch when never
     */
    public static Date getLastEventDirectorySyncDate(boolean preview) {
        String millis = AppSetting.settingValueForName(preview ? PREVIEW_DIRECTORY_SYNC_DATE : DIRECTORY_SYNC_DATE);
        // A null value gives the epoch, so the first fetch takes everything. Stored text that is
        // not a number throws NumberFormatException.
        return new Date(millis == null ? 0L : Long.parseLong(millis));
    }

    public static void setLastEventDirectorySyncDate(Calendar date, boolean preview) {
        // The value is stored as millisecond text, the form getLastEventDirectorySyncDate parses.
        AppSetting.saveSettingValueForName(String.valueOf(date.getTimeInMillis()),
                preview ? PREVIEW_DIRECTORY_SYNC_DATE : DIRECTORY_SYNC_DATE);
    }

    //////////////////////////////////////////////////
    // access methods

    public String getName() {
        return getAsString("name");
    }

    /**
     * @return the event's short name, the path of its online guide
     */
    public String getShortName() {
        return getAsString("short_name");
    }

    public String getTimeZone() {
        return getAsString("time_zone");
    }

    public TimeZone timeZone() {
        String timeZone = getTimeZone();
        // A missing zone falls back to the device's zone. An unknown zone id gives GMT, as
        // TimeZone.getTimeZone does.
        return timeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone);
    }

    /**
     * @return the format of the event's days (yyyy-MM-dd) in its time zone
     */
    public DateFormat getDateFormatter() {
        // A new format is made on each call. SimpleDateFormat is not thread-safe, so a shared one
        // would need locking.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(timeZone());
        return format;
    }

    /**
     * @return the start of the event's first day in its time zone, or null when it has none
     */
    public Date getStartDate() {
        // The day is parsed in the event's zone. A New York event's day starts at midnight there,
        // which is 04:00 or 05:00 UTC depending on daylight saving.
        return parseDay(getAsString("start_date"));
    }

    /**
     * @return the start of the event's last day in its time zone, or null when it has none
     */
    public Date getEndDate() {
        return parseDay(getAsString("end_date"));
    }

    /**
     * @return {@link #getStartDate()} in a calendar of the event's time zone
     */
    public Calendar getStartCalendar() {
        return calendar(getStartDate());
    }

    /**
     * @return {@link #getEndDate()} in a calendar of the event's time zone
     */
    public Calendar getEndCalendar() {
        return calendar(getEndDate());
    }

    private Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance(timeZone());
        // A null date throws here, so the calendars need a day that parses.
        calendar.setTime(date);
        return calendar;
    }

    private Date parseDay(String day) {
        if (TextUtils.isEmpty(day)) {
            return null;
        }
        try {
            return getDateFormatter().parse(day);
        } catch (ParseException e) {
            // Unparsable text is treated the same as a missing day.
            return null;
        }
    }

    /**
     * @return the event's picture: its IMAGE_MAIN asset in the event database (no URL when there is
     * none)
     */
    public ILoadable getEventIcon() {
        // If several IMAGE_MAIN assets match, the first the query returns is used, and the query
        // gives no order.
        List<Asset> icons = findByCriteria(Asset.class, "entity_table_name = ? AND entity_record_oid = ? AND asset_type = ?",
                new String[]{"events", getOid(), "IMAGE_MAIN"}, null);
        return new ContactablePerson.AvatarLoadable(icons.isEmpty() ? null : icons.get(0).getAsString("asset_url"));
    }

    public String getFeeds() {
        return getAsString("feeds");
    }

    public void setDatabaseUrl(String databaseUrl) {
        put("database_url", databaseUrl);
    }

    /**
     * Marks who wrote the record last: "S" for the server's sync.
     */
    public void setUpdatedBy(String updatedBy) {
        put("updated_by", updatedBy);
    }

    public boolean isSessionSchedulingEnabled() {
        // A null value counts as disabled.
        return Boolean.TRUE.equals(getAsBoolean("session_scheduling_enabled"));
    }

    public boolean featureEnabled(Feature feature) {
        String features = getAsString("features");
        if (TextUtils.isEmpty(features)) {
            return false;
        }
        try {
            // The column must hold a JSON array. Text that is not an array means no feature is
            // enabled. Entries that are not strings are compared as their text.
            JSONArray names = new JSONArray(features);
            for (int i = 0; i < names.length(); i++) {
                if (feature.key().equals(names.optString(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            return false;
        }
        return false;
    }

    @Override
    public String toString() {
        return " oid=" + getOid() + " name=" + getName();
    }

    public static final Parcelable.Creator<Event> CREATOR = creator(Event.class);
}
