/*
 * Shows the active event's schedule as a list split into date sections, with a day spinner that
 * filters it. Subclasses supply the URIs, loader ids, sort order and empty-view mode. Loading
 * happens in two stages. loadSpinner drives the date loader, whose DateSpinnerLoaderCallbacks fill
 * the spinner and pick a day. The spinner's selection listener then calls loadList, and the list
 * cursor arrives in onLoadFinished, which hands it to the sectioned adapter wrapping
 * ScheduleRecyclerAdapter. A content observer registered in onStart and a local broadcast receiver
 * registered in onAttach both call loadSpinner(true), so the whole chain runs again. The chosen
 * day position and the sectioned adapter's state are kept across recreation in the saved-instance
 * bundle.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleAddController;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleUpdateStatus;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.DateSpinnerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleSpinnerStatement;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.EntityPolicyHelper;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.view.SectionParcelable;
import com.pelnenix.bearing.client.view.SimpleSectionedRecyclerViewAdapter;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.BaseDrawerActivity;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.DividerItemDecoration;
import com.pelnenix.view.EmptyScheduleRecyclerView;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import mobile.appr0Xok3vFUX.R;

public abstract class BaseScheduleFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>{
    // Debug flag
    public static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;
    @SuppressWarnings("unused")
    private static final String TAG = BaseScheduleFragment.class.getSimpleName();

    /**
     * Bundle key for selectedDaySpinnerPosition; it is written only when a day has been chosen.
     */
    private static final String CURRENT_DATE_SELECTION = "CURRENT_DATE_SELECTION";
    /**
     * Bundle key for the sectioned adapter's state snapshot.
     */
    private static final String SECTION_PARCELABLE = "sectionParcelable";

    protected Spinner daySpinner;
    protected DateSpinnerAdapter dateSpinnerAdapter;
    protected ScheduleRecyclerAdapter adapter;
    protected SimpleSectionedRecyclerViewAdapter sectionedAdapter;
    protected SectionParcelable savedSectionParcelable;
    private DateFormat eventTimeFormat;
    /**
     * Boxed so that null can mean no day was chosen yet, in which case the spinner falls back to
     * the day closest to now.
     */
    private Integer selectedDaySpinnerPosition;
    private ContentObserver observer;
    private BroadcastReceiver _receiver;
    /**
     * Scroll state of the layout manager. It is captured in onStop or read from the bundle,
     * applied once by the next list load, then cleared.
     */
    private Parcelable listState;
    private DividerItemDecoration dividerItemDecoration;

    EntityPolicyHelper entityPolicyHelper;

    /**
     * The observer is created lazily because onStop nulls it, so each onStart gets a fresh one. It
     * has no Handler, so onChange may arrive off the main thread; loadSpinner moves its work onto
     * the UI thread.
     */
    protected ContentObserver getContentObserver() {
        if (observer == null) {
            observer = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    Event activeEvent = Event.getSelectedEvent();
                    // Registration uses notifyForDescendants, so child URIs arrive here too. A
                    // reload happens only for the event URI itself or for a URI the subclass
                    // accepts in doObserveChanges.
                    if (activeEvent != null && (AppContentProvider.getEventUri(activeEvent).equals(uri) || doObserveChanges(activeEvent, uri))) {
                        loadSpinner(true);
                    }
                }
            };
        }
        return observer;
    }

    /**
     * The positional form is used when a valid day is selected; the no-argument form is used for
     * the unfiltered query in loadBy.
     */
    protected abstract Uri getListUri(int position);
    protected abstract Uri getListUri();
    protected abstract boolean doObserveChanges(Event activeEvent, Uri uri);

    abstract String getSortOrder();
    abstract Uri getDateSpinnerUri(Event activeEvent);

    public abstract int getListEmptyViewMode();

    abstract int getLoaderId();
    abstract int getDateSpinnerLoaderId();

    protected abstract void notifyOtherPage(Event e);
    protected abstract void triggerAdditionalUpdates(Event e);

    protected abstract ScheduleRecyclerAdapter.Model getAdapterModel();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // On recreation both the day position and the section state come back from the bundle;
        // with no bundle they keep their defaults.
        if (savedInstanceState != null) {
            // A saved state without a position (no day picked) keeps "no selection".
            selectedDaySpinnerPosition = savedInstanceState.containsKey(CURRENT_DATE_SELECTION)
                    ? savedInstanceState.getInt(CURRENT_DATE_SELECTION) : null;
            this.savedSectionParcelable = savedInstanceState.getParcelable(SECTION_PARCELABLE);
        }
        entityPolicyHelper = new EntityPolicyHelper();
    }

    /**
     * The receiver object is created once and reused across attach cycles; each
     * "com.pelnenix.schedule.updated" local broadcast reruns the spinner and list loading.
     */
    private void registerScheduleUpdateReceiver(){
        if(_receiver == null) {
            _receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    loadSpinner(true);
                }
            };
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_receiver,
                new IntentFilter("com.pelnenix.schedule.updated"));
    }

    private void unregisterReceiver(){
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_receiver);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        registerScheduleUpdateReceiver();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterReceiver();
    }

    /**
     * Opens MyScheduleAddController for the active event with a start time and, when an oid is
     * given, the matching ScheduleItem. It uses request code 1234, which handleResult recognises;
     * nothing happens without an active event.
     */
    protected void showAddEventDialog(String oidSessionDetail){
        Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        if(activeEvent != null){
            Date date = new Date();
            Date customActivityStartDateTime = DateUtility.getCustomActivityStartDateTime(date,
                    TimeZone.getTimeZone(activeEvent.getTimeZone()));
            // When DateUtility gives no start time in the event's zone, the current instant is
            // used instead.
            if(customActivityStartDateTime == null){
                customActivityStartDateTime = new Date();
            }

            Intent intent = new Intent(getActivity(), MyScheduleAddController.class);
            Bundle bundle = new Bundle();
            bundle.putLong("startDateTime", customActivityStartDateTime.getTime());
            if(!TextUtils.isEmpty(oidSessionDetail)){
                ScheduleItem item = ScheduleItem.findFirstByOid(ScheduleItem.class, oidSessionDetail);
                bundle.putParcelable("schedule_item", item);
            }
            intent.putExtras(bundle);
            intent.putExtra("com.pelnenix.activeEvent", activeEvent);
            getParentFragment().startActivityForResult(intent, 1234);
        }
    }

    @Override
    protected int getContentId() {
        return R.layout.view_schedule_with_dropdown;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        if (savedInstanceState != null) {
            listState = getListPositionFromBundle(savedInstanceState);
        }

        daySpinner = (Spinner) v.findViewById(R.id.cc_event_guide_schedule_spinner);

        // Without an active event no date format, adapter or spinner load is set up here.
        Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());
        if(activeEvent != null) {
            initDateFormat(activeEvent);

            initAdapter();

            loadSpinner(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if(getActivity() instanceof BaseDrawerActivity){
            ((BaseDrawerActivity)getActivity()).showDrawerButton();
        }

        getRecyclerView().setAdapter(sectionedAdapter);

        // A new decoration is added on every start and removed in onStop, so start/stop cycles do
        // not stack dividers.
        dividerItemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);

        getRecyclerView().addItemDecoration(dividerItemDecoration);

        initAddEventListener();

        // The observer watches the event URI and all its descendants until onStop.
        Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        if(activeEvent != null) {
            Uri uri = AppContentProvider.getEventUri(activeEvent);
            getActivity().getContentResolver().registerContentObserver(uri, true, getContentObserver());

            triggerAdditionalUpdates(activeEvent);
        }
        // A forced reload restarts the date loader, so the spinner and list are queried again each
        // time the fragment starts.
        loadSpinner(true);
    }

    private void initAddEventListener(){
        // The add-event action opens the add dialog. A session-detail tap turns the nx URL into an
        // activity intent through IntentBuilder and starts it in a new task, but only while
        // attached.
        ScheduleListClickListener clickListener = new ScheduleListClickListener() {
            @Override
            public void showAddEventScreen(String oidSessionDetail) {
                showAddEventDialog(oidSessionDetail);
            }

            @Override
            public void launchSessionDetail(String nxUrl, String mInteractiveOid) {
                if(getActivity()!=null){
                    IntentBuilder intentBuilder = new IntentBuilder();
                    Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), nxUrl);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        };

        if(adapter != null){
            adapter.setShowAddEventScreenListener(clickListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The scroll position is saved here so the next onLoadFinished can restore it.
        listState = getSavedListPositionfromLayoutManager();

        Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        if(activeEvent != null) {
            // Nulling the field makes getContentObserver build a new observer on the next onStart.
            getActivity().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        if(dividerItemDecoration != null){
            getRecyclerView().removeItemDecoration(dividerItemDecoration);
        }
    }

    /**
     * Request codes 200 and 1234 clear the MyScheduleUpdateStatus flag, drop the saved section
     * state so sections are rebuilt from the next cursor, and refresh the options menu. The method
     * returns whether the code was one of those two.
     */
    protected boolean handleResult(int requestCode, Intent data) {
        boolean completed = false;

        if (requestCode == 200
                || requestCode == 1234) {
            if (MyScheduleUpdateStatus.getInstance().isUpdated()) {
                MyScheduleUpdateStatus.getInstance().setUpdated(Boolean.FALSE);
            }

            savedSectionParcelable = null;
            ActivityCompat.invalidateOptionsMenu(getActivity());
            completed = true;
        }

        return completed;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results reach handleResult; cancelled results change nothing.
        if (resultCode == Activity.RESULT_OK) {
            handleResult(requestCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment can outlive its view, so the section state is held in the field until the
        // view is rebuilt.
        if (sectionedAdapter != null) {
            savedSectionParcelable = sectionedAdapter.onSaveInstanceState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter's pending work is cancelled before its state is snapshotted and written to
        // the bundle.
        if (sectionedAdapter != null) {
            sectionedAdapter.cancel();
            savedSectionParcelable = sectionedAdapter.onSaveInstanceState();
        }
        outState.putParcelable(SECTION_PARCELABLE, savedSectionParcelable);
        // The position is written only when set, which matches the containsKey check in onCreate.
        if (selectedDaySpinnerPosition != null) {
            outState.putInt(CURRENT_DATE_SELECTION, selectedDaySpinnerPosition);
        }
    }

    /**
     * With a valid spinner position and a selected event, the query is limited to the selected day
     * using ScheduleSpinnerStatement, plus any extra clause and argument. Otherwise the whole list
     * URI is queried with only the sort order.
     */
    private Loader<Cursor> loadBy(String whereAppend, String selectionValueAppend) {
        CursorLoader loader;
        int pos = daySpinner.getSelectedItemPosition();
        Event activeEvent = Event.getSelectedEvent();
        if (pos != AdapterView.INVALID_POSITION && activeEvent != null) {
            Uri listUri = getListUri(pos);
            String itemWithoutTimeStamp = dateSpinnerAdapter.getFormattedItem(pos);
            ScheduleSpinnerStatement spinnerStatement = new ScheduleSpinnerStatement();
            String selection = spinnerStatement.getSelection(itemWithoutTimeStamp);

            if (!TextUtils.isEmpty(whereAppend)) {
                selection += whereAppend;
            }

            String selectionValue = spinnerStatement.getSelectionValue(itemWithoutTimeStamp, activeEvent);
            String[] selectionArgs;
            // The argument count must match the placeholders. For example, loadByFilter("track",
            // "A") gives "<day clause> AND track = ?" with args {dayValue, "A"}, while
            // loadByBookmarked adds no placeholder and passes only dayValue.
            if (TextUtils.isEmpty(selectionValueAppend)) {
                selectionArgs = new String[]{selectionValue};
            } else {
                selectionArgs = new String[]{selectionValue, selectionValueAppend};
            }

            loader = new CursorLoader(getActivity(), listUri, null, selection, selectionArgs, getSortOrder());
        } else {
            loader = new CursorLoader(getActivity(), getListUri(), null, null, null, getSortOrder());
        }

        return loader;
    }

    /**
     * Restricts the selected day to rows that have a bookmark.
     */
    public Loader<Cursor> loadByBookmarked() {
        return loadBy(" AND bookmark_oid IS NOT NULL", null);
    }

    /**
     * The column name is joined into the SQL text and the value is bound as a selection argument.
     */
    public Loader<Cursor> loadByFilter(String filterColumn, String filterValue) {
        return loadBy(" AND " + filterColumn + " = ?", filterValue);
    }

    public Loader<Cursor> loadByDate() {
        return loadBy(null, null);
    }

    /**
     * A null cursor leaves the adapter as it is. A new cursor drops the saved section state,
     * because that state described the old data.
     */
    protected void updateAdapter(Cursor data) {
        if(data != null){
            sectionedAdapter.initWithCursor(data, "start_datetime");
            savedSectionParcelable = null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loading flag is cleared before the early return, so it cannot stay set when there is
        // no event or view.
        setLoading(Boolean.FALSE);

        Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        if(activeEvent == null || getRecyclerView() == null){
            return;
        }

        int emptyViewMode = getListEmptyViewMode();

        if(adapter != null){
            adapter.resetScheduleAddButtonsState();
        }

        // When no saved position exists, the current scroll is taken so this reload keeps the
        // user's place.
        if(listState == null){
            listState = getSavedListPositionfromLayoutManager();
        }

        // Only the list loader's result touches the adapter; the analytics step below runs for any
        // loader id.
        if (loader.getId() == getLoaderId()) {
            Cursor oldCursor = null;
            if(adapter != null){
                oldCursor = adapter.getCursor();
            }

            ((EmptyScheduleRecyclerView)getRecyclerView()).setEmptyViewMode(emptyViewMode);
            getRecyclerView().setAdapter(sectionedAdapter);

            // When the loader hands back the same cursor, the sections are rebuilt and the method
            // returns early (skipping the scroll restore) only if the adapter state needs a reload
            // and it shows no rows. Otherwise the current data stays and the saved section state
            // is dropped.
            if (oldCursor == data) {
                // Cases for when:
                // 1) The data was previously loaded and the state is invalid -> reload the data.
                // 2) The same data was previously loaded and the state is OK. -> keep the current data
                if (LoaderStates.needsReload(sectionedAdapter.getState()) && data != null && sectionedAdapter.getItemCount() == 0) {
                    sectionedAdapter.initWithCursor(data, "start_datetime");
                    return;
                }
                savedSectionParcelable = null;
            } else {
                // Set up data state and wait for OnBindViewHolder
                updateAdapter(data);
            }

            // The scroll state is applied once, then cleared so later loads do not jump back.
            if(listState != null && getRecyclerView() != null) {
                getRecyclerView().getLayoutManager().onRestoreInstanceState(listState);
                listState = null;
            }
        }

        // Only a page that is visible and has its menu shown reports a view; onPageSelected
        // reports when the user switches to a page.
        if (isVisible() && isMenuVisible()) {
            sendAnalytics();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaching the adapter keeps the view from reading a cursor the loader has released.
        getLoaderManager().destroyLoader(getLoaderId());
        if(getRecyclerView() != null){
            getRecyclerView().setAdapter(null);
        }
    }

    /**
     * The base adapter and the sectioned wrapper are each created once, so the time zone and
     * eventTimeFormat are fixed at creation. initDateFormat must therefore run first. The
     * add-button switch is re-evaluated on every call.
     */
    private void initAdapter() {
        Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());
        if(activeEvent != null) {
            if(adapter == null){
                adapter = new ScheduleRecyclerAdapter(null, TimeZone.getTimeZone(activeEvent.getTimeZone()), eventTimeFormat, getAdapterModel());
                ScheduleRecyclerAdapter.OnToggleListener onToggleListener = new ScheduleOnToggleListener();
                adapter.setOnToggleListener(onToggleListener);
            }

            // The add buttons are enabled only when the event allows session scheduling and the
            // personal schedule is enabled.
            adapter.enableScheduleAdd(activeEvent.isSessionSchedulingEnabled() && new OpenedEvent().isMyScheduleEnabled());

            if (sectionedAdapter == null) {
                sectionedAdapter = new DateSectionedRecyclerViewAdapter(adapter, ActiveEventHelper.getActiveEvent(this));
            }
        }
    }

    /**
     * Reports a page view and, when hosted by GuideActivity, records the VIEW_SCHEDULE player
     * action.
     */
    public void onPageSelected() {
        sendAnalytics();

        if (getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_SCHEDULE);
        }
    }

    protected String getAnalyticsTitle() {
        return getActivity().getTitle().toString();
    }

    private void sendAnalytics() {
        TrackedParameterMap map = new TrackedParameterMap();
        map.put(TrackedParameterType.VIEW_TITLE, getAnalyticsTitle());

        AnalyticsEngine.pageViewed(
                TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_LIST,
                "activities",
                getArguments(),
                map);
    }

    /**
     * The format is chosen once from the device's 24-hour setting: 14:05 shows as "14:05" or as
     * "2:05 PM".
     */
    private void initDateFormat(Event activeEvent){
        if (eventTimeFormat == null) {
            if (android.text.format.DateFormat.is24HourFormat(ApplicationDelegate.getContext())) {
                eventTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            } else {
                eventTimeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
            }
            // Times are shown in the event's own zone, not the device's.
            eventTimeFormat.setTimeZone(TimeZone.getTimeZone(activeEvent.getTimeZone()));
        }
    }

    /**
     * Returns null when no fragment is tagged "access_handler"; the toggle listener then refuses
     * the change.
     */
    protected AccessHandler getAccessHandler() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        return (AccessHandler) fm.findFragmentByTag("access_handler");
    }

    protected void loadList() {
        loadList(true);
    }

    private void loadList(boolean forceReload) {
        load(forceReload, getLoaderId(), this);
    }

    /**
     * A forced reload, or an existing loader in the reset state, restarts the loader. Otherwise
     * initLoader reuses an existing loader and redelivers its last data. For example,
     * onViewCreated's loadSpinner(false) inits, and onStart's loadSpinner(true) restarts.
     */
    private void load(boolean forceReload, int idLoader, LoaderManager.LoaderCallbacks callback) {
        if (getActivity() != null) {
            Loader<Object> loader = getLoaderManager().getLoader(idLoader);
            if (forceReload || (loader != null && loader.isReset())) {
                getLoaderManager().restartLoader(idLoader, null, callback);
            } else {
                getLoaderManager().initLoader(idLoader, null, callback);
            }
        }
    }

    /**
     * Observer and receiver callbacks may come from other threads; runOnUiThread runs the load at
     * once on the main thread or posts it there. Nothing runs while detached.
     */
    public void loadSpinner(final boolean forceReload) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                load(forceReload, getDateSpinnerLoaderId(), new DateSpinnerLoaderCallbacks());
            }
        };
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    public interface ScheduleListClickListener{
        void showAddEventScreen(String oidSessionDetail);
        void launchSessionDetail(String nxUrl, String mInteractiveOid);
    }

    /**
     * Builds the spinner's date query with two arguments: the event start date and the end date
     * plus one day, both formatted by the event's date formatter. It returns no loader when there
     * is no selected event.
     */
    class DateSpinnerLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader loader = null;
            Event activeEvent = Event.getSelectedEvent();

            if (activeEvent != null) {
                Uri uri = getDateSpinnerUri(activeEvent);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(activeEvent.timeZone());
                calendar.setTime(activeEvent.getEndDate());
                // Upper bound of the query: one day after the event end date
                calendar.add(Calendar.DATE, 1);

                loader = new CursorLoader(getActivity(),
                        uri,
                        null,
                        null,
                        new String[]{
                                activeEvent.getDateFormatter().format(activeEvent.getStartDate()),
                                activeEvent.getDateFormatter().format(calendar.getTime())},
                        null);

            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Results that arrive after detaching, or before the spinner exists, are ignored.
            if (getActivity() == null || daySpinner == null) {
                return;
            }
            // The adapter is built once and later swaps cursors through changeCursor.
            if (dateSpinnerAdapter == null) {
                dateSpinnerAdapter = new DateSpinnerAdapter(getActivity(), data);
            } else {
                dateSpinnerAdapter.changeCursor(data);
            }

            daySpinner.clearFocus();
            daySpinner.setAdapter(dateSpinnerAdapter);

            // The selection listener is installed only once, so spinner updates do not replace it.
            if (daySpinner.getOnItemSelectedListener() == null) {
                daySpinner.setOnItemSelectedListener(new ScheduleOnItemSelectedListener());
            }

            // The saved position is used while it is still in range. Otherwise the day closest to
            // now in the event's zone is used, or position 0 when none matches. For example, a
            // saved position 5 with only 3 days uses the closest day.
            if (dateSpinnerAdapter.getCount() > 0) {
                daySpinner.setVisibility(View.VISIBLE);
                int defaultSelectedItem = 0;
                Event event = Event.getSelectedEvent();
                if (event != null) {
                    defaultSelectedItem = dateSpinnerAdapter.getClosestPositionToDate(event, Calendar.getInstance(TimeZone.getTimeZone(event.getTimeZone())));
                    if (defaultSelectedItem == AdapterView.INVALID_POSITION) {
                        defaultSelectedItem = 0;
                    }
                }

                daySpinner.setSelection(selectedDaySpinnerPosition != null && selectedDaySpinnerPosition < dateSpinnerAdapter.getCount() ? selectedDaySpinnerPosition : defaultSelectedItem);
            } else {
                // With no days, the spinner is hidden, loading stops, the empty view is shown by
                // removing the list adapter, and the saved section state is dropped.
                daySpinner.setVisibility(View.GONE);
                setLoading(Boolean.FALSE);
                ((EmptyScheduleRecyclerView)getRecyclerView()).setEmptyViewMode(getListEmptyViewMode());
                getRecyclerView().setAdapter(null);
                savedSectionParcelable = null;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }

    /**
     * A day change scrolls to the top, drops the saved section state, remembers the position for
     * recreation, and restarts the list loader.
     */
    private class ScheduleOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            getRecyclerView().scrollToPosition(0);
            savedSectionParcelable = null;
            selectedDaySpinnerPosition = position;

            loadList();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * Returning false rejects the checkbox change; returning true means the change was accepted
     * and the background task was queued.
     */
    private class ScheduleOnToggleListener implements ScheduleRecyclerAdapter.OnToggleListener{

        @Override
        public boolean onChange( final boolean checked, final String oid) {
            AccessHandler accessHandler = getAccessHandler();
            if (accessHandler == null) {
                return Boolean.FALSE;
            }

            // Only adding requires login. When a redirect to login happens, the add buttons are
            // reset so the box shows unchecked again; removing skips this check.
            if (checked) {
                boolean isLoginRequired = accessHandler.redirectToLoginPage(true, "loginToSyncSchedule", "nx://mySchedule", getArguments());
                if (isLoginRequired) {
                    if(adapter != null){
                        adapter.resetScheduleAddButtonsState();
                        adapter.notifyDataSetChanged();
                    }
                    return Boolean.FALSE;
                }
            }

            // doInBackground runs off the main thread, so the confirmation toast is posted to the
            // main looper.
            AsyncTask<Void, Integer, Void> toggleTask = new AsyncTask<Void, Integer, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    if (checked) {
                        MyScheduleHandler.addToSchedule(Session.findFirstByOid(Session.class, oid));
                        new Handler(Looper.getMainLooper()).post(new ScheduleAddedToast());
                    } else {
                        MyScheduleHandler.removeFromSchedule("activities", oid);
                    }
                    return null;
                }
            };
            // The serial executor runs successive add and remove tasks one after another, in
            // order.
            AsyncTaskInstrumentation.executeOnExecutor(toggleTask, AsyncTask.SERIAL_EXECUTOR);
            return Boolean.TRUE;
        }
    }

    /**
     * Builds the section header titles from each row's start time, as seen against the event's
     * start and end.
     */
    static class DateSectionedRecyclerViewAdapter extends SimpleSectionedRecyclerViewAdapter {
        private Event event;

        public DateSectionedRecyclerViewAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> baseAdapter, Event event) {
            super(baseAdapter, null);
            this.event = event;
        }

        /**
         * Headers before the event start, or after the event's last day, get the full "EEEE, MMMM
         * dd" date; other headers use the adapter's formatDate. A date that cannot be parsed
         * returns the raw column string, and a different base adapter returns null.
         */
        @Override
        public String generateTitle(Cursor cursor, final String column) {
            String formatted = null;
            boolean beforeEvent = false;
            boolean afterEvent = false;
            Calendar headerDate;

            if (baseAdapter instanceof ScheduleRecyclerAdapter) {
                ScheduleRecyclerAdapter scheduleRecyclerAdapter = (ScheduleRecyclerAdapter) baseAdapter;
                String dateString = cursor.getString(cursor.getColumnIndex(column));
                formatted = dateString;

                headerDate = scheduleRecyclerAdapter.parseDate(dateString);
                if (headerDate != null) {
                    // Zeroing the minutes makes comparisons use the hour, so 9:45 compares as
                    // 9:00.
                    headerDate.set(Calendar.MINUTE, 0);
                    beforeEvent = headerDate.before(event.getStartCalendar());
                    SimpleDateFormat sdfDateTimeForHeader = new SimpleDateFormat("EEEE, MMMM dd", Locale.getDefault());
                    sdfDateTimeForHeader.setTimeZone(event.timeZone());

                    String headerDateToCompare = sdfDateTimeForHeader.format(headerDate.getTime());
                    String endDateToCompare = sdfDateTimeForHeader.format(event.getEndCalendar().getTime());
                    // The last day is matched by its formatted day string, so an item later on the
                    // end day than the end instant still counts as inside the event.
                    boolean onEventLastDay = headerDateToCompare.equals(endDateToCompare);

                    afterEvent = headerDate.after(event.getEndCalendar()) && !onEventLastDay;
                    if (event != null && (beforeEvent || afterEvent)) {
                        formatted = sdfDateTimeForHeader.format(headerDate.getTime());
                    } else {
                        formatted = scheduleRecyclerAdapter.formatDate(headerDate);
                    }
                }
            }

            return formatted;
        }
    }
}
