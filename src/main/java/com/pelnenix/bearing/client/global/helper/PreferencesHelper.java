package com.pelnenix.bearing.client.global.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.User;

/**
 * Reads and writes the app's shared preferences: app-wide ones in the default file, per-event
 * ones in the event's own file ("&lt;eventOid&gt;_preferences", the one the settings screen uses).
 */
public class PreferencesHelper {

    /** One-time flag: the "attendee not yet active" dialog was shown for the event. */
    public static final String HAS_SHOWN_ATTENDEE_NOT_YET_ACTIVE = "has_shown_attendee_not_yet_active";

    private static final String IS_FIRST_LOAD = "is_first_load";

    private static SharedPreferences appPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext());
    }

    private static SharedPreferences eventPreferences(String eventOid) {
        // One file per event, so one event's flags never mix with another's. MODE_PRIVATE limits
        // the file to this app.
        return ApplicationDelegate.getContext().getSharedPreferences(eventOid + "_preferences",
                Context.MODE_PRIVATE);
    }

    /** One-time flags are kept per signed-in user, so another user on the device sees them again. */
    private static String userKey(String key) {
        // Example: user oid "u1" and key "k" give "u1_k". A null oid gives "null_k", which is
        // shared by every user without an oid.
        return User.getInstance().getOid() + "_" + key;
    }

    public static void setIsFirstLoad(boolean isFirstLoad) {
        // apply() writes to disk in the background. A read right after it already sees the new
        // value.
        appPreferences().edit().putBoolean(IS_FIRST_LOAD, isFirstLoad).apply();
    }

    public static void setBooleanPreferenceForEvent(String eventOid, String key, boolean value) {
        eventPreferences(eventOid).edit().putBoolean(key, value).apply();
    }

    /**
     * @return the event's flag, or defaultValue until it is set
     */
    public static boolean getBooleanPreferenceForEvent(String eventOid, String key, boolean defaultValue) {
        return eventPreferences(eventOid).getBoolean(key, defaultValue);
    }

    /**
     * @return the current user's flag for the event, false until it is set
     */
    public static boolean getBooleanUserOneTimePreferenceForEvent(String eventOid, String key) {
        // Stored under the prefixed key, so getBooleanPreferenceForEvent with the plain key never
        // sees it.
        return eventPreferences(eventOid).getBoolean(userKey(key), false);
    }

    public static void setBooleanUserOneTimePreferenceForEvent(String eventOid, String key, boolean value) {
        eventPreferences(eventOid).edit().putBoolean(userKey(key), value).apply();
    }
}
