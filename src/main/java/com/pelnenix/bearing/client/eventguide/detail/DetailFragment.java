/*
 * Builds the detail screen for the record named by the "tableName" and "oid" arguments and wires
 * its actions. onCreateView maps a schedule item that points to an activity onto that activity,
 * then picks a DetailLayoutBuilder by table. That builder fills the content, with this fragment as
 * its OnBuildCallback, whose setup methods show or hide buttons. The nested listeners act on the
 * builder's model object. On a subsession, schedule and bookmark taps first let SubsessionHelper
 * ask whether to act on the group. Message and bookmark taps pass actionRedirected's sign-in check
 * first.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.detail.factory.AttendeeLayoutBuilder;
import com.pelnenix.bearing.client.eventguide.detail.factory.DetailLayoutBuilder;
import com.pelnenix.bearing.client.eventguide.detail.factory.NoteLayoutBuilder;
import com.pelnenix.bearing.client.eventguide.detail.factory.ScheduleItemLayoutBuilder;
import com.pelnenix.bearing.client.eventguide.detail.factory.SessionLayoutBuilder;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderDialogFragment;
import com.pelnenix.bearing.client.eventguide.survey.SurveyFragment;
import com.pelnenix.bearing.client.eventguide.survey.SurveyStub;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.CompassItem.ConnectedStatus;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SocialConnection;
import com.pelnenix.bearing.client.model.SocialNetwork;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.bearing.client.socialsharing.OneTapHubHandler;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.DebugConstants;

import java.util.List;

import mobile.appr0Xok3vFUX.R;

/**
 * The detail screen of one record (nx://detail?tableName=…&oid=…): a session ("activities" or
 * "sessions"), a person ("attendees", "contacts", by contact id) or a schedule item
 * ("schedule_items"; one of a session shows the session). A {@link DetailLayoutBuilder} chosen by
 * the table fills the content; this fragment holds the actions: add to / remove from My Schedule,
 * bookmark, send message, set a reminder and the session survey.
 */
public class DetailFragment extends Fragment implements OnBuildCallback {
    static final String TAG = DetailFragment.class.getSimpleName();
    static final boolean DEBUG = DebugConstants.DEBUG_DETAIL;

    /**
     * Set once in onCreateView and null for a table createBuilder does not know. The nested
     * listeners and tasks read the shown record from it through getModelObject.
     */
    DetailLayoutBuilder builder;
    /**
     * True from a send-message tap until ShowMessagesTask's onPostExecute clears it.
     */
    boolean sendMessageTapped;

    private View root;
    private View addButton;
    private View removeButton;
    /**
     * Set only by setupBookmarks, and only when the record can be bookmarked. isBookmarkSelected
     * reads it, so it is null before then.
     */
    private View bookmarkButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_detail, container, false);
        addButton = root.findViewById(R.id.detail_schedule_add);
        removeButton = root.findViewById(R.id.detail_schedule_remove);
        // The listeners are attached now; setupScheduleButtonVisibility decides later which of the
        // two buttons is visible.
        addButton.setOnClickListener(new AddToScheduleClickListener(this));
        removeButton.setOnClickListener(new RemoveFromScheduleClickListener(this));

        Bundle args = getArguments();
        // Missing arguments give a null table and oid, which leads to the warning below.
        String tableName = args == null ? null : args.getString("tableName");
        String oid = args == null ? null : args.getString("oid");
        // Example: a schedule item with entity_table_name "activities" and entity_record_oid "A7"
        // becomes table "activities", oid "A7", and so SessionLayoutBuilder. Any other schedule
        // item stays with ScheduleItemLayoutBuilder.
        if ("schedule_items".equals(tableName)) {
            // A schedule item of a session shows the session itself.
            ScheduleItem item = SyncObject.findFirstByOid(ScheduleItem.class, oid);
            if (item != null && "activities".equals(item.getAsString("entity_table_name"))
                    && !TextUtils.isEmpty(item.getAsString("entity_record_oid"))) {
                tableName = "activities";
                oid = item.getAsString("entity_record_oid");
            }
        }
        builder = createBuilder(tableName);
        // Returns the bare layout; no builder callback runs, so the buttons keep their layout
        // defaults.
        if (builder == null || oid == null) {
            CCLogger.warn(TAG, "onCreateView", "nothing to show for " + tableName + " " + oid);
            return root;
        }
        builder.build(this, inflater, (ViewGroup) root.findViewById(R.id.detail_content), oid);
        // The message button appears only when an attendee or contact record was found.
        if (builder instanceof AttendeeLayoutBuilder && builder.getModelObject() != null) {
            View message = root.findViewById(R.id.detail_message);
            message.setVisibility(View.VISIBLE);
            message.setOnClickListener(new SendMessageClickListener(this));
        }
        if (builder instanceof SessionLayoutBuilder && builder.getModelObject() != null && SurveyStub.shouldShowSurvey()) {
            // A final copy for the click listener, since oid may be reassigned above.
            final String sessionOid = oid;
            View survey = root.findViewById(R.id.detail_survey);
            survey.setVisibility(View.VISIBLE);
            survey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The survey's web page, in the guide's screen.
                    Intent intent = new Intent(getActivity(), GuideActivity.class);
                    intent.putExtra(GuideActivity.EXTRA_FRAGMENT_CLASS, SurveyFragment.class.getName());
                    intent.putExtra("oid", sessionOid);
                    startActivity(intent);
                }
            });
        }
        return root;
    }

    /**
     * @return the builder for the table, or null when this screen cannot show its records
     */
    static DetailLayoutBuilder createBuilder(String tableName) {
        // Equals is called on the constants, so a null table falls through to null without an
        // exception. Both "activities" and "sessions" use the session builder.
        if ("activities".equals(tableName) || "sessions".equals(tableName)) {
            return new SessionLayoutBuilder();
        }
        if ("attendees".equals(tableName) || "contacts".equals(tableName)) {
            return new AttendeeLayoutBuilder();
        }
        if ("schedule_items".equals(tableName)) {
            return new ScheduleItemLayoutBuilder();
        }
        if ("compass_items".equals(tableName)) {
            return new NoteLayoutBuilder();
        }
        return null;
    }

    /**
     * Sends a user who is not signed in to sign in first.
     *
     * @return true when the user was sent away, so the action must not go on
     */
    boolean actionRedirected(SyncableAction action, View v) {
        // A detached fragment counts as redirected, so the action stops.
        if (getActivity() == null) {
            return true;
        }
        AccessHandler accessHandler = (AccessHandler) getActivity().getSupportFragmentManager()
                .findFragmentByTag(AccessHandler.FRAGMENT_TAG);
        // Without an AccessHandler fragment there is no sign-in check, and the action goes on.
        if (accessHandler == null) {
            return false;
        }
        String nxUrl = getActivity().getIntent().getDataString();
        return accessHandler.redirectToLoginPage(true, action.name(), nxUrl, getArguments());
    }

    /**
     * Flips the bookmark button and bookmarks the shown record, or removes its bookmark.
     */
    void toggleBookmark(View view) {
        // The button flips even when the record cannot be bookmarked; in that case nothing is
        // stored.
        view.setSelected(!view.isSelected());
        SyncObject item = builder.getModelObject();
        String table = getBookmarkTableName();
        if (item == null || table == null) {
            return;
        }
        BookmarkHelper helper = new BookmarkHelper();
        // The state after the flip is the state to store: selected means bookmark.
        if (view.isSelected()) {
            helper.bookmarkSingle(table, item.getOid());
        } else {
            helper.unBookmarkSingle(table, item.getOid());
        }
    }

    /**
     * Puts the shown session on the schedule.
     */
    void addToSchedule(View view) {
        SyncObject item = builder.getModelObject();
        // Only a session that is not already scheduled is added, so a second tap adds nothing.
        // Appointments cannot be added here.
        if (item instanceof Session && !ScheduleItem.isScheduleItem(item.getOid())) {
            MyScheduleHandler.addToSchedule((Session) item);
        }
    }

    /**
     * Takes the shown session, or the shown appointment, off the schedule.
     */
    void removeFromSchedule(View view) {
        SyncObject item = builder.getModelObject();
        if (item instanceof Session) {
            // A session is removed by table "activities" and its oid; an appointment is removed as
            // the ScheduleItem itself.
            MyScheduleHandler.removeFromSchedule("activities", item.getOid());
        } else if (item instanceof ScheduleItem && item.getOid() != null) {
            MyScheduleHandler.remove((ScheduleItem) item);
        }
    }

    /**
     * Shows "add" for a session that is not on the schedule and "remove" for one that is or for an
     * appointment that still exists; neither for other records.
     */
    void setupScheduleButtonVisibility() {
        if (addButton == null || builder == null) {
            return;
        }
        SyncObject item = builder.getModelObject();
        boolean canAdd = false;
        boolean canRemove = false;
        if (item instanceof Session) {
            // Example: a scheduled session gives canAdd false and canRemove true, so only "remove"
            // shows. After removal, a rerun shows only "add".
            boolean scheduled = ScheduleItem.isScheduleItem(item.getOid());
            canAdd = !scheduled;
            canRemove = scheduled;
        } else if (item instanceof ScheduleItem) {
            // The appointment is looked up again in the store, so once it is deleted the remove
            // button hides.
            canRemove = SyncObject.findFirstByOid(ScheduleItem.class, item.getOid()) != null;
        }
        // Any other record, or no record, leaves both flags false, so both buttons are gone.
        addButton.setVisibility(canAdd ? View.VISIBLE : View.GONE);
        removeButton.setVisibility(canRemove ? View.VISIBLE : View.GONE);
    }

    /**
     * @return the table bookmarks of the shown record name, or null when it cannot be bookmarked
     */
    String getBookmarkTableName() {
        // Only sessions can be bookmarked, and they are stored under table "activities".
        // setupBookmarks and SaveBookmarkTask treat null as not bookmarkable.
        return builder != null && builder.getModelObject() instanceof Session ? "activities" : null;
    }

    boolean isBookmarkSelected() {
        return bookmarkButton != null && bookmarkButton.isSelected();
    }

    @Override
    public ILoadableHandler getBitmapHandler() {
        BitmapHandlerFactory factory = new BitmapHandlerFactory(getActivity());
        // The round default avatar stands in until an image loads.
        factory.setDefaultLoadable(R.drawable.default_avatar_round);
        return factory.getListBitmapHandler();
    }

    /**
     * @return a click listener that opens the nx:// URL kept as the clicked view's tag
     */
    @Override
    public View.OnClickListener getSharedClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object url = v.getTag();
                if (url != null && getActivity() != null) {
                    startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(), url.toString()));
                }
            }
        };
    }

    /**
     * Adds a button for the connection's network to the container. A tap on a connected one opens
     * the connection's profile link; on one not connected it asks the hub to connect, then caches
     * and shows the new state.
     */
    @Override
    public void initOneTapButton(final SocialConnection socialConnection, View view) {
        // The buttons are added as children, so a view that is not a container gets none.
        if (!(view instanceof ViewGroup)) {
            return;
        }
        // Each call adds one more button for the connection.
        final Button button = new Button(view.getContext());
        showOneTapState(button, socialConnection);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read at tap time, so after connectOneTap succeeds the same button
                // opens the profile link.
                if (isConnected(socialConnection)) {
                    String url = socialConnection.getAsString("link_url");
                    try {
                        if (!TextUtils.isEmpty(url)) {
                            startActivity(new IntentBuilder().buildIntentFromUrl(v.getContext(), url));
                        }
                    } catch (NullIntentException e) {
                        CCLogger.warn(TAG, "initOneTapButton", e.getMessage());
                    }
                } else {
                    connectOneTap(button, socialConnection);
                }
            }
        });
        ((ViewGroup) view).addView(button);
        view.setVisibility(View.VISIBLE);
    }

    private static boolean isConnected(SocialConnection connection) {
        // Maps the stored "status" string through ConnectedStatus.statusFor and compares it with
        // CONNECTED.
        return ConnectedStatus.statusFor(connection.getAsString("status")) == ConnectedStatus.CONNECTED;
    }

    private void showOneTapState(Button button, SocialConnection connection) {
        // The chosen string resource gets the connection's "service" value as its format argument.
        button.setText(button.getContext().getString(isConnected(connection) ? R.string.one_tap_connected : R.string.one_tap_connect,
                connection.getAsString("service")));
    }

    /**
     * Asks the hub to connect the contact on the connection's network; on success the connection
     * is cached as connected and the button shows it.
     */
    private void connectOneTap(final Button button, final SocialConnection connection) {
        final OneTapHubHandler oneTap = new OneTapHubHandler();
        final SocialNetwork network = SocialNetwork.networkFor(connection.getAsString("service"));
        oneTap.connectWith(connection.getAsString("contact_oid"), network, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // Any answer that is not an error counts as connected. The status is saved and the
                // button text is updated.
                oneTap.saveConnectionStatus(connection, network, ConnectedStatus.CONNECTED);
                showOneTapState(button, connection);
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                // A failure is logged only in debug builds, and the button keeps its "connect"
                // text.
                if (DEBUG) {
                    CCLogger.log(TAG, "connectOneTap", "not connected on " + network.getName());
                }
            }
        }, null);
    }

    @Override
    public void initTitleBar() {
        // Without a builder the title is null, and initTitleBar(String) leaves the activity's
        // title unchanged.
        initTitleBar(builder == null ? null : builder.getCardTitle());
    }

    @Override
    public void initTitleBar(String title) {
        if (getActivity() != null && title != null) {
            getActivity().setTitle(title);
        }
    }

    /**
     * Shows the bookmark button of records that can be bookmarked, selected when bookmarked.
     */
    @Override
    public void setupBookmarks() {
        // Looked up from the root, which also holds the builder's content.
        View button = findInContent(R.id.cc_event_compass_list_bookmark);
        if (button == null || builder == null) {
            return;
        }
        String table = getBookmarkTableName();
        if (table == null) {
            button.setVisibility(View.GONE);
            return;
        }
        bookmarkButton = button;
        // getBookmarkTableName was not null, so the model object is a Session and getOid is safe
        // to call here.
        button.setSelected(isBookmarked(table, builder.getModelObject().getOid()));
        button.setVisibility(View.VISIBLE);
        // This is the only place BookmarkClickListener is attached, so the bookmark tap path
        // always acts on bookmarkButton.
        button.setOnClickListener(new BookmarkClickListener(this));
    }

    private static boolean isBookmarked(String table, String oid) {
        // Queries the selected event's "bookmarks" table for rows whose entity_table_name and
        // entity_record_oid match. For example, ("activities", "A7") finds a bookmark of session
        // A7.
        Cursor cursor = ApplicationDelegate.getContext().getContentResolver()
                .query(EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "bookmarks").build(), new String[]{"oid"},
                        "entity_table_name = ? AND entity_record_oid = ?", new String[]{table, oid}, null);
        // A failed query counts as not bookmarked.
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            // Closed in finally so the cursor is released on both the return and any exception.
            cursor.close();
        }
    }

    /**
     * @return the view with the id on this screen (the builder's content included), or null
     */
    private View findInContent(int id) {
        return root == null ? null : root.findViewById(id);
    }

    @Override
    public void setupSchedulableButton() {
        setupScheduleButtonVisibility();
    }

    @Override
    public void setupLocation(String locationName) {
        View view = findInContent(R.id.detail_location);
        if (view instanceof TextView) {
            ((TextView) view).setText(locationName);
            // An empty or null name hides the location line.
            view.setVisibility(TextUtils.isEmpty(locationName) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void setupLocationLabel(String locationName, String locationOid) {
        // The oid is not used; the label shows just the name.
        setupLocation(locationName);
    }

    // This screen has no attendee count, map, photo, notes or rating section;
    // builders that ask for them get nothing shown.

    @Override
    public void setupAttendeeCount() {
    }

    @Override
    public void setupMapPreview(Double latitude, Double longitude) {
    }

    @Override
    public void setupNotes() {
    }

    @Override
    public void setupPhotos(List<Asset> photos, int count) {
    }

    @Override
    public void setupRatings() {
    }

    /**
     * Shows the "Set Reminder" button; a tap opens the reminder dialog for the record, which
     * reports back to this screen.
     */
    @Override
    public void setupRemindableButton(final IRemindable remindable) {
        View button = findInContent(R.id.detail_reminder);
        // Without a reminder button in the layout nothing is shown.
        if (button == null) {
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReminderDialogFragment dialog = new ReminderDialogFragment();
                dialog.setRemindable(remindable);
                // Request code 201 marks the dialog's reply to this fragment.
                dialog.setTargetFragment(DetailFragment.this, 201);
                dialog.show(getFragmentManager(), "reminder");
            }
        });
    }

    @Override
    public void setupSharingButton() {
        // Shown unless the event does not share; a tap opens the share screen for the record.
        View button = findInContent(R.id.detail_share);
        SyncObject item = builder == null ? null : builder.getModelObject();
        // If there is no button, no record or sharing is disabled, the button keeps its layout
        // default.
        if (button == null || item == null || com.pelnenix.bearing.client.socialsharing.SocialSharingHandler.isSharingDisabled()) {
            return;
        }
        button.setTag(android.net.Uri.parse("nx://share").buildUpon()
                .appendQueryParameter("tableName", SyncObject.tableNameForClass(item.getClass()))
                .appendQueryParameter("oid", item.getOid()).build().toString());
        button.setOnClickListener(getSharedClickListener());
        button.setVisibility(View.VISIBLE);
    }

    @Override
    public void showPhotos(boolean show) {
    }

    static class AddToScheduleClickListener implements View.OnClickListener {
        final DetailFragment fragment;

        AddToScheduleClickListener(DetailFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(final View v) {
            // A subsession opens dialog type 1 and returns. Nothing is scheduled until the user
            // picks the full-session or the subsession-only choice.
            if (SubsessionHelper.isSubsession(this.fragment.builder.getModelObject())) {
                SubsessionHelper.showSubsessionDialog(1, this.fragment.getActivity(), new ScheduleFullSessionChoice(this, this.fragment.builder.getModelObject()), new ScheduleSubsessionOnlyChoice(this, v));
                return;
            }
            // The toast task starts before the schedule change. Its onPostExecute runs on the main
            // thread, so it cannot show before this click handler returns.
            AddedToScheduleToastTask task = new AddedToScheduleToastTask(this);
            Void[] params = new Void[0];
            // Executes through New Relic's AsyncTask instrumentation
            if (!(task instanceof AsyncTask)) {
                task.execute(params);
            } else {
                AsyncTaskInstrumentation.execute(task, params);
            }
            // After the change the buttons are recomputed, so "add" hides and "remove" shows.
            this.fragment.addToSchedule(v);
            this.fragment.setupScheduleButtonVisibility();
        }
    }

    static class ScheduleFullSessionChoice implements Runnable {
        final AddToScheduleClickListener listener;
        final SyncObject item;

        ScheduleFullSessionChoice(AddToScheduleClickListener listener, SyncObject syncObject) {
            this.listener = listener;
            this.item = syncObject;
        }

        public void run() {
            if (DetailFragment.DEBUG) {
                CCLogger.verbose(DetailFragment.TAG, "run: ", "all schedule");
            }
            // Only a session is scheduled as a group. The buttons are refreshed in every case.
            if (this.item instanceof Session) {
                SubsessionHelper.scheduleGroup(this.item);
            }
            this.listener.fragment.setupScheduleButtonVisibility();
        }
    }

    static class ScheduleSubsessionOnlyChoice implements Runnable {
        final AddToScheduleClickListener listener;
        final View view;

        ScheduleSubsessionOnlyChoice(AddToScheduleClickListener listener, View view) {
            this.listener = listener;
            this.view = view;
        }

        public void run() {
            if (DetailFragment.DEBUG) {
                CCLogger.verbose(DetailFragment.TAG, "run: ", "single schedule");
            }
            // Schedules this record alone through the fragment's checks; this path shows no toast.
            this.listener.fragment.addToSchedule(this.view);
            this.listener.fragment.setupScheduleButtonVisibility();
        }
    }

    /**
     * Confirms an add to the schedule: once the queued work before it is done, it shows the
     * "added to schedule" toast on the main thread.
     */
    static class AddedToScheduleToastTask extends AsyncTask<Void, Void, Void> {
        final AddToScheduleClickListener listener;

        AddedToScheduleToastTask(AddToScheduleClickListener listener) {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // The application context lets the toast show even if the fragment has gone.
            Toast.makeText(ApplicationDelegate.getContext(), R.string.schedule_added_to_schedule_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Remove-from-schedule click handler. It mirrors AddToScheduleClickListener, using dialog type 3 and
     * removeFromSchedule.
     */
    static class RemoveFromScheduleClickListener implements View.OnClickListener {
        final DetailFragment fragment;

        RemoveFromScheduleClickListener(DetailFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(final View v) {
            if (SubsessionHelper.isSubsession(this.fragment.builder.getModelObject())) {
                // Dialog type 3 is the removal variant, and again nothing changes until a choice
                // is made.
                SubsessionHelper.showSubsessionDialog(3, this.fragment.getActivity(), new UnscheduleFullSessionChoice(this, this.fragment.builder.getModelObject()), new UnscheduleSubsessionOnlyChoice(this, v));
                return;
            }
            RemovedFromScheduleToastTask task = new RemovedFromScheduleToastTask(this);
            Void[] params = new Void[0];
            // Executes through New Relic's AsyncTask instrumentation
            if (!(task instanceof AsyncTask)) {
                task.execute(params);
            } else {
                AsyncTaskInstrumentation.execute(task, params);
            }
            // The schedule is changed after the toast task is queued, and then the buttons are
            // recomputed.
            this.fragment.removeFromSchedule(v);
            this.fragment.setupScheduleButtonVisibility();
        }
    }

    static class UnscheduleFullSessionChoice implements Runnable {
        final RemoveFromScheduleClickListener listener;
        final SyncObject item;

        UnscheduleFullSessionChoice(RemoveFromScheduleClickListener listener, SyncObject syncObject) {
            this.listener = listener;
            this.item = syncObject;
        }

        public void run() {
            if (DetailFragment.DEBUG) {
                CCLogger.verbose(DetailFragment.TAG, "run: ", "all schedule");
            }
            if (this.item instanceof Session) {
                // Only a session is unscheduled as a group; the buttons are refreshed either way.
                SubsessionHelper.unScheduleGroup(this.item);
            }
            this.listener.fragment.setupScheduleButtonVisibility();
        }
    }

    static class UnscheduleSubsessionOnlyChoice implements Runnable {
        final RemoveFromScheduleClickListener listener;
        final View view;

        UnscheduleSubsessionOnlyChoice(RemoveFromScheduleClickListener listener, View view) {
            this.listener = listener;
            this.view = view;
        }

        public void run() {
            if (DetailFragment.DEBUG) {
                CCLogger.verbose(DetailFragment.TAG, "run: ", "single schedule");
            }
            // Removes this record alone: a session by its oid, or the appointment.
            this.listener.fragment.removeFromSchedule(this.view);
            this.listener.fragment.setupScheduleButtonVisibility();
        }
    }

    /**
     * Confirms a removal from the schedule: once the queued work before it is done, it shows the
     * "removed from schedule" toast on the main thread.
     */
    static class RemovedFromScheduleToastTask extends AsyncTask<Void, Void, Void> {
        final RemoveFromScheduleClickListener listener;

        RemovedFromScheduleToastTask(RemoveFromScheduleClickListener listener) {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            Toast.makeText(ApplicationDelegate.getContext(), R.string.detail_removed_from_schedule, Toast.LENGTH_SHORT).show();
        }
    }

    static class SendMessageClickListener implements View.OnClickListener {
        final DetailFragment fragment;

        SendMessageClickListener(DetailFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            // The sign-in check comes first. Only a signed-in user on the attendee list starts the
            // channel lookup; other users get a toast.
            if (!this.fragment.actionRedirected(SyncableAction.SEND_MESSAGE, v)) {
                if (NavigationAccessController.isUserOnAttendeeList()) {
                    this.fragment.sendMessageTapped = true;
                    AsyncTask<Void, Void, MessagingChannel> showMessagesTask = new ShowMessagesTask(this);
                    Void[] params = new Void[0];
                    // Executes through New Relic's AsyncTask instrumentation
                    if (!(showMessagesTask instanceof AsyncTask)) {
                        showMessagesTask.execute(params);
                    } else {
                        AsyncTaskInstrumentation.execute(showMessagesTask, params);
                    }
                } else {
                    Toast.makeText(this.fragment.getActivity(), R.string.messaging_not_on_attendee_list, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Finds the messaging channel between the user and the shown person (an attendee, or the
     * attendee of a contact) off the main thread, then opens that conversation in the inbox.
     */
    static class ShowMessagesTask extends AsyncTask<Void, Void, MessagingChannel> {
        final SendMessageClickListener listener;

        ShowMessagesTask(SendMessageClickListener listener) {
            this.listener = listener;
        }

        @Override
        protected MessagingChannel doInBackground(Void... params) {
            // Runs off the main thread and reads the builder the fragment set in onCreateView.
            SyncObject shown = this.listener.fragment.builder.getModelObject();
            Attendee attendee = null;
            if (shown instanceof Attendee) {
                attendee = (Attendee) shown;
            } else if (shown instanceof Contact) {
                // For a contact, the attendee whose "contact_id" equals the contact's oid is
                // looked up.
                attendee = SyncObject.findFirstByField(Attendee.class, "contact_id", shown.getOid());
            }
            String userId = User.getInstance().getMessagingId();
            // With no attendee, or an empty messaging id on either side, the task returns null,
            // and onPostExecute shows the "unavailable" toast.
            if (attendee == null || TextUtils.isEmpty(attendee.getMessagingId()) || TextUtils.isEmpty(userId)) {
                return null;
            }
            return new MessagingChannel(userId, attendee.getMessagingId());
        }

        @Override
        protected void onPostExecute(MessagingChannel channel) {
            DetailFragment fragment = this.listener.fragment;
            // The flag is cleared before any early return, so every finished lookup resets it.
            fragment.sendMessageTapped = false;
            Activity activity = fragment.getActivity();
            // Nothing opens if the fragment was detached while the lookup ran.
            if (activity == null) {
                return;
            }
            if (channel == null) {
                Toast.makeText(activity, R.string.detail_messaging_unavailable, Toast.LENGTH_SHORT).show();
                return;
            }
            if (DetailFragment.DEBUG) {
                CCLogger.verbose(DetailFragment.TAG, "onPostExecute: ", "channel " + channel.getName());
            }
            String nxUrl = Uri.parse("nx://inbox").buildUpon().appendQueryParameter("channel", channel.getName())
                    .appendQueryParameter("receiver", channel.getReceiverId()).build().toString();
            activity.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(activity, nxUrl));
        }
    }

    static class BookmarkClickListener implements View.OnClickListener {
        final DetailFragment fragment;

        BookmarkClickListener(DetailFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            if (!this.fragment.actionRedirected(SyncableAction.BOOKMARK, v)) {
                if (SubsessionHelper.isSubsession(this.fragment.builder.getModelObject())) {
                    // The dialog type follows the current state: 2 while the button is selected
                    // (bookmarked), 0 otherwise. The dialog chooses the group or this record
                    // alone.
                    SubsessionHelper.showSubsessionDialog(v.isSelected() ? 2 : 0, this.fragment.getActivity(), new BookmarkFullSessionChoice(this, v), new BookmarkSubsessionOnlyChoice(this, v));
                    return;
                }
                // The view is flipped before the task is built. SaveBookmarkTask's constructor
                // reads isBookmarkSelected from bookmarkButton, which is this same view, and so
                // stores the new state.
                v.setSelected(!v.isSelected());
                SaveBookmarkTask task = new SaveBookmarkTask(this);
                Void[] params = new Void[0];
                // Executes through New Relic's AsyncTask instrumentation
                if (!(task instanceof AsyncTask)) {
                    task.execute(params);
                } else {
                    AsyncTaskInstrumentation.execute(task, params);
                }
            }
        }
    }

    static class BookmarkFullSessionChoice implements Runnable {
        final BookmarkClickListener listener;
        final View view;

        BookmarkFullSessionChoice(BookmarkClickListener listener, View view) {
            this.listener = listener;
            this.view = view;
        }

        public void run() {
            if (DetailFragment.DEBUG) {
                CCLogger.verbose(DetailFragment.TAG, "run: ", "all bookmarks");
            }
            // Selected means the group is bookmarked now, so it is unbookmarked; the view flips
            // only after the store call.
            if (this.view.isSelected()) {
                SubsessionHelper.unBookmarkGroup(this.listener.fragment.builder.getModelObject());
            } else {
                SubsessionHelper.bookmarkGroup(this.listener.fragment.builder.getModelObject());
            }
            this.view.setSelected(!this.view.isSelected());
        }
    }

    static class BookmarkSubsessionOnlyChoice implements Runnable {
        final BookmarkClickListener listener;
        final View view;

        BookmarkSubsessionOnlyChoice(BookmarkClickListener listener, View view) {
            this.listener = listener;
            this.view = view;
        }

        public void run() {
            if (DetailFragment.DEBUG) {
                CCLogger.verbose(DetailFragment.TAG, "run: ", "single bookmark");
            }
            // toggleBookmark both flips the view and stores the bookmark for this record alone.
            this.listener.fragment.toggleBookmark(this.view);
        }
    }

    /**
     * Writes the bookmark state the bookmark button was just flipped to: bookmarks the shown record
     * when the button is selected, removes its bookmark otherwise. Runs off the main thread.
     */
    static class SaveBookmarkTask extends AsyncTask<Void, Void, Boolean> {
        final BookmarkClickListener listener;
        /**
         * item, tableName and bookmark are captured once, so a later change to the button does not
         * affect what this task stores.
         */
        final SyncObject item;
        final String tableName;
        final boolean bookmark;

        SaveBookmarkTask(BookmarkClickListener listener) {
            this.listener = listener;
            // Read on the main thread, where the button was flipped.
            this.item = listener.fragment.builder.getModelObject();
            this.tableName = listener.fragment.getBookmarkTableName();
            this.bookmark = listener.fragment.isBookmarkSelected();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // An unbookmarkable record stores nothing and gives false.
            if (item == null || tableName == null) {
                return false;
            }
            BookmarkHelper helper = new BookmarkHelper();
            // Stores the captured state with BookmarkHelper and returns the helper's result.
            return bookmark ? helper.bookmarkSingle(tableName, item.getOid()) : helper.unBookmarkSingle(tableName, item.getOid());
        }
    }
}
