package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * A person whose profile can be shown and reached: the columns an attendee and a contact share
 * (names, job, organization, address, web and social links, avatar, bio and custom fields).
 * custom_fields holds a JSON array of {"type", "title", "value"} objects; the type names the part
 * of the profile a field belongs to ("bio", "contact", "address", …).
 */
public abstract class ContactablePerson extends SyncObject {

    private static final String TAG = ContactablePerson.class.getSimpleName();

    public ContactablePerson() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("first_name", String.class);
        toReturn.put("last_name", String.class);
        toReturn.put("suffix", String.class);
        toReturn.put("job_title", String.class);
        toReturn.put("organization_name", String.class);
        toReturn.put("bio", String.class);
        toReturn.put("display_email", String.class);
        toReturn.put("website", String.class);
        toReturn.put("website2", String.class);
        toReturn.put("linkedin_url", String.class);
        toReturn.put("twitter_url", String.class);
        toReturn.put("facebook_url", String.class);
        toReturn.put("avatar_url", String.class);
        toReturn.put("address_line_1", String.class);
        toReturn.put("address_line_2", String.class);
        toReturn.put("city", String.class);
        toReturn.put("state", String.class);
        toReturn.put("postal_code", String.class);
        toReturn.put("country", String.class);
        toReturn.put("is_public", Boolean.class);
        toReturn.put("custom_fields", String.class);
        toReturn.put("custom_fields_search_data", String.class);
        return toReturn;
    }

    public String getFirstName() {
        return getAsString("first_name");
    }

    public void setFirstName(String firstName) {
        put("first_name", firstName);
    }

    public String getLastName() {
        return getAsString("last_name");
    }

    public void setLastName(String lastName) {
        put("last_name", lastName);
    }

    public String getSuffix() {
        return getAsString("suffix");
    }

    public String getJobTitle() {
        return getAsString("job_title");
    }

    public String getOrganizationName() {
        return getAsString("organization_name");
    }

    public String getBio() {
        return getAsString("bio");
    }

    public String getDisplayEmail() {
        return getAsString("display_email");
    }

    public String getWebsite() {
        return getAsString("website");
    }

    public String getWebsite2() {
        return getAsString("website2");
    }

    public String getLinkedinUrl() {
        return getAsString("linkedin_url");
    }

    public String getTwitterUrl() {
        return getAsString("twitter_url");
    }

    public String getFacebookUrl() {
        return getAsString("facebook_url");
    }

    public String getAvatarUrl() {
        return getAsString("avatar_url");
    }

    public String getAddressLine1() {
        return getAsString("address_line_1");
    }

    public String getAddressLine2() {
        return getAsString("address_line_2");
    }

    public String getCity() {
        return getAsString("city");
    }

    public String getState() {
        return getAsString("state");
    }

    public String getPostalCode() {
        return getAsString("postal_code");
    }

    public String getCountry() {
        return getAsString("country");
    }

    /**
     * @return whether the person shows the whole profile to everyone
     */
    public boolean isPublic() {
        // A missing value counts as not public.
        return Boolean.TRUE.equals(getAsBoolean("is_public"));
    }

    /**
     * @return first and last name, separated by a space when both are there ("" when neither is)
     */
    String fullName() {
        // For example "Ada Lovelace"; "Ada" when there is no last name.
        return joinNames(getFirstName(), " ", getLastName());
    }

    /**
     * @return the full name followed by ", suffix" when there is a suffix ("Ada Lovelace, PhD")
     */
    public String fullNameWithSuffix() {
        String suffix = getSuffix();
        return TextUtils.isEmpty(suffix) ? fullName() : fullName() + ", " + suffix;
    }

    /**
     * An empty string counts as missing like null, so no separator is left dangling: ("Ada", ", ",
     * "") gives "Ada". A name of only spaces is not empty and is kept.
     */
    static String joinNames(String first, String separator, String second) {
        boolean hasFirst = !TextUtils.isEmpty(first);
        boolean hasSecond = !TextUtils.isEmpty(second);
        if (hasFirst && hasSecond) {
            return first + separator + second;
        }
        return hasFirst ? first : (hasSecond ? second : "");
    }

    /**
     * @return the avatar to show, or null when the person has no avatar URL
     */
    public ILoadable getIcon() {
        String url = getAvatarUrl();
        // An empty URL gives null as well.
        return TextUtils.isEmpty(url) ? null : new AvatarLoadable(url);
    }

    /**
     * @return the custom fields of the given type, in their stored order (an empty array when there
     * are none), or null when the stored fields cannot be read
     */
    public JSONArray getCustomFieldFor(String type) {
        // A new array on each call; the stored text is parsed anew, so changing the result does
        // not change the stored fields.
        JSONArray fields = new JSONArray();
        String stored = getAsString("custom_fields");
        if (TextUtils.isEmpty(stored)) {
            return fields;
        }
        try {
            JSONArray all = new JSONArray(stored);
            for (int i = 0; i < all.length(); i++) {
                // Entries that are not objects are skipped.
                JSONObject field = all.optJSONObject(i);
                // type must not be null; it is matched exactly, case included.
                if (field != null && type.equals(field.optString("type"))) {
                    fields.put(field);
                }
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "getCustomFieldFor", "custom fields of " + getOid() + " are no JSON array", e);
            // Null, not an empty array, so callers can tell unreadable fields from having none.
            return null;
        }
        return fields;
    }

    /**
     * Adds title → value of each custom field that has both. A null array adds nothing.
     */
    public static void addCustomFieldsTo(LinkedHashMap<String, String> map, JSONArray customFields) {
        if (customFields == null) {
            return;
        }
        for (int i = 0; i < customFields.length(); i++) {
            JSONObject field = customFields.optJSONObject(i);
            if (field == null) {
                continue;
            }
            // optString gives "" for a missing key, so a field without title or value is skipped.
            String title = field.optString("title");
            String value = field.optString("value");
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(value)) {
                // A later field with the same title replaces the value but keeps the first one's
                // place in the map.
                map.put(title, value);
            }
        }
    }

    /**
     * The avatar image, downloaded from its URL; equal to another avatar of the same URL.
     */
    static final class AvatarLoadable implements ILoadable {

        private final String url;
        /**
         * Not tintable until a color is set; from then on it stays tintable.
         */
        private boolean tintable = false;
        private int tintColor;

        AvatarLoadable(String url) {
            this.url = url;
        }

        @Override
        public String getAssetUrl() {
            return url;
        }

        @Override
        public int getResourceId() {
            // 0 names no Android resource; the image comes only from the URL.
            return 0;
        }

        @Override
        public boolean isTintable() {
            return tintable;
        }

        @Override
        public int getThemedTintColor() {
            return tintColor;
        }

        @Override
        public void setThemedTintColor(int color) {
            tintColor = color;
            tintable = true;
        }

        @Override
        public boolean equals(Object o) {
            // The tint is ignored: two avatars of the same URL are equal whatever their colors.
            return o instanceof AvatarLoadable && TextUtils.equals(((AvatarLoadable) o).url, url);
        }

        @Override
        public int hashCode() {
            // Matches equals: a null URL hashes to 0, and two null URLs are equal.
            return url == null ? 0 : url.hashCode();
        }
    }
}
