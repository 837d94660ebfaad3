package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's {@code android.support.v7.widget.LinearLayoutManager}: stacks
 * the items top to bottom (VERTICAL) or left to right (HORIZONTAL), binding only those that fit,
 * from an anchor item shifted by a scroll offset. The layout works in rows so that
 * {@link GridLayoutManager} can put several items side by side in one row.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    private int orientation = VERTICAL;
    /** The first item of the first laid-out row. */
    private int anchorPosition;
    /** How many pixels the anchor row starts before the padded start edge. */
    private int anchorOffset;
    /** Adapter position of each row's first item, plus the item count as the end. */
    private int[] rowStarts = new int[0];
    private int[] spanIndex = new int[0];
    private View[] rowViews = new View[1];
    private int rowViewCount;
    /** Pixels the last layout moved the content by to keep it within its ends. */
    private int clamped;

    public LinearLayoutManager(Context context) {
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        // Any value is stored, and a layout is requested even when the value is unchanged. The
        // library throws IllegalArgumentException for anything but HORIZONTAL or VERTICAL, and it
        // skips the relayout for the current value.
        this.orientation = orientation;
        requestLayout();
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == VERTICAL;
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    /** Columns (or rows, when horizontal) a row is split into; GridLayoutManager overrides. */
    int spans() {
        return 1;
    }

    int spanSize(int position) {
        return 1;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (count == 0) {
            anchorPosition = 0;
            anchorOffset = 0;
            return;
        }
        computeRows(count);
        clamped = 0;
        int rows = rowStarts.length - 1;
        int row = rowOf(Math.min(anchorPosition, count - 1));
        int offset = anchorOffset;
        int start = startEdge();
        int end = endEdge();
        for (int pass = 0; ; pass++) {
            // Move the anchor to the row that crosses the start edge.
            while (offset < 0 && row > 0) {
                offset += measureRow(recycler, --row);
            }
            clamped -= Math.min(offset, 0);
            offset = Math.max(offset, 0);
            int size;
            while (row < rows - 1 && offset >= (size = measureRow(recycler, row))) {
                for (int i = 0; i < rowViewCount; i++) {
                    recycler.release(rowViews[i]);
                }
                offset -= size;
                row++;
            }
            int edge = start - offset;
            int r = row;
            while (r < rows && edge < end) {
                edge += layoutRow(recycler, r++, edge);
            }
            // A gap after the last item pulls the content towards the end, once.
            if (pass > 0 || r < rows || edge >= end || (row == 0 && offset == 0)) {
                break;
            }
            offset -= end - edge;
            clamped -= end - edge;
        }
        anchorPosition = rowStarts[row];
        anchorOffset = offset;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return orientation == VERTICAL ? scrollBy(dy, recycler, state) : 0;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return orientation == HORIZONTAL ? scrollBy(dx, recycler, state) : 0;
    }

    /** Lays out again shifted by d pixels and returns how far the content really moved. */
    private int scrollBy(int d, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || d == 0) {
            return 0;
        }
        anchorOffset += d;
        onLayoutChildren(recycler, state);
        recycler.recycleScrap();
        return d + clamped;
    }

    @Override
    boolean canScrollFurther(int direction) {
        if (getChildCount() == 0) {
            return false;
        }
        if (direction < 0) {
            return anchorPosition > 0 || anchorOffset > 0;
        }
        int last = getChildCount() - 1;
        int maxEnd = 0;
        for (int i = 0; i <= last; i++) {
            View child = getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            maxEnd = Math.max(maxEnd, orientation == VERTICAL
                    ? child.getBottom() + lp.bottomMargin + lp.decorInsets.bottom
                    : child.getRight() + lp.rightMargin + lp.decorInsets.right);
        }
        return getPosition(getChildAt(last)) < getItemCount() - 1 || maxEnd > endEdge();
    }

    @Override
    public void scrollToPosition(int position) {
        // The item is always moved to the start edge, and the end gap pass in onLayoutChildren
        // pulls it back near the end of the list. The library's LinearLayoutManager leaves an
        // already visible item where it is, and it aligns an item beyond the shown ones to the end
        // edge.
        anchorPosition = Math.max(position, 0);
        anchorOffset = 0;
        requestLayout();
    }

    public int findFirstVisibleItemPosition() {
        return getChildCount() == 0 ? RecyclerView.NO_POSITION : getPosition(getChildAt(0));
    }

    public int findLastVisibleItemPosition() {
        return getChildCount() == 0 ? RecyclerView.NO_POSITION : getPosition(getChildAt(getChildCount() - 1));
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The state here is a Bundle holding two ints. The library saves a
        // LinearLayoutManager.SavedState parcelable, which also records whether the layout runs
        // from the end.
        Bundle state = new Bundle();
        state.putInt("anchorPosition", anchorPosition);
        state.putInt("anchorOffset", anchorOffset);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            anchorPosition = ((Bundle) state).getInt("anchorPosition");
            anchorOffset = ((Bundle) state).getInt("anchorOffset");
            requestLayout();
        }
    }

    private void computeRows(int count) {
        int spans = spans();
        int[] starts = new int[count + 1];
        spanIndex = new int[count];
        int rows = 0;
        int index = 0;
        for (int p = 0; p < count; p++) {
            // A span size above the span count is cut down to it here, and a size below one is
            // raised to one. The library's GridLayoutManager throws IllegalArgumentException for
            // an item that needs more spans than it has.
            int size = Math.min(Math.max(spanSize(p), 1), spans);
            if (p == 0 || index + size > spans) {
                starts[rows++] = p;
                index = 0;
            }
            spanIndex[p] = index;
            index += size;
        }
        starts[rows++] = count;
        rowStarts = java.util.Arrays.copyOf(starts, rows);
    }

    private int rowOf(int position) {
        int row = java.util.Arrays.binarySearch(rowStarts, position);
        return row >= 0 ? row : -row - 2;
    }

    /** Gets and measures the views of a row into rowViews; returns the row's size along the scroll axis. */
    private int measureRow(RecyclerView.Recycler recycler, int row) {
        boolean vertical = orientation == VERTICAL;
        int spans = spans();
        int cross = vertical ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        int main = endEdge() - startEdge();
        int max = 0;
        rowViewCount = 0;
        for (int p = rowStarts[row]; p < rowStarts[row + 1]; p++) {
            View child = recycler.getViewForPosition(p);
            int span = Math.min(Math.max(spanSize(p), 1), spans);
            int crossSize = cross * (spanIndex[p] + span) / spans - cross * spanIndex[p] / spans;
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            Rect insets = recyclerView.decorInsets(child);
            int wUsed = insets.left + insets.right + lp.leftMargin + lp.rightMargin;
            int hUsed = insets.top + insets.bottom + lp.topMargin + lp.bottomMargin;
            child.measure(childSpec((vertical ? crossSize : main) - wUsed, lp.width, !vertical),
                    childSpec((vertical ? main : crossSize) - hUsed, lp.height, vertical));
            max = Math.max(max, vertical ? child.getMeasuredHeight() + hUsed : child.getMeasuredWidth() + wUsed);
            if (rowViewCount == rowViews.length) {
                rowViews = java.util.Arrays.copyOf(rowViews, rowViewCount * 2);
            }
            rowViews[rowViewCount++] = child;
        }
        return max;
    }

    /** Adds and places a row whose start is at edge; returns its size along the scroll axis. */
    private int layoutRow(RecyclerView.Recycler recycler, int row, int edge) {
        boolean vertical = orientation == VERTICAL;
        int size = measureRow(recycler, row);
        int spans = spans();
        int cross = vertical ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        int crossStart = vertical ? getPaddingLeft() : getPaddingTop();
        for (int i = 0; i < rowViewCount; i++) {
            View child = rowViews[i];
            addView(child);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            Rect insets = lp.decorInsets;
            int crossOffset = crossStart + cross * spanIndex[getPosition(child)] / spans;
            int left = (vertical ? crossOffset : edge) + insets.left + lp.leftMargin;
            int top = (vertical ? edge : crossOffset) + insets.top + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        return size;
    }

    private static int childSpec(int available, int dimension, boolean scrollAxis) {
        available = Math.max(available, 0);
        if (dimension >= 0) {
            return View.MeasureSpec.makeMeasureSpec(dimension, View.MeasureSpec.EXACTLY);
        }
        if (dimension == ViewGroup.LayoutParams.MATCH_PARENT) {
            return View.MeasureSpec.makeMeasureSpec(available, View.MeasureSpec.EXACTLY);
        }
        return View.MeasureSpec.makeMeasureSpec(scrollAxis ? 0 : available,
                scrollAxis ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.AT_MOST);
    }

    private int startEdge() {
        return orientation == VERTICAL ? getPaddingTop() : getPaddingLeft();
    }

    private int endEdge() {
        return orientation == VERTICAL ? getHeight() - getPaddingBottom() : getWidth() - getPaddingRight();
    }
}
