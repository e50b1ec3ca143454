/*
 * Groups the pages shown in one portrait slot with an optional thumbnail, and finds a page by its
 * id.
 */
package com.galdaro.visor.xml.objects;

import java.util.ArrayList;
import java.util.List;

public class PortraitPage {

	private String thmb;

	private Integer vertPagNum = 1; // Default value

	private List<Page> pages = new ArrayList<Page>();

	public String getThmb() {
		return thmb;
	}

	public void setThmb(String thmb) {
		this.thmb = thmb;
	}

	public List<Page> getPages() {
		// Stamps the current vertPagNum (1 unless set) onto every page on each call, so pages
		// added later still get it; the live list is returned.
		for (Page page : pages) {
			page.setPagNumPerPage(vertPagNum);
		}
		return pages;
	}

	public void addPage(Page page)
	{
		pages.add(page);
	}

	public Page getPageWithID(int idPage)
	{
		for (Page page : pages)
		{
			if (page.getId() == idPage)
			{
				return page;
			}
		}

		return null;
	}

	@Override
	public String toString() {
		return "PortraitPage [thmb=" + thmb + ", page=" + pages + "]";
	}

	public void setVertPagNum(Integer vertPagNum) {
		this.vertPagNum = vertPagNum;
	}

}
