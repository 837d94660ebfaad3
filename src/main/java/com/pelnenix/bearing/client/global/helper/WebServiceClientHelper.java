/*
 * Gives hub requests the client's identity through one lazily created shared instance. The
 * User-Agent is built once from the installed package's version name and the device's build
 * values, then cached. The device id is read again on every call. Both work without an app
 * context: the version then stays "unknown" and the id is null.
 */
package com.pelnenix.bearing.client.global.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * What every request tells the hub about the client: its User-Agent and the device's id.
 */
public class WebServiceClientHelper {

    /**
     * Created by the first getInstance call; synchronizing that method keeps two threads from each
     * creating their own instance.
     */
    private static WebServiceClientHelper instance;

    private String userAgent;

    public static synchronized WebServiceClientHelper getInstance() {
        if (instance == null) {
            instance = new WebServiceClientHelper();
        }
        return instance;
    }

    /**
     * "PelneNix/&lt;app version&gt; (Android &lt;release&gt;; &lt;model&gt;)".
     */
    public synchronized String userAgent() {
        if (userAgent == null) {
            // Stays "unknown" when there is no context, the package lookup fails or versionName is
            // null; for example, version 2.1 on release 9 gives "PelneNix/2.1 (Android 9; "
            // followed by the model and ")".
            String version = "unknown";
            Context context = ApplicationDelegate.getContext();
            if (context != null) {
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    if (info.versionName != null) {
                        version = info.versionName;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // keep "unknown"
                }
            }
            userAgent = String.format("PelneNix/%s (Android %s; %s)", version, Build.VERSION.RELEASE, Build.MODEL);
        }
        return userAgent;
    }

    /**
     * The device's Android id, or null when there is none.
     */
    public String getDeviceUdid() {
        Context context = ApplicationDelegate.getContext();
        return context != null ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
    }
}
