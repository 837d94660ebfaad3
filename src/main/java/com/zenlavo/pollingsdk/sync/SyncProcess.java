package com.zenlavo.pollingsdk.sync;

import android.content.Context;

import com.pelnenix.bearing.client.ApplicationSettings;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base of the SDK's sync processes: the storage they work on, and whether it has been replaced
 * (dirty) so the process must be made anew. Needs a well-formed hub base URL.
 */
public abstract class SyncProcess {

    protected StorageManager storageManager;
    /**
     * False until a caller sets it.
     */
    private boolean dirtyStorage;

    protected SyncProcess(Context context) throws MalformedURLException {
        // The URL is built only to check the hub URL. A malformed one throws before any storage is
        // created.
        new URL(ApplicationSettings.getHubBaseUrl());
        storageManager = new StorageManager(context);
    }

    public boolean isDirtyStorage() {
        return dirtyStorage;
    }

    public void setDirtyStorage(boolean dirtyStorage) {
        this.dirtyStorage = dirtyStorage;
    }
}
