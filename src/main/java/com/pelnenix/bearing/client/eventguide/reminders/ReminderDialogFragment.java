package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import mobile.appr0Xok3vFUX.R;

/**
 * This DialogFragment contains a list of values that can be selected
 * as reminder intervals for an instance of {@link IRemindable}.
 * 
 * <p>
 * You can optionally attach a target fragment to get the result of the
 * reminder selection through its {@code onActivityResult}; the intent
 * carries the {@code reminder_created_or_updated} boolean extra.
 * </p>
 */
@Deprecated
@Instrumented
public class ReminderDialogFragment extends DialogFragment implements TraceFieldInterface{
	
	public static final boolean DEBUG = DebugConstants.DEBUG_REMINDERS;

	private IRemindable remindable;
	
	public ReminderDialogFragment(){}
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        
		String[] remindAtTimes = this.getResources().getStringArray(R.array.reminder_intervals);
		
		if(savedInstanceState != null){
			// Restores the remindable after recreation; setRemindable() is not called again in
			// that case.
			remindable = savedInstanceState.getParcelable("remindable");
		}
		
		if(remindable != null) {
			// Setup our offset date to check against this event's start time
			Calendar c = Calendar.getInstance();
			Date    startTime = remindable.getStartDatetime();

			// Walk down from the largest interval until one still lies before the start time
			int i;
			// Index 0 is never tested; if no interval from 4 down to 1 fits, the loop ends with i
			// at 0 and only the first list entry is kept.
			for(i = 4; i >= 1; i--) {
				int offsetMinutes = Reminder.reminderIntervalMinutesForIndex(i);

				// The offset is added to the current time, so this is the moment the reminder
				// would fire; a start time at or after it means the interval still fits.
				c.add(Calendar.MINUTE, offsetMinutes);
				Date shouldBeBeforeStartTime = c.getTime();
				if(startTime.compareTo(shouldBeBeforeStartTime) >= 0) {
					break;
				}
				// add() changes the calendar in place, so it must be reset before the next
				// interval or the offsets would pile up.
				c =  Calendar.getInstance(); //reset
			}

            //i now holds the last valid item
            remindAtTimes = Arrays.copyOfRange(remindAtTimes, 0, i+1); //the upper bound is exclusive, so add 1
		}

		Reminder reminder = Reminder.reminderForRemindable(remindable);
		StringBuilder sb = new StringBuilder();
		sb.append(getText(com.pelnenix.bearing.R.string.reminder_set_reminder)).append(" - ");
		if(reminder != null){
			// The title shows the existing reminder's offset, e.g. start 10:00 and fire 9:45 gives
			// 15 minutes before; exactly 60 uses the one hour string.
			int offSetInMinutes = DateUtility.differenceInMinutes(reminder.getStartDatetime(), reminder.getFireDate());
			if(offSetInMinutes == 60){
				sb.append(getString(com.pelnenix.bearing.R.string.reminder_1_hour_before));
			} else {
				sb.append(offSetInMinutes).append(" minutes before");
			}
		} else {
			sb.append(getString(com.pelnenix.bearing.R.string.reminder_no_reminder));
		}

		final ReminderDialogFragment fragment = this;
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(sb.toString())
			.setItems(remindAtTimes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				boolean reminderCreatedOrUpdated = false;
				try{
					ReminderManager manager = new ReminderManager(ApplicationDelegate.getContext());
					reminderCreatedOrUpdated = manager.dialogSelectedOptionAtIndexWithRemindable(which, remindable, 
							TrackedParameterContext.ACTION_CONTEXT_DETAIL);
				} catch (Exception e){
					// The reminder could not be saved, update the UI with the failure
					if(fragment.getActivity() != null) {
                        showFailureToastInContext(fragment.getActivity());
					}
					if(DEBUG && remindable != null) {
						CCLogger.log(String.format("Couldn't update database for remindable with tablename = %s and entity oid = %s " +
                				"because %s", remindable.getTableName(), remindable.getOid(), e.getMessage()));
					}
				}
				finally{
					// Setup the activity result details so the target knows it might need to refresh
					if(getTargetFragment() != null){
						Intent intent = new Intent();
						intent.putExtra("reminder_created_or_updated", reminderCreatedOrUpdated);
						getTargetFragment().onActivityResult(201, Activity.RESULT_OK, intent);
					}
				}
			}
			}).setNegativeButton(com.pelnenix.bearing.R.string.universal_cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					fragment.dismiss();
				}
			});
			
		return alertBuilder.create();
	}

	public void setRemindable(IRemindable remindable) {
		this.remindable = remindable;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreateDialog under the same "remindable" key.
		outState.putParcelable("remindable", remindable);
	}

    /**
     * Shows a toast indicating failure to set a reminder in the given context
     * @param ctx the context in which to show failure
     */
    private static void showFailureToastInContext(Context ctx) {
        if(ctx != null){
            Toast failToast = Toast.makeText(ctx, com.pelnenix.bearing.R.string.my_schedule_event_reminder_fail_toast_text, Toast.LENGTH_SHORT);
            failToast.show();
        }
    }

	@Override
	public void onStart() {
		super.onStart();
		ApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	public void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}
}
