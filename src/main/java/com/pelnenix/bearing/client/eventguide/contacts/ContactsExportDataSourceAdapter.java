/*
 * Feeds a contact export list in which every row uses the same export layout. getView follows the
 * view holder pattern: a new row is inflated once, its child views are kept in an
 * AcceptedContactView holder stored in the row's tag, and recycled rows reuse that holder for
 * another contact. The fast-scroll index is rebuilt after each model load, failed load or change.
 * It records each first letter and where it starts in the model's mastercontacts.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.RoundedLoadableImageView;
import com.pelnenix.view.StyledTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import mobile.appr0Xok3vFUX.R;

public class ContactsExportDataSourceAdapter extends ADataSourceAdapter implements SectionIndexer {

    public static final String TAG = ContactsExportDataSourceAdapter.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;

    /**
     * Allows layout items to be in correct positions...
     */
    HashMap<String, Integer> sectionToItemMap = new HashMap<String, Integer>();
    /**
     * sectionsList holds first letters in the order first seen in mastercontacts. sectionToItemMap
     * gives each letter's first index there.
     */
    ArrayList<String> sectionsList = new ArrayList<String>();
    /**
     * Last background query result; in this class it is only checked for being empty.
     */
    LinkedHashMap<String, Integer> sections;

    ImageBinder imageBinder;
    /**
     * Given to the holders of newly inflated rows; it stays null until setHandler is called.
     */
    private ILoadableHandler handler;

    private LayoutInflater mInflater;

    public ContactsExportDataSourceAdapter(Context context, ImageBinder binder) {
        super();
        this.imageBinder = binder;
        // With no model set yet this does nothing, and mInflater, assigned after it, is not needed
        // by it.
        setupAlphabeticalSections();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns null for a null contact or one without an avatar URL.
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

        ContactItem contactItem = (ContactItem) (getModel().getItem(position));
        Contact contact = contactItem.getContact();
        AcceptedContactView viewHolder;

        if (convertView == null) {
            // The layout is inflated with attachToRoot false, so the ListView adds the row itself.
            convertView = createViewFromResource(convertView, parent, AcceptedContactView.LAYOUT_RESOURCE_ID);
            viewHolder = new AcceptedContactView(convertView, handler);
            viewHolder.contactThumbnail.setBitmapHandler(handler);

            // The holder travels with the row in its tag, so a recycled row's children are not
            // looked up again.
            convertView.setTag(viewHolder);
        } else {
            // Every recycled row must come from this adapter and carry an AcceptedContactView tag.
            viewHolder = (AcceptedContactView) (convertView.getTag());
        }

        viewHolder.setupView(contact);
        viewHolder.contactThumbnail.setLoadable(getLoadable(contact));

        return convertView;
    }

    private View createViewFromResource(View convertView, ViewGroup parent, int layout) {
        View v;
        // getView calls this only with a null convertView, so this path always inflates.
        if (convertView == null) {
            v = mInflater.inflate(layout, parent, false);
        } else {
            v = convertView;
        }
        return v;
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
        // Indexes outside sectionsList give position 0.
        return (sectionIndex < 0 || sectionIndex >= sectionsList.size()) ? 0 : sectionToItemMap.get(sectionsList.get(sectionIndex));
    }

    /**
     * Determines which section it needs to be displayed under in listview easily and quickly
     */
    @Override
    public int getSectionForPosition(int position) {
        int result;

        ContactItem contactItem = (ContactItem) (getModel().getItem(position));
        Contact contact = contactItem.getContact();
        String name = contact.fullNameWithSuffix();
        if (TextUtils.isEmpty(name)) {
            result = 0;
        } else {
            String letter = name.substring(0, 1);
            // The first character is matched case-sensitively. A letter not yet in sectionsList,
            // for example before the first rebuild finishes, gives -1.
            result = sectionsList.indexOf(letter);
        }

        return result;
    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        super.modelDidFinishLoad(model);
        setupAlphabeticalSections();
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String errorMessage) {
        super.modelDidFailLoadWithError(model, errorMessage);
        // The index is rebuilt after a failed load too, so it matches whatever the model holds at
        // that point.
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
        if (getModel() != null) {
            // The model is passed to the task, but doInBackground does not use it. onPostExecute
            // reads getModel() again when it runs.
            new AsyncTask<ContactsModel, Void, Map>() {
                @Override
                protected Map doInBackground(ContactsModel... params) {
                    // Retrieve every single Contact/User in the DB.
                    return Contact.getContactsAlphabeticalSections(false);
                }

                protected void onPostExecute(Map result) {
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
                        // Hardcode section to start from 0
                        sectionToItemMap.put("", 0);
                        ContactsModel contactsModel = (ContactsModel) getModel();
                        // For Amy, Adam, a nameless contact, then Bob, this gives sectionsList [A,
                        // B] with A at 0 and B at 3.
                        for (ContactItem contactItem : contactsModel.mastercontacts) {
                            Contact c = contactItem.getContact();
                            String name = c.fullNameWithSuffix();
                            if (TextUtils.isEmpty(name)) {
                                i++;
                                continue;
                            }
                            String letter = name.substring(0, 1);
                            // The first contact with each letter sets that letter's position;
                            // nameless contacts have no letter but still take a row.
                            if (!sectionsList.contains(letter)) {
                                sectionsList.add(letter);
                                sectionToItemMap.put(letter, i);
                            }
                            i++;
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (ContactsModel) getModel());
        }
    }

    /**
     * A plain holder object, not a View. It wraps the inflated row given as container and caches
     * that row's child views.
     */
    public static class AcceptedContactView {

        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_contact_export_contact;

        /**
         * View items that need to be initialized
         */
        public StyledTextView contactName;
        public StyledTextView organization;
        public StyledTextView jobTitle;
        public RoundedLoadableImageView contactThumbnail;

        //The View that holds all of the children(contact name, job title, etc. etc.)
        private View container;

        /**
         * The child lookups need the finished row, so the view passed in must already be inflated
         * from the export layout.
         */
        public AcceptedContactView(View view, ILoadableHandler handler) {
            this.container = view;
            initializeViewItems(handler);
        }

        public void setupView(Contact contact) {
            this.contactName.setText(contact.fullNameWithSuffix());

            // Visibility is set in both branches because holders are reused across contacts.
            if (TextUtils.isEmpty(contact.getJobTitle())) {
                this.jobTitle.setVisibility(View.GONE);
            } else {
                this.jobTitle.setVisibility(View.VISIBLE);
                this.jobTitle.setText(contact.getJobTitle());
            }

            if (TextUtils.isEmpty(contact.getOrganizationName())) {
                this.organization.setVisibility(View.GONE);
            } else {
                this.organization.setVisibility(View.VISIBLE);
                this.organization.setText(contact.getOrganizationName());
            }
        }

        /**
         * Finds the child views and sets the thumbnail's bitmap handler.
         */
        void initializeViewItems(ILoadableHandler handler) {
            this.contactThumbnail = (RoundedLoadableImageView) container.findViewById(R.id.list_item_async_image);
            this.contactThumbnail.setBitmapHandler(handler);

            this.contactName = (StyledTextView) container.findViewById(R.id.cc_my_contact_contact_name);
            this.organization = (StyledTextView) container.findViewById(R.id.cc_my_contact_organization);
            this.jobTitle = (StyledTextView) container.findViewById(R.id.cc_my_contact_title);
        }
    }
}
