package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * An image view that shows an {@link ILoadable} (app resource or downloaded image) through a
 * bitmap handler, which supplies the default image for a missing loadable. Without a handler the
 * loadable is shown with no default.
 */
public class LoadableImageView extends ImageView {

    private ILoadable loadable;
    private ILoadableHandler bitmapHandler;

    public LoadableImageView(Context context) {
        this(context, null);
    }

    public LoadableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBitmapHandler(ILoadableHandler handler) {
        bitmapHandler = handler;
    }

    /**
     * Shows the loadable; {@code null} shows the handler's default image.
     */
    public void setLoadable(ILoadable loadable) {
        // Same as load, with its result dropped.
        load(loadable);
    }

    public ILoadable getLoadable() {
        return loadable;
    }

    /**
     * Shows the loadable and remembers it as this view's loadable.
     *
     * @return {@code true} when the view will show an image.
     */
    public boolean load(ILoadable loadable) {
        // Stored before loading, so getLoadable and a later theme refresh see it even when load
        // returns false.
        this.loadable = loadable;
        // Without a set handler, a new default handler is built on every call, so nothing is kept
        // between loads.
        ILoadableHandler handler = bitmapHandler != null ? bitmapHandler : new ListBitmapHandler(getContext(), null);
        return handler.load(this, loadable);
    }

    /**
     * Applies the theme to the image again; called whenever the view is attached. Subclasses that
     * re-tint their loadable override this and report whether it changed.
     */
    public void refreshThemeValues() {
        refreshThemeValues(false);
    }

    /**
     * @param changed {@code true} when the loadable's theme values changed, so it is shown again.
     */
    protected void refreshThemeValues(boolean changed) {
        // Reloads only when a subclass reports a change. A null loadable is never reloaded, so the
        // default image stays.
        if (changed && loadable != null) {
            load(loadable);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach. The base refresh passes false and reloads nothing.
        refreshThemeValues();
    }
}
