package com.galdaro.visor.xml.objects;

import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.utils.DeviceUtils.Orientation;

import java.util.List;

/**
 * POJO class to store data for item tag parsed from xml.
 */
public class Item {
        
    // Attributes
    private String check;
    private Integer horzPagNum;	// Number of pages per page in the landscape layout
    private Integer id;
    private String name;
    private String sect;
    private Integer size;
    private Integer vertPagNum;	// Number of pages per page in the portrait layout
    private PortraitPage portrait; // The portrait object
    private LandscapePage landscape; // The landscape object
    private int mVertFirstIndexPage, mHorzFirstIndexPage;

    // Constructor
    public Item() {
      this.portrait = new PortraitPage();
      this.landscape = new LandscapePage();
    }

    /**
     * @return the portrait
     */
    public PortraitPage getPortrait() {
        return portrait;
    }

    /**
     * @param portrait the portrait to set
     */
    public void setPortrait(PortraitPage portrait) {
        // Copies the current vertPagNum into the page, so setVertPagNum must come first. Later
        // changes are not passed on.
        portrait.setVertPagNum(vertPagNum);
        this.portrait = portrait;
    }
    
    public LandscapePage getLandscape() {
        return landscape;
    }

    public void setLandscape(LandscapePage landscape) {
        // Copies the current horzPagNum into the page, so setHorzPagNum must come first.
        landscape.setHorzPagNum(horzPagNum);
        this.landscape = landscape;
    }

    public String getCheck() {
        return check;
    }

    public void setCheck(String check) {
        this.check = check;
    }

    public Integer getHorzPagNum() {
        return horzPagNum;
    }

    public void setHorzPagNum(Integer horzPagNum) {
        this.horzPagNum = horzPagNum;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSect() {
        return sect;
    }

    public void setSect(String sect) {
        this.sect = sect;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public Integer getVertPagNum() {
        return vertPagNum;
    }

    public void setVertPagNum(Integer vertPagNum) {
        this.vertPagNum = vertPagNum;
    }

    /** Returns the number of pages of the article for the given orientation.
     * @param orientation the orientation to calculate the number of pages on the article.
     * @return int The number of pages of the article in the layout of the given orientation. */
    public int getNumPageByCurrentOrientation(Orientation orientation) {
        // Any orientation other than LANDSCAPE counts portrait pages.
        return orientation == Orientation.LANDSCAPE
                ? landscape.getPages().size()
                : portrait.getPages().size();
    }
    
    public List<Page> getPagesForOrientation() {
        List<Page> pages = null;
        // Returns null for an orientation that is neither LANDSCAPE nor PORTRAIT.
        switch(DeviceUtils.getDeviceOrientation()) {
            case LANDSCAPE:
                pages = this.landscape.getPages();
                break;
            case PORTRAIT:
                pages = this.portrait.getPages();
                break;
            default:
                break;
        }
        return pages;
    }
    
    /**
     * <p>Looks for the page with the requested id in the item.</p>
     * @param idPage The page id.
     * @param orientation The current orientation.
     * @return the instance of the page if it's on the item, null otherwise
     */
    public Page getPageWithID(int idPage, Orientation orientation) {
        return orientation == Orientation.LANDSCAPE
                ? landscape.getPageWithID(idPage)
                : portrait.getPageWithID(idPage);
    }
    
    public int getIndexPageWithId(int mIdPage) {
        int pageIndex = -1;
        // Uses the device orientation and returns -1 when no page has that id.
        List<Page> mListOfPages = getPagesForOrientation();
        for (int i = 0; i < mListOfPages.size(); i++) {
            if (mListOfPages.get(i).getId() == mIdPage) {
                pageIndex = i;
                break;
            }
        }
        return pageIndex;
    }
    
    /** Returns the index of the first page of the item for the current orientation. */
    public int getFirstPageIndexOrientation() {
        // Both indexes are 0 until set.
        return DeviceUtils.getDeviceOrientation() == Orientation.LANDSCAPE ? mHorzFirstIndexPage : mVertFirstIndexPage;
    }

    /** Sets the first index of an item inside the edition (only on orientation portrait).
     * @param idx The first index for portrait orientation.  */
    public void setVertIndexPage(int idx) {
        this.mVertFirstIndexPage = idx;
    }

    /** Gets the page index of the cover page in the portrait orientation.
     * @return int The index of the first page of the portrait layout. */
    public int getVertIndexPage() {
        return this.mVertFirstIndexPage;
    }

    /** Sets the first index of an item inside the edition (only on orientation landscape).
     * @param idx The first index for landscape orientation.  */
    public void setHorzIndexPage(int idx) {
        this.mHorzFirstIndexPage = idx;
    }

    public int getHorzIndexPage() {
        return this.mHorzFirstIndexPage;
    }
  
    @Override
    public boolean equals(Object obj) {
        // Compares ids only. The argument must be an Item, and both ids must be non-null.
        return getId().intValue() == ((Item) obj).getId().intValue();
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.intValue();
    }
    
    @Override
    public String toString() {
        return "Item [check=" + check + ", horzPagNum=" + horzPagNum
                + ", id=" + id + ", name=" + name + ", sect=" + sect
                + ", size=" + size + ", vertPagNum=" + vertPagNum
                + ", portrait=" + portrait
                + ", landscape=" + landscape
                + "]";
    }

}
