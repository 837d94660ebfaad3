package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * An image that a {@link com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler} can
 * show in a {@link com.pelnenix.view.LoadableImageView}: either an app drawable resource or an
 * image downloaded from a URL, optionally tinted with a theme colour.
 * <p>
 * Implementations compare equal when they show the same image, whatever their tint colour, so a
 * view can tell a new image from a re-tinted one.
 * </p>
 */
public interface ILoadable {

    /**
     * @return the URL of the image to download, or {@code null} when the image is an app resource.
     */
    String getAssetUrl();

    /**
     * @return the drawable resource id of the image, or 0 when the image is downloaded.
     */
    int getResourceId();

    /**
     * @return {@code true} when the image is drawn in its themed tint colour.
     */
    boolean isTintable();

    /**
     * @return the tint colour (ARGB); only meaningful when {@link #isTintable()}.
     */
    int getThemedTintColor();

    /**
     * Sets the colour (ARGB) the image is tinted with; the image is tintable from then on.
     */
    void setThemedTintColor(int color);
}
