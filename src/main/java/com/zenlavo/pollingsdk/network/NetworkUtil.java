/*
 * Asks the system connectivity service for the active network and reduces it to three codes: no
 * network or a network that is not connected gives 0, Wi-Fi gives 1, and any other connected type
 * counts as mobile.
 */
package com.zenlavo.pollingsdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells how the device is connected: {@link #TYPE_WIFI}, {@link #TYPE_MOBILE} or
 * {@link #TYPE_NOT_CONNECTED}.
 */
public final class NetworkUtil {

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    private NetworkUtil() {
    }

    public static int getConnectivityStatus(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        // Ethernet, VPN or any other non-Wi-Fi type also yields TYPE_MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
    }
}
