/*
 * Turns the loaded JSON array of the navigation menu into sections: each string entry starts a
 * section header, and each following JSON object becomes an item of the current header. The build
 * runs in the constructor when saved data exists and again on every didFinishLoad, clearing the
 * headers and the section map first each time. An item before any header, or a JSON read error,
 * marks the build invalid and empties the section map while the header list stays, so every
 * section then reports no items. Entries of any other type are logged and skipped.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.text.TextUtils;

import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventExtrasExpandableModel extends EventExtrasModel {

    private static final String TAG = EventExtrasExpandableModel.class.getSimpleName();

    private JSONArray data;
    /**
     * Header titles in array order; a repeated title is listed again.
     */
    List<String> headers;
    /**
     * Maps each header title to its items; repeated titles share one list.
     */
    Map<String,List<JSONObject>> sectionMap;

    public EventExtrasExpandableModel(Context context, boolean showHomeButton, JSONArray savedData) {
        // The parent receives the inverse of showHomeButton.
        super(context, !showHomeButton, savedData);
        headers = new ArrayList<String>();
        sectionMap = new HashMap<String,List<JSONObject>>();
        // If getData returns null, the build is skipped until the next load finishes.
        data = getData();
        if (data != null) {
            buildModelFromData();
        }
    }

    @Override
    public void didFinishLoad() {
        // Rebuilding before the parent call means the sections are already current when that call
        // runs.
        data = getData();
        buildModelFromData();
        super.didFinishLoad();
    }

    private void buildModelFromData() {
        // build the section headers and their items
        boolean isValid = true;
        headers.clear();
        sectionMap.clear();
        String currentHeader = null;
        if (data != null) {
            try {
                Object object = null;

                int objectCt = data.length();
                for (int i = 0; i < objectCt; i++) {
                    object = data.get(i);

                    if (isSectionHeader(object)) {
                        // create the section map entry for the current header, if it is not in the map already
                        currentHeader = (String)object;
                        headers.add(currentHeader);
                        // When the title already exists, its list is reused, so items from both
                        // occurrences collect under one key and both sections show them all.
                        List<JSONObject> items = sectionMap.get(currentHeader);
                        if (items == null) {
                            items = new ArrayList<JSONObject>();
                            sectionMap.put(currentHeader, items);
                        }
                    } else if (isItem(object)) {
                        // The build stops at the first item without a header; for example, [item,
                        // "A", item] is invalid even though its later entries are well formed.
                        if (TextUtils.isEmpty(currentHeader)) {
                            isValid = false;
                            CCLogger.warn(TAG, "buildModelFromData", "Item found before section header - " + object);
                            break;
                        } else {
                            List<JSONObject> items = sectionMap.get(currentHeader);
                            if (items == null) {
                                isValid = false;
                                CCLogger.warn(TAG, "buildModelFromData", "Section map not created for header - " + currentHeader);
                                break;
                            } else {
                                items.add((JSONObject)object);
                            }
                        }
                    } else {
                        // unexpected data type for object, not necessarily an error as long as section headers
                        // and items are handled correctly
                        CCLogger.warn(TAG, "buildModelFromData", "Unexpected data type - " + object);
                    }
                }
            } catch (JSONException e) {
                isValid = false;
                CCLogger.error(TAG, "buildModelFromData", "Unable to build model from data - " + data, e);
            }
        } else {
            isValid = false;
            CCLogger.error(TAG, "buildModelFromData", "Unable to build model from null data");
        }

        if (!isValid) {
            // The headers are kept, so getGroupCount still reports them while getItemsForSection
            // returns null for each.
            sectionMap.clear();
        }
    }

    public List<String> getSectionHeaders() {
        return headers;
    }

    public List<JSONObject> getItemsForSection(int section) {
        List<JSONObject> items = null;
        // Positions past the last header return null rather than throwing.
        if (headers != null && sectionMap != null && section <= headers.size() - 1) {
            String header = headers.get(section);
            items = sectionMap.get(header);
        }
        return items;
    }

    private boolean isSectionHeader(Object object) {
        return object instanceof String;
    }

    private boolean isItem(Object object) {
        return object instanceof JSONObject;
    }

}
