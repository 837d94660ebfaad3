/*
 * Shows that EventSetting values are kept per selected event. A setting saved under event-1 is
 * absent after switching to event-2, a value saved there does not overwrite it, and switching back
 * reads the event-1 value again.
 */
package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    @Test
    public void eventDatabaseFollowsSelectedEvent() {
        Event.setSelectedEvent("event-1");
        EventSetting.saveSettingValueForName("first", "name");

        Event.setSelectedEvent("event-2");
        assertNull(EventSetting.settingValueForName("name"));
        EventSetting.saveSettingValueForName("second", "name");

        Event.setSelectedEvent("event-1");
        assertEquals("first", EventSetting.settingValueForName("name"));
    }
}
