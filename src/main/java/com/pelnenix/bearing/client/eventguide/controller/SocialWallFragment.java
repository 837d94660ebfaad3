/*
 * Shows the opened event's social wall items as a grid of tiles, loaded newest first through a
 * CursorLoader. A pull-to-refresh, or a first creation without saved state, asks
 * FetchSocialWallDataIntentService for fresh data. Scrolling to the end asks it for the next page.
 * When the refresh broadcast arrives, doneRefreshing installs a new load-more listener and
 * restarts the loader. onLoadFinished then stops the spinner, sets the adapter's has-more flag
 * from the stored next-page setting and swaps in the cursor. The receiver lives from onViewCreated
 * to onDestroyView, and the scroll listeners from onStart to onStop.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.eventcompass.SocialWallAdapter;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.global.controller.list.EndlessOnScrollListener;
import com.pelnenix.bearing.client.global.layoutmanager.AutoFitGridLayoutManager;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.socialsharing.FetchSocialWallDataIntentService;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.view.EmptyListViewHolder;

import mobile.appr0Xok3vFUX.R;

/**
 * Shows the social wall as an auto-fitting grid, backed by a cursor loader with id 303. A
 * background fetch service fills the data. The view reloads when the local broadcast
 * "com.pelnenix.socialwall.refreshed" arrives, not when the fetch call returns.
 */
public class SocialWallFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Created in onCreateView with no cursor and filled by onLoadFinished. It is null-checked in
     * the span lookup and in onLoadFinished.
     */
    SocialWallAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Non-null only while registered, which lets registerBroadcastReceiver and
     * unregisterBroadcastReceiver be called repeatedly without double registering or
     * unregistering.
     */
    private BroadcastReceiver receiver;
    private RecyclerView.OnScrollListener scrollToTopListener;
    private RecyclerView.OnScrollListener loadMoreListener;
    private TextView backToTopButton;

    @Override
    protected int getContentId()
    {
        return R.layout.socialwall_layout;
    }

    @Override
    protected Uri getListUri()
    {
        // The same URI is queried by onCreateLoader, so the loader always reads the
        // "socialwall_items" entity of the event whose oid a new OpenedEvent reports.
        return EventContentProvider.buildEntityUri(new OpenedEvent().getOid(), "socialwall_items").build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // has-more starts true and stays so until the first finished load replaces it with the
        // result of the next-page setting check.
        adapter = new SocialWallAdapter(null);
        adapter.setHasMore(true);
        getRecyclerView().addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                // The margin is added on all four sides of every tile, so neighbouring tiles end
                // up twice the margin apart. For example, a 4px margin gives an 8px gap between
                // tiles and 4px at the grid's outer edges.
                int offset = parent.getResources().getDimensionPixelSize(R.dimen.social_wall_tile_margin);
                //spacing all around the grid item
                outRect.set(offset, offset, offset, offset);
            }
        });
        getRecyclerView().setAdapter(adapter);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        EmptyListViewHolder emptyListViewHolder = new EmptyListViewHolder(view);
        emptyListViewHolder.setIconDrawable(getResources().
                getDrawable(com.pelnenix.bearing.R.drawable.sw_empty_state));
        emptyListViewHolder.setTitleText(getResources().
                getString(com.pelnenix.bearing.R.string.activity_feed_social_wall_empty_set_title));
        emptyListViewHolder.setDescriptionText(getResources().
                getString(com.pelnenix.bearing.R.string.activity_feed_social_wall_empty_set_body));
        initBackToTopButton(view);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.list_swipe_refresh);
        SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The spinner is switched off again only in onLoadFinished, after the refresh
                // broadcast has restarted the loader.
                swipeRefreshLayout.setRefreshing(true);
                refreshSocialWall();
            }
        };
        swipeRefreshLayout.setOnRefreshListener(listener);
        // After recreation, this reattaches to the existing loader 303 without fetching from the
        // network. On first creation only the fetch is started, and the loader is first created by
        // restartLoader once the refresh broadcast arrives.
        if(savedInstanceState != null)
        {
            getLoaderManager().initLoader(303, null, this);
        }
        else
        {
            refreshSocialWall();
        }
        registerBroadcastReceiver();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        scrollToTopListener = new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);

                // The button appears only once scrolling has settled. Any dragging or settling
                // state hides it until the list comes to rest.
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        recyclerView.getLayoutManager() instanceof LinearLayoutManager)
                {
                    // findFirstVisibleItemPosition returns -1 for an empty list, so "<= 0" also
                    // keeps the button hidden when there are no rows.
                    if (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() <= 0)
                    {
                        showBackToTopButton(false);
                    }
                    else
                    {
                        showBackToTopButton(true);
                    }
                }
                else
                {
                    showBackToTopButton(false);
                }
            }
        };

        getRecyclerView().addOnScrollListener(scrollToTopListener);

        // Both listeners are created fresh on every onStart and removed again in onStop. This
        // keeps a restart from stacking duplicate listeners on the RecyclerView. One added by a
        // refresh while stopped is removed first.
        if(loadMoreListener != null)
        {
            getRecyclerView().removeOnScrollListener(loadMoreListener);
        }
        loadMoreListener = getNewEndlessOnScrollListener();

        getRecyclerView().addOnScrollListener(loadMoreListener);

    }


    private RecyclerView.OnScrollListener getNewEndlessOnScrollListener()
    {
        // The cast requires the layout manager from setupLayoutManager to be a LinearLayoutManager
        // subclass; otherwise this throws ClassCastException.
        return new EndlessOnScrollListener((LinearLayoutManager) getRecyclerView().getLayoutManager())
        {
            @Override
            public void onLoadMore(int currentPage)
            {
                // hasMore reflects the next-page URL read in the last onLoadFinished. The activity
                // check skips the request while the fragment is detached.
                if (adapter.hasMore() && getActivity() != null)
                    FetchSocialWallDataIntentService.loadMoreSocialWall(getActivity());
            }
        };
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if(scrollToTopListener != null)
        {
            getRecyclerView().removeOnScrollListener(scrollToTopListener);
        }
        if(loadMoreListener != null)
        {
            getRecyclerView().removeOnScrollListener(loadMoreListener);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        unregisterBroadcastReceiver();
    }

    @Override
    protected RecyclerView.LayoutManager setupLayoutManager(Context context)
    {
        final AutoFitGridLayoutManager layoutManager =
                new AutoFitGridLayoutManager(context, getResources().getDimensionPixelSize(R.dimen.social_wall_tile_size));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                // Load-more spinner rows fill a whole row and each tile takes one column. With 3
                // columns, the spinner's span is 3 and every tile's span is 1.
                boolean span = adapter != null && adapter.getItemViewType(position) == R.layout.sw_load_more_spinner;
                return span ? layoutManager.getSpanCount() : 1;
            }
        });
        return layoutManager;
    }

    private void initBackToTopButton(View view)
    {
        backToTopButton = (TextView) view.findViewById(R.id.back_to_top_button);
        if (backToTopButton != null)
        {
            backToTopButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    // The jump happens without a smooth scroll, so the button is hidden here
                    // directly rather than left to the scroll listener.
                    getRecyclerView().getLayoutManager().scrollToPosition(0);
                    showBackToTopButton(false);
                }
            });
        }
    }

    private void showBackToTopButton(boolean show)
    {

        int visibility = show ? View.VISIBLE : View.GONE;

        if (backToTopButton != null)
        {
            // Called on every scroll state change, so the visibility is only written when it
            // actually differs.
            if (backToTopButton.getVisibility() != visibility)
            {
                backToTopButton.setVisibility(visibility);
            }
        }
    }

    private void refreshSocialWall()
    {
        // Returns immediately. The outcome reaches the fragment only as the
        // "com.pelnenix.socialwall.refreshed" broadcast handled by the receiver.
        FetchSocialWallDataIntentService.refreshSocialWall(getActivity());
    }

    /**
     * A fresh load-more listener replaces the old one, so nothing the old listener held carries
     * over into the refreshed list.
     */
    private void doneRefreshing()
    {
        if(loadMoreListener != null)
        {
            getRecyclerView().removeOnScrollListener(loadMoreListener);
        }

        loadMoreListener = getNewEndlessOnScrollListener();

        getRecyclerView().addOnScrollListener(loadMoreListener);
        // restartLoader, unlike initLoader, re-queries even when loader 303 already exists. On
        // first creation it also creates the loader.
        getLoaderManager().restartLoader(303, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Sorts newest first: rows with published values 200 and 100 come back as 200, then 100.
        String sortOrder = String.format("%s DESC", "published");
        return new CursorLoader(getContext(), getListUri(), null, null, null, sortOrder);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> objectLoader, Cursor data)
    {
        if (swipeRefreshLayout != null)
        {
            swipeRefreshLayout.setRefreshing(false);
        }
        boolean hasMore = false;
        // The fetch service's next-page URL is kept as an event setting. A null or empty value
        // means there is no further page, so hasMore stays false and onLoadMore stops requesting.
        String nextPageUrl = EventSetting.settingValueForName("socialWallItemsNextPageUrl");
        if(adapter != null)
        {
            if(!TextUtils.isEmpty(nextPageUrl))
            {
                hasMore = true;
            }
            adapter.setHasMore(hasMore);
            adapter.swapCursor(data);
            // As on the other list screens, the empty view stands in for a list without rows.
            View emptyView = getView() == null ? null : getView().findViewById(android.R.id.empty);
            if (emptyView != null)
            {
                emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
    }

    /**
     * Public and null-guarded, so a second call while a receiver exists registers nothing new.
     */
    public void registerBroadcastReceiver()
    {
        if(receiver == null)
        {
            receiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    doneRefreshing();
                }
            };
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                    new IntentFilter("com.pelnenix.socialwall.refreshed"));
        }
    }

    public void unregisterBroadcastReceiver()
    {
        // Clearing the field afterwards lets a later registerBroadcastReceiver register a new
        // receiver.
        if(receiver != null)
        {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            receiver = null;
        }
    }

}
