/*
 * Finds stored survey answers the server has not yet acknowledged and uploads them, tracking
 * network state per answer. Each response key has an R survey holding the answers and an N survey
 * recording each answer's network state and acknowledged version. getDataNeedingSync compares the
 * two, using file modification times and a 20-second retry delay, to build sparse surveys of
 * answers to send. sync then submits them, marks each answer ACKNOWLEDGED or FATAL_FAILED, saves
 * the N survey and notifies listeners. A singleton caches N surveys per key and is rebuilt once
 * marked dirty.
 */
package com.zenlavo.pollingsdk.sync;

import android.content.Context;
import android.util.Log;

import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.model.Answer;
import com.zenlavo.pollingsdk.model.AnswerChoice;
import com.zenlavo.pollingsdk.model.AnswerSet;
import com.zenlavo.pollingsdk.model.ImageRef;
import com.zenlavo.pollingsdk.network.Network;
import com.zenlavo.pollingsdk.network.NetworkResponse;
import com.zenlavo.pollingsdk.rmodel.NAnswer;
import com.zenlavo.pollingsdk.rmodel.NAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;

import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static com.zenlavo.pollingsdk.utils.Logger.E;
import static com.zenlavo.pollingsdk.utils.Logger.V;

public class UploadSyncProcess extends SyncProcess
{
    private static final String TAG = "CVT_Polling" + UploadSyncProcess.class;

    /**
     * Used for DATE choice values: two-digit day and month, then a four-digit year.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    /**
     * Used for TIME choice values: hours on a 24-hour clock, then minutes.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.US);

    private static UploadSyncProcess instance = null;

    /**
     * Working copy of each key's network state, loaded lazily from storage; syncAnswers mutates
     * these objects and writes them back.
     */
    private Map<ResponseInstanceKey, RSurvey<NAnswerSet, NAnswer>> networkStateSurvey = new HashMap<>();

    private UploadSyncProcess(final Context context)
            throws MalformedURLException
    {
        super(context);
    }

    /**
     * Creating a new instance after dirtyInstance discards the cached network state. The context
     * is reapplied to the storage manager on every call, even when the instance is reused.
     */
    public static synchronized UploadSyncProcess getInstance(final Context context)
            throws MalformedURLException
    {
        if (V) { Log.v(TAG, "LifeCyle UploadSyncProcess Instance: " + System.identityHashCode(instance)); }
        if (instance == null || instance.isDirtyStorage()) {
            if (V) { Log.v(TAG, "DirtyStorage"); }
            instance = new UploadSyncProcess(context);
        }
        instance.storageManager.setContext(context);
        return instance;
    }

    /**
     * Flags the current instance so the next getInstance builds a fresh one; does nothing if no
     * instance exists yet.
     */
    public static void dirtyInstance()
    {
        if (instance != null)
        {
            instance.setDirtyStorage(true);
        }
    }

    /**
     * After this call the cache holds an entry for the key. That entry is the stored N survey if
     * one parses, otherwise an empty survey with the key's survey id.
     */
    private synchronized void addNetworkStorageIfNeeded(ResponseInstanceKey responseInstanceKey)
    {
        RSurvey<NAnswerSet, NAnswer> nAnswerRSurvey = this.networkStateSurvey.get(responseInstanceKey);
        if (nAnswerRSurvey == null)
        {
            nAnswerRSurvey = getNSurveyFromStorage(storageManager, responseInstanceKey);
            if (nAnswerRSurvey == null)
            {
                nAnswerRSurvey = new RSurvey<>(responseInstanceKey.getSurveyId());
            }
            this.networkStateSurvey.put(responseInstanceKey, nAnswerRSurvey);
        }
    }

    /**
     * Returns null when storage has no N survey for the key; both callers then fall back to an
     * empty survey.
     */
    public static RSurvey<NAnswerSet, NAnswer> getNSurveyFromStorage(final StorageManager storageManager, ResponseInstanceKey key)
    {
        RSurvey<NAnswerSet, NAnswer> nSurvey = null;
        String strNSurvey = storageManager.getNSurvey(key);
        if (strNSurvey != null)
        {
            nSurvey = JSONHelper.parseRSurvey(strNSurvey);
        }
        return nSurvey;
    }

    /**
     * Returns null when storage has nothing for the key, and callers then skip that key.
     */
    protected static RSurvey<RAnswerSet, RAnswer> getRSurveyFromStorage(final StorageManager storageManager, ResponseInstanceKey key)
    {
        RSurvey<RAnswerSet, RAnswer> rSurvey = null;
        String strRSurvey = storageManager.getRSurvey(key);
        if (strRSurvey != null)
        {
            rSurvey = JSONHelper.parseRSurvey(strRSurvey);
        }
        return rSurvey;
    }

    /**
     * For each key needing upload, builds a sparse R survey holding the answer set and only those
     * answers not acknowledged at their current version. Keys with nothing to send are left out,
     * so an empty map means nothing to upload.
     */
    public Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> getDataNeedingSync()
    {
        Collection<ResponseInstanceKey> answers = storageManager.getResponseKeys();
        Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> sparseSurveys = new HashMap<>();

        for (ResponseInstanceKey key : answers)
        {
            if (V) { Log.v(TAG, "getDataNeedingSync: Testing For Sync: survey id - " + key.getSurveyId()); }
            RSurvey<NAnswerSet, NAnswer> nSurvey = networkStateSurvey.get(key);
            if (nSurvey == null)
            {
                // On the first encounter with a key, its network state is loaded or created here
                // so needUpload never receives null.
                addNetworkStorageIfNeeded(key);
                nSurvey = networkStateSurvey.get(key);
            }
            // The retry delay applies here because ignoreRetry is false.
            if (needUpload(key, nSurvey, false))
            {
                RSurvey<RAnswerSet, RAnswer> rSurvey = getRSurveyFromStorage(storageManager, key);
                if (rSurvey != null)
                {
                    // The sparse copy keeps the survey id, and answersNeedUpload fills in the
                    // answer set and the unacknowledged answers.
                    RSurvey<RAnswerSet, RAnswer> sparseSurvey = new RSurvey<>(nSurvey.getId());

                    if (answersNeedUpload(nSurvey, rSurvey, sparseSurvey))
                    {
                        sparseSurveys.put(key, sparseSurvey);
                    }
                }
            }
            else {
                if (V) { Log.v(TAG, "getDataNeedingSync: NSurvey does not need upload: " + nSurvey.getId()); }
            }
        }

        return sparseSurveys;
    }

    /**
     * Reports whether any versioned answer in rSurvey lacks a matching acknowledgement in nSurvey.
     * With answersNeeded non-null it copies the answer set and collects every such answer; with
     * null, as isSyncedUp passes, it stops at the first one. Answers without a version are never
     * counted.
     */
    public static boolean answersNeedUpload(RSurvey<NAnswerSet, NAnswer> nSurvey, RSurvey<RAnswerSet, RAnswer> rSurvey, RSurvey<RAnswerSet, RAnswer> answersNeeded)
    {
        boolean result = false;
        if (answersNeeded != null)
        {
            answersNeeded.setAnswerSet(rSurvey.getAnswerSet());
        }
        for (RAnswer rAnswer : rSurvey.getAnswers().values())
        {
            NAnswer nAnswer = nSurvey.getAnswer(rAnswer.getId());
            // This skip must come before the acknowledgement check, which calls equals on the
            // answer's version.
            if (rAnswer.getVersion() == null)
            {
                continue;
            }
            // With no network state recorded for the answer it counts as unacknowledged, so
            // answers never sent are included.
            boolean serverAcknowledged = nAnswer != null && hasServerAcknowledged(nAnswer, rAnswer);
            if (V) { Log.v(TAG, String.format("getDataNeedingSync: serverAcknowledged = %s for answer = %s ", serverAcknowledged, rAnswer)); }
            if (!serverAcknowledged)
            {
                if (answersNeeded != null)
                {
                    answersNeeded.putAnswer(rAnswer);
                    if (V)
                    {
                        Log.v(TAG, "getDataNeedingSync: putting answer in for: " + rAnswer);
                    }
                    result = true;
                }
                else
                {
                    result = true;
                    break;
                }
            }
            else
            {
                if (V)
                {
                    Log.v(TAG, "getDataNeedingSync: not syncing answer in for: " + rAnswer);
                }
            }
        }
        return result;
    }

    /**
     * Reads straight from storage, bypassing the cache and the retry delay. Returns true when
     * nothing for the key awaits upload, including when no R survey is stored.
     */
    public static boolean isSyncedUp(StorageManager storageManager, ResponseInstanceKey key)
    {
        boolean synced = true;
        RSurvey<NAnswerSet, NAnswer> nSurvey = getNSurveyFromStorage(storageManager, key);
        if (nSurvey == null)
        {
            nSurvey = new RSurvey<>(key.getSurveyId());
        }
        if (needUpload(storageManager, key, nSurvey, true))
        {
            RSurvey<RAnswerSet, RAnswer> rSurvey = getRSurveyFromStorage(storageManager, key);
            if (rSurvey != null)
            {
                synced = !answersNeedUpload(nSurvey, rSurvey, null);
            }
        }
        return synced;
    }

    private boolean needUpload(ResponseInstanceKey key, RSurvey<NAnswerSet, NAnswer> nSurvey, final boolean ignoreRetry)
    {
        return needUpload(storageManager, key, nSurvey, ignoreRetry);
    }

    /**
     * Coarse per-survey test that runs before answers are compared. Answers saved after the
     * network state was last written always need upload. Otherwise ANSWERED states count, and
     * FATAL_FAILED counts only with ignoreRetry or once the N file is over 20 seconds old.
     * Example: a file written 15 s ago holding only FATAL_FAILED answers gives false; at 25 s it
     * gives true.
     */
    private static boolean needUpload(final StorageManager storageManager, ResponseInstanceKey key, RSurvey<NAnswerSet, NAnswer> nSurvey, final boolean ignoreRetry)
    {
        boolean answersNeedingUpload;
        long nSurveyLastModified = storageManager.getNSurveyLastModified(key);
        long rSurveyLastModified = storageManager.getRSurveyLastModified(key);
        // Equal timestamps fall through to the state check.
        if (rSurveyLastModified > nSurveyLastModified)
        {
            if (V)
            {
                Log.v(TAG, "needUpload: Has answers since last network file change. survey id = " + nSurvey.getId());
            }
            answersNeedingUpload = true;
        }
        else
        {
            boolean shouldRetry;
            if (ignoreRetry || (System.currentTimeMillis() - nSurveyLastModified) > 20000L)
            {
                shouldRetry = true;
                answersNeedingUpload = hasAnswersInState(nSurvey, NAnswer.NETWORK_STATE.FATAL_FAILED, NAnswer.NETWORK_STATE.ANSWERED);
            }
            else
            {
                shouldRetry = false;
                answersNeedingUpload = hasAnswersInState(nSurvey, NAnswer.NETWORK_STATE.ANSWERED);
            }
            // Logging only; the result is already settled.
            if (V && !ignoreRetry && answersNeedingUpload)
            {
                if (hasAnswersInState(nSurvey, NAnswer.NETWORK_STATE.FATAL_FAILED))
                {
                    if (shouldRetry)
                    {
                        Log.v(TAG, "needUpload: Has failed answers and retry time exceeded. Going to retry: " + nSurvey.getId());
                    }
                    else
                    {
                        Log.v(TAG, "needUpload: Has failed answers. Not retrying yet: " + nSurvey.getId());
                    }
                }
            }
        }
        return answersNeedingUpload;
    }

    /**
     * Stops at the first answer whose state is among those given; a survey with no answers yields
     * false.
     */
    private static boolean hasAnswersInState(RSurvey<NAnswerSet, NAnswer> nSurvey, NAnswer.NETWORK_STATE... states)
    {
        List<NAnswer.NETWORK_STATE> stateList = Arrays.asList(states);
        boolean hasAnswersInState = false;
        for (NAnswer nAnswer : nSurvey.getAnswers().values()) {
            if (stateList.contains(nAnswer.getState())) {
                if (V)
                {
                    Log.v(TAG, String.format(Locale.US, "answer in state %s present for survey: %s", nAnswer.getState(), nSurvey.getId()));
                }
                hasAnswersInState = true;
                break;
            }
        }
        if (V && !hasAnswersInState)
        {
            Log.v(TAG, String.format(Locale.US, "NSurvey (%s) is has no answers in states (%s): ", nSurvey.getId(), Arrays.asList(states)));
        }
        return hasAnswersInState;
    }

    /**
     * Every answer set is submitted before any answer, across all keys.
     */
    void sync(Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> sparseRSurveys)
    {
        syncAnswerSet(sparseRSurveys);
        syncAnswers(sparseRSurveys);

        // The keys are copied so that removing failed keys leaves the caller's map untouched.
        Set<ResponseInstanceKey> keys = new HashSet<>(sparseRSurveys.keySet());
        // drop surveys that still have fatally failed answers from the completed set
        for (Iterator<ResponseInstanceKey> iterator = keys.iterator(); iterator.hasNext(); ) {
            ResponseInstanceKey key = iterator.next();

            // Keys taken from getDataNeedingSync always have a cached entry here, added before the
            // key was chosen.
            RSurvey<NAnswerSet, NAnswer> nSurvey = networkStateSurvey.get(key);
            if (hasAnswersInState(nSurvey, NAnswer.NETWORK_STATE.FATAL_FAILED)) {
                iterator.remove();
            }
        }
        // Listeners get only keys whose network state holds no FATAL_FAILED answer, including
        // failures left from earlier runs.
        PollingSDKContext.callOnSyncCompleteListeners(keys);
    }

    /**
     * Sends one answer set per key. When the sparse survey has none, a new RAnswerSet built from
     * the key's context is used, and its id is sent as the context along with its metadata.
     */
    void syncAnswerSet(Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> sparseRSurveys)
    {
        for (ResponseInstanceKey responseInstanceKey : sparseRSurveys.keySet())
        {
            RSurvey<RAnswerSet, RAnswer> rSurvey = sparseRSurveys.get(responseInstanceKey);
            RAnswerSet rAnswerSet = rSurvey.getAnswerSet();
            if (rAnswerSet == null)
            {
                rAnswerSet = new RAnswerSet(responseInstanceKey.getContext());
            }
            AnswerSet answerSet = new AnswerSet();
            answerSet.setContext(rAnswerSet.getId());
            answerSet.setMetaData(rAnswerSet.getMetadata());
            Network.submitAnswerSet(answerSet, responseInstanceKey);
        }
    }

    /**
     * Submits each answer on its own and updates its cached network state from the response. The
     * whole N survey for the key is written once all its answers are done. A failed save is only
     * logged, so the in-memory state stays ahead of storage until a later save succeeds.
     */
    void syncAnswers(Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> sparseRSurveys)
    {
        for (ResponseInstanceKey responseInstanceKey : sparseRSurveys.keySet())
        {
            RSurvey<RAnswerSet, RAnswer> rSurvey = sparseRSurveys.get(responseInstanceKey);
            for (RAnswer rAnswer : rSurvey.getAnswers().values())
            {
                Answer answers = getConvertToServerAnswers(rAnswer);
                NetworkResponse networkResponse = Network.submitAnswers(rAnswer.getId(), answers, responseInstanceKey);
                RSurvey<NAnswerSet, NAnswer> nSurveyState = networkStateSurvey.get(responseInstanceKey);
                updateNetworkSurveyState(nSurveyState, rAnswer, networkResponse);

            }
            try
            {
                storageManager.storeNSurvey(responseInstanceKey, JSONHelper.serializeRSurvey(networkStateSurvey.get(responseInstanceKey)));
            }
            catch (FailedToSave failedToSave)
            {
                if (E) { Log.e(TAG, "failed to save network state." + failedToSave.getMessage(), failedToSave); }
            }
        }
    }

    /**
     * Creates the N answer on its first upload. Only on success is the uploaded version recorded,
     * and that version is what hasServerAcknowledged compares against later. A failure keeps any
     * previously acknowledged version alongside the FATAL_FAILED state.
     */
    private void updateNetworkSurveyState(RSurvey<NAnswerSet, NAnswer> nSurveyState, RAnswer rAnswer, NetworkResponse networkResponse) {
        NAnswer nAnswer = nSurveyState.getAnswer(rAnswer.getId());
        if (nAnswer == null)
        {
            nAnswer = new NAnswer(rAnswer.getId());
            nSurveyState.putAnswer(nAnswer);
        }
        int responseCode = networkResponse.getResponseCode();
        // Codes 200–299 are acknowledged. All other codes, 1xx and 5xx included, are FATAL_FAILED
        // and wait for the retry delay.
        if (responseCode >= 300 && responseCode <= 499)
        {
            nAnswer.setState(NAnswer.NETWORK_STATE.FATAL_FAILED);
        }
        else if (responseCode >= 200 && responseCode <= 299)
        {
            nAnswer.setState(NAnswer.NETWORK_STATE.ACKNOWLEDGED);
            nAnswer.setVersion(rAnswer.getVersion());
        }
        else
        {
            nAnswer.setState(NAnswer.NETWORK_STATE.FATAL_FAILED);
        }
    }

    /**
     * Builds the server payload from SELECTED choices only, and each kept choice carries its UUID.
     * A value is added as a string where present: dates and times use the formats above, image
     * uploads send the ImageRef URL, and anything else uses toString.
     */
    private static Answer getConvertToServerAnswers(RAnswer rAnswer)
    {
        Answer submitAnswer = new Answer();
        ArrayList<AnswerChoice> submitChoices = new ArrayList<>();
        submitAnswer.setAnswerChoices(submitChoices);

        for (UUID choiceUUID : rAnswer.getChoices().keySet())
        {
            RAnswerChoice rAnswerChoice = rAnswer.getAnswerForChoice(choiceUUID);
            if (rAnswerChoice.getState().equals(RAnswerChoice.ANSWER_STATE.SELECTED))
            {
                AnswerChoice answerChoice = new AnswerChoice();
                // A selected choice with no value is still sent, carrying only its id.
                if (rAnswerChoice.getValue() != null)
                {
                    String value;
                    switch (rAnswerChoice.getChoiceType())
                    {
                        case DATE:
                            value = DATE_FORMAT.format(rAnswerChoice.getValue());
                            break;
                        case TIME:
                            value = TIME_FORMAT.format(rAnswerChoice.getValue());
                            break;
                        case IMAGE_UPLOAD:
                            if (rAnswerChoice.getValue() instanceof ImageRef)
                            {
                                value = ((ImageRef) rAnswerChoice.getValue()).getUrl();
                            }
                            else
                            {
                                value = rAnswerChoice.getValue().toString();
                            }
                            break;
                        default:
                            value = rAnswerChoice.getValue().toString();
                            break;
                    }
                    answerChoice.setValue(value);
                }
                answerChoice.setChoiceId(choiceUUID);
                submitChoices.add(answerChoice);
            }
        }
        return submitAnswer;
    }

    /**
     * Requires rAnswer to have a version. An older acknowledged version does not match, so an
     * answer whose version has changed is sent again.
     */
    private static boolean hasServerAcknowledged(NAnswer nAnswer, RAnswer rAnswer)
    {
        return nAnswer.getState() == NAnswer.NETWORK_STATE.ACKNOWLEDGED && rAnswer.getVersion().equals(nAnswer.getVersion());
    }

}
