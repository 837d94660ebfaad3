package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.view.EmptyListListener;
import com.pelnenix.util.analytics.TrackedParameterMap;

/**
 * Base of the list screens that load a model: it builds the list once the view exists, keeps the
 * scroll position across recreation, can hide the list while loading, and fills the empty state
 * for signed-in or signed-out users.
 */
public abstract class ListViewFragment extends ABaseListViewFragment {

    private static final String LIST_POSITION = "ListViewFragment.listPosition";

    private TrackedParameterMap metricsStringValues;
    /**
     * -1 means nothing to restore. restoreListPosition acts only on values of 0 or more and sets
     * the field back to -1 after use.
     */
    private int savedListPosition = -1;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // A state saved while there was no list has no entry, so the default -1 makes
            // restoring do nothing.
            savedListPosition = savedInstanceState.getInt(LIST_POSITION, -1);
        }
        // The saved position is read first, so it is already set when the data source is set up.
        setupDataSourceWithParameters();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ListView listView = getListView();
        if (listView != null) {
            // Only the first visible row is kept, not its pixel offset, so restoring puts that row
            // at the top.
            outState.putInt(LIST_POSITION, listView.getFirstVisiblePosition());
        }
    }

    /**
     * Shows or hides the list (and its empty state), for example while its data loads. Once
     * shown, the empty state appears in place of the list when the adapter has no rows.
     */
    public void setListShown(boolean shown) {
        View view = getView();
        ListView listView = getListView();
        if (view == null || listView == null) {
            return;
        }
        View emptyView = view.findViewById(android.R.id.empty);
        ListAdapter adapter = getListAdapter();
        // A missing adapter counts as empty.
        boolean empty = adapter == null || adapter.isEmpty();
        if (emptyView != null) {
            // With an empty view, at most one of the two is visible while shown. Both are gone
            // while hidden.
            emptyView.setVisibility(shown && empty ? View.VISIBLE : View.GONE);
            listView.setVisibility(shown && !empty ? View.VISIBLE : View.GONE);
        } else {
            listView.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Scrolls the list back to the position saved before the fragment was recreated; later calls
     * do nothing.
     */
    public void restoreListPosition() {
        ListView listView = getListView();
        if (listView != null && savedListPosition >= 0) {
            listView.setSelection(savedListPosition);
            // Reset so later calls, such as after a reload, don't jump back to the old row.
            savedListPosition = -1;
        }
    }

    /**
     * Shows the title in the host activity.
     */
    public void setTitle(String title) {
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    /**
     * @return the values sent with this screen's analytics events
     */
    public TrackedParameterMap getMetricsStringValues() {
        // Created on first use. The same map is returned every time, so callers add their values
        // to it in place.
        if (metricsStringValues == null) {
            metricsStringValues = new TrackedParameterMap();
        }
        return metricsStringValues;
    }

    /**
     * Lets the listener set up the empty state for a signed-in or a signed-out user.
     */
    public void checkIfAuthenticated(EmptyListListener listener) {
        if (AuthenticationHelper.isAuthenticated()) {
            listener.setupAuthenticatedEmptyList();
        } else {
            listener.setupNotAuthenticatedEmptyList();
        }
    }

    /**
     * Shows a message in the text view with the given id; {@code null} clears it.
     */
    public void setNoDataMessage(int viewId, String message) {
        View view = getView();
        View messageView = (view == null) ? null : view.findViewById(viewId);
        // instanceof is false for null, so a missing view or one that isn't a TextView is left
        // alone.
        if (messageView instanceof TextView) {
            ((TextView) messageView).setText(message);
        }
    }

    /**
     * Called by the list's adapter when a load left the model without rows; subclasses fill their
     * empty state here.
     */
    public void setNoDataResourceForModel(IModel model) {
    }
}
