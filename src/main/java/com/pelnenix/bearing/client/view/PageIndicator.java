/*
 * Horizontal page indicator that lays out a left arrow, one circle per page and a right arrow in a
 * row, and acts as a PaginationLayout delegate. When the pagination finishes a layout with a
 * different page count, the children are rebuilt and a relayout is posted. On each scroll, a
 * changed active page refreshes the arrows' visibility and the circles' alpha. The count kept here
 * follows the pagination's zero-based last-page index, so a count of 2 yields three circles.
 */
package com.pelnenix.bearing.client.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.view.Arrow;
import com.pelnenix.view.Circle;

import java.util.Vector;

import mobile.appr0Xok3vFUX.R;

/**
 * Simple page indicator.
 * This class consumes the PaginationLayoutDelegate to provide (mostly-
 * automated) customization.
 */
public class PageIndicator extends ViewGroup implements PaginationLayout.PaginationLayoutDelegate {
	private static final String TAG = PageIndicator.class.getSimpleName();

	/**
	 * Zero-based last-page index from the pagination, plus one when _twitterEnabled is set; 0
	 * hides the whole indicator.
	 */
	private     int                     totalPages = 0;
	/**
	 * Circle layouts in page order; they sit between the arrows, so circle i is child i + 1.
	 */
	private 	Vector<View>            circles;        // circle_indicators
	private     boolean                 enabled = true;
	private     LayoutInflater          inflater;
	private Arrow leftArrow;
	private Arrow rightArrow;
	int activePage = 0;
	private boolean _twitterEnabled;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPageIndicator(context);
	}

	public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		initPageIndicator(context);
	}

	public PageIndicator(Context context, View masterView) {
		super(context);
		initPageIndicator(context);
	}

	/**
	 * The arrows are inflated once with no parent and reused across rebuilds; initChildren here
	 * runs with totalPages 0, which hides the indicator until a count arrives.
	 */
	protected void initPageIndicator(Context context) {
		inflater        =  LayoutInflater.from(context);
		leftArrow = (Arrow)inflater.inflate(R.layout.arrow_left, null);
		rightArrow = (Arrow)inflater.inflate(R.layout.arrow_right, null);
		initChildren();
	}

	Vector<View> getCircles() {
		if(circles == null) {
			circles = new Vector<View>();
		}
		return circles;
	}

	public void setTotalPages(int pages) {
		totalPages = (_twitterEnabled) ? pages + 1: pages;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = 0;
		int height = 0;
		int count = getChildCount();
		int spec = 0;
		float padding = 0;
		if(getResources() != null) {
			// Each child is measured as a square of exactly page_indicator_width; without
			// resources the spec stays 0, an unspecified size of 0.
			spec = MeasureSpec.makeMeasureSpec((int) getResources().getDimension(R.dimen.page_indicator_width), MeasureSpec.EXACTLY);
			padding = getResources().getDimension(R.dimen.padding_standard);
		}
		for(int i = 0; i < count; i++) {
			View view = getChildAt(i);
			if(view != null) {
				view.measure(spec, spec);
				// The compound assignment truncates to int at each step; three 20px children with
				// 8px padding sum to 84, and removing the trailing padding below gives 76.
				width += view.getMeasuredWidth() + padding;
				height = Math.max(height, view.getMeasuredHeight());
			}
		}
		if(width > 0) {
			width -= padding;
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int leftPadding = 0;
		int count = getChildCount();
		float padding = 0;
		if(getResources() != null) {
			padding = getResources().getDimension(R.dimen.padding_standard);
		}
		// leftPadding is the running x position; children go left to right, centred vertically by
		// getOffsetY, and GONE children take no room.
		for(int i = 0; i < count; i++) {
			View view = getChildAt(i);
			if(view != null && view.getVisibility() != View.GONE) {
				int top = (int) getOffsetY(view);
				view.layout(leftPadding, top, view.getMeasuredHeight() + leftPadding, view.getMeasuredWidth() + top);
				leftPadding += view.getMeasuredWidth() + padding;
			}

		}
	}

	public void onPageChanged(int activePage) {
		// Skips work when the page is unchanged, since onScrollChanged calls this on every scroll
		// offset change.
		if(activePage != this.activePage) {
			this.activePage = activePage;
			updateColorStates(activePage);
		}
	}

	@Override
	public void onScrollChanged(PaginationLayout pagination) {
		onPageChanged(pagination.getActivePage());
	}

	@Override
	public void didFinishLayout(PaginationLayout pagination) {
		if(totalPages != pagination.getTotalPages()) {
			setTotalPages(pagination.getTotalPages());
			activePage = pagination.getActivePage();
			initChildren();
			// Posted because this runs inside PaginationLayout.onLayout; deferring it lets the
			// indicator re-measure for the new child count after that pass.
			this.post(new Runnable() {

				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	
	protected synchronized void initChildren() {
		// Must come first: the reused arrows still have this view as parent, and addView rejects a
		// child that has one. getCircles() also creates the vector that the loop adds to directly.
		removeAllViews();
		getCircles().clear();
		addView(leftArrow);

		// Runs totalPages + 1 times; with totalPages 2 the children are left arrow, three circles,
		// right arrow.
		for(int i = 0; i <= totalPages; i++) {
			View circleLayout = inflater.inflate(R.layout.view_circle, null);
			circles.add(circleLayout);
			addView(circleLayout);
		}
		addView(rightArrow);
		updateColorStates((_twitterEnabled) ? 1 : activePage);
	}

	/**
	 * INVISIBLE keeps the arrows' space so the circles don't shift. With totalPages 2 and
	 * activePage 2, the left arrow shows, the right hides, and the third circle is at full alpha
	 * with the others at half.
	 */
	public void updateColorStates(int activePage) {
		if(enabled && totalPages > 0) {
			setVisibility(View.VISIBLE);
			if(activePage == 0) {
				leftArrow.setVisibility(View.INVISIBLE);
			} else {
				leftArrow.setVisibility(View.VISIBLE);
			}

			if(activePage < totalPages) {
				rightArrow.setVisibility(View.VISIBLE);
			} else {
				rightArrow.setVisibility(View.INVISIBLE);
			}
			for(int i = 0; i < circles.size(); i++){
				// Each circle layout must contain a Circle with id circle_indicator, or this lookup
				// fails.
				Circle circle = circles.get(i).findViewById(R.id.circle_indicator);
				if(i == activePage) {
					circle.setAlpha(1);
				} else {
					circle.setAlpha(0.5f);
				}
			}
		} else {
			setVisibility(View.GONE);
		}
	}

	/**
	 * Centres a child in this view's measured height; a 40px view and a 20px child give 10.
	 */
	float getOffsetY(View child) {
		return (getMeasuredHeight() - child.getMeasuredHeight()) / 2.0f;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();

		SavedState state = new SavedState(superState);
		// Only the page is saved; the count and the children return through the next
		// didFinishLayout.
		state.activePage = activePage;
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		activePage = savedState.activePage;
	}

	public static class SavedState extends BaseSavedState {
		int activePage = 0;

		/**
		 * Reads in the same order as writeToParcel writes; changing one requires changing the
		 * other.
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
}
