package com.pelnenix.bearing.client.eventguide.controller;

/**
 * An activity whose screen orientation follows {@link ScreenLocker}.
 */
public interface IScreenLockable {

    /**
     * Sets the orientation the activity may take; called when it is created.
     */
    void updateLockState();
}
