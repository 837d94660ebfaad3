/*
 * Lists notifications for the selected event in a recycler view, loaded through a CursorLoader
 * ordered newest first. Each non-empty load stores the top row's published_at in lastPublishedAt.
 * When the page loses its user-visible hint, or pauses while visible outside a configuration
 * change, markAsRead runs a background update. That update sets unread rows published at or before
 * the stored value to read. isVisible keeps the last hint, so only a page that was showing marks
 * its rows.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.os.AsyncTaskCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.list.NotificationsAdapter;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.view.EmptyListViewHolder;

import mobile.appr0Xok3vFUX.R;

public class NotificationsFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Starts with no cursor; onLoadFinished swaps in each new one.
     */
    NotificationsAdapter adapter;
    boolean isVisible;
    /**
     * Empty until a load returns rows, and markAsRead does nothing while it is empty.
     */
    String lastPublishedAt = "";

    @Override
    protected int getContentId() {
        return R.layout.notification_layout;
    }

    @Override
    protected Uri getListUri() {
        // Rebuilt on each call from the currently selected event, so the loader and the read
        // update both target that event.
        return EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "notifications").build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        adapter = new NotificationsAdapter(null);
        getRecyclerView().setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EmptyListViewHolder emptyListViewHolder = new EmptyListViewHolder(view);
        emptyListViewHolder.setIconDrawable(getResources().getDrawable(com.pelnenix.bearing.R.drawable.icon_notifications));
        emptyListViewHolder.setTitleText(getResources().getString(com.pelnenix.bearing.R.string.activity_feed_notifications_empty_set_title));
        emptyListViewHolder.setDescriptionText(getResources().getString(com.pelnenix.bearing.R.string.activity_feed_notifications_empty_set_body));
        emptyListViewHolder.actionButton.setVisibility(View.GONE);

        // initLoader with id 302 reuses an existing loader for this fragment instead of starting a
        // new query.
        getLoaderManager().initLoader(302, null, this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // ViewPager sets setUserVisibleHint(false) for hidden views, so lets grab this
        // piece of info
        if (!isVisibleToUser && isVisible) {
            markAsRead();
        }
        isVisible = isVisibleToUser;
    }

    public void markAsRead() {
        if (!TextUtils.isEmpty(lastPublishedAt)) {
            // The resolver is taken now: the fragment may be detached before the task runs.
            final ContentResolver resolver = getContext().getContentResolver();
            // params: the newest published_at value and the list uri
            AsyncTaskCompat.executeParallel(new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... params) {
                    ContentValues values = new ContentValues();
                    values.put("notification_state", "read");

                    // Only rows at or before the newest loaded timestamp that are still unread
                    // change, so notifications that arrived after the last load stay unread.
                    resolver.update(Uri.parse(params[1]), values,
                            String.format("%s <= ? AND %s = ?", "published_at", "notification_state"),
                            new String[]{ params[0], "unread" });
                    return null;
                }
            }, lastPublishedAt, getListUri().toString());
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // A configuration change such as rotation does not mark anything read; only a real pause
        // of a visible page does.
        if (!getActivity().isChangingConfigurations()) {
            if (isVisible) {
                markAsRead();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String orderBy = String.format("%s DESC", "published_at");

        // Null projection and selection load every column and every row under the event's
        // notifications URI.
        return new CursorLoader(getContext(), getListUri(), null, null, null, orderBy);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            if (data.getCount() > 0) {
                // With descending order the first row holds the newest published_at.
                data.moveToFirst();

                lastPublishedAt = data.getString(data.getColumnIndex("published_at"));
            }
        }

        if (adapter != null) {
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
