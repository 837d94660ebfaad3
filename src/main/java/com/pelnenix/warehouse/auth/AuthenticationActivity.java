package com.pelnenix.warehouse.auth;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.account.HubCallbackTask;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;
import com.google.common.net.MediaType;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drives the challenge flow: fetches challenges, shows one fragment per current challenge and
 * posts answers back. Once no challenge is current, the answer's authorized redirect signs the
 * user in through the web sign-in's hub callback ({@link HubCallbackTask}) and the activity ends.
 */
public class AuthenticationActivity extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext,
        AuthenticationOnChallengeSubmitListener
{
    private static final String TAG = AuthenticationActivity.class.getSimpleName();
    private Event event;
    private String authorizedRedirectUrl = "nx://auth";
    private AuthenticationPayload authPayload;

    /**
     * Every challenge fragment is stored under this tag so the current one can be found and
     * replaced.
     */
    String DEFAULT_FRAGMENT_TAG = "authenticationFragment";
    int DEFAULT_CONTAINER_ID = R.id.container;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before the null check below, because that branch reads event, which this call
        // fills through setActiveEvent.
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);

        // Only a fresh start fetches the challenges; on recreation the fragment manager restores
        // the fragments and the payload comes from the saved bundle.
        if(savedInstanceState == null) {
            authPayload = new AuthenticationPayload(event.getOid(), authorizedRedirectUrl);
            String url = CompassUriBuilder.getAuthenticationUrl(event.getOid(), authorizedRedirectUrl);
            makeAuthenticationRequest(Request.Method.GET, url, null);
        }
        else {
            // Restored fragments may already include a back stack, so the toolbar button is reset
            // to match.
            setupBackOrCloseButton();
            authPayload = savedInstanceState.<AuthenticationPayload>getParcelable("authPayload");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        ActiveEventHelper.saveActiveEvent(outState, this);
        // The key must match the one read in onCreate.
        outState.putParcelable("authPayload", authPayload);
    }

    @Override
    public void onBackPressed() {
        // Popping the back stack can change its depth, so the toolbar button is recomputed.
        super.onBackPressed();
        setupBackOrCloseButton();
    }

    @Override
    protected int specifyContentViewId()
    {
        return R.layout.authentication_activity;
    }

    @Override
    public Event getActiveEvent()
    {
        return event;
    }

    @Override
    public void setActiveEvent(Event event)
    {
        this.event = event;
    }

    /**
     * Used to make any and all network requests related to the current event authentication.
     * A successful response is handed to changeFragmentOrPassResultBack.
     */
    protected void makeAuthenticationRequest(int method, String url, JSONObject jsonRequest) {
        // Requests send and accept JSON. Errors are only logged, so a failed request leaves the
        // current screen unchanged.
        NetworkQueue.CCJsonObjectRequest request = new NetworkQueue.CCJsonObjectRequest(
                method, url, jsonRequest,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        changeFragmentOrPassResultBack(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // getMessage may be null; the log then shows "null".
                        CCLogger.warn(TAG, "request error: " + error.getMessage());
                    }
                });

        request.setContentType(MediaType.JSON_UTF_8.toString());
        request.addHeader("Accept", MediaType.JSON_UTF_8.withoutParameters().toString());
        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    /**
     * Change fragment based on the current challenge in the response from the server.
     */
    private void changeFragmentOrPassResultBack(JSONObject response) {
        if (!hasCurrentChallenge(response)) {
            signIn(Uri.parse(response.optString("authorized_redirect")));
            return;
        }
        if(getSupportFragmentManager() != null) {

            // This compares the expected fragment with what is currently loaded.
            // If they match, then there is no point in creating a new fragment.
            authPayload.saveServerResponse(response);

            String[] currentChallenge = authPayload.getCurrentChallenge();
            // A challenge of the response is current, so index 0 holds its id.
            String challengeId = currentChallenge[0];
            String challengeUrl = currentChallenge[1];

            boolean sameAsCurrent = false;
            FragmentManager mgr = getSupportFragmentManager();
            if (mgr.findFragmentByTag(DEFAULT_FRAGMENT_TAG) != null) {
                Fragment currentFragment = mgr.findFragmentByTag(DEFAULT_FRAGMENT_TAG);
                if (currentFragment instanceof AuthenticationChallengeFragmentCallback) {
                    String currentChallengeName = ((AuthenticationChallengeFragmentCallback) currentFragment).getChallengeId();
                    // A matching challenge id means the right fragment is already shown, so it is
                    // kept rather than rebuilt.
                    if (!TextUtils.isEmpty(currentChallengeName) && currentChallengeName.equals(challengeId)) {
                        sameAsCurrent = true;
                    }
                }
            }

            if (!sameAsCurrent) {
                Fragment fragment = getFragmentByChallengeId(challengeId);
                // Challenge ids without a fragment leave the screen as it is.
                if (fragment != null) {
                    Bundle args = new Bundle();
                    // May be null if the response did not list this challenge.
                    args.putParcelable("answer", authPayload.getChallengeAnswerForChallenge(challengeId));
                    args.putString("url", challengeUrl);
                    fragment.setArguments(args);

                    FragmentTransaction transaction = mgr.beginTransaction();
                    // Only a replacement goes on the back stack, so the first challenge has
                    // nothing to pop back to.
                    if (mgr.findFragmentByTag(DEFAULT_FRAGMENT_TAG) != null) {
                        transaction.replace(DEFAULT_CONTAINER_ID, fragment, DEFAULT_FRAGMENT_TAG);
                        transaction.addToBackStack(challengeId);
                    } else {
                        transaction.add(DEFAULT_CONTAINER_ID, fragment, DEFAULT_FRAGMENT_TAG);
                    }
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();

                    // Runs the commit now so the back-stack count read by setupBackOrCloseButton
                    // already includes this transaction.
                    mgr.executePendingTransactions();
                    setupBackOrCloseButton();
                }
            }
        }
    }

    private static boolean hasCurrentChallenge(JSONObject response) {
        JSONArray challenges = response.optJSONArray("challenges");
        for (int i = 0; challenges != null && i < challenges.length(); i++) {
            if (challenges.optJSONObject(i).optBoolean("current")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Signs in with the code of the authorized redirect the way the web sign-in's hub callback
     * does, then returns to the caller.
     */
    private void signIn(Uri authorizedRedirect) {
        new HubCallbackTask(null) {
            @Override
            protected void onPostExecute(Boolean signedIn) {
                setResult(signedIn ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, authorizedRedirect);
    }

    /**
     * This method manages the toolbar buttons - if there is no backstack, only show a close (x) button
     * If there is a backstack, display the up navigation button.
     */
    private void setupBackOrCloseButton()
    {
        if(getSupportFragmentManager() != null)
        {
            int num = getSupportFragmentManager().getBackStackEntryCount();
            // Zero entries means the first challenge is showing: close button. One or more
            // entries: up button.
            if(num <= 0)
            {
                // no backstack, no problem.
                showCancelButton();
            }
            else
            {
                showUpButton();
            }
        }
    }

    /**
     * Convenience method to create the fragment with the correct fragment class.
     * Returns null for challenges that have no fragment.
     */
    protected Fragment getFragmentByChallengeId(String challengeId) {
        Fragment fragment = null;
        // A switch on a String throws NullPointerException for a null id. Unlisted ids return
        // null.
        switch(challengeId) {
            case "names":
                fragment = new AuthenticationChallengeNamesFragment();
                break;
            case "regcode":
                fragment = new AuthenticationChallengeRegCodeFragment();
                break;
            case "email-lookup":
                break;
            case "check-email":
                break;
        }
        return fragment;
    }

    @Override
    public void onSubmitChallengeAnswer(int httpMethod, String url, AuthChallengeAnswer answer) {
        // The payload carries every stored answer, not just this one.
        makeAuthenticationRequest(httpMethod, url, authPayload.buildAnswerPayload(answer));
    }
}
