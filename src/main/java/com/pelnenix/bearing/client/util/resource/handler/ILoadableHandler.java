package com.pelnenix.bearing.client.util.resource.handler;

import android.widget.ImageView;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Shows {@link ILoadable} images in image views: app resources directly, URLs by download.
 */
public interface ILoadableHandler {

    /**
     * Shows the loadable in the view, or the handler's default image when the loadable is
     * {@code null}.
     *
     * @return {@code true} when the view will show an image, {@code false} when there is nothing
     *         to show.
     */
    boolean load(ImageView view, ILoadable loadable);
}
