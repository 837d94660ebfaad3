/*
 * Resolves the icon for a navigation row. When launch items are enabled, it first looks up a
 * stored LaunchItem whose icon name equals the row's themed-key value. If that lookup is disabled
 * or finds nothing, it wraps the integer resource id stored under the static resource key. The
 * lookup stays off until setUsingLaunchItems(true) is called, so callers set it before rows are
 * bound.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.controller.list.binder.ThemeBinder;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventExtrasBinder adds static resource logic to the ThemeBinder. Use this for EventExtras to
 *  bind either the resource for a default image value, or the themed icon from the events theme.
 *
 */
public class EventExtrasBinder extends ThemeBinder {

    private static final String TAG = EventExtrasBinder.class.getSimpleName();
    /**
     * Defaults to false, which limits getLoadable to static resource ids.
     */
    private boolean usingLaunchItems;
    /**
     * JSON key whose value is an Integer drawable resource id; when it is null, hasLoadableKeys
     * depends only on the parent.
     */
    private String staticResourceKey;

    public EventExtrasBinder(int boundWidgetId, String themedImageKey, String staticResourceKey, ResourceProxy resourceProxy) {
        super(boundWidgetId, themedImageKey, DBContext.DBContextType.EVENT, resourceProxy);

        this.staticResourceKey = staticResourceKey;
    }

    public String getStaticResourceKey() {
        return staticResourceKey;
    }

    @Override
    public ILoadable getLoadable(Object value) {
        // Non-JSON values yield null. A found launch item takes priority over the static resource,
        // and a row missing the static key also yields null.
        ILoadable toReturn = null;
        if (value instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject)value;
            toReturn = getLaunchItem(jsonObject);
            if (toReturn == null) {
                try {
                    // The stored value must be an Integer resource id for this cast to succeed.
                    toReturn = new ResLoadable((Integer) jsonObject.get(getStaticResourceKey()));
                } catch (JSONException e) {
                    // no static resource value for this item, nothing to load
                }
            }
        }
        return toReturn;
    }

    private ILoadable getLaunchItem(JSONObject data) {

        if (usingLaunchItems()) {
            try {
                Class launchItemClass = LaunchItem.class;
                // JSONObject.get throws when the themed key is absent, which lands in the catch
                // below and leads to the resource-id fallback.
                String value = (String) data.get(getThemedKey());
                // escape single quotes so the value stays a string literal
                String queryCondition = "icon_name = '" + value.replace("'", "''") + "'";

                // After quote doubling, a value a'b yields the condition icon_name = 'a''b'; only
                // the first matching LaunchItem is used.
                LaunchItem toReturn = (LaunchItem) LaunchItem.findFirstByCriteria(launchItemClass, queryCondition);

                if (toReturn != null) {
                    // The item's loadable is built with this binder's resource proxy.
                    return toReturn.getLoadable(getProxy());
                }
            } catch (JSONException e) {
                if (DebugConstants.DEBUG) {
                    CCLogger.warn(TAG, "getLaunchItem", String.format("no value for key=%s.  Will try to use resId. (object=%s)", getThemedKey(), data));
                }
            }

        }
        return null;
    }

    private boolean usingLaunchItems() {
        return usingLaunchItems;
    }

    @Override
    public boolean hasLoadableKeys() {
        // A static key alone makes the binder report loadable keys, even when the parent has none.
        return staticResourceKey != null || super.hasLoadableKeys();
    }

    public void setUsingLaunchItems(boolean useLaunchItems) {
        // This must be set before getLoadable runs for the launch-item lookup to happen.
        usingLaunchItems = useLaunchItems;
    }
}
