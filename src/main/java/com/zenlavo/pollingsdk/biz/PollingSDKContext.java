package com.zenlavo.pollingsdk.biz;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;

import java.util.ArrayList;
import java.util.Set;

/**
 * The SDK's link to the app: tells listeners, by the local broadcast {@link #ACTION_SYNC_COMPLETE}
 * with the synced keys (as strings) in {@link #EXTRA_KEYS}, which surveys are fully uploaded.
 */
public final class PollingSDKContext {

    public static final String ACTION_SYNC_COMPLETE = "com.zenlavo.pollingsdk.SyncComplete";
    public static final String EXTRA_KEYS = "responseInstanceKeys";

    private PollingSDKContext() {
    }

    /**
     * Each key goes out as its toString() form, "surveyId|context", which
     * ResponseInstanceKey.parse reads back. An empty set still sends the broadcast, with an empty
     * list.
     */
    public static void callOnSyncCompleteListeners(Set<ResponseInstanceKey> keys) {
        ArrayList<String> names = new ArrayList<>();
        for (ResponseInstanceKey key : keys) {
            names.add(key.toString());
        }
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(new Intent(ACTION_SYNC_COMPLETE).putStringArrayListExtra(EXTRA_KEYS, names));
    }
}
