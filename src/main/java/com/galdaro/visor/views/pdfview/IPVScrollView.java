/*
 * Pans the first child of a view group by changing the group's own scroll offset. Children are
 * measured unconstrained and laid out at the origin, so the scroll range on each axis is the child
 * size minus the view size, and never negative. onInterceptTouchEvent claims a one-finger gesture
 * once it passes the touch slop toward a side that can still scroll. onTouchEvent then moves by
 * the finger delta, clamped to that range, and a fast release starts an OverScroller fling that
 * computeScroll advances frame by frame. Each scroll change is offered to the child through
 * InvalidateCallback.
 */
package com.galdaro.visor.views.pdfview;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.galdaro.visor.views.PMTouchHandler;

/**
 * Holder of one reader page that scrolls in both directions: its child keeps the size it measures
 * (the zoomed page), a one-finger drag or fling pans it while the child is larger than this view,
 * and the child is told when a pan needs a redraw of its tiles.
 */
public class IPVScrollView extends ViewGroup implements PMTouchHandler {

    public interface InvalidateCallback {
        boolean needInvalidate(float lastScrollX, float lastScrollY, float scrollX, float scrollY);
    }

    private final OverScroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;

    public IPVScrollView(Context context) {
        super(context);
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Scroll position n kept inside the range of a child of size child seen through a view of
     * size my: 0 when the child fits or n is negative, child - my past the end.
     */
    public static int clamp(int n, int my, int child) {
        // Example: with my 400 and child 1000, n 700 gives 600 because 400 + 700 passes 1000,
        // while n 300 stays 300; with a child of 300 and my 400, every n gives 0.
        if (my >= child || n < 0) {
            return 0;
        }
        if (my + n > child) {
            return child - my;
        }
        return n;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // UNSPECIFIED lets each child take its full zoomed size instead of being shrunk to this
        // view, and that difference is what creates a scroll range.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(unspecified, unspecified);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child sits at the origin and l, t, r, b are ignored; panning comes only from
            // this view's scroll offset.
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    private int getScrollRangeX() {
        // Zero when there is no child or the child is no wider than this view; a 1500 px child in
        // a 1000 px view gives 500.
        return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getWidth() - getWidth());
    }

    private int getScrollRangeY() {
        return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getHeight() - getHeight());
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // A negative direction asks whether content can move back, and a positive one whether it
        // can move forward; direction 0 answers false.
        return direction < 0 ? getScrollX() > 0 : direction > 0 && getScrollX() < getScrollRangeX();
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return direction < 0 ? getScrollY() > 0 : direction > 0 && getScrollY() < getScrollRangeY();
    }

    @Override
    public boolean isAbleToScrollHorizontally(float x, float y, float dx, int numPointers) {
        // A move with more than one pointer always answers false; the sign of dx picks the
        // direction, so a dx of 0 answers false.
        return numPointers == 1 && canScrollHorizontally((int) Math.signum(dx));
    }

    @Override
    public boolean isAbleToScrollVertically(float x, float y, float dy, int numPointers) {
        return numPointers == 1 && canScrollVertically((int) Math.signum(dy));
    }

    @Override
    public boolean canViewPagerIntercept(float x, float y) {
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Down only records the start point and returns false, so children still get taps.
                mLastX = ev.getX();
                mLastY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && ev.getPointerCount() == 1) {
                    float dx = mLastX - ev.getX();
                    float dy = mLastY - ev.getY();
                    // dx and dy are start minus current, so a finger moving left gives a positive
                    // dx and asks canScrollHorizontally(1).
                    if ((Math.abs(dx) > mTouchSlop && canScrollHorizontally((int) Math.signum(dx)))
                            || (Math.abs(dy) > mTouchSlop && canScrollVertically((int) Math.signum(dy)))) {
                        mDragging = true;
                        // Restarting from the current point keeps the slop distance from being
                        // applied as a jump on the first drag move.
                        mLastX = ev.getX();
                        mLastY = ev.getY();
                        // Stops ancestors, such as the pager, from intercepting the rest of this
                        // gesture.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A second finger ends the claim, so a multi-finger gesture goes on to the
                // children.
                mDragging = false;
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The tracker lives from the first event until endDrag recycles it on up or cancel.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any running fling, so the finger takes over at the current
                // offset.
                mScroller.forceFinished(true);
                mLastX = ev.getX();
                mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() == 1) {
                    // The size passed as child is view size plus range, which is the child's size,
                    // so the offset stays in 0..range; with range 500 and offset 480, a 40 px move
                    // gives 500.
                    scrollTo(clamp(getScrollX() + (int) (mLastX - ev.getX()), getWidth(), getWidth() + getScrollRangeX()),
                            clamp(getScrollY() + (int) (mLastY - ev.getY()), getHeight(), getHeight() + getScrollRangeY()));
                }
                // The last point is updated even while several fingers are down, so the offset
                // does not jump when only one finger remains.
                mLastX = ev.getX();
                mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger goes on from where it is.
                int remaining = ev.getActionIndex() == 0 ? 1 : 0;
                mLastX = ev.getX(remaining);
                mLastY = ev.getY(remaining);
                break;
            case MotionEvent.ACTION_UP:
                // Velocity is in pixels per second, capped at the system's maximum fling speed.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                int vx = (int) mVelocityTracker.getXVelocity();
                int vy = (int) mVelocityTracker.getYVelocity();
                if (Math.abs(vx) > mMinFlingVelocity || Math.abs(vy) > mMinFlingVelocity) {
                    // Velocities are negated because the scroll offset grows opposite to finger
                    // motion; the fling is bounded by 0 and the scroll range on each axis.
                    mScroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, getScrollRangeX(), 0, getScrollRangeY());
                    // Starts the frame loop that computeScroll keeps going.
                    ViewCompat.postInvalidateOnAnimation(this);
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            default:
                break;
        }
        return true;
    }

    private void endDrag() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns false once the fling has finished, which ends the chain of
        // invalidations.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View child = getChildAt(0);
        // The child decides from the old and new offsets whether the move needs a redraw; a child
        // without the callback is not invalidated here.
        if (child instanceof InvalidateCallback && ((InvalidateCallback) child).needInvalidate(oldl, oldt, l, t)) {
            child.invalidate();
        }
    }
}
