package com.pelnenix.bearing.client.eventdirectory.event;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONObject;

/**
 * A list of events from the hub's event directory, loaded by the subclass's loader (a list of
 * event JSON objects with Calendar month headers, see {@link EventsListAsyncTaskLoader}). The
 * empty view shows when a load finds no events; tapping an event opens it in the directory.
 */
public abstract class BaseEventListFragment extends Fragment {

    private final EventListAdapter adapter = new EventListAdapter();
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_list, container, false);
        ListView list = (ListView) view.findViewById(R.id.event_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                Object item = adapter.getItem(position);
                // Month header rows, which are Calendar items, do nothing when tapped. Event rows
                // open only when the host is an EventDirectoryActivity.
                if (item instanceof JSONObject && getActivity() instanceof EventDirectoryActivity) {
                    ((EventDirectoryActivity) getActivity()).openEvent(((JSONObject) item).optString("oid"));
                }
            }
        });
        // Set before initLoader, because the loader callback reads it.
        emptyView = view.findViewById(R.id.event_list_empty);
        setupEmptyView(emptyView);
        // An existing loader with this id is reused, for example when the view is recreated, and
        // its last data is delivered again.
        getLoaderManager().initLoader(getLoaderId(), null, new LightWeightEventsLoaderCallback());
        return view;
    }

    /** Fills in the view shown when there are no events. */
    protected void setupEmptyView(View emptyView) {
    }

    /**
     * Must return a loader that yields month headers and event JSON rows, since EventListAdapter
     * renders exactly those two kinds.
     */
    protected abstract Loader<List<Object>> createLoader(int id, Bundle args);

    /**
     * Must be unique within this fragment's LoaderManager, or initLoader returns another list's
     * loader.
     */
    protected abstract int getLoaderId();

    /** @return the search term of the list, if it has one */
    public abstract String getQuery();

    /**
     * @return the hub's event directory URL; for a signed-in user with the access token and the
     * preview events
     */
    String getBaseEventDirectoryUrl() {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_SCOPED_URL);
        if (AuthenticationHelper.isAuthenticated()) {
            // Only a signed-in user gets the token and the preview events.
            builder.appendAccessToken();
            builder.appendQueryParameter("preview", "preview");
        }
        return builder.toString();
    }

    /**
     * Creates the subclass's loader and shows its events.
     */
    class LightWeightEventsLoaderCallback implements LoaderManager.LoaderCallbacks<List<Object>> {

        @Override
        public Loader<List<Object>> onCreateLoader(int id, Bundle args) {
            return createLoader(id, args);
        }

        @Override
        public void onLoadFinished(Loader<List<Object>> loader, List<Object> data) {
            adapter.setItems(data);
            if (emptyView != null) {
                // The empty view follows each finished load, and an empty load shows it.
                emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Object>> loader) {
            // Cleared so the adapter keeps no data from the loader that was reset.
            adapter.setItems(null);
        }
    }

    /** Month headers and event rows. */
    private static final class EventListAdapter extends EventRows.Adapter {
        private List<Object> items = new ArrayList<Object>();

        void setItems(List<Object> items) {
            // Null counts as an empty list.
            this.items = items != null ? items : new ArrayList<Object>();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        CharSequence label(Object item) {
            // Called only for Calendar header items. It gives the full month name and four-digit
            // year in the device's language.
            return new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(((Calendar) item).getTime());
        }
    }
}
