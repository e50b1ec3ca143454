/*
 * Holds a rectangular page item with free-form metadata and a list of sub-regions. addRegion fills
 * two lists together: the Region objects, which toString prints, and their rects, which
 * getRegionList hands out. Unlike ArtLink it does no hit testing, and intoRegion always returns
 * null.
 */
package com.galdaro.visor.xml.objects;

import android.graphics.Rect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Art extends PageItem implements Serializable {

    public static final String TAG = "ArtLink";
    public static final String ARTLINK_EVENT = "artlinkevent";

    private static final long serialVersionUID = -6016821749642129329L;

    private String metadata;

    protected Rect rect;
    /**
     * regionList and regionRects grow in step through addRegion, so index i in each refers to the
     * same region; adding to only one breaks that pairing.
     */
    protected List<Region> regionList = new ArrayList<>();
    protected List<Rect> regionRects = new ArrayList<>();

    public Art() {
        super();
    }

    public Rect getRect() {
        return rect;
    }

    public void setRect( Rect rect) {
        this.rect = rect;
    }
    
    public void setRect( int left, int top, int right, int bottom) {
        this.rect = new Rect(left, top, right, bottom);
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }



    @Override
    public String getIconName(){
        return null;
    }

    @Override
    public List<Rect> getRegionList() {
        // Returns the field itself, so changes a caller makes also reach this object and no longer
        // match regionList.
        return regionRects;
    }

    public void addRegion(Region region){
        regionList.add(region);
        regionRects.add(region.getRect());
    }
    @Override
    public Rect intoRegion(int x, int y) {
        return null;
    }

    @Override
    public String toString() {
        String str = null;

        // rect is not set by the constructor, so both branches are needed and each still prints id
        // and showIcon.
        if(rect != null){
            str = "Art id[" + id + "] showicon["+showIcon+"] Region [" + rect.left + ", " + rect.top + ", " + rect.right + ", "
                    + rect.bottom + "]\n";
        } else {
            str = "Art id[" + id + "] showicon["+showIcon+"] Region [ RECT is null]\n";
        }

        if ( regionList != null ) {
            for ( Region rectRegion : regionList ) {
                str += rectRegion + "\n";
            }
        }

        return str;
    }
}
