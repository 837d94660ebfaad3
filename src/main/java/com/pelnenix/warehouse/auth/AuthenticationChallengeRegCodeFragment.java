/*
 * Fills the shared challenge form with a single field whose key, "regcode", matches the challenge
 * id; its one label sits at index 0 to pair with that key.
 */
package com.pelnenix.warehouse.auth;

/**
 * The "regcode" sign-in challenge: the attendee's registration code.
 */
public class AuthenticationChallengeRegCodeFragment extends AuthenticationChallengeFragment {

    @Override
    public String getChallengeId() {
        // Becomes the challenge id of every answer this form submits.
        return "regcode";
    }

    @Override
    protected String[] getFieldKeys() {
        return new String[]{"regcode"};
    }

    @Override
    protected int[] getFieldLabels() {
        return new int[]{com.pelnenix.bearing.R.string.auth_challenge_regcode};
    }

    @Override
    protected int getTitle() {
        return com.pelnenix.bearing.R.string.auth_challenge_regcode_title;
    }
}
