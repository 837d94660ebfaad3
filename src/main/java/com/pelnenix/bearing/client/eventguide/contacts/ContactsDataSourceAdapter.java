/*
 * Feeds a contacts list where each row shows one contact in a layout chosen by its status, plus a
 * header row with the pending contact count. getItemViewType maps each item to one of five types.
 * getView reuses a recycled row of that type or builds a new one, then rebinds the contact's name,
 * job title, organization and avatar. For pending rows it also wires the accept and ignore buttons
 * to the shared ContactShareClickListener. The fast-scroll index is rebuilt on each model load or
 * change, recording each first letter and where it starts in the model's mastercontacts.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.PendingContactsHeader;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.RefreshingDataSourceAdapter;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.RoundedLoadableImageView;
import com.pelnenix.view.StyledLinearLayout;
import com.pelnenix.view.StyledTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import mobile.appr0Xok3vFUX.R;

public class ContactsDataSourceAdapter extends RefreshingDataSourceAdapter implements SectionIndexer {

    public static final String TAG = ContactsDataSourceAdapter.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;

    /**
     * Row for an accepted contact, also used for any status without its own layout. It has no
     * buttons, so it keeps no tags.
     */
    public static class AcceptedContactView extends ContactItemView {

        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_contact_accepted_contact;

        public AcceptedContactView(Context context, ILoadableHandler handler) {
            super(context, handler);
        }

        @Override
        void init(Context context) {
            LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this);
        }

        @Override
        void updateTags(Contact contact) {

        }
    }

    public static class PendingContactView extends ContactItemView {

        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_contact_pending_contact;

        /**
         * Assigned only in initializeButtonListener, so updateTags must not run on a row before
         * that method has.
         */
        public Button accept, ignore;

        public PendingContactView(Context context, ILoadableHandler handler) {
            super(context, handler);
        }

        @Override
        void init(Context context) {
            LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this);
        }

        /**
         * Need to initialize these tags so that when we click it
         * knows which contacts accept/ignore.
         * @param listener
         */
        public void initializeButtonListener(OnClickListener listener, Contact contact) {
            // ContactShareClickListener reads these oid tags to know which contact a button
            // belongs to. Both buttons share one listener, which tells them apart by view id.
            accept = (Button) findViewById(R.id.cc_my_contact_pending_contact_accept_button);
            accept.setOnClickListener(listener);
            accept.setTag(contact.getOid());

            ignore = (Button) findViewById(R.id.cc_my_contact_pending_contact_ignore_button);
            ignore.setOnClickListener(listener);
            ignore.setTag(contact.getOid());
        }

        @Override
        void updateTags(Contact contact) {
            // Keeps the button tags pointing at the contact shown now when a row is reused.
            accept.setTag(contact.getOid());
            ignore.setTag(contact.getOid());
        }
    }

    public static class RequestedContactView extends ContactItemView {

        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_contact_requested_contact;

        public RequestedContactView(Context context, ILoadableHandler handler) {
            super(context, handler);
        }

        @Override
        void init(Context context) {
            LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this);
        }

        /**
         * For requested contacts, only the name is shown
         * @param contact
         */
        @Override
        public void setupView(Contact contact) {
            // The job title and organization views are neither filled nor hidden here and keep
            // what the layout inflated.
            contactName.setText(contact.fullNameWithSuffix());
        }

        @Override
        void updateTags(Contact contact) {

        }
    }

    /**
     * Base row view. Each subclass inflates its own layout into this view, and every such layout
     * must contain the thumbnail, name, organization and title ids looked up in
     * initializeViewItems.
     */
    public abstract static class ContactItemView extends StyledLinearLayout {
        /**
         * View items that need to be initialized
         */
        public StyledTextView contactName;
        public StyledTextView organization;
        public StyledTextView jobTitle;
        public RoundedLoadableImageView contactThumbnail;

        //NOTE*** Don't let the layoutId by passed in since the layouts are not the same
        public ContactItemView(Context context, ILoadableHandler handler) {
            super(context, null);
            // init must run first, because the child views that initializeViewItems finds exist
            // only after the layout is inflated into this view.
            init(context);
            initializeViewItems(handler);
        }

        abstract void init(Context context);

        public void setupView(Contact contact) {
            this.contactName.setText(contact.fullNameWithSuffix());

            // Both branches set visibility because rows are recycled, so a view hidden for one
            // contact must be shown again for the next.
            if (TextUtils.isEmpty(contact.getJobTitle())) {
                this.jobTitle.setVisibility(GONE);
            } else {
                this.jobTitle.setVisibility(VISIBLE);
                this.jobTitle.setText(contact.getJobTitle());
            }

            if (TextUtils.isEmpty(contact.getOrganizationName())) {
                this.organization.setVisibility(GONE);
            } else {
                this.organization.setVisibility(VISIBLE);
                this.organization.setText(contact.getOrganizationName());
            }
        }

        /**
         * Need to supply the contact in case there's anything to update in the tag
         * @param contact
         */
        abstract void updateTags(Contact contact);

        /**
         * Finds the child views and sets the thumbnail's bitmap handler.
         */
        void initializeViewItems(ILoadableHandler handler) {
            this.contactThumbnail = (RoundedLoadableImageView) findViewById(R.id.list_item_async_image);
            this.contactThumbnail.setBitmapHandler(handler);

            this.contactName = (StyledTextView) findViewById(R.id.cc_my_contact_contact_name);
            this.organization = (StyledTextView) findViewById(R.id.cc_my_contact_organization);
            this.jobTitle = (StyledTextView) findViewById(R.id.cc_my_contact_title);
        }
    }

    /**
     * Allows layout items to be in correct positions...
     */
    HashMap<String, Integer> sectionToItemMap = new HashMap<String, Integer>();
    /**
     * sectionsList holds first letters in the order they first appear in mastercontacts.
     * sectionToItemMap maps each letter to the index of its first contact there.
     */
    ArrayList<String> sectionsList = new ArrayList<String>();
    /**
     * Result of the last background section query; in this class it is only checked for being
     * empty.
     */
    LinkedHashMap<String, Integer> sections;

    ImageBinder imageBinder;
    private final ContactShareClickListener shareClickListener;
    /**
     * Given to the thumbnails of newly created rows, so rows created before setHandler keep the
     * earlier value.
     */
    private ILoadableHandler handler;

    public ContactsDataSourceAdapter(ImageBinder binder, View loadingView, ContactShareClickListener listener) {
        super(loadingView);
        this.imageBinder = binder;

        // With no model set yet this does nothing; the model callbacks below rebuild the sections
        // once data arrives.
        setupAlphabeticalSections();
        this.shareClickListener = listener;
    }

    /**
     * Returns null when the contact is null or has no avatar URL, and the thumbnail then receives
     * null as its loadable.
     */
    ILoadable getLoadable(Contact item) {
        if (!isLoadable(item)) {
            return null;
        }
        return imageBinder.getLoadable(item);
    }

    public void setHandler(ILoadableHandler handler) {
        this.handler = handler;
    }

    private boolean isLoadable(Contact item) {
        return item != null && !(StringUtility.isNullOrEmpty(item.getAvatarUrl()));
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v;
        int type = getItemViewType(position);

        // Type 4 is the pending count header. It is inflated fresh every time, and convertView is
        // not reused for it.
        if(4 == type) {
            v = LayoutInflater.from(parent.getContext()). inflate(R.layout.list_item_pending_contacts_layout,parent,false);
            TextView tv = (TextView) v.findViewById(R.id.cc_pending_contact_count);
            PendingContactsHeader p = (PendingContactsHeader) getItem(position);
            tv.setText(p.getPendingCount());
        } else {
            //Find out contact we are displaying at this position
            ContactItem contactItem = (ContactItem) (getModel().getItem(position));
            Contact contact = contactItem.getContact();

            ContactItemView rowView;

            // ListView hands back only rows of the same view type, so a recycled view's class
            // matches this position's status.
            if (convertView != null && convertView instanceof ContactItemView) {
                //For Pending contacts we need to set the button listeners (accept and ignore)
                if(convertView instanceof PendingContactView) {
                    rowView = (PendingContactView) convertView;
                    ((PendingContactView) rowView).initializeButtonListener(shareClickListener, contact);
                } else {
                    rowView = (ContactItemView) convertView;
                    // For accepted and requested rows this does nothing.
                    rowView.updateTags(contact);
                }
            } else {
                rowView = setupViewDataByLayoutType(parent.getContext(), type, contact);
                rowView.contactThumbnail.setBitmapHandler(handler);
                convertView = rowView;
            }

            rowView.setupView(contact);
            rowView.contactThumbnail.setLoadable(getLoadable(contact));

            v = convertView;
        }
        return v;
    }

    /**
     * Must exceed the largest type getItemViewType returns (4), since ListView uses the type as an
     * index into its recycle bins.
     */
    @Override
    public int getViewTypeCount() {
        //Want to be able to return 5 view layouts
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        IContactItem item = (IContactItem) getItem(position);
        int layoutType;

        if(item instanceof ContactItem) {
            Contact contact = ((ContactItem)item).getContact();
            Contact.Status status = contact.getStatusEnum();

            // Pending maps to 0, accepted to 1, requested to 2, and any other status to 3, which
            // gets an accepted-style row.
            switch (status) {
                case pending:
                    layoutType = 0;
                    break;
                case accepted:
                    layoutType = 1;
                    break;
                case requested:
                    layoutType = 2;
                    break;
                default:
                    layoutType = 3;
                    break;
            }
        }
        else {
            //The count item for pending contacts
            layoutType = 4;
        }

        return layoutType;
    }

    /**
     * Returns the sections in the order they were entered (alphabetical)
     */
    @Override
    public Object[] getSections() {
        return sectionsList.toArray();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Returns 0 for an index outside sectionsList or for a letter with no recorded position.
        return (sectionIndex < 0 ||
                sectionIndex >= sectionsList.size() ||
                sectionToItemMap.get(sectionsList.get(sectionIndex)) == null) ? 0
                : sectionToItemMap.get(sectionsList.get(sectionIndex));
    }

    /**
     * Determines which section it needs to be displayed under in listview easily and quickly
     */
    @Override
    public int getSectionForPosition(int position) {
        int result;
        // The pending header always maps to section 0.
        if(getModel().getItem(position) instanceof PendingContactsHeader) {
            result = 0;
        } else {
            ContactItem contactItem = (ContactItem) (getModel().getItem(position));
            Contact contact = contactItem.getContact();
            String name = contact.fullNameWithSuffix();
            if (TextUtils.isEmpty(name)) {
                result = 0;
            } else {
                // The first character is matched case-sensitively, so a name starting with "a" is
                // not found under "A". A letter missing from sectionsList, for example before the
                // first rebuild finishes, gives -1.
                String letter = name.substring(0, 1);
                result = sectionsList.indexOf(letter);
            }
        }

        return result;
    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        super.modelDidFinishLoad(model);
        setupAlphabeticalSections();
    }

    @Override
    public void modelDidChange(IModel model) {
        super.modelDidChange(model);
        setupAlphabeticalSections();
    }

    /**
     * Sets up our alphabetical sections efficiently using async task..
     */
    private void setupAlphabeticalSections() {
        final ContactsModel contactsModel = (ContactsModel) getModel();

        if (getModel() != null) {
            new AsyncTask<Void, Void, Map>() {
                @Override
                protected Map doInBackground(Void... params) {
                    // Retrieve every single Contact/User in the DB.
                    return Contact.getContactsAlphabeticalSections(false);
                }

                protected void onPostExecute(Map result) {
                    // The query result must be a LinkedHashMap for this cast to succeed.
                    sections = (LinkedHashMap<String, Integer>) result;

                    // A null or empty result clears the index, so every section then maps to
                    // position 0.
                    if (sections == null || sections.size() == 0) {
                        sectionsList.clear();
                        sectionToItemMap.clear();
                    } else {
                        sectionsList.clear();
                        sectionToItemMap.clear();
                        int i = 0;
                        // Hardcode section to start from 0, this ensures that the PendingContactHeader
                        // is selected when fast scrolling.
                        sectionToItemMap.put("", 0);

                        // For names Amy, Adam, an empty name, then Bob, this gives sectionsList
                        // [A, B] with A at 0 and B at 3, because the nameless contact still
                        // advances i. The model read here is the one captured when the task was
                        // created.
                        for (ContactItem contactItem : contactsModel.mastercontacts) {
                            Contact c = contactItem.getContact();
                            String name = c.fullNameWithSuffix();
                            if (TextUtils.isEmpty(name)) {
                                i++;
                                continue;
                            }
                            String letter = name.substring(0, 1);
                            if (!sectionsList.contains(letter)) {
                                sectionsList.add(letter);
                                sectionToItemMap.put(letter, i);
                            }
                            // Nameless contacts get no letter but are counted above, since they
                            // take a row too.
                            i++;
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Depending on which type of contact, we give it the appropriate view
     * @param context - context to set the appropriate view
     * @param layoutType
     * @param contact
     */
    private ContactItemView setupViewDataByLayoutType(Context context, int layoutType, Contact contact) {
        ContactItemView rowView;

        // Types 1 and 3 both get AcceptedContactView, and only pending rows get button listeners
        // here.
        switch (layoutType) {
            case 0:
                rowView = new ContactsDataSourceAdapter.PendingContactView(context, handler);
                ((PendingContactView) rowView).initializeButtonListener(shareClickListener, contact);
                break;
            case 1:
                rowView = new ContactsDataSourceAdapter.AcceptedContactView(context, handler);
                break;
            case 2:
                rowView = new ContactsDataSourceAdapter.RequestedContactView(context, handler);
                break;
            default:
                rowView = new ContactsDataSourceAdapter.AcceptedContactView(context, handler);
                break;
        }

        return rowView;
    }
}
