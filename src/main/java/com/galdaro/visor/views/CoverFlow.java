package com.galdaro.visor.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.utils.ImageLoaderWrapper;
import com.galdaro.visor.xml.objects.IssueItems;
import com.galdaro.visor.xml.objects.Item;
import com.galdaro.visor.xml.objects.Page;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Page navigator of the reader: a strip of page thumbnails at the bottom, over the pages. A tap on
 * a thumbnail reports its position in the reader's pagers; a tap on the free part of the strip
 * closes it. The navigation mode of the current orientation (navmodeh in landscape, navmodev in
 * portrait) picks one thumbnail per item (0) or one per page (any other value).
 */
public class CoverFlow extends HorizontalScrollView {

    public interface OnPageSelectedListener {
        void onPageSelected(int horizontalPage, int verticalPage);
    }

    private static final int THUMB_HEIGHT_DP = 110;
    private static final int SLIDE_DURATION = 250;

    private final int mNavModeH;
    private final int mNavModeV;
    private final LinearLayout mStrip;
    private final int mThumbHeight;
    private final int mThumbMargin;
    /** Items with thumbnails whose image is not downloaded yet. */
    private final Set<Integer> mPendingItems = Collections.synchronizedSet(new HashSet<Integer>());
    private OnPageSelectedListener mListener;
    private View mCurrentThumb;
    private IssueItems mItems;
    private int mHorizontal;
    private int mVertical;

    public CoverFlow(Context context, RelativeLayout parent, int navModeH, int navModeV) {
        super(context);
        mNavModeH = navModeH;
        mNavModeV = navModeV;
        float density = getResources().getDisplayMetrics().density;
        mThumbHeight = (int) (THUMB_HEIGHT_DP * density);
        mThumbMargin = (int) (6 * density);

        setBackgroundColor(0xCC000000);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        setVisibility(GONE);

        mStrip = new LinearLayout(context);
        mStrip.setOrientation(LinearLayout.HORIZONTAL);
        mStrip.setPadding(mThumbMargin, mThumbMargin, mThumbMargin, mThumbMargin);
        mStrip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        addView(mStrip, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        parent.addView(this, params);
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Builds the thumbnails for the current orientation. Each one keeps the position it opens:
     * when the reader pages by item, the item index and the page in it; when it pages by page,
     * the page index and 0.
     */
    public void createAdapters(IssueItems items) {
        mItems = items;
        mStrip.removeAllViews();
        mPendingItems.clear();
        mCurrentThumb = null;
        boolean pagerByItem = items.getNextPagByOrientation() == 0;
        int navMode = DeviceUtils.getDeviceOrientation() == DeviceUtils.Orientation.LANDSCAPE ? mNavModeH : mNavModeV;
        int flatIndex = 0;
        List<Item> list = items.getItems();
        for (int itemIndex = 0; itemIndex < list.size(); itemIndex++) {
            List<Page> pages = list.get(itemIndex).getPagesForOrientation();
            for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
                if (navMode != 0 || pageIndex == 0) {
                    addThumb(pages.get(pageIndex), pagerByItem ? itemIndex : flatIndex + pageIndex, pagerByItem ? pageIndex : 0);
                }
            }
            flatIndex += pages.size();
        }
    }

    private void addThumb(Page page, final int horizontal, final int vertical) {
        ImageView thumb = new ImageView(getContext());
        thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        thumb.setBackgroundColor(Color.DKGRAY);
        thumb.setPadding(mThumbMargin / 2, mThumbMargin / 2, mThumbMargin / 2, mThumbMargin / 2);
        thumb.setTag(new Object[]{page, horizontal, vertical});
        thumb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onPageSelected(horizontal, vertical);
                }
            }
        });
        int width = mThumbHeight * page.getWidth() / Math.max(1, page.getHeight());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, mThumbHeight);
        params.rightMargin = mThumbMargin;
        mStrip.addView(thumb, params);
        loadThumb(thumb);
    }

    private void loadThumb(ImageView thumb) {
        Page page = (Page) ((Object[]) thumb.getTag())[0];
        String path = VisorApp.getContext().getFullPathOutputFolder() + page.getThmb();
        if (new File(path).exists()) {
            ImageLoaderWrapper.displayImage("file://" + path, thumb);
        } else {
            mPendingItems.add(page.getItemId());
        }
    }

    /**
     * Whether the strip still waits for thumbnails of this item.
     */
    public boolean itemIdDownloaded(Integer itemId) {
        return mPendingItems.contains(itemId);
    }

    /**
     * Loads the thumbnails of this item that are on disk now.
     */
    public void refreshItemId(Integer itemId) {
        mPendingItems.remove(itemId);
        for (int i = 0; i < mStrip.getChildCount(); i++) {
            ImageView thumb = (ImageView) mStrip.getChildAt(i);
            if (itemId.equals(((Page) ((Object[]) thumb.getTag())[0]).getItemId())) {
                loadThumb(thumb);
            }
        }
    }

    /**
     * Marks the thumbnail of the page shown, the last one at or before that position, and
     * scrolls it to the middle of the strip.
     */
    public void moveToPage(int horizontal, int vertical) {
        mHorizontal = horizontal;
        mVertical = vertical;
        View current = null;
        for (int i = 0; i < mStrip.getChildCount(); i++) {
            View thumb = mStrip.getChildAt(i);
            Object[] tag = (Object[]) thumb.getTag();
            int h = (Integer) tag[1];
            int v = (Integer) tag[2];
            if (h < horizontal || (h == horizontal && v <= vertical)) {
                current = thumb;
            }
        }
        if (mCurrentThumb != null) {
            mCurrentThumb.setBackgroundColor(Color.DKGRAY);
        }
        mCurrentThumb = current;
        if (current != null) {
            current.setBackgroundColor(Color.WHITE);
            final View target = current;
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(target.getLeft() - (getWidth() - target.getWidth()) / 2, 0);
                }
            });
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The pages, and so the thumbnails, depend on the orientation.
        if (mItems != null) {
            createAdapters(mItems);
            moveToPage(mHorizontal, mVertical);
        }
    }

    /**
     * Slides the strip in and starts timing the navigator visit.
     */
    public void show() {
        if (getVisibility() == VISIBLE) {
            return;
        }
        setVisibility(VISIBLE);
        bringToFront();
        TranslateAnimation slideIn = new TranslateAnimation(0, 0, mThumbHeight + 2 * mThumbMargin, 0);
        slideIn.setDuration(SLIDE_DURATION);
        startAnimation(slideIn);
        MetricManager.getInstance().addLazyEvent(ReaderJournal.VISITNAVIGATOR_TAG, ReaderJournal.createVisitNavigatorEvent());
    }

    /**
     * Closes the strip and sends the navigator visit.
     */
    public void hide() {
        if (getVisibility() != VISIBLE) {
            return;
        }
        setVisibility(GONE);
        MetricEvent visitNavigator = MetricManager.getInstance().getLazyEvent(ReaderJournal.VISITNAVIGATOR_TAG);
        if (visitNavigator != null) {
            visitNavigator.getTimeCtx().setEnd(new Date());
            visitNavigator.send();
        }
    }
}
