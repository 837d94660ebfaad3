/*
 * Handles taps on the accept and ignore buttons of a pending contact row. The contact oid is read
 * from the tapped button's tag. On a background thread the contact is loaded and the new status is
 * posted, and the local contact database is updated only when the post returns HTTP_OK. Back on
 * the main thread, a failure makes the button clickable again, and a success hands the contact to
 * the callback.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.net.HttpURLConnection;

import mobile.appr0Xok3vFUX.R;

/**
 * Uses to listen for click on accept/ignore button to share contact...
 */
public class ContactShareClickListener implements View.OnClickListener {
            private static final String TAG = ContactShareClickListener.class.getSimpleName();
            private static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;

            public interface ContactShareListenerCallback {
                /**
                 * Notifies the controller that the user has clicked on one of the pending
                 * contact snippets.
                 * @param contact
                 */
                public void onPendingContactClick(Contact contact, int position);
            }

            /**
             * May be null; onPostExecute checks it before use.
             */
            ContactShareListenerCallback callback;

            /**
             * Constructor for handling call backs
             *
             * @param callback contact share listener that will listen for contact share results. this will
             *                 forward click and handle setting change to accept button
             */
            public ContactShareClickListener(ContactShareListenerCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onClick(View v) {
                String oid = (String) v.getTag();
                if (!TextUtils.isEmpty(oid)) {
                    if(v.getId() == R.id.cc_my_contact_pending_contact_accept_button) {
                        // Only the accept button is disabled while the request runs, so it cannot
                        // be pressed again. The ignore button stays clickable.
                        v.setClickable(false);
                    }
                    new AsyncTask<String, Void, Contact>() {
                        protected Contact doInBackground(String... input) {
                            Contact contact = Contact.getContact(input[0]);
                            if (contact != null) {
                                int result;
                                if(v.getId() == R.id.cc_my_contact_pending_contact_accept_button) {
                                    // The int returned by sync is compared with HTTP_OK below, so
                                    // it is handled as an HTTP status code.
                                    result = PostContactShareOperation.sync(contact.getOid(), Contact.Status.accepted);
                                }
                                else if(v.getId() == R.id.cc_my_contact_pending_contact_ignore_button) {
                                    result = PostContactShareOperation.sync(contact.getOid(), Contact.Status.ignored);
                                }
                                else {
                                    // Any other view id gets 0, which never equals HTTP_OK, so it
                                    // always ends in the failure path.
                                    result = 0;
                                }

                                if(result == HttpURLConnection.HTTP_OK) {
                                    ContactUtil.updateBearingDatabaseWithContactStatus(input[0],
                                            v.getId() == R.id.cc_my_contact_pending_contact_accept_button ? Contact.Status.accepted : Contact.Status.ignored);
                                    return contact;
                                }
                            }
                            // Reached when no contact exists for the oid or when the post did not
                            // return HTTP_OK.
                            if(DEBUG){CCLogger.debug(TAG, "ContactShareClickListener.onClick.doInBackground", "Contact share failed");}
                            return null;
                        }

                        protected void onPostExecute(Contact result) {
                            if (result == null) {
                                if(DEBUG){CCLogger.debug(TAG,"ContactShareClickListener.onClick()","Contact is null");}
                                // Re-enables the button that was disabled before the task started;
                                // the ignore button was never disabled.
                                v.setClickable(true);
                            } else {
                                if (callback != null) {
                                    // Position -1 is passed because this listener only knows the
                                    // contact, not its row position.
                                    callback.onPendingContactClick(result, -1);
                                }
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, oid);
                }
            }
        }
