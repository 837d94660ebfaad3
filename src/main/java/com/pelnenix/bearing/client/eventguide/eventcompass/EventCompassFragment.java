package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.global.controller.list.EndlessOnScrollListener;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import mobile.appr0Xok3vFUX.R;

/**
 * The activity feed of the selected event (nx://eventCompass): the posts of an
 * {@link ActivityFeedModel} shown by a {@link SocialPostDataBinder}, the next page loaded as the
 * list nears its end. When a load leaves the feed empty, or the event has no feed to load, the
 * {@link EventFeedEmptyStateDataBinder}'s empty state is shown instead.
 */
public class EventCompassFragment extends RecyclerFragment implements IModelDelegate {
    private static final String TAG = EventCompassFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SMART_CONTENT;

    private ActivityFeedModel model;
    private SocialPostDataBinder postsAdapter;
    private final EventFeedEmptyStateDataBinder emptyStateAdapter = new EventFeedEmptyStateDataBinder();

    @Override
    protected int getContentId() {
        return R.layout.event_compass_layout;
    }

    /**
     * @return the table that caches the feed's first page
     */
    @Override
    protected Uri getListUri() {
        // Uses the event selected at call time.
        return EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "feed_items").build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        model = new ActivityFeedModel();
        // Added before the binder starts the first load, so this fragment hears its end too.
        model.addDelegate(this);
        postsAdapter = new SocialPostDataBinder(model, getActivity());
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.addOnScrollListener(new EndlessOnScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int currentPage) {
                // Prevents a second request while one is running and any request past the last
                // page.
                if (model.hasMore() && !model.isLoading()) {
                    model.loadWithMore(true);
                }
            }
        });
        // A load that started is loading by now; otherwise the event has no feed to load.
        showAdapterForModel();
        getActivity().setTitle(com.pelnenix.bearing.R.string.side_nav_my_items_activity_feed);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Both delegates are removed so a load that ends after the view is gone reaches neither
        // this fragment nor the binder.
        model.removeDelegate(this);
        model.removeDelegate(postsAdapter);
        super.onDestroyView();
    }

    /**
     * Shows the posts, or the empty state once the model is not loading and has none.
     */
    private void showAdapterForModel() {
        RecyclerView recyclerView = getRecyclerView();
        // Null before the view exists and after it is destroyed; model callbacks may come in
        // either state.
        if (recyclerView == null) {
            return;
        }
        // An empty model keeps the posts adapter while it loads, so the empty state does not
        // appear before the first page arrives.
        RecyclerView.Adapter<?> adapter = (model.isEmpty() && !model.isLoading()) ? emptyStateAdapter : postsAdapter;
        // Setting the adapter only on a switch keeps the list from being reset on every finished
        // load.
        if (recyclerView.getAdapter() != adapter) {
            recyclerView.setAdapter(adapter);
        }
    }

    ///////////////////////////////////////////////////////////
    //
    // IModelDelegate
    //
    ///////////////////////////////////////////////////////////
    @Override
    public void modelDidStartLoad(IModel model) {
    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        // this.model is the feed model; the parameter may be typed only as IModel.
        if (DEBUG) CCLogger.log(TAG, "modelDidFinishLoad", "items = " + this.model.getCount());
        showAdapterForModel();
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String errorMessage) {
        showAdapterForModel();
    }

    @Override
    public void modelDidCancelLoad(IModel model) {
        showAdapterForModel();
    }

    @Override
    public void modelDidChange(IModel model) {
    }
}
