/*
 * Supplies slide pages to a ViewPager, either as a finite list or as an endless one that wraps
 * positions onto the slides. Each position gets a GalleryView, except position 0 with Ken Burns
 * on, which gets a KenBurnsView animating every slide path. That view is kept through a soft
 * reference, so startKenburns and restartKenburns reach it only while it has not been reclaimed.
 */
package com.galdaro.visor.views.adapters;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.views.GalleryView;
import com.galdaro.visor.views.KenBurnsView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.xml.objects.Slide;

import java.lang.ref.SoftReference;
import java.util.List;

public class SlideShowAdapter extends PagerAdapter {

    private List<Slide> mSlides;
    private boolean mIsEmbbed;
    private SoftReference<KenBurnsView> mKenburnsView;
    private boolean mKenburns;
    private Boolean mLoop;

    /**
     * Captured once from the list passed in, so later changes to the list or clear() do not change
     * getCount.
     */
    private final int mSlidesCount;
    private final IndexPath mIndexPath;
    private final ViewPagerPage.ParentInfo mParentInfo;
    private final int mParentId;

    public SlideShowAdapter(List<Slide> arrayList, boolean loop, boolean isEmbbed, boolean kenburns, IndexPath indexPath, ViewPagerPage.ParentInfo parentInfo, int parentId) {
        mSlides = arrayList;
        mIsEmbbed = isEmbbed;
        mSlidesCount = mSlides.size();
        mLoop = loop;
        mKenburns = kenburns;
        mIndexPath = indexPath;
        mParentInfo = parentInfo;
        mParentId = parentId;
    }

    public void setLoop(boolean b) {
        mLoop = b;
    }

    @Override
    public int getCount() {
        // In loop mode the pager sees Integer.MAX_VALUE positions, and instantiateItem maps each
        // one onto a slide by remainder.
        return mLoop ? Integer.MAX_VALUE : mSlidesCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Stops the Ken Burns animation before the view leaves the pager.
        if (object instanceof KenBurnsView) {
            ((KenBurnsView) object).stop();
        }
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        int newPosition = position;
        if (mLoop) {
            // For example, with 5 slides, position 12 shows slide 12 % 5 = 2.
            newPosition = position % mSlidesCount;
        }

        final Slide currSlide = mSlides.get(newPosition);

        View page;

        if (position == 0 && mKenburns == true) {

            if (position > mSlidesCount - 1) {
                page = new GalleryView(container.getContext(), currSlide, mIsEmbbed, mIndexPath, mParentInfo, mParentId);
            } else {
                final KenBurnsView view = new KenBurnsView(container.getContext());
                view.setBitmaps(getSlidesPath());
                mKenburnsView = new SoftReference<>(view);
                page = view;
            }
        } else {
            page = new GalleryView(container.getContext(), currSlide, mIsEmbbed, mIndexPath, mParentInfo, mParentId);
        }

        container.addView(page);

        return page;
    }

    /**
     * Builds one full path per slide, in list order, into an array sized from mSlidesCount.
     */
    private String[] getSlidesPath() {

        String[] slidePaths = new String[mSlidesCount];
        int index = 0;
        for (Slide s : mSlides) {
            slidePaths[index++] = s.getFszeFullPath();
        }
        return slidePaths;
    }

    /**
     * Does nothing if no Ken Burns page was built or the view was reclaimed; restartKenburns
     * follows the same rule.
     */
    public void startKenburns() {

        if (mKenburnsView != null) {

            KenBurnsView view = mKenburnsView.get();
            if (view != null) {
                view.start();
            }

        }
    }

    public void clear()
    {
        mSlides = null;
    }

    public void restartKenburns() {

        if (mKenburnsView != null) {

            KenBurnsView view = mKenburnsView.get();
            if (view != null) {
                view.restart();
            }

        }
    }
}
