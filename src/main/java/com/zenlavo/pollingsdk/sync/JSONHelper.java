/*
 * Converts between RSurvey objects and the stored JSON text, with serializeRSurvey writing the
 * same shape that parseRSurvey reads, so a survey round-trips through storage. An answer's kind is
 * not written down; it is told apart by whether it has a "choices" array. The type parameters are
 * not checked: parseRSurvey casts whatever it builds to the caller's S and A.
 */
package com.zenlavo.pollingsdk.sync;

import com.zenlavo.pollingsdk.model.ImageRef;
import com.zenlavo.pollingsdk.rmodel.NAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns surveys into the JSON the SDK stores and back:
 * {"id", "answer_set": {"context", "metadata"}, "answers": [...]}. An answer with "choices"
 * ({"id", "state", "type", "value"}) is an RAnswer, else an NAnswer ({"id", "state", "version"}).
 * Dates are stored as milliseconds, ImageRefs as {"url"}.
 */
public final class JSONHelper {

    private JSONHelper() {
    }

    /**
     * The casts to S and A are unchecked because of erasure, so a caller that asks for the wrong
     * types gets a ClassCastException only when it reads an element.
     */
    @SuppressWarnings("unchecked")
    public static <S, A extends RSurvey.Keyed> RSurvey<S, A> parseRSurvey(String json) {
        try {
            JSONObject object = new JSONObject(json);
            RSurvey<S, A> survey = new RSurvey<>(UUID.fromString(object.getString("id")));
            // A survey of network state (NAnswerSet) is written without "answer_set", so after a
            // load its answer set stays null.
            JSONObject set = object.optJSONObject("answer_set");
            if (set != null) {
                RAnswerSet answerSet = new RAnswerSet(set.getString("context"));
                // optJSONObject gives null when "metadata" is missing or not an object, which
                // replaces the default empty object, so getMetadata may return null after a load.
                answerSet.setMetadata(set.optJSONObject("metadata"));
                survey.setAnswerSet((S) answerSet);
            }
            JSONArray answers = object.getJSONArray("answers");
            for (int i = 0; i < answers.length(); i++) {
                JSONObject a = answers.getJSONObject(i);
                UUID id = UUID.fromString(a.getString("id"));
                // Versions are written with putOpt, so a missing key means a null version.
                Long version = a.has("version") ? a.getLong("version") : null;
                JSONArray choices = a.optJSONArray("choices");
                // The serializer always writes "choices" for an RAnswer, even as an empty array,
                // so only NAnswers reach this branch.
                if (choices == null) {
                    NAnswer nAnswer = new NAnswer(id);
                    nAnswer.setState(NAnswer.NETWORK_STATE.valueOf(a.getString("state")));
                    nAnswer.setVersion(version);
                    survey.putAnswer((A) nAnswer);
                    continue;
                }
                RAnswer rAnswer = new RAnswer(id);
                rAnswer.setVersion(version);
                for (int j = 0; j < choices.length(); j++) {
                    JSONObject c = choices.getJSONObject(j);
                    RAnswerChoice.CHOICE_TYPE type = RAnswerChoice.CHOICE_TYPE.valueOf(c.getString("type"));
                    // isNull is true both for the JSONObject.NULL the serializer writes and for a
                    // missing key.
                    Object value = c.isNull("value") ? null : c.get("value");
                    // DATE and TIME values are stored as epoch milliseconds and rebuilt as a Date;
                    // for example, 86400000 becomes one day after the epoch.
                    if (value != null && (type == RAnswerChoice.CHOICE_TYPE.DATE || type == RAnswerChoice.CHOICE_TYPE.TIME)) {
                        value = new Date(c.getLong("value"));
                    } else if (value instanceof JSONObject) {
                        value = new ImageRef(((JSONObject) value).getString("url"));
                    }
                    rAnswer.getChoices().put(UUID.fromString(c.getString("id")),
                            new RAnswerChoice(RAnswerChoice.ANSWER_STATE.valueOf(c.getString("state")), type, value));
                }
                survey.putAnswer((A) rAnswer);
            }
            return survey;
        } catch (JSONException e) {
            // Malformed JSON and missing keys both surface as IllegalArgumentException, the same
            // type that a bad UUID or enum name throws directly from this method.
            throw new IllegalArgumentException("not a stored survey: " + json, e);
        }
    }

    public static String serializeRSurvey(RSurvey<?, ?> survey) {
        try {
            JSONObject object = new JSONObject().put("id", survey.getId().toString());
            // A null set or any other answer-set type, such as NAnswerSet, writes no "answer_set".
            if (survey.getAnswerSet() instanceof RAnswerSet) {
                RAnswerSet set = (RAnswerSet) survey.getAnswerSet();
                object.put("answer_set", new JSONObject().put("context", set.getId()).put("metadata", set.getMetadata()));
            }
            JSONArray answers = new JSONArray();
            for (Object answer : survey.getAnswers().values()) {
                // NAnswer is checked first, and every other entry is cast to RAnswer.
                if (answer instanceof NAnswer) {
                    NAnswer n = (NAnswer) answer;
                    answers.put(new JSONObject().put("id", n.getId().toString()).put("state", n.getState().name())
                            .putOpt("version", n.getVersion()));
                    continue;
                }
                RAnswer r = (RAnswer) answer;
                JSONArray choices = new JSONArray();
                for (Map.Entry<UUID, RAnswerChoice> entry : r.getChoices().entrySet()) {
                    RAnswerChoice c = entry.getValue();
                    // Date becomes milliseconds and ImageRef becomes {"url"}; any other value,
                    // such as URL text, is written as it is.
                    Object value = c.getValue() instanceof Date ? ((Date) c.getValue()).getTime()
                            : c.getValue() instanceof ImageRef ? new JSONObject().put("url", ((ImageRef) c.getValue()).getUrl())
                            : c.getValue();
                    // A null value is written explicitly as JSONObject.NULL, so the "value" key
                    // stays present and parses back as null.
                    choices.put(new JSONObject().put("id", entry.getKey().toString()).put("state", c.getState().name())
                            .put("type", c.getChoiceType().name()).put("value", value == null ? JSONObject.NULL : value));
                }
                // putOpt drops a null version, which the parser reads back as null.
                answers.put(new JSONObject().put("id", r.getId().toString()).putOpt("version", r.getVersion()).put("choices", choices));
            }
            return object.put("answers", answers).toString();
        } catch (JSONException e) {
            // The values come from in-memory objects, so a JSONException here is rethrown
            // unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }
}
