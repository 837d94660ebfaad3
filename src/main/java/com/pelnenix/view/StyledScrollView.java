package com.pelnenix.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ScrollView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledScrollView extends ScrollView implements IThemeable {
    protected boolean tiled = false;

    /**
     * All of the style values for this view stored in a SparseArray so the resource ids can be tracked.
     */
    protected SparseArray<Integer> styleValues;

    public StyledScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Index 0 is tiled; indices 1 and 2 are mapped to tint color and image key below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StyledScrollView);
        // Attribute indices within R.styleable.StyledScrollView
        tiled = a.getBoolean(R.styleable.StyledScrollView_tiled, false);

        // Read the StyleValues and Initialize Values
        SparseArray<Integer> style = new SparseArray<Integer>();
        style.put(R.styleable.StyledScrollView_imageKey, StyleConstants.IMAGE_KEY);
        style.put(R.styleable.StyledScrollView_tintColor, StyleConstants.TINT_COLOR);
        styleValues = StyleManager.initializeStyle(getContext(), a, this, style);
    }

    public StyledScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The theme is loaded after inflation so the style values read in the constructor are
        // already in place.
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        // StyleManager is not used in the layout editor.
        if(!isInEditMode()) {
            StyleManager.loadTheme(this, styleValues);
        }
    }

    /**
     * Changes the background image. If the view is configured to tile the image, the bitmap
     * is set to repeat in both directions.
     *
     * @param image The drawable used as the image.
     */
    @Override
    public void setThemedImage(Drawable image) {
        // Tiling is applied only to bitmaps; other drawables are set unchanged.
        if ((image instanceof BitmapDrawable) && tiled) {
            BitmapDrawable btDraw = (BitmapDrawable) image;
            btDraw.setTileModeX(Shader.TileMode.REPEAT);
            btDraw.setTileModeY(Shader.TileMode.REPEAT);
        }
        tintDrawable(image);
        // The drawable is tinted before it is set, so it is already colored when it is first
        // drawn.
        setBackgroundDrawable(image);
    }

    /**
     * Tints a Drawable with the theme's tint color when its image key is marked tintable.
     *
     * @param image a Drawable.
     */
    private void tintDrawable(Drawable image) {
        // Both the image key and the tint color must be configured, otherwise no tint is applied.
        if (image != null
                &&  styleValues != null
                && styleValues.get(StyleConstants.IMAGE_KEY) != null
                && styleValues.get(StyleConstants.TINT_COLOR) != null) {

            int colorResId = styleValues.get(StyleConstants.TINT_COLOR);
            Resources resources = getResources();
            // Only ResourceProxy can tell whether an image key is tintable; with any other
            // Resources the image stays untinted.
            if (resources != null && resources instanceof ResourceProxy) {
                boolean tintable = ((ResourceProxy) resources).isTintableForImageKey(styleValues.get(StyleConstants.IMAGE_KEY));

                if (tintable) {
                    int color = resources.getColor(colorResId);
                    // A transparent tint color would blank the image under MULTIPLY, so it is
                    // skipped.
                    if (color != Color.TRANSPARENT) {
                        image.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    }
                }
            }
        }
    }

    @Override
    public Drawable getThemedImage() {
        return this.getBackground();
    }
}
