package com.galdaro.visor.views;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.xml.objects.IssueItems;

/**
 * A ViewPager whose swiping can be disabled. It defers touch interception to PMTouchHandler views,
 * and can force a 4:3 measured size.
 */
public class IPViewPager extends ViewPager {

    private boolean swipe = true;
    private final IssueItems mIssueItems;

    public IPViewPager(Context context, IssueItems issueItems) {
        super(context);

        mIssueItems = issueItems;

        setContentDescription("IPViewPager");

        initView();
    }

    private void initView() {
        LayoutParams params = new LayoutParams();
        params.width = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.WRAP_CONTENT;
        setLayoutParams(params);
    }

    public boolean isSwipe() {
        return swipe;
    }

    public void setSwipe(boolean swipe) {
        this.swipe = swipe;
    }

    /**
     * Only lets the pager intercept when swiping is enabled and no child handler objects.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The check walks from the root view, not just this pager, so the touch is moved into the
        // root's coordinates. super only sees the event when swiping is on and no handler objects.
        int[] offset = new int[2];
        getLocationInWindow(offset);
        return swipe && canInterceptTouchEvent(getRootView(), false, (int) ev.getX() + offset[0], (int) ev.getY() + offset[1]) &&
            super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        boolean land = false;

        // Orientation comes from the first page of list 0. If that list is empty, the size
        // measured by super stays.
        if (mIssueItems.getPages(0).size() != 0) {

            // Pages that are exactly square count as portrait.
            if (mIssueItems.getPages(0).get(0).getWidth().intValue()
                    > mIssueItems.getPages(0).get(0).getHeight().intValue()) {
                land = true;
            }

            float origWidth = this.getMeasuredWidth();
            float origHeight = this.getMeasuredHeight();

            // The size is changed only when the issue is 4:3 for the current orientation and the
            // app fixes the ratio to 4:3.
            if (mIssueItems.isFourThirds(getResources().getConfiguration().orientation) && AppConfig.getInstance().isFixedRatio43()) {
                // 1280x800 has ratio 1.6, so height is kept. Landscape gives width 1066 and
                // portrait gives width 600, both truncated.
                if (origWidth / origHeight >= 4f / 3f) {
                    // scale with height
                    if (land) {
                        int newWidth = (int) (origHeight * 4 / 3);
                        setMeasuredDimension(newWidth, (int) origHeight);
                    } else {
                        int newWidth = (int) (origHeight * 3 / 4);
                        setMeasuredDimension(newWidth, (int) origHeight);
                    }

                } else {
                    // 800x1280: landscape gives height 600 and portrait gives height 1066.
                    if (origHeight / origWidth >= 4f / 3f) {
                        //scale with width
                        if (land) {
                            int newHeight = (int) (origWidth * 3 / 4);
                            setMeasuredDimension((int) origWidth, newHeight);
                        } else {
                            int newHeight = (int) (origWidth * 4 / 3);
                            setMeasuredDimension((int) origWidth, newHeight);
                        }
                    } else {

                        //scale with width
                        if (land) {
                            int newHeight = (int) (origWidth * 3 / 4);
                            setMeasuredDimension((int) origWidth, newHeight);
                        } else {
                            int newWidth = (int) (origHeight * 3 / 4);
                            setMeasuredDimension(newWidth, (int) origHeight);
                        }

                    }
                }
            }
        }
    }

    /**
     * Tests scrollability within child views of v given a delta of dx.
     *
     * @param v      View to test for horizontal scrollability
     * @param checkV Whether the view v passed should itself be checked for scrollability (true),
     *               or just its children (false).
     * @param dx     Delta scrolled in pixels
     * @param x      X coordinate of the active touch point
     * @param y      Y coordinate of the active touch point
     * @return true if child views of v can be scrolled by delta of dx.
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {

            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();

            // A PMTouchHandler is asked first, with scroll-adjusted coordinates and dx negated,
            // the same as ViewPager's own check.
            if (v instanceof PMTouchHandler) {
                if (((PMTouchHandler) v).isAbleToScrollHorizontally(v.getScrollX() + x, v.getScrollY() + y, -dx, 1)) {
                    return true;
                }
            }

            final int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                final View child = group.getChildAt(i);

                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() &&
                    y + scrollY >= child.getTop() && y + scrollY < child.getBottom()) {
                    // ¡ Rullo si hay sectores de swipe no validos !
                    final PMTouchHandler cPMV;
                    // The page under the touch decides on its own, without looking at its
                    // children. Its answer is returned even when it is false.
                    if (child instanceof  ViewPagerPage) {
                        cPMV = (PMTouchHandler) child;
                        return cPMV.isAbleToScrollHorizontally(x + scrollX - child.getLeft(), y + scrollY - child.getTop(), -dx, 1);
                    }else if (canScroll(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                        return true;
                    }
                }
            }
        }

        return checkV && ViewCompat.canScrollHorizontally(v, -dx);
    }

    /**
     * Returns false if any PMTouchHandler on the path refuses. Inside a handler, every child is
     * checked whether or not it lies under the touch point.
     */
    protected boolean canInterceptTouchEvent(View v, boolean checkV, int x, int y) {
        if (v instanceof ViewGroup) {

            if (v instanceof PMTouchHandler && !((PMTouchHandler) v).canViewPagerIntercept(x, y)) {
                return false;
            }

            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();

            final int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                final View child = group.getChildAt(i);

                if (v instanceof  PMTouchHandler) {
                    if (!canInterceptTouchEvent(child, true, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                        return false;
                    }
                } else if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() &&
                    y + scrollY >= child.getTop() && y + scrollY < child.getBottom() &&
                    !canInterceptTouchEvent(child, true, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return false;
                }
            }

            return true;
        }

        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Exceptions thrown during dispatch are printed and swallowed, and the event is then
        // reported as not handled.
        boolean touch = false;
        try {
            touch = super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return touch;
    }
}
