package com.galdaro.visor.xml.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO class to store data for landscape tag parsed from xml.
 */
public class LandscapePage {
    
    // Attributes
    private Integer horzPagNum = 1;
    private String thmb;
    private List<Page> pages = new ArrayList<Page>();
    
    // Constructor
    public LandscapePage() {}

    public String getThmb() {
        return thmb;
    }

    public void setThmb(String thmb) {
        this.thmb = thmb;
    }
    
    /**
     * Every call stamps the current horzPagNum onto each page and returns the live list, so
     * additions through it are kept.
     */
    public List<Page> getPages() {
        //Set the pageNumPage numbers to the pages.
        for(Page page : pages) {
            page.setPagNumPerPage(this.horzPagNum);
        }
        return pages;
    }

    public void addPage(Page page) {
        pages.add(page); 
    }
    
    /**
     * <p>Looks for the page with the given id in the landscape page.</p>
     * @param idPage The page id.
     * @return The page object, null if not exists.
     */
    public Page getPageWithID(int idPage) {
        Page page = null;
        for(Page aux : pages) {
           if(aux.getId() == idPage) {
               page = aux;
               break;
           }
        }
        return page;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "LandscapePage [thmb=" + thmb + ", page=" + pages + "]";
    }

    public void setHorzPagNum(Integer horzPagNum) {
        // A null given here is then stamped onto every page by getPages.
        this.horzPagNum = horzPagNum;
    }

}
