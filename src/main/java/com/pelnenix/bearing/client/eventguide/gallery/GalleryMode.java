package com.pelnenix.bearing.client.eventguide.gallery;

/**
 * How the gallery shows the photos: all of them as a grid of thumbnails, or one photo large.
 */
public enum GalleryMode {
    GRID,
    DETAIL;

    /**
     * @return the mode the name (any case, e.g. "grid") stands for, or null for null and unknown
     * names
     */
    public static GalleryMode fromString(String name) {
        // equalsIgnoreCase is false for null, so a null name falls through to null instead of
        // throwing.
        for (GalleryMode mode : values()) {
            if (mode.name().equalsIgnoreCase(name)) {
                return mode;
            }
        }
        return null;
    }
}
