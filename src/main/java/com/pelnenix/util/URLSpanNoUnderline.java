/*
 * Link span that draws like a plain URLSpan except for the underline.
 */
package com.pelnenix.util;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A link span drawn without its underline.
 */
public class URLSpanNoUnderline extends URLSpan {

    public URLSpanNoUnderline(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        super.updateDrawState(paint);
        // Must come after the super call, which turns the underline on.
        paint.setUnderlineText(false);
    }
}
