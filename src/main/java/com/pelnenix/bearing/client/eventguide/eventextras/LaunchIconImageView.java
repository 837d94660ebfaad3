/*
 * Image view that turns a launch item key into an icon through LaunchItem.getLoadable, and
 * replaces an equal loadable only when its tint color differs. On a theme refresh it moves a
 * tintable loadable to the event_icons_tint color and tells the superclass whether anything
 * changed.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.util.AttributeSet;

import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;

public class LaunchIconImageView extends LoadableImageView {
    private static String TAG = LaunchIconImageView.class.getSimpleName();
    private static boolean DEBUG = DebugConstants.DEBUG_LAUNCH_ICONS;

    private String key;

    public LaunchIconImageView(Context context) {
        this(context, null);
    }

    public LaunchIconImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LaunchIconImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setKey(final String imageKey) {
        if (DEBUG) {
            CCLogger.log(TAG, "setKey", "Setting key to " + imageKey);
        }
        // A null key is stored but leaves the current loadable untouched.
        key = imageKey;
        if (key != null) {
            ILoadable currentLoadable = getLoadable();
            // Passes the key both as is and with an "ic_" prefix, so key "maps" also gives
            // "ic_maps".
            ILoadable loadable = LaunchItem.getLoadable(key, "ic_" + key, getResources());
            // An equal loadable is not set again unless the current one is tintable and its tint
            // differs, which avoids a needless reload.
            if (currentLoadable != null && currentLoadable.equals(loadable)) {
                //if the loadables are equal, only set it again when the tint color changed
                if (currentLoadable.isTintable()
                        && loadable.getThemedTintColor() != currentLoadable.getThemedTintColor()) {
                    setLoadable(loadable);
                }
            } else {
                if (DEBUG) {
                    CCLogger.log(TAG, "refreshThemeValues", "Setting loadable - key = " + key + ", loadable = " + loadable);
                }
                setLoadable(loadable);
            }
        }
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        String keyText = "key=" + key;

        return super.toString() + "{" + keyText + "}";
    }

    @Override
    public void refreshThemeValues() {
        //update the tint color only if this is a tintable item
        boolean changed = false;
        // A missing or non-tintable loadable leaves changed false.
        if (getLoadable() != null && getLoadable().isTintable()) {
            final int currentTintColor = getLoadable().getThemedTintColor();
            final int desiredTintColor = getResources().getColor(mobile.appr0Xok3vFUX.R.color.event_icons_tint);
            if (currentTintColor != desiredTintColor) {
                getLoadable().setThemedTintColor(desiredTintColor);
                changed = true;
            }
        }

        // Hands the result to the superclass overload, which gets true only when the tint was
        // actually updated.
        refreshThemeValues(changed);
    }
}
