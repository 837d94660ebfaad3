/*
 * Keeps survey answers (R) and their network state (N) as JSON strings in one private
 * SharedPreferences file, named by the key's "surveyId|context" text behind the prefixes "r:" and
 * "n:". Each store writes the value and the current time ("rt:"/"nt:") in one commit and throws
 * FailedToSave when that commit reports failure. Reads give null or 0 for anything never written,
 * and getResponseKeys rebuilds keys by scanning every stored name.
 */
package com.zenlavo.pollingsdk.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The SDK's storage, in the shared preferences "pollingsdk": per response key the R survey (the
 * answers, "r:key") and the N survey (their network state, "n:key"), each with the time it was
 * last written ("rt:key", "nt:key", milliseconds).
 */
public class StorageManager {

    private static final String PREFERENCES = "pollingsdk";

    private Context context;

    public StorageManager(Context context) {
        setContext(context);
    }

    public void setContext(Context context) {
        // Holding the application context means an activity or service passed in is not retained
        // by this manager.
        this.context = context.getApplicationContext();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public Collection<ResponseInstanceKey> getResponseKeys() {
        Collection<ResponseInstanceKey> keys = new ArrayList<>();
        for (String name : preferences().getAll().keySet()) {
            // Timestamp names start "rt:" and so do not match, so only answer entries are listed;
            // a key with only an N survey is not returned.
            if (name.startsWith("r:")) {
                keys.add(ResponseInstanceKey.parse(name.substring(2)));
            }
        }
        return keys;
    }

    public String getRSurvey(ResponseInstanceKey key) {
        return preferences().getString("r:" + key, null);
    }

    public String getNSurvey(ResponseInstanceKey key) {
        return preferences().getString("n:" + key, null);
    }

    public long getRSurveyLastModified(ResponseInstanceKey key) {
        return preferences().getLong("rt:" + key, 0L);
    }

    public long getNSurveyLastModified(ResponseInstanceKey key) {
        return preferences().getLong("nt:" + key, 0L);
    }

    public void storeRSurvey(ResponseInstanceKey key, String json) throws FailedToSave {
        store("r", key, json);
    }

    public void storeNSurvey(ResponseInstanceKey key, String json) throws FailedToSave {
        store("n", key, json);
    }

    private void store(String kind, ResponseInstanceKey key, String json) throws FailedToSave {
        // Both puts share one editor, so value and time land in the same synchronous commit; for
        // kind "n" the names are "n:" and "nt:" followed by the key text.
        if (!preferences().edit().putString(kind + ":" + key, json)
                .putLong(kind + "t:" + key, System.currentTimeMillis()).commit()) {
            throw new FailedToSave("could not write the " + kind + " survey of " + key);
        }
    }
}
