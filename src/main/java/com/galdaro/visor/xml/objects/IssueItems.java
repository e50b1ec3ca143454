package com.galdaro.visor.xml.objects;

import android.content.res.Configuration;
import android.text.TextUtils;

import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.utils.DeviceUtils.Orientation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * POJO class to store data for issue pages; in other words pointers to the PDF
 * to show up.
 *
 */
public class IssueItems {

    // Attributes
    private String check;
    private Integer navmodeh;   // Navigation mode in Horizontal
    private Integer navmodev;   // Navigation mode in Vertical
    private Integer nextpagh;   // Next page in Horizontal mode
    private Integer nextpagv;	// Next page in Vertical mode

    private List<Item> list = new ArrayList<Item>();
    private List<RsrcType> listRsrc = new ArrayList<RsrcType>();
    private List<Section> sectionsVertical = new ArrayList<Section>();
    private List<Section> sectionsHorizontal = new ArrayList<Section>();
    private Integer mIpadh, mIpadv;
    /**
     * Built on first request per orientation, so items must be complete before then.
     */
    List<List<Page>> mStackPageLandscape = new ArrayList<List<Page>>();
    List<List<Page>> mStackPagePortrait = new ArrayList<List<Page>>();
    /**
     * -1 means the total has not been computed yet for that orientation.
     */
    int mTotalPagePortrait = -1,mTotalPageLandscape=-1; 
    
    private Integer mTotalSize = 0;

    /**
     * Empty constructor
     */
    public IssueItems() {
        // Set default modes, h=1, v=1
        setNavmodeh(1);
        setNavmodev(1);
        setNextpagh(1);
        setNextpagv(1);
        setmIpadh(0);
        setmIpadv(0);
    }

    /**
     * Add an item to the items list and add its size to the total size
     *
     * @param currentItem
     */
    public void addItem(Item currentItem) {
        // The item's size must be set before adding, because a null size cannot be unboxed.
        mTotalSize += currentItem.getSize();
        list.add(currentItem);
    }

    public void addRsrc(RsrcType rsrc) {
        listRsrc.add(rsrc);
    }

    public int getIndexItemById(int idItem) {
        int index = -1;
        for (int x = 0; x < getItems().size(); x++) {
            Item aux = getItems().get(x);
            // Unboxes the item id, so every item needs a non-null id.
            if (aux.getId() == idItem) {
                index = x;
                break;
            }
        }
        return index;
    }

    /**
     * <p>Looks for the item file containing the requested page.</p>
     * @param pageID
     * @param orientation
     * @return the position of the index in the list, 0 if not found
     */
    public int getIndexItemContainingPage(int pageID, Orientation orientation) {
        // Index 0 means either the first item or no match; callers cannot tell them apart.
        int idx = 0;
        for (Item i : getItems()) {
            if(i.getPageWithID(pageID, orientation) != null) {
                return idx;
            }
            idx++;
        }
        return 0;
    }
    
    public Item getItemById(int idItem) {
        Item obj = null;
        for (Item item : getItems()) {
            if (item.getId() == idItem) {
                obj = item;
                break;
            }
        }
        return obj;
    }

    
    public Item getItemContainPage(int idPage) {
        Item item = null;
        for (Item aux : getItems()) {
            // Searches only the pages of the current device orientation.
            if (aux.getPageWithID(idPage, DeviceUtils.getDeviceOrientation()) != null) {
                item = aux;
                break;
            }
        }
        return item; 
    }
    
    /**
     * @return the check
     */
    public String getCheck() {
        return check;
    }

    /**
     * @param check
     *            the check to set
     */
    public void setCheck(String check) {
        this.check = check;
    }

    public Integer getmIpadh() {
        return mIpadh;
    }

    public void setmIpadh(Integer mIpadh) {
        this.mIpadh = mIpadh;
    }

    public Integer getmIpadv() {
        return mIpadv;
    }

    public void setmIpadv(Integer mIpadv) {
        this.mIpadv = mIpadv;
    }

    public List<Item> getItems() {
        return list;
    }

    public List<RsrcType> getListRsrc() {
        return listRsrc;
    }

    public int getNavmodeh() {
        return navmodeh;
    }

    public int getNavmodev() {
        return navmodev;
    }

    /**
     * Any orientation other than LANDSCAPE uses the vertical setting.
     */
    public int getNextPagByOrientation() {
        return DeviceUtils.getDeviceOrientation() == Orientation.LANDSCAPE
                ? getNextpagh()
                : getNextpagv();
    }

    public Integer getNextpagh() {
        return nextpagh;
    }

    public Integer getNextpagv() {
        return nextpagv;
    }
    
    /** This function returns the list of pages located inside the item.
     * However, if there is just one page per layout we should take into account the 
     * whole item, not just the page, so we use this function in that particular ones.
     * @param idx
     * @return the list of pages depending on the layout (each pages in each article).
     */
    public List<Page> getPages(int idx) {
        List<Page> pages;
        // With 0, idx is an item index. Otherwise idx is a flat page index over all items, each
        // page wrapped in its own one-element list. With items of 3 and 2 pages, idx 3 is the
        // first page of the second item.
        if(getNextPagByOrientation() == 0) {
            pages = getItems().get(idx).getPagesForOrientation();
        } else {
            // Filled once per orientation and kept after that.
            if(getStackPagesByOrientation().size() == 0) {
                for(Item i : getItems()) {
                    for(Page p : i.getPagesForOrientation()) {
                        List<Page> p1 = new ArrayList<Page>();
                        p1.add(p);
                        getStackPagesByOrientation().add(p1);
                    }
                }
            }
            pages = getStackPagesByOrientation().get(idx);
        }
        return pages;
    }
    
    /**
     * Returns the section name at index
     * 
     * @param position
     * @return
     */
    public String getSectionAtIndex(int position) {
        // Reads the portrait list only, which stays empty until getSections runs in portrait.
        return this.sectionsVertical.get(position).getSectionName();
    }
    
    private List<Section> getSectionsByOrientation() {
        return DeviceUtils.getDeviceOrientation() == Orientation.LANDSCAPE
                ? sectionsHorizontal
                : sectionsVertical;
    }

    /**
     * Sections refers to article's sections.
     * @return the list of the article's sections.
     */
    public List<Section> getSections() {
        List<Section> sections = getSectionsByOrientation();
        // The list is the orientation's own field, filled in place on the first call and returned
        // as is afterwards.
        if (sections.isEmpty()) {
            // Compute the sections for the current orientation.
            String lastSection = "";
            int count = 0;
            for (Item item : getItems()) {
                String sect = item.getSect();
                if (!TextUtils.isEmpty(sect)) {
                    // A section starts only when the name differs from the last non-empty one, and
                    // items with no section leave that name unchanged. In page mode, sections A,
                    // A, none, B with 2, 3, 1, 4 pages give A at 0 and B at 6.
                    if (lastSection.compareTo(sect) != 0) {
                        Section auxSec = new Section(count, item.getSect());
                        if (!sections.contains(auxSec)) {
                            sections.add(auxSec);
                        }
                        lastSection = item.getSect();
                    }
                }
                
                // The section offset counts one unit per item when items are shown whole,
                // otherwise the real number of pages of the item.
                if(getNextPagByOrientation() == 0) {
                    count++;
                } else {
                    count += item.getNumPageByCurrentOrientation(DeviceUtils.getDeviceOrientation());
                }
            }
        }
        return sections;
    }
    
    private List<List<Page>> getStackPagesByOrientation() {
        return DeviceUtils.getDeviceOrientation() == Orientation.LANDSCAPE ? mStackPageLandscape : mStackPagePortrait; 
    }

    /**
     * In item mode, items with at least one page count once each; otherwise their pages are
     * summed. Items with 3, 0 and 2 landscape pages give 2 or 5. The result is cached until the
     * field is reset to -1.
     */
    public int getTotalPageNumByOrientation(Orientation orientation) {
        if (orientation == Orientation.LANDSCAPE) {
            if (mTotalPageLandscape != -1) {
                return mTotalPageLandscape;
            } else {
                mTotalPageLandscape = 0;
                for (Item i : getItems()) {
                    if (getNextpagh() == 0) {
                        if (i.getLandscape().getPages().size() > 0) {
                            mTotalPageLandscape++;
                        }
                    } else {
                        mTotalPageLandscape +=  i.getLandscape().getPages().size();
                    }
                }

                return mTotalPageLandscape;
            }
        }else{
            if (mTotalPagePortrait != -1) {
                return mTotalPagePortrait;
            } else {
                mTotalPagePortrait = 0;
                for (Item i : getItems()) {
                    if (getNextpagv() == 0) {
                        if (i.getPortrait().getPages().size() > 0) {
                            mTotalPagePortrait++;
                        }
                    } else {
                        mTotalPagePortrait += i.getPortrait().getPages().size();
                    }
                }

                return mTotalPagePortrait;
            }
        }
    }
    
    public Integer getTotalSize() {
        return mTotalSize;
    }

    public void setItems(List<Item> items) {
        this.list = items;
    }

    public void setNavmodeh(Integer navmodeh) {
        // A null navigation mode becomes 0.
        if (navmodeh != null) {
            this.navmodeh = navmodeh;
        } else {
            this.navmodeh = 0;
        }
    }

    public void setNavmodev(Integer navmodev) {
        if (navmodev != null) {
            this.navmodev = navmodev;
        } else {
            this.navmodev = 0;
        }
    }

    public void setNextpagh(Integer nextpagh) {
        // A null leaves the current value, 1 by default.
        if (nextpagh != null) {
            this.nextpagh = nextpagh;
        }
    }

    public void setNextpagv(Integer nextpagv) {
        if (nextpagv != null) {
            this.nextpagv = nextpagv;
        }
    }

    public void setTotalSize(Integer totalSize) {
        this.mTotalSize = totalSize;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "IssueItems ["
                + "check=" + check +
                ", navmodeh=" + navmodeh +
                ", navmodev=" + navmodev +
                ", nextpagh=" + nextpagh +
                ", nextpagv=" + nextpagv +
                ", list=" + list + ", sections=" + sectionsVertical +
                ']';
    }
    
    public boolean isFourThirds() {
        // Both values must be non-null, since they are unboxed for the comparison.
        return mIpadh == 1 && mIpadv == 1;
    }
    
    public boolean isFourThirds(int orientation) {
        // Takes an android Configuration orientation constant; any other value gives false.
        switch(orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return mIpadv == 1;
                
            case Configuration.ORIENTATION_LANDSCAPE:
                return mIpadh == 1;
                
            default:
                return false;
        }
    }

}
