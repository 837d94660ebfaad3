package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An {@link ImageView} among the app's styled views.
 */
public class StyledImageView extends ImageView {

    /**
     * Behaves exactly like ImageView; the tintable subclass adds the styling.
     */
    public StyledImageView(Context context) {
        super(context);
    }

    public StyledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
