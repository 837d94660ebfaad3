package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcel;

/**
 * The contacts-list row above the contacts that shows how many contact requests are pending and
 * leads to them.
 */
public class PendingContactsHeader implements IContactItem {

    /**
     * Kept as the text to display, not as a number, so the header shows it exactly as given and
     * parcels it as one string.
     */
    private final String pendingCount;

    /**
     * @param pendingCount the count as it is shown
     */
    public PendingContactsHeader(String pendingCount) {
        this.pendingCount = pendingCount;
    }

    public String getPendingCount() {
        return pendingCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The only field. createFromParcel reads it back with one readString, so any new field
        // must be written and read in the same order in both places.
        dest.writeString(pendingCount);
    }

    public static final Creator<PendingContactsHeader> CREATOR = new Creator<PendingContactsHeader>() {
        @Override
        public PendingContactsHeader createFromParcel(Parcel in) {
            return new PendingContactsHeader(in.readString());
        }

        @Override
        public PendingContactsHeader[] newArray(int size) {
            return new PendingContactsHeader[size];
        }
    };
}
