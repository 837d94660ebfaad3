package com.pelnenix.bearing.client.eventguide.schedule;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleRecyclerAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.view.EmptyScheduleRecyclerView;

import mobile.appr0Xok3vFUX.R;

/**
 * The user's schedule page: the sessions on the user's schedule and the user's own appointments
 * (view a_v_my_schedule_activity_tracks), one day of the day spinner at a time, under time
 * headers. The options menu adds an appointment. It lives in a parent fragment
 * ({@link MyScheduleHostFragment}), which starts the add-appointment screen for it.
 */
public class MyScheduleFragment extends BaseScheduleFragment {
    @SuppressWarnings("unused")
    private static final String TAG = MyScheduleFragment.class.getSimpleName();

    private static final String VIEW_NAME = "a_v_my_schedule_activity_tracks";
    /**
     * These differ from ScheduleFragment's 501 and 502.
     */
    private static final int LIST_LOADER_ID = 401;
    private static final int DAYS_LOADER_ID = 402;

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
        return EventContentProvider.buildListUri(activeEvent, "my-schedule-days").build();
    }

    @Override
    String getSortOrder() {
        // The time headers need rows in start order. Rows with the same start sort by name,
        // ignoring case.
        return "start_datetime ASC, name COLLATE NOCASE ASC";
    }

    @Override
    public int getListEmptyViewMode() {
        return EmptyScheduleRecyclerView.EMPTY_VIEW_MODE_MY_SCHEDULE;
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
        return new ScheduleRecyclerAdapter.MyScheduleAdapterModel();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are not used. This page takes no filter, so it always lists the selected
        // day.
        return loadByDate();
    }

    /**
     * The rows come from schedule items and their invitees, so a change to either reloads the
     * page (see {@link #triggerAdditionalUpdates(Event)}).
     */
    @Override
    protected boolean doObserveChanges(Event activeEvent, Uri uri) {
        return scheduleItemsUri(activeEvent).equals(uri) || inviteesUri(activeEvent).equals(uri);
    }

    /**
     * Also watches the event's schedule items and invitees with the page's content observer,
     * which onStop unregisters from every URI.
     */
    @Override
    protected void triggerAdditionalUpdates(Event e) {
        // With notifyForDescendants false, only changes notified on exactly these URIs reach the
        // observer.
        getActivity().getContentResolver().registerContentObserver(scheduleItemsUri(e), false, getContentObserver());
        getActivity().getContentResolver().registerContentObserver(inviteesUri(e), false, getContentObserver());
    }

    /**
     * The host shows no other schedule page, so there is none to tell.
     */
    @Override
    protected void notifyOtherPage(Event e) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.my_schedule, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_appointment) {
            // The host starts this screen, so its result comes back to this page through
            // MyScheduleHostFragment.onActivityResult.
            showAddEventDialog(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * These must build the same URIs that triggerAdditionalUpdates registers and doObserveChanges
     * compares. If they differ, changes stop reloading the page.
     */
    private static Uri scheduleItemsUri(Event event) {
        return EventContentProvider.buildEntityUri(event, "schedule-items").build();
    }

    private static Uri inviteesUri(Event event) {
        return EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build();
    }
}
