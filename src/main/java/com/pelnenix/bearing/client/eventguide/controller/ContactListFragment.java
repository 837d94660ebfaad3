/*
 * Shows the user's contacts for the active event, or only pending contacts when the arguments
 * carry contactsList=pendingContacts, in a list backed by a ContactsModel and a
 * ContactsDataSourceAdapter. Lifecycle methods build the model and adapter, restore model and
 * search state from the saved bundle, and keep a content observer registered on the event's
 * contacts URI between start and stop. Search text moves from the toolbar SearchView into
 * onSearch, which sets the model query and reloads. Accept and ignore buttons on pending rows
 * reach ContactShareCallback, whose background requests report back through reloadPendingContacts.
 * The export item opens an account picker and then swaps in the export fragment.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.contacts.ContactImageBinder;
import com.pelnenix.bearing.client.eventguide.contacts.ContactShareClickListener;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsModel;
import com.pelnenix.bearing.client.eventguide.contacts.export.AccountSelectionDialog;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactListExportFragment;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactsAPIHandler;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.PendingContactsHeader;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.helper.OnBackPressedListener;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.view.EmptyListListener;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;

import java.lang.ref.WeakReference;

/**
 * One instance serves as model delegate, empty-list listener, account-picker delegate, back
 * handler and search-expand delegate, so every one of these events lands on this fragment.
 */
public class ContactListFragment extends ListViewFragment
        implements  AccountSelectionDialog.AccountSelectionDelegate,
                    OnBackPressedListener,
                    IModelDelegate,
                    EmptyListListener,
                    BaseToolbarActivity.ExpandSearchDelegate
{

    /**
     * Package-visible so the accept and ignore result callbacks log under the same tag.
     */
    static final String TAG = ContactListFragment.class.getSimpleName();

    private static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;
    /**
     * The picker is shown under this tag so onCreate can find a restored picker by it.
     */
    private static final String ALERT_DIALOG_TAG = TAG + "AlertDialog";

    /* Search parcel that handles the state of the search view */
    private SearchParcel searchParcel;

    /* The search string */
    private String search;

    /* The content observer for change notifications */
    private ContentObserver contentObserver;

    /* The list of contacts */
    protected ContactsModel model;

    /* Handler used to resolve the nx url of a contact */
    private ContactSharingHandler contactSharingHandler = new ContactSharingHandler();
    /**
     * Set only when one of the setup…EmptyList methods finds a view; null before that, which
     * setNoDataResourceForModel checks before hiding its elements.
     */
    private EmptyListViewHolder elvh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (savedInstanceState != null) {
            // Points a picker restored under ALERT_DIALOG_TAG back at this new instance, so a
            // selection made after recreation still reaches onSelectAccount.
            AccountSelectionDialog dialog = (AccountSelectionDialog) getFragmentManager().findFragmentByTag(ALERT_DIALOG_TAG);
            if (dialog != null) {
                dialog.setDelegate(this);
            }
            // Restores the search view's expanded flag and typed text, which onCreateOptionsMenu
            // reads back.
            searchParcel = savedInstanceState.getParcelable("search_parcel");
        }

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public void onStart() {
        super.onStart();

        setTitle(getString(R.string.contacts_my_contacts_title));


        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), getMetricsStringValues());
        // Built on the first start, after onViewCreated has set model, and reused with that same
        // model reference on later starts.
        if(contentObserver == null) {
            contentObserver = new ContactsContentObserver(model);
        }

        Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());
        if(activeEvent != null) {
            // Register for db notifications on changes to contacts
            Uri contactsUri = EventContentProvider.buildEntityUri(activeEvent, "contacts").build();
            // Only registers when the provider accepts this URI; otherwise no change notifications
            // reach the observer while started.
            if (EventContentProvider.canRegisterWith(contactsUri)) {
                getActivity().getContentResolver().registerContentObserver(contactsUri, false ,contentObserver);
            }
        }

        if (model != null) {
            // Reloads on every start, including returns from another screen.
            model.loadWithMore(false);
        }
        // Invalidating the menu makes onPrepareOptionsMenu recompute whether export is shown.
        setUpExportIcon();

        if ((getActivity() != null) && (getActivity().getTitle() != null)) {
            getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, getActivity().getTitle().toString());
        }

        // Toolbar activities report expand and collapse through onExpandSearchView and
        // onCollapseSearchView; onStop removes this delegate again.
        if(getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity)getActivity()).addExpandSearchDelegate(this);
        }

        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), getMetricsStringValues());
    }

    /**
     * Lazily creates the parcel so callers never get null, even when onCreate restored nothing.
     */
    private SearchParcel getSearchParcel() {
        if(searchParcel == null) {
            searchParcel = new SearchParcel();
        }
        return searchParcel;
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so no change notifications arrive while the
        // fragment is stopped.
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        if(getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).removeExpandSearchDelegate(this);
        }
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Routes the device back button to this fragment's onBackPressed when the host is an
        // AViewController.
        final FragmentActivity activity = getActivity();

        /* handle the back button in this fragment */
        if(activity instanceof AViewController) {
            ((AViewController)activity).setOnBackPressedListener(this);
        }

        return inflater.inflate(mobile.appr0Xok3vFUX.R.layout.view_contacts_layout, container, false /* attachToRoot */);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Runs here rather than in onCreate because the adapter needs the loading view found in
        // the inflated layout.
        setupDataSource(savedInstanceState);

        getListView().setSelector(android.R.color.transparent); // transparent list selector
    }

    @Override
    public void setupAuthenticatedEmptyList() {
        // Does nothing before the view exists, leaving elvh unchanged.
        View rootView = getView();
        if (rootView != null) {
            elvh = new EmptyListViewHolder(rootView);
            elvh.setIconDrawable(getResources().getDrawable(R.drawable.icon_contacts));
            elvh.setTitleText(getString(R.string.contacts_my_contacts_empty_set_header));
            elvh.setDescriptionText(getString(R.string.contacts_my_contacts_empty_set_body));
            elvh.actionButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void setupNotAuthenticatedEmptyList() {
        View rootView = getView(); // getView returns null until the view is created
        if (rootView != null) {
            elvh = new EmptyListViewHolder(rootView);
            elvh.setIconDrawable(getResources().getDrawable(R.drawable.icon_contacts));
            // Signed-out variant: no title, a login prompt text, and an action button that starts
            // login.
            elvh.title.setVisibility(View.GONE);
            elvh.setDescriptionText(getString(R.string.contacts_my_contacts_log_in_prompt));
            elvh.setActionButtonText(getString(R.string.contacts_my_contacts_log_in_button));
            elvh.setActionButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login();
                }
            });
        }
    }

    protected void login() {
        try {
            AuthenticationHelper.redirectToLoginPage(getContext(), "nx://contacts");
        } catch (Exception e) {
            CCLogger.error(TAG, "login", "Exception occurred while logging in", e);
        }
    }

    private void displayNoDataMessage() {
        // Hands this fragment, as its EmptyListListener, to checkIfAuthenticated.
        checkIfAuthenticated(this);
    }

    private void setUpExportIcon() {
        if (getActivity() != null) {
            // Only invalidates the menu; the export item's visibility itself is decided in
            // onPrepareOptionsMenu.
            ActivityCompat.invalidateOptionsMenu(getActivity());
        }
    }

    private void onSearch(String query) {
        // Reads the model from the current adapter, which after setupDataSource is the same object
        // as the model field. Storing the query in search lets onResume and onSaveInstanceState
        // reapply it. A null query clears the search, so an empty result then shows the general
        // empty state instead of the search message.
        ContactsDataSourceAdapter adapter = (ContactsDataSourceAdapter) getListAdapter();
        ContactsModel model = (ContactsModel) adapter.getModel();

        search = query;
        model.setQuery(query);
        model.loadWithMore(false);
    }

    protected void showAccountSelectionDialog() {
        ContactsAPIHandler contactsAPIHandler = new ContactsAPIHandler();
        // The device accounts go to the picker in its arguments under "accounts"; the user's
        // choice comes back through onSelectAccount.
        Account[] accounts = contactsAPIHandler.getAccounts();

        AccountSelectionDialog dialog = new AccountSelectionDialog();
        dialog.setDelegate(this);

        Bundle args = new Bundle();
        args.putParcelableArray("accounts", accounts);
        dialog.setArguments(args);

        dialog.show(getFragmentManager(), ALERT_DIALOG_TAG);
    }

    protected void launchContactsExport(Account account) {
        // The export fragment reads the chosen account from "selectedAccount".
        Bundle arguments = new Bundle();
        //Pass the Account to the next fragment
        arguments.putParcelable("selectedAccount", account);

        if(DEBUG) {
            CCLogger.log(TAG, "launchContactsExport", String.format("selected account = %s", account));
        }

        //Replace the current fragment with the Export flow
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment frag = new ContactListExportFragment();
        frag.setArguments(arguments);
        // Uses this fragment's own id as the container, so the export flow takes its place on
        // screen.
        ft.replace(this.getId(), frag, "custom_list_fragment_tag");

        //Allow the user to navigate back
        ft.addToBackStack("custom_list_fragment_tag");
        ft.commit();
    }

    @Override
    public void setNoDataResourceForModel(IModel model) {
        // Skipped while detached, because getString needs the activity.
        if(getActivity() != null) {
            ContactsModel m = (ContactsModel) model;
            String query = m.getQuery();

            // No data message depends on whether there is a query set
            if(query == null) {
                displayNoDataMessage();
            }
            else {
                if(elvh != null)
                    elvh.hideAllElements();
                setNoDataMessage(mobile.appr0Xok3vFUX.R.id.empty_state_description, getString(R.string.contacts_my_contacts_search_empty_result_message));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (getArguments() != null) {
            // Arguments go in first, so the "search" and "model" entries written next replace any
            // same-named keys from them.
            outState.putAll(getArguments());
        }
        outState.putString("search", search);
        outState.putParcelable("model", model);
        searchParcel = getSearchParcel();
        // The cast requires the host activity to be an AViewController; the activity's current
        // expanded state is what gets saved.
        searchParcel.setSearchExpanded(((AViewController)getActivity()).isSearchViewExpanded());
        outState.putParcelable("search_parcel", searchParcel);

        super.onSaveInstanceState(outState);
    }

    /**
     * Left empty; this fragment builds its data source in setupDataSource(Bundle).
     */
    @Override
    public void setupDataSourceWithParameters() {
    }

    @Override
    protected int specifyContentViewId() {
        // Matches the layout that onCreateView inflates.
        return mobile.appr0Xok3vFUX.R.layout.view_contacts_layout;
    }

    private boolean isPendingView() {
        // A missing bundle or a missing contactsList key both give false.
        Bundle args = getArguments();
        if(args == null) {
            return false;
        }

        String contactsScreenType = args.getString("contactsList");
        // Matches the contactsList value that onListItemClick puts in the URL when the pending
        // header is tapped.
        return ("pendingContacts".equals(contactsScreenType));
    }

    @Override
    protected void setupDataSource(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            model = savedInstanceState.getParcelable("model");
            search = savedInstanceState.getString("search");

        }

        // Covers both a fresh open and a saved bundle that held no model.
        if(model == null) {
            model = new ContactsModel();
            // Model has just been created from scratch, if it wasn't saved in instance state
        }

        // The pending flag is set only on a fresh open; a restored model keeps whatever it was
        // saved with.
        if (savedInstanceState == null) {
            // Only go into a pending contacts view if there is no saved instance state (fresh opening)
            if (isPendingView()) {
                model.setLoadPendingContacts(true);
            } else {
                model.setLoadPendingContacts(false);
            }
        }

        //Set up the list's data source
        ImageBinder binder = new ContactImageBinder(mobile.appr0Xok3vFUX.R.id.list_item_async_image);
        // Lets the load start, finish, fail and cancel callbacks below keep the empty message and
        // the export icon in step with the model.
        model.addDelegate(this);
        // getView() must be non-null, which holds when this runs from onViewCreated. Accept and
        // ignore clicks on rows go to a ContactShareCallback that holds this fragment only weakly.
        ContactsDataSourceAdapter ds = new ContactsDataSourceAdapter(binder, getView().findViewById(mobile.appr0Xok3vFUX.R.id.list_item_loading), new ContactShareClickListener(new ContactShareCallback(this)));
        BitmapHandlerFactory bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        // Avatars without their own image show this default drawable.
        bitmapHandlerFactory.setDefaultLoadable(R.drawable.default_avatar_round);
        ILoadableHandler bitmapHandler = bitmapHandlerFactory.getListBitmapHandler();
        ds.setHandler(bitmapHandler);
        ds.setModel(model);
        ds.setDelegate(this);

        setListAdapter(ds);

        // Consumes a one-shot flag that reloadPendingContacts saves before leaving the pending
        // view, so the list shown next reloads once. Deleting the flag before loading keeps a
        // later setupDataSource from reloading again.
        if (EventSetting.settingEnabledForKey("contactsReload")) {
            // a reload was requested, consume the flag and reload the contacts
            EventSetting.deleteSettingForName("contactsReload");
            model.loadWithMore(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies a restored or earlier search on every resume; a null or empty search leaves
        // the model as loaded in onStart.
        if (!StringUtility.isNullOrEmpty(search)) {
            onSearch(search);
        }
    }

    @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if (DEBUG) {
            CCLogger.log(TAG, "onListItemClick", String.format("registered click : %s", position));
        }

        // Disabled rows are ignored before the item is read or cast.
        if (!getListAdapter().isEnabled(position)) {
            return; // bail if disabled
        }

        IContactItem item = (IContactItem) getListAdapter().getItem(position);
        if (item instanceof PendingContactsHeader) {
            // if it's the pending header, navigate to the pending contacts list
            CompassUriBuilder builder = new CompassUriBuilder();
            builder.encodedPath("nx://contacts");

            String title = getResources().getString(R.string.contacts_pending_contacts_title);
            builder.appendQueryParameter("title", title);
            builder.appendQueryParameter("contactsList", "pendingContacts");

            String url = builder.toString();

            if (DEBUG) {
                CCLogger.log(TAG, "onClick", String.format("navigating to nx url : %s", url));
            }
            // push the resulting nx url
            IntentBuilder intentBuilder = new IntentBuilder();
            Intent newActivity = intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), url);
            startActivity(newActivity);
        } else if (item instanceof ContactItem) {
            // if it's just a regular contact, navigate to the contact
            ContactItem contactItem = (ContactItem) item;
            String entityRecordOid = contactItem.getContact().getOid();
            // Contacts for which ContactSharingHandler returns no URL are not navigable, so
            // tapping them does nothing.
            String nxUrl = contactSharingHandler.getNxUrlForContact(entityRecordOid);

            if (DEBUG) {
                CCLogger.log(TAG, "onListItemClick", String.format("position clicked : %s, entityRecordOid : %s, nxUrl : %s", position, entityRecordOid, nxUrl));
            }

            if (nxUrl != null) {
                IntentBuilder intentBuilder = new IntentBuilder();
                Intent newActivity = intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), nxUrl);
                startActivity(newActivity);
            }
        }
    }

    //////////// IModelDelegate


    @Override
    public void modelDidStartLoad(IModel newModel) {
        // set empty message
        setNoDataMessage(android.R.id.empty, null);
    }

    @Override
    public void modelDidFinishLoad(IModel newModel) {
        // Finish, fail and cancel all refresh the menu, since whether the model has confirmed
        // contacts decides if export is shown.
        setUpExportIcon();
    }

    @Override
    public void modelDidFailLoadWithError(IModel newModel, String error) {
        setUpExportIcon();
    }

    @Override
    public void modelDidCancelLoad(IModel newModel) {
        setUpExportIcon();
    }

    @Override
    public void modelDidChange(IModel newModel) { }

    @Override
    public void onExpandSearchView(MenuItem searchMenuItem) {
        // Records the expansion so it survives onSaveInstanceState and is reapplied in
        // onCreateOptionsMenu.
        getSearchParcel().setSearchExpanded(true);
    }

    @Override
    public void onCollapseSearchView(MenuItem searchMenuItem) {
        //Clear search results
        onSearch(null);
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSearchExpanded(false);
    }

    ////////////// AccountSelectionDialog.AccountSelectionDelegate

    @Override
    public void onSelectAccount(Account account) {
        // Called by the account picker with the account the user chose.
        launchContactsExport(account);
    }

    ////////////// Menu stuff
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Supplies the search item and the export item that onPrepareOptionsMenu toggles.
        inflater.inflate(mobile.appr0Xok3vFUX.R.menu.contact_list_fragment, menu);

        // Get the SearchView.
        final MenuItem searchItem = menu.findItem(mobile.appr0Xok3vFUX.R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // SearchParcel keeps "" for no search, so the ongoing search is never null here.
        final String queryText = getSearchParcel().getOngoingSearch().toString();
        final boolean isExpanded = getSearchParcel().isSearchExpanded();
        /*
            Re-set the query text
        */
        searchView.post(new Runnable() {
            @Override
            public void run() {
                // Posted, so it runs after the expand step further down. Passing false restores
                // the text without submitting a search. If the parcel says collapsed but the
                // activity still shows the search view expanded, the view is collapsed.
                searchView.setQuery(queryText, false);

                if(!getSearchParcel().isSearchExpanded()) {
                    Activity activity = getActivity();

                    //Collapse the view only if it is a non-null AViewController
                    if(activity != null && activity instanceof AViewController) {
                        if(((AViewController)activity).isSearchViewExpanded()){
                            //Collapse the search view
                            MenuItemCompat.collapseActionView(searchItem);
                        }
                    }
                }
            }
        });

        // reset the search
        if (getSearchParcel().isSearchExpanded()) {
            // Restores an expanded search both as an expanded action view and as a SearchView
            // opened out of its icon.
            searchItem.expandActionView();
            searchView.setIconified(false);
        }

        // Hint
        if (isAdded()) {
            // only set the hint if the fragment is attached
            searchView.setQueryHint(getString(R.string.contacts_pending_contacts_search_placeholder_text));
        }

        // Attach the listener
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Only submit runs the search and drops focus; typing just records the text in the
                // parcel, so the list is filtered on submit and not per keystroke.
                onSearch(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                getSearchParcel().setOngoingSearch(newText);
                return true;
            }
        });


        if( !(getActivity() instanceof BaseToolbarActivity)) {
            // Don't look for the action expand listener if the new way is being used
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    onCollapseSearchView(menuItem);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    onExpandSearchView(menuItem);
                    return true;
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(mobile.appr0Xok3vFUX.R.id.action_export);
        // Runs again each time setUpExportIcon invalidates the menu, that is after every start and
        // every finished, failed or cancelled load.
        menuItem.setVisible(model != null && model.hasConfirmedContacts() && !isPendingView()); // only show export if the model has contacts, and it's not a pending view

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {
            case mobile.appr0Xok3vFUX.R.id.action_export:
                // Export opens the account picker; any other item is left to the superclass.
                showAccountSelectionDialog();
                retValue = true;

                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    /*********** OnBackPressedListener ************/

    /**
     * To handle the device's back button when search is active
     * @return false when leaving the pending contacts view, true otherwise.
     */
    @Override
    public boolean onBackPressed() {
        // Order matters: an active search is cancelled first and the screen stays. With no search,
        // the pending view opens the main list, while the main list finishes its activity.
        // Example: search "ann" → cancelSearch, true; pending view with no search → forceReload,
        // false.
        boolean goBack = true;
        if (!TextUtils.isEmpty(search)) {
            cancelSearch();
        } else {
            if (isPendingView()) {
                forceReload();
                goBack = false;
            } else {
                getActivity().finish();
            }
        }

        return goBack;
    }

    public void forceReload() {
        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath("nx://contacts");

        String title = getString(R.string.contacts_my_contacts_title);
        builder.appendQueryParameter("title", title);
        String url = builder.toString();

        // push the resulting nx url
        IntentBuilder intentBuilder = new IntentBuilder();
        Intent newActivity = intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), url);
        startActivity(newActivity);
    }

    private void cancelSearch() {
        // Drops any "search" entry from the launch arguments. onSearch(null) then clears the model
        // query, reloads, and nulls the search field so onResume does not reapply it.
        if (getArguments() != null) {
            getArguments().remove("search");
        }
        onSearch(null);
    }

    /**
     * Runs after an accept or ignore succeeds. While the model reports pending contacts it reloads
     * in place. If it reports none while loading the pending list, it saves the contactsReload
     * flag and goes back, so setupDataSource on the next list reloads once. In any other case it
     * reloads normally.
     */
    protected void reloadPendingContacts() {
        if (model.hasPendingContacts()) {
            model.loadWithMore(false);
        } else if (model.isLoadingPendingContacts()) {
            EventSetting.saveSettingValueForName(Boolean.TRUE.toString(), "contactsReload", true);
            getActivity().onBackPressed();
        } else {
            // just reload the contacts
            model.loadWithMore(false);
        }
    }

    // utility callback for accepting/ignoring pending contacts
    public static class ContactShareCallback implements ContactShareClickListener.ContactShareListenerCallback {
        /**
         * A weak reference lets the fragment be collected while a request is still running;
         * reloadPendingContacts then finds null and does nothing.
         */
        WeakReference<ContactListFragment> fragment;
        ContactSharingHandler handler;

        public ContactShareCallback(ContactListFragment f) {
            fragment = new WeakReference<>(f);
            handler = new ContactSharingHandler();
        }

        @Override
        public void onPendingContactClick(final Contact c, int id) {
            // A null contact is ignored, and so is any view id other than the accept or ignore
            // button.
            if (c == null) {
                return;
            }

            switch (id) {
                case mobile.appr0Xok3vFUX.R.id.cc_my_contact_pending_contact_ignore_button:
                    ignoreContact(c);
                    break;
                case mobile.appr0Xok3vFUX.R.id.cc_my_contact_pending_contact_accept_button:
                    acceptContact(c);
                    break;
                default:
                    break;
            }
        }

        // Accept contact
        private void acceptContact(final Contact c) {
            new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            // Runs the request on a thread-pool worker, not the UI thread.
                            // ContactAcceptCallback receives the result, shows a toast, and calls
                            // reloadPendingContacts.
                            handler.acceptPendingEntityConnection(c.getOid(), new ContactAcceptCallback(ContactShareCallback.this, c));
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Ignore contact
        private void ignoreContact(final Contact c) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // Same background pattern as acceptContact, with ContactIgnoreCallback
                    // handling the result.
                    handler.ignorePendingEntityConnection(c.getOid(), new ContactIgnoreCallback(ContactShareCallback.this, c));
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        final void reloadPendingContacts() {
            // Forwards only while the fragment exists and is added, because the fragment's
            // reloadPendingContacts uses getActivity().
            ContactListFragment f = fragment.get();
            if (f != null && f.isAdded()) {
                f.reloadPendingContacts();
            }
        }

    }
}
