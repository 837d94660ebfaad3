package com.pelnenix.bearing.client.account;

import android.net.Uri;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.eventguide.sync.UserSync;

/**
 * Finishes a sign-in once the hub's pages have sent the web view to the app's callback: the
 * callback's code becomes an access token (without a code the sign-in stays as it was), the
 * signed-in user is fetched from the hub and stored, the selected event's records are synced with
 * the user's own among them, and {@link AuthenticationController} returns
 * to the app as signed in or not.
 */
public class HubCallbackTask extends AsyncTask<Uri, Void, Boolean> {
    private final AuthenticationController controller;

    public HubCallbackTask(AuthenticationController controller) {
        this.controller = controller;
    }

    @Override
    protected Boolean doInBackground(Uri... callbacks) {
        String code = callbacks[0].getQueryParameter("code");
        // Without a code, whatever token is already stored decides whether the user counts as
        // signed in.
        boolean signedIn = code != null ? AuthenticationHelper.exchangeCodeForAccessToken(code)
                : AuthenticationHelper.isAuthenticated();
        // storeUser() runs only once signed in, and the downsync only when the user was stored as
        // well.
        if (signedIn && storeUser()) {
            // The user's own records of the selected event (notes and the like) come now.
            SynchronizationClient.getInstance().getDownsyncManager().sync();
            return true;
        }
        return false;
    }

    /**
     * Stores the user the hub has for the access token in place of the stored one.
     */
    private boolean storeUser() {
        UserSync sync = new UserSync();
        try {
            sync.sync();
        } catch (InterruptedException e) {
            // An interrupted user sync counts as the user not being stored.
            return false;
        }
        return !sync.failed();
    }

    @Override
    protected void onPostExecute(Boolean signedIn) {
        // Runs on the main thread with the result of doInBackground.
        controller.returnToApp(signedIn);
    }
}
