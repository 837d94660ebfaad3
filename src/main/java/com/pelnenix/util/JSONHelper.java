package com.pelnenix.util;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Turns database rows into JSON objects.
 */
public class JSONHelper {

    private static final String TAG = JSONHelper.class.getSimpleName();

    /**
     * Copies every column of the row into a JSON object. Columns holding null are left out, so
     * {@link JSONObject#has(String)} tells whether a column has a value.
     *
     * @return the object, or null when there is no row or a value cannot be stored in JSON
     */
    public static JSONObject contentValueToJSONObject(ContentValues values) {
        if (values == null) {
            return null;
        }
        JSONObject object = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                // org.json's put removes the key for a null value, which is what leaves null
                // columns out.
                object.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "contentValueToJSONObject", e);
            return null;
        }
        return object;
    }
}
