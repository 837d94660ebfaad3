package com.pelnenix.bearing.client.model;

import android.content.res.Resources;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;

import java.util.LinkedHashMap;

/**
 * A button of the event guide's home screen: its title, the name of its icon, the nx URL it
 * opens, its place among the buttons and whether it shows a badge (the activity feed's).
 */
@DatabaseTable(tableName = "launch_items")
public class LaunchItem extends SyncObject {

    /**
     * Records start empty; values arrive by put(), from a cursor row or from JSON.
     */
    public LaunchItem() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("display_name", String.class);
        toReturn.put("icon_name", String.class);
        toReturn.put("url", String.class);
        toReturn.put("sort_order", Integer.class);
        toReturn.put("is_badgeable", Boolean.class);
        return toReturn;
    }

    public String getDisplayName() {
        return getAsString("display_name");
    }

    public String getIconName() {
        return getAsString("icon_name");
    }

    public String getUrl() {
        return getAsString("url");
    }

    public boolean isBadgeable() {
        Boolean badgeable = getAsBoolean("is_badgeable");
        // A missing or null is_badgeable reads as not badgeable.
        return badgeable != null && badgeable;
    }

    /**
     * @return the icon named by icon_name (or by it with an "ic_" prefix), or null
     */
    public ILoadable getLoadable(ResourceProxy proxy) {
        String iconName = getIconName();
        // With no icon name there is nothing to look up. Otherwise the bare name is tried before
        // the "ic_"-prefixed one.
        return iconName == null ? null : getLoadable(iconName, "ic_" + iconName, proxy);
    }

    /**
     * @return the drawable named key, else the one named altKey, or null when there is neither
     */
    public static ILoadable getLoadable(String key, String altKey, Resources resources) {
        String packageName = ApplicationDelegate.getContext().getPackageName();
        // key is tried before altKey, so when both drawables exist the one named key is used.
        for (String name : new String[]{key, altKey}) {
            // getIdentifier gives 0 when the package has no drawable of that name. A null name is
            // treated the same way, so the lookup moves on to the next name.
            int resId = name == null ? 0 : resources.getIdentifier(name, "drawable", packageName);
            if (resId != 0) {
                return new ResLoadable(resId);
            }
        }
        return null;
    }
}
