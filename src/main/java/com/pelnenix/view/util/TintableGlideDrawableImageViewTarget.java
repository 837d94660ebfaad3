/*
 * Displays images loaded by Glide in an ImageView, optionally tinting each drawable with a color
 * resource before it is shown. On success or failure it then tells a PendingImageLayout parent
 * that loading has finished.
 */
package com.pelnenix.view.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.PendingImageLayout;

public class TintableGlideDrawableImageViewTarget extends GlideDrawableImageViewTarget {

    private final String TAG = TintableGlideDrawableImageViewTarget.class.getSimpleName();
    private final boolean isTintable;
    /**
     * Color resource id, read only when isTintable is true.
     */
    private final int tintColorRes;


    public TintableGlideDrawableImageViewTarget(ImageView view, boolean isTintable, int tintColorRes) {
        super(view);
        this.isTintable = isTintable;
        this.tintColorRes = tintColorRes;
    }

    @Override
    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
        if (isTintable) {
            // Starts at middle gray, so a null view or an unresolvable color resource still leaves
            // a usable tint value.
            int tintColor = DrawableTintingUtil.MIDDLE_GRAY;
            if (view != null) {
                try {
                    tintColor = view.getResources().getColor(tintColorRes);
                } catch (Resources.NotFoundException e) {
                    // Do nothing - tinting will put it at middle gray;
                    CCLogger.warn(TAG, "Can not find resource color " + e.getMessage());
                }
            }
            // Tinting runs before super.onResourceReady, so the view shows the already tinted
            // drawable.
            DrawableTintingUtil.tintDrawable(resource, DrawableTintingUtil.MIDDLE_GRAY, tintColor);
        }

        super.onResourceReady(resource, animation);
        // Notifies only after super has set the image.
        notifyResourceReady();
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        super.onLoadFailed(e, errorDrawable);
        // Failed loads also notify, so the parent does not keep waiting.
        notifyResourceReady();
    }

    /**
     * Only a direct parent of type PendingImageLayout is notified; any other parent is ignored.
     */
    private void notifyResourceReady() {
        // notify we are done loading
        if (view != null && view.getParent() instanceof PendingImageLayout) {
                ((PendingImageLayout) view.getParent()).onResourceReady();
        }
    }
}
