package com.pelnenix.bearing.client.account;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.model.User;

/**
 * Signs the user out when they leave the login screen that an inactivity timeout opened without
 * signing in again: the access token and the stored user are dropped.
 */
public class InactivityTimeoutTask extends AsyncTask<Void, Void, Void> {

    public InactivityTimeoutTask(AuthenticationController controller) {
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Null removes the stored token, so isAuthenticated() is false from here on.
        AuthenticationHelper.setLocalAccessToken(null);
        User user = User.getInstance();
        // Only a user that was stored, that is one with an oid, is deleted.
        if (user.getOid() != null) {
            user.delete();
        }
        return null;
    }
}
