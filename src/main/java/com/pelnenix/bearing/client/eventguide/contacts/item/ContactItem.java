/*
 * Wraps one Contact as a contacts-list row that can travel in a Parcel. writeToParcel nests the
 * contact as a Parcelable, and CREATOR reads it back to build a new row around the restored
 * contact.
 */
package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcel;

import com.pelnenix.bearing.client.model.Contact;

/**
 * A contacts-list row showing one contact.
 */
public class ContactItem implements IContactItem {

    private final Contact contact;

    public ContactItem(Contact contact) {
        this.contact = contact;
    }

    public Contact getContact() {
        return contact;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(contact, flags);
    }

    public static final Creator<ContactItem> CREATOR = new Creator<ContactItem>() {
        @Override
        public ContactItem createFromParcel(Parcel in) {
            // Contact's class loader is passed so the nested Parcelable's class can be resolved
            // while unparceling.
            return new ContactItem((Contact) in.readParcelable(Contact.class.getClassLoader()));
        }

        @Override
        public ContactItem[] newArray(int size) {
            return new ContactItem[size];
        }
    };
}
