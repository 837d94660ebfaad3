/*
 * Search screen of the event directory. It keeps the current term, taken first from the "query"
 * argument. It turns that term into a first-page URL that the search loader later parses back. A
 * new search replaces the term and restarts the loader under the same id.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.List;

public class SearchEventsListFragment extends BaseEventListFragment {
    private String searchTerm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            searchTerm = getArguments().getString("query");
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setupEmptyView(View emptyView) {
        EmptyListViewHolder vh = new EmptyListViewHolder(emptyView);
        vh.setTitleText(getString(R.string.directory_search_empty_set));
    }

    /**
     * Returns null when there is no term. The loader then has no search term and finds no local
     * matches.
     */
    protected String getFirstPageUrl() {
        String firstPageUrl = null;

        if (searchTerm != null) {
            String baseUrl = getBaseEventDirectoryUrl();
            Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
            builder.appendQueryParameter("hidden", Boolean.toString(true));
            builder.appendQueryParameter("window", "ordered");
            // The loader reads the term back from this "search" parameter, so the name must stay
            // in step with SearchEventsListAsyncTaskLoader.
            builder.appendQueryParameter("search", searchTerm);

            firstPageUrl = builder.toString();
        }

        return firstPageUrl;
    }

    @Override
    protected Loader<List<Object>> createLoader(int id, Bundle args) {
        return new SearchEventsListAsyncTaskLoader(getContext(), getFirstPageUrl());
    }

    @Override
    protected int getLoaderId() {
        // The same id is used by restartLoader in onSearch, so both must refer to one loader.
        return 307;
    }

    public void onSearch(String newSearchQuery) {
        searchTerm = newSearchQuery;
        // getFirstPageUrl is rebuilt from the new term when createLoader runs for the restarted
        // loader.
        getLoaderManager().restartLoader(getLoaderId(), null, new LightWeightEventsLoaderCallback());
    }

    @Override
    public String getQuery() {
        return searchTerm;
    }
}
