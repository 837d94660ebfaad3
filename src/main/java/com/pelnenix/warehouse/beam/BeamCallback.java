/*
 * Receives notice from Beam that an NFC push has finished.
 */
package com.pelnenix.warehouse.beam;

public interface BeamCallback {
    public void onBeamComplete();
}
