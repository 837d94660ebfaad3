/*
 * Clips the image view's normal drawing to the largest circle centred in the view, so the loaded
 * image shows as a disc.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * A {@link LoadableImageView} drawn inside a circle, e.g. a person's avatar.
 */
public class RoundedLoadableImageView extends LoadableImageView {

    private final Path clip = new Path();

    public RoundedLoadableImageView(Context context) {
        super(context);
    }

    public RoundedLoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Saving before clipping and restoring afterwards keeps the circle from clipping whatever
        // is drawn later on the canvas.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
