package com.pelnenix.view;

import android.graphics.drawable.Drawable;

/**
 * A view that takes its image from the app's theme (see
 * {@link com.pelnenix.view.util.StyleManager#loadTheme}).
 */
public interface IThemeable {

    /** Applies the view's theme values again, e.g. after the theme changed. */
    void refreshThemeValues();

    /** Shows the themed image. */
    void setThemedImage(Drawable image);

    /** @return the themed image the view shows. */
    Drawable getThemedImage();
}
