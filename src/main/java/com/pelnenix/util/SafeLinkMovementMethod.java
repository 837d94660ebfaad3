/*
 * Passes touches on a text view's links to the platform's link handling, and catches the failure
 * raised when no installed activity can open the tapped link.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement that ignores a tapped link no app can open, instead of crashing.
 */
public class SafeLinkMovementMethod extends LinkMovementMethod {

    private static final String TAG = SafeLinkMovementMethod.class.getSimpleName();

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            CCLogger.warn(TAG, "onTouchEvent", "no activity opens this link", e);
            // Returns true so the touch counts as handled, as it would for a link that opened.
            return true;
        }
    }
}
