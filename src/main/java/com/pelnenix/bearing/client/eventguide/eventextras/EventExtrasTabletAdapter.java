/*
 * Tablet version of the event extras adapter, using the launch item row layout and picking each
 * row's icon source. Rows flagged "launch_item" pass their "image_name" key to LaunchIconImageView
 * for a themed icon. Other rows clear that key and let the superclass load the image.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;

import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventExtrasTabletAdapter extends EventExtrasAdapter {
    private static String TAG = EventExtrasAdapter.class.getSimpleName();
    private static boolean DEBUG = DebugConstants.DEBUG_LAUNCH_ICONS;

    public EventExtrasTabletAdapter(Context context, Model<JSONArray> model, String[] fromKeys,
                                    int[] toResources, ImageBinder imageBinder) throws RuntimeException {
        super(context, model, R.layout.list_item_event_extras_launch_item, fromKeys,
                toResources, imageBinder);
    }

    @Override
    protected void loadThumbnail(LoadableImageView imageView, final JSONObject item) {
        // The cast requires the layout's image view to be a LaunchIconImageView, otherwise it
        // throws ClassCastException.
        LaunchIconImageView themedView = (LaunchIconImageView)imageView;

        if (isLaunchItem(item)) {
            if (DEBUG) {
                CCLogger.log(TAG, "loadThumbnail", "Loading launch item");
            }
            String key = null;

            try {
                // A missing image_name leaves key null, and setKey(null) keeps whatever loadable
                // the view already has.
                key = (String) item.get("image_name");
            } catch (JSONException e) {
                //everything is maintained as null
            }
            themedView.setKey(key);

        } else {
            if (DEBUG) {
                CCLogger.log(TAG, "loadThumbnail", "Loading event extra");
            }
            // Clearing the key makes getKey report no launch icon for this row before the
            // superclass sets its own loadable.
            themedView.setKey(null);
            super.loadThumbnail(imageView, item); //sets the url loadable
        }
    }


    private boolean isLaunchItem(JSONObject item) {
        boolean isLaunch = false;
        try {
            // A missing or non-boolean launch_item counts as false, as for rows built by the
            // static buildListItem.
            isLaunch = item.getBoolean("launch_item");
        } catch (JSONException e) {
            //everything is maintained as false
        }
        return isLaunch;
    }
}
