package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcelable;

import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A person in the signed-in user's contacts. Its oid is the contact id of the attendee it stands
 * for. status tells where a contact request stands ({@link Status}); source is "scan" for a
 * contact taken by scanning a badge; shared_or_received is set for a contact exchanged without a
 * request. A contact without status counts as confirmed.
 */
@DatabaseTable(tableName = "contacts")
public class Contact extends ContactablePerson implements Parcelable {

    /**
     * Where a contact request stands; the constant's name is the stored value.
     */
    public enum Status {
        pending,
        accepted,
        declined,
        ignored,
        requested
    }

    public Contact() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("display_name", String.class);
        toReturn.put("status", String.class);
        toReturn.put("source", String.class);
        toReturn.put("shared_or_received", String.class);
        return toReturn;
    }

    public static Contact getContact(String oid) {
        return findFirstByOid(Contact.class, oid);
    }

    /**
     * @return the stored status; accepted when there is none (a scanned or exchanged contact) or
     * it is not one of {@link Status}
     */
    public Status getStatusEnum() {
        String status = getAsString("status");
        if (status != null) {
            for (Status value : Status.values()) {
                // Case-sensitive: "Pending" matches nothing and gives accepted.
                if (value.name().equals(status)) {
                    return value;
                }
            }
        }
        return Status.accepted;
    }

    /**
     * Counts the contacts by the first letter of their full name, in letter order: the pending
     * contacts, or else all contacts that are neither pending nor ignored.
     *
     * @return letter → number of contacts, or null when there are no such contacts
     */
    public static Map<String, Integer> getContactsAlphabeticalSections(boolean pendingOnly) {
        String where = pendingOnly
                ? "status = ?"
                : "(status != ? AND status != ?) OR status IS NULL";
        String[] args = pendingOnly
                ? new String[]{Status.pending.toString()}
                : new String[]{Status.pending.toString(), Status.ignored.toString()};
        // The name is trimmed before its first character is taken, so a contact with only a last
        // name is filed under that name's letter. Letters are not case-folded: "a" and "A" are
        // separate sections, ordered by SQLite's default binary collation, uppercase first.
        String sql = "SELECT substr(trim(coalesce(first_name, '') || ' ' || coalesce(last_name, '')), 1, 1) AS letter,"
                + " count(*) AS letter_count FROM contacts WHERE " + where + " GROUP BY 1 ORDER BY 1";

        List<ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(sql, args);
        if (rows.isEmpty()) {
            return null;
        }
        // Keeps the letter order of the query.
        LinkedHashMap<String, Integer> sections = new LinkedHashMap<String, Integer>();
        for (ContentValues row : rows) {
            sections.put(row.getAsString("letter"), row.getAsInteger("letter_count"));
        }
        return sections;
    }

    public static final Parcelable.Creator<Contact> CREATOR = creator(Contact.class);
}
