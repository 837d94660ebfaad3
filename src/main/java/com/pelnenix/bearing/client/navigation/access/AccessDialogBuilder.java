package com.pelnenix.bearing.client.navigation.access;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.service.HubError;

/**
 * Builds a dialog that asks the user for what a part of the event needs (signing in, joining the
 * attendee list) before going on to a destination nx:// URL. Subclasses choose the dialog and its
 * click handling; the finish action hears how the access step ended.
 */
public abstract class AccessDialogBuilder {

    /**
     * Told when the access step the dialog started has finished.
     */
    public interface FinishAction {
        /**
         * Called on the access step's success, so the caller can go on to its destination.
         */
        void finishedWithSuccess();

        void finishedWithFailure(HubError error);
    }

    /**
     * The access dialogs with fixed texts.
     */
    public enum Type {
        OPTIONALLY_REGISTER(R.string.attendees_join_dialog_title, R.string.attendees_join_dialog_message,
                R.string.attendees_join_dialog_affirmative_button, R.string.universal_no_thank_you);

        /**
         * Android string resource ids, read by buildDialog(Type, listener).
         */
        final int titleRes;
        final int messageRes;
        final int positiveRes;
        final int negativeRes;

        Type(int titleRes, int messageRes, int positiveRes, int negativeRes) {
            this.titleRes = titleRes;
            this.messageRes = messageRes;
            this.positiveRes = positiveRes;
            this.negativeRes = negativeRes;
        }
    }

    /**
     * Not final: setUrl can change the destination after construction.
     */
    private String url;
    private final FinishAction finishAction;
    private AlertDialogFragment.DialogOnClickListener onClickDelegate;
    /**
     * Kept so that startProgressDialog can find the activity the dialog is attached to.
     */
    private AccessDialog dialog;
    private ProgressDialog progressDialog;

    /**
     * @param url    the nx:// URL to go to once access is granted
     * @param params the destination's arguments (the dialogs do not need them)
     * @param action told how the access step ended
     */
    public AccessDialogBuilder(String url, Bundle params, FinishAction action) {
        // The params are not stored here; a subclass that needs them keeps its own copy.
        this.url = url;
        this.finishAction = action;
    }

    /**
     * @return the dialog to show, or null when none is needed
     */
    public abstract DialogFragment build();

    void setOnClickDelegate(AlertDialogFragment.DialogOnClickListener onClickDelegate) {
        this.onClickDelegate = onClickDelegate;
    }

    public AlertDialogFragment.DialogOnClickListener getOnClickDelegate() {
        return onClickDelegate;
    }

    FinishAction getFinishAction() {
        return finishAction;
    }

    /**
     * @return the destination URL, "" when there is none
     */
    String getDestinationUrl() {
        // Callers get "" rather than null and can pass it on without a null check.
        return url == null ? "" : url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    AccessDialog buildDialog(int titleRes, int messageRes, int positiveRes, int negativeRes,
                             AlertDialogFragment.DialogOnClickListener listener) {
        // A second build replaces the remembered dialog, and later spinners attach to the new one.
        dialog = AccessDialog.buildDialog(titleRes, messageRes, positiveRes, negativeRes, listener);
        return dialog;
    }

    AccessDialog buildDialog(Type type, AlertDialogFragment.DialogOnClickListener listener) {
        return buildDialog(type.titleRes, type.messageRes, type.positiveRes, type.negativeRes, listener);
    }

    /**
     * Shows a spinner over the activity of the built dialog while the access step runs.
     */
    void startProgressDialog() {
        // Before the dialog is shown, or after it is detached, there is no activity and no spinner
        // appears.
        Activity activity = dialog == null ? null : dialog.getActivity();
        // At most one spinner: a second call while one is showing does nothing.
        if (activity != null && progressDialog == null) {
            // Indeterminate and not cancelable, so the user cannot dismiss it; stopProgressDialog
            // has to run on every outcome.
            progressDialog = ProgressDialog.show(activity, null, null, true, false);
        }
    }

    void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so that a later start can show a new spinner and a second stop does nothing.
            progressDialog = null;
        }
    }

    /**
     * Opens the login screen, which goes on to the URL after signing in.
     */
    void redirectToLoginPage(Activity activity, String url) {
        AuthenticationHelper.redirectToLoginPage(activity, url);
    }
}
