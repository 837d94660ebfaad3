package com.pelnenix.bearing.client.eventguide.dialog;

/**
 * The dialogs that tell the user about access to parts of an event (joining the attendee list,
 * inactive attendees, ...).
 */
public class AccessDialog extends AlertDialogFragment {

    /**
     * @return an access dialog with one button
     */
    public static AccessDialog buildDialog(int titleRes, int messageRes, int positiveRes,
                                           DialogOnClickListener listener) {
        // A negative resource of 0 leaves the second button out.
        return setUp(new AccessDialog(), titleRes, messageRes, positiveRes, 0, listener);
    }

    /**
     * @return an access dialog with a positive and a negative button
     */
    public static AccessDialog buildDialog(int titleRes, int messageRes, int positiveRes, int negativeRes,
                                           DialogOnClickListener listener) {
        // The negative button's taps go to the listener's doNegativeClick.
        return setUp(new AccessDialog(), titleRes, messageRes, positiveRes, negativeRes, listener);
    }
}
