package com.pelnenix.bearing.client.util.resource;

import android.content.res.Resources;

/**
 * The app's {@link Resources} as the screens hand them to themed views and binders (an activity
 * returns one from {@code getResources()}). Besides the plain resources it answers which themed
 * images may be tinted: the app's own drawables are single-colour artwork drawn in the theme's
 * tint colour.
 */
public class ResourceProxy extends Resources {

    /**
     * @param base the resources to serve (assets, display metrics and configuration are shared).
     */
    public ResourceProxy(Resources base) {
        // Shares the base's assets, metrics and configuration, so lookups resolve the same
        // resources.
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
    }

    /**
     * @param imageKey resource id of a themed image.
     * @return {@code true} when the key names one of the app's drawables.
     */
    public boolean isTintableForImageKey(Integer imageKey) {
        // Null and 0 (no resource) are never tintable.
        if (imageKey == null || imageKey == 0) {
            return false;
        }
        try {
            // Ids of other resource types are not tintable; unknown ids throw NotFoundException,
            // which is answered false.
            return "drawable".equals(getResourceTypeName(imageKey));
        } catch (NotFoundException e) {
            return false;
        }
    }
}
