package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcelable;

/**
 * A row of the contacts list: a contact ({@link ContactItem}) or the pending-requests header
 * ({@link PendingContactsHeader}). Rows are kept when the list model is parceled.
 */
public interface IContactItem extends Parcelable {
}
