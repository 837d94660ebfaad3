package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;

import java.util.LinkedHashMap;

/**
 * A named setting of the selected event, kept in the event's database. Settings come with the
 * event's data from the hub; the app writes its own too, and marks those it made itself as local
 * (is_local) so that a new copy of the event's settings from the hub leaves them alone.
 */
@DatabaseTable(tableName = "event_settings")
public class EventSetting extends SyncObject {

    public EventSetting() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("value", String.class);
        toReturn.put("is_local", Boolean.class);
        return toReturn;
    }

    public static String settingValueForName(String name) {
        // Reads the selected event's database, not the app settings.
        return SettingsHelper.settingValueForName(name, DBContext.DBContextType.EVENT);
    }

    public static boolean settingEnabledForKey(String name) {
        return SettingsHelper.settingEnabledForKey(name, DBContext.DBContextType.EVENT);
    }

    public static void saveSettingValueForName(String value, String name) {
        SettingsHelper.saveSettingValueForName(value, name, DBContext.DBContextType.EVENT);
    }

    /**
     * @param local true for a setting the app made itself, kept when the hub's settings come again
     */
    public static void saveSettingValueForName(String value, String name, boolean local) {
        // Whatever SettingsHelper returns for the name is updated and saved. is_local is rewritten
        // on every call, so a later save with false drops the local mark.
        EventSetting setting = SettingsHelper.settingForName(EventSetting.class, name);
        setting.put("value", value);
        setting.put("is_local", local);
        setting.save();
    }

    public static void deleteSettingForName(String name) {
        SettingsHelper.deleteSettingForName(name, DBContext.DBContextType.EVENT);
    }
}
