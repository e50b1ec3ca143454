package com.galdaro.visor.xml.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.pageitems.ResourceNotFoundException;
import com.galdaro.visor.views.pageitems.strip.StripView11;

/**
 * Strip is a PageItem
 * Add a Strip item.
 */
public class Strip extends PageItem {

    private static final long serialVersionUID = -1618506120111704483L;

    /**
     * Default container size when none is set.
     */
    private static final int IPAD_HEIGHT = 1024;
    private static final int IPAD_WIDTH = 768;

    /**
     * Direction for strip
     */
    public enum DirectionType {
        UP, DOWN, RIGHT, LEFT
    }

    /**
     * Disposition for strip
     */
    public enum DispositionType {
        HORZ, VERT
    }

    /**
     * DispositionType for current Strip
     */
    private DispositionType disposition;

    /**
     * DirectionType for current Strip
     */
    private DirectionType direction;

    /**
     * Unboxed by getDimension, so reading it before a value is set throws NullPointerException.
     * The same holds for distX, distY, delayms and step.
     */
    private Integer dimension;

    /**
     * Integer distX for distX in current Strip
     */
    private Integer distX;

    /**
     * Integer distY for distY in current Strip
     */
    private Integer distY;

    /**
     * Integer delayms for delayms in current Strip
     */
    private Integer delayms;

    /**
     * Integer step for step in current Strip
     */
    private Integer step;

    /**
     * Container width for current Strip
     */
    private Integer mContainerWidth;

    /**
     * Container height for current Strip
     */
    private Integer mContainerHeight;
    
	/**
	 * Pixel size of the file as stored, taken from the bounds-only decode, not the size of the
	 * possibly scaled mImage. getWidth and getHeight report these values.
	 */
	private int realHeight;

	private int realWidth;

    Context context;

    /**
     * Default constructor
     */
    public Strip() {
        super();
    }

    /**
     * Set the id Strip.
     * 
     * @param id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Get the Disposition Strip.
     */
    public DispositionType getDisposition() {
        return disposition;
    }

    /**
     * Set the Disposition Strip.
     * 
     * @param disposition
     */
    public void setDisposition(String disposition) {

        // The match is exact and case-sensitive. Anything but "HORZ", including "horz", becomes
        // VERT, and null throws NullPointerException.
        if (disposition.compareTo("HORZ") == 0) {
            this.disposition = DispositionType.HORZ;
        } else {
            this.disposition = DispositionType.VERT;
        }

    }

    /**
     * Get the Direction Strip.
     */
    public DirectionType getDirection() {
        return direction;
    }

    /**
     * Set the Direction Strip.
     * 
     * @param direction
     */
    public void setDirection(String direction) {

        // Unmatched or lowercase values fall through to RIGHT, and null throws
        // NullPointerException.
        if (direction.compareTo("UP") == 0) {
            this.direction = DirectionType.UP;
        } else if (direction.compareTo("DOWN") == 0) {
            this.direction = DirectionType.DOWN;
        } else if (direction.compareTo("LEFT") == 0) {
            this.direction = DirectionType.LEFT;
        } else {
            this.direction = DirectionType.RIGHT;
        }

    }

    /**
     * Get the Dimension Strip.
     */
    public int getDimension() {
        return dimension;
    }

    /**
     * Set the Dimension Strip.
     * 
     * @param dimension
     */
    public void setDimension(Integer dimension) {

        this.dimension = dimension;
    }

    /**
     * Get the distX Strip.
     */
    public int getDistX() {
        return distX;
    }

    /**
     * Set the distX Strip.
     * 
     * @param distX
     */
    public void setDistX(Integer distX) {

        this.distX = distX;
    }

    /**
     * Get the distY Strip.
     */
    public int getDistY() {
        return distY;
    }

    /**
     * Set the distY Strip.
     * 
     * @param distY
     */
    public void setDistY(Integer distY) {

        this.distY = distY;

    }

    /**
     * Get the Delayms Strip.
     */
    public int getDelayms() {
        return delayms;
    }

    /**
     * Set the Delayms Strip.
     * 
     * @param delayms
     */
    public void setDelayms(Integer delayms) {

        this.delayms = delayms;
    }

    /**
     * Get the Step Strip, negated when moving right or down.
     */
    public int getStep() {

        // A step of 5 becomes -5 for RIGHT or DOWN and stays 5 for UP or LEFT. An unset step
        // throws on unboxing.
        return getDirection() == Strip.DirectionType.RIGHT
                || getDirection() == Strip.DirectionType.DOWN ? -step : step;

    }

    /**
     * Set the Step Strip.
     * 
     * @param step
     */
    public void setStep(Integer step) {

        this.step = step;
    }

    /**
     * Set the container width Strip.
     * 
     * @param width
     */
    public void setContainerWidth(Integer width) {

        mContainerWidth = width;
    }

    /**
     * Get the container width Strip. If none is set, a default depending on
     * the device orientation is returned.
     */
    public int getContainerWidth() {

        // A null or 0 width falls back to the longer side (1024) in landscape and to 768
        // otherwise.
        return (mContainerWidth != null && mContainerWidth != 0) ? mContainerWidth
                : (DeviceUtils.getDeviceOrientation() == DeviceUtils.Orientation.LANDSCAPE) ? IPAD_HEIGHT
                        : IPAD_WIDTH;
    }

    /**
     * Set the container height Strip.
     * 
     * @param height
     */
    public void setContainerHeight(Integer height) {

        mContainerHeight = height;
    }

    /**
     * Get the container height Strip. If none is set, a default is returned.
     */
    public int getContainerHeight() {

        // The fallback height is always 1024, whatever the orientation.
        return (mContainerHeight != null && mContainerHeight != 0) ? mContainerHeight
                : IPAD_HEIGHT;
    }

    private BitmapDrawable mImage;

    @Override
    public Integer getCoordinateX() {

        // The image is loaded first because getWidth relies on realWidth, which loadImage fills.
        if (mImage == null) {
            loadImage();
        }

        Integer coordX;

        if (disposition == DispositionType.VERT) {
            coordX = getDistX();

        } else {

            if (direction == DirectionType.RIGHT) {

                // With a container 768 wide and distX 100, the strip starts at 668, so distX
                // pixels of it are visible at the right edge.
                coordX = getContainerWidth() - getDistX();

            } else {

                // The image's right edge sits at distX. For width 2000 and distX 100 the start is
                // -1900.
                coordX = -(getWidth() - getDistX());
            }
        }
        return coordX;
    }

    @Override
    public Integer getCoordinateY() {

        if (mImage == null) {
            loadImage();
        }
        Integer coordY;
        if (disposition == DispositionType.HORZ) {
            coordY = getDistY();
        } else {

            if (direction == DirectionType.DOWN) {

                // The vertical counterpart: the strip starts distY above the bottom edge of the
                // container.
                coordY = getContainerHeight() - getDistY();

            } else {
                // The image's bottom edge sits at distY.
                coordY = -(getHeight() - getDistY());
            }
        }

        return coordY;
    }

    private void loadImage() {

        String src = VisorApp.getContext().getFullPathOutputFolder()
                + getSrc();
        Bitmap bmp = getBitmap(src);
        mImage = new BitmapDrawable(VisorApp.getInstance().getResources(), bmp);
        
    }

    /**
     * Decodes the image, scaling it down to about maxImageSize pixels when larger.
     */
    private Bitmap getBitmap(String src2) {
		
BitmapFactory.Options options=new BitmapFactory.Options();
    	
    	// Bounds-only decode reads the width and height without allocating pixels.
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(src2, options);
    	realHeight = options.outHeight;
    	realWidth = options.outWidth;

    	double maxImageSize = 1024 * 1024;
    	int k = 1;
    	// k is the smallest integer with w*h/k² ≤ 1024*1024. For 4000x3000 (12,000,000 px), k=3
    	// leaves 1,333,333 and k=4 leaves 750,000, so k=4.
    	while (options.outWidth * options.outHeight * (1 / Math.pow(k, 2)) > maxImageSize) {
    	  k ++;
    	}
    	    		
    	if (k > 1) {
    		// Stepping back one keeps the sampled bitmap above the target, so the exact resize
    		// below only shrinks it. BitmapFactory may still round inSampleSize down to a power of
    		// two.
    		k--;
    		
    		BitmapFactory.Options optionsInSample = new BitmapFactory.Options();
    		optionsInSample.inSampleSize = k;
    		
    		Bitmap decodeFile = BitmapFactory.decodeFile(src2, optionsInSample);
    		double height = decodeFile.getHeight();
    	    double width = decodeFile.getWidth();
    	    double prop = width/height;
    	    // Picks the height whose area at the same aspect ratio equals maxImageSize. At 4:3
    	    // this gives height ≈ 886.8 and width ≈ 1182.4, truncated to 1182x886.
    	    height = Math.sqrt(maxImageSize/prop);
    	    width = (height / decodeFile.getHeight()) * decodeFile.getWidth();
    	    
    	    Bitmap bmScaled = Bitmap.createScaledBitmap(decodeFile, (int) width,(int) height, true);
    	    
    	    // The intermediate bitmap is freed once the scaled copy exists.
    	    decodeFile.recycle();
    	    
    	    return bmScaled;
    	}
    	
    	else {
    	
    		// At or under the limit the file is decoded at full size.
    		return BitmapFactory.decodeFile(src2);
    	}
	}

    @Override
    public Integer getWidth() {

        if (mImage == null) {
            loadImage();
        }

        // A file that cannot be decoded leaves the drawable without a bitmap. That is reported
        // here as ResourceNotFoundException.
        if (mImage.getBitmap() == null) {
            throw new ResourceNotFoundException(
                    "Strip - getWidth() - image not found");
        }

        return realWidth;
    }

    @Override
    public Integer getHeight() {

        if (mImage == null) {
            loadImage();
        }

        if (mImage.getBitmap() == null) {
            throw new ResourceNotFoundException(
                    "Strip - getHeight() - image not found");
        }

        return realHeight;
    }

    @Override
    public String getIconName() {
        return null;
    }

    @Override
    public boolean hasView() {
        return true;
    }

    @Override
    public PageItemView<?> getItemView(Context context, ViewPagerPage.ParentInfo parentInfo,
                                       IndexPath indexPath) {

        return new StripView11(IPVDualPagerActivity.getInstance(), this,
                parentInfo, indexPath);

    }

    public BitmapDrawable getImage() {
        return mImage;
    }

    @Override
    public String toString() {
        return "Strip [id=" + id + ", src=" + src + ", srchr=" + srchr
                + ",disposition=" + disposition + ", direction=" + direction
                + ", dimension=" + dimension + ", distX=" + distX + ", distY="
                + distY + ", delayms=" + delayms + ", step=" + step
                + ", mImage=" + mImage + ", autoplay=" + autoplay
                + ", startafter=" + startafter + "]";
    }

}
