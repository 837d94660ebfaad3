/*
 * Builds a SectionParcelable with two headers and three data rows and puts it into a Bundle. The
 * Bundle is written to a Parcel and read back with the class's own class loader. The restored
 * titles, tracker rows and state are then compared with what was built.
 */
package com.pelnenix.bearing.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The sections of the schedule list survive the Bundle they are saved in across a rotation:
 * titles, which rows are headers, their values and the loading state.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionParcelableTest {

    @Test
    public void sectionsSurviveSavedState() {
        SectionParcelable sections = new SectionParcelable();
        // Headers and data go into the tracker in list order, giving five rows: header 0, data 0,
        // data 1, header 1, data 2; sections holds one title per header.
        sections.tracker.addHeader(0);
        sections.sections.add("Monday");
        sections.tracker.addData(0);
        sections.tracker.addData(1);
        sections.tracker.addHeader(1);
        sections.sections.add("Tuesday");
        sections.tracker.addData(2);
        sections.setState(2);

        Bundle saved = new Bundle();
        saved.putParcelable("sectionParcelable", sections);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The class loader lets the Bundle find SectionParcelable's CREATOR when it is
        // unparcelled.
        Bundle restoredBundle = parcel.readBundle(SectionParcelable.class.getClassLoader());
        parcel.recycle();
        SectionParcelable restored = restoredBundle.getParcelable("sectionParcelable");

        assertEquals(Arrays.asList("Monday", "Tuesday"), restored.sections);
        assertEquals(5, restored.tracker.size());
        assertTrue(restored.tracker.isHeader(0));
        assertFalse(restored.tracker.isHeader(2));
        assertTrue(restored.tracker.isHeader(3));
        // Row 3 is the second header, so its value is 1; row 4 is the data row holding 2.
        assertEquals(1, restored.tracker.get(3));
        assertEquals(2, restored.tracker.get(4));
        // The state set to 2 before saving comes back unchanged.
        assertEquals(2, restored.getState());
    }
}
