package com.galdaro.visor.views;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager for slideshows: its page change animation lasts a set time, user paging can be turned
 * off, and the drag direction that moves forward follows the slide transition (MOVE_TYPE).
 */
public class CustomViewPager extends ViewPager {

    /**
     * Direction in which the slides move forward: RIGHT_LEFT is the plain swipe.
     */
    public enum MOVE_TYPE {
        RIGHT_LEFT, LEFT_RIGHT, TOP_BOTTOM, BOTTOM_TOP
    }

    private final boolean mAllowSwipe;
    private MOVE_TYPE mMoveType = MOVE_TYPE.RIGHT_LEFT;
    private int mDuration;
    private final Matrix mTouchMatrix = new Matrix();

    public CustomViewPager(Context context, boolean allowSwipe) {
        super(context);
        mAllowSwipe = allowSwipe;
    }

    /**
     * Every page change scroll, programmatic or after a drag, lasts this many milliseconds.
     */
    public void setDuration(int ms) {
        mDuration = ms;
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new Scroller(getContext(), new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    super.startScroll(startX, startY, dx, dy, mDuration);
                }
            });
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void setMoveType(MOVE_TYPE moveType) {
        mMoveType = moveType;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mAllowSwipe) {
            return false;
        }
        MotionEvent moved = toPagerAxis(ev);
        boolean res = super.onInterceptTouchEvent(moved);
        moved.recycle();
        return res;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mAllowSwipe) {
            return false;
        }
        MotionEvent moved = toPagerAxis(ev);
        boolean res = super.onTouchEvent(moved);
        moved.recycle();
        return res;
    }

    /**
     * Maps the touch so that a drag in the forward direction of the current MOVE_TYPE reads as the
     * plain right-to-left drag the ViewPager pages with.
     */
    private MotionEvent toPagerAxis(MotionEvent ev) {
        MotionEvent moved = MotionEvent.obtain(ev);
        float w = getWidth();
        float h = getHeight();
        if (w > 0 && h > 0) {
            switch (mMoveType) {
                case LEFT_RIGHT:
                    mTouchMatrix.setValues(new float[]{-1f, 0f, w, 0f, 1f, 0f, 0f, 0f, 1f});
                    moved.transform(mTouchMatrix);
                    break;
                case TOP_BOTTOM:
                    mTouchMatrix.setValues(new float[]{0f, -w / h, w, h / w, 0f, 0f, 0f, 0f, 1f});
                    moved.transform(mTouchMatrix);
                    break;
                case BOTTOM_TOP:
                    mTouchMatrix.setValues(new float[]{0f, w / h, 0f, h / w, 0f, 0f, 0f, 0f, 1f});
                    moved.transform(mTouchMatrix);
                    break;
                default:
                    break;
            }
        }
        return moved;
    }
}
