/*
 * Lays out every adapter row side by side and scrolls them horizontally. Every measure pass asks
 * the adapter for every row, reusing the child at the same index, and sums the rows' widths into
 * mContentWidth. Layout then places the children left to right, shifted by mOffset. Drags and
 * flings from the GestureDetector change mOffset through scrollToOffset, which clamps it to
 * 0..getMaxOffset() and lays the children out again. A running fling advances in computeScroll,
 * one frame at a time.
 */
package com.galdaro.visor.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * List whose rows are laid out side by side and scrolled horizontally by dragging or flinging. A
 * tap on a row reaches the OnItemClickListener with that row's view.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Pixels of content scrolled off the left edge, kept between 0 and getMaxOffset().
     */
    private int mOffset;
    /**
     * Sum of the measured row widths, recomputed on each onMeasure, which getMaxOffset depends on.
     */
    private int mContentWidth;
    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling, so touching the list catches it; returning true lets the
                // detector see the rest of the gesture.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the current x, so dragging the finger left
                // (positive distanceX) raises the offset and moves the rows left.
                scrollToOffset(mOffset + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because the offset grows opposite to the finger; the
                // fling is bounded to the valid offsets, and postInvalidate starts the
                // computeScroll loop.
                mScroller.fling(mOffset, 0, (int) -velocityX, 0, 0, getMaxOffset(), 0, 0);
                postInvalidate();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Child edges are in this view's coordinates after layout, as is the tap, and
                    // child index i is adapter position i because onMeasure adds row i at index i.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregisters from the old adapter, so its changes no longer trigger layouts here.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        mOffset = 0;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // Sums the widths of the rows before the position, then clamps. With widths 100, 120 and
        // 80, position 2 gives 220. A position past the child count stops at the last child.
        int left = 0;
        for (int i = 0; i < position && i < getChildCount(); i++) {
            left += getChildAt(i).getMeasuredWidth();
        }
        scrollToOffset(left);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The rows are built again from the adapter on every pass, reusing the current views.
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        // Rows may be at most as tall as the inner height, while their width is UNSPECIFIED so
        // each takes its natural width.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.AT_MOST);
        mContentWidth = 0;
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View child = mAdapter.getView(i, old, this);
            // A different view from the adapter replaces the old one at the same index; a row
            // without layout params wraps its width and fills the height.
            if (child != old) {
                if (old != null) {
                    removeViewInLayout(old);
                }
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, i, params, true);
            }
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
            mContentWidth += child.getMeasuredWidth();
        }
        // Drops the surplus children when the adapter now has fewer rows.
        while (getChildCount() > count) {
            removeViewInLayout(getChildAt(getChildCount() - 1));
        }
        mOffset = Math.max(0, Math.min(mOffset, getMaxOffset()));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Starts at the left padding minus the scroll offset, so rows scrolled past show partly or
        // sit off-screen to the left.
        int x = getPaddingLeft() - mOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Asks the ancestors not to intercept this gesture, so an enclosing pager does not
            // take the horizontal drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        // Runs while a fling is in progress, moving to the scroller's current x and asking for
        // another frame.
        if (mScroller.computeScrollOffset()) {
            scrollToOffset(mScroller.getCurrX());
            postInvalidate();
        }
    }

    private int getMaxOffset() {
        // Content width minus the visible inner width, never below 0: content 1500 in a 1000 wide
        // view gives 500, content 800 gives 0.
        return Math.max(0, mContentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private void scrollToOffset(int offset) {
        int clamped = Math.max(0, Math.min(offset, getMaxOffset()));
        if (clamped != mOffset) {
            mOffset = clamped;
            // Calls onLayout directly to move the children without a new measure pass; nothing is
            // done when the clamped offset is unchanged.
            onLayout(false, getLeft(), getTop(), getRight(), getBottom());
            invalidate();
        }
    }
}
