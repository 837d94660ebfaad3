/*
 * Builds alert dialogs from string resource ids. setUp stores the title, message and button ids in
 * the fragment's arguments and the listener in a field. onCreateDialog reads the ids back and adds
 * only the parts whose id is nonzero, passing button taps, with the fragment itself, to the
 * listener. Because the ids live in the arguments bundle, the texts survive when the system
 * recreates the fragment; the listener field does not, so after recreation the buttons only close
 * the dialog.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * A dialog fragment with a title, a message and up to two buttons, all given as string
 * resources; taps on the buttons go to a {@link DialogOnClickListener}.
 */
public class AlertDialogFragment extends DialogFragment {

    private static final String TAG = AlertDialogFragment.class.getSimpleName();

    /**
     * Each key holds a resource id, and 0 means that part is left out.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    /**
     * Set only by setUp and not kept in the arguments, so it is null after the fragment is
     * recreated.
     */
    private DialogOnClickListener listener;

    /**
     * Receives the taps on the dialog's buttons; override the ones the dialog has.
     */
    public static abstract class DialogOnClickListener {

        /**
         * Only the positive handler is required; the negative and neutral ones do nothing by
         * default, and onCreateDialog adds no neutral button.
         */
        public abstract void doPositiveClick(AlertDialogFragment dialog);

        public void doNegativeClick(AlertDialogFragment dialog) {
        }

        public void doNeutralClick(AlertDialogFragment dialog) {
        }
    }

    /**
     * @return a dialog with one button
     */
    public static AlertDialogFragment buildDialog(int titleRes, int messageRes, int positiveRes,
                                                  DialogOnClickListener listener) {
        return setUp(new AlertDialogFragment(), titleRes, messageRes, positiveRes, 0, listener);
    }

    /**
     * Gives the dialog its texts (0 leaves a part out) and its listener (may be null).
     */
    protected static <T extends AlertDialogFragment> T setUp(T dialog, int titleRes, int messageRes, int positiveRes,
                                                             int negativeRes, DialogOnClickListener listener) {
        // The type parameter lets subclasses such as AccessDialog get their own type back; the
        // cast below is what reaches the private listener field.
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleRes);
        args.putInt(ARG_MESSAGE, messageRes);
        args.putInt(ARG_POSITIVE, positiveRes);
        args.putInt(ARG_NEGATIVE, negativeRes);
        dialog.setArguments(args);
        ((AlertDialogFragment) dialog).listener = listener;
        return dialog;
    }

    public void show(FragmentManager manager) {
        // Every dialog shown through this method uses the same tag.
        show(manager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A part is added only for a nonzero id, e.g. setUp with negativeRes 0 gives a dialog with
        // one button.
        if (args.getInt(ARG_TITLE) != 0) {
            builder.setTitle(args.getInt(ARG_TITLE));
        }
        if (args.getInt(ARG_MESSAGE) != 0) {
            builder.setMessage(args.getInt(ARG_MESSAGE));
        }
        if (args.getInt(ARG_POSITIVE) != 0) {
            builder.setPositiveButton(args.getInt(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With no listener, including after recreation, a tap just dismisses the
                    // dialog.
                    if (listener != null) {
                        listener.doPositiveClick(AlertDialogFragment.this);
                    }
                }
            });
        }
        if (args.getInt(ARG_NEGATIVE) != 0) {
            builder.setNegativeButton(args.getInt(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.doNegativeClick(AlertDialogFragment.this);
                    }
                }
            });
        }
        return builder.create();
    }
}
