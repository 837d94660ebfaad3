/*
 * Shows the notes held by a MyNotesModel as a card list, with multi-select deletion and an email
 * export. Each onResume rebuilds the adapter and model through setupData, which sets up the empty
 * view and starts a parallel background load. onResume also registers a local broadcast receiver
 * that reloads only when the list is empty or the user is not authenticated. One deletion handler
 * holds the selection and is shared by the list adapter, the contextual action mode and the saved
 * instance state; onToggleSelection starts, retitles or finishes the action mode as that selection
 * changes. The export builds an HTML body from the loaded model and the active event, then opens
 * an email chooser.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.list.NotesDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.model.list.MyNotesModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.multiselect.AListItemMultiSelectHandler;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.client.view.EmptyListListener;
import com.pelnenix.bearing.widget.BaseDrawerActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;

import java.text.DateFormat;

import mobile.appr0Xok3vFUX.R;

public class MyNotesListFragment extends ListViewFragment implements AListItemMultiSelectHandler.ListSelectionCallback, EmptyListListener {

    private static final String TAG = MyNotesListFragment.class.getSimpleName();
    /**
     * Gates the debug logging in onSaveInstanceState and setupDataSource.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_NOTES;

    /**
     * Holds the items queued for deletion. It is handed to each NotesDataSourceAdapter built in
     * setupData and parcelled under "deleteQueue" in onSaveInstanceState, so a selection survives
     * recreation.
     */
    private ListItemSelectionHandler<CompassItem> deletionHandler;
    private EmptyListViewHolder emptyListViewHolder;

    /**
     * Non-null only while the contextual delete bar is shown; onDestroyActionMode and
     * onSaveInstanceState set it back to null.
     */
    protected ActionMode mActionMode;
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Add a "Delete" item to the menu.
            MenuItem item = menu.add(Menu.NONE, R.id.action_delete, Menu.NONE, com.pelnenix.bearing.R.string.universal_delete);
            item.setIcon(android.R.drawable.ic_menu_delete);

            // Set the MenuItem to always show in the Action Bar.
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            // Returning true lets the action mode open with the single Delete item.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done.
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            switch (item.getItemId()) {
                case R.id.action_delete:
                    // Deletes the queued items, then reports the change through onToggleSelection,
                    // which finishes the mode if the queue is now empty or retitles it with the
                    // remaining count.
                    deletionHandler.deleteItemsInQueue();
                    onToggleSelection(deletionHandler);
                    // When the list has become empty the options menu is rebuilt, so
                    // onPrepareOptionsMenu can hide the export item.
                    if (model.isEmpty()) {
                        getActivity().supportInvalidateOptionsMenu();
                    }
                    result = true;
                default:
                    break;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The queue is cleared only while mActionMode is still set; onSaveInstanceState nulls
            // it first, so a selection that was just saved is not wiped when the mode is torn
            // down.
            if (mActionMode != null) {
                if (deletionHandler != null) {
                    deletionHandler.clear();
                    // invalidateViews redraws the rows so their selected state disappears; it is
                    // skipped once the fragment's view is gone.
                    if (getView() != null) {
                        getListView().invalidateViews();
                    }
                }
            }
            mActionMode = null;
        }
    };

    private Bundle listState;
    /**
     * Replaced by setupData on each onResume and null before the first call, which
     * onPrepareOptionsMenu checks for.
     */
    private MyNotesModel model;

    private BroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // A restored queue comes from the "deleteQueue" parcel written in onSaveInstanceState; a
        // fresh start gets a new handler.
        if (savedInstanceState != null) {
            deletionHandler = savedInstanceState.getParcelable("deleteQueue");
        } else {
            deletionHandler = new CompassItemListItemDeletionHandler();
        }

        // getParcelable returns null when the key is absent, so the callback is only set on a real
        // handler.
        if (deletionHandler != null) {
            deletionHandler.setCallback(this);
        }

        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A populated list is not reloaded on every broadcast; a refresh happens only
                    // for an empty list or a signed-out user.
                    if (model.getCount() < 1 || !AuthenticationHelper.isAuthenticated()) {
                        setupData();
                    }
                }
            };
        }
    }

    /**
     * Unregistering first means the call in each onResume never leaves the same receiver
     * registered twice with LocalBroadcastManager.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_card_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rows may take focus so their own controls get clicks, the transparent selector drops the
        // press highlight, and the list stays hidden until loadNotes finishes.
        getListView().setItemsCanFocus(true);
        getListView().setSelector(android.R.color.transparent);
        setListShown(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (DEBUG) {
            CCLogger.log(TAG, "onSaveInstanceState", String.format("outState = %s", outState));
        }
        // Fragment arguments are copied into the saved state next to the delete queue.
        if (getArguments() != null) {
            outState.putAll(getArguments());
        }

        outState.putParcelable("deleteQueue", deletionHandler);
        super.onSaveInstanceState(outState);
        // Clearing this here means onStop will not finish the action mode, and onDestroyActionMode
        // will not clear the queue that was just saved.
        mActionMode = null;
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        Bundle bundle = getArguments();

        if (DEBUG) {
            CCLogger.log(TAG, "setupDataSource", String.format("bundle = %s", bundle));
        }
    }

    /**
     * Builds a new adapter and model on each call, making the adapter the model's delegate and
     * this fragment the adapter's delegate, then prepares the empty view and starts loading.
     * Called from onResume and from the broadcast receiver.
     */
    protected void setupData() {
        NotesDataSourceAdapter adapter = new NotesDataSourceAdapter(deletionHandler);
        model = new MyNotesModel();
        adapter.setModel(model);
        adapter.setDelegate(this);
        model.addDelegate(adapter);
        setListAdapter(adapter);

        // The holder wraps the current view, so this needs the fragment's view to exist.
        emptyListViewHolder = new EmptyListViewHolder(getView());
        emptyListViewHolder.setIconDrawable(getResources().getDrawable(com.pelnenix.bearing.R.drawable.icon_notes));
        checkIfAuthenticated(this);

        loadNotes();
    }

    private void loadNotes() {
        // The task loads and finishes the model it was started for, even if setupData has
        // since replaced the field.
        final MyNotesModel model = this.model;
        CustomAsyncTask<Void, Void, Void> task = new CustomAsyncTask<Void, Void, Void>(getActivity()) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // the view may be gone if the async task outlived the fragment's view
                if (getView() != null) {
                    setListShown(false);
                }

                // didStartLoad runs on the main thread before loadWithMore(false) runs in the
                // background, and didFinishLoad runs after it, so the model's load is bracketed on
                // the main thread.
                model.didStartLoad();
            }

            @Override
            protected Void doInBackground(Void... params) {
                model.loadWithMore(false);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                model.didFinishLoad();

                // the view may be gone if the async task outlived the fragment's view
                if (getView() != null) {
                    setListShown(true);
                    // The scroll position is restored only after loading, once the rows it refers
                    // to exist.
                    restoreListPosition();
                }
            }
        };
        // executeParallel runs the task on the thread pool executor, so it is not queued behind
        // other serial AsyncTasks.
        AsyncTaskCompat.executeParallel(task);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getString(com.pelnenix.bearing.R.string.my_notes_title));

        // The activity title goes into the analytics values only when present; the page view is
        // logged on each start.
        if (getActivity() != null && getActivity().getTitle() != null) {
            getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, getActivity().getTitle().toString());
        }
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_LIST,
                null,
                getArguments(),
                getMetricsStringValues());
    }

    /**
     * Sends the user to the login page with the notes URI string as the return target; any
     * exception is logged instead of thrown, so the caller still finishes its activity.
     */
    protected void login() {
        try {
            AuthenticationHelper.redirectToLoginPage(getContext(), "nx://notes");
        } catch (Exception e) {
            CCLogger.error(TAG, "login", "Exception occurred while logging in", e);
        }
    }

    @Override
    public void setupAuthenticatedEmptyList() {
        emptyListViewHolder.setTitleText(getResources().getString(com.pelnenix.bearing.R.string.my_notes_empty_set_title));
        emptyListViewHolder.title.setVisibility(View.VISIBLE);
        emptyListViewHolder.setDescriptionText(getResources().getString(com.pelnenix.bearing.R.string.my_notes_empty_set_body));

        emptyListViewHolder.actionButton.setVisibility(View.GONE);
    }

    @Override
    public void setupNotAuthenticatedEmptyList() {
        emptyListViewHolder.title.setVisibility(View.GONE);
        emptyListViewHolder.setDescriptionText(getResources().getString(com.pelnenix.bearing.R.string.my_notes_log_in_prompt));

        emptyListViewHolder.setActionButtonText(getResources().getString(com.pelnenix.bearing.R.string.my_notes_log_in_button));
        emptyListViewHolder.actionButton.setVisibility(View.VISIBLE);

        emptyListViewHolder.setActionButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
                getActivity().finish();
            }
        });
    }

    @Override
    public void onPause() {
        // listState is created once and emptied on each pause.
        if (listState == null) {
            listState = new Bundle();
        }
        if (!listState.isEmpty()) {
            listState.clear();
        }

        // Paired with registerReceiver in onResume, so no reload broadcasts are handled while
        // paused.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Hides a title-bar button in the host activity when its layout has one.
        View toggle = getActivity().findViewById(R.id.cc_title_bar_right_button);
        if (toggle != null) {
            toggle.setVisibility(View.GONE);
        }

        // make sure to finish any action modes that might still be visible.
        if (mActionMode != null) {
            // Finishing here runs onDestroyActionMode while mActionMode is still set, so the
            // selection is cleared.
            mActionMode.finish();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After recreation the restored queue may hold items, so the action mode is reopened and
        // titled with the count; with 3 queued items, 3 is formatted into
        // list_item_multi_select_title.
        if (deletionHandler != null && !deletionHandler.isEmpty()) {
            if (mActionMode == null) {
                mActionMode = ((CustomListActivity) getActivity()).startSupportActionMode(mActionModeCallback);
            }

            mActionMode.setTitle(String.format(getResources().getString(com.pelnenix.bearing.R.string.list_item_multi_select_title), deletionHandler.size()));
        }

        // The model is rebuilt on every resume, so returning from login or another screen reloads
        // the notes.
        setupData();

        // Reload broadcasts; the receiver acts on them only for an empty list or a signed-out
        // user.
        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction("com.pelnenix.userAggregateSynced");
        refreshFilter.addAction("com.pelnenix.userUpdated");
        registerReceiver(receiver, refreshFilter);
    }

    @Override
    public void onConfirmAction(AListItemMultiSelectHandler<?> handler) {
        // Reloads the model directly in this callback, not through the background task in
        // loadNotes.
        model.loadWithMore(false);
    }

    /**
     * Opens the action mode on the first toggle when the host is a CustomListActivity, then
     * finishes it once the queue is empty or retitles it with the queue size. Also called after a
     * delete.
     */
    @Override
    public void onToggleSelection(AListItemMultiSelectHandler<?> handler) {

        if (getActivity() != null) {
            if (mActionMode==null && getActivity() instanceof CustomListActivity) {
                mActionMode = ((CustomListActivity) getActivity()).startSupportActionMode(mActionModeCallback);
            } else {
                CCLogger.warn(TAG, "onToggleSelection: ", "activity not of expected type.");
            }


            if (deletionHandler != null && mActionMode != null) {
                if (deletionHandler.isEmpty()) {
                    mActionMode.finish();
                } else {
                    mActionMode.setTitle(String.format(getResources().getString(com.pelnenix.bearing.R.string.list_item_multi_select_title), deletionHandler.size()));
                }

            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The export item is added on every menu build; onPrepareOptionsMenu decides whether it
        // shows.
        MenuItem exportNotes = menu.add(Menu.NONE, R.id.action_export, Menu.NONE, com.pelnenix.bearing.R.string.export_button);
        exportNotes.setIcon(com.pelnenix.bearing.R.drawable.ic_nav_export_contacts_selector);

        MenuItemCompat.setShowAsAction(exportNotes, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // In a BaseDrawerActivity host, export is visible only when the user is authenticated and
        // a model exists with at least one note.
        if (getActivity() instanceof BaseDrawerActivity) {
            MenuItem export = menu.findItem(R.id.action_export);
            export.setVisible(AuthenticationHelper.isAuthenticated()&&(model!=null&&!model.isEmpty()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.action_export: {
                shareNotesByEmail();
                // Logs how many rows the model held when exported.
                AnalyticsEngine.logNoteExport(model.getCount());
                result = true;
                break;
            }

            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    /**
     * ACTION_SENDTO with a mailto URI targets email apps; the HTML body is turned into styled text
     * by Html.fromHtml before it goes into EXTRA_TEXT.
     */
    private void shareNotesByEmail() {
        String mailId = "";
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri
                .fromParts("mailto", mailId, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getEmailSubject());
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getEmailBody()));
        getActivity().startActivity(Intent.createChooser(emailIntent, getString(com.pelnenix.bearing.R.string.universal_action_chooser)));
    }

    @Nullable
    private String getEmailSubject() {
        String subject = null;

        Event event = ActiveEventHelper.getActiveEvent(this);
        if (event != null) {
            subject = getString(com.pelnenix.bearing.R.string.my_notes_from_eventname, event.getName());
        }

        return subject;
    }

    @Nullable
    String getEmailBody() {
        final String body;

        Event event = ActiveEventHelper.getActiveEvent(this);
        if (event == null) {
            body = null;
        } else {

            String eventShortName = event.getShortName();
            String eventUrl = buildUrl("https",
                    CompassUriBuilder.getOnlineEventGuideBaseUrl(),
                    String.format("/%s", eventShortName));

            StringBuilder builder = new StringBuilder();
            builder.append("<p>").append(getString(com.pelnenix.bearing.R.string.my_notes_have_taken_at)).append(" ")
                    .append(String.format("<a href=\"%s\">%s</a>", eventUrl, event.getName()))
                    .append(".").append("<br><br>").append(eventUrl)
                    .append("</p>");

            for (int i = 0; i < model.getCount(); i++) {
                MyNotesModel.MyNote myNote = model.getItem(i);
                CompassItem compassItem = myNote.getCompassItem();
                String oid = compassItem.getEntityRecordOid();
                String tableName = compassItem.getEntityTableName();
                CompassItem.TableNameProvider tableNameProvider = CompassItem.TableNameProvider.providerFor(tableName);
                // The note is escaped so its own <, > and & stay text; its line breaks become
                // <br>, because Html.fromHtml collapses plain newlines.
                String note = TextUtils.htmlEncode(compassItem.getMessage()).replace("\n", "<br>");
                // Uses the default locale's date-time style.
                String timestamp = DateFormat.getDateTimeInstance().format(compassItem.getUpdatedAt());
                String lastUpdated = String.format(
                        getString(com.pelnenix.bearing.R.string.my_notes_last_updated), timestamp);
                // The name is escaped as well, because it is placed as HTML text and as link text.
                String compassItemName = TextUtils.htmlEncode(myNote.getName());

                builder.append(getString(com.pelnenix.bearing.R.string.my_notes_export_separator)).append("<p>");
                // Items from the contacts table, or whose table has no TableNameProvider, get
                // their name as plain text and no link.
                if (tableName.equals("contacts") || tableNameProvider == null) {
                    builder.append(compassItemName);

                    builder.append("<br>").append(lastUpdated).append("<br><br>").append(note).append("</p>");
                } else {
                    String provider = tableNameProvider.getSingularForm();
                    final String contentUrl = buildUrl("https",
                            CompassUriBuilder.getOnlineEventGuideBaseUrl(),
                            String.format("/%s/%s/%s", eventShortName, provider, oid));

                    builder.append(String.format("<a href=\"%s\">%s</a>", contentUrl, compassItemName));
                    builder.append("<br>").append(lastUpdated).append("<br><br>").append(note)
                            .append("<br><br>").append(contentUrl).append("</p>");
                }
            }
            body = builder.toString();
        }

        return body;
    }

    /**
     * encodedAuthority keeps the base URL string as given, while path() encodes characters other
     * than '/' as needed.
     */
    private static String buildUrl(String scheme, String authority, String path) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(scheme);
        uriBuilder.encodedAuthority(authority);
        uriBuilder.path(path);

        return uriBuilder.build().toString();
    }
}
