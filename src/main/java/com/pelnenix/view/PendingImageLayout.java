package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Holds an image view that is still loading together with a progress indicator; when the image
 * reports that it is ready (loaded or failed), the progress indicators are hidden.
 */
public class PendingImageLayout extends FrameLayout {

    public PendingImageLayout(Context context) {
        super(context);
    }

    public PendingImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called by the image's load target once loading has finished.
     */
    public void onResourceReady() {
        // Only direct ProgressBar children are hidden; nested ones stay. Nothing here shows them
        // again, so a reused layout keeps them hidden.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ProgressBar) {
                child.setVisibility(View.GONE);
            }
        }
    }
}
