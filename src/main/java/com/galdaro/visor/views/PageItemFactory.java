/*
 * Turns page items into views, either on a page or inside another item view. An item that supplies
 * its own view has that view added; one with no view that asks for an icon has a rectangle built
 * from its coordinates and size and registered with an icon instead. Items whose resources are
 * missing are skipped, and clearPageItems removes views tagged "PageItem".
 */
package com.galdaro.visor.views;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.views.pageitems.ResourceNotFoundException;
import com.galdaro.visor.xml.objects.PageItem;
import com.galdaro.visor.xml.objects.PageLink;
import com.galdaro.visor.xml.objects.Video;
import com.galdaro.visor.xml.objects.WebLink;

import java.util.List;

public class PageItemFactory {

    public static void addPageItems(final ViewPagerPage layout, final List<PageItem> items, final ViewPagerPage.ParentInfo parentInfo, IndexPath indexPath) {
        // One Rect is reused, with its fields overwritten for each item.
        final Rect r = new Rect();
        for (final PageItem pi : items) {
            PageItemView<?> itemView;
            try {
                // A missing resource skips only this item; the loop goes on with the rest.
                itemView = pi.getItemView(layout.getContext(), parentInfo, indexPath);
            } catch (ResourceNotFoundException e) {
                continue;
            }
            if (itemView != null) {
                layout.addViewWithScale(itemView);
            } else if (pi.getShowIcon()) {
                r.left = pi.getCoordinateX();
                r.top = pi.getCoordinateY();
                // The edges are the origin plus the size truncated to int, so x 100 and width 50.7
                // give right 150.
                r.right = r.left + pi.getWidth().intValue();
                r.bottom = r.top + pi.getHeight().intValue();

                // An item with no icon name gets no rectangle in this overload.
                if (pi.getIconName() != null) {
                    boolean hasDynamicIcon = pi instanceof PageLink | pi instanceof WebLink | pi instanceof Video;
                    if (hasDynamicIcon) {
                        // Converts 15 dp to pixels, rounding: a density of 2.0 gives 30 and 1.5
                        // gives 23.
                        final int size = (int) (15 * layout.getResources().getDisplayMetrics().density + 0.5f);
                        layout.addRectWithScaleIconAndSize(r, pi.getIconpos(), size, size, pi.getIconName());
                    } else {
                        layout.addRectWithScaleAndIcon(r, pi.getIconpos(), pi.getIconName());
                    }
                }
            }
        }
    }

    /**
     * Unlike the page overload, this one uses plain addView and always a fixed 10×10 icon size,
     * with no density scaling and no icon-name check.
     */
    public static void addPageItems(final PageItemView<?> layout,
                                    final List<PageItem> items,
                                    final ViewPagerPage.ParentInfo parentInfo,
                                    final IndexPath indexPath) {
        final Rect r = new Rect();
        for (final PageItem pi : items) {
            PageItemView<?> itemView;
            try {
                itemView = pi.getItemView(layout.getContext(), parentInfo, indexPath);
            } catch (ResourceNotFoundException e) {
                continue;
            }
            if (itemView != null) {
                layout.addView(itemView);
            } else if (pi.getShowIcon()) {
                r.left = pi.getCoordinateX();
                r.top = pi.getCoordinateY();
                r.right = r.left + pi.getWidth().intValue();
                r.bottom = r.top + pi.getHeight().intValue();

                layout.addRectWithScaleIconAndSize(r, pi.getIconpos(), 10, 10, pi.getIconName());
            }
        }
    }

    public static void clearPageItems(final ViewGroup layout) {
        View v;
        // Finds one tagged view at a time and removes it, until the search finds none.
        while ((v = layout.findViewWithTag("PageItem")) != null) {
            layout.removeView(v);
        }
    }
}
