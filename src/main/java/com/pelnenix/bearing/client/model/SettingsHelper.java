package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

/**
 * Reads and writes named settings (name, value rows): app settings in the app database, event
 * settings in the selected event's database.
 */
public final class SettingsHelper {

    private SettingsHelper() {
    }

    private static Class<? extends SyncObject> settingClass(DBContext.DBContextType contextType) {
        // Every context other than APP reads event settings.
        return contextType == DBContext.DBContextType.APP ? AppSetting.class : EventSetting.class;
    }

    /**
     * @return the stored setting of that name, or a new unsaved one carrying the name
     */
    static <T extends SyncObject> T settingForName(Class<T> settingClass, String name) {
        // A null name finds nothing and gives a new setting with a null name.
        T setting = SyncObject.findFirstByField(settingClass, "name", name);
        if (setting == null) {
            // Not stored until the caller saves it.
            setting = SyncObject.newInstance(settingClass);
            setting.put("name", name);
        }
        return setting;
    }

    /**
     * @return the value of the setting, or null when there is no such setting
     */
    public static String settingValueForName(String name, DBContext.DBContextType contextType) {
        // Looked up by name only, in the database the context selects.
        SyncObject setting = SyncObject.findFirstByField(settingClass(contextType), "name", name);
        return setting == null ? null : setting.getAsString("value");
    }

    /**
     * @return whether the setting holds a true value ("true", "t" or "1")
     */
    public static boolean settingEnabledForKey(String name, DBContext.DBContextType contextType) {
        return DatabaseQueryHelper.convertStringToBoolean(settingValueForName(name, contextType));
    }

    public static void saveSettingValueForName(String value, String name, DBContext.DBContextType contextType) {
        SyncObject setting = settingForName(settingClass(contextType), name);
        setting.put("value", value);
        // A stored setting carries its row id, so save() updates it; a new one is inserted.
        setting.save();
    }

    public static void deleteSettingForName(String name, DBContext.DBContextType contextType) {
        SyncObject setting = SyncObject.findFirstByField(settingClass(contextType), "name", name);
        if (setting != null) {
            // A missing setting needs nothing deleted; delete() notifies only when a row goes.
            setting.delete();
        }
    }
}
