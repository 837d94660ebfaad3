/*
 * Builds a list dialog from the Account parcelables in the arguments, showing each account's name
 * in argument order, and passes the tapped account to the delegate. With no accounts, it shows a
 * message with an OK button instead of a list.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;

import mobile.appr0Xok3vFUX.R;

/**
 * Lets the user pick the device account (argument "accounts") that contacts are exported to.
 */
public class AccountSelectionDialog extends DialogFragment {

    /**
     * Hears the chosen account.
     */
    public interface AccountSelectionDelegate {
        void onSelectAccount(Account account);
    }

    /**
     * Held only in this field. When it is null, tapping an account just closes the dialog.
     */
    private AccountSelectionDelegate delegate;

    public void setDelegate(AccountSelectionDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Parcelable[] parcelables = getArguments().getParcelableArray("accounts");
        // A missing "accounts" array counts as zero accounts.
        final Account[] accounts = new Account[parcelables == null ? 0 : parcelables.length];
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            // Every parcelable in the array is cast to Account.
            accounts[i] = (Account) parcelables[i];
            names[i] = accounts[i].name;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.contacts_export_choose_account);
        if (accounts.length == 0) {
            return builder.setMessage(R.string.contacts_export_no_accounts).setPositiveButton(R.string.universal_ok, null).create();
        }
        return builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (delegate != null) {
                    // which indexes names, and accounts has the same order because the same loop
                    // filled both.
                    delegate.onSelectAccount(accounts[which]);
                }
            }
        }).create();
    }
}
