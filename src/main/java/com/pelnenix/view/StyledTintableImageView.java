package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.pelnenix.view.util.DrawableTintingUtil;
import com.pelnenix.view.util.ImageSource;
import com.pelnenix.view.util.TintableGlideDrawableImageViewTarget;

/**
 * An image view for an {@link ImageSource}: an icon named by the source is one of the app's
 * drawables, drawn in middle gray and re-coloured to the tint colour; otherwise the source's asset
 * URL is downloaded and shown as it is.
 */
public class StyledTintableImageView extends StyledImageView {

    private int tintColorRes = 0;
    private ImageSource imageSource;

    public StyledTintableImageView(Context context) {
        super(context);
    }

    public StyledTintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param colorRes colour resource icons are tinted with.
     */
    public void setTintColorRes(int colorRes) {
        tintColorRes = colorRes;
    }

    /**
     * Records the source this view shows.
     */
    public void setImageSource(ImageSource source) {
        // Only stores the source. loadImage takes its own source and neither reads nor updates
        // this one.
        imageSource = source;
    }

    /**
     * Shows the source's icon, tinted, when the app has a drawable of that name, otherwise
     * downloads the asset URL.
     *
     * @param listener told about the download's outcome; may be {@code null}.
     */
    public void loadImage(ImageSource source, RequestListener<Object, GlideDrawable> listener) {
        // Cancels any download still pending for this view, so a slow earlier request cannot
        // overwrite what is set now.
        Glide.clear(this);
        // A null or empty name skips the lookup. getIdentifier returns 0 when no drawable has the
        // name, so that case also falls back to the asset URL.
        int iconRes = TextUtils.isEmpty(source.getIconName()) ? 0
                : getResources().getIdentifier(source.getIconName(), "drawable", getContext().getPackageName());
        if (iconRes != 0) {
            // Mutated so tinting leaves other users of this drawable unchanged.
            Drawable icon = getResources().getDrawable(iconRes, getContext().getTheme()).mutate();
            // tintColorRes must be set first; 0 is not a colour resource, so getColor throws.
            DrawableTintingUtil.tintDrawable(icon, DrawableTintingUtil.MIDDLE_GRAY, getResources().getColor(tintColorRes));
            setImageDrawable(icon);
        } else {
            // The listener may be null. A source with neither icon nor URL passes a null URL to
            // the download.
            Glide.with(getContext().getApplicationContext())
                    .load(source.getAssetUrl())
                    .listener(listener)
                    .into(new TintableGlideDrawableImageViewTarget(this, false, tintColorRes));
        }
    }
}
