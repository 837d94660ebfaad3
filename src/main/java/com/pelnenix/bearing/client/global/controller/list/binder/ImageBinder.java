package com.pelnenix.bearing.client.global.controller.list.binder;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Tells a list adapter which image view of a row shows an image and what image a row's item
 * shows.
 */
public abstract class ImageBinder {

    /**
     * Looked up in each row. A view there that isn't a LoadableImageView gets no image.
     */
    private final int boundWidgetId;

    /**
     * @param boundWidgetId the id of the row's image view
     */
    public ImageBinder(int boundWidgetId) {
        this.boundWidgetId = boundWidgetId;
    }

    public int getBoundWidgetId() {
        return boundWidgetId;
    }

    /**
     * @return the image for the item, or {@code null} when it has none
     */
    public abstract ILoadable getLoadable(Object item);

    /**
     * @return whether items can name an image for this binder at all
     */
    public boolean hasLoadableKeys() {
        // True by default. When false, the adapter skips image loading for every row.
        return true;
    }
}
