package com.pelnenix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import mobile.appr0Xok3vFUX.R;

/**
 * A schedule list that, while it has no rows, shows a message in its middle. The empty view mode
 * chooses the message; {@link #EMPTY_VIEW_MODE_NONE} (the start) shows none, so nothing appears
 * before the list has loaded.
 */
public class EmptyScheduleRecyclerView extends RecyclerView {

    /** No message. */
    public static final int EMPTY_VIEW_MODE_NONE = 0;
    /** The event schedule: no sessions on the chosen day. */
    public static final int EMPTY_VIEW_MODE_SCHEDULE = 1;
    /** The user's schedule: nothing added yet. */
    public static final int EMPTY_VIEW_MODE_MY_SCHEDULE = 2;

    private final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private int emptyViewMode = EMPTY_VIEW_MODE_NONE;

    public EmptyScheduleRecyclerView(Context context) {
        this(context, null);
    }

    public EmptyScheduleRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(getResources().getColor(R.color.empty_list_text));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        // A ViewGroup skips onDraw by default. Without this call the message would never be drawn.
        setWillNotDraw(false);
    }

    /**
     * @param mode one of the {@code EMPTY_VIEW_MODE_} constants.
     */
    public void setEmptyViewMode(int mode) {
        // Any value other than the two message modes acts as NONE and shows nothing.
        emptyViewMode = mode;
        invalidate();
    }

    @Override
    public void onDraw(Canvas c) {
        // Rows and decorations are drawn first, and the message is drawn over them.
        super.onDraw(c);
        String message = getEmptyMessage();
        // The message shows only in a message mode with no items. A missing adapter counts as
        // empty.
        if (message == null || (getAdapter() != null && getAdapter().getItemCount() > 0)) {
            return;
        }
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_large);
        // Text wraps within the width minus padding on both sides. The width is kept at 0 when the
        // view is narrower than twice the padding.
        int width = Math.max(0, getWidth() - 2 * padding);
        StaticLayout layout = StaticLayout.Builder.obtain(message, 0, message.length(), textPaint, width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build();
        c.save();
        // Centres the text block vertically. For example, 80px of text in a 600px view starts at
        // 260.
        c.translate(padding, (getHeight() - layout.getHeight()) / 2f);
        layout.draw(c);
        c.restore();
    }

    private String getEmptyMessage() {
        switch (emptyViewMode) {
            case EMPTY_VIEW_MODE_SCHEDULE:
                return getResources().getString(R.string.schedule_empty_list_message);
            case EMPTY_VIEW_MODE_MY_SCHEDULE:
                return getResources().getString(R.string.my_schedule_empty_list_message);
            default:
                return null;
        }
    }
}
