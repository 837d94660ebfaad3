/*
 * Deletes a queue of selected notes in two steps. Each CompassItem is first stored with status
 * "deleted", then one hub delete request is sent per item. The local record is removed only when
 * its request finishes without a hub error; on an error the item stays marked deleted and the
 * failure is logged. The selection callback is told once, right after all requests are sent, not
 * when they finish. The Parcel constructor and CREATOR let the handler be restored from a Parcel.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Parcel;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.client.socialsharing.NotesSharingHubHandler;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import java.util.Collection;

/**
 * Deletes the selected notes: each is marked deleted at once (the lists leave it out), the hub is
 * told, and the row is removed once the hub has deleted it. The callback then reloads its list.
 */
public class CompassItemListItemDeletionHandler extends ListItemSelectionHandler<CompassItem> {

    private static final String TAG = CompassItemListItemDeletionHandler.class.getSimpleName();

    public CompassItemListItemDeletionHandler() {
        super();
    }

    public CompassItemListItemDeletionHandler(Parcel source) {
        super(source);
    }

    @Override
    public void onDeleteQueue(Collection<CompassItem> deleteQueue) {
        NotesSharingHubHandler hubHandler = new NotesSharingHubHandler();
        for (final CompassItem item : deleteQueue) {
            // The deleted status is saved before the request starts, so the item is already marked
            // while the hub answer is pending.
            item.put("status", CompassItem.Status.deleted.name());
            item.save();
            hubHandler.deleteItem(item, new HttpClientResultCallback() {
                @Override
                public void didStartRequest() {
                }

                @Override
                public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                    // Runs for any status code that reaches didFinishRequest; only the error path
                    // keeps the record.
                    item.delete();
                }

                @Override
                public void didFinishWithError(HubError hubError) {
                    CCLogger.warn(TAG, "onDeleteQueue", "hub kept note " + item.getOid() + ": " + hubError.getHubErrorMessage());
                }
            });
        }
        // Called before any hub answer arrives, so the reloaded list relies on the deleted status,
        // not on the records already being gone.
        if (getCallback() != null) {
            getCallback().onConfirmAction(this);
        }
    }

    public static final Creator<CompassItemListItemDeletionHandler> CREATOR = new Creator<CompassItemListItemDeletionHandler>() {
        @Override
        public CompassItemListItemDeletionHandler createFromParcel(Parcel source) {
            return new CompassItemListItemDeletionHandler(source);
        }

        @Override
        public CompassItemListItemDeletionHandler[] newArray(int size) {
            return new CompassItemListItemDeletionHandler[size];
        }
    };
}
