package com.pelnenix.bearing.client.debug.fragment;

/**
 * The debug smart-networking screen, which {@link SpinnerItemSelectedListener} names as its outer
 * instance; the listener never reads it, so it holds nothing.
 */
class DebugSmartNetworkingFragment {
}
