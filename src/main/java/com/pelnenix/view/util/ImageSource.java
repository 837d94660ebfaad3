package com.pelnenix.view.util;

/**
 * Where a list row's image comes from: a downloaded asset and, when the event uses schedule icons,
 * the name of an icon drawn in the theme's tint colour instead.
 */
public class ImageSource {

    private final String assetUrl;
    private final String iconName;

    /**
     * Copies the builder's fields, so a builder may be changed and reused without affecting
     * sources already built.
     */
    private ImageSource(Builder builder) {
        assetUrl = builder.assetUrl;
        iconName = builder.iconName;
    }

    /** @return the URL of the row's image, or {@code null} when it has none. */
    public String getAssetUrl() {
        return assetUrl;
    }

    /** @return the name of the row's icon, or {@code null} when it has none. */
    public String getIconName() {
        return iconName;
    }

    /**
     * Builds an {@link ImageSource}; unset parts stay {@code null}.
     */
    public static class Builder {
        private String assetUrl;
        private String iconName;

        public Builder() {
        }

        /**
         * Returns the builder for chaining; a second call overwrites the first.
         */
        public Builder assetUrl(String assetUrl) {
            this.assetUrl = assetUrl;
            return this;
        }

        public Builder iconName(String iconName) {
            this.iconName = iconName;
            return this;
        }

        /**
         * Checks nothing, so a source may have neither a URL nor an icon name.
         */
        public ImageSource build() {
            return new ImageSource(this);
        }
    }
}
