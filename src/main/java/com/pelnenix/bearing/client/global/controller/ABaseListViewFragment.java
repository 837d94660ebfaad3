package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Base of the list screens: the view is the subclass's layout, whose ListView has the id
 * {@code android.R.id.list} (and, optionally, an empty-state view {@code android.R.id.empty}).
 * Subclasses build their adapter in {@link #setupDataSource(Bundle)} and hear row taps in
 * {@link #onListItemClick(ListView, View, int, long)}.
 */
public abstract class ABaseListViewFragment extends Fragment {

    /**
     * The key of the flag in the saved state.
     */
    private static final String CONFIGURATION_CHANGED = "ABaseListViewFragment.configurationChanged";

    private ListView listView;
    private ListAdapter listAdapter;
    private boolean configurationChanged;

    /**
     * @return the layout of the screen
     */
    protected abstract int specifyContentViewId();

    /**
     * Builds the model and adapter of the list.
     *
     * @param intentExtras the parameters of the screen
     */
    protected abstract void setupDataSource(Bundle intentExtras);

    /**
     * Builds the list with the fragment's arguments.
     */
    public void setupDataSourceWithParameters() {
        setupDataSource(getArguments());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // True only when the saved state came from a configuration change. It is false on first
        // creation and after the process was recreated.
        configurationChanged = savedInstanceState != null && savedInstanceState.getBoolean(CONFIGURATION_CHANGED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the view.
        return inflater.inflate(specifyContentViewId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is optional: a layout without android.R.id.list has no list behaviour.
        listView = (ListView) view.findViewById(android.R.id.list);
        if (listView != null) {
            View emptyView = view.findViewById(android.R.id.empty);
            if (emptyView != null) {
                listView.setEmptyView(emptyView);
            }
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                    // The cast holds because the listener is only set on the ListView.
                    onListItemClick((ListView) parent, row, position, id);
                }
            });
            // An adapter set before the view existed, or kept from the previous view, is attached
            // now.
            if (listAdapter != null) {
                listView.setAdapter(listAdapter);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records whether the activity is going away for a configuration change; without an
        // activity this is false.
        outState.putBoolean(CONFIGURATION_CHANGED, getActivity() != null && getActivity().isChangingConfigurations());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped so that setListAdapter between views leaves the old ListView alone. The adapter
        // is kept.
        listView = null;
    }

    /**
     * @return whether this fragment was recreated because the device configuration changed (for
     *         example a rotation)
     */
    public boolean hasConfigurationChanged() {
        return configurationChanged;
    }

    public ListView getListView() {
        return listView;
    }

    public ListAdapter getListAdapter() {
        return listAdapter;
    }

    /**
     * Shows the adapter's rows in the list; an adapter set before the view exists is shown once
     * it does.
     */
    public void setListAdapter(ListAdapter adapter) {
        // Kept even without a view, so onViewCreated can attach it.
        this.listAdapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    /**
     * Called when a row of the list is tapped.
     */
    public void onListItemClick(ListView listView, View view, int position, long id) {
    }
}
