package com.pelnenix.bearing.client.eventguide.attendees.model;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.list.MutableMergeCursor;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.eventguide.list.multilevel.IndexedQueue;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.contentprovider.AttendeeContentProvider;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeListModel extends CursorModel<JSONListAdapter> implements PagedListLoader.PagedModel, ISectionedModel, Cloneable {
    private static final String TAG = AttendeeListModel.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_ATTENDEE_LIST;
    private boolean updateTotalRecords;
    private Offset offset;
    protected MutableMergeCursor mergeCursor;
    private long total;
    private IndexedQueue activeCache;
    private AttendeeSync attendeeSync;
    private long refetchNumbersOfRecord;
    private int attendeeListDisplayMode;
    private Map<String, String> replacementHeaderMap;
    private SearchByCriteria searchByCriteria;
    private Attendee.AttendeeDisplayOrder displayOrder;

    protected int searchMode = 3;

    public AttendeeListModel() {
        super();

        this.offset = new Offset();
        this.mergeCursor = new MutableMergeCursor(null);
        this.total = -1L;
        this.activeCache = new IndexedQueue(10);
        this.attendeeSync = null;
        this.refetchNumbersOfRecord = -1L;
        this.attendeeListDisplayMode = 0;
        this.replacementHeaderMap = new HashMap<String, String>();
        this.searchByCriteria = new SearchByCriteria();
        this.displayOrder = Attendee.AttendeeDisplayOrder.get();
    }

    public long getOffset() {
        return this.offset.value;
    }

    /**
     * Total number of records that could be returned.
     *
     * @return long
     */
    protected long getTotalRecords() {
        // A negative total means it has not been counted yet; the count runs once and is cached
        // until loadWithMore resets it for a duplicated model. Only attendees flagged visible in
        // any of the three stored forms are counted.
        if (this.total < 0L) {
            String criteria = String.format("%1$s = '1' OR %1$s = 't' OR %1$s = 'true'", "visible_on_attendee_list");
            this.total = SyncObject.getCount(Attendee.class, criteria);
        }

        return this.total;
    }

    public void setQuery(String search) {
        if (StringUtility.isNullOrEmpty(search)) {
            this.searchByCriteria = new SearchByCriteria();
        } else {
            this.searchByCriteria = new SearchByCriteria(search);
            String[] concatFields = {"first_name", "last_name"};
            this.searchByCriteria.addOrCoalescedFields(concatFields);
            this.searchByCriteria.addOrField("organization_name");
            if (ApplicationSettings.isFeatureEnabled("custom_attendee_fields")) {
                this.searchByCriteria.addOrField("custom_fields_search_data");
            }
            this.searchByCriteria.addOrField("suffix");
            this.searchByCriteria.addOrField("job_title");
            this.searchByCriteria.addOrField("city");
            this.searchByCriteria.addOrField("state");
        }
    }

    public boolean isSearching() {
        return this.searchByCriteria.isSearching();
    }

    public int getAttendeeListDisplayMode() {
        String viewMode = EventSetting.settingValueForName("attendee_list_display_mode");
        return (!TextUtils.isEmpty(viewMode) && viewMode.equals("search_only")) ? 1 : 2;
    }

    public boolean isSearchViewOnly() {
        return getAttendeeListDisplayMode() == 1;
    }

    public int getStatusCode() {
        return (this.attendeeSync != null) ? attendeeSync.getStatusCode() : -1;
    }

    @Override
    public void loadWithMore(boolean more) {
        searchMode = 3;

        if(DEBUG) {
            CCLogger.log(TAG, "loadWithMore",
                  String.format("more = %s, getState() = %s, getRecordCount() = %s", more, getState(), getRecordCount()));
        }

        // Disallow overlapping load requests.
        if (!this.isLoading()) {
            // A freshly duplicated model must refresh its total record count.
            if (this.updateTotalRecords) {
                this.total = -1L;
                getTotalRecords();   // Cache the total records BEFORE the first query in order to enforce an upper-bound.
                this.attendeeListDisplayMode = 0;
                this.updateTotalRecords = false;
            }

            // Force a reload when the sort order has changed, or when only searching is allowed
            // and no search is active.
            if (Attendee.AttendeeSortOrder.hasChangedSinceLastRequest() || (isSearchViewOnly() && !isSearching())) {
                this.displayOrder = Attendee.AttendeeDisplayOrder.get();

                closeCursor();
            }

            if (isSearchViewOnly() && !isSearching()) {
                // Don't automatically show all attendees unless searching
                setState(Model.ModelState.loaded);
            } else {
                // This is computed before loading so the search mode reflects the sync state at
                // the time of the query.
                boolean stillSyncing =  isSearching() && hasRemainingAttendeesToSync();

                // Load local data.
                Cursor cursor = this.loadLocalData();
                // A false result from add means this cursor is already merged, so it is only
                // logged and is not added twice.
                if (!this.mergeCursor.add(cursor)) {
                    if (DEBUG) {
                        CCLogger.log(TAG, "loadWithMore", "cursor already exists");
                    }
                } else {
                    if (DEBUG) {
                        CCLogger.log(TAG, "loadWithMore", "added cursor, offset = " + getOffset());
                    }
                }

                if(isSearching()) {
                    // Over 500 rows selects mode 0; otherwise, while a sync is still running, mode
                    // 2 means no local match yet and mode 1 means some matches. Mode 3 (no
                    // placeholder) stays when neither case holds.
                    if(cursor != null && cursor.getCount() > 500){
                        searchMode = 0;
                    }
                     else if(stillSyncing){
                        if(cursor == null || cursor.getCount()==0){
                            searchMode = 2;
                        } else {
                            searchMode = 1;
                        }

                    }
                }

                initPositionTracker(cursor);
                setState(Model.ModelState.loaded);
            }
        }

    }

    protected boolean hasRemainingAttendeesToSync() {
        boolean remaining = false;
        String remainingUrlsString = EventSetting.settingValueForName("attendeeRemainingUrls");

        // A missing setting or unparsable JSON counts as nothing left to sync.
        if(remainingUrlsString !=null) {
            try {
                remaining = JSONArrayInstrumentation.init(remainingUrlsString).length() != 0;
            } catch(JSONException e) {
            }
        }

        return remaining;
    }

    public int getSearchMode(){
        return searchMode;
    }

    @Override
    public PagedListLoader.PagedModel getNextPage() {

        if(DEBUG) {
            CCLogger.log(TAG, "getNextPage",
                  String.format("records=%s total=%s", getRecordCount(), getTotalRecords()));
        }
        PagedListLoader.PagedModel model;
        // If we already have every page return null
        if (!this.hasMore()) {
            model = null;
        } else {
            try {
                model = (PagedListLoader.PagedModel) clone();
            } catch (CloneNotSupportedException e) {
                // This should never be reached since this class implements cloneable
                CCLogger.error(TAG, "getNextPage", "this should never be reached for this class", e);
                model = null;
            }
        }

        return model;
    }

    /**
     * Send the notification to the adapter and list fragments that the new page
     * of data has been loaded and is available.
     */
    @Override
    public void broadcastPageLoad() {
        // A page event is not sent while loading, so listeners never read a list that is half
        // built.
        if (this.getState().equals(Model.ModelState.loading)) {
            CCLogger.warn(TAG, "broadcastPageLoad", "already loading.");
            return;
        }

        Intent intent = new Intent("com.pelnenix.listPageFired");
        intent.setData(getDetailListUri());
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    @Override
    public void broadcastPageEnd() {
        if (!this.getState().equals(Model.ModelState.loading)) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.listFullyLoaded"));
        }
    }

    protected String getOrderedDisplayNameAndSuffix(Attendee attendee) {
        StringBuilder builder = new StringBuilder();
        builder.append(attendee.getOrderedDisplayName(this.displayOrder));
        String suffix = attendee.getSuffix();
        if (!TextUtils.isEmpty(suffix)) {
            builder.append(", ");
            builder.append(suffix);
        }
        return builder.toString();
    }


    @Override
    public Object getItem(int pos) {
        Object result = null;

        // Invalid cases.
        if (this.tracker == null || this.tracker.size() <= pos) {
            return result;
        }

        synchronized (this.tracker.getMutex()) {
            int val = this.tracker.get(pos);
            if (this.tracker.isData(pos)) {
                // Tracker values index the merged cursor, so the bound is checked against the
                // record count before moving to that row.
                if (this.mergeCursor != null && getRecordCount() > val) {
                    // Built JSON items are cached by list position in a 10-entry queue, so
                    // rebuilding runs only on a cache miss. If adding the extra keys fails, the
                    // item is returned but not cached.
                    result = activeCache.get(pos);
                    if (result == null) {
                        if (this.mergeCursor.moveToPosition(val)) {
                            Attendee attendee = SyncObject.newItem(Attendee.class, this.mergeCursor);
                            JSONObject object = attendee.toJSON();
                            try {
                                object.put("ordered_display_name", getOrderedDisplayNameAndSuffix(attendee));
                                object.put("job_title", attendee.getJobTitle());
                                object.put("organization_name", attendee.getOrganizationName());
                                object.put("is_linkedin_connection", attendee.isLinkedInConnection());
                                activeCache.add(pos, object);
                                result = object;
                            } catch (JSONException e) {
                                CCLogger.error(TAG, "getItem", "failed to insert display name key", e);
                                result = object;
                            }
                        } else {
                            CCLogger.error(TAG, "getItem", "failed to move to position " + pos + " count=" + getCount());
                        }
                    }
                }

            } else if (this.tracker.isObject(pos)) {
                result = this.tracker.getObjectAt(pos);

            } else if (this.tracker.isPlaceHolder(pos)) {
                result = this.tracker.getPlaceHolderEnumAt(pos);

            } else if (this.tracker.isHeader(pos) && this.getSectionHeaderCount() > val) {
                result = this.getSectionHeaders().get(val);
            }
        }

        return result;

    }

    /*
     * Methods for CursorModel.
     *
     */

    @Override
    public Cursor getMergeCursor() {
        return this.mergeCursor;
    }

    @Override
    public boolean hasCursor() {
        return this.mergeCursor.getCount() > 0;
    }

    @Override
    public boolean isClosed() {
        return !this.hasCursor() || this.mergeCursor.isClosed();
    }

    @Override
    public void closeCursor() {
        if (this.mergeCursor != null) {
            this.mergeCursor.close();
        }

        if (this.offset != null) { offset.value = 0L; }
        if (this.sectionHeaders != null) { sectionHeaders.clear(); }
        if (this.tracker != null) { tracker.clear(); }
        this.activeCache.clear();
        this.setState(Model.ModelState.needsReload);
    }

    @Override
    synchronized public Object cleanDuplicate() throws CloneNotSupportedException {
        // Saving the number of records will allow us to query for the same number of entries.
        // The goal here is to produce the EXACT view.
        this.refetchNumbersOfRecord = this.getRecordCount();

        // Each query is 1000 limit.  If we have loaded only the first page, just force a default query.
        if (this.refetchNumbersOfRecord < 1000L) {
            this.refetchNumbersOfRecord = -1L;
        }

        // Create the clone.
        AttendeeListModel clone = (AttendeeListModel) super.clone();

        // Modify the new instance as if it was just created.
        clone.mergeCursor = new MutableMergeCursor(null);
        clone.searchByCriteria = new SearchByCriteria(this.searchByCriteria);
        clone.setState(Model.ModelState.needsReload);
        clone.tracker = null;
        clone.offset = new Offset();
        clone.sectionHeaders = new ArrayList<String>();
        clone.activeCache = new IndexedQueue(10);
        clone.updateTotalRecords = true;
        clone.attendeeListDisplayMode = 0;

        return clone;
    }

    /**
     * Returns the {@link android.net.Uri} for loading this data set.
     *
     * @return {@link android.net.Uri}
     */
    @Override
    public Uri getContentUri() {
        return getDetailListUri();
    }

    /**
     * Returns the {@link android.net.Uri} for detail list data set.
     *
     * @return {@link android.net.Uri}
     */
    @Override
    public Uri getDetailListUri() {
        return EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "attendees").build();
    }

    /**
     * Returns the properly formatted {@link android.database.Cursor Cursor} to be used to populate your local
     * list.  Bound checking for the maximum number of rows is handled here.
     *
     * @return {@link android.database.Cursor}
     */
    protected Cursor loadLocalData() {
        Cursor cursor;

        // Validate limit.
        if (this.getRecordCount() >= this.getTotalRecords()) {
            CCLogger.warn(TAG, "loadLocalData", "record limit reached");
            cursor = null;

        } else {
            cursor = this.loadDataForQuery();
        }

        return cursor;
    }

    /**
     * Finds the attendee entries for the current search criteria, offset and page size.
     *
     * @return {@link android.database.Cursor}
     */
    protected Cursor loadDataForQuery() {
        // A search asks for 501 rows, one more than the 500 that are shown, so loadWithMore can
        // tell that results exceed 500 (search mode 0).
        long limit = this.isSearching() ? 501L : 1000L;

        // The saved refetch count applies to one query only and is reset here, so later pages go
        // back to the default size.
        if (this.refetchNumbersOfRecord != -1L) {
            limit = this.refetchNumbersOfRecord;
            this.refetchNumbersOfRecord = -1L;
        }

        return findByOrder(this.searchByCriteria, this.getOffset(), limit);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Do not clone while we are changing the offset.
        // Offset increase must be wrapped in the mutex called to add a cursor to the tracker.
        synchronized (this.getPositionTracker().getMutex()) {

            // The shallow clone shares the Offset holder with this model, so advancing it here
            // also moves this model's offset; this is why the change must run inside the tracker
            // mutex.
            AttendeeListModel clone = (AttendeeListModel) super.clone();
            // The offset holder is shared with the clone, so this advances both.
            clone.offset.value += 1000L;

            // The step is undone when it passes the total, so the offset never exceeds the cached
            // record count. With 2500 records and an offset of 2000, the step to 3000 is reverted.
            if (clone.getOffset() > this.getTotalRecords()) {
                CCLogger.warn(TAG, "clone", "offset larger than permitted value");
                clone.offset.value -= 1000L;
            }

            return clone;
        }
    }

    @Override
    protected void initPositionTracker(Cursor cursor) {
        if (cursor == null) {
            return;
        }

        // Now create the tracker for all the elements that are now in the cursor.
        // Block when the PagedListLoader is requesting a tracker to iterate over.
        synchronized (this.getPositionTracker().getMutex()) {
            // Update the section headers.
            List<String> sectionHeaders = this.getSectionHeaders();

            // Add the cursor to the tracker.
            int k = this.getPositionTracker().getDataCount();

            if(DEBUG){
                CCLogger.log(TAG, "initPositionTracker", "k="+k);
            }

            if (DEBUG) {
                CCLogger.log(TAG, "initPositionTracker", "columns=" + Arrays.toString(cursor.getColumnNames()));
            }
            int i = 0;
            int count = cursor.getCount();

            if (DEBUG) { CCLogger.log(TAG, "initPositionTracker", String.format("cursor count=%s (with offset of %s)", count, getOffset())); }

            // A search placeholder is added only before the first data row, so it appears once, at
            // the top of the list.
            if (k == 0 && isSearching() && count > 0 && getSearchMode() != 3) {
                getPositionTracker().addPlaceHolder(getSearchMode());
            }

            if (cursor.moveToFirst()) {
                do {
                    // The 501st row fetched for a search is only used to detect overflow and is
                    // never added to the tracker.
                    if(isSearching() && cursor.getPosition() >= 500){
                        break;
                    }

                    Attendee attendee = SyncObject.newItem(Attendee.class, cursor);

                    // Add the header to the tracker only when needed.
                    String sectionHeader = getSectionHeaderForAttendee(attendee);
                    // A new header is added only when its text first appears, so rows must come
                    // sorted by the same key or the list gets scattered sections. The header's
                    // index is its position in sectionHeaders.
                    if (!sectionHeaders.contains(sectionHeader)) {
                        this.getPositionTracker().addHeader(sectionHeaders.size());
                        sectionHeaders.add(sectionHeader);
                        if (DEBUG) {
                            CCLogger.log(TAG, "initPositionTracker", "added header at position " + sectionHeaders.size());
                        }
                    }

                    // Data entries hold positions in the merged cursor: k rows from earlier pages
                    // plus the index in this cursor.
                    this.getPositionTracker().addData(k + i);
                    i++;
                } while (cursor.moveToNext());
            }
        }

        if (DEBUG) { CCLogger.log(TAG, "initPositionTracker", "final count=" + getCount()); }
    }

    /*
     * Methods for ISectionedModel.
     *
     */

    @Override
    public String getHeaderStringForPosition(int pos) {
        String header = null;
        if (this.tracker != null) {
            int headerPos = this.tracker.getHeaderPositionAt(pos);
            if (headerPos != -1) {
                List<String> sectionHeaders = this.getSectionHeaders();
                if (sectionHeaders.size() > headerPos) {
                    header = sectionHeaders.get(headerPos);
                }
            }
        }
        return header;
    }

    @Override
    public boolean hasMore() {
        boolean hasMore = false;
        // While searching, or in search-only mode with no search, the record count never reaches
        // the total, so that branch alone must not report more pages.
        boolean sectionsMatch = (!isSearching()) && (!(isSearchViewOnly() && !isSearching()));

        if ((this.getState() != Model.ModelState.error &&
                (this.getState() == Model.ModelState.loading || this.getState() == Model.ModelState.needsReload)) ||
                (sectionsMatch && this.getRecordCount() < this.getTotalRecords()) ) {
            // Try load more only if we are not at or beyond total records nor in error state.
            if (this.getOffset() + 1000L < this.getTotalRecords()) {
                hasMore = true;
            }
        }

        return hasMore;
    }

    public void replaceHeader(String regEx, String replacementWord) {
        this.replacementHeaderMap.put(regEx, replacementWord);
    }

    /**
     * Returns the section header for the given attendee according to the current sort order.
     */
    protected String getSectionHeaderForAttendee(Attendee attendee) {
        String header = "";

        switch (Attendee.AttendeeSortOrder.get()) {
            case FNAME:
            case LNAME:
				/* Get the header letter for the name field that's displayed in the list item */
                String name = getOrderedDisplayNameAndSuffix(attendee);
                if (TextUtils.isEmpty(name)) {
                    header = "";
                } else {
                    // The first character is upper-cased with Locale.US so headers do not depend
                    // on the device locale.
                    header = name.substring(0,1).toUpperCase(Locale.US);
                }
                break;
            case STATE:
                if (TextUtils.isEmpty(attendee.getState())) {
                    header = "";
                } else {
                    header = attendee.getState();
                }
                break;
            case COMPANY:
                if (TextUtils.isEmpty(attendee.getOrganizationName())) {
                    header = "";
                } else {
                    header = attendee.getOrganizationName();
                }
                break;
        }

        return getReplacementHeader(header);
    }

    /**
     * Checks whether the given {@link java.lang.String String} matches with the
     * regular expression
     *
     * @return Either the passed in header or a new String with any necessary header characters replaced.
     */
    protected String getReplacementHeader(String header) {
        // The header is trimmed before matching, and the first matching pattern wins. HashMap
        // iteration order is unspecified, so when several patterns match, the result is not fixed.
        header = header.trim();
        for (String regEx : this.replacementHeaderMap.keySet()) {
            if (header.matches(regEx)) {
                header = this.replacementHeaderMap.get(regEx);
                break;
            }
        }

        return header;
    }

    /**
     * Get an attendee at a given position.
     *
     * @param pos  position in list
     * @return {@link com.pelnenix.bearing.client.model.Attendee Attendee}
     *         or null if not Attendee exists at position.
     */
    public Attendee getAttendee(int pos) {
        Attendee attendee = null;
        if (this.tracker != null && this.tracker.size() > pos) {
            int val = this.tracker.get(pos);
            if (this.tracker.isData(pos) && this.mergeCursor != null && getRecordCount() > val) {
                if (this.mergeCursor.moveToPosition(val)) {
                    attendee = SyncObject.newItem(Attendee.class, this.mergeCursor);
                }
            }
        }
        return attendee;
    }

    /**
     * Returns a {@link android.database.Cursor Cursor} representing the entries in the data store matching the given
     * search criteria, supports paging with a given offset and limit
     * and uses the ordering supplied by the {@link com.pelnenix.bearing.client.model.Attendee.AttendeeSortOrder}.
     *
     * @param searchBy  criteria to search by
     * @param offset    offset of where to pull search results
     * @param limit     maximum number of rows to pull back with each search
     * @return {@link android.database.Cursor Cursor}
     */
    public static Cursor findByOrder(SearchByCriteria searchBy, long offset, long limit) {
        StringBuilder outerSelect = new StringBuilder();

        try {
            Attendee.AttendeeSortOrder sortOrder = Attendee.AttendeeSortOrder.get();
            String orderBy = orderBy(sortOrder);

            Uri uri;
            // A limit of 0 or less queries without paging, so every matching row comes back.
            if (limit > 0L) {
                uri = AttendeeContentProvider.getUri("attendees").buildUpon().appendQueryParameter("limit", String.valueOf(limit))
                        .appendQueryParameter("offset", String.valueOf(offset)).build();
            } else {
                uri = AttendeeContentProvider.getUri("attendees");
            }

            return ApplicationDelegate.getContext().getContentResolver().query(uri, AttendeeContentProvider.getProjection(Attendee.COLUMNS),
                    searchBy.getLikeWhereClause(), searchBy.getLikeWhereValues(), orderBy);
        } catch (DatabaseException error) {
            CCLogger.error(TAG, "findByOrder", String.format("Statement = %s - SyncObject encountered error : %s", outerSelect, error.getLocalizedMessage()), error);

            return null;
        }
    }

    /*
     * Private Methods
     */
    protected static String orderBy(Attendee.AttendeeSortOrder sortOrder) {
        StringBuilder builder = new StringBuilder();
        builder.append(getCustomOrder());
        String firstSortField = sortOrder.getPrimarySort();
        if (TextUtils.isEmpty(firstSortField)) {
            // With no primary sort field, the rows sort by sort_index alone, after the custom
            // grouping.
            builder.append(String.format(", %s COLLATE NOCASE ASC", "sort_index"));
        } else {
            String secondarySort = sortOrder.getSecondarySort();
            String tertiarySort = sortOrder.getTertiarySort();
            // Empty or null primary values sort as 'zzzzz', which puts them after real names in
            // case-insensitive order.
            builder.append(String.format(", IFNULL(NULLIF(a.%s, ''), 'zzzzz') COLLATE NOCASE ASC",firstSortField));

            if (!TextUtils.isEmpty(secondarySort)) {
                builder.append(String.format(", a.%s COLLATE NOCASE ASC", secondarySort));
            }

            if (!TextUtils.isEmpty(tertiarySort)) {
                builder.append(String.format(", a.%s COLLATE NOCASE ASC", tertiarySort));
            }
        }

        return builder.toString();
    }
  
    private static String getCustomOrder() {
        // Groups rows by the first character of sort_index: 1 when it is not a letter, 2 when it
        // is a letter or the listed mark, and 3 when it is empty. Symbols and digits come first
        // and blank values last.
        return String.format("CASE " +
              "  WHEN lower(substr(%1$s,1,1)) NOT IN " +
              "     ('','a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z','\u200E') THEN 1 " +
              "  WHEN %1$s<>'' THEN 2 " +
              "  ELSE 3 END", "sort_index");
    }

    /**
     * Returns {@code true} if the item at the given position has neither an organization nor a job title.
     */
    public boolean hasNameOnly(int pos) {
        boolean nameOnly = false;
        Object object = getItem(pos);
        if (object instanceof JSONObject) {
            JSONObject item = (JSONObject) object;
            String organization = item.optString("organization_name");
            String jobTitle = item.optString("job_title");
            if (TextUtils.isEmpty(organization) && TextUtils.isEmpty(jobTitle)) {
                nameOnly = true;
            }
        }
        return nameOnly;
    }

    /**
     * Storage unit for search information.
     */
    public static class SearchByCriteria {
        private static final String[] PRIVATE_FIELDS = {"custom_fields_search_data", "city", "state"};
        private String search;
        List<String> whereConditions;
        String[] whereValues;

        /**
         * Default Constructor.
         */
        public SearchByCriteria() {
            this.init(null);
        }

        /**
         * Internal Constructor.
         *
         * @param search  string to search on
         */
        public SearchByCriteria(String search) {
            this.init(search);
        }

        /**
         * Copy constructor, just copies everything but the where values.
         *
         * @param source  SearchByCriteria instance to copy
         */
        public SearchByCriteria(SearchByCriteria source) {
            // A null source gives an empty, non-searching criteria. whereValues is not copied; it
            // is rebuilt when the clause is next built.
            if (source == null) {
                this.init(null);
            } else {
                this.search = source.search;
                // The condition list is copied so a clone can add conditions without changing the
                // original's list.
                this.whereConditions = new ArrayList<String>(source.whereConditions);
            }
        }

        /**
         * Initializes this
         * {@link com.pelnenix.bearing.client.eventguide.attendees.model.AttendeeListModel.SearchByCriteria}.
         *
         * @param search  string to search by, can be null
         */
        private void init(String search) {
            this.search = search;
            this.whereConditions = new ArrayList<String>();
        }

        /**
         * @return {@code true} if this
         *         {@link com.pelnenix.bearing.client.eventguide.attendees.model.AttendeeListModel.SearchByCriteria}
         *         has searching enabled. {@code false} otherwise.
         */
        public boolean isSearching() {
            return !TextUtils.isEmpty(this.search);
        }

        /**
         * Adds a {@link java.lang.String String} array of
         * names of the columns that represent fields for filtering.
         *
         * @param columnNames  filter columns
         */
        public void addOrCoalescedFields(String[] columnNames) {
            // An empty array adds nothing; a single column falls back to a plain field, since
            // joining needs at least two.
            if (columnNames.length < 1) {
                return;

            } else if (columnNames.length == 1) {
                this.addOrField(columnNames[0]);
                return;
            }

            StringBuilder orCoalescedField = new StringBuilder();
            // Same " OR " prefix rule as addOrField, so coalesced and plain fields can be added in
            // any order.
            if (this.whereConditions.size() > 0) {
                orCoalescedField.append(" OR ");
            }

            orCoalescedField.append("coalesce(");

            // For {"first_name","last_name"} this yields
            // coalesce(coalesce(nullif(a.first_name,''),'') || ' ' ||
            // coalesce(nullif(a.last_name,''),''),''), so a search can match across the joined
            // full name.
            for (int i = 0; i < columnNames.length; ++i) {
                orCoalescedField.append("coalesce(");
                orCoalescedField.append("nullif(a.").append(columnNames[i]).append(",''")
                .append("),''")
                .append(")");

                if (i < columnNames.length - 1) {
                    orCoalescedField.append(" || ' ' || ");
                }
            }

            orCoalescedField.append(",'')");
            this.whereConditions.add(orCoalescedField.toString());
        }

        /**
         * Adds a
         * {@link com.pelnenix.bearing.client.eventguide.attendees.model.AttendeeListModel.SearchByCriteria#addOrField(String, boolean)}
         * with the given {@link java.lang.String fieldName} and {@code true} for the
         * {@link boolean handlePrivateFields} param.
         *
         * @param fieldName  name of the field
         */
        public void addOrField(String fieldName) {
            this.addOrField(fieldName, true);
        }

        /**
         * Adds a {@link java.lang.String String} field name to the
         * {@link java.util.List List} of clauses which are used for searching or
         * filtering data.
         *
         * @param fieldName  name of the field
         * @param handlePrivateFields  {@code true} if private fields should be
         *                             handled. {@code false} otherwise
         */
        public void addOrField(String fieldName, boolean handlePrivateFields) {
            StringBuilder orField = new StringBuilder();
            // Conditions after the first carry their own leading " OR ", so the order of add calls
            // decides which entry has no prefix.
            if (this.whereConditions.size() > 0) {
                orField.append(" OR ");
            }

            // A private field adds two conditions, first on the "c." table and then, through the
            // recursive call with false, on the "a." table; the false flag stops the recursion
            // after one level.
            if (handlePrivateFields && ArrayUtils.contains(PRIVATE_FIELDS, fieldName)) {
                orField.append("c." + fieldName);
                this.whereConditions.add(orField.toString());

                // Perform the same OR on the attendee table
                this.addOrField(fieldName, false);
                return;
            } else {
                orField.append("a." + fieldName);
            }

            this.whereConditions.add(orField.toString());
        }

        /**
         * Builds the where clause from the collected conditions and fills the
         * matching where values.
         *
         * @return {@link java.lang.String String}
         */
        public String getLikeWhereClause() {
            // Clause and values are built together: whereValues is rebuilt on every call, so
            // getLikeWhereValues only matches after this has run. With no conditions only the
            // visibility filter is emitted and whereValues is an empty array.
            StringBuilder whereClause = new StringBuilder();
            this.whereValues = new String[this.whereConditions.size()];

            if (!this.whereConditions.isEmpty()) {
                whereClause.append("(");

                for (int i = 0; i < this.whereConditions.size(); ++i) {
                    String whereCondition = this.whereConditions.get(i);
                    whereClause.append(whereCondition);
                    whereClause.append(DatabaseQueryHelper.getBoundedLikeStatement());

                    // Every condition binds the same search text, so the value count always equals
                    // the number of conditions appended above.
                    this.whereValues[i] = DatabaseQueryHelper.getBoundedLikeValue(this.search);
                }

                whereClause.append(") AND ");
            }
            whereClause.append(
                  String.format("(%1$s = '1' or %1$s = 't' or %1$s = 'true')",
                                "visible_on_attendee_list"));

            return whereClause.toString();
        }

        /**
         * Returns a {@link java.lang.String String} array with the values to
         * be used in the query for the {@link android.database.Cursor Cursor}.
         *
         * @return a {@link java.lang.String String} array
         */
        public String[] getLikeWhereValues() {
            return this.whereValues;
        }
    }

    class Offset {
        public long value;
    }
}
