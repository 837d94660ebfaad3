/*
 * Lists the selected event's scans in a ScansAdapter, ordered by SyncObject.PK descending.
 * setupDataSource creates the adapter and registers a content observer on the event's scans table
 * URI. It then loads the scans and starts ScansUploadingService. onDestroyView unregisters the
 * observer. Each change notification reruns loadScans, which reads all scans on a background
 * thread and replaces the adapter's rows on the main thread.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.leadscanning.ScansUploadingService;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.List;

import mobile.appr0Xok3vFUX.R;

/**
 * The lead scans of the selected event (nx://leadsList), newest first, one {@link ScansAdapter}
 * row each with its upload state. Showing it starts the upload of the waiting scans; the list
 * reloads when the scans table changes, for example when the upload service marks a scan uploaded.
 */
public class LeadsListFragment extends ListViewFragment {
    private static final String TAG = LeadsListFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCANS_UPLOAD;

    private ScansAdapter adapter;

    /**
     * The observer's Handler uses the main looper, so onChange, and the AsyncTask it starts, begin
     * on the main thread.
     */
    private final ContentObserver scansObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            loadScans();
        }
    };

    @Override
    protected int specifyContentViewId() {
        return R.layout.lead_scans_layout;
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        adapter = new ScansAdapter(getActivity());
        setListAdapter(adapter);
        setTitle(getString(com.pelnenix.bearing.R.string.side_nav_my_items_lead_scanning));
        // The true flag also delivers changes to URIs below the table URI, such as one scan's row.
        getActivity().getContentResolver().registerContentObserver(EventContentProvider.buildEntityUri(
                Event.getSelectedEventOid(), SyncObject.tableNameForClass(Scan.class)).build(), true, scansObserver);
        loadScans();
        // Started after the first load is queued; rows the service changes later reach the list
        // through the observer.
        ScansUploadingService.startService(getActivity(), "leadsList");
    }

    @Override
    public void onDestroyView() {
        // This must pair with the registration in setupDataSource. Otherwise the resolver keeps
        // calling the observer, and so reloading this fragment's adapter, after the view is gone.
        getActivity().getContentResolver().unregisterContentObserver(scansObserver);
        super.onDestroyView();
    }

    private void loadScans() {
        AsyncTaskInstrumentation.execute(new AsyncTask<Void, Void, List<Scan>>() {
            @Override
            protected List<Scan> doInBackground(Void... params) {
                // The null criteria select every scan, and the order puts the highest PK first.
                return SyncObject.findByCriteria(Scan.class, null, SyncObject.PK + " DESC");
            }

            @Override
            protected void onPostExecute(List<Scan> scans) {
                if (DEBUG) CCLogger.log(TAG, "loadScans", scans.size() + " scans");
                // Clearing before addAll makes each load a full replacement, so repeated change
                // notifications do not duplicate rows.
                adapter.clear();
                adapter.addAll(scans);
            }
        }, new Void[0]);
    }
}
