package com.pelnenix.bearing.client.eventguide.list.multilevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the positions of a sectioned list to what they show: a section header (by its index in the
 * list of section titles), a data row (by its position in the cursor) or a placeholder row.
 * Callers that change the tracker while another thread reads it synchronize on {@link #getMutex()}.
 */
public class PositionTracker {

    /**
     * Placeholder rows shown above search results, by search mode: 0 = more results than are
     * shown, 1 = results while attendees are still syncing, 2 = no results yet while syncing.
     */
    public enum PlaceHolder {
        TOO_MANY_RESULTS,
        PARTIAL_RESULTS_SYNCING,
        NO_RESULTS_SYNCING
    }

    private static final int HEADER = 0;
    private static final int DATA = 1;
    private static final int PLACEHOLDER = 2;

    private final Object mutex = new Object();
    /**
     * Each entry is {kind, value}: {HEADER, 2} is the third section title, {DATA, 7} is cursor row
     * 7.
     */
    private final List<int[]> entries = new ArrayList<int[]>();
    private int dataCount;

    public Object getMutex() {
        return mutex;
    }

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * @return the header index, cursor position or placeholder mode at the position
     */
    public int get(int position) {
        // Nothing is bounds-checked here; unlike the is* checks, an out-of-range position throws.
        return entries.get(position)[1];
    }

    public void addHeader(int headerIndex) {
        entries.add(new int[]{HEADER, headerIndex});
    }

    public void addData(int cursorPosition) {
        entries.add(new int[]{DATA, cursorPosition});
        // Only data rows are counted; clear() resets the count together with the entries.
        dataCount++;
    }

    public void addPlaceHolder(int mode) {
        entries.add(new int[]{PLACEHOLDER, mode});
    }

    public boolean isHeader(int position) {
        return kindAt(position) == HEADER;
    }

    public boolean isData(int position) {
        return kindAt(position) == DATA;
    }

    public boolean isPlaceHolder(int position) {
        return kindAt(position) == PLACEHOLDER;
    }

    /**
     * The tracker holds headers, data and placeholders only, so no position is an object row.
     */
    public boolean isObject(int position) {
        return false;
    }

    public Object getObjectAt(int position) {
        return null;
    }

    /**
     * @return the placeholder at the position, or {@code null} when it is not a placeholder
     */
    public Object getPlaceHolderEnumAt(int position) {
        // The stored mode is a PlaceHolder ordinal, so it must lie in 0..2; reordering the enum
        // changes which placeholder a stored mode stands for.
        return isPlaceHolder(position) ? PlaceHolder.values()[get(position)] : null;
    }

    /**
     * @return the header index at the position, or -1 when the position is not a header
     */
    public int getHeaderPositionAt(int position) {
        return isHeader(position) ? get(position) : -1;
    }

    /**
     * @return the number of data rows
     */
    public int getDataCount() {
        return dataCount;
    }

    public void clear() {
        entries.clear();
        dataCount = 0;
    }

    private int kindAt(int position) {
        // An out-of-range position gives -1, so every is* check answers false instead of throwing.
        return (position >= 0 && position < entries.size()) ? entries.get(position)[0] : -1;
    }
}
