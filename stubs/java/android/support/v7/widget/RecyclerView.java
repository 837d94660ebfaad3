package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;

/**
 * Stand-in for the support library's {@code android.support.v7.widget.RecyclerView}
 * (recyclerview-v7). A ViewGroup whose LayoutManager lays out the adapter's items: it creates and
 * binds a ViewHolder for each item that fits and reuses the holders of items that left the screen.
 * Item decorations add offsets around items and draw under and over them; adapter notifications
 * re-bind and re-lay out; touch drags, {@link #scrollBy} and {@link #scrollToPosition} scroll and
 * report to the OnScrollListeners.
 */
public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private final Recycler recycler = new Recycler();
    private final State state = new State();
    private final ArrayList<ItemDecoration> decorations = new ArrayList<>();
    private final ArrayList<OnScrollListener> scrollListeners = new ArrayList<>();
    private final AdapterDataObserver observer = new DataObserver();
    private final Rect tmpRect = new Rect();
    private final int touchSlop;
    private Adapter adapter;
    private LayoutManager layout;
    private int scrollState = SCROLL_STATE_IDLE;
    private boolean scrolledToPosition;
    private float lastTouchX, lastTouchY;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            recycler.recycleAll();
            recycler.pool.clear();
            this.adapter.unregisterAdapterDataObserver(observer);
            this.adapter.onDetachedFromRecyclerView(this);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
            adapter.onAttachedToRecyclerView(this);
        }
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (layout != null) {
            recycler.recycleAll();
            layout.recyclerView = null;
        }
        layout = layoutManager;
        if (layoutManager != null) {
            // A layout manager that is still attached to another RecyclerView is simply taken
            // over. The library throws IllegalArgumentException in that case.
            layoutManager.recyclerView = this;
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        setWillNotDraw(false);
        requestLayout();
    }

    public void removeItemDecoration(ItemDecoration decoration) {
        decorations.remove(decoration);
        setWillNotDraw(decorations.isEmpty());
        requestLayout();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void removeOnScrollListener(OnScrollListener listener) {
        scrollListeners.remove(listener);
    }

    public int getScrollState() {
        return scrollState;
    }

    /** Scrolls so that the item at the position starts the list; listeners hear onScrolled(0, 0) after the layout. */
    public void scrollToPosition(int position) {
        if (layout != null) {
            setScrollState(SCROLL_STATE_IDLE);
            layout.scrollToPosition(position);
            scrolledToPosition = true;
        }
    }

    /** Moves the content by the given pixels; listeners see it settle, scroll and come to rest. */
    @Override
    public void scrollBy(int x, int y) {
        if (layout == null || scrollState == SCROLL_STATE_DRAGGING) {
            scrollByInternal(x, y);
            return;
        }
        // Unlike this stub, the library's scrollBy leaves the scroll state alone, so listeners
        // there hear no SETTLING and IDLE changes around a programmatic scroll.
        setScrollState(SCROLL_STATE_SETTLING);
        scrollByInternal(x, y);
        setScrollState(SCROLL_STATE_IDLE);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return layout != null && layout.canScrollVertically() && layout.canScrollFurther(direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return layout != null && layout.canScrollHorizontally() && layout.canScrollFurther(direction);
    }

    public ViewHolder getChildViewHolder(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof LayoutParams ? ((LayoutParams) lp).viewHolder : null;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder == null ? NO_POSITION : holder.getAdapterPosition();
    }

    private void scrollByInternal(int x, int y) {
        if (layout == null || adapter == null || getWidth() == 0) {
            return;
        }
        state.itemCount = adapter.getItemCount();
        int dx = layout.canScrollHorizontally() ? layout.scrollHorizontallyBy(x, recycler, state) : 0;
        int dy = layout.canScrollVertically() ? layout.scrollVerticallyBy(y, recycler, state) : 0;
        if (dx != 0 || dy != 0) {
            invalidate();
            dispatchOnScrolled(dx, dy);
        }
    }

    private void setScrollState(int newState) {
        if (newState == scrollState) {
            return;
        }
        scrollState = newState;
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrollStateChanged(this, newState);
        }
    }

    private void dispatchOnScrolled(int dx, int dy) {
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrolled(this, dx, dy);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The size comes only from the measure specs, so a wrap_content RecyclerView takes all the
        // room it is offered. The library with a LinearLayoutManager measures the items and wraps
        // them.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layout == null || adapter == null) {
            recycler.recycleAll();
            return;
        }
        state.itemCount = adapter.getItemCount();
        layout.onLayoutChildren(recycler, state);
        recycler.recycleScrap();
        // Only a scrollToPosition leads to onScrolled(0, 0) here. The library also sends it after
        // any layout that changes the range of shown items, such as one that follows an adapter
        // change.
        if (scrolledToPosition) {
            scrolledToPosition = false;
            dispatchOnScrolled(0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(c, this, state);
        }
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        for (ItemDecoration decoration : decorations) {
            decoration.onDrawOver(c, this, state);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return trackTouch(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        trackTouch(e);
        return layout != null;
    }

    /** Follows a finger drag along the directions the layout manager scrolls; true while dragging. */
    private boolean trackTouch(MotionEvent e) {
        if (layout == null) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = e.getX();
                lastTouchY = e.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                int dx = layout.canScrollHorizontally() ? (int) (lastTouchX - e.getX()) : 0;
                int dy = layout.canScrollVertically() ? (int) (lastTouchY - e.getY()) : 0;
                if (scrollState != SCROLL_STATE_DRAGGING) {
                    if (Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop) {
                        return false;
                    }
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                lastTouchX = e.getX();
                lastTouchY = e.getY();
                scrollByInternal(dx, dy);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release always goes straight to idle, with no fling. The library flings on a
                // fast release and reports SCROLL_STATE_SETTLING until the fling stops.
                setScrollState(SCROLL_STATE_IDLE);
                return false;
            default:
                return scrollState == SCROLL_STATE_DRAGGING;
        }
    }

    /** Sums the offsets every decoration asks for around the child into its layout params. */
    Rect decorInsets(View child) {
        Rect insets = ((LayoutParams) child.getLayoutParams()).decorInsets;
        insets.setEmpty();
        for (ItemDecoration decoration : decorations) {
            tmpRect.setEmpty();
            decoration.getItemOffsets(tmpRect, child, this, state);
            insets.left += tmpRect.left;
            insets.top += tmpRect.top;
            insets.right += tmpRect.right;
            insets.bottom += tmpRect.bottom;
        }
        return insets;
    }

    private void markHoldersChanged() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildViewHolder(getChildAt(i)).bound = false;
        }
        requestLayout();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    /** Item layout params: margins, plus the holder of the item and its decoration offsets. */
    public static class LayoutParams extends MarginLayoutParams {
        ViewHolder viewHolder;
        final Rect decorInsets = new Rect();

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /** Hands out bound item views to the layout manager and keeps the unused holders per view type. */
    public final class Recycler {
        final SparseArray<ArrayList<ViewHolder>> pool = new SparseArray<>();
        /** Holders handed out in this layout pass that are not children (yet). */
        final ArrayList<ViewHolder> scrap = new ArrayList<>();

        /** Returns the view of the item, bound to it: the child already showing it, else a reused or new holder's. */
        @SuppressWarnings("unchecked")
        public View getViewForPosition(int position) {
            // A position outside the adapter's range reaches the adapter unchecked. The library
            // throws IndexOutOfBoundsException for it.
            int type = adapter.getItemViewType(position);
            ViewHolder holder = null;
            for (int i = 0; i < getChildCount() && holder == null; i++) {
                ViewHolder h = getChildViewHolder(getChildAt(i));
                holder = h.position == position && h.itemViewType == type ? h : null;
            }
            for (int i = 0; i < scrap.size() && holder == null; i++) {
                ViewHolder h = scrap.get(i);
                holder = h.position == position && h.itemViewType == type ? h : null;
            }
            if (holder == null) {
                ArrayList<ViewHolder> pooled = pool.get(type);
                holder = pooled != null && !pooled.isEmpty() ? pooled.remove(pooled.size() - 1)
                        : adapter.createViewHolder(RecyclerView.this, type);
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                LayoutParams rlp = lp == null ? (LayoutParams) generateDefaultLayoutParams()
                        : checkLayoutParams(lp) ? (LayoutParams) lp : (LayoutParams) generateLayoutParams(lp);
                rlp.viewHolder = holder;
                holder.itemView.setLayoutParams(rlp);
                scrap.add(holder);
            }
            if (!holder.bound || holder.position != position) {
                adapter.bindViewHolder(holder, position);
            }
            return holder.itemView;
        }

        /** Starts a layout pass: children not added again before {@link #recycleScrap} are recycled. */
        void startPass() {
            for (int i = 0; i < getChildCount(); i++) {
                getChildViewHolder(getChildAt(i)).used = false;
            }
        }

        void attach(View child) {
            ViewHolder holder = getChildViewHolder(child);
            holder.used = true;
            if (child.getParent() == null) {
                scrap.remove(holder);
                int index = 0;
                while (index < getChildCount() && getChildViewHolder(getChildAt(index)).position < holder.position) {
                    index++;
                }
                addViewInLayout(child, index, child.getLayoutParams(), true);
            }
        }

        /** Gives back a view got in this pass but not added, so the pass can reuse its holder. */
        void release(View view) {
            ViewHolder holder = getChildViewHolder(view);
            if (view.getParent() == null && scrap.remove(holder)) {
                recycle(holder);
            }
        }

        void recycleScrap() {
            for (int i = getChildCount() - 1; i >= 0; i--) {
                ViewHolder holder = getChildViewHolder(getChildAt(i));
                if (!holder.used) {
                    removeViewInLayout(holder.itemView);
                    recycle(holder);
                }
            }
            for (ViewHolder holder : scrap) {
                recycle(holder);
            }
            scrap.clear();
        }

        void recycleAll() {
            for (int i = getChildCount() - 1; i >= 0; i--) {
                ViewHolder holder = getChildViewHolder(getChildAt(i));
                removeViewAt(i);
                recycle(holder);
            }
        }

        @SuppressWarnings("unchecked")
        private void recycle(ViewHolder holder) {
            holder.position = NO_POSITION;
            holder.bound = false;
            if (adapter != null) {
                adapter.onViewRecycled(holder);
            }
            ArrayList<ViewHolder> pooled = pool.get(holder.itemViewType);
            if (pooled == null) {
                pool.put(holder.itemViewType, pooled = new ArrayList<>());
            }
            // The pool grows without limit. The library's RecycledViewPool keeps at most five
            // holders per view type by default.
            pooled.add(holder);
        }
    }

    /** Any change to the adapter's data re-binds the shown items and lays them out again. */
    private class DataObserver extends AdapterDataObserver {
        /**
         * Every kind of notification only marks the shown holders unbound and lays out again,
         * without shifting positions or animating. The library rebinds only the affected items and
         * runs its ItemAnimator.
         */
        @Override
        public void onChanged() {
            markHoldersChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            markHoldersChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            markHoldersChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            markHoldersChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            markHoldersChanged();
        }
    }

    /** Supplies the item views: how many items, which view type, and how to create and bind holders. */
    public abstract static class Adapter<VH extends ViewHolder> {
        private final ArrayList<AdapterDataObserver> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public void onViewRecycled(VH holder) {
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        }

        public final VH createViewHolder(ViewGroup parent, int viewType) {
            VH holder = onCreateViewHolder(parent, viewType);
            holder.itemViewType = viewType;
            return holder;
        }

        public final void bindViewHolder(VH holder, int position) {
            holder.position = position;
            // The id is fetched on every bind here. The library stores getItemId only when the
            // adapter has stable ids.
            holder.itemId = getItemId(position);
            holder.bound = true;
            onBindViewHolder(holder, position);
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            // Duplicates are added here, and removing an observer that is not registered is
            // ignored. The library's adapter throws IllegalStateException in both cases.
            observers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            observers.remove(observer);
        }

        public final boolean hasObservers() {
            return !observers.isEmpty();
        }

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver o : new ArrayList<>(observers)) {
                o.onChanged();
            }
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) {
                o.onItemRangeChanged(positionStart, itemCount);
            }
        }

        public final void notifyItemInserted(int position) {
            notifyItemRangeInserted(position, 1);
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) {
                o.onItemRangeInserted(positionStart, itemCount);
            }
        }

        public final void notifyItemRemoved(int position) {
            notifyItemRangeRemoved(position, 1);
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) {
                o.onItemRangeRemoved(positionStart, itemCount);
            }
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) {
                o.onItemRangeMoved(fromPosition, toPosition, 1);
            }
        }
    }

    /** Hears an adapter's change notifications. */
    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }

        public void onItemRangeChanged(int positionStart, int itemCount) {
        }

        public void onItemRangeInserted(int positionStart, int itemCount) {
        }

        public void onItemRangeRemoved(int positionStart, int itemCount) {
        }

        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        }
    }

    /** One item's view and where it is bound. */
    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;
        long itemId = NO_ID;
        boolean bound;
        boolean used;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The adapter position, or NO_POSITION while the data changed since the bind. */
        public final int getAdapterPosition() {
            // Any notification makes this NO_POSITION until the next bind. In the library it is
            // NO_POSITION only after notifyDataSetChanged or the item's removal; otherwise it
            // gives the position shifted by pending inserts, removals and moves.
            return bound ? position : NO_POSITION;
        }

        public final int getLayoutPosition() {
            return position;
        }

        public final int getItemViewType() {
            return itemViewType;
        }

        public final long getItemId() {
            return itemId;
        }
    }

    /** Places the item views; subclasses do the layout in {@link #onLayoutChildren}. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public void onLayoutChildren(Recycler recycler, State state) {
        }

        public boolean canScrollVertically() {
            return false;
        }

        public boolean canScrollHorizontally() {
            return false;
        }

        public int scrollVerticallyBy(int dy, Recycler recycler, State state) {
            return 0;
        }

        public int scrollHorizontallyBy(int dx, Recycler recycler, State state) {
            return 0;
        }

        /** Whether content lies beyond the start (direction &lt; 0) or end (direction &gt; 0) edge. */
        boolean canScrollFurther(int direction) {
            return false;
        }

        public void scrollToPosition(int position) {
        }

        /**
         * This RecyclerView never calls this method when saving or restoring. The library's
         * RecyclerView stores the layout manager's state inside its own instance state.
         */
        public Parcelable onSaveInstanceState() {
            return null;
        }

        public void onRestoreInstanceState(Parcelable state) {
        }

        public void requestLayout() {
            if (recyclerView != null) {
                recyclerView.requestLayout();
            }
        }

        /** Marks the attached item views as scrap: those not added again in this pass get recycled. */
        public void detachAndScrapAttachedViews(Recycler recycler) {
            // The children stay attached, so getChildCount still counts them during the pass. The
            // library detaches them into the scrap.
            recycler.startPass();
        }

        /** Adds the view from {@link Recycler#getViewForPosition} in adapter order, or keeps it if attached. */
        public void addView(View child) {
            // A new view is inserted by adapter position here. The library's addView(child)
            // appends the view after the last child, and addView(child, index) places it at the
            // given index.
            recyclerView.recycler.attach(child);
        }

        public int getChildCount() {
            return recyclerView == null ? 0 : recyclerView.getChildCount();
        }

        public View getChildAt(int index) {
            return recyclerView == null ? null : recyclerView.getChildAt(index);
        }

        public int getItemCount() {
            Adapter adapter = recyclerView == null ? null : recyclerView.getAdapter();
            return adapter == null ? 0 : adapter.getItemCount();
        }

        public int getPosition(View view) {
            return recyclerView.getChildViewHolder(view).getLayoutPosition();
        }

        public int getWidth() {
            return recyclerView == null ? 0 : recyclerView.getWidth();
        }

        public int getHeight() {
            return recyclerView == null ? 0 : recyclerView.getHeight();
        }

        public int getPaddingLeft() {
            return recyclerView == null ? 0 : recyclerView.getPaddingLeft();
        }

        public int getPaddingTop() {
            return recyclerView == null ? 0 : recyclerView.getPaddingTop();
        }

        public int getPaddingRight() {
            return recyclerView == null ? 0 : recyclerView.getPaddingRight();
        }

        public int getPaddingBottom() {
            return recyclerView == null ? 0 : recyclerView.getPaddingBottom();
        }
    }

    /** Adds offsets around items and draws under ({@link #onDraw}) or over ({@link #onDrawOver}) them. */
    public abstract static class ItemDecoration {
        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }

        public void onDrawOver(Canvas c, RecyclerView parent, State state) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    /** Hears scroll state changes and scroll steps. */
    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    /** What a layout pass works on. */
    public static class State {
        int itemCount;

        public int getItemCount() {
            return itemCount;
        }
    }
}
