/*
 * Backs a horizontal pager in which each position holds a VerticalViewPager over the pages that
 * mIssueItems.getPages returns for that position, with a PDFVerticalPagerAdapter behind it.
 * instantiateItem builds the vertical pager, registers its adapter under the item id of its first
 * page, and stores the pager by position; destroyItem undoes both. The item-id table lets callers
 * test whether an item is loaded or refresh it. startAt carries a one-shot vertical start index
 * into the next instantiation. A listener on each vertical pager reports page selection and, after
 * a drag settles on a new page, updates the visit metric and the issue context.
 */
package com.galdaro.visor.views.adapters;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.metric.xml.IssueCtx;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.ViewPagerPageEmpty;
import com.galdaro.visor.views.verticalviewpager.VerticalViewPager;
import com.galdaro.visor.xml.objects.IssueItems;
import com.galdaro.visor.xml.objects.Item;
import com.galdaro.visor.xml.objects.Page;

import java.util.Hashtable;
import java.util.List;

public class PDFHorizontalPagerAdapter extends PagerAdapter {

    public static String LOG_TAG = PDFHorizontalPagerAdapter.class.getSimpleName();

    /**
     * Vertical pagers currently attached, keyed by horizontal position; getViewPagerAt and the
     * issue-context update read from it.
     */
    private SparseArray<VerticalViewPager> mViewPagers;
    private IssueItems mIssueItems;

    /**
     * Maps an item id to the vertical adapter showing it; each access locks the table, so callers
     * on other threads see a consistent entry.
     */
    private Hashtable<Integer, PDFVerticalPagerAdapter> mCacheItemIdToAdapter;

    /**
     * Vertical index that the next instantiated pager opens at; instantiateItem resets it to 0, so
     * it applies to one pager only.
     */
    public int startAt;

    public PDFHorizontalPagerAdapter(IssueItems issueItems) {
        mIssueItems = issueItems;
        mViewPagers = new SparseArray<>();
        startAt = 0;
        mCacheItemIdToAdapter = new Hashtable<>();
    }

    /**
     * A null id is ignored, so a pager whose first page has no item id is never found by
     * isLoadThisItemId or refreshItemId.
     */
    private void addToCache(Integer itemId, PDFVerticalPagerAdapter pdfVerticalPagerAdapter) {
        if (itemId != null) {
            synchronized (mCacheItemIdToAdapter) {
                mCacheItemIdToAdapter.put(itemId, pdfVerticalPagerAdapter);
            }
        }
    }

    private void removeFromCache(Integer itemId) {
        if (itemId != null) {
            synchronized (mCacheItemIdToAdapter) {
                mCacheItemIdToAdapter.remove(itemId);
            }
        }
    }

    public boolean isLoadThisItemId(Integer itemId) {
        boolean res = false;
        if (itemId != null && mCacheItemIdToAdapter != null) {
            synchronized (mCacheItemIdToAdapter) {
                res = mCacheItemIdToAdapter.containsKey(itemId);
            }
        }
        return res;
    }

    /**
     * Asks the live vertical adapter for that item, if there is one, to rebuild its pages; an
     * unknown or null id does nothing.
     */
    public void refreshItemId(Integer itemId) {
        if (itemId != null) {
            synchronized (mCacheItemIdToAdapter) {
                PDFVerticalPagerAdapter pdfVerticalPagerAdapter = mCacheItemIdToAdapter.get(itemId);
                if (pdfVerticalPagerAdapter != null) {
                    pdfVerticalPagerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void clearCaches() {
        mCacheItemIdToAdapter.clear();
        mViewPagers.clear();
    }

    @Override
    public int getCount() {
        return mIssueItems.getTotalPageNumByOrientation(DeviceUtils.getDeviceOrientation());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }


    /**
     * Returning POSITION_NONE makes notifyDataSetChanged destroy and recreate every page instead
     * of keeping the existing ones.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The tag set in instantiateItem is the item id, so this drops the cache entry registered
        // for the pager being removed.
        removeFromCache((Integer) ((VerticalViewPager) object).getTag());
        ((PDFVerticalPagerAdapter) ((VerticalViewPager) object).getAdapter()).clearCache();
        mViewPagers.delete(position);
        container.removeView(((View) object));
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        List<Page> pages = mIssueItems.getPages(position);

        // Dual-page layout is picked from the container's current configuration orientation, while
        // getCount uses DeviceUtils.
        boolean isDualPage = mIssueItems.isFourThirds(container.getContext().getResources().getConfiguration().orientation);

        // The IndexPath is built before startAt is reset, so the vertical adapter learns the
        // requested start index.
        IndexPath mIndexPath = IndexPath.createIndexPath(position, startAt);


        PDFVerticalPagerAdapter vpAdapter = new PDFVerticalPagerAdapter(pages, mIndexPath, isDualPage);
        // The page list must be non-empty, since its first entry supplies both the cache key and
        // the pager tag.
        addToCache(pages.get(0).getItemId(),vpAdapter);
        VerticalViewPager vp = new VerticalViewPager(container.getContext(), mIssueItems);
        vp.setTag(pages.get(0).getItemId());
        vp.setAdapter(vpAdapter);
        container.addView(vp);
        // When a start index was requested, the vertical pager jumps there once and the request is
        // consumed.
        if (startAt != 0) {
            vp.setCurrentItem(startAt);
            startAt = 0;
        }

        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            private int prevIdx;

            @Override
            public void onPageSelected(int verticalPosition) {
                // Moves the tile factory to the (horizontal, vertical) pair of the newly selected
                // page.
                IPVDualPagerActivity.getTileFactory().moveTo(IndexPath.createIndexPath(position, verticalPosition));

                VisorApp.getContext().setIndexStackPage(verticalPosition);

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // Drag start records the current page, and on idle the comparison detects whether
                // the gesture ended elsewhere. For example, dragging from 2 to 3 calls
                // startAndRestarPage(2, 3) and stores 3.
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        prevIdx = vp.getCurrentItem();
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        if (prevIdx != vp.getCurrentItem()) { // Page has changed after the drag.
                            startAndRestarPage(prevIdx, vp.getCurrentItem());
                            prevIdx = vp.getCurrentItem();
                        }
                        break;
                    default:
                        break;
                }

            }

            // Acts only for ViewPagerPage entries. It closes the pending visit event and opens a
            // new one, then updates the issue context from the entered item's first page. Finally
            // it signals enter on the new page before leave on the old one.
            private void startAndRestarPage(int oldPage, int newPage) {

                PDFVerticalPagerAdapter adapter = (PDFVerticalPagerAdapter) vp.getAdapter();
                ViewGroup page = adapter.getPageAt(newPage);
                if (page != null && page instanceof ViewPagerPage) {

                    IPVDualPagerActivity.sendEventVisitPage();
                    IPVDualPagerActivity.initEventVisitPage("normal");

                    Item item = mIssueItems.getItemById(((ViewPagerPage) page).getPage().getItemId());
                    updateIssuCtxOnFlowContext(item.getPagesForOrientation().get(0), item);

                    adapter.notifyPageEnter(newPage);

                    // An IllegalStateException from the leave notification is caught, so it does
                    // not escape the scroll callback after the enter has already been sent.
                    try {
                        adapter.notifyPageLeave(oldPage);
                    } catch (IllegalStateException e) {

                    }

                } else if (page != null && page instanceof ViewPagerPageEmpty) {
                }
            }

            // Builds item and page contexts for the metric manager. With the first page passed in,
            // pagenum is 0, and the vertical index is sent one-based, so current item 4 is sent as
            // "5".
            private void updateIssuCtxOnFlowContext(Page page, Item item) {
                IssueCtx.Item itemctx = new IssueCtx.Item(String.valueOf(item.getId().intValue()), item.getName(), item.getSect());

                int pagenum = item.getPagesForOrientation().indexOf(page);

                // mViewPagers.get(position) is the pager stored at the end of instantiateItem, so
                // the last value is the zero-based vertical index.
                IssueCtx.Page pageItemctx = new IssueCtx.Page(String.valueOf(page.getId().intValue()), page.getName(), String.valueOf(pagenum), String.valueOf(vp.getCurrentItem() + 1), String.valueOf(item.getFirstPageIndexOrientation()), String.valueOf(mViewPagers.get(position).getCurrentItem()));

                VisorApp.getManager().getCurrentContext().updateIssueCtx(itemctx, pageItemctx);
            }
        });

        startAt = 0;
        mViewPagers.put(position, vp);


        return vp;
    }

    /**
     * Returns null for positions that are not currently instantiated.
     */
    public VerticalViewPager getViewPagerAt(int position) {
        return mViewPagers.get(position);
    }

}
