/*
 * Keeps a paged list of feed items fetched over HTTP, stores the first page in local storage, and
 * maps each item to its target's type and oid. loadWithMore calls fetchSocialFeed, which builds
 * the URL, sends the request and, on a 200 response, passes the JSON to parseFeedsResult. That
 * method replaces or adds items, stores the first page, and records the next-page URL.
 * urlToNextPage is the shared state that decides whether a load is treated as the first page, and
 * it controls the URL choice, the If-Modified-Since header, the clearing of the list and the
 * saving of items. When a request fails and the list is empty, cached rows are read in the
 * background instead. Parceling writes the list, the hasMore flag, the next URL and then the
 * mapping, and reads them back in that same order.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFeedModel extends Model<List<FeedItem>> implements Parcelable {
    private static final String TAG = ActivityFeedModel.class.getSimpleName();

    /**
     * Null or empty if it's the first page, otherwise the url to the next page to fetch.
     */
    private String urlToNextPage;

    /**
     * Changed on the main thread only; the background entity mapping works on a copy.
     */
    final List<FeedItem> data = new ArrayList<FeedItem>();

    /**
     * Keys are FeedItems in a HashMap, so lookups depend on FeedItem's equals and hashCode. Items
     * without a target get no entry. parseFeedsResult adds to this map directly, and
     * refreshEntityMappings replaces its whole contents.
     */
    final Map<FeedItem, ParsedEntity> entityMapping = new HashMap<FeedItem, ParsedEntity>();

    /**
     * Starts true. Set to false by a failed request or a page without "next", and set to true when
     * a next URL is known.
     */
    private boolean hasMore = true;

    public ActivityFeedModel() {
    }

    public List<FeedItem> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return getData().size();
    }

    @Override
    public Object getItem(int i) {
        return getData().get(i);
    }

    @Override
    public void loadWithMore(boolean next) {
        // If we're not trying to fetch more, reset the urlToNextPage back to null
        if (!next) {
            // Clearing the URL makes isFirstPage true. The fetch then uses the event's feed URL
            // and sends If-Modified-Since, and parsing clears the list before adding items.
            urlToNextPage = null;
        }
        fetchSocialFeed(next);
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    public void removeItem(int position) {
        // Positions at or past the end of the list are ignored.
        if (getData().size() > position) {
            getData().remove(position);
        }
    }

    private void fetchSocialFeed(boolean next) {
        String urlToFetch = getFetchSocialFeedsUrl();
        // When no URL can be built (no selected event, no feeds, or unparsable feeds JSON), no
        // request is sent and neither didStartLoad nor didFinishLoad is called.
        if (!TextUtils.isEmpty(urlToFetch)) {
            HttpHeaders headers = new HttpHeaders();
            // Only first-page requests are conditional. The server can then answer not-modified
            // based on the Last-Modified value saved from the previous successful response.
            if (!next) {
                String lastModified = EventSetting.settingValueForName("unfilteredSocialWallLastModified");
                headers.add("If-Modified-Since", lastModified);
            }
            headers.add("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
            CompassHttpClient httpClient = new CompassHttpClient(headers);
            httpClient.get(urlToFetch, new HttpClientResultCallback() {
                @Override
                public void didStartRequest() {
                    didStartLoad();
                }

                @Override
                public void didFinishRequest(int responseCode, HttpHeaders responseHeaderFields, Object content) {
                    // Any other code that reaches this callback finishes the load without changing
                    // the data.
                    if (HttpURLConnection.HTTP_OK == responseCode) {
                        String lastModified = responseHeaderFields.getFirst("Last-Modified");
                        if (lastModified != null) {
                            EventSetting.saveSettingValueForName(lastModified,
                                    "unfilteredSocialWallLastModified");
                        }
                        try {
                            JSONObject result = JSONObjectInstrumentation.init(content.toString());
                            parseFeedsResult(result);
                        } catch (JSONException e) {
                            CCLogger.error(TAG, "Problem parsing JSON: " + e.getLocalizedMessage());
                        }
                    }

                    // Runs after parsing even when the JSON could not be parsed, so the load
                    // always ends.
                    didFinishLoad();
                }

                @Override
                public void didFinishWithError(HubError hubError) {
                    // With an empty list, the cache task calls didFinishLoad itself after adding
                    // the cached rows. Otherwise the current items stay and the load ends here.
                    if (data.size() == 0) {
                        loadCachedSocialFeeds();
                    } else {
                        didFinishLoad();
                    }
                    // Any error stops paging, unless the not-modified case below turns it back on.
                    setHasMore(false);

                    if (hubError != null) {
                        // Not-modified means the first page is unchanged, so the second-page URL
                        // saved by parseFeedsResult is restored. If one was saved, isFirstPage
                        // becomes false and hasMore is set to true, and the next
                        // loadWithMore(true) fetches that saved page.
                        if (HubError.HubErrorCode.NOT_MODIFIED == hubError.getStatusCode()) {
                            urlToNextPage = EventSetting.settingValueForName("secondPageUrl");
                            if (!isFirstPage()) {
                                setHasMore(true);
                            }
                        }

                        CCLogger.error(TAG, "didFinishWithError", "failed to get result. statusCode="
                                + hubError.getStatusCode() + "  hubError=" + hubError.getHubErrorMessage());
                    } else {
                        CCLogger.error(TAG,
                               "didFinishWithError: failed to get result.  no hub error generated.");
                    }
                }
            });
        }
    }

    /**
     * Mappings are built from a copy of the list into a new map in the background and swapped in
     * on the main thread, so readers never see a half-filled map and the list can change meanwhile.
     */
    public void refreshEntityMappings() {
        // The copy is taken on the calling thread, so the worker never iterates the live list.
        final List<FeedItem> feedItems = new ArrayList<FeedItem>(data);
        AsyncTask<Void, Void, Map<FeedItem, ParsedEntity>> task =
                new AsyncTask<Void, Void, Map<FeedItem, ParsedEntity>>() {
            @Override
            protected Map<FeedItem, ParsedEntity> doInBackground(Void... params) {
                Map<FeedItem, ParsedEntity> feedItemEntityMap = new HashMap<FeedItem, ParsedEntity>();
                generateEntityMappings(feedItems, feedItemEntityMap);
                return feedItemEntityMap;
            }

            @Override
            protected void onPostExecute(Map<FeedItem, ParsedEntity> feedItemEntityMap) {
                // Clear and putAll run in onPostExecute on the main thread, replacing the old
                // mapping in one step.
                entityMapping.clear();
                entityMapping.putAll(feedItemEntityMap);
            }
        };
        AsyncTaskInstrumentation.execute(task, new Void[0]);
    }

    private void loadCachedSocialFeeds() {
        AsyncTask<Void, Void, List<FeedItem>> cachedFeedsTask = new AsyncTask<Void, Void, List<FeedItem>>() {
            @Override
            protected List<FeedItem> doInBackground(Void... params) {
                // Reads the cached rows on a worker thread; they are appended to data on the main
                // thread, which owns the list. This runs only when data was empty.
                return FeedItem.findByTableName("feed_items");
            }

            @Override
            protected void onPostExecute(List<FeedItem> cachedItems) {
                data.addAll(cachedItems);
                // Cached items do not pass through parseFeedsResult, so their mappings are built
                // here.
                refreshEntityMappings();
                didFinishLoad();
            }
        };
        AsyncTaskInstrumentation.execute(cachedFeedsTask, new Void[0]);
    }

    final void generateEntityMappings(List<FeedItem> feedItems, Map<FeedItem, ParsedEntity> entityMapping) {
        // Passing null writes into the model's own map. refreshEntityMappings passes a fresh map
        // instead.
        if (entityMapping == null) entityMapping = this.entityMapping;
        for (final FeedItem item : feedItems) {
            generateEntityMapping(item, entityMapping);
        }
    }

    private void generateEntityMapping(FeedItem item, Map<FeedItem, ParsedEntity> entityMapping) {
        FeedItem.Target target = item.getTarget();
        // Items whose target is null are skipped and get no mapping entry.
        if (target != null) {
            String targetType = target.getObjectType();
            String targetOid = target.getOid();
            ParsedEntity entity = new ParsedEntity(targetType, targetOid);
            entityMapping.put(item, entity);
        }
    }

    /**
     * If the FeedItem's target is of an unknown type, it's treated as not existing.
     * If the type is recognized, we check whether an entity with the target's oid is stored.
     * @return true if the target entity of the feed item exists
     */
    public boolean feedItemExists(FeedItem feedItem) {
        boolean entityExists = false;
        FeedItem.Target target = feedItem.getTarget();
        if (target != null) {
            String targetType = target.getObjectType();
            String targetOid = target.getOid();
            // The target type gets its first letter upper-cased before the table lookup. An
            // unknown type gives a null class, and the method then returns false without querying
            // storage.
            String canonicalizedTable = EntityMetadata.tableNameForClassName(StringUtils.capitalize(targetType));
            Class<? extends SyncObject> clz = EntityMetadata.modelClassForTableName(canonicalizedTable);
            if (clz != null) {
                SyncObject syncObject = SyncObject.findFirstByOid(clz, targetOid);
                if (syncObject != null) {
                    entityExists = true;
                }
            }
        }

        return entityExists;
    }

    private String getFetchSocialFeedsUrl() {
        String url = null;

        // Get next page if we can
        if (!isFirstPage()) {
            // Later pages use the URL the server returned in "next", as is.
            url = urlToNextPage;
        } else {
            Event event = Event.getSelectedEvent();
            if (event != null) {
                String feeds = event.getFeeds();
                if (feeds != null) {
                    try {
                        JSONObject feedsJson = JSONObjectInstrumentation.init(feeds);
                        String urlToUse;
                        if (AuthenticationHelper.isAuthenticated()) {
                            // The "user" template has its ":user_oid" placeholder replaced with
                            // the current user's oid. getString throws JSONException if the key is
                            // missing, which leaves url null.
                            urlToUse = feedsJson.getString("user")
                                    .replace(":user_oid", User.getInstance().getOid());
                        } else {
                            urlToUse = feedsJson.getString("common");
                        }
                        // "/all" is appended to whichever template was chosen.
                        url = urlToUse + "/all";
                    } catch (JSONException ex) {
                        CCLogger.warn(TAG, "getFetchSocialFeedUrl", "Unable to parse feeds " + feeds);
                    }
                }
            }
        }

        return url;
    }

    private void parseFeedsResult(Object result) {
        if (result != null && (result instanceof JSONObject)) {
            try {
                // On the first page, stored feeds are deleted and the list is cleared. If the
                // delete throws DatabaseException, the table is created and the list is not
                // cleared, because the clear comes after the delete.
                if (isFirstPage()) {
                    try {
                        FeedItem.deleteAllUnfilteredFeeds();
                        getData().clear();
                    } catch (DatabaseException e) {
                        StorageManager.getInstance().getDatabaseQueryHelper().createFeedItemTable("feed_items");
                    }
                }

                JSONObject jsonResult = (JSONObject) result;
                JSONArray feedArray = jsonResult.getJSONArray("items");
                for (int i = 0; i < feedArray.length(); i++) {
                    FeedItem feedItem = new FeedItem(feedArray.getJSONObject(i));
                    try {
                        // Matching uses FeedItem.equals. A duplicate is removed and the newer copy
                        // is added at the end.
                        if (getData().contains(feedItem)) {
                            //just replace old FeedItem with latest
                            data.remove(feedItem);
                        }
                        data.add(feedItem);
                        generateEntityMapping(feedItem, entityMapping);
                        // Only first-page items are saved, which matches the delete of all stored
                        // feeds above.
                        if (isFirstPage()) {
                            feedItem.save();
                        }
                    } catch (Exception ex) {
                        // Any per-item failure is logged and the loop goes on. The item may
                        // already be in the list and the map at that point.
                        CCLogger.warn(TAG, "parseFeedsResult", "Unable to save feed item " + feedItem);
                    }
                }

                if (jsonResult.has("next")) {
                    String next = jsonResult.optString("next");

                    // Save the next page for pre-fetching
                    if (isFirstPage()) {
                        // Only the first page's "next" value is persisted, on a worker thread. It
                        // is read back after a not-modified error.
                        AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
                            @Override
                            protected Void doInBackground(String... nextPage) {
                                EventSetting.saveSettingValueForName(nextPage[0], "secondPageUrl");
                                return null;
                            }

                        };
                        AsyncTaskInstrumentation.execute(task, next);
                    }

                    // Setting the URL makes later calls take the next-page path until
                    // loadWithMore(false) clears it.
                    urlToNextPage = next;
                    setHasMore(true);
                } else {
                    setHasMore(false);
                }
            } catch (JSONException e) {
                // For example, a response without "items" ends up here, and hasMore keeps its
                // previous value.
                CCLogger.warn(TAG, "parseFeedsResult", "Unable to parse result " + result);
            }
        }
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * Returns true if no url for the next page is set.
     */
    private boolean isFirstPage() {
        // Null and "" both count as the first page.
        return TextUtils.isEmpty(urlToNextPage);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // The read order must match writeToParcel exactly: list, hasMore flag, URL, then mapping.
        in.readList(data, FeedItem.class.getClassLoader());
        setHasMore((in.readInt() == 1));
        urlToNextPage = in.readString();

        readEntityMapping(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeList(data);
        // Written as 1 or 0, and read back by comparing with 1.
        dest.writeInt(hasMore() ? 1 : 0);
        dest.writeString(urlToNextPage);

        writeEntityMapping(dest, flags);
    }

    private void readEntityMapping(Parcel in) {
        entityMapping.clear();
        // The count written first tells how many item and entity pairs follow.
        int entityCount = in.readInt();
        for (int i = 0; i < entityCount; i++) {
            FeedItem feedItem = in.readParcelable(FeedItem.class.getClassLoader());
            ParsedEntity parsedEntity = in.readParcelable(ParsedEntity.class.getClassLoader());
            entityMapping.put(feedItem, parsedEntity);
        }
    }

    private void writeEntityMapping(Parcel out, int flags) {
        // Writes the count, then one FeedItem and its ParsedEntity for each key, to match
        // readEntityMapping.
        out.writeInt(entityMapping.size());
        for (FeedItem feedItem : entityMapping.keySet()) {
            out.writeParcelable(feedItem, flags);
            out.writeParcelable(entityMapping.get(feedItem), flags);
        }
    }

    public static final Parcelable.Creator<ActivityFeedModel> CREATOR
            = new Parcelable.Creator<ActivityFeedModel>() {
        public ActivityFeedModel createFromParcel(Parcel in) {
            return new ActivityFeedModel(in);
        }

        public ActivityFeedModel[] newArray(int size) {
            return new ActivityFeedModel[size];
        }
    };

    /**
     * Used by CREATOR to rebuild the model from a parcel.
     */
    public ActivityFeedModel(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
