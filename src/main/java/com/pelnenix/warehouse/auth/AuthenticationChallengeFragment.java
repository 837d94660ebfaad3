package com.pelnenix.warehouse.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;

import mobile.appr0Xok3vFUX.R;

/**
 * A form for one sign-in challenge of {@link AuthenticationActivity}: a text field per answer key,
 * filled from the stored answer (argument "answer"), and a button that posts the answers to the
 * challenge's url (argument "url") through the host's
 * {@link AuthenticationOnChallengeSubmitListener}.
 */
public abstract class AuthenticationChallengeFragment extends Fragment implements AuthenticationChallengeFragmentCallback {

    /** @return the answer keys, one field each */
    protected abstract String[] getFieldKeys();

    /** @return the field labels, in the order of {@link #getFieldKeys()} */
    protected abstract int[] getFieldLabels();

    protected abstract int getTitle();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.authentication_challenge, container, false);
        ((TextView) view.findViewById(R.id.challenge_title)).setText(getTitle());
        // Arguments must be set. A missing "answer" leaves the fields empty; "url" is read only
        // when the button is clicked.
        final AuthChallengeAnswer stored = getArguments().getParcelable("answer");
        final String[] keys = getFieldKeys();
        final EditText[] fields = new EditText[keys.length];
        LinearLayout fieldList = (LinearLayout) view.findViewById(R.id.challenge_fields);
        for (int i = 0; i < keys.length; i++) {
            // Fields are built in code without ids, so their text comes from the stored answer,
            // not from saved view state.
            fields[i] = new EditText(getContext());
            // getFieldLabels is called per field and must be at least as long as the keys.
            fields[i].setHint(getFieldLabels()[i]);
            if (stored != null) {
                // A key with no stored answer gives null, which shows as an empty field.
                fields[i].setText(stored.getAnswers().get(keys[i]));
            }
            fieldList.addView(fields[i]);
        }
        // The host activity must implement AuthenticationOnChallengeSubmitListener, or the cast
        // throws on click.
        view.findViewById(R.id.challenge_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer is built anew on each click from the current, trimmed field text.
                AuthChallengeAnswer answer = new AuthChallengeAnswer(getChallengeId(), keys);
                for (int i = 0; i < keys.length; i++) {
                    answer.putAnswer(keys[i], fields[i].getText().toString().trim());
                }
                ((AuthenticationOnChallengeSubmitListener) getActivity())
                        .onSubmitChallengeAnswer(Request.Method.POST, getArguments().getString("url"), answer);
            }
        });
        return view;
    }
}
