package com.pelnenix.bearing.client.global.controller;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mobile.appr0Xok3vFUX.R;

/**
 * Base of the screens that show a RecyclerView: the view is the subclass's layout, whose
 * RecyclerView has the id {@code android.R.id.list}; it gets the subclass's layout manager, and
 * its scroll position is saved with the fragment's state.
 */
public abstract class RecyclerFragment extends Fragment {

    private static final String LIST_POSITION = "RecyclerFragment.listPosition";

    private RecyclerView recyclerView;

    /**
     * @return the layout of the screen
     */
    protected abstract int getContentId();

    /**
     * @return the content uri of the rows the list shows
     */
    protected abstract Uri getListUri();

    /**
     * @return the layout manager of the list; a vertical list by default
     */
    protected RecyclerView.LayoutManager setupLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getContentId(), container, false);
        // The layout must hold a RecyclerView with id android.R.id.list. A missing view makes the
        // next line throw, and another view type fails the cast.
        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        // setupLayoutManager runs on every view creation, so each new view gets a fresh manager.
        recyclerView.setLayoutManager(setupLayoutManager(getActivity()));
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is null before onCreateView and after onDestroyView. Then nothing is saved and
        // getListPositionFromBundle returns null.
        Parcelable listPosition = getSavedListPositionfromLayoutManager();
        if (listPosition != null) {
            outState.putParcelable(LIST_POSITION, listPosition);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so no view is held once it is gone. getRecyclerView returns null until the next
        // onCreateView.
        recyclerView = null;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Shows or hides the screen's loading indicator (the view {@code list_item_loading}, when the
     * layout has one).
     */
    public void setLoading(Boolean loading) {
        View view = getView();
        View indicator = (view == null) ? null : view.findViewById(R.id.list_item_loading);
        if (indicator != null) {
            // Boolean.TRUE.equals treats null as not loading.
            indicator.setVisibility(Boolean.TRUE.equals(loading) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * @return the scroll position saved in the fragment's state, or {@code null}
     */
    public Parcelable getListPositionFromBundle(Bundle bundle) {
        // Only reads the state. Nothing here hands it back to the layout manager.
        return (bundle == null) ? null : bundle.getParcelable(LIST_POSITION);
    }

    /**
     * @return the current scroll position of the list, or {@code null} without a list
     */
    public Parcelable getSavedListPositionfromLayoutManager() {
        return (recyclerView == null || recyclerView.getLayoutManager() == null) ? null
                : recyclerView.getLayoutManager().onSaveInstanceState();
    }
}
