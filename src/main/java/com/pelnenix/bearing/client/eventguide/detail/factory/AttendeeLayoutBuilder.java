/*
 * Builds the attendee detail screen on top of DetailLayoutBuilder. initModelObject resolves the
 * person record, onPostObjectFetch chooses between full and private display, and the overrides
 * fill the card, the description and the contact sections. _dataObject holds either an Attendee
 * found by contact id or, when the contact-sharing handler reports the person as a contact, the
 * Contact with that oid; isContact records which. Full details appear when the viewer is a contact
 * or the person is public; otherwise the description area is hidden and a lock with a private
 * prompt is shown. The map builders return ordered label-to-value maps and add custom fields when
 * the custom_attendee_fields feature is enabled.
 */
package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.ContactablePerson;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.formatter.InformationFormatter;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.SafeLinkMovementMethod;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledTextView;

import java.util.LinkedHashMap;
import java.util.Set;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONArray;

@SuppressWarnings("UnusedDeclaration")
public class AttendeeLayoutBuilder extends DetailLayoutBuilder
{
    private final static String TAG = AttendeeLayoutBuilder.class.getSimpleName();

    /**
     * Set only in initModelObject and read by every builder method; it holds a Contact rather than
     * an Attendee when isContact is true.
     */
    private ContactablePerson _dataObject;
    /**
     * True when the contact-sharing handler lists this oid under attendees as a contact; together
     * with isPublic it decides whether full details are shown.
     */
    private boolean isContact;

    private final ContactSharingHandler _contactSharingHandler = new ContactSharingHandler();

    public AttendeeLayoutBuilder()
    {
    }

    /**
     * Parcelable creator that rebuilds the builder through the Parcel constructor.
     */
    public static final Parcelable.Creator<AttendeeLayoutBuilder> CREATOR = new Parcelable.Creator<AttendeeLayoutBuilder>()
    {
        @Override
        public AttendeeLayoutBuilder createFromParcel(final Parcel in)
        {
            return new AttendeeLayoutBuilder(in);
        }

        @Override
        public AttendeeLayoutBuilder[] newArray(final int size)
        {
            return new AttendeeLayoutBuilder[size];
        }
    };

    /**
     * Only superclass state is read from the parcel; this class sets _dataObject and isContact in
     * initModelObject alone.
     */
    public AttendeeLayoutBuilder(final Parcel in)
    {
        super(in);
    }

    /**
     * Runs after the model object is fetched. For an unconfirmed attendee it may show the
     * not-active dialog and switches to the contact id, then loads one-tap buttons and picks the
     * full or private layout.
     */
    @Override
    protected void onPostObjectFetch(final SyncObject dataObject)
    {
        super.onPostObjectFetch(dataObject);

        if (null != dataObject)
        {
            String oid = dataObject.getOid();

            if (dataObject instanceof Attendee)
            {
                final Attendee attendee = (Attendee) dataObject;
                if (!attendee.isConfirmed())
                {
                    // The flag is stored per selected event, so the dialog appears at most once
                    // per event, not once per attendee.
                    final boolean shownAttendeeNotYetActiveDialog = PreferencesHelper
                            .getBooleanUserOneTimePreferenceForEvent(Event.getSelectedEventOid(),
                                    PreferencesHelper.HAS_SHOWN_ATTENDEE_NOT_YET_ACTIVE);
                    if (!shownAttendeeNotYetActiveDialog)
                    {
                        // The flag is written before the dialog is shown, so a dialog that fails
                        // to appear still counts as shown.
                        PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(Event.getSelectedEventOid(),
                                                                                PreferencesHelper.HAS_SHOWN_ATTENDEE_NOT_YET_ACTIVE,
                                                                                true);
                        showNotYetActiveDialog();
                    }
                }
                // For attendees, one-tap buttons are keyed by the contact id instead of the
                // record's own oid.
                oid = attendee.getContactId();
            }

            loadOneTapButtons(oid);
            final View detailView;
            try
            {
                // If the detail view cannot be obtained, all field loading and privacy toggling
                // below is skipped.
                detailView = getDetailViewSafely();
            }
            catch (final InstantiationException e)
            {
                CCLogger.warn(TAG, "build: failed. e=" + e.getMessage());
                return;
            }
            // A profile that is neither a contact nor public keeps its header, container and
            // description text out of layout; each lookup is null-checked before it is hidden.
            if (isContact || _dataObject.isPublic())
            {
                loadIntroductoryFields();
                loadContactInfo();
                loadAdditionalFields();
                showPrivate(detailView, false);
            } else {
                View header = detailView.findViewById(R.id.cc_event_guide_detail_description_section_header);
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                View view = detailView.findViewById(R.id.cc_event_guide_detail_description_container);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                View description = detailView.findViewById(R.id.cc_event_guide_detail_description);
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
                showPrivate(detailView, true);
            }
        }
    }

    /**
     * Uses string resources from com.pelnenix.bearing.R rather than the app's R, and casts the
     * detail fragment to a support Fragment to reach its FragmentManager; a missing fragment is
     * logged instead of shown.
     */
    private void showNotYetActiveDialog()
    {
        try
        {
            AccessDialog.buildDialog(com.pelnenix.bearing.R.string.attendee_detail_inactive_attendee_modal_header,
                                     com.pelnenix.bearing.R.string.attendee_detail_inactive_attendee_modal_body,
                                     com.pelnenix.bearing.R.string.universal_ok,
                                     null)
                    .show(((Fragment) getDetailFragmentSafely()).getFragmentManager());
        }
        catch (final InstantiationException e)
        {
            CCLogger.error(TAG, "showNotYetActiveDialog",
                           "Unable to show not yet active dialog - detail fragment likely destroyed.", e);
        }
    }

    /**
     * Toggles the private prompt and the lock icon together: true makes both visible, false takes
     * both out of layout with GONE.
     */
    private void showPrivate(View detailView, boolean showPrivate) {
        StyledTextView view = (StyledTextView) detailView.findViewById(R.id.private_prompt);
        view.setVisibility(showPrivate ? View.VISIBLE : View.GONE);

        StyledImageView imageView = (StyledImageView) detailView.findViewById(R.id.lock);
        imageView.setVisibility(showPrivate ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getLayoutID()
    {
        return R.layout.view_detail_attendee;
    }

    @Override
    public SyncObject getModelObject()
    {
        return _dataObject;
    }

    /**
     * Looks up the Attendee whose contact_id equals oid, then, if the sharing handler says this
     * person is a contact, replaces it with the Contact whose oid is that same value. The result
     * is null when the lookup that is used finds nothing.
     */
    @Override
    public SyncObject initModelObject(final String oid)
    {
        _dataObject = SyncObject.findFirstByField(Attendee.class, "contact_id", oid);
        isContact = _contactSharingHandler.isAContact("attendees", oid);
        if (isContact)
        {
            _dataObject = SyncObject.findFirstByOid(Contact.class, oid);
        }

        return _dataObject;
    }

    /**
     * Returns the bio text or an empty string, never null; a missing object and an empty bio both
     * give "".
     */
    @Override
    public String getDetailTextForModelObject()
    {
        String toReturn = "";

        if (_dataObject == null)
        {
            return toReturn;
        }

        final StringBuilder stringBuilder = new StringBuilder();

        if (!TextUtils.isEmpty(_dataObject.getBio()))
        {
            stringBuilder.append(_dataObject.getBio());
        }
        toReturn = stringBuilder.toString();

        return toReturn;
    }

    /**
     * Fills the summary card: title, a subtitle made of job title and organization, icon, notes,
     * sharing button and the not-active status line.
     */
    @Override
    protected void loadCard()
    {
        if (_dataObject != null)
        {
            try
            {
                final TextView cardTitle = (TextView) getDetailViewSafely().findViewById(R.id.list_item_title);
                cardTitle.setText(getCardTitle());

                final TextView cardSubtitle = (TextView) getDetailViewSafely().findViewById(R.id.list_item_subtitle);

                String jobTitle = _dataObject.getJobTitle();
                String organizationName = _dataObject.getOrganizationName();
                if (StringUtility.isNullOrEmpty(jobTitle))
                {
                    jobTitle = "";
                }
                // Joins the two parts with a newline only when both are non-empty: job "Chair"
                // with organization "Board" gives "Chair\nBoard", organization alone gives
                // "Board", and neither hides the subtitle.
                final StringBuilder subTitle = new StringBuilder(jobTitle);
                if (!StringUtility.isNullOrEmpty(organizationName) && subTitle.length() > 0)
                {
                    subTitle.append("\n");
                }
                if (StringUtility.isNullOrEmpty(organizationName))
                {
                    organizationName = "";
                }
                subTitle.append(organizationName);

                if (subTitle.length() > 0)
                {
                    cardSubtitle.setText(subTitle.toString());
                    cardSubtitle.setVisibility(View.VISIBLE);
                }
                else
                {
                    cardSubtitle.setVisibility(View.GONE);
                }
                ILoadable loadable = _dataObject.getIcon();
                loadAssetAnimated(loadable, R.id.list_item_async_image);

                ((ImageButton) getDetailViewSafely().findViewById(R.id.cc_event_compass_list_bookmark)).setVisibility(View.GONE);
                getDetailFragmentSafely().setupNotes();
                getDetailFragmentSafely().setupSharingButton();

                final TextView cardStatus = (TextView) getDetailViewSafely().findViewById(R.id.list_item_status);
                if (showNotYetActive())
                {
                    cardStatus.setText(ApplicationDelegate.getContext().getResources().getString(com.pelnenix.bearing.R.string.attendee_detail_attendee_not_active));
                    cardStatus.setVisibility(View.VISIBLE);
                }
                else
                {
                    cardStatus.setVisibility(View.GONE);
                }
            }
            catch (final InstantiationException e)
            {
                CCLogger.warn(TAG, "loadCard: failed.  e=" + e.getMessage());
            }
        }
    }

    /**
     * True only for an Attendee that is not confirmed; a Contact never shows the not-active
     * status.
     */
    private boolean showNotYetActive()
    {
        return _dataObject instanceof Attendee && !((Attendee) _dataObject).isConfirmed();
    }

    /**
     * Full name with suffix, or null when no data object was found.
     */
    @Override
    public String getCardTitle()
    {
        String toReturn = null;
        if (_dataObject != null)
        {
            toReturn = _dataObject.fullNameWithSuffix();
        }

        return toReturn;
    }

    /**
     * Attendees load no related objects, so this hook does nothing.
     */
    @Override
    protected void loadRelatedObjects()
    {

    }

    /**
     * With custom_attendee_fields on, the description container is rebuilt as a list: the bio text
     * first if present, then one title/value row per custom bio field, with dividers between
     * items. With the feature off, the section header is relabelled as the bio.
     */
    @Override
    protected void loadDescription()
    {
        super.loadDescription();

        try {
            final TextView descriptionHeader = (TextView) getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_description_section_header);
            if (ApplicationSettings.isFeatureEnabled("custom_attendee_fields")) {
                descriptionHeader.setVisibility(View.GONE);

                final ViewGroup container = (ViewGroup) getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_description_container);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container.getLayoutParams();
                // The header is hidden, so the container gets a large top margin to keep the
                // section spacing.
                layoutParams.topMargin = (int) getDetailFragmentSafely().getResources().getDimension(R.dimen.margin_large);
                container.setLayoutParams(layoutParams);

                if (_dataObject != null && getLayoutInflater() != null) {
                    JSONArray jsonArray = _dataObject.getCustomFieldFor("bio");
                    // The container is cleared and rebuilt only when custom bio fields exist; with
                    // none, whatever super.loadDescription placed there stays.
                    if (jsonArray != null && jsonArray.length() != 0) {
                        LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
                        ContactablePerson.addCustomFieldsTo(attributes, jsonArray);

                        Set<String> keys = attributes.keySet();
                        container.removeAllViews();
                        container.setVisibility(View.VISIBLE);

                        // showDivider turns true after the first item, so dividers fall only
                        // between items: bio plus two fields gives bio, divider, field, divider,
                        // field.
                        boolean showDivider = false;

                        boolean bioPresent = !TextUtils.isEmpty(getDetailTextForModelObject());

                        if (bioPresent) {
                            TextView textView = (TextView) getLayoutInflater().inflate(R.layout.cc_event_guide_detail_description_text_view, null);

                            textView.setMovementMethod(new SafeLinkMovementMethod());
                            setDescription(getDetailTextForModelObject(), textView);
                            container.addView(textView);
                            showDivider = true;
                        }

                        for (String key : keys) {
                            if (showDivider) {
                                // Passing container as root attaches the inflated divider to it
                                // directly.
                                getLayoutInflater().inflate(R.layout.element_detail_divider_bar, container);
                            }

                            // attachToRoot is false so the row gets layout params built for the
                            // container but is added explicitly below.
                            ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.list_item_contact_element, container, false);
                            TextView title = (TextView) layout.findViewById(R.id.list_item_title);
                            TextView content = (TextView) layout.findViewById(R.id.list_item_subtitle);

                            title.setText(key);
                            content.setText(attributes.get(key));

                            container.addView(layout);
                            showDivider = true;
                        }
                        // Hides the container when neither a bio nor any custom field row was
                        // added.
                        if (bioPresent == false && showDivider == false) {
                            container.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                descriptionHeader.setText(getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_bio));
            }
        } catch (InstantiationException ie) {
            CCLogger.warn(TAG, "loadDescription", String.format("Unable to load description: %s", ie.getMessage()));
        }
    }

    /**
     * Puts the person's own phone numbers first, then the custom "contact" fields when the feature
     * is on; the LinkedHashMap keeps that insertion order.
     */
    @Override
    protected LinkedHashMap<String, String> buildPhoneNumberMap()
    {
        final LinkedHashMap<String, String> phoneMap = new LinkedHashMap<String, String>();
        extractPhoneNumbers(phoneMap, _dataObject);

        if (_dataObject != null && ApplicationSettings.isFeatureEnabled("custom_attendee_fields")) {
            JSONArray jsonArray = _dataObject.getCustomFieldFor("contact");
            ContactablePerson.addCustomFieldsTo(phoneMap, jsonArray);
        }

        return phoneMap;
    }


    /**
     * Empty when the feature is off or there is no data object; otherwise holds the custom fields
     * of the requested type.
     */
    @Override
    protected LinkedHashMap<String, String> buildCustomFieldsMap(String customFieldType) {
        LinkedHashMap<String, String> webCustomFieldMap = new LinkedHashMap<String, String>();
        if (_dataObject != null && ApplicationSettings.isFeatureEnabled("custom_attendee_fields")) {
            JSONArray jsonArray = _dataObject.getCustomFieldFor(customFieldType);
            ContactablePerson.addCustomFieldsTo(webCustomFieldMap, jsonArray);
        }

        return webCustomFieldMap;
    }

    /**
     * Holds at most one entry, keyed by the localized email label, and is empty when the display
     * email is null or empty.
     */
    @Override
    protected LinkedHashMap<String, String> buildEmailsMap()
    {
        final LinkedHashMap<String, String> emailMap = new LinkedHashMap<String, String>();
        final String email = _dataObject.getDisplayEmail();
        if (!StringUtility.isNullOrEmpty(email))
        {
            try
            {
                emailMap.put(getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_email), _dataObject.getDisplayEmail());

            } catch (InstantiationException e)
            {
                CCLogger.warn(TAG, "buildEmailsMap", String.format("Unable to buildEmailsMap: %s", e.getMessage()));
            }
        }

        return emailMap;
    }

    /**
     * Entries are added in the order website, second website, LinkedIn, Twitter, Facebook, each
     * only when non-empty; if the fragment cannot be reached, the map keeps whatever was added
     * before the failure.
     */
    @Override
    protected LinkedHashMap<String, String> buildSocialMap()
    {
        final LinkedHashMap<String, String> socialMap = new LinkedHashMap<String, String>();

        try
        {
            String website = _dataObject.getWebsite();
            if (!StringUtility.isNullOrEmpty(website))
            {
                socialMap.put(getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_website), _dataObject.getWebsite());
            }

            String website2 = _dataObject.getWebsite2();
            if (!StringUtility.isNullOrEmpty(website2)) {
                String title;
                // The check is for null, not empty: a lone website2 takes the plain website label,
                // but an empty first website still labels it as the second site.
                if (_dataObject.getWebsite() != null) {
                    title = getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_website_two);
                } else {
                    title = getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_website);
                }
                socialMap.put(title, _dataObject.getWebsite2());
            }

            String linkedInUrl = _dataObject.getLinkedinUrl();
            if (!StringUtility.isNullOrEmpty(linkedInUrl))
            {
                socialMap.put(getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_linkedin), _dataObject.getLinkedinUrl());
            }

            String twitterUrl = _dataObject.getTwitterUrl();
            if (!StringUtility.isNullOrEmpty(twitterUrl))
            {
                // The Twitter label is lower-cased, unlike the other labels.
                socialMap.put(getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.universal_twitter).toLowerCase(), _dataObject.getTwitterUrl());
            }

            String facebookUrl = _dataObject.getFacebookUrl();
            if (!StringUtility.isNullOrEmpty(facebookUrl))
            {
                socialMap.put(getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_facebook), _dataObject.getFacebookUrl());
            }
        }
        catch (final InstantiationException e)
        {
            CCLogger.warn(TAG, "buildSocialMap: failed to build map.  e=" + e.getMessage());
        }

        return socialMap;
    }

    /**
     * Puts the formatted postal address under the address label when it is non-empty, followed by
     * custom "address" fields when the feature is on.
     */
    @Override
    protected LinkedHashMap<String, String> getAddressConcatenated()
    {
        final LinkedHashMap<String, String> addressMap = new LinkedHashMap<String, String>();
        final String address = InformationFormatter.formatAddress(_dataObject);
        if(address.length() > 0)
        {
            try
            {
                addressMap.put(getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_address), address);
            }
            catch (final InstantiationException e)
            {
                CCLogger.warn(TAG, "getAddressConcatenated: failed.  e=" + e.getMessage());
            }
        }

        if (_dataObject != null && ApplicationSettings.isFeatureEnabled("custom_attendee_fields")) {
            JSONArray jsonArray = _dataObject.getCustomFieldFor("address");
            ContactablePerson.addCustomFieldsTo(addressMap, jsonArray);
        }

        return addressMap;
    }
}
