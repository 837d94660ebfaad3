package com.pelnenix.bearing.client.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener that turns a horizontal fling into {@link #next()} (fling to the left) or
 * {@link #previous()} (fling to the right). Mostly vertical flings are left alone.
 */
public abstract class AFlingListener extends GestureDetector.SimpleOnGestureListener {

    public abstract void next();

    public abstract void previous();

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A direction cannot be worked out without both the start and end events.
        if (e1 == null || e2 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // Ties count as vertical: dx=100, dy=-100 is not handled. Returning false leaves the fling
        // to others.
        if (Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        // Direction comes from displacement only; the velocity values are not checked.
        if (dx < 0) {
            next();
        } else {
            previous();
        }
        return true;
    }
}
