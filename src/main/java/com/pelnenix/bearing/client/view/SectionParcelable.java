package com.pelnenix.bearing.client.view;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The sections of a sectioned list, kept across configuration changes: the section titles and a
 * {@link ScheduleTracker} that maps each list position to a header or a data row, plus the loading
 * state of the adapter that built them.
 */
public class SectionParcelable implements Parcelable {

    /** Section titles in list order; a header row holds the index of its title here. */
    public final List<String> sections;
    /** The rows of the list: headers and data rows, in list order. */
    public final ScheduleTracker tracker;
    private int state;

    public SectionParcelable() {
        sections = new ArrayList<String>();
        tracker = new ScheduleTracker();
    }

    /**
     * The read order must mirror writeToParcel: titles, row count, a flag and value per row, then
     * state.
     */
    private SectionParcelable(Parcel in) {
        sections = new ArrayList<String>();
        in.readStringList(sections);
        tracker = new ScheduleTracker();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // 1 marks a header row, matching the flag that writeToParcel writes.
            if (in.readInt() == 1) {
                tracker.addHeader(in.readInt());
            } else {
                tracker.addData(in.readInt());
            }
        }
        state = in.readInt();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int describeContents() {
        // Nothing in the parcel is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(sections);
        // The count goes first, so the reader knows how many flag/value pairs follow.
        dest.writeInt(tracker.size());
        for (int i = 0; i < tracker.size(); i++) {
            dest.writeInt(tracker.isHeader(i) ? 1 : 0);
            dest.writeInt(tracker.get(i));
        }
        dest.writeInt(state);
    }

    public static final Parcelable.Creator<SectionParcelable> CREATOR = new Parcelable.Creator<SectionParcelable>() {
        @Override
        public SectionParcelable createFromParcel(Parcel in) {
            return new SectionParcelable(in);
        }

        @Override
        public SectionParcelable[] newArray(int size) {
            return new SectionParcelable[size];
        }
    };

    /**
     * The rows of a sectioned list in order. A header row's value is the index of its section
     * title; a data row's value is its position in the underlying adapter (the cursor position).
     */
    public static class ScheduleTracker {
        /**
         * Parallel lists of equal length; index i in both describes row i.
         */
        private final List<Integer> values = new ArrayList<Integer>();
        private final List<Boolean> headers = new ArrayList<Boolean>();

        /** Appends a header row for the section title at {@code sectionIndex}. */
        public void addHeader(int sectionIndex) {
            // Both lists grow together, which keeps their lengths equal.
            values.add(sectionIndex);
            headers.add(Boolean.TRUE);
        }

        /** Appends a data row for the underlying adapter's item at {@code cursorPosition}. */
        public void addData(int cursorPosition) {
            values.add(cursorPosition);
            headers.add(Boolean.FALSE);
        }

        /** @return the section index (header) or adapter position (data row) of the row. */
        public int get(int position) {
            return values.get(position);
        }

        public boolean isHeader(int position) {
            return headers.get(position);
        }

        public int size() {
            return values.size();
        }

        public boolean isEmpty() {
            return values.isEmpty();
        }
    }
}
