package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;

import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;

/**
 * Makes the bitmap handlers a screen uses, all sharing the screen's default image.
 */
public class BitmapHandlerFactory {

    private final Context context;
    /**
     * 0 means no default image.
     */
    private int defaultLoadableRes = 0;

    public BitmapHandlerFactory(Context context) {
        this.context = context;
    }

    /**
     * @param drawableRes drawable shown when an image is missing, still loading or failed.
     */
    public void setDefaultLoadable(int drawableRes) {
        defaultLoadableRes = drawableRes;
    }

    /**
     * @return a handler for list rows with the default image set so far.
     */
    public ListBitmapHandler getListBitmapHandler() {
        // Reads the default at call time; handlers made earlier keep the default they got then.
        return new ListBitmapHandler(context, defaultLoadableRes == 0 ? null : new ResLoadable(defaultLoadableRes));
    }
}
