package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.os.AsyncTaskCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.detail.OnBuildCallback;
import com.pelnenix.bearing.client.eventguide.detail.util.ContentFiller;
import com.pelnenix.bearing.client.model.ContactablePerson;
import com.pelnenix.bearing.client.model.SocialConnection;
import com.pelnenix.bearing.client.model.SocialNetwork;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.socialsharing.OneTapHubHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.SafeLinkMovementMethod;
import com.pelnenix.util.TextViewUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.LoadableImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.appr0Xok3vFUX.R;

/**
 * Builds the content of a detail screen for one record: inflates the builder's layout into the
 * host's container, loads the record by oid and fills the card, the description, related records
 * and the key/value sections (contact info and custom fields). The host screen is reached through
 * {@link OnBuildCallback}. Only the oid survives parcelling; views and host are bound by
 * {@link #build}.
 */
public abstract class DetailLayoutBuilder implements Parcelable {
    /**
     * Subclasses declare their own TAG, so log lines name the concrete builder.
     */
    private static final String TAG = DetailLayoutBuilder.class.getSimpleName();

    private String oid;
    private OnBuildCallback callback;
    private View detailView;
    private LayoutInflater layoutInflater;
    /** Whether a row is already in the fields section, so the next row gets a divider. */
    private boolean fieldsShown;

    public DetailLayoutBuilder() {
    }

    public DetailLayoutBuilder(Parcel in) {
        // Reads only the oid, matching writeToParcel; the host, views and inflater stay null until
        // build binds them again.
        oid = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the oid is parcelled. A restored builder has no view or host, so it must go through
        // build before anything else.
        dest.writeString(oid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Inflates the layout into the container, loads the record with the oid and fills the screen.
     *
     * @return the detail view (already added to the container)
     */
    public View build(OnBuildCallback host, LayoutInflater inflater, ViewGroup container, String recordOid) {
        callback = host;
        layoutInflater = inflater;
        oid = recordOid;
        // Reset on every build so a rebuilt screen does not start its first field row with a
        // divider.
        fieldsShown = false;
        // The layout is inflated with attachToRoot false so the layout's own root is returned and
        // kept, then added to the container by hand.
        detailView = inflater.inflate(getLayoutID(), container, false);
        container.addView(detailView);
        // The view is already in the container, so a missing record leaves an empty layout on
        // screen with no title bar or host buttons set.
        SyncObject model = initModelObject(recordOid);
        if (model == null) {
            CCLogger.warn(TAG, "build", "no record for oid " + recordOid);
            return detailView;
        }
        // The order matters: onPostObjectFetch runs last, so the title bar only gets getCardTitle
        // after the model is loaded.
        loadCard();
        loadDescription();
        loadRelatedObjects();
        onPostObjectFetch(model);
        return detailView;
    }

    public String getOid() {
        return oid;
    }

    View getDetailViewSafely() throws InstantiationException {
        // Every loader checks this first, so calling one before build only logs a warning.
        if (detailView == null) {
            throw new InstantiationException("the detail view is not built");
        }
        return detailView;
    }

    /**
     * @throws InstantiationException when there is no host, or the host fragment is no longer
     *                                added to its activity
     */
    OnBuildCallback getDetailFragmentSafely() throws InstantiationException {
        // A host fragment that has been detached counts as gone. This way late async results stop
        // instead of touching a dead screen.
        if (callback == null || (callback instanceof Fragment && !((Fragment) callback).isAdded())) {
            throw new InstantiationException("the detail fragment is gone");
        }
        return callback;
    }

    LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    public abstract int getLayoutID();

    public abstract SyncObject getModelObject();

    public abstract SyncObject initModelObject(String oid);

    /** @return the description text of the record ("" when it has none) */
    public abstract String getDetailTextForModelObject();

    /** @return the record's title, shown on the card and in the title bar */
    public abstract String getCardTitle();

    /** Loads the records shown with this one (e.g. subsessions). */
    protected abstract void loadRelatedObjects();

    /**
     * Sets the card's title; builders add their own card rows.
     */
    protected void loadCard() {
        try {
            TextView title = (TextView) getDetailViewSafely().findViewById(R.id.list_item_title);
            if (title != null) {
                title.setText(getCardTitle());
            }
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadCard", e.getMessage());
        }
    }

    /**
     * Shows the description text, or hides the description section when there is none.
     */
    protected void loadDescription() {
        try {
            View detail = getDetailViewSafely();
            String text = getDetailTextForModelObject();
            // isEmpty treats null and "" alike, so either one hides the whole description section.
            boolean hasText = !TextUtils.isEmpty(text);
            View header = detail.findViewById(R.id.cc_event_guide_detail_description_section_header);
            View container = detail.findViewById(R.id.cc_event_guide_detail_description_container);
            TextView description = (TextView) detail.findViewById(R.id.cc_event_guide_detail_description);
            if (header != null) {
                header.setVisibility(hasText ? View.VISIBLE : View.GONE);
            }
            if (container != null) {
                container.setVisibility(hasText ? View.VISIBLE : View.GONE);
            }
            if (description != null && hasText) {
                // The movement method is set before the text, so links in the description can be
                // tapped.
                description.setMovementMethod(new SafeLinkMovementMethod());
                setDescription(text, description);
            }
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadDescription", e.getMessage());
        }
    }

    /**
     * Shows the (possibly HTML) text in the view; its links open through the app's navigation.
     */
    void setDescription(String text, TextView textView) {
        // A null text shows as an empty view instead of failing in Html.fromHtml.
        textView.setText(Html.fromHtml(text == null ? "" : text, Html.FROM_HTML_MODE_LEGACY));
        TextViewUtility.setNavigatorForLinks(textView, textView.getContext(), TrackedParameterContext.ACTION_CONTEXT_DETAIL);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the title bar and the host's buttons once the record is loaded.
     */
    protected void onPostObjectFetch(SyncObject dataObject) {
        try {
            OnBuildCallback host = getDetailFragmentSafely();
            host.initTitleBar(getCardTitle());
            host.setupSchedulableButton();
            host.setupBookmarks();
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "onPostObjectFetch", e.getMessage());
        }
    }

    /**
     * Fetches the contact's social connections from the hub off the main thread (the cached ones
     * when the hub cannot be asked), then adds a one-tap button for each.
     */
    void loadOneTapButtons(final String contactOid) {
        try {
            final View buttons = getDetailViewSafely().findViewById(R.id.detail_one_tap_buttons);
            if (buttons == null || TextUtils.isEmpty(contactOid)) {
                return;
            }
            // executeParallel keeps this fetch from queuing behind other AsyncTasks on the serial
            // executor.
            AsyncTaskCompat.executeParallel(new AsyncTask<Void, Void, List<SocialConnection>>() {
                @Override
                protected List<SocialConnection> doInBackground(Void... params) {
                    Map<SocialNetwork, SocialConnection> fetched = new OneTapHubHandler().getSocialConnections(contactOid);
                    // A null result means the hub could not be asked. The buttons then come from
                    // the stored connections for this contact.
                    if (fetched == null) {
                        return SyncObject.findByCriteria(SocialConnection.class,
                                "contact_oid = ?", new String[]{contactOid}, null);
                    }
                    List<SocialConnection> connections = new ArrayList<SocialConnection>();
                    // Walking SocialNetwork.values() orders the buttons by the enum's declaration
                    // order, whatever the map's order. Networks the hub did not return are
                    // skipped.
                    for (SocialNetwork network : SocialNetwork.values()) {
                        if (fetched.containsKey(network)) {
                            connections.add(fetched.get(network));
                        }
                    }
                    return connections;
                }

                @Override
                protected void onPostExecute(List<SocialConnection> connections) {
                    try {
                        // The host is checked again for each button, so if the screen goes away
                        // mid-loop the remaining buttons are dropped.
                        for (SocialConnection connection : connections) {
                            getDetailFragmentSafely().initOneTapButton(connection, buttons);
                        }
                    } catch (InstantiationException e) {
                        CCLogger.warn(TAG, "loadOneTapButtons", e.getMessage());
                    }
                }
            });
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadOneTapButtons", e.getMessage());
        }
    }

    /** Shows the custom fields of type "introductory". */
    void loadIntroductoryFields() {
        showFields(buildCustomFieldsMap("introductory"), -1);
    }

    /** Shows phone numbers, email, web/social links and the address. */
    void loadContactInfo() {
        // The sections appear in this order. Each one linkifies only its own kind of value.
        showFields(buildPhoneNumberMap(), Linkify.PHONE_NUMBERS);
        showFields(buildEmailsMap(), Linkify.EMAIL_ADDRESSES);
        showFields(buildSocialMap(), Linkify.WEB_URLS);
        showFields(getAddressConcatenated(), -1);
    }

    /** Shows the custom fields of type "additional". */
    void loadAdditionalFields() {
        showFields(buildCustomFieldsMap("additional"), -1);
    }

    private void showFields(LinkedHashMap<String, String> fields, int linkMask) {
        try {
            ViewGroup section = (ViewGroup) getDetailViewSafely().findViewById(R.id.detail_fields);
            // A missing section or an empty map leaves the section's visibility unchanged, so a
            // builder with no fields never shows it.
            if (section == null || fields == null || fields.isEmpty()) {
                return;
            }
            // The returned flag goes into the next call, so all sections of one build share a
            // single divider state.
            fieldsShown = new ContentFiller(section.getContext()).populateKeyValueSection(fields, section, linkMask, fieldsShown);
            section.setVisibility(View.VISIBLE);
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "showFields", e.getMessage());
        }
    }

    /**
     * Shows the loadable in the image view with the id, fading it in.
     */
    void loadAssetAnimated(ILoadable loadable, int viewId) {
        try {
            View view = getDetailViewSafely().findViewById(viewId);
            if (!(view instanceof LoadableImageView)) {
                return;
            }
            LoadableImageView imageView = (LoadableImageView) view;
            imageView.setBitmapHandler(getDetailFragmentSafely().getBitmapHandler());
            // The image starts transparent and fades to opaque over 300 ms as it loads.
            imageView.setAlpha(0f);
            imageView.load(loadable);
            imageView.animate().alpha(1f).setDuration(300).start();
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadAssetAnimated", e.getMessage());
        }
    }

    /**
     * The defaults are empty maps, which showFields skips; builders override the ones they fill.
     */
    protected LinkedHashMap<String, String> buildPhoneNumberMap() {
        return new LinkedHashMap<String, String>();
    }

    protected LinkedHashMap<String, String> buildCustomFieldsMap(String customFieldType) {
        return new LinkedHashMap<String, String>();
    }

    protected LinkedHashMap<String, String> buildEmailsMap() {
        return new LinkedHashMap<String, String>();
    }

    protected LinkedHashMap<String, String> buildSocialMap() {
        return new LinkedHashMap<String, String>();
    }

    protected LinkedHashMap<String, String> getAddressConcatenated() {
        return new LinkedHashMap<String, String>();
    }

    /**
     * Adds the person's phone numbers (custom fields of type "phone") as label → number.
     */
    void extractPhoneNumbers(LinkedHashMap<String, String> map, ContactablePerson person) {
        // A null person adds nothing, and the map is left as it was.
        if (person != null) {
            ContactablePerson.addCustomFieldsTo(map, person.getCustomFieldFor("phone"));
        }
    }
}
