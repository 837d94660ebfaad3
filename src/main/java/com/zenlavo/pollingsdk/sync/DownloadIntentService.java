/*
 * Runs on the IntentService worker thread: a single blocking GET of the user's survey list with
 * the access token, then a storage check for each (survey id, context) pair. Where nothing is
 * stored yet, it writes a serialized survey that holds only an answer set with that context and no
 * answers. Surveys already stored are left untouched, so answers given earlier survive a
 * re-download. Any failure ends the loop and is only logged.
 */
package com.zenlavo.pollingsdk.sync;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.zenlavo.pollingsdk.utils.Logger.E;

/**
 * Fetches the user's surveys from the hub ({"items": [{"survey_id", "context"}]}) and stores an
 * empty response for each one not stored yet, so it can be answered offline.
 */
public class DownloadIntentService extends IntentService {

    /**
     * The Class object itself is concatenated, so the tag reads "CVT_Polling" followed by "class "
     * and the fully qualified name.
     */
    private static final String TAG = "CVT_Polling" + DownloadIntentService.class;

    public DownloadIntentService() {
        super(DownloadIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(
                new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SURVEYS).appendAccessToken().toString());
        StorageManager storage = new StorageManager(this);
        try {
            // An HTTP error is rethrown as a JSONException so the single catch below handles it
            // together with parse failures.
            if (result.getError() != null) {
                throw new JSONException(result.getError().toString());
            }
            JSONArray items = new JSONObject(String.valueOf(result.getResult().getObject())).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // A malformed survey id makes UUID.fromString throw IllegalArgumentException; it
                // is caught below, so the remaining items are skipped as well.
                ResponseInstanceKey key = new ResponseInstanceKey(UUID.fromString(item.getString("survey_id")), item.getString("context"));
                if (storage.getRSurvey(key) == null) {
                    RSurvey<RAnswerSet, RAnswer> survey = new RSurvey<>(key.getSurveyId());
                    survey.setAnswerSet(new RAnswerSet(key.getContext()));
                    storage.storeRSurvey(key, JSONHelper.serializeRSurvey(survey));
                }
            }
        } catch (JSONException | FailedToSave | IllegalArgumentException e) {
            // Logging depends on the SDK's error flag; apart from the log, failures leave storage
            // as far as it got.
            if (E) { Log.e(TAG, "survey download failed", e); }
        }
    }
}
