package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

import com.pelnenix.view.util.StyleConstants;

import mobile.appr0Xok3vFUX.R;

/**
 * A {@link TextView} that carries the theme's style values for subclasses to apply: its themed
 * background colour is {@link StyleConstants#BACKGROUND}.
 */
public class StyledTextView extends TextView {

    /**
     * Style values of this view ({@link StyleConstants} key to resource id).
     */
    protected SparseArray<Integer> styleValues;

    public StyledTextView(Context context) {
        this(context, null);
    }

    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every instance starts with the background key set, so subclasses find it without reading
        // attributes.
        styleValues = new SparseArray<Integer>();
        // Holds a colour resource id, resolved when applied, not a colour value.
        styleValues.put(StyleConstants.BACKGROUND, R.color.styled_background);
    }

    /**
     * Applies the theme values again. The plain text view shows none of its own; subclasses that
     * draw theme values override this.
     */
    public void refreshThemeValues() {
    }
}
