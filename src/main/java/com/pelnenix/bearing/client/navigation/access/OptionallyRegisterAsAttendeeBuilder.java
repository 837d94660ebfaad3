/*
 * Builds an optional "join the attendee list" dialog and handles its three buttons. For an
 * authenticated user, the positive button records that the user was asked and registers them for
 * the selected event. Otherwise it sends them to the login page with a destination URL. The
 * negative button also records the prompt, then can open the destination URL. Each button passes
 * the click on to an optional external delegate.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.util.CCLogger;

class OptionallyRegisterAsAttendeeBuilder extends AccessDialogBuilder
{
	private static final String TAG = OptionallyRegisterAsAttendeeBuilder.class.getSimpleName();
	/**
	 * This may be null; every forward to it checks for null first.
	 */
	private AlertDialogFragment.DialogOnClickListener externalDelegate;
	/**
	 * When true, declining opens the destination URL as the next screen.
	 */
	private boolean showNextActions;

	public OptionallyRegisterAsAttendeeBuilder(String url, Bundle params, boolean showNextActions, AlertDialogFragment.DialogOnClickListener clickListener, FinishAction action)
	{
		super(url, params, action);
		this.showNextActions = showNextActions;
		this.externalDelegate = clickListener;
	}

	@Override
	public DialogFragment build()
	{
		// The builder returns null when login is not enabled for the opened event, so callers must
		// handle a null dialog.
		AccessDialog dialog = null;
		OpenedEvent openedEvent = new OpenedEvent();
		if (openedEvent.isLoginEnabled())
		{
			dialog = buildDialog(Type.OPTIONALLY_REGISTER, getOnClickDelegate());
		}
		return dialog;
	}

	@Override
	public AlertDialogFragment.DialogOnClickListener getOnClickDelegate()
	{
		// A new listener is created on each call. It reads externalDelegate and showNextActions as
		// they are when a button is clicked.
		return new AlertDialogFragment.DialogOnClickListener()
		{
			@Override
			public void doPositiveClick(final AlertDialogFragment dialog)
			{
				try
				{
					if (AuthenticationHelper.isAuthenticated())
					{
						// The setting is saved before the request starts, so the prompt is
						// recorded even if registration later fails.
						saveAskToJoinAttendeeListSetting();
						new RegisterAttendeeHelper()
						{
							@Override
							protected void didFinish()
							{
								stopProgressDialog();
								getFinishAction().finishedWithSuccess();
								if (externalDelegate != null)
								{
									// The external delegate is told about the positive click only
									// after registration succeeds, and only after the finish
									// action has been notified.
									externalDelegate.doPositiveClick(dialog);
								}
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
					} else
					{
						// With no destination, the login redirect falls back to the home URL.
						if (getDestinationUrl().isEmpty())
						{
							setUrl("nx://home");
						}

						redirectToLoginPage(dialog.getActivity(), getDestinationUrl());
					}

				} catch (Exception e)
				{
					// Any exception from saving, registering or redirecting is logged and
					// swallowed, so the dialog's caller sees no error.
					CCLogger.error(TAG, "showJoinAttendeeListDialog", "Exception occurred while saving user as attendee", e);
				}
			}

			@Override
			public void doNegativeClick(AlertDialogFragment dialog)
			{
				saveAskToJoinAttendeeListSetting();

				if (externalDelegate != null)
				{
					externalDelegate.doNegativeClick(dialog);
				}

				if (showNextActions)
				{
					IntentBuilder intentBuilder = new IntentBuilder();
					// The activity is built from the destination URL as it stands, which may be
					// empty because the home fallback applies only on the login path.
					dialog.getActivity().startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(dialog.getActivity(), getDestinationUrl()));
				}
			}

			@Override
			public void doNeutralClick(AlertDialogFragment dialog)
			{
				// The neutral button does nothing here apart from forwarding the click.
				if (externalDelegate != null)
				{
					externalDelegate.doNeutralClick(dialog);
				}
			}
		};
	}

	private void saveAskToJoinAttendeeListSetting()
	{
		// Saves the string form of Boolean.TRUE under "didAskUserToJoinAttendee".
		EventSetting.saveSettingValueForName(Boolean.TRUE.toString(), "didAskUserToJoinAttendee", true);
	}


}
