package com.pelnenix.view.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.SparseArray;
import android.view.View;

import com.pelnenix.view.IThemeable;

/**
 * Reads a styled view's style values from its XML attributes and applies them. Style values map
 * {@link StyleConstants} keys to resource ids, which are looked up through the view's resources
 * each time the theme is applied.
 */
public class StyleManager {

    private StyleManager() {
    }

    /**
     * Reads the resource ids of the given attributes. The typed array is recycled.
     *
     * @param context         the view's context.
     * @param attributes      the view's attributes, obtained for its styleable.
     * @param view            the view being styled.
     * @param attrIndexToKey  attribute index within the styleable to the {@link StyleConstants} key
     *                        it fills.
     * @return key to resource id, for the attributes that were set to a resource.
     */
    public static SparseArray<Integer> initializeStyle(Context context, TypedArray attributes, View view,
                                                       SparseArray<Integer> attrIndexToKey) {
        SparseArray<Integer> styleValues = new SparseArray<Integer>();
        for (int i = 0; i < attrIndexToKey.size(); i++) {
            // getResourceId gives 0 for an unset or non-reference attribute. Such keys are left
            // out, so a missing key means no resource.
            int resId = attributes.getResourceId(attrIndexToKey.keyAt(i), 0);
            if (resId != 0) {
                // When two attributes map to the same key, the one with the higher index wins.
                styleValues.put(attrIndexToKey.valueAt(i), resId);
            }
        }
        // Recycled here, so callers must not read the typed array afterwards.
        attributes.recycle();
        return styleValues;
    }

    /**
     * Applies the style values to the view: the {@link StyleConstants#IMAGE_KEY} drawable becomes
     * its themed image. The drawable is mutated so the view may tint or tile it on its own.
     */
    public static <T extends View & IThemeable> void loadTheme(T view, SparseArray<Integer> styleValues) {
        // Null style values, or no image key, leave the view's current image unchanged.
        Integer imageKey = styleValues == null ? null : styleValues.get(StyleConstants.IMAGE_KEY);
        if (imageKey != null) {
            // Resolved with the view's current theme, so calling again after a theme change picks
            // the new variant.
            view.setThemedImage(view.getResources().getDrawable(imageKey, view.getContext().getTheme()).mutate());
        }
    }
}
