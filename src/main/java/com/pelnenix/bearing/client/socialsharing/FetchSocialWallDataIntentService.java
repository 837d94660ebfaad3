/*
 * Downloads social wall items for the opened event on the IntentService worker thread and stores
 * them in the event's "socialwall_items" table. The "action" extra selects the mode. "refresh"
 * fetches the first page from the "social" URL in the event's feeds JSON and replaces the table,
 * while "loadMore" fetches the page URL saved by the previous fetch and adds to it. Every parsed
 * response saves its "next" URL as an event setting, which chains the pages together. When the
 * work is done, refresh sends a local "refreshed" broadcast and loadMore notifies content
 * observers of the table's provider URI.
 */
package com.pelnenix.bearing.client.socialsharing;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SocialWallItem;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.game.model.json.JSONRequester;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSocialWallDataIntentService extends IntentService {

    private static final String TAG = FetchSocialWallDataIntentService.class.getSimpleName();
    public FetchSocialWallDataIntentService() {
        super(TAG);
    }

    /**
     * Entry points for callers; each starts the service with the matching "action" extra, and
     * IntentService runs the queued intents one at a time.
     */
    public static void refreshSocialWall(Context context) {
        Intent fetchSocialWallIntent = new Intent(context, FetchSocialWallDataIntentService.class);
        fetchSocialWallIntent.putExtra("action", "refresh");
        context.startService(fetchSocialWallIntent);
    }

    public static void loadMoreSocialWall(Context context) {
        Intent fetchSocialWallIntent = new Intent(context, FetchSocialWallDataIntentService.class);
        fetchSocialWallIntent.putExtra("action", "loadMore");
        context.startService(fetchSocialWallIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getStringExtra("action");

        OpenedEvent openedEvent = new OpenedEvent();
        JSONObject eventData = openedEvent.getJSON();
        // With no opened event data the method returns before any broadcast, so a listener waiting
        // for "refreshed" hears nothing.
        if (eventData == null) {
           return;
        }

        // The feeds value is a JSON string nested in the event data, so it is parsed a second time
        // below.
        String feedsString = eventData.optString("feeds");
        if (TextUtils.isEmpty(feedsString)) {
            return;
        }

        try {
            JSONObject feedsJSON = new JSONObject(feedsString);
            String eventOid = openedEvent.getOid();
            Intent refreshedIntent;

            switch (action) {
                case "refresh":
                    //fetch and parse the content from the url that we need
                    parseAndSaveResult(
                            "refresh",
                            fetchSocialWallContent("refresh", feedsJSON)
                    );

                    //broadcast "done" message.
                    refreshedIntent = new Intent("com.pelnenix.socialwall.refreshed");
                    // The broadcast is sent even when no content was fetched (empty URL or a null
                    // response), because parseAndSaveResult quietly skips null.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(refreshedIntent);

                    break;
                case "loadMore":
                    //fetch and parse the content from the url that we need
                    parseAndSaveResult(
                            "loadMore",
                            fetchSocialWallContent("loadMore", feedsJSON)
                    );

                    //broadcast a change in the EventContentProvider.  Any ContentObservers will notice.
                    Uri uri = EventContentProvider.buildEntityUri(eventOid, "socialwall_items").build();
                    // loadMore reports through the content resolver instead of a broadcast, using
                    // a URI built from the event oid and the table name.
                    ApplicationDelegate.getContext().getContentResolver().notifyChange(uri, null);

                    break;
            }
        } catch(JSONException e) {
            CCLogger.warn(TAG, "onHandleIntent", "Unable to read the event's feeds " + feedsString);
            // On unreadable feeds, refresh still broadcasts so a waiting screen can stop, whereas
            // loadMore sends no signal.
            if ("refresh".equals(action)) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pelnenix.socialwall.refreshed"));
            }
            return;
        }
    }

    private void parseAndSaveResult(String actionType, JSONObject json) {
        if (json != null) {
            //convert the json into a set of rows to add to the database.
            try {
                JSONArray jsonItemArray = json.getJSONArray("items");

                // The table is cleared only after the "items" array was found, since getJSONArray
                // throws first; a response without items therefore leaves the old rows in place.
                if ("refresh".equals(actionType)) {
                    StorageManager.getInstance().getDatabaseQueryHelper().deleteAll(
                            DBContext.DBContextType.EVENT,
                            "socialwall_items"
                    );
                }

                //iterate through rows to parse out data
                for (int i = 0; i < jsonItemArray.length(); i++) {
                    JSONObject jsonItem = jsonItemArray.getJSONObject(i);

                    SocialWallItem item = new SocialWallItem(jsonItem);

                    //remove potential duplicate element from DB
                    StorageManager.getInstance().getDatabaseQueryHelper().delete(
                            DBContext.DBContextType.EVENT,
                            "socialwall_items",
                            "oid = ?",
                            new String[]{item.getOid()}
                    );

                    StorageManager.getInstance().getDatabaseQueryHelper().insertOrThrow(
                            DBContext.DBContextType.EVENT,
                            "socialwall_items",
                            "published",
                            item.getContentValues()
                    );
                }
            } catch (JSONException e) {
                // A failure partway through the loop keeps the rows inserted so far, and on
                // refresh the table stays cleared.
                CCLogger.warn(TAG, "parseAndSaveResult", "Unable to save social wall items " + json);
            }

            //since we were able to fetch the json, let's update the EventSetting setting for the
            //next pagination url
            EventSetting.saveSettingValueForName(
                    json.optString("next", ""),
                    "socialWallItemsNextPageUrl"
            );
        }
    }

    /**
     * Returns "" for any action other than the two handled here.
     */
    protected String getSocialWallUrl(JSONObject json, String actionType) {
        String socialWallUrl = "";

        switch (actionType) {
            case "refresh":
                socialWallUrl = json.optString("social", "");
                break;
            case "loadMore":
                socialWallUrl = EventSetting.settingValueForName("socialWallItemsNextPageUrl");
                break;
        }

        return socialWallUrl;
    }

    /**
     * Returns null without a network call when the URL is empty; otherwise it returns whatever
     * requestJson yields.
     */
    protected JSONObject fetchSocialWallContent(String actionType, JSONObject json) {
        //grab url from previously-fetched feeds JSON.
        String socialWallUrl = getSocialWallUrl(json, actionType);

        //return null if blank
        if (TextUtils.isEmpty(socialWallUrl)) {
            return null;
        }

        // Performs the actual JSON network request
        return new SocialWallJSONRequester(socialWallUrl).requestJson();
    }

    /**
     * Gives JSONRequester its target by returning the URL fixed at construction from getUrl.
     */
    public static class SocialWallJSONRequester extends JSONRequester {

        private final String url;

        public SocialWallJSONRequester(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }
}
