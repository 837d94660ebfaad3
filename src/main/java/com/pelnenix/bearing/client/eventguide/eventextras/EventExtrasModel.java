/*
 * Builds the flat JSONArray behind the Event Extras sectioned list, where plain String entries are
 * section headers and JSONObject entries are rows carrying a title, an icon and an "nxurl".
 * loadWithMore rebuilds the array from launch items, feature flags and the active event, choosing
 * the order and headers from the "side_nav" feature and the tablet flag, then calls didFinishLoad.
 * initEventGuide also fills a map from oid to LaunchItem, so callers can get the item behind a
 * row. initActivityFeedState must run before initEventExtras, because the activity feed row in the
 * extras depends on the flag it sets.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchButtonDataSource;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The model that contains the data to populate the Event Extras menu in the Event Guide.
 */
public class EventExtrasModel extends Model<JSONArray> implements ISectionedModel {
    private static final String TAG = EventExtrasModel.class.getSimpleName();

    /**
     * Drives both the layout in loadWithMore and showHomeButton, which returns true only on
     * phones.
     */
    private boolean isTablet = false;
    /**
     * Stays null when the constructor gets a null context; the title getters then fall back to
     * fixed English text.
     */
    private Resources resources;

    private String eventGuideSection;
    /**
     * Header text for the extras section; its label is picked once at construction from the
     * "side_nav" feature.
     */
    private String eventExtrasSection;

    /**
     * Mixes String headers and JSONObject rows; null until restored from saved data or first
     * built.
     */
    private JSONArray data;
    Event event;
    /**
     * Keyed by LaunchItem oid and refilled on every initEventGuide call, so it only holds items
     * from the latest build.
     */
    private Map<String, LaunchItem> launchItemMap = new ConcurrentHashMap<String, LaunchItem>();
    /**
     * Set by initActivityFeedState; while true, isActivityFeedInMyItems is false and the extras
     * get no activity feed row.
     */
    private boolean isActivityFeedInEventGuide = false;

    /**
     *
     * @param isTablet whether the event extras is on a tablet device
     * @param savedData the saved data to initialize this model with
     */
    public EventExtrasModel(Context context, boolean isTablet, final JSONArray savedData) {
        this.isTablet = isTablet;

        // With a null context, resources and both section titles stay null.
        if(context != null) {
            resources = context.getResources();

            eventGuideSection = resources.getString(R.string.side_nav_event_guide);

            if(ApplicationSettings.isFeatureEnabled("side_nav")){
                eventExtrasSection = resources.getString(R.string.side_nav_my_items_title);
            } else{
                eventExtrasSection = resources.getString(R.string.cc_event_extras);
            }
        }

        // Marking restored data as loaded makes a later loadWithMore(false) return early instead
        // of rebuilding.
        if (savedData != null) {
            data = savedData;
            setState(Model.ModelState.loaded); // need this so we don't reload
        }

        // While this is null, loadWithMore does nothing.
        event = ActiveEventHelper.getActiveEvent(context);
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public JSONObject getHomeButtonItem() {
        return buildListItem(resources.getString(R.string.side_nav_home),
                R.drawable.house_icon, "nx://home");
    }

    public JSONArray getData() {
        return data;
    }

    @Override
    public int getCount() {
        // Headers count as items, so a guide header plus 3 launch items gives 4.
        return data != null ? data.length() : 0;
    }

    @Override
    public Object getItem(int position) {
        Object result = null;

        if (data != null) {
            try {
                // Gives a String header or a JSONObject row; an index out of range is logged and
                // yields null.
                result = data.get(position);
            } catch (JSONException e) {
                CCLogger.error(getClass(), "getData", "encountered exception "+e.getMessage());
            }
        }

        return result;
    }

    @Override
    public void loadWithMore(boolean more) {
        // Skips a rebuild when data is already loaded and more is false, and always when there is
        // no event; for example, restored data with loadWithMore(true) is still rebuilt.
        if ((!more && getState() == Model.ModelState.loaded) || (event == null)) {
            return;
        }

        // A new array makes a reload replace the old entries rather than append to them.
        data = new JSONArray();
        if(ApplicationSettings.isFeatureEnabled("side_nav")){

            // The "home_header" string is a String entry, so getHeaderStringForPosition reports it
            // as a header.
            if (showHomeButton()) {
                initHomeButton();
            }

            // Must come before initEventExtras, whose activity feed row reads the flag set here.
            initActivityFeedState();

            OpenedEvent oe = new OpenedEvent();

            if (oe.isMyStuffEnabled()) {
                initEventExtras(true);
            }

            initEventGuide();

        } else {
            // Without side nav, phones list only the extras, with no header; tablets show the
            // guide first and the extras under a header, so the activity feed state applies there.
            if (isTablet) {
                initEventGuide();
                initActivityFeedState();
            }

            OpenedEvent oe = new OpenedEvent();

            if (oe.isMyStuffEnabled()) {
                initEventExtras(isTablet);
            }
        }
        // Signals completion only after every entry has been added.
        didFinishLoad();
    }

    private void initActivityFeedState() {
        // Any badgeable launch item sets the flag; with none, or an empty list, it is reset to
        // false.
        LaunchButtonDataSource launchbuttonDataSource = new LaunchButtonDataSource();
        final List<?> launchItems = launchbuttonDataSource.getLaunchItems();
        boolean activityFeedInEventGuide = false;

        for (Object object : launchItems) {
            if(object instanceof LaunchItem) {
                LaunchItem item = (LaunchItem) object;
                if(item.isBadgeable()) {
                    activityFeedInEventGuide = true;
                }
            }
        }

        setIsActivityFeedInEventGuide(activityFeedInEventGuide);
    }

    private void initHomeButton() {
        data.put("home_header");
    }

    private void initEventGuide() {
        LaunchButtonDataSource launchbuttonDataSource = new LaunchButtonDataSource();
        final List<?> launchItems = launchbuttonDataSource.getLaunchItems();
        // Cleared first so that oids from a previous build no longer resolve.
        launchItemMap.clear();
        //only add header if there are event guided items to show
        if(launchItems.size() > 0){
            data.put(eventGuideSection);
        }

        for (Object object : launchItems) {
            if(object instanceof LaunchItem) {
                LaunchItem item = (LaunchItem) object;
                launchItemMap.put(item.getOid(), item);
                JSONObject jsonItem = buildListItem(item);
                data.put(jsonItem);
            }
        }
    }

    /**
     * Rows are added in a fixed order: lead scanning, the guide link (no side nav), activity feed,
     * schedule, messages, contacts, notes, then my badge.
     */
    private void initEventExtras(boolean showHeader) {
        if(showHeader){
            data.put(this.eventExtrasSection);
        }

        CompassUriBuilder builder;

        //Verify if lead retrieval feature is enabled
        if (ApplicationSettings.isFeatureEnabled("lead_retrieval")
                && null != event
                && event.featureEnabled(Event.Feature.LEAD_SCANNING)
                && User.getInstance().isLeadGathererForSelectedEvent()) {
            builder = new CompassUriBuilder();
            builder.encodedPath("nx://leadsList");
            data.put(buildListItem(getLeadScanningTitle(), R.drawable.leadretrieval, builder.toString()));
        }

        if(!ApplicationSettings.isFeatureEnabled("side_nav")){
            data.put(buildListItem(this.resources.getString(R.string.side_nav_event_guide),
                    R.drawable.ic_extra_eventguide, "nx://home"));
        }

        initActivityFeedItem();

        builder = new CompassUriBuilder();
        builder.encodedPath("nx://mySchedule");
        data.put(buildListItem(getMyScheduleTitle(), R.drawable.myschedule, builder.toString()));

        // event is not null here, since loadWithMore returns early without one and is the only
        // caller.
        if (event.featureEnabled(Event.Feature.MESSAGING)) {
            builder = new CompassUriBuilder();
            builder.encodedPath("nx://inbox");
            data.put(buildListItem(getMyMessagesTitle(), R.drawable.mymessages, builder.toString()));
        }

        builder = new CompassUriBuilder();
        builder.encodedPath("nx://contacts");
        // Contacts rows carry a list title and select the accepted contacts list through query
        // parameters.
        builder.appendQueryParameter("listName", this.resources.getString(R.string.side_nav_my_items_my_contacts));
        builder.appendQueryParameter("contactsList", "acceptedContacts");
        data.put(buildListItem(getMyContactsTitle(), R.drawable.mycontacts, builder.toString()));

        builder = new CompassUriBuilder();
        builder.encodedPath("nx://notes");
        builder.appendQueryParameter("listName", this.resources.getString(R.string.side_nav_my_items_my_notes));
        data.put(buildListItem(getMyNotesTitle(), R.drawable.mynotes, builder.toString()));

        //add my badge if lead gather enabled & not side_nav
         if (ApplicationSettings.isFeatureEnabled("lead_retrieval")
                 && null != event
                 && event.featureEnabled(Event.Feature.LEAD_SCANNING)
                 && !ApplicationSettings.isFeatureEnabled("side_nav")){

            builder = new CompassUriBuilder();
            builder.encodedPath("nx://myBadge");
            builder.appendQueryParameter("listName", this.resources.getString(R.string.settings_menu_my_badge));
            data.put(buildListItem(this.resources.getString(R.string.settings_menu_my_badge), R.drawable.ic_extra_mybadge,
                    builder.toString()));
        }
    }

    private void initActivityFeedItem(){
        // The row is added only when the feed is not already in the guide and is not the event's
        // default home.
        if(isActivityFeedInMyItems()){
            CompassUriBuilder builder = new CompassUriBuilder();
            builder.encodedPath("nx://eventCompass");
            data.put(buildListItem(getActivityFeedTitle(), R.drawable.activityfeed, builder.toString()));
        }
    }

    @Override
    public boolean isEmpty() {
        // Headers count, so an array holding only a header is not empty.
        return (data == null || data.length() == 0);
    }

    @Override
    public String getHeaderStringForPosition(int position) {
        // Only String entries are headers; row positions give null.
        Object item = this.getItem(position);
        String out = null;
        if(item instanceof String) {
            out = (String) item;
        }
        return out;
    }

    /**
     * Whether the home TextView button should be shown.
     * @return true if the button should be shown
     */
    public boolean showHomeButton() {
        return !isTablet;
    }

    /**
     * Returns an object formatted for an event guide list from a LaunchItem.
     * @param item the item to parse
     * @return JSON object parsed in
     */
    JSONObject buildListItem(LaunchItem item) {
        // Rows from launch items carry oid, title, image_name and launch_item=true, which
        // EventExtrasTabletAdapter reads to pick a themed icon.
        JSONObject jsonItem = new JSONObject();

        try {
            jsonItem.put("oid", item.getOid());
            jsonItem.put("title", item.getDisplayName());
            jsonItem.put("image_name", item.getIconName());
            jsonItem.put("launch_item", true);

            CompassUriBuilder builder = new CompassUriBuilder();
            // With a null URL the builder gets no path.
            if(item.getUrl() != null) {
                builder.encodedPath(item.getUrl());
            }

            jsonItem.put("nxurl", builder);
        } catch (JSONException e) {
            CCLogger.error(this.getClass().getSimpleName() + ":getData encountered exception "+e.getMessage());
        }

        return jsonItem;
    }

    /**
     * Static rows carry title and res_id, plus nxurl only when the given URL is not null or empty;
     * they never set launch_item.
     */
    public static JSONObject buildListItem(String title, int resId, String nxurl) {
        JSONObject jsonItem = new JSONObject();

        try {
            jsonItem.put("title", title);
            jsonItem.put("res_id", resId);
            if (!TextUtils.isEmpty(nxurl)) {
                CompassUriBuilder builder = new CompassUriBuilder();
                builder.encodedPath(nxurl);
                jsonItem.put("nxurl", builder.toString());
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "buildListItem", "encountered exception "+e.getMessage());
        }

        return jsonItem;
    }

    /**
     * Each title getter reads a string resource, or uses fixed English text when resources is
     * null.
     */
    private String getLeadScanningTitle() {
        return resources != null ? resources.getString(R.string.side_nav_my_items_lead_scanning) : "Lead Scanning";
    }

    private String getMyScheduleTitle() {
        return resources != null ? resources.getString(R.string.side_nav_my_items_my_schedule) : "My Schedule";
    }

    private String getMyMessagesTitle() {
        return resources != null ? resources.getString(R.string.side_nav_my_items_my_messages) : "My Messages";
    }

    private String getMyContactsTitle() {
        return resources != null ? resources.getString(R.string.side_nav_my_items_my_contacts) : "My Contacts";
    }

    private String getMyNotesTitle() {
        return resources != null ? resources.getString(R.string.side_nav_my_items_my_notes) : "My Notes";
    }

    private String getActivityFeedTitle() {
        return resources != null ? resources.getString(R.string.side_nav_my_items_activity_feed) : "Activity Feed";
    }

    /**
     * Returns null for an unknown oid or before initEventGuide has run.
     */
    public LaunchItem getLaunchItem(String oid) {
        return launchItemMap.get(oid);
    }

    public boolean getIsActivityFeedInEventGuide() {
        return isActivityFeedInEventGuide;
    }

    void setIsActivityFeedInEventGuide(boolean isActivityFeedInEventGuide) {
        this.isActivityFeedInEventGuide = isActivityFeedInEventGuide;
    }

    public boolean isActivityFeedInMyItems(){
        // Reads the default home from a new OpenedEvent on every call.
        OpenedEvent openedEvent = new OpenedEvent();
        return (!getIsActivityFeedInEventGuide()
                && !"activity_feed".equals(openedEvent.getDefaultHome()));
    }

}
