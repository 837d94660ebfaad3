/*
 * Draws a left-pointing chevron as one stroked path in the indicator colour, scaled to the view's
 * current size at each draw; the path and paint are reused across draws.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import mobile.appr0Xok3vFUX.R;

/**
 * A chevron pointing left, filling the view; rotate the view (e.g. {@code android:rotation="180"})
 * for other directions.
 */
public class Arrow extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public Arrow(Context context) {
        this(context, null);
    }

    public Arrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(getResources().getColor(R.color.indicator_color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // The stroke is an eighth of the shorter side, at least one pixel; for example, a 40 by 24
        // view gets a stroke width of 3.
        paint.setStrokeWidth(Math.max(1f, Math.min(width, height) / 8f));
        path.reset();
        // The points run from upper right, through a point left of centre, to lower right, as
        // fractions of width and height.
        path.moveTo(width * 0.65f, height * 0.2f);
        path.lineTo(width * 0.35f, height * 0.5f);
        path.lineTo(width * 0.65f, height * 0.8f);
        canvas.drawPath(path, paint);
    }
}
