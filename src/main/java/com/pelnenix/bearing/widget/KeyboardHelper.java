package com.pelnenix.bearing.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helpers.
 */
public final class KeyboardHelper {

    private KeyboardHelper() {
    }

    /**
     * Hides the soft keyboard of the activity's focused view (or its window); does nothing without
     * an activity.
     */
    public static void dismissKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // Without a focused view the decor view supplies the window token, which is all
        // hideSoftInputFromWindow needs.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Flag 0 hides the keyboard however it was shown.
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
