package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * An {@link ILoadable} for an app drawable resource. It is tinted only once a tint colour has been
 * set; two ResLoadables are equal when they name the same resource.
 */
public class ResLoadable implements ILoadable {

    private final int resId;
    /**
     * Stays false until setThemedTintColor is called.
     */
    private boolean tintable = false;
    private int tintColor;

    public ResLoadable(int resId) {
        this.resId = resId;
    }

    @Override
    public String getAssetUrl() {
        return null;
    }

    @Override
    public int getResourceId() {
        return resId;
    }

    @Override
    public boolean isTintable() {
        return tintable;
    }

    @Override
    public int getThemedTintColor() {
        return tintColor;
    }

    @Override
    public void setThemedTintColor(int color) {
        tintColor = color;
        tintable = true;
    }

    @Override
    public boolean equals(Object o) {
        // The tint is ignored, so a re-tinted image compares equal to the original.
        return o instanceof ResLoadable && ((ResLoadable) o).resId == resId;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal resource ids give equal hashes.
        return resId;
    }

    @Override
    public String toString() {
        return "ResLoadable{resId=" + resId + (tintable ? ", tint=#" + Integer.toHexString(tintColor) : "") + "}";
    }
}
