/*
 * Embedded page item with its own id field, x and y offsets, and a width and height that all start
 * at 0. Its view comes from EmbededViewCompat. getImage decodes the item's source file from the
 * output folder on its first call and caches the result as a BitmapDrawable for all later calls.
 */
package com.galdaro.visor.xml.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.pageitems.embeded.EmbededViewCompat;

public class Embeded extends PageItem {

    private static final double IMAGE_MAX_SIZE = 1024 * 1024 * 1;    //1 MB

    private static final long serialVersionUID = 4244838984857522420L;

    private Integer offx;
    private Integer offy;
    private Integer embededh;
    private Integer embededw;
    /**
     * Hides the inherited id field; getId reports 0 while it is unset.
     */
    private Integer id;

    private int mTransparency = 0;

    public Embeded() {
        super();

        this.setOffx(0);
        this.setOffy(0);
        this.setEmbededh(0);
        this.setEmbededw(0);
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id == null ? 0 : id;
    }

    public int getOffx() {
        // Unboxes the field, so after setOffx(null) this call throws NullPointerException; the
        // other int getters behave the same way.
        return offx;
    }

    public void setOffx(Integer offx) {
        this.offx = offx;
    }

    public int getOffy() {
        return offy;
    }

    public void setOffy(Integer offy) {
        this.offy = offy;
    }

    public int getEmbededh() {
        return embededh;
    }

    public void setEmbededh(Integer embededh) {
        this.embededh = embededh;
    }

    public int getEmbededw() {
        return embededw;
    }

    public void setEmbededw(Integer embededw) {
        this.embededw = embededw;
    }

    @Override
    public PageItemView<?> getItemView(Context context, ViewPagerPage.ParentInfo parentInfo, IndexPath indexPath) {
        return EmbededViewCompat.newInstance(context, this, parentInfo, indexPath);
    }

    @Override
    public boolean hasView() {
        return true;
    }

    @Override
    public String getIconName() {
        return null;
    }

    private BitmapDrawable mImage;

    public BitmapDrawable getImage() {

        // The image is decoded only once, so a later change to the source does not reload it.
        if (mImage == null) {

            String fullPath = VisorApp.getContext().getFullPathOutputFolder() + this.getSrc();

            // decodeFile returns null for a missing or unreadable file. The drawable then has no
            // bitmap but is still cached, so the decode is not retried.
            Bitmap bmp = getBitmap(fullPath);
            mImage = new BitmapDrawable(VisorApp.getInstance().getResources(), bmp);
        }
        return mImage;
    }

    public Bitmap getBitmap(String path) {
        // With null options the whole image is decoded at full size, with no scaling or
        // bounds-only pass.
        return BitmapFactory.decodeFile(path, null);
    }

}
