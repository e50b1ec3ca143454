package com.galdaro.visor.xml.objects;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;
import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.flowmanager.FlowContext;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.security.PDFSecurity;
import com.galdaro.visor.security.PDFSecurityFactory;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.pageitems.TargetButton;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Base Class for elements items in a page */
public abstract class PageItem implements Serializable {

	private static final long serialVersionUID = 114264812200925217L;

	// The min width and height of a size that we can press in the view
	public static final int MIN_WIDTH = 48;
	public static final int MIN_HEIGHT = 48;

	protected Integer id;

	protected int[] articlesId;

	protected String src;
	
	protected String srchr;

	protected Integer autoplay;

	protected Integer startafter;

	protected Integer iconpos;

	protected Article[] articles;
	protected Boolean showIcon;
	protected static final Article[] emptyArticles = new Article[0];

	/**
	 * Created on the first getPdf(String) call and reused after that.
	 */
	protected PDFSecurity pdfSecurity = null;
	private PDFDoc pdfDoc = null;
	
	/** Where this PageItem is located at the page */
	protected Rect region;
	/**
	 * Each child is kept twice: in insertion order here, and grouped by the compacter for the view
	 * and type queries.
	 */
	private List<PageItem> mPageItemChilds;
	private PageItemCompacter mPageItemCompacter;
	
	public PageItem() {
		super();
		region = new Rect();
		setAutoplay(0);
		setShowIcon(false);
		setIconpos(0);
		setStartafter(0);
		mPageItemChilds = new ArrayList<PageItem>();
		mPageItemCompacter = new PageItemCompacter();
	}

	/** return the id element */
	public Integer getId() {
		return id;
	}

	/** Set the id element */
	public void setId(Integer id) {
		this.id = id;
	}

	/** return the id of the articles */
	public int[] getArticlesId() {
		return articlesId;
	}

	public void setArticlesId(int[] articlesId) {
		this.articlesId = articlesId;
	}
	
	/** Set this PageItem Region */
	public void setRegion(Integer x, Integer y, Integer width, Integer height) {
		// The Rect stores edges, not a size. For example, x=10, y=20, width=48, height=48 gives
		// Rect(10, 20, 58, 68). A null argument throws when unboxed.
		region = new Rect(x, y, x + width, y + height);
	}

	/** return the coordinated X of the elements */
	public Integer getCoordinateX() {
		return region.left;
	}

	/** return the coordinated Y of the elements */
	public Integer getCoordinateY() {
		return region.top;
	}

	/** return the width of the elements */
	public Integer getWidth() {
		return region.right - region.left;
	}
	/** return the height of the elements */
	public Integer getHeight() {
		return region.bottom - region.top;
	}
	
	/** return the show icon  of the elements */
	public Boolean getShowIcon() {
		return showIcon;
	}

	/** Return the Page Item Child elements */
	public List<PageItem> getPageItemChild()
	{
		return mPageItemChilds;
	}

	/** Add a Page Item Child element */
	public void addPageItemChild(PageItem child)
	{
		// Both collections must stay in step, so children are only added through this method.
		mPageItemCompacter.addPageItem(child);
		mPageItemChilds.add(child);
	}
	
	/** Return all the PageItem childs that needs to create a View */
	public List<PageItem> getPageItemsWithView()
	{
		return mPageItemCompacter.getPageItemsWithView();
	}
	
	/** Return all the PageItem childs that don't need to create a View */
	public List<PageItem> getPageItemsWithoutView()
	{
		return mPageItemCompacter.getPageItemsWithoutView();
	}
	
	/** Return true if it has an PageItem Child that doesn't need to create a View */
	public boolean hasPageItemWithoutView()
	{
		return getPageItemsWithoutView().isEmpty() == false;
	}
	
	/** Return true if it has an PageItem Child that needs to create a View */
	public boolean hasPageItemWithView()
	{
		return getPageItemsWithView().isEmpty() == false;
	}

	public List<PageItem> getPageItemForType(Class<? extends PageItem> classType)
	{
		return mPageItemCompacter.getPageItemForType(classType);
	}

	/** set the show icon of the elements */
	public void setShowIcon(Boolean showIcon) {
		if (showIcon != null) {
			this.showIcon = showIcon;
		}
	}

	/** return the autoplay of the elements */
	public Integer getAutoplay() {
		return autoplay;
	}

	/** set the autoplay of the elements */
	public void setAutoplay(Integer autoplay) {
		if (autoplay != null) {
			this.autoplay = autoplay;
		}
	}

	/** return the scr of the elements */
	public String getSrc() {
		return src;
	}

	/** set the src of the elements */
	public void setSrc(String src) {
		this.src = src;
	}
	
	
	/** get srchr attribute */
	public String getSrchr() {
		return srchr;
	}
	
	/** set srchr attribute */
	public void setSrchr(String srchr) {
		this.srchr = srchr;
	}

	/** return the start after of the elements */
	public Integer getStartafter() {
		return startafter;
	}

	/** set the start after of the elements */
	public void setStartafter(Integer startafter) {
		if (startafter != null) {
			this.startafter = startafter;
		}
	}
	
	/** return the icon pos of the elements */
	public Integer getIconpos() {
		return iconpos;
	}

	/** set the icon pos of the elements */
	public void setIconpos(Integer iconpos) {
		if (iconpos != null) {
			this.iconpos = iconpos;
		}
	}

	/**
	 * @return the articles
	 */
	public Article[] getArticles() {
		// Never returns null. An unset array yields the shared empty array.
		if (articles != null) {
			return articles;
		}
		return emptyArticles;
	}

	/**
	 * @param articles
	 *            the articles to set
	 */
	public void setArticles(Article[] articles) {
		this.articles = articles;
	}

	/**
	 * When the region has exactly MIN_WIDTH and MIN_HEIGHT the icon is
	 * centered
	 */
	public void centerIconIfRegionSamllerThanMin() {
		// Only an exact 48x48 region triggers this. Any other size keeps its iconpos.
		if (region.width() == MIN_WIDTH && region.height() == MIN_HEIGHT) {
			setIconpos(4);
		}
	}

	/**
	 * Return the region if the point is into that region, null otherwise
	 * 
	 * @param x
	 * @param y
	 * @return region of the point is ok, null otherwise
	 */
	public Rect intoRegion(int x, int y) {
		// Rect.contains counts the left and top edges as inside and the right and bottom edges as
		// outside. An empty Rect contains no point.
		return ((region != null && region.contains(x, y)) ? region : null);
	}

	/**
	 * When the finger taps on this page item into the pager view
	 * @param pager
	 */
	public void onSingleTap(ViewPagerPage pager) {
	}

	/** if it has a view that represents it. */
	public boolean hasView() {
		return false;
	}

	/** get the Item view that represents this element. */
	public PageItemView<?> getItemView(Context context, ViewPagerPage.ParentInfo parentInfo,
			IndexPath indexPage) {
		return null;
	}

	/** return a list of all the regions defined in this item/childs */
	public List<Rect> getRegionList() {
		List<Rect> list = new ArrayList<Rect>();
		// The live region is added, not a copy, so changes made through the list affect this item.
		list.add(region);
		return list;
	}

	@Override
	public String toString() {
		return "PageItem [region=" + region + ", showIcon=" + showIcon
				+ ", autoplay=" + autoplay + ", startafter=" + startafter
				+ ", iconpos=" + iconpos + "]";
	}
	
	/**
	 * This method return the PDFDoc instance to open with the Button
	 * @return the PDFDoc get from the resource
	 */
	public PDFDoc getPdf() {

		// A TargetButton opens its button's getTargetsrcHr file. Other items open srchr. Both
		// paths are resolved under the app output folder.
		if (this instanceof TargetButton) {
			String fileName = ((TargetButton) this).getButton().getTargetsrcHr();
			if (fileName != null && !fileName.isEmpty()) {
				FlowContext app = VisorApp.getContext();
				String filePath = app.getFullPathOutputFolder() + fileName;
				getPdf(filePath);
			}
		} else {
			if (getSrchr() != null && !getSrchr().isEmpty()) {
				String fileName = getSrchr();
				String filePath = VisorApp.getContext().getFullPathOutputFolder() + fileName;
				getPdf(filePath);
			}
		}
		
		// If no file name is set, this returns whatever an earlier call left, which may be null.
		// If opening fails, it returns null.
		return pdfDoc;
	}

	public boolean hasPdf() {
		// This opens the document as a side effect.
		getPdf();
		return (pdfDoc != null);
	}
	
	protected void getPdf(String filePath) {
		if (pdfSecurity == null) {
			// Create instance of Security
			pdfSecurity = PDFSecurityFactory.createInstance(IPVDualPagerActivity.getInstance().getPDSecurityType());
		}
		
		// Open pdf			
	    try {
			// On PDFNetException or IOException, pdfDoc is cleared and the error is logged.
			pdfDoc = pdfSecurity.unlock(filePath);
		} catch (PDFNetException | IOException e) {
			Log.e("PageItem", "Could not open document " + filePath, e);
			pdfDoc = null;
		}
	}
	
	public boolean isTransparent() {

		String[] items;

		// The extension is the text after the last dot and is compared case-sensitively. For
		// example, "a.b.png" gives true and "a.PNG" gives false. A name without a dot is compared
		// whole.
		if (this instanceof TargetButton) {
			items = ((TargetButton) this).getButton().getTargetsrc().split("\\.");
		} else {
			items = getSrc().split("\\.");
		}

		int lastIndex = items.length - 1;
		String ext = items[lastIndex];

		return (ext.equals("png"));
	}
	
	/**
	 * @return the rectangle represents the area of this item
	 */
	public Rect getRegion() {
		return region;
	}

	/**
	 * Get the icon name for an element
	 * 
	 * @return the icon file name, or null if it has none
	 */
	public abstract String getIconName();
}
