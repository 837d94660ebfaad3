package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain {@link View} (e.g. a divider line) among the app's styled views.
 */
public class StyledView extends View {

    public StyledView(Context context) {
        super(context);
    }

    public StyledView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
