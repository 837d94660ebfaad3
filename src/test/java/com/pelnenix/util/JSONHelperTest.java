/*
 * Checks that contentValueToJSONObject keeps the string and long columns of a row, leaves out its
 * null column, and gives null for a null row.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rows become JSON objects in which a null column is absent, which the compass models test with has().
 */
@RunWith(RobolectricTestRunner.class)
public class JSONHelperTest {

    @Test
    public void nullColumnsAreLeftOutAndValuesKept() throws Exception {
        ContentValues row = new ContentValues();
        row.put("oid", "a1");
        row.put("start_datetime", "2015-06-01 09:30:00.000");
        // putNull keeps the key with a null value, so the row holds four keys.
        row.putNull("end_datetime");
        row.put("pk", 7L);

        JSONObject object = JSONHelper.contentValueToJSONObject(row);

        assertEquals("a1", object.getString("oid"));
        assertEquals("2015-06-01 09:30:00.000", object.getString("start_datetime"));
        assertEquals(7L, object.getLong("pk"));
        assertFalse(object.has("end_datetime"));
        // A length of 3 from four keys proves the null column was dropped entirely, not written as
        // a JSON null.
        assertEquals(3, object.length());
    }

    @Test
    public void noRowGivesNull() {
        assertNull(JSONHelper.contentValueToJSONObject(null));
    }
}
