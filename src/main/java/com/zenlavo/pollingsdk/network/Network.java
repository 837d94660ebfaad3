/*
 * Builds the hub's JSON bodies for a survey's answer set and for a single answer, then posts each
 * one to an endpoint chosen by URL type and the key's survey id, with the access token appended.
 * Of the reply, only the HTTP status is kept, wrapped in a NetworkResponse.
 */
package com.zenlavo.pollingsdk.network;

import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.zenlavo.pollingsdk.model.Answer;
import com.zenlavo.pollingsdk.model.AnswerChoice;
import com.zenlavo.pollingsdk.model.AnswerSet;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends answers to the hub as the signed-in user (blocking; call off the main thread):
 * POST v3/surveys/{survey}/answer_sets {"answer_set": {"context", "metadata"}} and
 * POST v3/surveys/{survey}/answers {"answer": {"answer_id", "context", "answer_choices": [{"choice_id", "value"}]}}.
 */
public final class Network {

    private Network() {
    }

    public static NetworkResponse submitAnswerSet(AnswerSet answerSet, ResponseInstanceKey key) {
        try {
            // putOpt leaves "metadata" out when the set has none.
            return post(CompassUriBuilder.UrlType.V3_SURVEY_ANSWER_SETS, key, new JSONObject().put("answer_set",
                    new JSONObject().put("context", answerSet.getContext()).putOpt("metadata", answerSet.getMetaData())));
        } catch (JSONException e) {
            // The keys are literals and the values are strings or objects, so building the body is
            // not expected to fail; any JSONException is rethrown unchecked instead of being
            // reported as a status.
            throw new IllegalStateException(e);
        }
    }

    public static NetworkResponse submitAnswers(UUID answerId, Answer answer, ResponseInstanceKey key) {
        try {
            JSONArray choices = new JSONArray();
            for (AnswerChoice choice : answer.getAnswerChoices()) {
                // Each choice must carry an id, since it is turned into text with no null check; a
                // choice with no value is sent without a "value" key.
                choices.put(new JSONObject().put("choice_id", choice.getChoiceId().toString()).putOpt("value", choice.getValue()));
            }
            // The context comes from the key, not from the Answer, and the answer id is sent as
            // text under "answer_id".
            return post(CompassUriBuilder.UrlType.V3_SURVEY_ANSWERS, key, new JSONObject().put("answer", new JSONObject()
                    .put("answer_id", answerId.toString()).put("context", key.getContext()).put("answer_choices", choices)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static NetworkResponse post(CompassUriBuilder.UrlType type, ResponseInstanceKey key, JSONObject body) {
        // Only the survey id goes into the path; the context travels in the body.
        String url = new CompassUriBuilder(type, key.getSurveyId().toString()).appendAccessToken().toString();
        return new NetworkResponse(CompassHttpClient.getInstance().synchronousPost(url, body).getStatusCode());
    }
}
