/*
 * Runs the event directory screen and routes each user action to its outcome. onCreate restores or
 * creates the model, wires the list, the search field and two local broadcast receivers, then
 * loads stored events and starts a hub sync. The adapter reads rows straight from the model, and
 * the IModelDelegate callbacks refresh it whenever a load finishes or the model changes. Opening
 * an event ends in one of three places: the guide, the access code dialog, or a download whose
 * result comes back through eventDownloaded. Deleting goes from long press to deletionHandler to
 * the action mode to EventDeletionTask, whose closing broadcast reloads the model.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventRegistration;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.multiselect.AListItemMultiSelectHandler;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.bearing.widget.KeyboardHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONObject;

/**
 * The event directory: the events on a timeline ({@link MyEventsModel}: past events, today,
 * upcoming events) above which a search field opens the hub's matching events in a
 * {@link SearchEventsListFragment}. On start it brings the directory up to date from the hub
 * ({@link EventSyncTask}) and reloads when the stored events change. Tapping an event opens it in
 * the event guide, once {@link EventDownloadService} has downloaded it. A long press selects a
 * downloaded event; the action mode's Delete undoes the download of the selected events.
 */
public class EventDirectoryActivity extends BaseToolbarActivity implements IModelDelegate,
        AListItemMultiSelectHandler.ListSelectionCallback {
    private static final String TAG = EventDirectoryActivity.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_DIRECTORY;

    /**
     * The search fragment is added under this tag, so search reuses a fragment that is already
     * showing and endSearch can find it to remove it.
     */
    static final String SEARCH_FRAGMENT_TAG = "eventSearch";
    /**
     * Bundle key for the model: onSaveInstanceState writes it and onCreate reads it back, so a
     * recreated activity keeps its loaded timeline.
     */
    private static final String STATE_MODEL = "myEventsModel";

    private MyEventsModel model;
    private ListView listView;
    private final MyEventsAdapter adapter = new MyEventsAdapter();
    /** The event tapped last, while it downloads. */
    private String openingOid;
    private final EventListItemDeletionHandler deletionHandler = new EventListItemDeletionHandler();
    /**
     * Non-null only between startSupportActionMode and onDestroyActionMode; onToggleSelection
     * relies on null to decide whether it must start a new mode.
     */
    private ActionMode actionMode;

    /** Exists while downloaded events are selected: its Delete undoes their downloads. */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The item id is what onActionItemClicked checks for, so any other item falls through
            // unhandled.
            MenuItem item = menu.add(Menu.NONE, R.id.action_delete, Menu.NONE, R.string.universal_delete);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() != R.id.action_delete) {
                return false;
            }
            // Each Delete hands over a fresh task, since an AsyncTask instance can run only once;
            // the application context keeps the task from holding onto this activity.
            deletionHandler.setAsyncTask(new EventDeletionTask(getApplicationContext()));
            deletionHandler.deleteItemsInQueue();
            // Finishing runs onDestroyActionMode, which clears the selection and resets
            // actionMode.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // This clears the selection however the mode ends, whether through Delete or the back
            // button.
            deletionHandler.clear();
            actionMode = null;
        }
    };

    private final BroadcastReceiver eventDataChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The same action EventDeletionTask broadcasts when it finishes, so deleted events
            // drop their downloaded state in the list.
            model.loadWithMore(false);
        }
    };

    private final BroadcastReceiver eventDownloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String oid = intent.getStringExtra(EventDownloadService.EXTRA_EVENT_OID);
            // Only the download this screen is waiting on counts: after tapping A and then B,
            // openingOid is B, so A's result is ignored.
            if (oid == null || !oid.equals(openingOid)) {
                return;
            }
            // Cleared before either outcome, so a second broadcast for the same oid neither
            // reopens the guide nor toasts again.
            openingOid = null;
            // Given the filter, any other action here is ACTION_DOWNLOAD_ERROR.
            if (EventDownloadService.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                openGuide(oid);
            } else {
                Toast.makeText(EventDirectoryActivity.this, R.string.directory_event_open_failed_message, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected int specifyContentViewId() {
        return R.layout.activity_event_directory;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getParcelable gives null when nothing was saved, which the next check turns into a fresh
        // model.
        model = savedInstanceState != null ? savedInstanceState.<MyEventsModel>getParcelable(STATE_MODEL) : null;
        if (model == null) {
            model = new MyEventsModel();
        }
        // Paired with removeDelegate in onDestroy.
        model.addDelegate(this);

        listView = (ListView) findViewById(R.id.event_directory_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = adapter.getItem(position);
                // Label rows hold no JSON, so tapping one does nothing.
                if (item instanceof JSONObject) {
                    openEvent(((JSONObject) item).optString("oid"));
                }
            }
        });
        // Registers this activity as the handler's ListSelectionCallback.
        deletionHandler.setCallback(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = adapter.getItem(position);
                Event event = item instanceof JSONObject ? SyncObject.findFirstByOid(Event.class, ((JSONObject) item).optString("oid")) : null;
                // Only downloaded events can be selected, because Delete undoes a download.
                if (event == null || !Boolean.TRUE.equals(event.getAsBoolean("is_downloaded"))) {
                    return false;
                }
                // The queue compares events by instance: a selected event is toggled as queued.
                for (Event selected : deletionHandler.getSelectedItems()) {
                    // If the oid is already queued, the queued instance replaces the one just
                    // loaded, so toggleSelection removes it rather than adding a second copy.
                    event = selected.getOid().equals(event.getOid()) ? selected : event;
                }
                deletionHandler.toggleSelection(event);
                return true;
            }
        });

        SearchView searchView = (SearchView) findViewById(R.id.event_directory_search);
        // Not iconified, so the field shows open rather than as an icon.
        searchView.setIconified(false);
        searchView.setQueryHint(getString(R.string.universal_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                KeyboardHelper.dismissKeyboard(EventDirectoryActivity.this);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the query brings the timeline back; returning false leaves the
                // SearchView's default handling in place.
                if (TextUtils.isEmpty(newText)) {
                    endSearch();
                }
                return false;
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(eventDataChanged, new IntentFilter("com.pelnenix.eventDataChanged"));
        IntentFilter downloadFilter = new IntentFilter(EventDownloadService.ACTION_DOWNLOAD_COMPLETE);
        downloadFilter.addAction(EventDownloadService.ACTION_DOWNLOAD_ERROR);
        LocalBroadcastManager.getInstance(this).registerReceiver(eventDownloaded, downloadFilter);
        // Stored events show at once, while the hub sync runs beside them.
        model.loadWithMore(false);
        // The thread pool executor keeps the sync from queueing behind other AsyncTasks on the
        // default serial executor.
        new DirectorySyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_MODEL, model);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventDataChanged);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventDownloaded);
        // Unregistering before cancel means a load ending during teardown no longer calls back
        // into this activity.
        model.removeDelegate(this);
        model.cancel();
        super.onDestroy();
    }

    /** Shows the hub's events matching the query in place of the timeline. */
    void search(String query) {
        if (DEBUG) CCLogger.log(TAG, "search", query);
        Fragment current = getSupportFragmentManager().findFragmentByTag(SEARCH_FRAGMENT_TAG);
        // A second search sends the new query to the fragment already showing instead of adding
        // another.
        if (current instanceof SearchEventsListFragment) {
            ((SearchEventsListFragment) current).onSearch(query);
        } else {
            SearchEventsListFragment fragment = new SearchEventsListFragment();
            Bundle args = new Bundle();
            args.putString("query", query);
            fragment.setArguments(args);
            // The query goes in as an argument for a fragment that does not exist yet.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.event_directory_search_results, fragment, SEARCH_FRAGMENT_TAG).commit();
        }
        listView.setVisibility(View.GONE);
        findViewById(R.id.event_directory_search_results).setVisibility(View.VISIBLE);
    }

    /** Closes the search results and shows the timeline again. */
    void endSearch() {
        Fragment current = getSupportFragmentManager().findFragmentByTag(SEARCH_FRAGMENT_TAG);
        // Null when no search was started, as when the field is cleared before any submit.
        if (current != null) {
            getSupportFragmentManager().beginTransaction().remove(current).commit();
        }
        findViewById(R.id.event_directory_search_results).setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a downloaded event in the guide; another is downloaded first, once a protected one
     * (the hub gave it no database URL) has its access code.
     */
    void openEvent(String oid) {
        Event event = SyncObject.findFirstByOid(Event.class, oid);
        // A downloaded event opens straight away.
        if (event != null && Boolean.TRUE.equals(event.getAsBoolean("is_downloaded"))) {
            openGuide(oid);
        } else if (event != null && TextUtils.isEmpty(event.getAsString("database_url"))) {
            EventAccessCodeDialogFragment.newInstance(oid).show(getSupportFragmentManager(), EventAccessCodeDialogFragment.TAG);
        } else {
            // An oid with no stored event also lands here; openingOid ties the coming broadcast to
            // this tap.
            openingOid = oid;
            startService(new Intent(this, EventDownloadService.class).putExtra(EventDownloadService.EXTRA_EVENT_OID, oid));
        }
    }

    /** Has the launcher select the event and open it. */
    private void openGuide(String oid) {
        // The Event is read fresh from the database at open time and passed as an extra.
        startActivity(new Intent(this, SplashController.class)
                .putExtra(SplashController.EXTRA_ACTIVE_EVENT, SyncObject.findFirstByOid(Event.class, oid)));
    }

    //////////////////////////////////////////////////
    // ListSelectionCallback

    /** Starts the action mode with the count of selected events, or ends it when none is. */
    @Override
    public void onToggleSelection(AListItemMultiSelectHandler<?> handler) {
        // An empty selection ends any open mode, and onDestroyActionMode then resets actionMode.
        if (handler.isEmpty()) {
            if (actionMode != null) {
                actionMode.finish();
            }
            return;
        }
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        // The title shows the current selection count, for example 3 after three long presses on
        // different downloaded events.
        actionMode.setTitle(getString(R.string.list_item_multi_select_title, handler.size()));
    }

    @Override
    public void onConfirmAction(AListItemMultiSelectHandler<?> handler) {
    }

    //////////////////////////////////////////////////
    // IModelDelegate

    @Override
    public void modelDidStartLoad(IModel model) {
    }

    /** Shows the events, scrolled to the current ones. */
    @Override
    public void modelDidFinishLoad(IModel model) {
        adapter.notifyDataSetChanged();
        // The start position is computed once the items are in, and the list then scrolls there.
        this.model.initStartPosition();
        listView.setSelection(this.model.getListPosition().getPosition());
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String errorMessage) {
        // The adapter is refreshed on failure too, so the list matches whatever the model holds.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void modelDidCancelLoad(IModel model) {
    }

    @Override
    public void modelDidChange(IModel model) {
        adapter.notifyDataSetChanged();
    }

    /** Brings the stored event directory up to date from the hub. */
    private static final class DirectorySyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // An interrupt ends the sync; it is only logged, and the list stays as the stored
                // events had it.
                new EventSyncTask(new AtomicBoolean()).sync();
            } catch (InterruptedException e) {
                CCLogger.warn(TAG, "doInBackground", "event directory sync interrupted");
            }
            return null;
        }
    }

    /**
     * Undoes each event's download: not downloaded, not selected, its database deleted, and no
     * longer registered with the hub as downloaded here; then the directory reloads.
     */
    private static final class EventDeletionTask extends AsyncTask<Event, Void, List<Event>> {
        /**
         * The class is static and keeps only the context, so it holds no reference to the
         * activity.
         */
        private final Context context;

        EventDeletionTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<Event> doInBackground(Event... events) {
            for (Event event : events) {
                // The flag is saved first, so the reloaded list shows the event as not downloaded.
                event.put("is_downloaded", false);
                event.save();
                // Clears the selected event when it is the one being removed.
                if (event.getOid().equals(Event.getSelectedEventOid())) {
                    Event.setSelectedEvent(null);
                }
                StorageManager.getInstance().deleteEventDatabase(event.getOid());
                new EventRegistration(event.getOid()).unregister();
                if (DEBUG) CCLogger.log(TAG, "doInBackground", "deleted " + event.getOid());
            }
            return Arrays.asList(events);
        }

        @Override
        protected void onPostExecute(List<Event> events) {
            // Wakes eventDataChanged, which reloads the model on the main thread.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pelnenix.eventDataChanged"));
        }
    }

    /** The model's items: events on the timeline, and its markers as label rows. */
    private final class MyEventsAdapter extends EventRows.Adapter {

        @Override
        public int getCount() {
            // The model is read directly, so any change to it needs a notifyDataSetChanged to
            // reach the list.
            return model.getCount();
        }

        @Override
        public Object getItem(int position) {
            return model.getItem(position);
        }

        @Override
        CharSequence label(Object item) {
            // Non-JSON items are markers, and their string form chooses the label.
            return getString(labelFor(String.valueOf(item)));
        }

        private int labelFor(String marker) {
            switch (marker) {
                case "separator 1":
                    return R.string.directory_separator_today;
                case "today":
                    return R.string.directory_no_events_today;
                case "separator 2":
                    return R.string.directory_separator_upcoming;
                case "upcoming":
                    return R.string.directory_no_upcoming_events;
                // Any other marker, one the cases above do not name, gets the hidden-event label.
                default:
                    return R.string.directory_access_hidden_event;
            }
        }
    }
}
