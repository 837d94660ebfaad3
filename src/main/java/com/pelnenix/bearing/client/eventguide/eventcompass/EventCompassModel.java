package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Parcelable;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONHelper;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Model class for EventCompassFragment.
 */
public abstract class EventCompassModel extends Model<JSONArray> implements Parcelable
{
    private static final String TAG = EventCompassModel.class.getSimpleName();

    protected JSONArray data;

    protected List<String> oids;

    /**
     * Created lazily so counts work before the first load finishes.
     */
    public JSONArray getData()
    {
        if (data == null)
        {
            data = new JSONArray();
        }

        return data;
    }

    @Override
    public int getCount()
    {
        return getData().length();
    }

    @Override
    public Object getItem(int i)
    {
        return getData().opt(i);
    }

    @Override
    public boolean isEmpty()
    {
        return getCount() == 0;
    }

    /**
     * Base query for getting activities that are currently happening (given the event's time zone).  Only
     * activities that are bookmarked, scheduled or have a reminder are fetched.
     *
     * @param ascending - If true, sort activities in the order of their start date in ascending order.
     * @return - SQL query for executing at a later time.
     */
    protected String buildWhatsHappeningNowQuery(final boolean ascending)
    {
        final String dateNow = getDateNow();
        // Dates are compared as strings, which is correct only if the stored datetimes use the
        // same format and time zone as getDateNow(). Sorting is by start, then by end ascending.
        return String.format("SELECT pk AS _id, oid, location_name, activity_name AS name, activity_code, start_datetime, end_datetime, asset_path, asset_url FROM v_all_activities WHERE (oid IN (SELECT entity_record_oid FROM bookmarks WHERE entity_table_name='activities') OR oid IN (SELECT entity_record_oid FROM schedule_items WHERE entity_table_name='activities') OR oid IN (SELECT entity_record_oid FROM reminders WHERE entity_table_name='activities')) AND start_datetime <= '%s' AND end_datetime >= '%s' ORDER BY start_datetime%s, end_datetime",
                dateNow, dateNow, ascending ? " ASC" : " DESC");
    }

    @Override
    public void loadWithMore(boolean next)
    {
        // The param "next" is ignored; only activities that are happening now are loaded.

        if (!isLoading())
        {
            AsyncTask<Void, Void, JSONArray> task = new AsyncTask<Void, Void, JSONArray>()
            {
                @Override
                protected JSONArray doInBackground(Void... params)
                {
                    // Called on the worker thread, not the main thread.
                    didStartLoad();

                    List<ContentValues> nowValues = buildResults();
                    return processResults(nowValues);
                }

                @Override
                protected void onPostExecute(JSONArray jsonArray)
                {
                    // processResults returns null when nothing is found; getData() then replaces
                    // it with an empty array.
                    data = jsonArray;
                    didFinishLoad();
                }
            };
            Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
            AsyncTaskInstrumentation.executeOnExecutor(task, executor, new Void[0]);
        }
    }

    /**
     * Child classes are responsible for creating the results list of ContentValues, per their own business logic
     *
     * @return the results
     */
    protected abstract List<ContentValues> buildResults();

    /**
     * @return - The SQLite formatted current time and date in the selected event's time zone, or in the
     *         device's time zone if the event has none.
     */
    protected String getDateNow()
    {
        TimeZone selectedTimeZone = Event.getSelectedEventTimeZone();
        if (selectedTimeZone == null)
        {
            selectedTimeZone = TimeZone.getDefault();
        }
        return getDateNow(0, selectedTimeZone);
    }

    /**
     * Returns the current time and date adjusted by the specified amount of minutes.
     *
     * @param minutesUntilNow - The number of minutes from now that you want to know the time after adjusting
     *        it or before adjusting it.  This can be negative or zero and everything in-between.
     * @param timeZone - The specified time zone of the date that you would like to be returned.
     * @return The SQLite formatted time and date in the specified time zone.
     */
    protected String getDateNow(final int minutesUntilNow, final TimeZone timeZone)
    {
        final Calendar rightNow = Calendar.getInstance(timeZone);
        rightNow.add(Calendar.MINUTE, minutesUntilNow);

        // HUB_DATE_FORMATTER_TZ is a shared formatter whose time zone is changed here. This call
        // runs on pool threads, so the change and the format are done under the formatter's lock.
        synchronized (DateUtility.HUB_DATE_FORMATTER_TZ)
        {
            DateUtility.HUB_DATE_FORMATTER_TZ.setTimeZone(timeZone);
            return DateUtility.HUB_DATE_FORMATTER_TZ.format(rightNow.getTime());
        }
    }

    final JSONArray processResults(final List<ContentValues> events)
    {
        JSONArray localActivityList = null;

        // Returns null, not an empty array, for null or empty input; oids is cleared in every
        // case, so it never keeps the oids of an earlier load.
        if(oids != null)
        {
            oids.clear();
        }

        if (events != null && !events.isEmpty())
        {
            localActivityList = new JSONArray();

            for (ContentValues aValue : events)
            {
                JSONObject currentObject = JSONHelper.contentValueToJSONObject(aValue);
                // This is called before the null check below, so a null from
                // contentValueToJSONObject would fail here first.
                formatDateForDisplay(currentObject);

                if(currentObject != null)
                {
                    if (oids != null && currentObject.has("oid"))
                    {
                        try
                        {
                            String oid = currentObject.getString("oid");
                            oids.add(oid);
                        }
                        catch (JSONException ignored)
                        {
                            // The key was checked above.
                        }
                    }
                    localActivityList.put(currentObject);
                }
            }
        }

        return localActivityList;
    }

    protected void formatDateForDisplay(JSONObject currentObject)
    {
        // The display string is added only when both dates are present.
        if (currentObject.has("start_datetime") && currentObject.has("end_datetime"))
        {
            final String startStringDate = currentObject.optString("start_datetime");
            final String endStringDate = currentObject.optString("end_datetime");
            
            try
            {
                currentObject.put("startAndEndTime", DateUtility.
                        formatDisplayableStartAndEndDate(startStringDate, endStringDate));
            }
            catch (JSONException e)
            {
                CCLogger.error(TAG, "formatDateForDisplay", "failed to parse start and end time", e);
            }
        }
    }
}
