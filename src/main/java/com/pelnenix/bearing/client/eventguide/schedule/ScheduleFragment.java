package com.pelnenix.bearing.client.eventguide.schedule;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleRecyclerAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.view.EmptyScheduleRecyclerView;

/**
 * The event's schedule page (nx://schedule): the event's sessions (view
 * a_v_schedule_activity_tracks), one day of the day spinner at a time, under time headers. The
 * arguments may narrow it to a tag, a track or a speaker ({@link ScheduleFilterObject.Builder}).
 */
public class ScheduleFragment extends BaseScheduleFragment {
    @SuppressWarnings("unused")
    private static final String TAG = ScheduleFragment.class.getSimpleName();

    private static final String VIEW_NAME = "a_v_schedule_activity_tracks";
    /**
     * These differ from MyScheduleFragment's 401 and 402.
     */
    private static final int LIST_LOADER_ID = 501;
    private static final int DAYS_LOADER_ID = 502;

    @Override
    protected Uri getListUri(int position) {
        // Every day reads the same view; the day is chosen by the selection.
        return getListUri();
    }

    @Override
    protected Uri getListUri() {
        return EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), VIEW_NAME).build();
    }

    @Override
    Uri getDateSpinnerUri(Event activeEvent) {
        return EventContentProvider.buildListUri(activeEvent, "schedule-days").build();
    }

    @Override
    String getSortOrder() {
        // Ties at the same start sort by activity name, ignoring case, so rows keep start order
        // under the time headers.
        return "start_datetime ASC, activity_name COLLATE NOCASE ASC";
    }

    @Override
    public int getListEmptyViewMode() {
        return EmptyScheduleRecyclerView.EMPTY_VIEW_MODE_SCHEDULE;
    }

    @Override
    int getLoaderId() {
        return LIST_LOADER_ID;
    }

    @Override
    int getDateSpinnerLoaderId() {
        return DAYS_LOADER_ID;
    }

    @Override
    protected ScheduleRecyclerAdapter.Model getAdapterModel() {
        return new ScheduleRecyclerAdapter.ScheduleAdapterModel();
    }

    /**
     * Lists the day's sessions of the bookmarks category, of the filter's tag, track or speaker,
     * or all of them.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        ScheduleFilterObject filter = new ScheduleFilterObject.Builder(getArguments()).build();
        // The bookmarks category is checked first, so it wins over any column and oid the filter
        // also carries.
        if ("Bookmarks".equals(filter.getFilterCategory())) {
            return loadByBookmarked();
        }
        // A tag, track or speaker filter limits the sessions to rows whose filter column holds
        // that item's oid.
        if (ScheduleFilterObject.isSpecificFilter(filter)) {
            return loadByFilter(filter.getFilterColumnName(), filter.getFilterItemOid());
        }
        return loadByDate();
    }

    /**
     * The rows show whether each session is scheduled or bookmarked, so a change to either reloads
     * the page (see {@link #triggerAdditionalUpdates(Event)}).
     */
    @Override
    protected boolean doObserveChanges(Event activeEvent, Uri uri) {
        // These must be the same URIs registered in triggerAdditionalUpdates, or those changes
        // never reload the page.
        return entityUri(activeEvent, "schedule-items").equals(uri) || entityUri(activeEvent, "bookmarks").equals(uri);
    }

    /**
     * Also watches the event's schedule items and bookmarks with the page's content observer,
     * which onStop unregisters from every URI.
     */
    @Override
    protected void triggerAdditionalUpdates(Event e) {
        // With notifyForDescendants false, only notifications on these exact URIs are delivered.
        getActivity().getContentResolver().registerContentObserver(entityUri(e, "schedule-items"), false, getContentObserver());
        getActivity().getContentResolver().registerContentObserver(entityUri(e, "bookmarks"), false, getContentObserver());
    }

    /**
     * No pager shows this page, so showing it is what selects it (analytics, VIEW_SCHEDULE).
     */
    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the page becomes visible again, so every return counts as a new
        // selection.
        onPageSelected();
    }

    /**
     * The guide shows this page on its own, so there is no other page to tell.
     */
    @Override
    protected void notifyOtherPage(Event e) {
    }

    private static Uri entityUri(Event event, String entity) {
        return EventContentProvider.buildEntityUri(event, entity).build();
    }
}
