/*
 * Shows the settings screen in a plain activity. The activity also keeps the active event it was
 * opened with and saves it across recreation through ActiveEventHelper.
 */
package com.pelnenix.bearing.client.eventguide.settings;

import android.app.Activity;
import android.os.Bundle;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;

/**
 * Hosts {@link SettingsFragment} (a framework PreferenceFragment) for the event it was opened with
 * (nx://settings through IntentBuilder).
 */
public class SettingsActivity extends Activity implements ActiveEventHelper.IActiveEventContext {

    private Event event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The active event is restored from the saved state when there is one, or else taken from
        // the intent.
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);
        // After recreation the framework restores the fragment itself; adding it again would stack
        // a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the event so that the call in onCreate can restore it.
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }
}
