package com.galdaro.visor.views.pageitems.htmwidget;

import android.content.Context;
import android.view.View;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.IssueCtx;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.metric.xml.eventdata.EventDataWebLink;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.xml.objects.Htmwidget;

/**
 * Base of the HTML widget page items: the visit metric of the loaded address and the play icon
 * that gives way to the web content once it is tapped.
 */
public abstract class HtmWidgetView extends PageItemView<Htmwidget> {

    /**
     * Set by the subclasses when they start loading the widget's own address; the visit is then
     * sent once, when that page finishes loading.
     */
    protected boolean canSendVisitURL;

    protected HtmWidgetView(Context context, Htmwidget item, ViewPagerPage.ParentInfo info) {
        super(context, item, info);
    }

    protected void createAndSendVisitURL() {
        if (!canSendVisitURL || mPageItem == null) {
            return;
        }
        canSendVisitURL = false;
        MetricEvent visitUrl = MetricManager.getInstance().newEvent(MetricEvent.EventType.VISITURL);
        visitUrl.setPubCtx(VisorApp.getContext().getPubCtx());
        try {
            visitUrl.setIssueCtx((IssueCtx) VisorApp.getContext().getIssueCtx().clone());
            visitUrl.setEventData(new EventDataWebLink(String.valueOf(mPageItem.getId()), mPageItem.getUrl()));
            visitUrl.send();
        } catch (CloneNotSupportedException e) {
            LogUtils.wtf("HtmWidgetView", e);
        }
    }

    @Override
    public void onTapConfirmed() {
        if (mPlayIconImg != null) {
            mPlayIconImg.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPageLeave() {
        if (mPlayIconImg != null) {
            mPlayIconImg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isAbleToScrollVertically(float x, float y, float dy, int numPointers) {
        return false;
    }

    @Override
    public boolean isAbleToScrollHorizontally(float x, float y, float dx, int numPointers) {
        return false;
    }
}
