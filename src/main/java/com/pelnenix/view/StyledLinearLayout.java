package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout} among the app's styled views; list rows extend it and inflate their
 * content into it.
 */
public class StyledLinearLayout extends LinearLayout {

    /**
     * Only these two constructors exist, so subclasses call one of them; there is no default-style
     * form.
     */
    public StyledLinearLayout(Context context) {
        super(context);
    }

    public StyledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
