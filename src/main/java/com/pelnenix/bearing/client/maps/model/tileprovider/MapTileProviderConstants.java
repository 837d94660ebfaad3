/*
 * Exposes the map-tile debug switch from DebugConstants to implementers as DEBUG.
 */
package com.pelnenix.bearing.client.maps.model.tileprovider;

import com.pelnenix.util.DebugConstants;

public interface MapTileProviderConstants {

	public static final boolean DEBUG = DebugConstants.DEBUG_MAP_TILES;
}
