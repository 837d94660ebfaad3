/*
 * Handles the result of a request to ignore a pending contact. On success it shows an "ignored"
 * toast and asks the share callback to reload the pending list. On error it shows the same generic
 * error toast as the accept path and logs the contact's oid with the hub's error message.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

class ContactIgnoreCallback implements HttpClientResultCallback {
    /**
     * Calling reloadPendingContacts on this callback is a no-op when the fragment it weakly holds
     * has been collected or detached.
     */
    final ContactListFragment.ContactShareCallback shareCallback;
    final Contact contact;

    ContactIgnoreCallback(ContactListFragment.ContactShareCallback shareCallback, Contact contact) {
        this.shareCallback = shareCallback;
        this.contact = contact;
    }

    @Override
    public void didStartRequest() {

    }

    @Override
    public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
        Context context = ApplicationDelegate.getContext();
        Toast.makeText(context, R.string.contacts_pending_contacts_ignored, Toast.LENGTH_SHORT).show();
        // The reload goes through the fragment's reloadPendingContacts, which may leave the
        // pending view when the model reports no pending contacts remain.
        shareCallback.reloadPendingContacts();
    }

    @Override
    public void didFinishWithError(HubError hubError) {
        Context context = ApplicationDelegate.getContext();
        Toast.makeText(context, R.string.contacts_pending_contacts_error_message, Toast.LENGTH_SHORT).show();
        CCLogger.error(ContactListFragment.TAG, "acceptContact", "Failed to ignore contact = " + contact.getOid() + " - " + hubError.getHubErrorMessage());
    }
}
