/*
 * Horizontal scroll view that snaps its content to pages one view-width wide. Touches go first to
 * a GestureDetector whose fling listener calls next() or previous(); any other release or cancel
 * snaps to the nearest page. Each measure derives the last-page index from the first child's
 * width. Each layout scrolls to the active page until that attempt reports success, then tells a
 * weakly held delegate, which also hears every scroll change. pageActive is shared by touch, next,
 * previous and restore.
 */
package com.pelnenix.bearing.client.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.lang.ref.WeakReference;

/**
 * {@code PaginationLayout} is a wrapper for {@code HorizontalScrollView},
 * designed to smooth out fixed-width scrolling (without the individual 
 * overhead).
 */
public class PaginationLayout extends HorizontalScrollView {
    private static boolean DEBUG = DebugConstants.DEBUG_PAGINATION;
    /**
     * Held weakly so this view does not keep its delegate alive; getDelegate returns null when it
     * is unset or collected.
     */
    protected WeakReference<PaginationLayoutDelegate> delegate;
    int                       pageActive = 0;
    /**
     * Zero-based index of the last page, set by refreshTotalPages; it is -1 when there is no
     * child.
     */
    int                       totalPages = 0;
    int                       startPage = 1;
    private int               childWidth = 0;
    /**
     * Stays true until scrollToPage reports success in onLayout, so the initial or restored page
     * is retried on every layout.
     */
    boolean                   scrollNeeded = true;
    protected final GestureDetector gestureDetector;
    
    public PaginationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new PaginationFlingListener());
        
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A detected gesture consumes the event; a true return here also stops
                // HorizontalScrollView's own touch handling, including its fling.
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    
                    int scrollX = v.getScrollX();
                    int totalWidth = v.getMeasuredWidth();
                    
                    // Rounds to the nearest page, and the width must be non-zero because it is the
                    // divisor. With width 1000, scrollX 1400 gives page 1 and 1600 gives page 2.
                    pageActive = (scrollX + (totalWidth / 2)) / totalWidth;
                    int scrollTo = pageActive * totalWidth;
                    
                    smoothScrollTo(scrollTo, 0);
                    return true;
                }
                
                return false;
            }
        });
    }
    
    public boolean scrollToPage(int page, boolean animated) {
        if (DEBUG) CCLogger.log(this.getClass(), "scrollToPage", "page " + page);
        boolean success = false;
        int totalWidth = this.getMeasuredWidth();
        int scrollTo = page * totalWidth;
        
        // Success needs an offset beyond one page width (page 2 or later) and a view wider than
        // its first child; the scroll happens either way.
        if (scrollTo > totalWidth && totalWidth > childWidth) {
            success = true;
        }

        if (DEBUG) CCLogger.log(this.getClass(), "scrollToPage", "scrolling to " + scrollTo + " of " + this.getMaxScrollAmount());
        
        if (animated) {
            this.smoothScrollTo(scrollTo, 0);
        }
        else {
            this.scrollTo(scrollTo, 0);
        }
        return success;
    }
    
    public int getActivePage() {
        return pageActive;
    }
    
    public void setStartPage(int page) {
        startPage = page;
    }
    
    protected void setTotalPages(int pages) {
        totalPages = pages;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setDelegate(PaginationLayoutDelegate delegate) {
        this.delegate = new WeakReference<PaginationLayoutDelegate>(delegate);
    }
    
    public PaginationLayoutDelegate getDelegate() {
        return delegate == null ? null : delegate.get();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
        // The extra measure and layout let refreshTotalPages, which reads the last laid-out width,
        // see the new size.
        post(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
        });
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    	super.onScrollChanged(l, t, oldl, oldt);
    	if(getDelegate() != null) {
    	    getDelegate().onScrollChanged(PaginationLayout.this);
    	}
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);
    	if (scrollNeeded) {
    	    boolean successful = scrollToPage(pageActive, false);
    	    if (successful) {
    	        scrollNeeded = false;
    	    }
    	}
    	// The delegate is told after the scroll attempt, so it reads the page this layout settled
    	// on.
    	if(getDelegate() != null) {
    	    getDelegate().didFinishLayout(PaginationLayout.this);
    	}
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        refreshTotalPages();
    }
    
    protected int refreshTotalPages() {
        int toReturn = 0;
        
        // Before the first layout the width is 0; then this returns 0 and leaves totalPages
        // unchanged. A 2500px child in a 1000px view gives ceil(2.5) - 1 = 2, so three pages; no
        // child gives -1.
        if (this.getWidth() != 0) {
            if (this.getChildCount() > 0) {
                toReturn = this.getChildAt(0).getMeasuredWidth();
            }

            childWidth = toReturn;
            toReturn = (int) Math.ceil((float)childWidth / this.getWidth()) - 1;
            setTotalPages(toReturn);

            if (DEBUG) CCLogger.log(
                    this.getClass().getSimpleName() + 
                    ":calculated " + (totalPages + 1) + " total pages (" + childWidth + " / " + this.getWidth() + ")");
        }

        return toReturn;
    }

    public void previous() {
        if (DEBUG) CCLogger.log(this.getClass().getSimpleName() + ":Scroll view will go back a page");

        // Clamps at 0 and, unlike next, checks neither the scroll position nor the total.
        pageActive = pageActive > 0 ? pageActive - 1 : 0;
        smoothScrollTo(pageActive * this.getWidth(), 0);
    }

    public void next() {
        if (DEBUG) CCLogger.log(this.getClass().getSimpleName() + ":Scroll view will go forward a page");

        int pageWidth = this.getWidth();
        // With width 1000, active page 1, scrollX 1000 and totalPages 2, this is 2000, so the view
        // scrolls there and the page becomes 2.
        int nextPage = (pageActive + 1) * pageWidth;

        // Only advance when the next page starts within one page width of the current scroll and is not past the last page.
        if ((nextPage - this.getScrollX()) <= pageWidth && pageActive < totalPages) {
            smoothScrollTo(nextPage, 0);
            pageActive++;
        }
        else {
            // Smooth-scrolls to the current offset and leaves the page unchanged.
            smoothScrollTo(this.getScrollX(), 0);
        }
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SavedState state = new SavedState(superState);
        // Only the page is saved; in a new instance scrollNeeded is true, so the next layout
        // scrolls to the restored page.
        state.activePage = pageActive;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        pageActive = savedState.activePage;
    }
    
    /**
     * Controls the actions that will occur when swiping left or right.
     */
    private class PaginationFlingListener extends AFlingListener {
        /**
         * These callbacks come from the gestureDetector built in the constructor and page this
         * layout.
         */
        @Override
        public void next() {
            PaginationLayout.this.next();
        }
        
        @Override
        public void previous() {
            PaginationLayout.this.previous();
        }
    }

    public static class SavedState extends BaseSavedState {
        int activePage = 0;

        /**
         * Reads in the same order as writeToParcel writes; the two must change together.
         */
        private SavedState(Parcel in) {
            super(in);
            activePage = in.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(activePage);
        }
        
        @Override
        public String toString() {
            return super.toString() + "activePage = " + activePage;
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Classes that consume {@code PaginationLayout} will need to respond to events
     * so that additional UI actions can be performed.
     */
    public static interface PaginationLayoutDelegate {
        /**
         * Called at the end of every onLayout, after the page scroll attempt.
         */
        public void didFinishLayout(PaginationLayout paginationLayout);
        /**
         * Called on every scroll offset change, including each step of a smooth scroll.
         */
        public void onScrollChanged(PaginationLayout paginationLayout);
    }
}
