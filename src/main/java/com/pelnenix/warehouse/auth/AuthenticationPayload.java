package com.pelnenix.warehouse.auth;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to encapsulate the entire authentication process.
 * For proper object recovery, please make sure any objects saved are added to writeToParcel.
 */
public class AuthenticationPayload implements Parcelable {

    private static final String TAG = AuthenticationPayload.class.getSimpleName();
    private String eventOid;
    private String authorizedRedirectUrl;
    /**
     * Index 0 holds the challenge id and index 1 its url. Both stay null until a response marks a
     * challenge as current.
     */
    private String[] currentChallenge = new String[2];
    /**
     * The class loader lets the bundle unparcel AuthChallengeAnswer values.
     */
    private Bundle answers = new Bundle(AuthChallengeAnswer.class.getClassLoader());

    public static final Creator<AuthenticationPayload> CREATOR = new Creator<AuthenticationPayload>() {
        @Override
        public AuthenticationPayload createFromParcel(Parcel in)
        {
            return new AuthenticationPayload(in);
        }

        @Override
        public AuthenticationPayload[] newArray(int size)
        {
            return new AuthenticationPayload[size];
        }
    };

    public AuthenticationPayload(String oid, String url)
    {
        eventOid = oid;
        authorizedRedirectUrl = url;
    }

    /**
     * Read order must match writeToParcel. readStringArray fills the existing two-slot array, so
     * the written array must also have length 2.
     */
    private AuthenticationPayload(Parcel in)
    {
        eventOid = in.readString();
        authorizedRedirectUrl = in.readString();
        answers = in.readBundle(AuthChallengeAnswer.class.getClassLoader());
        in.readStringArray(currentChallenge);
    }

    /**
     * This method receives a user provided answer and responds with the json in the correct format
     * for server consumption. This method will always return the full answers set, not just the latest value.
     * @param challengeAnswer Wrapper object with user provided data.
     */
    public JSONObject buildAnswerPayload(AuthChallengeAnswer challengeAnswer) {
        // we will always add the answer for the provided object.
        answers.putParcelable(challengeAnswer.getChallengeId(), challengeAnswer);

        JSONObject loginAttempt = new JSONObject();
        JSONArray answersAsJSONArray = new JSONArray();
        // Each challenge contributes one JSON object: its answers plus "challenge_id". For example
        // {"email": "a"} under "names" becomes {"email": "a", "challenge_id": "names"}. Challenges
        // with no answers are left out.
        for (String key : answers.keySet()) {
            // Null here if a key maps to something else; getAnswers would then throw.
            AuthChallengeAnswer authChallengeAnswer = answers.getParcelable(key);

            if (!authChallengeAnswer.getAnswers().isEmpty()) {
                // Copies the map so adding "challenge_id" does not change the stored answer.
                HashMap<String, String> answer = new HashMap<>(authChallengeAnswer.getAnswers());
                answer.put("challenge_id", key);
                answersAsJSONArray.put(new JSONObject(answer));
            }
        }

        try {
            loginAttempt.put("answers", answersAsJSONArray);
            loginAttempt.put("event_oid", eventOid);
            loginAttempt.put("authorized_redirect", authorizedRedirectUrl);
        } catch(JSONException e) {
            // If this catch is reached, loginAttempt may be missing some fields.
            CCLogger.warn(TAG, "error build answers payload: " + (answers != null ? answers.toString() : "null"));
        }

        JSONObject challengeAnswerPayload = new JSONObject();
        try {
            challengeAnswerPayload.put("login_attempt", loginAttempt);
        } catch(JSONException e){}

        return challengeAnswerPayload;
    }

    /**
     * This method receives a server provided json response, stores the current challenge and
     * registers the answer of every challenge under its id.
     */
    protected void saveServerResponse(JSONObject response) {
        try {
            // We're going to look for "challenges->answer" manually.
            JSONArray challenges = response.getJSONArray("challenges");
            // Only the first challenge flagged current is used. If none is flagged, the previous
            // current challenge is kept.
            boolean currentChallengeFound = false;
            for(int i = 0; i < challenges.length(); i++) {
                JSONObject challenge = challenges.getJSONObject(i);

                // if is current is found, we will save to currentChallenge. If we already found our
                // current challenge, then we will just fall through to the masterlist.
                if(!currentChallengeFound && challenge.getBoolean("current")) {
                    currentChallengeFound = true;
                    currentChallenge[0] = challenge.getString("id");
                    currentChallenge[1] = challenge.getString("url");
                }

                // we want to check all the objects in the list and register each array with the id
                // as the string.
                String challengeId = challenge.optString("id");
                JSONObject answer = challenge.optJSONObject("answer");
                // A missing "required" array becomes an empty array, not null.
                AuthChallengeAnswer answerObject = new AuthChallengeAnswer(challengeId, getStringArrayFromJSONArray(challenge.optJSONArray("required")));

                if(answer != null) {
                    // we need to get all the values from the keys:
                    Iterator<String> keys = answer.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        // the "ok" key is not a user answer and is skipped.
                        if(!"ok".equals(key)) {
                            answerObject.putAnswer(key, answer.getString(key));
                        }
                    }
                }

                // Replaces any stored answer with the same id, including answers the user entered
                // locally. A missing id is stored under "".
                answers.putParcelable(challengeId, answerObject);
            }
        }
        catch (JSONException e) {
            CCLogger.warn(TAG, "error parsing json: " + e.getMessage());
        }
    }

    /**
     * Simple helper method to recover a string array from a json array.
     */
    private String[] getStringArrayFromJSONArray(JSONArray jsonArray){
        if (jsonArray == null) {
            return new String[0];
        }
        String [] stringArray = new String[jsonArray.length()];
        for(int i  =0; i < jsonArray.length(); i++) {
            stringArray[i] = jsonArray.optString(i);
        }
        return stringArray;
    }

    /**
     * Fetches the current challenge from the server or previous calls to the server. If there is no
     * challenge, the value returned will be null in the first slot.
     * @return String[] of current challenge at index 0, and current challenge's url at index 1.
     */
    protected String[] getCurrentChallenge() {
        // Returns the internal array itself, not a copy.
        return currentChallenge;
    }

    /**
     * This method returns the stored AuthChallengeAnswer for the given challenge id.
     */
    protected AuthChallengeAnswer getChallengeAnswerForChallenge(String challengeId) {
        return answers.getParcelable(challengeId);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(eventOid);
        dest.writeString(authorizedRedirectUrl);
        dest.writeBundle(answers);
        dest.writeStringArray(currentChallenge);
    }
}
