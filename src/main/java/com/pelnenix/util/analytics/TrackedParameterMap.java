package com.pelnenix.util.analytics;

import java.util.LinkedHashMap;

/**
 * The values a screen sends with its tracked events, by parameter, in the order they were put.
 */
public class TrackedParameterMap extends LinkedHashMap<TrackedParameterType, String> {

    /**
     * Fixed because the map is Serializable; this keeps the serialized form stable across builds.
     */
    private static final long serialVersionUID = 1L;
}
