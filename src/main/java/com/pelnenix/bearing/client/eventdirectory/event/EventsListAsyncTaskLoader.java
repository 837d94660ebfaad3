package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads a list of events from the hub's event directory URL, off the main thread. The result holds
 * each event as its JSON (with "start_and_end_date" and the download "flag" added), preceded by a
 * Calendar (the first day of its month) wherever a new month starts. The hub answers a directory
 * request in one page; a failed request gives an empty page.
 */
public class EventsListAsyncTaskLoader extends AsyncTaskLoader<List<Object>> {
    private static final String TAG = EventsListAsyncTaskLoader.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_DIRECTORY;

    private final String url;
    /** The events of the page being merged, by oid, as the hub sent them. */
    private final Map<String, JSONObject> pageEvents = new HashMap<String, JSONObject>();
    private List<Object> events;

    public EventsListAsyncTaskLoader(Context context, String url) {
        super(context);
        this.url = url;
    }

    @Override
    protected void onStartLoading() {
        // A cached result is handed back at once. A new load runs only when there is none, or when
        // the content changed since.
        if (events != null) {
            deliverResult(events);
        }
        if (events == null || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(List<Object> data) {
        // Kept so that onStartLoading can redeliver it without reloading.
        events = data;
        super.deliverResult(data);
    }

    @Override
    public List<Object> loadInBackground() {
        JSONArray page = new JSONArray();
        // Cleared on every load, so lookups see only this page. With an empty URL the page stays
        // empty.
        pageEvents.clear();
        if (!TextUtils.isEmpty(url)) {
            CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url);
            Object body = result.getResult() != null ? result.getResult().getObject() : null;
            // A failed request, or a body that is not a JSON object, gives an empty page and a
            // warning.
            if (result.getError() != null || !(body instanceof JSONObject)) {
                CCLogger.warn(TAG, "loadInBackground", "no events from " + url);
            } else {
                JSONArray results = ((JSONObject) body).optJSONArray("search_results");
                for (int i = 0; results != null && i < results.length(); i++) {
                    JSONObject item = results.optJSONObject(i);
                    // Each result either wraps its event under "event" or is the event itself.
                    JSONObject event = item.optJSONObject("event") != null ? item.optJSONObject("event") : item;
                    page.put(event);
                    // Keyed by oid. With a duplicate oid the later object replaces the earlier one
                    // here, so both rows show the later JSON.
                    pageEvents.put(event.optString("oid"), event);
                }
            }
        }
        if (DEBUG) CCLogger.log(TAG, "loadInBackground", page.length() + " events from " + url);
        // False because the hub answers in a single page.
        return insertDownloadedEventAndAddSectionHeader(page, false);
    }

    /**
     * @param hasNextPage whether the hub has more events after this page
     * @return the page's events in list form, with their month headers
     */
    protected List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray eventsJsonArray, boolean hasNextPage) {
        List<Object> allEvents = new ArrayList<Object>();
        Calendar lastHeader = null;
        for (int i = 0; i < eventsJsonArray.length(); i++) {
            lastHeader = addEventToList(allEvents, LightWeightEvent.fromJSON(eventsJsonArray.optJSONObject(i)), lastHeader);
        }
        return allEvents;
    }

    /**
     * @return the last event of the pages loaded before the current one; null, as the directory
     * comes in one page
     */
    LightWeightEvent getLastEvent() {
        return null;
    }

    /**
     * Adds the event (from the current page, else from the database) to the list, after a month
     * header when its month differs from the last header's.
     *
     * @return the header now in force
     */
    Calendar addEventToList(List<Object> allEvents, LightWeightEvent event, Calendar lastHeader) {
        // Events not in this page fall back to the stored copy. An event found in neither is
        // skipped, and the header stays as it was.
        JSONObject json = pageEvents.get(event.getOid());
        if (json == null) {
            Event stored = SyncObject.findFirstByOid(Event.class, event.getOid());
            if (stored == null) {
                return lastHeader;
            }
            json = stored.toJSON();
        }
        // Both calls add fields to the JSON object itself, so the object kept in pageEvents
        // changes too.
        MyEventsModel.fillStartAndEndTimeForObject(json);
        MyEventsModel.updateEventFlag(json);

        Calendar month = monthOf(event.getStartDateAsString());
        // Only year and month are compared. Events starting in March, March, April give: March
        // header, event, event, April header, event. An event with no parsable date joins the
        // previous header.
        if (month != null && (lastHeader == null || month.get(Calendar.YEAR) != lastHeader.get(Calendar.YEAR)
                || month.get(Calendar.MONTH) != lastHeader.get(Calendar.MONTH))) {
            allEvents.add(month);
            lastHeader = month;
        }
        allEvents.add(json);
        return lastHeader;
    }

    /**
     * @return the first day of the month of a "yyyy-MM-dd…" date, or null when it is no such date
     */
    private static Calendar monthOf(String date) {
        // Only the first ten characters are parsed, so any time part after the date is ignored.
        if (date == null || date.length() < 10) {
            return null;
        }
        try {
            Calendar month = Calendar.getInstance();
            // SimpleDateFormat is lenient by default: out-of-range fields roll over instead of
            // raising ParseException.
            month.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date.substring(0, 10)));
            month.set(Calendar.DAY_OF_MONTH, 1);
            return month;
        } catch (ParseException e) {
            return null;
        }
    }
}
