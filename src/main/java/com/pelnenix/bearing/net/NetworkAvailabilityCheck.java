/*
 * Reports whether the active network is connected right now, as read from the system connectivity
 * service through the application context.
 */
package com.pelnenix.bearing.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Whether the device has a network connection at the moment.
 */
public final class NetworkAvailabilityCheck {

    private NetworkAvailabilityCheck() {
    }

    public static boolean isNetworkAvailable() {
        Context context = ApplicationDelegate.getContext();
        // With no application context yet, no connectivity service or no active network, the
        // answer is false.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
