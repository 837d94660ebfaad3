package com.pelnenix.bearing.client.eventguide.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.model.Event;

/**
 * Finds the event a screen works on. A screen that is started for a particular event (intent
 * extra {@link #EXTRA_ACTIVE_EVENT}) keeps it as its active event through
 * {@link IActiveEventContext}; every other screen works on the selected event.
 */
public class ActiveEventHelper {

    /** The intent extra and saved-state key holding the active {@link Event}. */
    public static final String EXTRA_ACTIVE_EVENT = "com.pelnenix.activeEvent";

    /**
     * An activity that keeps its own active event.
     */
    public interface IActiveEventContext {
        Event getActiveEvent();

        void setActiveEvent(Event event);
    }

    private ActiveEventHelper() {
    }

    /**
     * Gives the activity its active event: the saved one after a recreation, otherwise the one in
     * the intent, otherwise the selected event.
     */
    public static void initActiveEvent(Bundle savedInstanceState, Intent intent, IActiveEventContext context) {
        Event event = null;
        // After a recreation the saved event wins over the intent, so an event set while the
        // screen ran is kept.
        if (savedInstanceState != null) {
            event = savedInstanceState.getParcelable(EXTRA_ACTIVE_EVENT);
        } else if (intent != null) {
            event = intent.getParcelableExtra(EXTRA_ACTIVE_EVENT);
        }
        // This covers a missing extra and a null saved value alike; the result can still be null
        // when no event is selected.
        if (event == null) {
            event = Event.getSelectedEvent();
        }
        context.setActiveEvent(event);
    }

    public static void saveActiveEvent(Bundle outState, IActiveEventContext context) {
        // This stores null as well when there is no active event; initActiveEvent then falls back
        // to the selected event.
        outState.putParcelable(EXTRA_ACTIVE_EVENT, context.getActiveEvent());
    }

    /**
     * @return the active event of a context that keeps one, otherwise the selected event (null
     * when none is selected)
     */
    public static Event getActiveEvent(Context context) {
        // Any other context gets the selected event, and so does a null one, since instanceof is
        // false for null.
        if (context instanceof IActiveEventContext) {
            return ((IActiveEventContext) context).getActiveEvent();
        }
        return Event.getSelectedEvent();
    }

    /**
     * @return the active event of the fragment's activity (see {@link #getActiveEvent(Context)})
     */
    public static Event getActiveEvent(Fragment fragment) {
        return getActiveEvent(fragment.getActivity());
    }
}
