/*
 * setupDataSource builds a ContactsModel limited to confirmed contacts and puts it behind an
 * export adapter that loads avatars. It then loads the first page on the main thread. Export
 * copies the contacts the model holds into a list and writes them in one background task through
 * ContactsAPIHandler. It toasts the outcome with the count and account name, and goes back only
 * when the export worked and the fragment is still added.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.contacts.ContactImageBinder;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsExportDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsModel;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

import mobile.appr0Xok3vFUX.R;

/**
 * Lists the confirmed contacts (for a signed-out user: the scanned ones) and, on Export, adds them
 * to the address book of the account in argument "selectedAccount", then goes back.
 */
public class ContactListExportFragment extends ListViewFragment {

    private static final String TAG = ContactListExportFragment.class.getSimpleName();

    private ContactsModel model;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_card_list;
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        model = new ContactsModel();
        model.setLoadConfirmedContacts(true);
        ContactsExportDataSourceAdapter adapter = new ContactsExportDataSourceAdapter(getActivity(), new ContactImageBinder(R.id.list_item_async_image));
        BitmapHandlerFactory bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        bitmapHandlerFactory.setDefaultLoadable(R.drawable.default_avatar_round);
        adapter.setHandler(bitmapHandlerFactory.getListBitmapHandler());
        adapter.setModel(model);
        setListAdapter(adapter);
        // This load runs synchronously on the calling thread, before the list is shown.
        model.loadWithMore(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getString(R.string.contacts_export_title));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item's id is what onOptionsItemSelected matches to start the export.
        menu.add(Menu.NONE, R.id.action_export, Menu.NONE, R.string.export_button).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_export) {
            return super.onOptionsItemSelected(item);
        }
        final Account account = getArguments().getParcelable("selectedAccount");
        final List<Contact> contacts = new ArrayList<Contact>();
        // The contacts are copied on the main thread, so the background task never reads the
        // model. Every item is cast to ContactItem.
        for (IContactItem contactItem : model.getData()) {
            contacts.add(((ContactItem) contactItem).getContact());
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    new ContactsAPIHandler().exportContacts(account, contacts);
                    return true;
                } catch (Exception e) {
                    CCLogger.error(TAG, "exportContacts", "export to " + account.name + " failed", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean exported) {
                // Uses the application context, so the toast can show even after the fragment has
                // left its activity.
                Toast.makeText(ApplicationDelegate.getContext(), exported
                        ? ApplicationDelegate.getContext().getString(R.string.contacts_export_done, contacts.size(), account.name)
                        : ApplicationDelegate.getContext().getString(R.string.contacts_export_failed), Toast.LENGTH_SHORT).show();
                // The isAdded check keeps the fragment manager from being used once the fragment
                // is no longer attached.
                if (exported && isAdded()) {
                    getFragmentManager().popBackStackImmediate();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Returning true consumes the menu event.
        return true;
    }
}
