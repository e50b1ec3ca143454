/*
 * Audio page item with default values: looping and local off, controls shown, icon position 4. It
 * always reports a view, which getItemView builds as an AudioView over this item. setRegion raises
 * the width and height to the icon minimums before it delegates to PageItem.
 */
package com.galdaro.visor.xml.objects;

import android.content.Context;

import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.pageitems.audio.AudioView;

import java.io.Serializable;

public class Audio extends PageItem implements Serializable {

    private static final long serialVersionUID = -3273639670152180750L;
    private Boolean loop;
    /**
     * Hides the inherited id field. The overridden getId and setId use only this one, so code that
     * reads the superclass field directly sees a different value.
     */
    private Integer id;
    private Boolean local;
    private String src;

    private Boolean showControls;

    public Audio() {
        super();
        setLoop(false);
        setLocal(false);

        setShowControls(true);

        // setIconpos ignores null, so 4 stays the value until a non-null one is set.
        setIconpos(4);
    }

    public Boolean getLoop() {
        return loop;
    }

    public void setLoop(Boolean loop) {
        this.loop = loop;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public Boolean getLocal() {
        return local;
    }

    @Override
    public void setRegion(Integer x,
                          Integer y,
                          Integer width,
                          Integer height) {
        // Keep the region at least as large as the icon
        if ( width < MIN_WIDTH )
        	width = Integer.valueOf(MIN_WIDTH);
        
        // The comparisons unbox width and height, so a null argument throws NullPointerException;
        // x and y pass through unchanged.
        if ( height < MIN_HEIGHT )
        	height = Integer.valueOf(MIN_HEIGHT);
        
        super.setRegion(x, y, width, height);
    }

    /**
     * A null argument leaves the earlier value, which the constructor sets to false.
     */
    public void setLocal(Boolean local) {
        if ( local != null )
            this.local = local;
    }

    @Override
    public Integer getIconpos() {
        return iconpos;
    }

    @Override
    public void setIconpos(Integer iconpos) {
        // Skipping null keeps the constructor's default of 4 in place.
        if ( iconpos != null )
            this.iconpos = iconpos;
    }

    @Override
    public String getIconName() {
        return "audio_icon.png";
    }

    @Override
    public void setStartafter(Integer startafter) {
        this.startafter = startafter;
    }

    @Override
    public String toString() {
        return "Audio [loop=" + loop + ", id=" + id + ", local=" + local + ", iconpos=" + iconpos + ", src=" + src + ", showControls=" + showControls + ", region=" + region
                + ", showIcon=" + showIcon + ", autoplay=" + autoplay + ", startafter=" + startafter + "]";
    }

    public String getSource() {
        return src;
    }

    public void setSource(String value) {
        this.src = value;
    }

    public void setShowControls(Boolean showControls) {
        this.showControls = showControls;
    }

    /**
     * Unboxes showControls, so after setShowControls(null) this call throws NullPointerException.
     */
    public boolean getShowControls() {
        return showControls;
    }

    @Override
    public boolean hasView() {
        return true;
    }


    @Override
    public PageItemView<?> getItemView(Context context, ViewPagerPage.ParentInfo parentInfo, IndexPath indexPath) {
        return new AudioView(context, this, parentInfo);
    }
    
}
