package com.pelnenix.bearing.client.util.permissions;

import android.content.Context;

/**
 * The work that needs a runtime permission; {@link PermissionManager} runs it once the permission
 * is granted.
 */
public abstract class PermissionDelegate {

    protected final Context context;
    private final String permission;

    public PermissionDelegate(Context context, String permission) {
        this.context = context;
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }

    /**
     * Runs at once when the permission is already held; otherwise it runs from the result
     * callback, at most once.
     */
    public abstract void onPermissionGranted();
}
