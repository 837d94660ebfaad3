package com.pelnenix.bearing.client.util.permissions;

/**
 * An activity that asks for runtime permissions through a {@link PermissionManager}.
 */
public interface ManagedPermissionActivity {
    /**
     * The manager that the activity's permission results are handed to.
     */
    PermissionManager getPermissionManager();
}
