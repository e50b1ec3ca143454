/*
 * Represents a tappable link that jumps the reader to a target item and page; both targets default
 * to 0. A single tap navigates, restarts autoplay, and reports the click to the MAS helper and as
 * a PAGELINK metric. It then closes and reopens page-visit tracking.
 */
package com.galdaro.visor.xml.objects;

import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.mas.VisorMASHelper;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.IssueCtx;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.metric.xml.PubCtx;
import com.galdaro.visor.metric.xml.eventdata.EventDataID;
import com.galdaro.visor.views.ViewPagerPage;

public class PageLink extends PageItem {
	
	private static final long serialVersionUID = -6946837274698138627L;
		
	/**
	 * Shadows PageItem.id; getId, setId and toString use this field.
	 */
	private Integer id;
	
	private Integer itemid;
	
	private Integer pageid;

	public PageLink() {
		super();
		setItemid(0);
		setPageId(0);
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getItemid() {
		return itemid;
	}

	/**
	 * Unlike setPageId, this stores null as given.
	 */
	public void setItemid(Integer itemid) {
		this.itemid = itemid;
	}

	public Integer getPageid()
	{
		return pageid;
	}
	
	public void setPageId(Integer pId)
	{
		if (pId != null)
		{
			this.pageid = pId;
		}
	}

	@Override
	public String getIconName() {
		return "pagelink_icon.png";
	}

	@Override
	public void onSingleTap(ViewPagerPage pageView) {
		// Read before navigating, so the metric's event data is the page where the tap happened.
		Integer currentPage = pageView.getPage().getId();
		IPVDualPagerActivity.getInstance().reader.goToPage(getItemid(),
				getPageid());
		IPVDualPagerActivity.getInstance().reader.postStartAutoplay();
		PubCtx pubCtx = VisorApp.getContext().getPubCtx();
		IssueCtx issueCtx = VisorApp.getContext().getIssueCtx();

		// click en page link
		VisorMASHelper.sendPageLink(pubCtx, this);

		// The event data is the source page id as a string, with the current publication and issue
		// contexts attached.
		MetricEvent event = MetricManager.getInstance().newEvent(MetricEvent.EventType.PAGELINK);
		EventDataID eventData = new EventDataID(String.valueOf(currentPage));
		event.setEventData(eventData);
		event.setPubCtx(pubCtx);
		event.setIssueCtx(issueCtx);
		event.send();

		// finalización de vista de página
		IPVDualPagerActivity.sendEventVisitPage();
		// inicio de vista de página desde acción de usuario
		IPVDualPagerActivity.initEventVisitPage("pageLink");

	}

	@Override
	public String toString() {
		return "PageLink [id=" + id + ", itemid=" + itemid + ", region="
				+ region + ", showIcon=" + showIcon + ", autoplay=" + autoplay
				+ ", startafter=" + startafter + ", iconpos=" + iconpos + "]";
	}
}
