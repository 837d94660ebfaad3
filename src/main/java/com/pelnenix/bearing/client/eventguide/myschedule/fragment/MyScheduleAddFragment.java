package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.myschedule.InviteeListUpdateTask;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleAddController;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder;
import com.pelnenix.bearing.client.navigation.access.MustRegisterAsAttendeeBuilder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateFormatterConstants;

import org.json.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import mobile.appr0Xok3vFUX.R;

/**
 * The form of {@link MyScheduleAddController} for a new appointment or one the user made before:
 * title, start and end (date and time on the event's clock), the invitees, and buttons to invite,
 * save and delete. Saving stores the schedule item with its invitations through
 * {@link MyScheduleHandler} and closes the screen with RESULT_OK. The form's values live in
 * {@link #model}, so they survive the view being rebuilt when the controller comes back from the
 * invitee picker.
 */
public class MyScheduleAddFragment extends Fragment {

    private static final String TAG = MyScheduleAddFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    /** A new appointment lasts an hour until the user picks its end. */
    private static final int DEFAULT_DURATION_MINUTES = 60;

    /**
     * The values of the form: the title field, start and end in the event's time zone, and the
     * schedule item being edited (null for a new one).
     */
    static class Model {
        EditText eventName;
        Calendar startDateTime;
        Calendar endDateTime;
        private ScheduleItem scheduleItem;
        private String title;

        ScheduleItem getScheduleItem() {
            return scheduleItem;
        }
    }

    final Model model = new Model();
    /** The id of the start time field, recorded when its picker opens. */
    int startTimeViewId = View.NO_ID;

    private TimeZone timeZone;
    private TextView startDateView;
    private TextView startTimeView;
    private TextView endDateView;
    private TextView endTimeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (model.startDateTime == null) {
            initModel(getArguments());
        }
    }

    /**
     * Fills the model from the arguments (the controller's intent extras): the item to edit under
     * "schedule_item", else a new one starting at "startDateTime" (default: now).
     */
    private void initModel(Bundle args) {
        timeZone = getEventTimeZone();
        ScheduleItem item = args == null ? null : (ScheduleItem) args.getParcelable("schedule_item");
        model.scheduleItem = item;
        model.startDateTime = Calendar.getInstance(timeZone);
        model.endDateTime = Calendar.getInstance(timeZone);
        if (item != null) {
            model.title = item.getAsString("name");
            setFromHubDate(model.startDateTime, item.getAsString("start_datetime"));
            setFromHubDate(model.endDateTime, item.getAsString("end_datetime"));
        } else {
            if (args != null && args.containsKey("startDateTime")) {
                model.startDateTime.setTimeInMillis(args.getLong("startDateTime"));
            }
            // The pickers set hours and minutes only, so a new item starts on a whole minute.
            model.startDateTime.set(Calendar.SECOND, 0);
            model.startDateTime.set(Calendar.MILLISECOND, 0);
            model.endDateTime.setTimeInMillis(model.startDateTime.getTimeInMillis());
            model.endDateTime.add(Calendar.MINUTE, DEFAULT_DURATION_MINUTES);
        }
        if (getActivity() instanceof MyScheduleAddController) {
            ((MyScheduleAddController) getActivity()).setCurrentScheduleitem(item);
        }
    }

    private TimeZone getEventTimeZone() {
        Event event = null;
        if (getActivity() instanceof MyScheduleAddController) {
            event = ((MyScheduleAddController) getActivity()).getActiveEvent();
        }
        return event != null ? event.timeZone() : Event.getSelectedEventTimeZone();
    }

    private SimpleDateFormat hubDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DateFormatterConstants.HUB_DATE_FORMAT, Locale.US);
        format.setTimeZone(timeZone);
        return format;
    }

    private void setFromHubDate(Calendar calendar, String value) {
        if (value == null) {
            return;
        }
        try {
            calendar.setTime(hubDateFormat().parse(value));
        } catch (ParseException e) {
            CCLogger.warn(TAG, "setFromHubDate", "not a hub date: " + value);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_schedule_add, container, false);

        model.eventName = (EditText) view.findViewById(R.id.my_schedule_add_title);
        model.eventName.setText(model.title);

        startDateView = (TextView) view.findViewById(R.id.my_schedule_add_start_date);
        startTimeView = (TextView) view.findViewById(R.id.my_schedule_add_start_time);
        endDateView = (TextView) view.findViewById(R.id.my_schedule_add_end_date);
        endTimeView = (TextView) view.findViewById(R.id.my_schedule_add_end_time);
        startDateView.setOnClickListener(new StartDateClickListener(this));
        startTimeView.setOnClickListener(new StartTimeClickListener(this));
        endDateView.setOnClickListener(new EndDateClickListener(this));
        endTimeView.setOnClickListener(new EndTimeClickListener(this));
        updateDateTimeViews();

        view.findViewById(R.id.my_schedule_add_invitees_button).setOnClickListener(new AddInviteesClickListener(this));
        view.findViewById(R.id.my_schedule_add_save).setOnClickListener(new SaveClickListener(this));
        view.findViewById(R.id.my_schedule_add_delete).setOnClickListener(
                new DeleteClickListener(this, new ConfirmDeleteListener(this)));

        // The invitee rows are built off the main thread from the controller's invitations.
        LinearLayout inviteesList = (LinearLayout) view.findViewById(R.id.my_schedule_add_invitees);
        if (getActivity() instanceof MyScheduleAddController) {
            new InviteeListUpdateTask(inflater, model.scheduleItem, inviteesList, getActivity(),
                    ((MyScheduleAddController) getActivity()).getInvitations()).execute();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps the typed title for when the view is rebuilt (back from the invitee picker).
        if (model.eventName != null) {
            model.title = model.eventName.getText().toString();
        }
    }

    private void updateDateTimeViews() {
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        dateFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);
        startDateView.setText(dateFormat.format(model.startDateTime.getTime()));
        startTimeView.setText(timeFormat.format(model.startDateTime.getTime()));
        endDateView.setText(dateFormat.format(model.endDateTime.getTime()));
        endTimeView.setText(timeFormat.format(model.endDateTime.getTime()));
    }

    void showToast(int messageRes) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), messageRes, Toast.LENGTH_SHORT).show();
        }
    }

    void showDatePickerDialog(final Calendar calendar, final int viewId) {
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                long duration = model.endDateTime.getTimeInMillis() - model.startDateTime.getTimeInMillis();
                calendar.set(year, month, day);
                onDateTimeChanged(calendar == model.startDateTime, duration);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    void showTimePickerDialog(final Calendar calendar, final int viewId) {
        new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker picker, int hour, int minute) {
                long duration = model.endDateTime.getTimeInMillis() - model.startDateTime.getTimeInMillis();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                onDateTimeChanged(viewId == startTimeViewId, duration);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                android.text.format.DateFormat.is24HourFormat(getActivity())).show();
    }

    /**
     * Moving the start moves the end with it (the length stays); an end set before the start is
     * put back to the start.
     */
    private void onDateTimeChanged(boolean startChanged, long previousDuration) {
        if (startChanged) {
            model.endDateTime.setTimeInMillis(model.startDateTime.getTimeInMillis() + Math.max(0, previousDuration));
        } else if (model.endDateTime.before(model.startDateTime)) {
            model.endDateTime.setTimeInMillis(model.startDateTime.getTimeInMillis());
        }
        if (startDateView != null) {
            updateDateTimeViews();
        }
    }

    void showDeleteDialog(AlertDialogFragment.DialogOnClickListener listener) {
        AccessDialog.buildDialog(com.pelnenix.bearing.R.string.my_schedule_delete_dialog_title,
                com.pelnenix.bearing.R.string.my_schedule_delete_dialog_message,
                com.pelnenix.bearing.R.string.universal_delete,
                com.pelnenix.bearing.R.string.universal_cancel, listener).show(getFragmentManager());
    }

    void showRemovedFromEventDialog() {
        AlertDialogFragment.buildDialog(com.pelnenix.bearing.R.string.my_schedule_removed_from_event_dialog_title,
                com.pelnenix.bearing.R.string.my_schedule_removed_from_event_dialog_message,
                com.pelnenix.bearing.R.string.universal_ok, null).show(getFragmentManager());
    }

    /**
     * Asks the user to join the event's attendee list; once joined, the invitee picker opens.
     */
    void showJoinAttendeeListDialog() {
        new MustRegisterAsAttendeeBuilder(null, null, getActivity(), new AccessDialogBuilder.FinishAction() {
            @Override
            public void finishedWithSuccess() {
                if (getActivity() instanceof MyScheduleAddController && !getActivity().isFinishing()) {
                    ((MyScheduleAddController) getActivity()).showAddInvitationFragment();
                }
            }

            @Override
            public void finishedWithFailure(HubError error) {
                CCLogger.warn(TAG, "showJoinAttendeeListDialog", "joining the attendee list failed: " + error.getMessage());
            }
        }).build().show(getFragmentManager(), TAG + "_join");
    }

    /**
     * Deletes the saved item and its invitations.
     */
    void removeScheduleItem() {
        if (model.scheduleItem != null && model.scheduleItem.getOid() != null) {
            MyScheduleHandler.remove(model.scheduleItem);
        }
    }

    /**
     * Writes the form into the schedule item (a new, editable one if none) and saves it with the
     * controller's invitations off the main thread; then the screen closes with RESULT_OK.
     */
    void save() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final ScheduleItem item = model.scheduleItem != null ? model.scheduleItem : new ScheduleItem();
        SimpleDateFormat format = hubDateFormat();
        item.put("name", model.eventName == null ? model.title : model.eventName.getText().toString());
        item.put("start_datetime", format.format(model.startDateTime.getTime()));
        item.put("end_datetime", format.format(model.endDateTime.getTime()));
        item.put("is_editable", Boolean.TRUE);
        final Map<String, JSONObject> invitations = activity instanceof MyScheduleAddController
                ? new HashMap<String, JSONObject>(((MyScheduleAddController) activity).getInvitations())
                : new HashMap<String, JSONObject>();
        if (DEBUG) {
            CCLogger.debug(TAG, "save", item.getAsString("name") + " with " + invitations.size() + " invitees");
        }

        new CustomAsyncTask<Void, Void, Void>(activity) {
            @Override
            protected Void doInBackground(Void... voids) {
                MyScheduleHandler.save(item, invitations);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                model.scheduleItem = item;
                Activity current = getActivity();
                if (current != null) {
                    if (current instanceof MyScheduleAddController) {
                        ((MyScheduleAddController) current).setCurrentScheduleitem(item);
                    }
                    current.setResult(Activity.RESULT_OK);
                    current.finish();
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    static class AddInviteesClickListener
        implements View.OnClickListener
    {
        final MyScheduleAddFragment fragment;

        AddInviteesClickListener(MyScheduleAddFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view)
        {
            // Adding invitees needs a signed-in user, so anonymous users get a toast and nothing else
            // happens.
            if (!AuthenticationHelper.isAuthenticated())
            {
                this.fragment.showToast(R.string.schedule_new_schedule_item_invitee_alert_message);
                return;
            }
            String eventOid = Event.getSelectedEventOid();
            // The block and join checks only run when an event is selected; with no event oid they are
            // skipped entirely.
            if (!TextUtils.isEmpty(eventOid))
            {
                // Being blocked is checked before association, so a blocked user sees the removal dialog
                // rather than the join prompt.
                if (User.getInstance().isBlockedFromEvent(eventOid))
                {
                    this.fragment.showRemovedFromEventDialog();
                    return;
                }
                if (!User.getInstance().isAssociatedWithEvent(eventOid))
                {
                    this.fragment.showJoinAttendeeListDialog();
                    return;
                }
            }
            // At most nine invitees per schedule item
            if (((MyScheduleAddController)this.fragment.getActivity()).getInvitations().size() >= AddInviteesFragment.MAX_INVITEES)
            {
                this.fragment.showToast(R.string.schedule_new_schedule_item_exceed_max_invitee_alert_message);
                return;
            }
            ((MyScheduleAddController)this.fragment.getActivity()).showAddInvitationFragment();
        }
    }

    static class ConfirmDeleteListener extends AlertDialogFragment.DialogOnClickListener
    {
        final MyScheduleAddFragment fragment;

        ConfirmDeleteListener(MyScheduleAddFragment fragment)
        {
            this.fragment = fragment;
        }

        /**
         * Confirming deletion removes the item, then reports RESULT_OK (-1) to the caller before closing
         * the screen.
         */
        @Override
        public void doPositiveClick(AlertDialogFragment dialog)
        {
            this.fragment.removeScheduleItem();
            this.fragment.getActivity().setResult(Activity.RESULT_OK);
            this.fragment.getActivity().finish();
        }
    }

    static class DeleteClickListener
        implements View.OnClickListener
    {
        final MyScheduleAddFragment fragment;
        final AlertDialogFragment.DialogOnClickListener delegate;

        DeleteClickListener(MyScheduleAddFragment fragment, AlertDialogFragment.DialogOnClickListener delegate)
        {
            this.fragment = fragment;
            this.delegate = delegate;
        }

        @Override
        public void onClick(View view)
        {
            ScheduleItem scheduleItem = this.fragment.model.getScheduleItem();
            // An item without an oid has never been saved, so there is nothing to delete and the delete
            // dialog is not shown.
            if ((scheduleItem == null) || (scheduleItem.getOid() == null))
            {
                this.fragment.showToast(R.string.schedule_new_schedule_item_activity_title_missing_alert_message);
                return;
            }
            this.fragment.showDeleteDialog(this.delegate);
        }
    }

    static class SaveClickListener
        implements View.OnClickListener
    {
        final MyScheduleAddFragment fragment;

        SaveClickListener(MyScheduleAddFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view)
        {
            // Saving is blocked only when the title field exists and holds empty text; a missing field or
            // null text still lets save run.
            if ((this.fragment.model.eventName != null) && (this.fragment.model.eventName.getText() != null) && (StringUtility.isNullOrEmpty(this.fragment.model.eventName.getText().toString())))
            {
                Toast toast = Toast.makeText(view.getContext(), R.string.schedule_new_schedule_item_activity_title_missing_alert_message, Toast.LENGTH_SHORT);
                // Centred, so the toast shows mid-screen with no offset.
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            this.fragment.save();
        }
    }

    static class StartDateClickListener
        implements View.OnClickListener
    {
        final MyScheduleAddFragment fragment;

        StartDateClickListener(MyScheduleAddFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view)
        {
            // Opens the date picker seeded with the start time; the view id tells the fragment which field
            // to update.
            this.fragment.showDatePickerDialog(this.fragment.model.startDateTime, view.getId());
        }
    }

    static class StartTimeClickListener
        implements View.OnClickListener
    {
        final MyScheduleAddFragment fragment;

        StartTimeClickListener(MyScheduleAddFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view)
        {
            // The view id is stored after the picker is shown, so the fragment can tell later which time
            // field the picker belongs to.
            this.fragment.showTimePickerDialog(this.fragment.model.startDateTime, view.getId());
            this.fragment.startTimeViewId = view.getId();
        }
    }

    static class EndDateClickListener
        implements View.OnClickListener
    {
        final MyScheduleAddFragment fragment;

        EndDateClickListener(MyScheduleAddFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view)
        {
            // Same as the start date picker, but seeded with the end time.
            this.fragment.showDatePickerDialog(this.fragment.model.endDateTime, view.getId());
        }
    }

    static class EndTimeClickListener
        implements View.OnClickListener
    {
        final MyScheduleAddFragment fragment;

        EndTimeClickListener(MyScheduleAddFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view)
        {
            // Same as the start time picker, but seeded with the end time and without recording the view
            // id.
            this.fragment.showTimePickerDialog(this.fragment.model.endDateTime, view.getId());
        }
    }
}
