package com.galdaro.visor.views.verticalviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Stand-in ViewPager given to the page indicator, which only accepts a ViewPager: it answers with
 * the adapter and position of a VerticalViewPager and passes the indicator's listener and page
 * changes on to it.
 */
public class CircleIndicatorProxy extends ViewPager {

    private final VerticalViewPager mPager;

    public CircleIndicatorProxy(Context context, VerticalViewPager pager) {
        super(context);
        mPager = pager;
    }

    @Override
    public PagerAdapter getAdapter() {
        return mPager.getAdapter();
    }

    @Override
    public int getCurrentItem() {
        return mPager.getCurrentItem();
    }

    @Override
    public void setCurrentItem(int item) {
        mPager.setCurrentItem(item);
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mPager.setOnPageChangeListener(listener);
    }
}
