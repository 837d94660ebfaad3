/*
 * Writes contacts into the system contacts provider as a single batch of
 * ContentProviderOperations, applied only after the whole list is built. Each contact becomes a
 * raw contact under the given account, plus data rows that refer back to it by its index in the
 * batch. The provider fills in the real raw contact id when applyBatch runs.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's address book: the accounts contacts can be exported to, and the export itself.
 */
public class ContactsAPIHandler {

    /**
     * @return the accounts on the device
     */
    public Account[] getAccounts() {
        // Returns the device's accounts of every type.
        return AccountManager.get(ApplicationDelegate.getContext()).getAccounts();
    }

    /**
     * Adds each contact (name, organization and title, email) to the account's address book.
     */
    public void exportContacts(Account account, List<Contact> contacts) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (Contact contact : contacts) {
            // The index the raw-contact insert will take in the batch. For example, the first
            // contact's raw insert is 0 with its data at 1 and 2 (and 3 with an email). The next
            // raw insert is then 3, or 4.
            int raw = operations.size();
            // The account type and name tie the new raw contact to the chosen account.
            operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name).build());
            operations.add(data(raw, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, contact.getFirstName())
                    .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, contact.getLastName()).build());
            operations.add(data(raw, CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Organization.COMPANY, contact.getOrganizationName())
                    .withValue(CommonDataKinds.Organization.TITLE, contact.getJobTitle()).build());
            String email = contact.getAsString("display_email");
            // The email row is added only for a non-empty display_email. The name and organization
            // rows are always added, whatever their values.
            if (!TextUtils.isEmpty(email)) {
                operations.add(data(raw, CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Email.ADDRESS, email).build());
            }
        }
        // Exceptions from applyBatch reach the caller.
        ApplicationDelegate.getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
    }

    /**
     * The back reference sets RAW_CONTACT_ID to the id produced by the insert at rawContactIndex
     * in the same batch.
     */
    private static ContentProviderOperation.Builder data(int rawContactIndex, String mimeType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }
}
