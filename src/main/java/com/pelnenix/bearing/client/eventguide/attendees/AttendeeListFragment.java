/*
 * onStart creates the AttendeeListModel once and registers for page broadcasts about that model's
 * list URI. The first page then loads right away, or after the access handler grants entry when
 * the directory is restricted. A search replaces the model with a new one and loads it on the same
 * serial background queue. A finished load is shown only if its model is still the current one;
 * otherwise its cursor is closed. Showing wraps fresh rows in a LoadingListAdapter and closes the
 * cursor of the rows shown before. Later page broadcasts load the next page into the shown rows,
 * one page at a time.
 */
package com.pelnenix.bearing.client.eventguide.attendees;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.attendees.model.AttendeeListModel;
import com.pelnenix.bearing.client.eventguide.list.LoadingListAdapter;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.eventguide.list.multilevel.PositionTracker;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.EmptyListViewHolder;

import org.json.JSONObject;

import mobile.appr0Xok3vFUX.R;

/**
 * The event's attendee directory (nx://attendees): the visible attendees of
 * {@link AttendeeListModel} under section headers, a page at a time through
 * {@link LoadingListAdapter}, searched from the action bar's search field. In search-only mode it
 * lists nothing until a search is made; a placeholder row tells that a search has more matches
 * than shown or that attendees are still syncing. A row opens the attendee's detail. When the
 * event restricts its directory, the list loads once {@link AccessHandler#handleAccess} lets the
 * user in.
 */
public class AttendeeListFragment extends ListViewFragment {

    private static final String TAG = AttendeeListFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_ATTENDEE_LIST;

    /**
     * The current model. Each search replaces it, and a finished load is checked against it by
     * identity to tell current loads from stale ones.
     */
    private AttendeeListModel model;
    /**
     * Rows of the list now on screen; null until the first show. The cursor of its model is closed
     * when it is replaced and in onDestroy.
     */
    private AttendeeRowsAdapter rows;
    /**
     * Keeps a single next-page load running at a time. It is set on the main thread before the
     * task starts and cleared in onPostExecute.
     */
    private boolean pageLoading;

    /** Hears the list ask for its next page (com.pelnenix.listPageFired). */
    private final BroadcastReceiver pageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadNextPage();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_card_list;
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        // The list is built once its first load is done (onStart), when the access handler is there.
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getString(R.string.attendees_title));
        // A model kept from an earlier start means the list already loaded. The receiver is
        // registered again, since onStop removed it, but no new load starts.
        boolean opened = model != null;
        if (!opened) {
            model = new AttendeeListModel();
        }
        Uri uri = model.getDetailListUri();
        // Only broadcasts whose data URI matches the model's list URI are heard: same scheme, same
        // host with any port, and exactly the same path. Page requests from other lists are
        // ignored.
        IntentFilter filter = new IntentFilter("com.pelnenix.listPageFired");
        filter.addDataScheme(uri.getScheme());
        filter.addDataAuthority(uri.getAuthority(), null);
        filter.addDataPath(uri.getPath(), PatternMatcher.PATTERN_LITERAL);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pageReceiver, filter);
        if (opened) {
            return;
        }
        // Unrestricted directories load at once, with no access check.
        if (!Event.isFeatureEnabled(Event.Feature.RESTRICTED_ATTENDEE_DIRECTORY)) {
            load(model);
            return;
        }
        Fragment accessHandler = getFragmentManager().findFragmentByTag(AccessHandler.FRAGMENT_TAG);
        // When no fragment with this tag is an AccessHandler, nothing is loaded and the list stays
        // without an adapter.
        if (accessHandler instanceof AccessHandler) {
            ((AccessHandler) accessHandler).handleAccess(null, null, getArguments(), new AccessDialogBuilder.FinishAction() {
                @Override
                public void finishedWithSuccess() {
                    load(model);
                }

                @Override
                public void finishedWithFailure(HubError error) {
                    // A refusal is only logged; the list stays unloaded.
                    CCLogger.warn(TAG, "finishedWithFailure", "no access to the attendee directory: " + error.getMessage());
                }
            });
        }
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, which runs again on every start.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pageReceiver);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.attendee_list_fragment, menu);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint(getString(R.string.attendees_search_placeholder_text));
        // Search-only directories open with the search field ready.
        searchView.setIconified(model == null || !model.isSearchViewOnly());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the field lists everyone again.
                if (TextUtils.isEmpty(newText) && model != null && model.isSearching()) {
                    search(null);
                }
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void search(String query) {
        // The shown list stays until the new model finishes loading. Assigning model before the
        // load starts makes any earlier load still running stale, so that load's result is
        // discarded when it ends.
        AttendeeListModel searched = new AttendeeListModel();
        searched.setQuery(query);
        model = searched;
        load(searched);
    }

    /**
     * Loads the model's first page off the main thread, then shows it.
     */
    private void load(final AttendeeListModel loading) {
        // SERIAL_EXECUTOR runs loads one after another in the order they start, on a background
        // thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                loading.loadWithMore(false);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // For example, with two searches typed quickly, the first may finish after model
                // already points to the second; its cursor is then closed and it is never shown.
                if (getActivity() != null && loading == model) {
                    show(loading);
                } else {
                    loading.closeCursor();
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void show(AttendeeListModel loaded) {
        // Closes the cursor of the model behind the rows shown until now, before those rows are
        // replaced.
        closeShownCursor();
        rows = new AttendeeRowsAdapter(getActivity());
        LoadingListAdapter adapter = new LoadingListAdapter(getActivity(), rows, loaded, R.layout.list_header_nue, R.id.list_header_title);
        adapter.setNotifyDataSetChanged(true);
        setListAdapter(adapter);
        if (DEBUG) {
            CCLogger.log(TAG, "show", "rows=" + adapter.getCount() + " searchMode=" + loaded.getSearchMode());
        }
        // The empty view is filled only when the adapter has nothing to show, with a text chosen
        // by emptyMessage.
        if (adapter.isEmpty()) {
            EmptyListViewHolder empty = new EmptyListViewHolder(getView());
            empty.title.setVisibility(View.GONE);
            empty.actionButton.setVisibility(View.GONE);
            empty.setDescriptionText(getString(emptyMessage(loaded)));
        }
    }

    private void closeShownCursor() {
        if (rows != null) {
            ((AttendeeListModel) rows.getModel()).closeCursor();
        }
    }

    @Override
    public void onDestroy() {
        closeShownCursor();
        super.onDestroy();
    }

    private static int emptyMessage(AttendeeListModel loaded) {
        // Not searching: search-only directories prompt for a search, and the others say the set
        // is empty. Searching: search mode 2 picks the still-syncing text, and any other mode
        // picks the no-results text.
        if (!loaded.isSearching()) {
            return loaded.isSearchViewOnly() ? R.string.attendees_search_only_prompt : R.string.attendees_empty_set;
        }
        return loaded.getSearchMode() == 2 ? R.string.attendees_search_still_syncing : R.string.attendees_search_empty_result_message;
    }

    /**
     * Loads the next page into the shown list (the page model shares the list's rows).
     */
    private void loadNextPage() {
        // Captures the rows now shown, so the finished page notifies the adapter it was loaded
        // for, even if a search has replaced rows in the meantime.
        final AttendeeRowsAdapter shownRows = rows;
        // Nothing happens while a page is loading, before a model exists, or before any list is
        // shown.
        if (pageLoading || model == null || shownRows == null) {
            return;
        }
        final PagedListLoader.PagedModel next = model.getNextPage();
        // A null next page means there are no more pages.
        if (next == null) {
            return;
        }
        pageLoading = true;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                ((AttendeeListModel) next).loadWithMore(true);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Clearing here lets the next page broadcast start a load. The notify call makes
                // the rows take their new count and redraw.
                pageLoading = false;
                shownRows.notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The attendee detail names attendees by their contact id.
        Attendee attendee = model == null ? null : model.getAttendee(position);
        if (attendee != null) {
            // Uri.encode keeps characters such as & or = in the contact id from breaking the
            // query.
            startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(),
                    "nx://detail?tableName=attendees&oid=" + Uri.encode(attendee.getContactId())));
        }
    }

    /**
     * The attendee rows in the contact row layout; a placeholder position shows its message. The
     * row count is taken when the list is told of a change, so a page loading in the background
     * shows once it is complete.
     */
    private static class AttendeeRowsAdapter extends JSONListAdapter {

        /**
         * Row count as of the last notifyDataSetChanged. It starts at 0, so new rows show nothing
         * until they are first notified.
         */
        private int count;

        AttendeeRowsAdapter(Context context) {
            super(context, null, R.layout.list_item_my_contact_export_contact,
                    new String[]{"ordered_display_name", "job_title", "organization_name"},
                    new int[]{R.id.cc_my_contact_contact_name, R.id.cc_my_contact_title, R.id.cc_my_contact_organization}, null);
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public void notifyDataSetChanged() {
            count = super.getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is for attendee rows and type 1 for placeholders. ListView hands a view back
            // only to a row of the same type, which lets getView reuse convertView as a
            // placeholder view safely.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position) instanceof PositionTracker.PlaceHolder ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only attendee JSON rows can be tapped; placeholders and any other item cannot.
            return getItem(position) instanceof JSONObject;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            if (!(item instanceof PositionTracker.PlaceHolder)) {
                return super.getView(position, convertView, parent);
            }
            View view = convertView != null ? convertView : getInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
            ((TextView) view.findViewById(android.R.id.text1)).setText(item == PositionTracker.PlaceHolder.TOO_MANY_RESULTS
                    ? R.string.attendees_search_too_many_results : R.string.attendees_search_still_syncing);
            return view;
        }
    }
}
