package com.pelnenix.bearing.client.socialsharing;

/**
 * Listener/interface for handling when a particular social activity or item is
 * shared.
 */
@Deprecated
public interface SocialSharingListener {

    public void onPhotoShareStarted();

    public void onPhotoShareFinished();

    public void onNoteShared();

    public void onNoteDeleted();

}
