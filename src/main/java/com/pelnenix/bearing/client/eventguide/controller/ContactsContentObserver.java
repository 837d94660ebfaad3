package com.pelnenix.bearing.client.eventguide.controller;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.pelnenix.bearing.client.eventguide.contacts.ContactsModel;

/**
 * Reloads the contacts list, on the main thread, when the stored contacts change.
 */
class ContactsContentObserver extends ContentObserver {

    private final ContactsModel model;

    ContactsContentObserver(ContactsModel model) {
        // A main-looper handler means onChange runs on the UI thread, whichever thread wrote the
        // contacts.
        super(new Handler(Looper.getMainLooper()));
        this.model = model;
    }

    @Override
    public void onChange(boolean selfChange) {
        // With a null model the observer does nothing, instead of failing on every change.
        if (model != null) {
            model.loadWithMore(false);
        }
    }
}
