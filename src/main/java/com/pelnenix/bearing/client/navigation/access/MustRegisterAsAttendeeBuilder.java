/*
 * Builds the dialog shown when the attendee directory needs the user to be a registered attendee.
 * The constructor installs a positive-click handler that registers the user as an attendee of the
 * selected event. A progress dialog stays up while that request runs, and the builder's finish
 * action gets the success or the failure.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.service.HubError;

public class MustRegisterAsAttendeeBuilder extends AccessDialogBuilder
{
	public MustRegisterAsAttendeeBuilder(String url, Bundle params, Context context, FinishAction action)
	{
		super(url, params, action);

		setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener()
		{
			@Override
			public void doPositiveClick(AlertDialogFragment dialog)
			{
				new RegisterAttendeeHelper()
				{
					@Override
					protected void didFinish()
					{
						// The progress dialog is stopped before the finish action is notified, on
						// both the success and the failure path.
						stopProgressDialog();
						getFinishAction().finishedWithSuccess();
					}

					@Override
					protected void didFail(HubError error)
					{
						stopProgressDialog();
						getFinishAction().finishedWithFailure(error);
					}

					@Override
					public void didStart()
					{
						startProgressDialog();
					}
				}.registerAttendee(true);
			}
		});
	}

	@Override
	public DialogFragment build()
	{
		// Uses the restricted-access title and message, a join button as the positive choice and a
		// decline button as the negative one.
		return buildDialog(R.string.attendee_directory_restricted_access_dialog_title,
				R.string.attendee_directory_restricted_access_dialog_message,
				R.string.attendees_join_dialog_affirmative_button,
				R.string.universal_no_thank_you,
				getOnClickDelegate());
	}
}
