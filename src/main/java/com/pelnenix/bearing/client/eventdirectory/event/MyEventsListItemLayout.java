package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import mobile.appr0Xok3vFUX.R;

/**
 * Lays out a timeline column with the date and an optional white card to its right. The separator
 * layouts have no white card, so every whiteCard use is null-checked.
 */
public class MyEventsListItemLayout extends ViewGroup
{
    View date;View circle;View whiteCard;View lineBelowCircle;View timeline;View lineAboveCircle;
    private int largeBuffer;
    private int halfBuffer;
    private int spacing;

    
    public MyEventsListItemLayout(final Context context)
    {
        super(context);
        init(context);
    }

    public MyEventsListItemLayout(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public MyEventsListItemLayout(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context)
    {
        // Inflates three child layouts into this group. onFinishInflate later looks up views by id
        // across all of them.
        inflate(context, R.layout._list_item_event_directory_card_backdrop, this);
        inflate(context, R.layout.list_item_separator, this);
        inflate(context, R.layout._ed_list_date, this);

        spacing = getResources().getDimensionPixelSize(R.dimen.padding_small);
        largeBuffer = getResources().getDimensionPixelSize(R.dimen.padding_xlarge);
        // Half of the extra-large padding, rounded down. For example, 25 px gives 12.
        halfBuffer = (int)Math.floor(largeBuffer / 2.0f);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        circle = findViewById(R.id.cc_event_directory_timeline_dot);
        // Starts dimmed to match circleEnabled(false). circleEnabled(true) raises it to full
        // opacity.
        circle.setAlpha(0.3f); // use 30% opacity as default

        lineAboveCircle = findViewById(R.id.vertical_line_above_dot);
        lineAboveCircle.setAlpha(0.3f);

        lineBelowCircle = findViewById(R.id.vertical_line_below_dot);
        lineBelowCircle.setAlpha(0.3f);

        timeline = findViewById(R.id.cc_ed_card_timeline);
        whiteCard = findViewById(R.id.cc_event_directory_white_card);
        date = findViewById(R.id.list_item_date);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Have the white card like views set their height first
        final int hUnlimited = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.UNSPECIFIED);

        // Next, give the timeline a height so that the circle follows along..
        final int hAtMost = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);

        final int wAtMost = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);

        // The timeline is measured first so the date and card widths can subtract its width. It is
        // measured again at the end, once the row height is known.
        timeline.measure(wAtMost, hAtMost);

        final int paddingLargePx = getResources().getDimensionPixelSize(R.dimen.padding_large);
        // For example, 400 px available, a 40 px timeline and 16 px padding leave 344 px for the
        // date and card.
        final int wSpecNoTimeline = MeasureSpec.makeMeasureSpec(maxWidth - timeline.getMeasuredWidth() - paddingLargePx,
                MeasureSpec.AT_MOST);
        
        date.measure(wSpecNoTimeline, hUnlimited);

        if(whiteCard != null)
        {
         whiteCard.measure(wSpecNoTimeline, hUnlimited);
        }

        // The row height is built from the timeline's measured parts, not from the date. This
        // keeps the circle at the same offset in every row.
        int height = lineAboveCircle.getMeasuredHeight() + circle.getMeasuredHeight() + largeBuffer;
        if (whiteCard != null)
        {
            // Part of this layout is not a white card, those are the separators.
            // When we are not dealing with a white card we should not add the half buffer padding.
            height += whiteCard.getMeasuredHeight() + halfBuffer;
        }
        else
        {
            // Separators get a second line segment in place of the card height, so the timeline
            // runs on through the gap.
            height += lineAboveCircle.getMeasuredHeight();
        }

        // The second measure caps the timeline at the computed row height so its lines fill
        // exactly the row.
        timeline.measure(wAtMost, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));

        setMeasuredDimension(maxWidth, height);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
    {
        // Children are positioned on every pass: a reused row keeps its bounds while its children
        // change size.
        {
            int nextLeft = spacing * 2;
            int nextTop = 0;

            timeline.layout(nextLeft, nextTop, nextLeft + timeline.getMeasuredWidth(), timeline.getMeasuredHeight());
            // Adds the timeline's right edge to the starting offset, so the content starts right
            // of the timeline plus the extra spacing.
            nextLeft += timeline.getRight();
            // The date lines up with the bottom of the line above the circle, which is level with
            // the circle's top.
            nextTop = lineAboveCircle.getBottom();

            date.layout(nextLeft, nextTop, r, nextTop+ date.getMeasuredHeight() );

            // The card starts below the date's baseline rather than its bottom. With a baseline of
            // 30 and a half buffer of 12, the card top is 42 px below the date's top.
            nextTop += date.getBaseline() + halfBuffer;

            if (whiteCard == null)
            {
                return;
            }

            whiteCard.layout(nextLeft, nextTop, nextLeft + whiteCard.getMeasuredWidth(), nextTop + whiteCard.getMeasuredHeight());
       
        }
    }

    /**
     * If we have more than one event in a group, then render a line under the circle. Otherwise, make the line
     * invisible
     *
     * @param enabled true, if we should show the line
     */
    public void bottomLineEnabled(final boolean enabled)
    {
        // INVISIBLE keeps the line's space, so the row height and the circle position do not
        // change.
        lineBelowCircle.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Styling for the circle is different depending on whether or not the event is over
     *
     * @param enabled true if the event is in progress
     */
    public void circleEnabled(final boolean enabled)
    {
        final float alpha = enabled ? 1.0f : 0.3f;
        circle.setAlpha(alpha);
    }
}
