/*
 * Handles each intent on the IntentService's worker thread by passing what the shared
 * UploadSyncProcess reports as needing sync to its sync method; a MalformedURLException is only
 * logged, when the E switch is on, and that intent ends.
 */
package com.zenlavo.pollingsdk.sync;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.net.MalformedURLException;

import static com.zenlavo.pollingsdk.utils.Logger.E;

/**
 * Uploads the stored answers the hub has not acknowledged yet.
 */
public class UploadIntentService extends IntentService {

    private static final String TAG = "CVT_Polling" + UploadIntentService.class;

    public UploadIntentService() {
        super(UploadIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            UploadSyncProcess process = UploadSyncProcess.getInstance(this);
            process.sync(process.getDataNeedingSync());
        } catch (MalformedURLException e) {
            if (E) { Log.e(TAG, "bad hub url", e); }
        }
    }
}
