package com.galdaro.visor.views.adapters;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.ViewPagerPageEmpty;
import com.galdaro.visor.views.pdfview.IPVScrollView;
import com.galdaro.visor.xml.objects.Page;

import java.io.File;
import java.util.List;

/**
 * Inner pager of one reader column: its pages stacked vertically. A page whose PDF is on disk is
 * a ViewPagerPage inside an IPVScrollView (which pans it when zoomed); one still downloading is a
 * ViewPagerPageEmpty, rebuilt on the next notifyDataSetChanged.
 */
public class PDFVerticalPagerAdapter extends PagerAdapter {

    private final List<Page> mPages;
    private final IndexPath mColumn;
    private final boolean mIsDualPage;
    private final SparseArray<ViewGroup> mPagesAt = new SparseArray<ViewGroup>();

    public PDFVerticalPagerAdapter(List<Page> pages, IndexPath column, boolean isDualPage) {
        mPages = pages;
        mColumn = column;
        mIsDualPage = isDualPage;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Page page = mPages.get(position);
        String pdfPath = VisorApp.getContext().getFullPathOutputFolder() + page.getPdf();
        View item;
        if (new File(pdfPath).exists()) {
            ViewPagerPage pageView = new ViewPagerPage(container.getContext(), page,
                    IndexPath.createIndexPath(mColumn.getHorizontal(), position), mIsDualPage);
            IPVScrollView scrollView = new IPVScrollView(container.getContext());
            scrollView.addView(pageView);
            mPagesAt.put(position, pageView);
            item = scrollView;
        } else {
            ViewPagerPageEmpty empty = new ViewPagerPageEmpty(container.getContext());
            mPagesAt.put(position, empty);
            item = empty;
        }
        container.addView(item);
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mPagesAt.remove(position);
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Only the pages still waiting for their PDF are built again.
        return object instanceof ViewPagerPageEmpty ? POSITION_NONE : POSITION_UNCHANGED;
    }

    /**
     * The page view at this position (ViewPagerPage or ViewPagerPageEmpty), or null if it is not
     * built.
     */
    public ViewGroup getPageAt(int position) {
        return mPagesAt.get(position);
    }

    public void notifyPageEnter(int position) {
        ViewGroup page = getPageAt(position);
        if (page instanceof ViewPagerPage) {
            ((ViewPagerPage) page).getPageObserver().onAutoplay();
        }
    }

    public void notifyPageLeave(int position) {
        ViewGroup page = getPageAt(position);
        if (page instanceof ViewPagerPage) {
            ((ViewPagerPage) page).getPageObserver().onRestart();
        }
    }

    public void clearCache() {
        mPagesAt.clear();
    }
}
