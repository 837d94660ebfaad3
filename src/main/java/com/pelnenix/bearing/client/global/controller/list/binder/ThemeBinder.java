package com.pelnenix.bearing.client.global.controller.list.binder;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;

/**
 * An image binder for images of the event's theme: each item names its themed image under a key,
 * which subclasses resolve with the resource proxy. The themed images live in the database given
 * to the constructor (the event database for the event's theme).
 */
public abstract class ThemeBinder extends ImageBinder {

    /**
     * May be null, in which case hasLoadableKeys returns false.
     */
    private final String themedKey;
    private final ResourceProxy proxy;

    /**
     * @param boundWidgetId  the id of the row's image view
     * @param themedImageKey the item key that names the themed image
     * @param dbContextType  the database the theme is read from
     * @param proxy          the resources the images are read with
     */
    public ThemeBinder(int boundWidgetId, String themedImageKey, DBContext.DBContextType dbContextType, ResourceProxy proxy) {
        super(boundWidgetId);
        this.themedKey = themedImageKey;
        this.proxy = proxy;
    }

    public String getThemedKey() {
        return themedKey;
    }

    public ResourceProxy getProxy() {
        return proxy;
    }

    /**
     * @return whether a themed image key is set
     */
    @Override
    public boolean hasLoadableKeys() {
        // A null key means no item can name an image, so image loading is skipped for every row.
        return themedKey != null;
    }
}
