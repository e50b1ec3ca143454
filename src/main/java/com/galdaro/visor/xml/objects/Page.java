/*
 * Holds one parsed page: its attributes as nullable boxed fields, plus the page items and articles
 * attached during parsing. Each added item goes both into an insertion-ordered list and into a
 * PageItemCompacter. The compacter answers the queries by type and for items without a view, so
 * the list and the compacter stay in step only when items are added through addPageItem.
 */
package com.galdaro.visor.xml.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO class to store data for page tag parsed from xml: the PDF and thumbnail of one page of an
 * item, its size and the page items on it.
 */
public class Page {

	private Integer id;
	private Integer itemId;
	private String name;
	private String pdf;
	private String thmb;
	private Integer width;
	private Integer height;
	private Integer pagNumPerPage;
	private boolean zoomable;
	private String bckcolor;
	private String fit;

	private List<PageItem> mPageItems = new ArrayList<PageItem>();
	private PageItemCompacter mPageItemCompacter = new PageItemCompacter();
	private List<Article> mArticles = new ArrayList<Article>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getItemId() {
		return itemId;
	}

	public void setItemId(Integer itemId) {
		this.itemId = itemId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPdf() {
		return pdf;
	}

	public void setPdf(String pdf) {
		this.pdf = pdf;
	}

	public String getThmb() {
		return thmb;
	}

	public void setThmb(String thmb) {
		this.thmb = thmb;
	}

	/**
	 * Boxed, so it is null until set, and callers that unbox it need it set first.
	 */
	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getPagNumPerPage() {
		return pagNumPerPage;
	}

	public void setPagNumPerPage(Integer pagNumPerPage) {
		this.pagNumPerPage = pagNumPerPage;
	}

	public boolean getZoomable() {
		return zoomable;
	}

	public void setZoomable(boolean zoomable) {
		this.zoomable = zoomable;
	}

	public String getBckcolor() {
		return bckcolor;
	}

	public void setBckcolor(String bckcolor) {
		this.bckcolor = bckcolor;
	}

	public String getFit() {
		return fit;
	}

	public void setFit(String fit) {
		this.fit = fit;
	}

	/**
	 * This returns the live internal list, so adding to it directly would skip the compacter and
	 * leave the type queries unaware of the item.
	 */
	public List<PageItem> getPageItems() {
		return mPageItems;
	}

	/** Items are kept in insertion order and grouped by the compacter for the view and type queries. */
	public void addPageItem(PageItem item) {
		mPageItemCompacter.addPageItem(item);
		mPageItems.add(item);
	}

	public List<PageItem> getPageItemsWithoutView() {
		return mPageItemCompacter.getPageItemsWithoutView();
	}

	/**
	 * Answered by the compacter rather than by scanning the item list.
	 */
	public List<PageItem> getPageItemForType(Class<? extends PageItem> classType) {
		return mPageItemCompacter.getPageItemForType(classType);
	}

	public void addArticle(Article article) {
		// Plain list add, so the same article can be stored more than once; articles are not part
		// of toString.
		mArticles.add(article);
	}

	@Override
	public String toString() {
		return "Page [id=" + id + ", itemId=" + itemId + ", name=" + name + ", pdf=" + pdf + ", thmb="
				+ thmb + ", width=" + width + ", height=" + height + ", pageItems=" + mPageItems + "]";
	}
}
