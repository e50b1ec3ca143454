/*
 * Represents a page link to a local file. addRegion parses string coordinates into rectangles,
 * widens one bounding box around all of them and indexes each rectangle by its right edge.
 * intoRegion and intoSmallestRegion reject points outside the box, then scan only rectangles whose
 * right edge is at or beyond x. onSingleTap opens the linked file in WebActivity when the file
 * exists. Hit testing needs at least one successful addRegion first, because the bounding box
 * starts as null.
 */
package com.galdaro.visor.xml.objects;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;

import com.galdaro.visor.activities.WebActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.views.ViewPagerPage;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class ArtLink extends PageItem implements Serializable {

    public static final String TAG = "ArtLink";
    public static final String ARTLINK_EVENT = "artlinkevent";

    private static final long serialVersionUID = 4643440728242704429L;
    private String hRef;
    private String b;
    private String l;
    private String r;
    private String t;

    private List<Rect> regionList = new ArrayList<>();
    /**
     * Bounding box of every added region, used as a quick reject before the indexed scan.
     */
    private Rect globalRegion = null;
    /**
     * Each key is a right edge (x + width) and maps to all regions with that edge, kept in
     * insertion order.
     */
    private SortedMap<Integer, List<Rect>> cachePosXRegionList  = new TreeMap<Integer, List<Rect>>();


    public ArtLink() {
        super();
    }

    public String gethRef() {
        return hRef;
    }

    public void sethRef(String hRef) {
        this.hRef = hRef;
    }

    public String getB() {
        return b;
    }

    public void setB(String b) {
        this.b = b;
    }

    public String getL() {
        return l;
    }

    public void setL(String l) {
        this.l = l;
    }

    public String getR() {
        return r;
    }

    public void setR(String r) {
        this.r = r;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    @Override
    public String getIconName(){
        return null;
    }

    @Override
    public List<Rect> getRegionList() {
        return regionList;
    }

    /**
     * Width and height are added to x and y, so "10","20","30","40" gives Rect(10,20,40,60).
     * Integer.valueOf throws NumberFormatException on a non-integer or null string before anything
     * is stored, so a false return leaves every list and the box unchanged.
     */
    public boolean addRegion(String x, String y, String width, String height) {
        try {
            int _x = Integer.valueOf(x);
            int _y = Integer.valueOf(y);
            int _width = Integer.valueOf(width);
            int _height = Integer.valueOf(height);

            Rect r = new Rect(_x, _y, _x + _width, _y + _height);
            regionList.add(r);

            // The first region seeds the box with its own Rect, so widening it later never alters
            // the stored region r.
            if ( globalRegion == null )
                globalRegion = new Rect(_x, _y, _x + _width, _y + _height);
            else {
            	// Example: with a box of (10,20,40,60), adding (0,50,20,100) widens it to
            	// (0,20,40,100).
            	globalRegion.left = Math.min(globalRegion.left, _x);
            	globalRegion.top = Math.min(globalRegion.top, _y);
            	globalRegion.right = Math.max(globalRegion.right,_x + _width);
    			globalRegion.bottom = Math.max(globalRegion.bottom, _y + _height);
            }
            
            // Regions indexed by their right edge, so tailMap(x) yields candidates
            List<Rect> listRegionX = cachePosXRegionList.get(_x + _width);
            if ( listRegionX == null ) {
                listRegionX = new ArrayList<Rect>();
                cachePosXRegionList.put(_x + _width, listRegionX);
            }
            listRegionX.add(r);
            
        } catch (NumberFormatException e) {
           return false;
        }

        return true;
    }

    @Override
    public Rect intoRegion(int x, int y) {
        
        // globalRegion stays null until addRegion succeeds once, so calling this earlier throws
        // NullPointerException.
        if ( globalRegion.contains(x, y) ) {
            // tailMap(x) keeps keys >= x. A region whose right edge is below x cannot contain the
            // point; for example, with edges 40 and 100 and x = 50, only the list under 100 is
            // scanned.
            SortedMap<Integer, List<Rect>> subRegion = cachePosXRegionList.tailMap(x);
            for ( List<Rect> listRect : subRegion.values() ) {
                // Returns the first match in ascending right-edge order, so of two overlapping
                // regions the one with the nearer right edge wins, whatever its size.
                for ( Rect r : listRect ) {
                    if ( r.contains(x, y) )
                        return r;
                }
            }
        }

        return null;
    }

    /**
     * Scans the same candidates as intoRegion but keeps the containing rect with the least width ×
     * height. The comparison is strict, so on a tie the first one found wins. Returns null when no
     * region holds the point.
     */
    public Rect intoSmallestRegion(int x, int y) {
        Rect smallestRect = null;
        
        if ( globalRegion.contains(x, y) ) {
            SortedMap<Integer, List<Rect>> subRegion = cachePosXRegionList.tailMap(x);
            int areaSmallestRect = Integer.MAX_VALUE;
            for ( List<Rect> listRect : subRegion.values() ) {
                for ( Rect r : listRect ) {
                    if ( r.contains(x, y) ) {
                        int area = r.width() * r.height();
                        if ( area < areaSmallestRect ) {
                            areaSmallestRect = area;
                            smallestRect = r;
                        }
                    }
                }
            }
        }
        
        return smallestRect;
        
    }
    
    @Override
    public void onSingleTap(ViewPagerPage viewPagerPage) {
        Activity pdfAngularViewActivity = viewPagerPage.getParentActivity();

        // The output folder and hRef are joined by plain concatenation with no separator added.
        String path = VisorApp.getInstance().manager.getCurrentContext().getFullPathOutputFolder() + gethRef();
        File f = new File(path);
        // A missing file is only logged and no activity is started.
        if ( !f.exists() ) {
            LogUtils.info(TAG, "No existe el recurso ArtLink: " + path);
        } else {

            Intent intent = new Intent(pdfAngularViewActivity, WebActivity.class);
            String url = "file://" + path;
            intent.putExtra("uri_web", url);
            intent.putExtra("fromartLink", true);
            intent.putExtra("id_artlink", String.valueOf(getId()));
            intent.putExtra("artlink", getArticles());
            intent.putExtra("pageItemId", String.valueOf(getId()));

            pdfAngularViewActivity.startActivity(intent);
        }

    }

    @Override
    public String toString() {
        // toString lists the raw attribute strings followed by one line per region.
        String str = "ArtLink href[" + hRef + "] id[" + id + "] showicon["+showIcon+"] b[" + b + "] l[" + l + "] r[" + r + "] t[" + t + "]\n";
        if (  regionList != null ) {
            for ( Rect r : regionList ) {
                str += r + "\n";
            }
        }
        return str;
    }
}
