package com.galdaro.visor.views.pageitems.htmwidget;

import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.xml.objects.Htmwidget;

public final class HtmWidgetCompat {

    private HtmWidgetCompat() {
    }

    /**
     * A widget whose address matches a video rule and has a script to find the video gets the
     * view that runs that script; any other gets the plain web widget. Both are built on the
     * reader activity.
     */
    public static PageItemView<?> newInstance(Htmwidget item, ViewPagerPage.ParentInfo info, String javascript, boolean isVideo) {
        if (isVideo && javascript != null) {
            return new HtmWidgetViewJSTrick(IPVDualPagerActivity.getInstance(), item, info, javascript);
        }
        return new HtmWidgetView16(IPVDualPagerActivity.getInstance(), item, info);
    }
}
