package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Loads images for list rows, whose views are recycled: each load replaces (and cancels) what the
 * view showed before. URLs are downloaded with Glide, showing the default image while loading and
 * on failure; resources are set directly. Tintable loadables are drawn in their tint colour.
 */
public class ListBitmapHandler implements ILoadableHandler {
    private static final String TAG = ListBitmapHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_IMAGES;

    private final Context context;
    private final ILoadable defaultLoadable;

    /**
     * @param context         any context; downloads are tied to the application.
     * @param defaultLoadable image shown for a {@code null} loadable and while a URL loads, or
     *                        {@code null} for none.
     */
    public ListBitmapHandler(Context context, ILoadable defaultLoadable) {
        // The application context keeps downloads from holding on to an activity.
        this.context = context.getApplicationContext();
        this.defaultLoadable = defaultLoadable;
    }

    @Override
    public boolean load(ImageView view, ILoadable loadable) {
        if (loadable == null) {
            // A null loadable falls back to the default, which may itself be null.
            loadable = defaultLoadable;
        }
        // Any earlier download into this (recycled) view must not land after this image.
        Glide.clear(view);
        if (loadable == null) {
            // A recycled row is cleared so it does not keep showing the previous row's image.
            view.setImageDrawable(null);
            return false;
        }
        if (DEBUG) CCLogger.debug(TAG, "load", "loading " + loadable + " into " + view);

        if (loadable.isTintable()) {
            // The filter is set or cleared on every load, because a recycled view keeps the last
            // row's filter.
            view.setColorFilter(loadable.getThemedTintColor(), PorterDuff.Mode.SRC_IN);
        } else {
            view.clearColorFilter();
        }

        String url = loadable.getAssetUrl();
        // A URL takes precedence over a resource id when both are present.
        if (!TextUtils.isEmpty(url)) {
            DrawableRequestBuilder<String> request = Glide.with(context).load(url);
            // Placeholder and error images come only from a resource default; a URL default has id
            // 0 and gives none.
            int defaultRes = defaultLoadable == null ? 0 : defaultLoadable.getResourceId();
            if (defaultRes != 0) {
                request = request.placeholder(defaultRes).error(defaultRes);
            }
            request.into(view);
            return true;
        }
        if (loadable.getResourceId() != 0) {
            view.setImageResource(loadable.getResourceId());
            return true;
        }
        // No URL and no resource id means there is nothing to show.
        view.setImageDrawable(null);
        return false;
    }
}
