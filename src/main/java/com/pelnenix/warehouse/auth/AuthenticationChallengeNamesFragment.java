/*
 * Fills the shared challenge form with two fields, first name then last name; the form pairs each
 * key with the label at the same index, so both arrays must keep the same order.
 */
package com.pelnenix.warehouse.auth;

/**
 * The "names" sign-in challenge: the attendee's first and last name.
 */
public class AuthenticationChallengeNamesFragment extends AuthenticationChallengeFragment {

    @Override
    public String getChallengeId() {
        // Becomes the challenge id of every answer this form submits.
        return "names";
    }

    @Override
    protected String[] getFieldKeys() {
        return new String[]{"first_name", "last_name"};
    }

    @Override
    protected int[] getFieldLabels() {
        return new int[]{com.pelnenix.bearing.R.string.auth_challenge_first_name, com.pelnenix.bearing.R.string.auth_challenge_last_name};
    }

    @Override
    protected int getTitle() {
        return com.pelnenix.bearing.R.string.auth_challenge_names_title;
    }
}
