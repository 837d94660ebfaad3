package com.pelnenix.bearing.client.view.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.pelnenix.bearing.client.ApplicationDelegate;

import mobile.appr0Xok3vFUX.R;

/**
 * Applies the side navigation's colours: the icon/label colour and the background of pressed or
 * selected rows, both from the app's colour resources.
 */
public class ColorSetter {

    private final Resources resources;

    public ColorSetter() {
        // Resources come from the application context once; the colours are looked up on every
        // call.
        resources = ApplicationDelegate.getContext().getResources();
    }

    /**
     * @return the colour (ARGB) of side navigation icons and labels.
     */
    public int getIconLabelColor() {
        return resources.getColor(R.color.side_nav_icon_label);
    }

    /**
     * Tints the drawable in the icon/label colour. The drawable is mutated first, so other users
     * of the same resource keep their colours.
     */
    public void tintWithIconLabelColor(Drawable drawable) {
        drawable.mutate().setColorFilter(getIconLabelColor(), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Gives the view a background that shows the selection colour while it is pressed or selected.
     */
    public void setSelectorBackground(View view) {
        StateListDrawable selector = new StateListDrawable();
        ColorDrawable selected = new ColorDrawable(resources.getColor(R.color.side_nav_selected_background));
        // A StateListDrawable takes the first matching state set, so pressed and selected must
        // come before the catch-all.
        selector.addState(new int[]{android.R.attr.state_pressed}, selected);
        selector.addState(new int[]{android.R.attr.state_selected}, selected);
        // The empty state set matches any state, so it must stay last; otherwise the background is
        // transparent.
        selector.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        view.setBackground(selector);
    }
}
