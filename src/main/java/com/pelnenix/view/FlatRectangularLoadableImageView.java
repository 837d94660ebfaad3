package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A {@link LoadableImageView} drawn as a plain rectangle, e.g. a shared photo in the activity feed.
 */
public class FlatRectangularLoadableImageView extends LoadableImageView {

    /**
     * Draws exactly as LoadableImageView does, with no clipping or shape of its own.
     */
    public FlatRectangularLoadableImageView(Context context) {
        super(context);
    }

    public FlatRectangularLoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
