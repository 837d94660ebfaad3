package com.pelnenix.view.util;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Re-colours single-colour artwork: every pixel is scaled channel by channel so that the artwork's
 * base colour becomes the target colour, keeping lighter and darker shades relative to it.
 */
public class DrawableTintingUtil {

    /** The base colour icon artwork is drawn in. */
    public static final int MIDDLE_GRAY = 0xFF808080;

    private DrawableTintingUtil() {
    }

    /**
     * Tints the drawable (mutated first, so other users of the same resource are unaffected) so
     * that {@code fromColor} shows as {@code toColor}. Tinting from a colour to itself leaves the
     * drawable as it was drawn.
     */
    public static void tintDrawable(Drawable drawable, int fromColor, int toColor) {
        ColorMatrix matrix = new ColorMatrix();
        // Alpha is scaled by 1, so transparency is kept.
        matrix.setScale(scale(Color.red(fromColor), Color.red(toColor)),
                scale(Color.green(fromColor), Color.green(toColor)),
                scale(Color.blue(fromColor), Color.blue(toColor)), 1f);
        drawable.mutate().setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    private static float scale(int from, int to) {
        // The scale is to divided by from. From gray 128 to red 255 gives about 1.99, so a 64
        // pixel becomes 127; results clamp at 255. A zero channel divides by 1.
        return to / (float) Math.max(from, 1);
    }
}
