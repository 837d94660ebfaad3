/*
 * Builds a list of contacts from the local contacts table, choosing rows by two mode flags and an
 * optional search term. loadWithMore is the entry point. When authenticated, it refreshes from the
 * network through ContactSharingHandler, except in confirmed mode, and then fills data through
 * loadData. When not authenticated, it fills data from scanned rows only. The query builders share
 * the whereArgs field, which getContactSearchWhereClause fills, so each one resets it before
 * appending a search clause and passes it along right after. The resulting items, with an optional
 * pending-contacts header first, can be written to and restored from a Parcel.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.PendingContactsHeader;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class ContactsModel extends Model<List<IContactItem>> implements Parcelable {

    /**
     * Columns matched by a search term. They are filled once in the static block, so the
     * custom-fields column depends on the feature flag at class load time, not at query time.
     */
    private static final List<String> SEARCH_FIELDS = new ArrayList<String>();
    private static final String         TAG             = ContactsModel.class.getSimpleName();
    public static final  boolean        DEBUG           = DebugConstants.DEBUG_CONTACT_LIST;

    private static final String PENDING_CONTACTS_WHERE_CLAUSE        =  String.format(" %s == '%s' ", "status", Contact.Status.pending);
    /**
     * The explicit IS NULL branch is needed because in SQL a comparison against a NULL status
     * yields NULL, not true, so rows with no status would otherwise be dropped along with pending
     * and ignored ones.
     */
    private static final String ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE     =  String.format(" (%s != '%s' AND %s != '%s')  OR  %s IS NULL ", "status", Contact.Status.pending, "status", Contact.Status.ignored, "status");
    /**
     * The OR-containing clause is wrapped in parentheses so the source check applies to both of
     * its branches, not only to the IS NULL one.
     */
    private static final String SCANNED_CONTACTS_WHERE_CLAUSE        = String.format( "( %s ) AND  ( %s  = '%s' ) ", ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE, "source", "scan");
    private static final String ONLY_SCANNED_CONTACTS_WHERE_CLAUSE        = String.format( " %s == '%s' ", "source", "scan");

    /**
     * Confirmed means scanned rows of any status, or rows whose status is accepted.
     */
    private static final String CONFIRMED_CONTACTS_WHERE_CLAUSE      = String.format( " %s OR %s == '%s' ", ONLY_SCANNED_CONTACTS_WHERE_CLAUSE, "status" , Contact.Status.accepted);
    /**
     * AND binds tighter than OR here, so this reads: accepted, or (no status and
     * shared_or_received set).
     */
    private static final String ACCEPTED_CONTACTS_WHERE_CLAUSE      = String.format( " %s = '%s' OR  %s IS NULL and  %s IS NOT NULL", "status" , Contact.Status.accepted, "status","shared_or_received" );

    /**
     * The index letter comes from the first name, upper-cased, or from the last name only when the
     * first name is NULL. An empty first name gives an empty index rather than falling back.
     * Callers append the WHERE, GROUP BY and ORDER BY parts.
     */
    private static final String SECTION_HEADERS_SELECT_CLAUSE        = String.format("select SUBSTR(UPPER(COALESCE(%s, %s)), 1, 1) as %s, COUNT(*) as %s FROM %s " , "first_name", "last_name", "name_index", "name_index_count", "contacts");

    private boolean loadPendingContacts    = false;
    private boolean loadConfirmedContacts  = false;
    private ContactSharingHandler handler = new ContactSharingHandler();
    private final List<IContactItem> data = new ArrayList<IContactItem>();
    /**
     * Bind values for the search clause. getContactSearchWhereClause rebuilds them and the query
     * built right after reads them, so they only match the most recently built clause.
     */
    private String[] whereArgs;

    /**
     * Null or empty means no search filter is applied.
     */
    private String search;

    static {
        SEARCH_FIELDS.add("first_name");
        SEARCH_FIELDS.add("last_name");
        SEARCH_FIELDS.add("display_name");
        SEARCH_FIELDS.add("suffix");
        SEARCH_FIELDS.add("job_title");
        SEARCH_FIELDS.add("organization_name");
        SEARCH_FIELDS.add("city");
        SEARCH_FIELDS.add("state");
        if(ApplicationSettings.isFeatureEnabled("custom_attendee_fields")) {
            SEARCH_FIELDS.add("custom_fields_search_data");
        }
    }

    // mutators
    /**
     * Use this method to set a search term
     * which will limit the list of results.
     *
     * @param search
     */
    public void setQuery(String search) {
        this.search = search;
    }

    public String getQuery() {
        return this.search;
    }

    /**
     * Defaults to false, use this method to
     * determine if only pending contacts should be loaded.
     *
     * @param loadPendingContacts
     */
    public void setLoadPendingContacts(boolean loadPendingContacts) {
        this.loadPendingContacts = loadPendingContacts;
    }

    public void setLoadConfirmedContacts(boolean loadConfirmedContacts) {
        this.loadConfirmedContacts = loadConfirmedContacts;
    }

    public boolean isLoadingPendingContacts() {
        return loadPendingContacts;
    }

    /**
     * The mode flags pick the base filter, with pending taking precedence over confirmed. A
     * non-empty search term narrows the result further.
     */
    private List<Contact> getContacts(String searchTerm) {
        StringBuilder criteriaBuilder = new StringBuilder();

        // The base clauses contain OR, so they are wrapped in parentheses; otherwise the appended
        // " and (search)" would bind only to their last branch.
        criteriaBuilder.append("( ");
        if (loadPendingContacts) {
            criteriaBuilder.append(PENDING_CONTACTS_WHERE_CLAUSE);
        } else if (loadConfirmedContacts) {
            //accepted contacts only
            criteriaBuilder.append(ACCEPTED_CONTACTS_WHERE_CLAUSE);
        } else {
            //all contacts that are neither pending nor ignored
            criteriaBuilder.append(ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE);
        }

        criteriaBuilder.append(") ");
        // Reset so that arguments left from an earlier search are not passed with a clause that
        // has no placeholders.
        whereArgs = null;

        if (!TextUtils.isEmpty(searchTerm)) {
            criteriaBuilder.append(" and (").append(getContactSearchWhereClause(searchTerm)).append(") ");
        }

        // COALESCE keeps a NULL name part from turning the whole sort key NULL. For example, first
        // "Ann", last NULL, suffix NULL sorts as "Ann".
        return Contact.findByCriteria(Contact.class,
                criteriaBuilder.toString(),
                whereArgs,
                "(COALESCE(first_name,'') || COALESCE(last_name,'') || COALESCE(suffix,'')) ASC");//order by full name.
    }

    /**
     * Holds only the contact items from the latest addContacts call, never the pending header.
     */
    List<ContactItem> mastercontacts = new ArrayList<ContactItem>();

    /**
     * Appends to data without clearing it, so loadData and loadScannedContacts clear data first.
     */
    private void addContacts(List<Contact> contacts) {
        mastercontacts = new ArrayList<ContactItem>();
        for (Contact c : contacts) {
            ContactItem item = new ContactItem(c);
            this.data.add(item);
            mastercontacts.add(item);
        }
    }

    public List<IContactItem> getData() {
        return this.data;
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public IContactItem getItem(int position) {
        if (DEBUG) {
            CCLogger.log(TAG, "getItem", String.format("position = %s", position));
        }
        // Positions count the pending header, which sits at index 0 when present.
        return this.data.get(position);
    }

    @Override
    public void loadWithMore(boolean more) {
        if (DEBUG) {
            CCLogger.log(TAG, "loadWithMore", Boolean.toString(more));
        }

        // A second call during a load is ignored, so only one refresh runs at a time.
        if (ModelState.loading == getState()) {
            if (DEBUG) {
                CCLogger.log(TAG, "loadWithMore", "already loading content!");
            }
            return;
        }

        // Every branch below ends in didFinishLoad: directly through loadData or
        // loadScannedContacts, or through the delegate callbacks.
        didStartLoad();

        final HttpClientResultCallback delegate = new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // After a successful network refresh the list is reloaded only while an event is
                // selected; otherwise the load finishes with the rows it has. On error the local
                // data is reloaded anyway, so the list still shows whatever is stored.
                if(Event.getSelectedEvent() != null) {
                    loadData();
                } else {
                    didFinishLoad();
                }
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                loadData();
            }

        };

        // Unauthenticated users only see their scanned contacts
        if(AuthenticationHelper.isAuthenticated()) {
            // Confirmed mode skips the network refresh and shows only what is already stored.
            if(loadConfirmedContacts) {
                loadData();
            } else {
                handler.refreshContacts(delegate);
            }
        } else {
            loadScannedContacts();
        }
    }

    public ContactsModel() {
    }

    /**
     * Field initializers run before this body, so data is already an empty list when
     * readFromParcel appends to it.
     */
    public ContactsModel(Parcel in) {
        readFromParcel(in);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // The read order must mirror writeToParcel: superclass state first, then the item array.
        super.readFromParcel(in);
        Parcelable list[] = in.readParcelableArray(IContactItem.class.getClassLoader());

        List<? extends Parcelable> parcList = Arrays.asList(list);

        for(Parcelable parc: parcList) {
            // Each element is cast back to IContactItem, which holds because writeToParcel only
            // writes IContactItem entries.
            this.data.add((IContactItem)parc);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        IContactItem[] list = data.toArray(new IContactItem[data.size()]);
        parcel.writeParcelableArray(list, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ContactsModel> CREATOR = new Creator<ContactsModel>() {
        @Override
        public ContactsModel createFromParcel(Parcel in) {
            return new ContactsModel(in);
        }

        @Override
        public ContactsModel[] newArray(int size) {
            return new ContactsModel[size];
        }
    };

    /**
     * Returns a LinkedHashMap with the String as the actual letter, and the
     * int a count for all entries that begin with it, thereby retaining the
     * order of the query. Returns null when nothing was found.
     *
     * @param nameSearch
     * @return LinkedHashMap
     */
    public LinkedHashMap<String, Integer> getAlphabeticalSections(String nameSearch) {

        StringBuilder criteriaBuilder = new StringBuilder();

        criteriaBuilder.append("( ");
        if (loadPendingContacts) {
            criteriaBuilder.append(PENDING_CONTACTS_WHERE_CLAUSE);
        } else if (loadConfirmedContacts) {
            criteriaBuilder.append(ACCEPTED_CONTACTS_WHERE_CLAUSE);
        } else {
            criteriaBuilder.append(ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE);
        }

        criteriaBuilder.append(") ");
        whereArgs = null;

        // This also sets whereArgs, which resultsForQuery receives below along with the built
        // query.
        if (!TextUtils.isEmpty(nameSearch)) {
            criteriaBuilder.append(" and (").append(getContactSearchWhereClause(nameSearch)).append(") ");
        }

        // The section query must use the same filter as getContacts so that header counts match
        // the rows shown. Grouping and ordering by column 1 gives one row per first letter of the
        // first name, or of the last name when the first name is null, in ascending letter order,
        // as getContacts sorts by the first name.
        String query = String.format("%s WHERE %s group by 1 order by 1", SECTION_HEADERS_SELECT_CLAUSE, criteriaBuilder.toString());

        List<ContentValues> resultsCV = null;
        LinkedHashMap<String, Integer> sections = null;
        String index;
        int indexCount;

        DatabaseQueryHelper queryHelper;

        queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        resultsCV = queryHelper.resultsForQuery(query, whereArgs);

        // When no rows match, null is returned rather than an empty map, so callers must check for
        // null.
        if (resultsCV.size() > 0) {
            sections = new LinkedHashMap<String, Integer>(resultsCV.size());
            for (ContentValues result : resultsCV) {
                // For first name "anna" the key is "A". If both names are NULL the key is null,
                // and if the first name is empty the key is "". LinkedHashMap accepts both.
                index = result.getAsString("name_index");
                indexCount = result.getAsInteger("name_index_count");
                sections.put(index, indexCount);
            }
        }

        if (DEBUG)
            CCLogger.log(TAG, "getAlphabeticalSections", String.format("sections found : %s", (!resultsCV.isEmpty() ? resultsCV.size() : "None" )));

        return sections;
    }

    /**
     * Returns a list of all scanned contacts
     *
     * @param nameSearch String
     * @return List
     */
    public List<Contact> getQRScannedContacts(String nameSearch) {
        StringBuilder criteriaBuilder = new StringBuilder();

        // Both parts of this clause are already parenthesised, so no outer wrapping is needed
        // before the search clause.
        criteriaBuilder.append(SCANNED_CONTACTS_WHERE_CLAUSE);
        whereArgs = null;

        if (!TextUtils.isEmpty(nameSearch)) {
            criteriaBuilder.append(" and (").append(getContactSearchWhereClause(nameSearch)).append(") ");
        }

        return Contact.findByCriteria(Contact.class,
                criteriaBuilder.toString(),
                whereArgs,
                "(COALESCE(first_name,'') || COALESCE(last_name,'') || COALESCE(suffix,'')) ASC");//order by full name.
    }

    /**
     * Returns a list of only scanned contacts
     *
     * @return List
     */
    public List<Contact> getOnlyScannedContacts() {

        // This clause has no placeholders, so the overload without bind arguments is used, and the
        // shared whereArgs is not touched.
        return Contact.findByCriteria(Contact.class,
                ONLY_SCANNED_CONTACTS_WHERE_CLAUSE,
                "(COALESCE(first_name,'') || COALESCE(last_name,'') || COALESCE(suffix,'')) ASC");
    }

    /**
     * Returns a list of confirmed contacts
     *
     * @return List
     */
    public List<Contact> getConfirmedContacts() {
        return Contact.findByCriteria(Contact.class,
                CONFIRMED_CONTACTS_WHERE_CLAUSE,
                "(COALESCE(first_name,'') || COALESCE(last_name,'') || COALESCE(suffix,'')) ASC");
    }

    /**
     * Returns a where clause (and sets whereArgs) that can be passed to getContacts or getAlphabeticalSections.  Fields in
     * SEARCH_FIELDS will be checked
     *
     * @param searchTerm String
     * @return where clause, or null for an empty search term
     */
    protected String getContactSearchWhereClause(String searchTerm){
        // For each field in SEARCH_FIELDS it appends the field name plus the bounded LIKE
        // statement, joined by OR, and stores one bound value per field in the same order. For
        // example, with eight fields this gives eight OR'd terms and eight whereArgs. For an empty
        // term it returns null and leaves whereArgs unchanged.
        String whereClause = null;
        if (!TextUtils.isEmpty(searchTerm)) {
            StringBuilder criteriaBuilder = new StringBuilder();
            whereArgs = new String[SEARCH_FIELDS.size()];

            for (int i=0; i<SEARCH_FIELDS.size(); i++){
                if (criteriaBuilder.length() > 0){
                    criteriaBuilder.append(" OR ");
                }
                criteriaBuilder.append(SEARCH_FIELDS.get(i)).append(DatabaseQueryHelper.getBoundedLikeStatement());
                whereArgs[i] = DatabaseQueryHelper.getBoundedLikeValue(searchTerm);
            }
            whereClause = criteriaBuilder.toString();
        }
        return whereClause;
    }

    public int getPendingContactsCount() {
        int rowCount = 0;
        List<ContentValues> results = null;
        // This counts every pending row, ignoring the current search term and mode flags.
        String query = String.format("select count(*) as %s from %s where %s = '%s' ", "row_count", "contacts", "status", Contact.Status.pending);

        DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        results = queryHelper.resultsForQuery(query);

        // It reads the value only when a row came back; otherwise the count stays 0.
        if(results.size() > 0) {
            rowCount = results.get(0).getAsInteger("row_count");
        }
        return rowCount;
    }

    public boolean hasPendingContacts() {
    	return getPendingContactsCount() > 0;
    }

    public int getConfirmedContactsCount() {
        List<Contact> contacts;

        // Unauthenticated users see only scanned contacts, so only those are counted, matching
        // what loadWithMore shows them.
        if(AuthenticationHelper.isAuthenticated()) {
            contacts = getConfirmedContacts();
        } else {
            contacts = getOnlyScannedContacts();
        }
        // The full rows are loaded just to take their size.
        return contacts.size();
    }

    public boolean hasConfirmedContacts() {
        return getConfirmedContactsCount() > 0;
    }

    protected void loadData() {
        this.data.clear();

        if (DEBUG) {
            CCLogger.log(TAG, "loadData", String.format("loadConfirmedContacts = %s, loadPendingContacts = %s, search = %s", loadConfirmedContacts, loadPendingContacts, search));
        }

        // The pending header appears only in the default mode, and only when pending rows exist.
        // Its badge text comes from the pending count.
        if (!loadConfirmedContacts && hasPendingContacts() && !loadPendingContacts) {
            int count = getPendingContactsCount();
            this.data.add(new PendingContactsHeader(BadgeCounter.getCountString(count)));
        }

        // The header, if any, is added before the contacts, so it stays first in the list.
        addContacts(getContacts(search));

        didFinishLoad();

        if (DEBUG) {
            CCLogger.log(TAG, "loadData", String.format("rows found = %s", this.data.size()));
        }
    }

    protected void loadScannedContacts() {
        this.data.clear();

        // The scanned-only list never gets a pending header.
        addContacts(getQRScannedContacts(search));

        didFinishLoad();

        if (DEBUG) {
            CCLogger.log(TAG, "loadScannedContacts", String.format("rows found = %s", this.data.size()));
        }
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public boolean hasMore() {
        boolean hasMore = false;

        // More is reported only while loading or awaiting a reload. In the error state it is
        // always false.
        if(getState() != ModelState.error) {
            hasMore = getState() == ModelState.loading || getState() == ModelState.needsReload;
        }

        if (DEBUG) {
            CCLogger.log(TAG, "hasMore", Boolean.toString(hasMore));
        }

        return hasMore;
    }
}
