package com.pelnenix.bearing.client.navigation.access;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.warehouse.auth.AuthenticationActivity;

/**
 * A fragment without a view that the event guide's activities hold under the tag
 * {@link #FRAGMENT_TAG}; their screens ask it to make sure the user may do something that needs a
 * signed-in user on the event's attendee list, and it sends the user to sign in or to join. When
 * the guide's home opens, it offers a user who is not on the list to join it, once.
 */
public class AccessHandler extends Fragment {

    private static final String TAG = AccessHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NAVIGATOR;

    /** The tag under which activities add this fragment. */
    public static final String FRAGMENT_TAG = "access_handler";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only on first creation, not after a restore, and only on the guide's home: an intent
        // that names a fragment class opens some other screen.
        if (savedInstanceState == null && getActivity() instanceof GuideActivity
                && getActivity().getIntent().getStringExtra(GuideActivity.EXTRA_FRAGMENT_CLASS) == null) {
            offerToJoinAttendeeList();
        }
    }

    /**
     * Offers to join the attendee list unless the user is on it or was asked already.
     */
    void offerToJoinAttendeeList() {
        // Either condition skips the offer; the flag is only read here.
        if (NavigationAccessController.isUserOnAttendeeList() || EventSetting.settingEnabledForKey("didAskUserToJoinAttendee")) {
            return;
        }
        // No params and a LoggingFinishAction, so a failed join is only logged.
        DialogFragment dialog = new OptionallyRegisterAsAttendeeBuilder(getCurrentNxUrl(), null, false, null,
                new LoggingFinishAction()).build();
        // The builder returns null when no dialog is needed.
        if (dialog != null) {
            dialog.show(getFragmentManager(), FRAGMENT_TAG + "_dialog");
        }
    }

    /**
     * Sends a user who is not signed in to the login screen.
     *
     * @param loginRequired   whether the action needs a signed-in user at all
     * @param reason          why the login is asked for (logged)
     * @param nxUrlToOpenNext the screen to open after signing in
     * @param args            the calling screen's arguments (the login screen does not need them)
     * @return true when the user was sent to sign in, so the action must not go on
     */
    public boolean redirectToLoginPage(boolean loginRequired, String reason, String nxUrlToOpenNext, Bundle args) {
        // False lets the action go on: no login is needed, or the user is already signed in.
        if (!loginRequired || AuthenticationHelper.isAuthenticated()) {
            return false;
        }
        if (DEBUG) {
            CCLogger.log(TAG, "redirectToLoginPage", reason + " -> " + nxUrlToOpenNext);
        }
        // The args are not passed on; the login screen only gets the URL to open next.
        AuthenticationHelper.redirectToLoginPage(getActivity(), nxUrlToOpenNext);
        return true;
    }

    /**
     * Lets an action go on only for a signed-in user on the attendee list: a user who is not
     * signed in is sent to sign in, one who is not on the list is asked to join it; otherwise the
     * finish action hears success at once.
     *
     * @param url          the screen to return to (null: the current one)
     * @param params       that screen's arguments
     * @param finishAction told how joining ended (may be null)
     */
    public void handleAccess(SyncableAction action, String url, Bundle params,
                             AccessDialogBuilder.FinishAction finishAction) {
        // Falls back to the current screen's URL, which may itself be null.
        String destination = url != null ? url : getCurrentNxUrl();
        // A null action gives a null reason, which is only logged.
        if (redirectToLoginPage(true, action == null ? null : action.name(), destination, params)) {
            return;
        }
        // Substituted so the branches below can report without a null check.
        AccessDialogBuilder.FinishAction reportingAction = finishAction != null ? finishAction : new LoggingFinishAction();
        if (!NavigationAccessController.isUserOnAttendeeList()) {
            // Signed in but not on the list: the join dialog carries the destination and its
            // params.
            new MustRegisterAsAttendeeBuilder(destination, params, getActivity(), reportingAction).build()
                    .show(getFragmentManager(), FRAGMENT_TAG + "_dialog");
        } else {
            // Signed in and on the list: success is reported before this method returns.
            reportingAction.finishedWithSuccess();
        }
    }

    /**
     * For invite-only events: an invited user signs in with the event's challenges
     * ({@link AuthenticationActivity}) to get on the attendee list, anyone else asks to join it.
     */
    public void showIWasInvitedOrRequestAccessDialog() {
        AccessDialog.buildDialog(R.string.attendee_directory_restricted_access_dialog_title,
                R.string.access_invite_only_dialog_message, R.string.access_i_was_invited_button,
                R.string.access_request_access_button, new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void doPositiveClick(AlertDialogFragment dialog) {
                        // The selected event goes along so that the challenges are those of the
                        // open event.
                        startActivity(new Intent(getActivity(), AuthenticationActivity.class)
                                .putExtra(ActiveEventHelper.EXTRA_ACTIVE_EVENT, Event.getSelectedEvent()));
                    }

                    @Override
                    public void doNegativeClick(AlertDialogFragment dialog) {
                        // Requesting access takes the normal path: sign in if needed, then the
                        // join dialog for the current screen.
                        handleAccess(null, null, null, null);
                    }
                }).show(getFragmentManager());
    }

    /**
     * @return the nx:// URL of the screen the activity shows, or null
     */
    private String getCurrentNxUrl() {
        // The activity's intent data is the URL it was opened with (set by IntentBuilder); null
        // when the fragment is not attached.
        return getActivity() == null ? null : getActivity().getIntent().getDataString();
    }

    /**
     * Used when the caller gives no finish action: a failed join is logged.
     */
    private static class LoggingFinishAction implements AccessDialogBuilder.FinishAction {
        /**
         * Nothing to do on success when no caller is waiting.
         */
        @Override
        public void finishedWithSuccess() {
        }

        @Override
        public void finishedWithFailure(HubError error) {
            CCLogger.warn(TAG, "finishedWithFailure", "joining the attendee list failed: " + error.getMessage());
        }
    }
}
