/*
 * Acts as the manifest's link hotspot. Setters fill id, href and the local flag, and setRegion
 * keeps the tap area at least minimum size. A single tap does nothing but show a toast while
 * offline. When online, a mailto href opens an email composer, and any other href queues a
 * visit-URL metric and then opens WebActivity. Both online paths then report the link through
 * VisorMASHelper.
 */
package com.galdaro.visor.xml.objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.widget.Toast;

import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.activities.WebActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.mas.VisorMASHelper;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.IssueCtx;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.metric.xml.eventdata.EventDataWebLink;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.resourcesmanager.ResourcesManager;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.NetworkUtils;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.pageitems.WebLinkView;

/**
 * WebLink is a PageItem
 * This class represents the "WebLink" item of the XML Manifest.
 */
public class WebLink extends PageItem {
    /**
     * Key under which the visit event is handed to MetricManager.addLazyEvent.
     */
    public static final String WEBLINK_VISITURL = "weblink_visiturl";
    private static final long serialVersionUID = -3319059924324159900L;
    private Integer id;
    private String href;
    /**
     * Must be set before a tap on a non-mailto link, because startFitScreen unboxes it.
     */
    private Boolean local;

    public WebLink() {
        super();
        setShowIcon(true);

    }

    /**
     * Get the Id Obtained from the xml file
     */
    public Integer getId() {
        return id;
    }

    /**
     * Set the Id Obtained from the xml file
     */
    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public String getIconName() {
        return "weblink_icon.png";
    }

    @Override
    public void setRegion(Integer x, Integer y, Integer width, Integer height) {
        // A width or height below the minimum is raised to it, so the tap area is never smaller
        // than MIN_WIDTH by MIN_HEIGHT; x and y pass through unchanged.
        super.setRegion(x, y, (width < MIN_WIDTH ? MIN_WIDTH : width),
                (height < MIN_HEIGHT ? MIN_HEIGHT : height));

    }

    /**
     * Get the Href Obtained from the xml file
     */
    public String getHref() {
        return href;
    }

    /**
     * Set the Href Obtained from the xml file
     */
    public void setHref(String href) {
        this.href = href;
    }

    /**
     * Return true if the href is a path inside the local payload.
     */
    public Boolean getLocal() {
        return local;
    }

    /**
     * Set whether the href is a path inside the local payload.
     * 
     * @param local
     */
    public void setLocal(Boolean local) {
        this.local = local;
    }

    public boolean isMailTo() {
        // True when the href carries the mailto: scheme.
        return MailTo.isMailTo(this.href);
    }

    @Override
    public void onSingleTap(ViewPagerPage page) {

        // Offline taps end here, with no email, web page or metric.
        if (!NetworkUtils.isConnected()) {
            Toast.makeText(page.getContext(),
                    ResourceResolver.getTextByLevel("text_disconnected_info"),
                    Toast.LENGTH_LONG).show();
            return;
        } else {
            if (isMailTo()) {
                // Splits the mailto href into recipient, subject, body and cc for the send intent.
                MailTo mt = MailTo.parse(getHref());
                Intent i = newEmailIntent(IPVDualPagerActivity.getInstance(),
                        mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                IPVDualPagerActivity.getInstance().startActivity(i);

            } else {
                // The metric is queued before WebActivity starts, and only for non-mailto links.
                createWebLinkEvent();
                startFitScreen(page);
            }
            // Runs after either online branch, so mailto and web taps both get reported.
            VisorMASHelper.sendWebLinkNoTime(VisorApp.getContext()
                    .getPubCtx(), getId(), getArticles(), getHref());
        }

    }

    private void createWebLinkEvent() {

        MetricEvent visitUrl = MetricManager.getInstance().newEvent(
                MetricEvent.EventType.VISITURL);
        visitUrl.setPubCtx(VisorApp.getInstance().manager.getCurrentContext()
                .getPubCtx());

        try {
            // The event gets a clone of the current issue context rather than the shared object.
            IssueCtx issuectx = (IssueCtx) VisorApp.getInstance().manager
                    .getCurrentContext().getIssueCtx().clone();
            // Requires id to be set, since it is unboxed with intValue.
            visitUrl.setEventData(new EventDataWebLink(String.valueOf(getId().intValue()),
                    getHref()));

            visitUrl.setIssueCtx(issuectx);
            MetricManager.getInstance().addLazyEvent(WEBLINK_VISITURL,
                    visitUrl);
        } catch (CloneNotSupportedException e) {
            // If cloning fails, the error is logged and no visit event is queued.
            LogUtils.wtf("Htmwidget", e);
        }

    }

    private void startFitScreen(ViewPagerPage page) {

        Activity mParentActivity = page.getParentActivity();
        String uriWeb;
        // For a local href the path is built by plain concatenation with no separator added. For
        // example, the local root, then the payload path, then "page/index.html".
        if (getLocal()) {
            uriWeb = ResourcesManager.getInstance().getQuioscosLocalPath()
                    + VisorApp.getInstance().manager.getCurrentContext()
                            .getTpupayloadPath() + getHref();
        } else {
            uriWeb = getHref();
        }

        Intent i = new Intent(mParentActivity, WebActivity.class);
        // WebActivity receives the resolved address along with the link, scaling, article and
        // item-id extras.
        i.putExtra("uri_web", uriWeb);

        i.putExtra("fromwebLink", true);
        i.putExtra("autoscale", true);
        i.putExtra("artlink", getArticles());
        i.putExtra("pageItemId", String.valueOf(getId()));

        mParentActivity.startActivity(i);
    }

    /**
     * Create an intent for sending an email.
     */
    public static Intent newEmailIntent(Context context, String address,
                                        String subject, String body, String cc) {
        // ACTION_SEND with type message/rfc822 targets email apps. The address and cc go in as
        // one-element arrays, and a null cc stays null.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
            address
        });
        intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_CC, cc == null ? null : new String[] {
            cc
        });

        intent.setType("message/rfc822");
        return intent;
    }

    @Override
    public String toString() {
        return "WebLink [id=" + id + ", href=" + href + ", local=" + local
                + ", region=" + region + ", showIcon=" + showIcon
                + ", autoplay=" + autoplay + ", startafter=" + startafter
                + ", iconpos=" + iconpos + "]";
    }

    @Override
    public PageItemView<?> getItemView(Context context, ViewPagerPage.ParentInfo parentInfo,
                                       IndexPath indexPath) {

        return new WebLinkView(context, this, parentInfo);
    }

}
