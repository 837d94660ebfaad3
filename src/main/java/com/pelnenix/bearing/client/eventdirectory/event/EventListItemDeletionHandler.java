/*
 * Multi-select handler for events that, when the base class hands it a deletion queue, runs a
 * separately supplied AsyncTask with the queued events as its parameters. The task is not written
 * to or read from the parcel, so it must be set through setAsyncTask on every instance, including
 * one rebuilt from a parcel; until then onDeleteQueue does nothing.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.Collection;
import java.util.List;

class EventListItemDeletionHandler extends ListItemSelectionHandler<Event> {

    /**
     * Lets Android rebuild the handler from a Parcel through the base class constructor.
     */
    public static final Parcelable.Creator<EventListItemDeletionHandler> CREATOR = new Parcelable.Creator<EventListItemDeletionHandler>() {
        public EventListItemDeletionHandler createFromParcel(Parcel source) {
            return new EventListItemDeletionHandler(source);
        }

        public EventListItemDeletionHandler[] newArray(int size) {
            return new EventListItemDeletionHandler[size];
        }
    };

    private AsyncTask<Event, Void, List<Event>> asyncTask;


    public EventListItemDeletionHandler() {
    }

    public EventListItemDeletionHandler(Parcel parcel) {
        super(parcel);
    }

    void setAsyncTask(AsyncTask<Event, Void, List<Event>> asyncTask) {
        this.asyncTask = asyncTask;
    }

    public AsyncTask<Event, Void, List<Event>> getAsyncTask() {
        return asyncTask;
    }

    @Override
    public void onDeleteQueue(Collection<Event> deletionQueue) {
        if (getAsyncTask() != null) {
            // toArray reuses the array sized by the inherited size() only if it is big enough,
            // otherwise it allocates one sized to the queue.
            AsyncTaskInstrumentation.execute(getAsyncTask(), deletionQueue.toArray(new Event[size()]));
        }
    }
}
