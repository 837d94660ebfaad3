/*
 * Static helpers that build and show fixed alert dialogs through AlertDialogFragment; the private
 * constructor stops the class from being instantiated.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.R;

/**
 * Ready-made alert dialogs.
 */
public class SimpleAlertDialogBuilder {

    private SimpleAlertDialogBuilder() {
    }

    /**
     * Tells the user that signing in needs a network connection; OK closes the sign-in screen.
     */
    public static void showCheckConnectivityForAuthDialog(final FragmentActivity activity) {
        AlertDialogFragment dialog = AlertDialogFragment.buildDialog(R.string.auth_no_connection_dialog_title,
                R.string.auth_no_connection_dialog_message, R.string.universal_ok,
                new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void doPositiveClick(AlertDialogFragment dialog) {
                        activity.finish();
                    }
                });
        // Back and outside taps cannot close the dialog, so the only way out is OK, which finishes
        // the sign-in activity.
        dialog.setCancelable(false);
        dialog.show(activity.getSupportFragmentManager());
    }
}
