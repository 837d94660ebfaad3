package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import com.pelnenix.view.util.StyleConstants;

import mobile.appr0Xok3vFUX.R;

public class StyledGradientTextView extends StyledTextView {

    //TODO: maybe allow dynamic amount of colors
    private int[] colors = {};
    private GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;

    /**
     * Constructor used when inflating the view from XML. Sets a gradient background running from
     * the themed background color to white.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public StyledGradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout editor has no theme values, so the gradient is skipped there.
        if(isInEditMode()) {
            return;
        }
        // The first color is the themed background and the second is white; with TOP_BOTTOM this
        // runs from the background color at the top to white at the bottom.
        colors = new int[]{getContext().getResources().getColor(styleValues.get(StyleConstants.BACKGROUND)), getContext().getResources().getColor(R.color.cc_white)};
        GradientDrawable gradientDrawable = new GradientDrawable(orientation, colors);
        setBackground(gradientDrawable);
    }

    @Override
    public void refreshThemeValues() {
        super.refreshThemeValues();
        if(isInEditMode()) {
            return;
        }
        // A new drawable is built on every refresh so a changed theme background takes effect.
        colors = new int[]{getContext().getResources().getColor(styleValues.get(StyleConstants.BACKGROUND)), getContext().getResources().getColor(R.color.cc_white)};
        GradientDrawable gradientDrawable = new GradientDrawable(orientation, colors);
        setBackground(gradientDrawable);
    }
}
