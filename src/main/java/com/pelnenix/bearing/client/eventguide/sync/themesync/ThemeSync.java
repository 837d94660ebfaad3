package com.pelnenix.bearing.client.eventguide.sync.themesync;

import com.pelnenix.bearing.client.eventguide.sync.downsync.TableSync;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads the selected event's look: its event settings and the items of its home screen.
 */
public class ThemeSync extends TableSync {

    public ThemeSync(AtomicBoolean interrupt) {
        // In this order: when event_settings fails, launch_items is not fetched.
        super(null, interrupt, "event_settings", "launch_items");
    }
}
