/*
 * Starts the upload service whenever a connectivity broadcast finds the device connected, and also
 * the download service once the SDK is initialized. A static timestamp shared by all receiver
 * instances throttles this, so events within ten seconds of the last send start nothing.
 */
package com.zenlavo.pollingsdk.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenlavo.pollingsdk.PollingSDK;
import com.zenlavo.pollingsdk.network.NetworkUtil;

import java.util.Date;

import static com.zenlavo.pollingsdk.utils.Logger.V;

public class NetworkChangeReciever extends BroadcastReceiver
{
    private static final String TAG = "CVT_Polling" + NetworkChangeReciever.class;
    /**
     * Null until the first send, so the first connected event always dispatches.
     */
    private static Date lastIntentSent = null;

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        int status = NetworkUtil.getConnectivityStatus(context);
        if (status != NetworkUtil.TYPE_NOT_CONNECTED)
        {
            if (V) { Log.v(TAG, "Network Change Connected. PollingSDK.INSTANCE Initialized: " + PollingSDK.initialized()); }
            Date now = new Date();

            // Example: connected events at 0 s, 8 s and 11 s send at 0 s and 11 s, because an
            // ignored event leaves the timestamp unchanged.
            if (lastIntentSent != null && (now.getTime() - lastIntentSent.getTime()) <= 10000L)
            {
                if (V) {Log.v(TAG, "Ignoring change to prevent flapping calls");}
            }
            else
            {
                if (V) { Log.v(TAG, "Sending Intents"); }
                lastIntentSent = now;
                Intent uploadIntent = new Intent(context, UploadIntentService.class);
                context.startService(uploadIntent);
                if (PollingSDK.initialized())
                {
                    Intent downloadIntent = new Intent(context, DownloadIntentService.class);
                    context.startService(downloadIntent);
                }
            }
        }
    }
}
