/*
 * Gives ImageBinder what to load into the widget with the given id: the icon of a
 * ContactablePerson item, or null for any other item, including null.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.model.ContactablePerson;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Binds a contact row's image view to the contact's avatar.
 */
public class ContactImageBinder extends ImageBinder {

    public ContactImageBinder(int boundWidgetId) {
        super(boundWidgetId);
    }

    @Override
    public ILoadable getLoadable(Object item) {
        return item instanceof ContactablePerson ? ((ContactablePerson) item).getIcon() : null;
    }
}
