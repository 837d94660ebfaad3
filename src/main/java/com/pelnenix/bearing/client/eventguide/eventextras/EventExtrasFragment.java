/*
 * Shows the event-extras list for the active event, with a phone-only header that holds the
 * event's name and icon and the signed-in user's name and icon. onCreate only parses saved list
 * JSON. onStart fills the header, registers one local broadcast receiver and one content observer
 * on the event's tables, then starts the data-source setup, where setupDataSource builds the model
 * and a tablet, phone or grouped phone adapter. Broadcasts and table changes reload the model or
 * refresh badges through the adapter in callback. onStop undoes the registrations, and taps on
 * rows open their "nxurl" through DrawerNavigationHelper.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.widget.KeyboardHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.LoadableImageView;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventExtrasFragment extends ABaseListViewFragment {

    private static final String TAG = EventExtrasFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_EXTRAS;
    /**
     * Created lazily by getBitmapHandler and shared by the header's user icon and the list
     * adapters.
     */
    private BitmapHandlerFactory bitmapHandlerFactory;
    /**
     * The adapter built in setupDataSource; the tablet adapter is also assigned here, so it is a
     * subtype of EventExtrasAdapter. onStop sets it to null, and every badge update first checks
     * it, so late broadcasts or table changes after a stop do nothing to the badges.
     */
    private EventExtrasAdapter callback;
    /**
     * Built once and kept across stops, so each onStart registers the same instance again.
     */
    BroadcastReceiver receiver;
    /**
     * A new observer is made on each onStart and registered on several URIs; onChange tells them
     * apart by comparing the URI it receives.
     */
    private ContentObserver contentObserver;
    /**
     * List JSON parsed from saved state and handed to the model constructor; it stays null when
     * nothing was saved or parsing failed.
     */
    private JSONArray savedModelData;

    protected EventExtrasModel model;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The model is not built here; only savedModelData is prepared so that setupDataSource can
        // hand it to the new model later.
        super.onCreate(savedInstanceState);
        initModel(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both header methods need getView() and do nothing on a tablet.
        initHeader();
        displayUserInfo();
        this.initBroadcastReceiver();

        // If there are ever changes to the events, contacts, launch-items (tablet only), group-restrictions,
        // or invitations tables, let's reload and refresh the list.
        contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                // The active event is read again on each change, so the URIs compared below belong
                // to the current event and changes for any other event match no branch.
                Event event = ActiveEventHelper.getActiveEvent(getActivity());

                if (uri != null && event != null) {
                    if (uri.equals(AppContentProvider.getEventUri(event))) {
                        // New events have been added, the selected event might have changed.  Reset the model
                        // with the newly set selected event.
                        model.setEvent(event);
                        model.loadWithMore(true);

                    } else if (uri.equals(EventContentProvider.buildEntityUri(event, "contacts").build())) {
                        if (callback != null) {
                            callback.updateContactsBadgeView();
                        }
                    } else if (uri.equals(EventContentProvider.buildEntityUri(event, "launch-items").build())
                            || uri.equals(EventContentProvider.buildEntityUri(event, "group-restrictions").build())) {
                        // Launch items and group restrictions change which rows appear, so the
                        // whole list is reloaded.
                        model.loadWithMore(true);

                    } else if (uri.equals(EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build())
                            || uri.equals(EventContentProvider.buildListUri(event, "invitations").build())) {

                        if (callback != null) {
                            callback.updateInvitationsBadgeView();
                        }
                    }
                }
            }
        };

        // Registration only happens when an active event exists. With notifyForDescendants false,
        // each registration fires for its exact URI or an ancestor of it, not for child URIs.
        // Launch items are watched only on a tablet, so on a phone that branch of onChange is
        // never reached.
        Event event = ActiveEventHelper.getActiveEvent(getActivity());
        if (event != null) {
            if (ApplicationDelegate.isTablet()) {
                Uri launchItemsUri = EventContentProvider.buildEntityUri(event, "launch-items").build();
                getActivity().getContentResolver().registerContentObserver(launchItemsUri, false, contentObserver);
            }

            Uri eventsUri = AppContentProvider.getEventUri(event);
            getActivity().getContentResolver().registerContentObserver(eventsUri, false, contentObserver);

            Uri contactsUri = EventContentProvider.buildEntityUri(event, "contacts").build();
            getActivity().getContentResolver().registerContentObserver(contactsUri, false, contentObserver);

            Uri groupRestrictions = EventContentProvider.buildEntityUri(event, "group-restrictions").build();
            getActivity().getContentResolver().registerContentObserver(groupRestrictions, false, contentObserver);

            Uri invitationsUri = EventContentProvider.buildListUri(event, "invitations").build();
            getActivity().getContentResolver().registerContentObserver(invitationsUri, false, contentObserver);

            Uri scheduleItemInviteesUri = EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build();
            getActivity().getContentResolver().registerContentObserver(scheduleItemInviteesUri, false, contentObserver);
        }

        // Runs last, after the observers and receiver that reload the model are in place.
        setupDataSourceWithParameters();
    }

    @Override
    public void onStop() {
        // Mirrors onStart: the receiver, the notification observer and the content observer are
        // all removed here.
        super.onStop();

        // Unregister the Local Broadcast Receiver
        if (receiver != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            manager.unregisterReceiver(receiver);
        }

        if (callback != null) {
            // Unregistered before the reference is dropped, so the notification code keeps no
            // stale adapter.
            Notification.unregisterStateChangeObserver(callback);
            callback = null;
        }

        // One call removes the observer from every URI it was registered on.
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (DEBUG) { CCLogger.log(TAG, "onListItemClick:"); }

        Object listItem = getListAdapter().getItem(position);
        if (listItem instanceof JSONObject) {
            JSONObject item = (JSONObject) listItem;

            boolean isTablet = ApplicationDelegate.isTablet();

            // Only JSON rows carrying an "nxurl" are acted on; a JSON row without one is ignored
            // silently.
            if (item.has("nxurl")) {
                String url = item.optString("nxurl");
                if(url != null){
                    String context = TrackedParameterContext.ACTION_CONTEXT_EVENT_EXTRAS.toString();
                    String oid = item.optString("oid");

                    // Items with no "oid" open straight away. Items with an oid first have their
                    // model looked up by oid off the main thread, through the activity of the
                    // click. An id of 0 or less means the model is gone, and the user sees an
                    // "expired" toast instead of navigation; neither happens once the fragment
                    // has left its activity.
                    if(TextUtils.isEmpty(oid)){
                        DrawerNavigationHelper.open(url, getActivity(), null);
                    } else {
                        // The activity is captured at click time and used for the lookup even if
                        // the fragment detaches before it finishes.
                        final Activity activity = getActivity();
                        new AsyncTask<Void, Void, Integer>() {
                            String nxUrl;
                            String itemOid;
                            // An anonymous AsyncTask can't declare a constructor, so init stores
                            // the oid and URL and returns the task itself so that execute can be
                            // chained.
                            public AsyncTask<Void, Void, Integer> init(String modelId, String nxUrl){
                                this.itemOid = modelId;
                                this.nxUrl = nxUrl;
                                return this;
                            }
                            @Override
                            protected Integer doInBackground(Void... params) {
                                // A null oid is treated the same as a model that was not found.
                                if(itemOid == null){
                                    return 0;
                                }
                                // Looks up the row id of the model with this oid in the app's
                                // models table, off the main thread.
                                return ContentProviderLookup.fromAppContentProvider(activity)
                                    .getIdByOidFromUri(AppContentProvider.getModelsUri(), itemOid);
                            }

                            @Override
                            protected void onPostExecute(Integer result) {
                                // For example, a lookup result of 42 opens the URL, while 0 shows
                                // the expired toast.
                                if(result > 0){
                                    DrawerNavigationHelper.open(nxUrl, getActivity(), null);
                                } else if (getContext() != null) {
                                    Toast.makeText(getContext(), R.string.cc_item_expired, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }.init(oid, url).execute();
                    }

                }

                // The keyboard is dismissed at once for every nxurl click, even while an oid
                // lookup is still running.
                KeyboardHelper.dismissKeyboard(getActivity());

                DrawerNavigationHelper.NavigationDrawerCallbacks controller = null;
                // The drawer can only be closed when the hosting activity implements the drawer
                // callbacks.
                if (getActivity() instanceof DrawerNavigationHelper.NavigationDrawerCallbacks) {
                    controller = (DrawerNavigationHelper.NavigationDrawerCallbacks) getActivity();
                }

                // Some listItems on the Event Extras screen keep the drawer open, such as the badge item.
                // For those specific items, don't call closeDrawer.  Otherwise, always close it.
                if (!isTablet && url != null && !url.startsWith("nx://myBadge")
                        && controller != null) {
                    controller.closeDrawer();
                }
            }
        } else {
            // Rows of any other type, such as section headers, are only logged.
            CCLogger.warn(TAG, "onListItemClick", "Click not handled - list item = " + listItem + " was not of the expected type.");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty model is saved; the key must match the one initModel reads, and the
        // JSON is stored as a string.
        if (model != null && !model.isEmpty()) {
            JSONArray data = model.getData();
            outState.putString("catchedModelData", !(data instanceof JSONArray) ? data.toString() : JSONArrayInstrumentation.toString(data));
        }
    }

    public void initHeader()  {
        // Phone only, and only once a view exists and an event is selected; the title comes from
        // the "name" field of the selected event's JSON.
        if( getView() != null && !ApplicationDelegate.isTablet()) {
            if (Event.getSelectedEvent() != null) {
                TextView eventNameField = (TextView) getView().findViewById(R.id.cc_my_account_header_title);
                JSONObject selectedEventJSON = Event.getSelectedEventJSON();
                eventNameField.setText(selectedEventJSON.optString("name"));

                Event event = Event.getSelectedEvent();
                if (event != null) {
                    ILoadable loadable = event.getEventIcon();
                    ImageView accountIcon = (ImageView) getView().findViewById(R.id.cc_my_account_icon_async);
                    // Glide loads the event icon's asset URL straight into the header image view.
                    Glide.with(getActivity())
                        .load(loadable.getAssetUrl())
                        .into(accountIcon);
                }
            }
        }
    }

    public void displayUserInfo(){
        // Runs on each start and again when the user-updated broadcast arrives, so the container
        // follows sign-in changes.
        if( getView() != null && !ApplicationDelegate.isTablet()) {
            if (Event.getSelectedEvent() != null) {
                LinearLayout container = (LinearLayout) getView().findViewById(R.id.cc_event_extras_user_info_container);
                // A signed-out user hides the whole user info block; a signed-in user gets name
                // and icon filled in.
                if (!AuthenticationHelper.isAuthenticated()) {
                     if(container!=null){
                         container.setVisibility(View.GONE);
                     } 
                } else {
                    if(container != null){
                        container.setVisibility(View.VISIBLE);
                        TextView userNameField = (TextView) getView().findViewById(R.id.cc_user_name);
                        LoadableImageView imageView = (LoadableImageView) getView().findViewById(R.id.cc_user_icon_async);
                        if (userNameField != null && imageView != null) {
                            userNameField.setText(User.getInstance().displayName());
                            userNameField.setVisibility(View.VISIBLE);
                    
                            ILoadable loadable = User.getInstance().getUserIcon();
                            // A user without an icon has the image view hidden rather than showing
                            // the placeholder.
                            if(loadable != null) {
                                imageView.setBitmapHandler(getBitmapHandler());
                                imageView.setLoadable(loadable);
                                imageView.setVisibility(View.VISIBLE);
                            } else {
                                imageView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
             }
        }
    }

    ListBitmapHandler getBitmapHandler() {
        // The factory is created on first use with a default drawable, presumably shown when an
        // image can't be loaded; later calls reuse the same factory.
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
            bitmapHandlerFactory.setDefaultLoadable(com.pelnenix.bearing.R.drawable.ic_default);
        }

        return bitmapHandlerFactory.getListBitmapHandler();
    }

    protected void initModel(Bundle savedInBundle) {
        // Reads the same key that onSaveInstanceState writes; a missing key or a parse failure
        // leaves savedModelData null, so the model starts without saved data.
        if(savedInBundle != null && savedInBundle.containsKey("catchedModelData")) {
            String modelData = savedInBundle.getString("catchedModelData");
            try {
                savedModelData = JSONArrayInstrumentation.init(modelData);
            } catch (JSONException e) {
                //this should not occur
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // ABaseListViewFragment Specific Methods

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_event_extras;
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        if (DEBUG) { CCLogger.log(TAG, "setupDataSource:"); }

        // Three setups follow: on a tablet, a sectioned adapter wraps the tablet adapter; on a
        // phone, the flat adapter is used; on a phone with "side_nav" enabled, the flat adapter is
        // also shown through expandable groups. For example, a phone with side_nav on gives
        // expandable true and an EventExtrasExpandableModel, while a tablet always gives
        // expandable false.
        boolean isTablet = ApplicationDelegate.isTablet();
        // On a phone with the side nav, the list's sections are expandable groups.
        boolean expandable = !isTablet && ApplicationSettings.isFeatureEnabled("side_nav");

        model = expandable ? new EventExtrasExpandableModel(getActivity(), true, savedModelData)
                : new EventExtrasModel(getActivity(), isTablet, savedModelData);

        // The binder fills the async image view from the row's "image_name" and "res_id" fields;
        // the cast requires the fragment's resources to be a ResourceProxy, and any other type
        // throws ClassCastException.
        EventExtrasBinder binder = new EventExtrasBinder(R.id.list_item_async_image, "image_name", "res_id", (ResourceProxy) getResources());
        binder.setUsingLaunchItems(true);
        ListAdapter adapter;
        ExpandableListView groups = null;
        if (isTablet) {
            EventExtrasTabletAdapter jsonAdapter = new EventExtrasTabletAdapter(getActivity(), null, new String[] { "title" },
                    new int[] { R.id.list_item_title }, binder);

            // The sectioned adapter draws the model's rows under section headers made from the
            // header layout.
            SectionedListDataSourceAdapter sectionedAdapter = new SectionedListDataSourceAdapter(getActivity(), jsonAdapter, model,
                    R.layout.list_item_event_extras_header, R.id.list_header_title);
            jsonAdapter.setBitmapHandler(getBitmapHandler());

            callback = jsonAdapter;
            sectionedAdapter.setNotifyDataSetChanged(true);
            adapter = sectionedAdapter;
        } else {
            EventExtrasAdapter jsonAdapter = new EventExtrasAdapter(getActivity(), model, R.layout.list_item_event_extras,
                    new String[] { "title" }, new int[] { R.id.list_item_title }, binder);

            callback = jsonAdapter;
            jsonAdapter.setBitmapHandler(getBitmapHandler());

            adapter = jsonAdapter;
            if (expandable) {
                // The grouped adapter wraps the same flat adapter and model, so both views show
                // the same rows.
                groups = showGroups(new EventExtrasExpandableAdapter(getActivity(), jsonAdapter, (EventExtrasExpandableModel) model));
            }
        }

        // The flat adapter is set even when the groups are shown, because child clicks resolve
        // their rows through getListAdapter.
        setListAdapter(adapter);
        // Both branches assign callback, so this block runs on every setup: the adapter is
        // registered for notification state changes, then the list loads and all four badges are
        // filled.
        if (callback != null) {
            Notification.registerStateChangeObserver(callback);
            model.loadWithMore(true);
            callback.updateContactsBadgeView();
            callback.updateNotificationsBadgeView();
            callback.updateMessagesBadgeView();
            callback.updateInvitationsBadgeView();
        }
        if (groups != null) {
            // Runs after the adapter is set so that the group count and titles are available.
            expandGroupsFromPreferences(groups);
        }

        if (!hasConfigurationChanged()) {
            if (DEBUG) { CCLogger.log(TAG, "setupDataSource", String.format("Device has not been rotated. Logging analytics.")); }
        } else {
            if (DEBUG) { CCLogger.log(TAG, "setupDataSource", String.format("Device has been rotated. Skipping analytics.")); }
        }
    }

    /**
     * Shows the groups in place of the flat list, which keeps the flat adapter: a child's id is
     * its position there, so a tapped child opens as onListItemClick opens that row. Group 0, the
     * home row, opens nx://home.
     */
    private ExpandableListView showGroups(final EventExtrasExpandableAdapter groupsAdapter) {
        // Requires getView() to be non-null, which holds once setupDataSource runs with its layout
        // inflated.
        ExpandableListView groups = (ExpandableListView) getView().findViewById(R.id.event_extras_groups);
        // The flat list is only hidden; it stays the adapter that clicks are resolved through.
        getListView().setVisibility(View.GONE);
        groups.setVisibility(View.VISIBLE);
        groups.setAdapter(groupsAdapter);
        groups.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The child id is the row's position in the flat adapter; for example, id 7
                // handles flat row 7. Returning true marks the click as handled.
                onListItemClick(getListView(), v, (int) id, id);
                return true;
            }
        });
        groups.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Only group 0, and only when the model shows a home button, is treated as the
                // home row; every other group returns false so the default expand and collapse
                // still happen.
                if (groupPosition == 0 && model.showHomeButton()) {
                    DrawerNavigationHelper.open(model.getHomeButtonItem().optString("nxurl"), getActivity(), null);
                    return true;
                }
                return false;
            }
        });
        return groups;
    }

    /**
     * Expands My Items and Event Guide unless the user collapsed them for this event.
     */
    private void expandGroupsFromPreferences(ExpandableListView groups) {
        String myItems = getString(com.pelnenix.bearing.R.string.side_nav_my_items_title);
        String eventGuide = getString(com.pelnenix.bearing.R.string.side_nav_event_guide);
        for (int i = 0; i < groups.getExpandableListAdapter().getGroupCount(); i++) {
            Object title = groups.getExpandableListAdapter().getGroup(i);
            // Groups are matched by their title text. A group titled with the My Items string
            // reads "isMyItemsExpanded"; any group with a title other than the two known ones gets
            // no key and is always collapsed.
            String key = myItems.equals(title) ? "isMyItemsExpanded" : eventGuide.equals(title) ? "isEventGuideExpanded" : null;
            // The preference is stored per selected event and defaults to true, so a group opens
            // unless the user has collapsed it for this event.
            if (key != null && PreferencesHelper.getBooleanPreferenceForEvent(Event.getSelectedEventOid(), key, true)) {
                groups.expandGroup(i);
            } else {
                groups.collapseGroup(i);
            }
        }
    }

    /**
     * Set up the BroadcastReceiver to receive information about changes to
     * user and badge values.
     */
    private void initBroadcastReceiver() {
        // The receiver is made once; later starts register the same instance again after onStop
        // has unregistered it.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (DEBUG) { CCLogger.log(TAG, "initBroadcastReceiver", String.format("BroadcastReceiver.onReceive: context = %s, intent = %s", context, intent)); }
                    String action = intent.getAction();

                    if ("com.pelnenix.userUpdated".equals(action)) {
                        // A user update refreshes the header, reloads the list, whose rows may
                        // depend on the user, and refreshes the invitations badge.
                        displayUserInfo();
                        model.loadWithMore(true);
                        if (callback != null) {
                            callback.updateInvitationsBadgeView();
                        }
                    } else if ("com.pelnenix.unreadMessages".equals(action)) {
                        // An unread-messages broadcast only refreshes the messages badge.
                        if (callback != null) {
                            callback.updateMessagesBadgeView();
                        }
                    }
                }
            };
        }

        // The filter is rebuilt on every registration and covers exactly the two actions handled
        // in onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.userUpdated");
        filter.addAction("com.pelnenix.unreadMessages");

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        if (manager != null) {
            manager.registerReceiver(receiver, filter);
        }
    }
}
