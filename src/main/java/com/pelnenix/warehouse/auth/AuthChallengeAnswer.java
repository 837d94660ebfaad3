package com.pelnenix.warehouse.auth;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Parcelable object that holds the challenge id, the current answers, and the required field list
 * from the server that are needed for the user to properly complete the challenge.
 */

public class AuthChallengeAnswer implements Parcelable {

    /**
     * Starts empty for new objects; the parcel constructor replaces it with the deserialized map,
     * so answers survive a parcel round trip.
     */
    private HashMap<String, String> answer = new HashMap<>();
    private final String[] requiredFields;
    private final String challengeId;

    public static final Creator<AuthChallengeAnswer> CREATOR = new Creator<AuthChallengeAnswer>() {
        @Override
        public AuthChallengeAnswer createFromParcel(Parcel in) {
            return new AuthChallengeAnswer(in);
        }

        @Override
        public AuthChallengeAnswer[] newArray(int size) {
            return new AuthChallengeAnswer[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them: required fields, challenge id,
     * then answers. Changing one side without the other corrupts restored state.
     */
    private AuthChallengeAnswer(Parcel in) {
        requiredFields = in.createStringArray();
        challengeId = in.readString();
        answer = (HashMap<String, String>) in.readSerializable();
    }

    /**
     * The answer map starts empty; callers fill it through putAnswer.
     */
    public AuthChallengeAnswer(String challengeId, String[] requiredFields) {
        this.requiredFields = requiredFields;
        this.challengeId = challengeId;
    }

    /**
     * Gets the challenge id of this answer.
     *
     * @return String challenge id.
     */
    public String getChallengeId() {
        return challengeId;
    }

    /**
     * Adds an answer to this response.
     *
     * @param key   the required field key
     * @param value the user provided value for that key
     */
    public void putAnswer(String key, String value) {
        answer.put(key, value);
    }

    /**
     * Return a HashMap<String, String> of the answers provided thus far.
     *
     * @return HashMap<String, String> of available answers.
     */
    public HashMap<String, String> getAnswers() {
        // Returns the live map, so changes made by the caller change this object's state and its
        // equality and hash.
        return answer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof AuthChallengeAnswer)) {
            return false;
        }

        AuthChallengeAnswer other = (AuthChallengeAnswer) o;
        // Throws NullPointerException if this object's challenge id is null.
        if (!challengeId.equals(other.challengeId)) {
            return false;
        }

        // Arrays.equals compares contents, so two separately parsed required-field lists with the
        // same entries in the same order are equal.
        if (!Arrays.equals(requiredFields, other.requiredFields)) {
            return false;
        }

        if (!answer.equals(other.answer)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Must combine the same three fields that equals compares, so equal objects hash alike.
        // Throws on a null challenge id.
        int result = 31 + challengeId.hashCode();

        result = 31 * result + Arrays.hashCode(requiredFields);

        result = 31 * result + answer.hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("challengeId = ").append(challengeId);
        // Appending an array prints its identity string, not its entries.
        builder.append(", requiredFields = ").append(requiredFields);
        builder.append(", answer = ").append(answer);
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor.
        dest.writeStringArray(requiredFields);
        dest.writeString(challengeId);
        dest.writeSerializable(answer);
    }
}
