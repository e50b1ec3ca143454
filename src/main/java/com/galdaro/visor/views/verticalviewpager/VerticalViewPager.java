package com.galdaro.visor.views.verticalviewpager;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.views.PMTouchHandler;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.xml.objects.IssueItems;
import com.galdaro.visor.xml.objects.Page;

/**
 * ViewPager that pages vertically: touches are read with the axes swapped and each page is drawn
 * moved from its row to its column. For a reader column (built with the issue) it also takes the
 * 4:3 size IPViewPager takes and leaves a vertical drag to the views under it that can use it.
 */
public class VerticalViewPager extends ViewPager {

    private final IssueItems mIssueItems;
    private final Matrix mSwapMatrix = new Matrix();

    public VerticalViewPager(Context context, IssueItems issueItems) {
        super(context);
        mIssueItems = issueItems;
        init();
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIssueItems = null;
        init();
    }

    private void init() {
        setOverScrollMode(OVER_SCROLL_NEVER);
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                page.setTranslationX(-position * page.getWidth());
                page.setTranslationY(position * page.getHeight());
            }
        }, View.LAYER_TYPE_NONE);
    }

    /**
     * Copy of the event with x and y swapped (scaled to the other side), so a vertical drag reads
     * as the horizontal one the ViewPager pages with.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        MotionEvent swapped = MotionEvent.obtain(ev);
        float w = getWidth();
        float h = getHeight();
        if (w > 0 && h > 0) {
            mSwapMatrix.setValues(new float[]{0f, w / h, 0f, h / w, 0f, 0f, 0f, 0f, 1f});
            swapped.transform(mSwapMatrix);
        }
        return swapped;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        MotionEvent swapped = swapXY(ev);
        boolean intercept = super.onInterceptTouchEvent(swapped);
        swapped.recycle();
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        MotionEvent swapped = swapXY(ev);
        boolean handled = super.onTouchEvent(swapped);
        swapped.recycle();
        return handled;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return false;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return super.canScrollHorizontally(direction);
    }

    /**
     * Called by the ViewPager with swapped values: dx is the vertical move and x, y are swapped.
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        float w = getWidth();
        float h = getHeight();
        if (w == 0 || h == 0) {
            return false;
        }
        return canScrollVertically(v, checkV, (int) (dx * h / w), (int) (y * w / h), (int) (x * h / w));
    }

    /**
     * Whether a view under the touch can use a vertical move of dy itself. A PMTouchHandler is
     * asked first; the reader page under the touch decides for itself and its page items.
     */
    private boolean canScrollVertically(View v, boolean checkV, int dy, int x, int y) {
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            if (v instanceof PMTouchHandler && ((PMTouchHandler) v).isAbleToScrollVertically(x + scrollX, y + scrollY, -dy, 1)) {
                return true;
            }
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()) {
                    if (child instanceof ViewPagerPage) {
                        return ((PMTouchHandler) child).isAbleToScrollVertically(x + scrollX - child.getLeft(),
                                y + scrollY - child.getTop(), -dy, 1);
                    }
                    if (canScrollVertically(child, true, dy, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                        return true;
                    }
                }
            }
        }
        return checkV && ViewCompat.canScrollVertically(v, -dy);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mIssueItems == null || mIssueItems.getPages(0).size() == 0
                || !mIssueItems.isFourThirds(getResources().getConfiguration().orientation)
                || !AppConfig.getInstance().isFixedRatio43()) {
            return;
        }
        Page first = (Page) mIssueItems.getPages(0).get(0);
        // Width over height of the 4:3 box, landscape or portrait like the issue's first page.
        float ratio = first.getWidth().intValue() > first.getHeight().intValue() ? 4f / 3f : 3f / 4f;
        float width = getMeasuredWidth();
        float height = getMeasuredHeight();
        if (width / height >= ratio) {
            width = height * ratio;
        } else {
            height = width / ratio;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY));
    }
}
