package com.pelnenix.view.util;

/**
 * Keys of a styled view's style values (a {@code SparseArray<Integer>} from key to resource id).
 */
public final class StyleConstants {

    /** Colour resource of the view's themed background. */
    public static final int BACKGROUND = 1;
    /** Drawable resource of the view's themed image. */
    public static final int IMAGE_KEY = 2;
    /** Colour resource the themed image is tinted with. */
    public static final int TINT_COLOR = 3;

    /**
     * Not instantiable. The keys must stay distinct, since they share one style-value array.
     */
    private StyleConstants() {
    }
}
