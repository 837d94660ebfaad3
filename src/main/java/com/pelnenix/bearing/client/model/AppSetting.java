/*
 * Maps one app-wide setting row: the name and value columns are added to the inherited sync
 * columns. The static helpers pass the setting's name to SettingsHelper, always with the app
 * database context, to read, test or save it.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;

import java.util.LinkedHashMap;

/**
 * A named setting of the app, kept in the app database.
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "app_settings")
public class AppSetting extends SyncObject {

    public AppSetting() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        // Starting from the parent's map keeps the inherited columns first, and the map's
        // insertion order puts name before value.
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("value", String.class);
        return toReturn;
    }

    public static String settingValueForName(String name) {
        return SettingsHelper.settingValueForName(name, DBContext.DBContextType.APP);
    }

    public static boolean settingEnabledForKey(String name) {
        return SettingsHelper.settingEnabledForKey(name, DBContext.DBContextType.APP);
    }

    public static void saveSettingValueForName(String value, String name) {
        SettingsHelper.saveSettingValueForName(value, name, DBContext.DBContextType.APP);
    }
}
