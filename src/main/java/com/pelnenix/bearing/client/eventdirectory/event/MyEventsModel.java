/*
 * Keeps the rows of an events list as one JSON array that mixes event objects with marker strings,
 * and rebuilds it either from the local database or from a server search. load picks the source:
 * with a network connection and a non-empty query it clears data and sends a search request whose
 * handler feeds loadSearchResults; otherwise loadLocalEventData runs reloadEvents on a background
 * task. Both paths replace data and call didFinishLoad on the main thread, and a failed or
 * unusable search response falls back to the local load. The past, current and future counts kept
 * from the local load drive initStartPosition and hasVisibleEvents, while data and query are
 * carried through a parcel round trip.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.global.controller.ListPosition;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.MemoryChecker;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model that contains the data and logic necessary to load and display events that a user has stored
 * locally as well as events that may be hidden/private.
 *
 */
@SuppressWarnings("boxing")
public class MyEventsModel extends Model<JSONArray> implements Parcelable
{
    static final String TAG = MyEventsModel.class.getSimpleName();
    static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    /**
     * Rebuilds through the private parcel constructor, which reads the fields in the same order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<MyEventsModel> CREATOR = new Parcelable.Creator<MyEventsModel>()
    {
        @Override
        public MyEventsModel createFromParcel(Parcel in)
        {
            return new MyEventsModel(in);
        }

        @Override
        public MyEventsModel[] newArray(int size)
        {
            return new MyEventsModel[size];
        }
    };

    /**
     * These three counts are set only by the local load's onPostExecute; search results leave them
     * at their previous values.
     */
    int pastEventsCount = 0;
    int currentEventsCount = 0;
    int futureEventsCount = 0;

    private ListPosition listPosition;
    // Raw data for model of the default and search results
    JSONArray data = new JSONArray();
    /**
     * A non-empty value puts the model in search mode through isSearching, which changes both the
     * data source in load and which marker rows reloadEvents adds.
     */
    protected String query;

    // this should always be a search response handler
    private MyEventsResponseHandler runningHandler;

    public MyEventsModel()
    {
        super();
    }

    /**
     * Builds the model straight from a parcel, so every field comes from readFromParcel rather
     * than from the public constructor.
     */
    private MyEventsModel(Parcel in)
    {
        this.readFromParcel(in);
    }

    /**
     * Reads the data string first and the query second, matching writeToParcel. A null or empty
     * string gives an empty array; if parsing fails, data keeps its initial empty array and the
     * query is still read.
     */
    @Override
    protected void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        if (null != in)
        {
            try
            {
                String dataString = in.readString();
                data = !StringUtility.isNullOrEmpty(dataString) ?
                            JSONArrayInstrumentation.init(dataString) : new JSONArray();
            }
            catch (JSONException e)
            {
                CCLogger.error(TAG, "readFromParcel",
                        String.format("Error. Failed to import parcel data as Json! Error message = %s", e.getLocalizedMessage()),
                        e);
            }

            query = in.readString();
        }
    }

    public ListPosition getListPosition()
    {
        return listPosition;
    }

    /**
     * Creates the position object on the first call and reuses it after that, so a caller holding
     * the result of getListPosition sees later updates.
     */
    private void setListPosition(final int scrollPosition)
    {
        if (listPosition == null)
        {
            listPosition = new ListPosition(scrollPosition);
        }
        else
        {
            listPosition.setPosition(scrollPosition);
        }
    }

    /**
     * Counts rows, not events: marker strings such as "separator 1" or "today" are included.
     */
    @Override
    public int getCount()
    {
        return getData().length();
    }

    /**
     * Updates only when the query really changes. "Expo" to "expo" does nothing because the
     * comparison ignores case, while "Expo" to null notifies through didChange. No load is started
     * here.
     */
    public void setQuery(String query)
    {
        if ((query != null && !query.equalsIgnoreCase(this.query)) || (query == null && this.query != null))
        {
            this.query = query;
            didChange();
        }
    }

    public String getQuery()
    {
        return query;
    }

    public int getPastEventsCount()
    {
        return pastEventsCount;
    }

    public int getCurrentEventsCount()
    {
        return currentEventsCount;
    }

    public int getFutureEventsCount()
    {
        return futureEventsCount;
    }

    /**
     * Returns either an event JSONObject or a marker string. An empty list, or an index out of
     * range (the JSONException is logged), returns null.
     */
    @Override
    public Object getItem(int position)
    {
        Object item = null;
        JSONArray data = getData();
        if (data.length() != 0)
        {
            try
            {
                item = data.get(position);
            }
            catch (JSONException e)
            {
                CCLogger.error(TAG, String.format("getItem: failed to get item at index %s. %s", position, e));
            }
        }
        return item;
    }

    /**
     * Replaces a null data with an empty array. load sets data to null before a search, so callers
     * see an empty list until the results arrive.
     */
    public JSONArray getData()
    {
        if (data == null)
        {
            data = new JSONArray();
        }
        return data;
    }

    /**
     * The flag is ignored, and every call does a full reload.
     */
    @Override
    public void loadWithMore(boolean more)
    {
        load();
    }

    /**
     * A load that is already running is canceled first, so that a late search response cannot
     * overwrite the new result.
     */
    private void load()
    {
        if (ModelState.loading == getState())
        {
            if (DEBUG) CCLogger.warn(TAG, "loadWithMore", "canceling current load operation.");
            cancel();
        }

        didStartLoad();
        boolean connectedToNetwork = NetworkAvailabilityCheck.isNetworkAvailable();
        if (connectedToNetwork && isSearching())
        {
            // Clearing the data makes isEmpty true and getCount zero while the search is in
            // flight.
            data = null;
            performSearch();
        }
        else
        {
            loadLocalEventData();
        }
    }

    /**
     * Marks the running search handler as canceled, so that its callbacks do nothing if a response
     * arrives later.
     */
    @Override
    public void cancel()
    {
        super.cancel();
        if (runningHandler != null)
        {
            runningHandler.cancel();
        }
        runningHandler = null;
    }

    @Override
    public boolean isEmpty()
    {
        return (data == null || data.length() == 0);
    }

    /**
     * True only while the state is loading or needsReload.
     */
    @Override
    public boolean hasMore()
    {
        return (getState() != ModelState.error && (getState() == ModelState.loading || getState() == ModelState.needsReload));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes the data as a JSON string and then the query, in the order readFromParcel expects.
     * Null data is written as a null string, which reads back as an empty array.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        super.writeToParcel(parcel, flags);
        try
        {
            // write data object to parcel
            String json = null;
            if (data != null)
            {
                json = JSONArrayInstrumentation.toString(data);
            }
            MemoryChecker.canAllocateString(json);
            parcel.writeString(json);

            // save query
            MemoryChecker.canAllocateString(query);
            parcel.writeString(query);
        }
        catch (MemoryChecker.MemoryCheckError e)
        {
            Log.w(TAG, "writeToParcel: " + e.getMessage());
        }
    }

    protected void loadLocalEventData()
    {
        // reloadEvents does the database work on a background thread. onPostExecute then runs on
        // the main thread, where it unpacks the rows and the three counts.
        AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>()
        {

            @Override
            protected JSONObject doInBackground(Void... notUsed)
            {
                if (DEBUG) CCLogger.log(TAG, "doInBackground",
                        String.format("reloading event data from database. isSearching = %s, query = %s", isSearching(), query));


                return reloadEvents();
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject)
            {
                JSONArray jsonArray = null;
                try
                {
                    jsonArray = jsonObject.getJSONArray("data");
                    pastEventsCount = jsonObject.getInt("pastEventCount");
                    currentEventsCount = jsonObject.getInt("currentEventsCount");
                    futureEventsCount = jsonObject.getInt("futureEventsCount");
                }
                catch (JSONException e)
                {
                    CCLogger.error(TAG, "onPostExecute: Error getting object from JSONObject - " + e.getMessage());
                }
                // debounce load if there is no data
                if ((jsonArray != null && jsonArray.length() > 0) || isSearching())
                {
                    data = jsonArray;
                    didFinishLoad(jsonArray);
                }
            }
        };

        // Called here as well because the search handler calls loadLocalEventData directly as a
        // fallback, without going through load.
        didStartLoad();

        // go off the main thread
        Void[] params = new Void[0];
        AsyncTaskInstrumentation.execute(task, params);
    }

    /**
     * Builds the scoped event-fetch URL; authenticated users also get an access token and the
     * preview parameter. The handler is stored in runningHandler so that cancel can silence it.
     */
    private void performSearch()
    {

        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_SCOPED_URL);
        if (AuthenticationHelper.isAuthenticated())
        {
            builder.appendAccessToken();
            builder.appendQueryParameter("preview", "preview");
        }
        builder.appendQueryParameter("timeframe", "timeline");
        // load only calls this when isSearching is true, so the search parameter here is never
        // empty.
        builder.appendQueryParameter("search", query);

        runningHandler = new MyEventsResponseHandler();

        CompassHttpClient.getInstance().get(builder.toString(), runningHandler);
    }

    /**
     * Wraps the array in an object on a background task and reads it back on the main thread. A
     * null array becomes an empty one, so didFinishLoad always gets a list, and the counts are
     * left untouched.
     */
    protected void loadSearchResults(JSONArray array)
    {
        if (DEBUG)
            CCLogger.log(TAG, "loadSearchResults", String.format("loaded search results. result size = %s", array != null ? array.length() : "NONE"));

        class LoadSearchResultData extends AsyncTask<JSONArray, Void, JSONObject>
        {
            @Override
            protected JSONObject doInBackground(JSONArray... params)
            {
                JSONArray data = params[0];
                JSONObject results = new JSONObject();
                try
                {
                    results.put("data", data);
                }
                catch (JSONException e)
                {
                    CCLogger.error(TAG, "error putting object into JSONObject: " + e.getMessage());
                }
                return results;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject)
            {
                data = jsonObject.optJSONArray("data");
                didFinishLoad(getData());
            }
        }

        LoadSearchResultData task = new LoadSearchResultData();
        JSONArray[] arrays = {(array == null) ? new JSONArray() : array};
        // go off the main thread to prevent jank
        AsyncTaskInstrumentation.execute(task, arrays);
    }

    /**
     * Finds locally stored hidden events whose name contains the query, ordered by start date. For
     * example, query "con" binds the pattern "%con%" as a parameter. A null or empty query returns
     * an empty list without running a query.
     */
    protected List<Event> searchHiddenEvents()
    {
        List<Event> detailedEvents;
        if (TextUtils.isEmpty(query))
        {
            detailedEvents = new ArrayList<Event>();
        }
        else
        {
            String search = String.format("%s LIKE ?", "name");
            detailedEvents = SyncObject.findByCriteria(Event.class, search + " AND is_hidden = '1'", new String[]{"%" + query + "%"},
                                                       "start_date ASC");
        }
        return detailedEvents;
    }

    /**
     * Builds an object holding the row array and the three counts. Rows go in this order: past
     * events, "separator 1", current events or "today", "separator 2", future events or
     * "upcoming", then "accessHiddenEvent". When searching, no markers are added. Example: with 2
     * past, 0 current, 3 future and no hidden events, the result is p1, p2, "separator 1",
     * "today", "separator 2", f1, f2, f3, which is 8 rows.
     */
    protected JSONObject reloadEvents()
    {
        // get the up-to-date set of events
        List<Event> pastEvents = Event.getPastEvents(query, AuthenticationHelper.isAuthenticated());
        List<Event> currentEvents = Event.getCurrentEvents(query, AuthenticationHelper.isAuthenticated());
        List<Event> futureEvents = Event.getFutureEvents(query, AuthenticationHelper.isAuthenticated());

        int pastEventsCount = pastEvents.size();
        int currentEventsCount = currentEvents.size();
        int futureEventsCount = futureEvents.size();
        int mainEventCount = pastEventsCount + currentEventsCount + futureEventsCount;


        List<Object> events = new ArrayList<Object>();
        if (!pastEvents.isEmpty())
        {
            events.addAll(pastEvents);
        }

        // With no events at all, no markers are added, so the array stays empty even if hidden
        // events exist.
        if (mainEventCount > 0)
        {
            if (!isSearching() && !pastEvents.isEmpty())
            {
                events.add("separator 1");
            }

            if (!currentEvents.isEmpty())
            {
                events.addAll(currentEvents);
            }
            else
            {
                // Add a place holder item when there are not currently running events
                if (!isSearching() && (pastEventsCount + futureEventsCount != 0))
                {
                    events.add("today");
                }
            }


            if (!isSearching() && (!currentEvents.isEmpty() || !futureEvents.isEmpty()))
            {
                events.add("separator 2");
            }

            if (!futureEvents.isEmpty())
            {
                events.addAll(futureEvents);
            }
            else
            {
                // add a place holder item when there are no future events
                if (!isSearching() && (events.size() != 0) && !hasHiddenEvents())
                {
                    events.add("upcoming");
                }
            }

            if (!isSearching() && hasHiddenEvents() && events.size() != 0)
            {
                events.add("accessHiddenEvent");
            }
        }

        if (DEBUG)
        {
            CCLogger.log(TAG, "reloadEvents",
                    String.format("event count in database = %s, pastEventsCount = %s, currentEventsCount = %s, futureEventsCount = %s",
                            mainEventCount, pastEventsCount, currentEventsCount, futureEventsCount));
        }

        // Each event is turned into JSON with its display date range and download flag added,
        // while marker strings are stored as they are.
        JSONArray newData = new JSONArray();
        for (Object object : events)
        {
            if (object instanceof Event)
            {
                Event event = (Event)object;
                JSONObject eventJson = event.toJSON();
                fillStartAndEndTimeForObject(eventJson);
                updateEventFlag(eventJson);
                newData.put(eventJson);
            }
            else
            {
                newData.put(object);
            }
        }

        JSONObject results = new JSONObject();
        try
        {
            results.put("data", newData);
            results.put("pastEventCount", pastEventsCount);
            results.put("currentEventsCount", currentEventsCount);
            results.put("futureEventsCount", futureEventsCount);
        }
        catch (JSONException e)
        {
            CCLogger.error(TAG, "error putting object into JSONObject: " + e.getMessage());
        }

        return results;
    }

    /**
     * This method sets the start position after the model is loaded.
     * It scrolls to the top of current events in the event directory.
     * This only works when not searching. Otherwise it scrolls to 0
     */
    final void initStartPosition()
    {
        // Past events fill indices 0 to pastEventsCount minus 1, so this index is the row directly
        // after them. With 2 past events the position is 2, the "separator 1" row just before the
        // current events.
        int startPosition = isSearching() ? 0 : pastEventsCount;

        if (DEBUG)
            CCLogger.log(TAG, "setStartPositionFromModel", String.format("startPosition = %s, isSearching = %s", startPosition, isSearching()));

        setListPosition(startPosition);
    }

    /**
     * Stores "start_and_end_date" on the same object and returns it. If the formatted end equals
     * the formatted start, the value is the start alone; otherwise it is "start - end". Any part
     * that formats empty becomes "?", so a missing end gives "start - ?".
     */
    public static JSONObject fillStartAndEndTimeForObject(JSONObject eventData)
    {
        StringBuilder builder = new StringBuilder();

        String startDate = eventData.optString("start_date");
        startDate = DateUtility.formatMediumDate(startDate, TimeZone.getDefault());
        builder.append(StringUtility.isNullOrEmpty(startDate) ? "?" : startDate);

        String endDate = eventData.optString("end_date");
        String formattedEndDate = DateUtility.formatMediumDate(endDate, TimeZone.getDefault());
        if (StringUtility.isNullOrEmpty(formattedEndDate) || !formattedEndDate.equals(startDate))
        {
            builder.append(" - ");
            formattedEndDate = StringUtility.isNullOrEmpty(formattedEndDate) ? "?" : formattedEndDate;
            builder.append(formattedEndDate);
        }

        try
        {
            eventData.put("start_and_end_date", builder.toString());
        }
        catch (JSONException ignored)
        {
        }

        return eventData;
    }

    /**
     * Changes the flag on the stored event object itself; putting it back at the same index keeps
     * the same row. An unknown oid does nothing.
     */
    public void updateEventState(final String eventOid, final String flag)
    {
        int i = findEvent(eventOid);
        if (0 <= i)
        {
            try
            {
                JSONObject event = getData().getJSONObject(i);
                event.put("flag", flag);
                getData().put(i, event);
                if (DEBUG) CCLogger.log(TAG, "updateEventState: " + event.optString("name"));
            }
            catch (JSONException e)
            {
                CCLogger.error(TAG, "updateEventState: failed to update event data entry for oid=" + eventOid);
            }
        }
    }

    /**
     * Swaps in the whole event at the index whose oid matches, then adds the display date range to
     * the new object.
     */
    void replaceEvent(JSONObject event)
    {
        int i = findEvent(event.optString("oid"));
        if (0 <= i)
        {
            try
            {
                getData().put(i, event);
                fillStartAndEndTimeForObject(event);
            }
            catch (JSONException e)
            {
                CCLogger.error(TAG, "updateEventState: failed to update event data entry with event=" + event);
            }
        }
    }

    /**
     * Scans the rows in order and returns the first index with a matching oid, or -1 if none
     * matches. Marker strings make getJSONObject throw, so they are skipped.
     */
    protected int findEvent(String eventOid)
    {
        JSONArray data = getData();
        for (int i = 0; i < data.length(); i++)
        {
            try
            {
                if (eventOid.equals(data.getJSONObject(i).optString("oid")))
                {
                    return i;
                }
            }
            catch (JSONException ignored)
            {
            }
        }
        return -1;
    }

    /**
     * Checks the cache states in a fixed order (downloading, queued, failed, paused), and the
     * first match sets the flag. If none matches, the flag from toJSON stays. A missing oid is
     * logged and changes nothing.
     */
    public static void updateEventFlag(JSONObject event)
    {
        try
        {
            String oid = event.getString("oid");
            if (EventCache.getInstance().isDownloading(oid))
            {
                event.put("flag", "downloading");
            }
            else if (EventCache.getInstance().isQueued(oid))
            {
                event.put("flag", "queued");
            }
            else if (EventCache.getInstance().isFailed(oid))
            {
                event.put("flag", "failed");
            }
            else if (EventCache.getInstance().isPaused(oid))
            {
                event.put("flag", "pausedDownload");
            }
        }
        catch (JSONException e)
        {
            CCLogger.error(TAG, "updateEventFlag",
                    String.format("Error updating flags. evensJson = %s. Error message = %s", event, e.getLocalizedMessage()),
                    e);
        }
    }


    /**
     * A null or empty query both count as not searching.
     */
    protected boolean isSearching()
    {
        return !StringUtility.isNullOrEmpty(getQuery());
    }

    /**
     * Sets the field directly rather than through setQuery, so didChange is not called; the reload
     * then takes the local path.
     */
    public void clearSearch()
    {
        if (DEBUG)
            CCLogger.log(TAG, "clearSearch", String.format("model state = %s, model size = %s", getState(), getCount()));
        query = null;
        load();
    }

    /**
     * Uses the counts from the last local load, which search results do not update.
     */
    public boolean hasVisibleEvents()
    {
        int totalEventsCount = pastEventsCount + currentEventsCount + futureEventsCount;
        return totalEventsCount != 0;
    }


    /**
     * Reads app settings. Authenticated users also count events hidden in preview; anonymous users
     * only count public ones.
     */
    public boolean hasHiddenEvents()
    {
        if (AuthenticationHelper.isAuthenticated())
        {
            return SettingsHelper.settingEnabledForKey("has_hidden_events_in_public", DBContext.DBContextType.APP)
                    || SettingsHelper.settingEnabledForKey("has_hidden_events_in_preview", DBContext.DBContextType.APP);
        }
        else
        {
            return SettingsHelper.settingEnabledForKey("has_hidden_events_in_public", DBContext.DBContextType.APP);
        }

    }

    /**
     * A new instance is made for each search. Its AtomicBoolean lets a cancel made on one thread
     * be seen by a callback running on another.
     */
    private class MyEventsResponseHandler implements HttpClientResultCallback
    {
        private final String TAG = MyEventsResponseHandler.class.getSimpleName();

        private final AtomicBoolean canceled = new AtomicBoolean();

        public MyEventsResponseHandler()
        {
            canceled.set(false);
        }

        public void cancel()
        {
            if (DEBUG) CCLogger.log(TAG, "cancel", String.format("current canceled state = %s", canceled));
            canceled.set(true);
        }

        @Override
        public void didStartRequest()
        {

        }

        /**
         * Parses the response and takes its "search_results" array. If that array is there and a
         * query is still set, the results are loaded; a parse failure, a missing array or a query
         * cleared in the meantime falls back to local data. A canceled handler does nothing.
         */
        @Override
        public void didFinishRequest(int statusCode, HttpHeaders headers, Object result)
        {

            JSONObject jsonObject = null;
            JSONArray results = null;
            if (!canceled.get())
            {
                try
                {
                    jsonObject = JSONObjectInstrumentation.init(result.toString());
                    results = jsonObject.optJSONArray("search_results");
                }
                catch (JSONException e)
                {
                    CCLogger.error(TAG, "Problem parsing response: " + e.getMessage());
                }

                if (results != null && isSearching())
                {
                    loadSearchResults(results);
                }
                else
                {
                    loadLocalEventData();
                }
            }

        }

        /**
         * Any request error that arrives before a cancel falls back to the local event data.
         */
        @Override
        public void didFinishWithError(HubError hubError)
        {
            if (!canceled.get())
            {
                String message = hubError.getHubErrorMessage();
                CCLogger.error(TAG, String.format("load failed with error=%s message=%s", hubError != null ? hubError.getHubErrorMessage() : null, message));
                loadLocalEventData();
            }

        }
    }
}
