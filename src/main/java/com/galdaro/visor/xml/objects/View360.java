package com.galdaro.visor.xml.objects;

import android.content.Context;

import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.pageitems.View360View;

import java.util.ArrayList;
import java.util.List;

/**
 * View360 is a PageItem
 * Add a View360 item.
 */
public class View360 extends PageItem {
    private static final long serialVersionUID = 6197933349404527435L;
    private Integer delayms;
    private Integer angle;
    private Boolean loop;
    private List<Frame> frames;

    /**
     * Default Constructor
     */
    public View360() {

        super();
        // Defaults are id -1, angle 0 and loop false. delayms has none, so getDelayms throws until
        // it is set.
        setLoop(false);
        setId(-1);
        setAngle(0);
        // Created up front so addFrame works without a null check.
        frames = new ArrayList<View360.Frame>();

    }

    /**
     * Get the Delayms View360.
     */
    public int getDelayms() {
        return delayms;
    }

    /**
     * Set the Delayms View360.
     */
    public void setDelayms(Integer delayms) {

        this.delayms = delayms;
    }

    /**
     * Get the Angle in View360.
     */
    public int getAngle() {
        return angle;
    }

    /**
     * Set the Angle in View360.
     */
    public void setAngle(Integer angle) {
        // Null is ignored here, unlike setLoop. A null loop makes getLoop throw on unboxing.
        if (angle != null)
            this.angle = angle;

    }

    /**
     * Get the Loop in View360.
     */
    public boolean getLoop() {
        return loop;
    }

    /**
     * Set the Loop in View360.
     */
    public void setLoop(Boolean loop) {
        this.loop = loop;

    }

    /**
     * Add Frame in View360.
     */
    public void addFrame(Frame frame) {
        frames.add(frame);
    }

    /**
     * Get the Frames in View360.
     */
    public List<Frame> getFrames() {
        // Returns the live list. Changes by callers alter this item's frames.
        return frames;
    }

    @Override
    public String getIconName() {
        return null;
    }

    @Override
    public PageItemView<?> getItemView(Context context, ViewPagerPage.ParentInfo parentInfo,
                                       IndexPath indexPath) {
        return new View360View(context, this, parentInfo);
    }

    /**
     * Frame is a composit Item of View360
     */
    public static class Frame {
        private String src;
        private Integer id;

        /**
         * Get the Src in Frame.
         */
        public String getSrc() {
            return src;
        }

        /**
         * Set the Src in Frame.
         */
        public void setSrc(String mSrc) {
            this.src = mSrc;
        }

        /**
         * Get the Id in Frame.
         */
        public Integer getId() {
            return id;
        }

        /**
         * Set the Id in Frame.
         */
        public void setId(Integer id) {
            this.id = id;
        }
    }

}
