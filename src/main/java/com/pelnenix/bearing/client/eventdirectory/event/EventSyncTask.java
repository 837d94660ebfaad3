/*
 * Downloads the event directory in two passes and stores events newer than each pass's last sync
 * time. sync builds the public URL and fetches it on the calling thread; handleResult records the
 * has_hidden_events flag, pulls out the search_results array and hands it to saveEventsToDatabase,
 * which saves the new events, stamps the sync time and, on the public pass, starts the preview
 * pass through loadPreviewEvents. The passes share needsUpdate and previewSaved, which allow at
 * most one data-changed broadcast per sync, and the caller's interrupt flag is checked after each
 * request.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Intent;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.net.response.Result;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventSyncTask  implements ISyncTask {
    private static final String TAG = EventSyncTask.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_DIRECTORY;
    /**
     * Set by either pass when has_hidden_events changes or a newer event is saved; this class
     * never clears it, so the preview pass sees what the public pass found, and it is what
     * saveEventsToDatabase returns.
     */
    public boolean needsUpdate = false;

    /** Set once the preview pass has saved its events, and with that broadcast any update. */
    private boolean previewSaved = false;

    /**
     * Shared with the constructor's caller; interrupt() sets it and checkInterrupt() reads it, so
     * either side can cancel a running sync.
     */
    private final AtomicBoolean interrupt;

    public EventSyncTask(AtomicBoolean interrupt) {
        this.interrupt = interrupt;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        // Unlike the preview URL, this one carries no access token or preview parameter, and since
        // is the public pass's own last sync time.
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_SCOPED_URL);
        Date lastSyncedDate = Event.getLastEventDirectorySyncDate(false);
        String lastSyncDateString = DateUtility.formatDatetimeForRESTURL(lastSyncedDate);
        builder.appendQueryParameter("since", lastSyncDateString);
        builder.appendQueryParameter("timeframe", "timeline");
        String url = builder.toString();

        // Runs the whole chain before returning: public save, preview pass and any broadcast. An
        // InterruptedException from any step skips the done message.
        fetchEvents(url, false);
        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException("event sync interrupted!");
        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    /**
     * The GET blocks the calling thread; checking the interrupt between the request and
     * handleResult stops a cancelled sync before anything is written.
     */
    private void fetchEvents(String url, final boolean isLoadingPreview) throws InterruptedException {
        if (DEBUG) {
            CCLogger.log(TAG, "fetchEventsAsync", String.format("url = %s, isLoadingPreview = %s", url, isLoadingPreview));
        }
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url);
        checkInterrupt();
        handleResult(result, isLoadingPreview);
    }

    /**
     * Returns false when the user cannot preview events or the preview fetch saved nothing (it
     * failed or had no results); the public pass then broadcasts the update itself.
     */
    protected boolean loadPreviewEvents() throws InterruptedException {
        boolean loaded = false;
        if (DEBUG) {
            CCLogger.log(TAG, "loadPreviewEvents", String.format("shouldLoadPreviewEvents = %s", User.getInstance().canPreviewEvents()));
        }
        // When the user cannot preview, no request is made and false is returned, so the public
        // pass does its own broadcast.
        if (User.getInstance().canPreviewEvents()) {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_SCOPED_URL);
            builder.appendAccessToken().appendQueryParameter("preview", "preview");

            Date lastSyncedDate = Event.getLastEventDirectorySyncDate(true);
            String lastSyncDateString = DateUtility.formatDatetimeForRESTURL(lastSyncedDate);
            builder.appendQueryParameter("since", lastSyncDateString);
            builder.appendQueryParameter("timeframe", "timeline");

            fetchEvents(builder.toString(), true);
            // An empty search_results array still counts as saved, because saveEventsToDatabase
            // runs on it; only an error, a non-object body or a missing array leaves this false.
            loaded = previewSaved;
        }
        return loaded;
    }

    /**
     * An error logs and forwards any JSON object body; a JSON object body is saved; any other body
     * goes to onFailure with only the status code.
     */
    private void handleResult(CompassHttpResult compassResult, boolean loadingPreview) throws InterruptedException {
        HubError error = compassResult.getError();
        Result res = compassResult.getResult();
        if (error != null) {
            CCLogger.error(TAG, "handleResult: ", error.getHubErrorMessage());
            // A body that is not a JSON object, such as an array or string, is passed on as null.
            Object body = (res != null) ? res.getObject() : null;
            JSONObject resultData = body instanceof JSONObject ? (JSONObject) body : null;
            onFailure(compassResult.getStatusCode(), error.getHeaders(), resultData, null);

        } else if (res != null && res.getObject() instanceof JSONObject) {

            try {
                Object results = compassResult.getResult().getObject();
                // Runs before saving so that a flag change sets needsUpdate in time for the
                // broadcast decision in saveEventsToDatabase.
                setHasHiddenEventsAttribute(results, loadingPreview);
                Object parsed = parseResponse(compassResult.getStatusCode(), compassResult.getHeaders(), results);
                if (parsed instanceof JSONArray) {
                    onSuccess((JSONArray) parsed, loadingPreview);
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "handleResult:", "failed to turn result into json", e);
            }
        } else {
            onFailure(compassResult.getStatusCode(), null, null, null);
        }
    }

    private void setHasHiddenEventsAttribute(Object results, boolean loadingPreview) {
        if (results != null && results instanceof JSONObject) {
            try {
                // Try to get the has_hidden_events value from the response
                String hasHiddenEvent = ((JSONObject) results).getString("has_hidden_events");

                // Check whether the has_hidden_events value has changed since the last sync
                boolean hasHiddenEventOld;

                // Each pass keeps its own setting key, so each compares with its own previous
                // value.
                if (loadingPreview) {
                    hasHiddenEventOld = AppSetting.settingEnabledForKey("has_hidden_events_in_preview");
                    AppSetting.saveSettingValueForName(hasHiddenEvent, "has_hidden_events_in_preview");
                } else {
                    hasHiddenEventOld = AppSetting.settingEnabledForKey("has_hidden_events_in_public");
                    AppSetting.saveSettingValueForName(hasHiddenEvent, "has_hidden_events_in_public");
                }

                // Example: the stored value was enabled and the response says "false", so
                // parseBoolean gives false and needsUpdate is set.
                if (hasHiddenEventOld != Boolean.parseBoolean(hasHiddenEvent)) {
                    needsUpdate = true;
                }

            } catch (JSONException e) {
                // A missing key skips both the save and the comparison, and the events are still
                // parsed.
                CCLogger.error(TAG, "no has_hidden_events mapping in JSON response. response: " + results.toString());
            }
        }
    }

    public Object parseResponse(int statusCode, HttpHeaders headers, Object object) throws JSONException {
        if (DEBUG) {
            CCLogger.log(TAG, "parseResponse", String.format("statusCode = %s", statusCode));
        }
        // optJSONArray gives null when search_results is missing or not an array, and handleResult
        // then saves nothing; input that is not an object is returned unchanged.
        return object instanceof JSONObject ? ((JSONObject) object).optJSONArray("search_results") : object;
    }

    public void onSuccess(JSONArray result, boolean loadingPreview) throws InterruptedException {
        if (DEBUG) {
            CCLogger.log(TAG, "onSuccess", String.format("loaded events. result size = %s", result != null ? result.length() : "NONE"));
        }

        if (result != null) {
            saveEventsToDatabase(result, loadingPreview);
        }
    }

    public void onFailure(int statusCode, HttpHeaders headers, JSONObject jsonResponse, Throwable e) {
        String message = null;
        if (jsonResponse != null) {
            message = jsonResponse.optString("message");
        }

        CCLogger.error(TAG, String.format(
                "load failed with error=%s message=%s",
                e != null ? e.getLocalizedMessage() : null, message));
    }

    protected boolean saveEventsToDatabase(JSONArray events, boolean loadingPreview) throws InterruptedException {
        if (DEBUG) {
            CCLogger.log(TAG, "saveEventsToDatabase", String.format("saving %s events to database", events.length()));
        }

        Date lastSync = Event.getLastEventDirectorySyncDate(loadingPreview);

        for (int i = 0; i < events.length(); i++) {
            try {
                JSONObject jsonObject = events.getJSONObject(i).getJSONObject("event");

                //don't save this event unless it's newer than the last sync we have.
                Date update = DateUtility.stringToDate(jsonObject.getString("last_update"));
                // Keeps only strictly newer events: with a last sync of 10:00, an update at 10:00
                // is skipped and one at 10:01 is saved.
                if (!(update.before(lastSync) || update.equals(lastSync))) {
                    needsUpdate = true;
                    Event event = Event.fromJSON(jsonObject);
                    event.setUpdatedBy("S");
                    long result = event.save();

                    if (DEBUG) {
                        CCLogger.log(TAG, "saveEventsToDatabase", String.format("event saved to database. result = %s, event = %s ", result, event));
                    }
                } else {
                    CCLogger.warn(TAG, "saveEventsToDatabase: ", "called to sync but data was too old.  last_update=" + update.toString());
                }
            } catch (JSONException e) {
                // Both catches log and go on to the next index, so one bad entry does not stop the
                // rest.
                CCLogger.error(TAG, "saveEventsToDatabase", String.format("Error event json to event object. index = %s, result length = %s, event = %s. Error message = %s", i, events.length(), events.opt(i),
                        e.getLocalizedMessage()), e);
            } catch (Exception e) {
                CCLogger.error(TAG, "saveEventsToDatabase", String.format("Error saving event json. index = %s, result length = %s, event = %s. Error message = %s", i, events.length(), events
                        .opt(i), e.getLocalizedMessage()), e);
            }
        }

        // The device's current time becomes the new since value and is stamped whether or not
        // single events failed.
        Event.setLastEventDirectorySyncDate(Calendar.getInstance(), loadingPreview);
        // Only the preview pass sets this, and the OR keeps it true once set.
        previewSaved |= loadingPreview;

        // we've updated the database!
        // after the public events, load preview events before notifying
        if (!loadingPreview) {
            // The preview pass runs inside this call and broadcasts itself if it saved and
            // needsUpdate is set; it then returns true, so this branch skips a second broadcast.
            // Example: the user cannot preview and one public event was newer, so
            // loadPreviewEvents returns false and this branch broadcasts.
            if (!loadPreviewEvents() && needsUpdate) {
                onEventDataUpdated();
            }
        } else if (loadingPreview && needsUpdate) {
            onEventDataUpdated();
        }

        return needsUpdate;
    }

    /* package */void onEventDataUpdated() {
        if (DEBUG) {
            CCLogger.log(TAG, "onEventDataUpdated: ");
        }
        // The broadcast stays inside the app process and reaches receivers registered for this
        // action string.
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        final Intent eventsUpdatedIntent = new Intent("com.pelnenix.eventDataChanged");
        mgr.sendBroadcast(eventsUpdatedIntent);
    }


}
