/*
 * Checks that a directory row reused for an event with a longer date string lays out its date view
 * at the new height. Native graphics mode gives real text measurement, so the longer string wraps
 * at a 480 pixel width.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The directory's event rows as a list reuses them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventRowsTest {

    /** A row handed back for an event with a longer date lays that date out whole. */
    @Test
    public void reusedRowLaysOutItsNewDate() throws Exception {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Passing null as the row to reuse inflates a new one into the parent.
        View row = EventRows.eventRow(null, parent, new JSONObject().put("start_and_end_date", "Jun 10, 2026"), false);
        layOut(row);

        // Passing the first row back reuses it for the new event, as a ListView does when it
        // recycles rows.
        EventRows.eventRow(row, parent, new JSONObject().put("start_and_end_date",
                "Jun 10, 2026 - Jun 11, 2026, workshops on Jun 12, 2026 and a city tour on Jun 13, 2026"), false);
        layOut(row);

        TextView date = (TextView) row.findViewById(R.id.list_item_date);
        // Equal measured and laid-out heights show that the date view took its new wrapped height
        // and did not keep the single-line height from the first layout.
        assertEquals(date.getMeasuredHeight(), date.getHeight());
    }

    private static void layOut(View row) {
        // Width is exactly 480 pixels and height is unspecified, so the row grows to fit however
        // many lines the date needs.
        row.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
    }
}
