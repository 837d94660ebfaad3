package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A person on the event's attendee list. contact_id is the oid the person's profile, notes and
 * contact record go by; ident is the user identity (the organizer of schedule items, the signed-in
 * user's ident); messaging_id names the person in messaging channels. The list shows the rows
 * that are visible_on_attendee_list, sorted and named as the event's settings say
 * ({@link AttendeeSortOrder}, {@link AttendeeDisplayOrder}).
 */
@DatabaseTable(tableName = "attendees")
public class Attendee extends ContactablePerson {

    /**
     * The columns the attendee list reads: all attendee columns but the visibility flag, which
     * the list only filters by.
     */
    public static final String[] COLUMNS;

    static {
        // Taken from a new Attendee's property list, so a column added in propertyNamesAndTypes
        // joins COLUMNS without change here.
        List<String> columns = new ArrayList<String>(new Attendee().propertyNames());
        // If the flag's column is renamed above, this remove finds nothing and the flag stays in
        // COLUMNS.
        columns.remove("visible_on_attendee_list");
        COLUMNS = columns.toArray(new String[columns.size()]);
    }

    public Attendee() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("contact_id", String.class);
        toReturn.put("ident", String.class);
        toReturn.put("messaging_id", String.class);
        toReturn.put("sort_index", String.class);
        toReturn.put("visible_on_attendee_list", Boolean.class);
        toReturn.put("is_confirmed", Boolean.class);
        toReturn.put("is_linkedin_connection", Boolean.class);
        return toReturn;
    }

    public String getContactId() {
        return getAsString("contact_id");
    }

    public String getIdent() {
        return getAsString("ident");
    }

    public String getMessagingId() {
        return getAsString("messaging_id");
    }

    /**
     * @return whether the person has activated their attendee profile
     */
    public boolean isConfirmed() {
        // A missing value counts as not confirmed.
        return Boolean.TRUE.equals(getAsBoolean("is_confirmed"));
    }

    /**
     * @return whether the person is connected with the signed-in user on LinkedIn
     */
    public boolean isLinkedInConnection() {
        return Boolean.TRUE.equals(getAsBoolean("is_linkedin_connection"));
    }

    /**
     * @return the name as the display order puts it: "First Last" or "Last, First" (one name alone
     * when the other is missing, "" when both are), without the suffix
     */
    public String getOrderedDisplayName(AttendeeDisplayOrder displayOrder) {
        if (displayOrder == AttendeeDisplayOrder.LAST_FIRST) {
            // For example "Lovelace, Ada"; "Ada" alone when there is no last name.
            return joinNames(getLastName(), ", ", getFirstName());
        }
        // For example "Ada Lovelace".
        return fullName();
    }

    /**
     * The order of the attendee list, named by the event setting attendee_sort_order ("fname",
     * "lname", "state" or "company"; last name when unset or unknown). Each gives the attendee
     * columns to sort by, most significant first.
     */
    public enum AttendeeSortOrder {
        /**
         * Each name must be an attendee column: "state" is the address state and
         * "organization_name" the organization of ContactablePerson.
         */
        FNAME("first_name", "last_name", "suffix"),
        LNAME("last_name", "first_name", "suffix"),
        STATE("state", "last_name", "first_name"),
        COMPANY("organization_name", "last_name", "first_name");

        /**
         * Null until the first get(), so hasChangedSinceLastRequest() is true until then. Read and
         * written only under the class lock of the two synchronized methods.
         */
        private static AttendeeSortOrder lastRequested;

        private final String primarySort;
        private final String secondarySort;
        private final String tertiarySort;

        AttendeeSortOrder(String primarySort, String secondarySort, String tertiarySort) {
            this.primarySort = primarySort;
            this.secondarySort = secondarySort;
            this.tertiarySort = tertiarySort;
        }

        private static AttendeeSortOrder fromSetting() {
            String value = EventSetting.settingValueForName("attendee_sort_order");
            if (!TextUtils.isEmpty(value)) {
                for (AttendeeSortOrder order : values()) {
                    // Matched with the constant's name, trimmed and in any case, so " lname "
                    // gives LNAME.
                    if (order.name().equalsIgnoreCase(value.trim())) {
                        return order;
                    }
                }
            }
            return LNAME;
        }

        /**
         * @return the sort order the event's setting names now; remembered as the last request
         */
        public static synchronized AttendeeSortOrder get() {
            // Reads the setting on every call rather than keeping it.
            lastRequested = fromSetting();
            return lastRequested;
        }

        /**
         * @return whether the setting names another order than the last {@link #get()} gave (true
         * before the first request)
         */
        public static synchronized boolean hasChangedSinceLastRequest() {
            return fromSetting() != lastRequested;
        }

        public String getPrimarySort() {
            return primarySort;
        }

        public String getSecondarySort() {
            return secondarySort;
        }

        public String getTertiarySort() {
            return tertiarySort;
        }
    }

    /**
     * How attendee names are written in the list: last name first when the list is sorted by last
     * name, so that the section letters follow the order, and first name first otherwise.
     */
    public enum AttendeeDisplayOrder {
        FIRST_LAST,
        LAST_FIRST;

        public static AttendeeDisplayOrder get() {
            // Reads the setting without touching lastRequested, so it does not reset
            // hasChangedSinceLastRequest().
            return AttendeeSortOrder.fromSetting() == AttendeeSortOrder.LNAME ? LAST_FIRST : FIRST_LAST;
        }
    }
}
