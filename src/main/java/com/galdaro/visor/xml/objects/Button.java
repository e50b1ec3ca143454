/*
 * A page button parsed from XML. It stores string attributes that the getters convert on demand:
 * integers through LangUtils with defaults, effects through ShowFxType and HideFxType, and target
 * width and height, which fall back to the target image's size. getItemView first reads that
 * image's bounds, then builds a ButtonView that starts with its target shown when the owning
 * ButtonGrp names this button as its default. A target PDF is unlocked lazily and cached.
 * Visibility and stacking requests go up to the ButtonGrp, which calls invisibleView or
 * bringViewToFront on the other buttons.
 */
package com.galdaro.visor.xml.objects;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;
import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.flowmanager.FlowContext;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.security.PDFSecurityFactory;
import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.pageitems.TargetButton;
import com.galdaro.visor.views.pageitems.hotspot.ButtonView;

import java.io.IOException;
import java.util.Random;

public class Button extends PageItem {

	private static final long serialVersionUID = 9072285897198153944L;

	public enum ShowFxType {
		DISSOLVE, FROM_LEFT, FROM_RIGHT, FROM_TOP, FROM_BOTTOM, NONE;

		/**
		 * Matching ignores case, so "froml" gives FROM_LEFT; null or any unknown text gives NONE.
		 */
		public static ShowFxType StringToType(String strType) {
			if ( strType == null )
				return NONE;
			else if ( strType.equalsIgnoreCase("DISSOLVE") )
				return DISSOLVE;
			else if ( strType.equalsIgnoreCase("FROML") )
				return FROM_LEFT;
			else if ( strType.equalsIgnoreCase("FROMR") )
				return FROM_RIGHT;
			else if ( strType.equalsIgnoreCase("FROMT") )
				return FROM_TOP;
			else if ( strType.equalsIgnoreCase("FROMB") )
				return FROM_BOTTOM;

			return NONE;
		}
	}

	public enum HideFxType {
		DISSOLVE, TO_LEFT, TO_RIGHT, TO_TOP, TO_BOTTOM, NONE;

		/**
		 * Uses the hide codes TOL, TOR, TOT and TOB, with the same case-insensitive matching and
		 * the same NONE fallback.
		 */
		public static HideFxType StringToType(String strType) {
			if ( strType == null )
				return NONE;
			else if ( strType.equalsIgnoreCase("DISSOLVE") )
				return DISSOLVE;
			else if ( strType.equalsIgnoreCase("TOL") )
				return TO_LEFT;
			else if ( strType.equalsIgnoreCase("TOR") )
				return TO_RIGHT;
			else if ( strType.equalsIgnoreCase("TOT") )
				return TO_TOP;
			else if ( strType.equalsIgnoreCase("TOB") )
				return TO_BOTTOM;

			return NONE;
		}
	}

	private String mAlwaysontop;
	private String mButtonsrc;
	private String mHighlightedsrc;
	private String mHidefx;
	/**
	 * Both durations start as "500", so their getters parse that value unless a setter replaces
	 * it.
	 */
	private String mShowfxtime = "500";
    private String mHidefxtime = "500";
	private String mShowfx;
	private String mTargeth;
	private String mTargetsrc;
	private String mTargetsrcHr;
	private String mTargetw;
	private String mTargetx;
	private String mTargety;

	/**
	 * Cached unlocked target document; getPdf fills it, and getTargetPdf and hasTargetPdf read it.
	 */
	private PDFDoc targetPdfDoc = null;

	private ButtonGrp mButtonGrp;

	private ButtonView mButtonView;
	
	/**
	 * One TargetButton per button, bound to this one; children added to the button are stored
	 * there.
	 */
	private TargetButton mTargetButton = new TargetButton(this);
	
	public Button() {
		super();
	}

	@Override
	public Integer getId() {
	    // An id of 1 is replaced by a random one
	    if ( super.getId() == 1 ) {
	        // The replacement id is stored through setId, so it stays fixed on later calls unless
	        // the random draw is 1 again. Comparing with 1 unboxes the id, so a null id throws.
	        super.setId(new Random().nextInt(Integer.MAX_VALUE));
	    }
		return super.getId();
	}

	public String getTargetsrc() {
		return mTargetsrc;
	}

	public void setTargetsrc(String mTargetsrc) {
		this.mTargetsrc = mTargetsrc;
	}

	public String getTargetsrcHr() {
		return mTargetsrcHr;
	}

	public void setTargetsrcHr(String targetsrcHr) {
		this.mTargetsrcHr = targetsrcHr;
	}

    @Override
    protected void getPdf(String filePath) {

        if (this.pdfSecurity == null) {
            // The security helper is created on first use, from the security type reported by the
            // current IPVDualPagerActivity instance.
            this.pdfSecurity = PDFSecurityFactory.createInstance(IPVDualPagerActivity.getInstance().getPDSecurityType());
        }

        try {
            // A PDFNetException or IOException is swallowed and targetPdfDoc is left unchanged, so
            // the caller sees null.
            targetPdfDoc = pdfSecurity.unlock(filePath);
        } catch (PDFNetException | IOException e) {
        }
    }

	/**
	 * Unlocks once while targetsrcHr is set and reuses that document afterwards; otherwise returns
	 * whatever was stored earlier.
	 */
	public PDFDoc getTargetPdf() {

		// When targetsrcHr is null or empty, no unlock is tried. After a failed unlock
		// targetPdfDoc is still null, so the next call tries again.
		if ( targetPdfDoc == null && getTargetsrcHr() != null && !getTargetsrcHr().isEmpty() ) {
            FlowContext flowContext = VisorApp.getContext();
            String finalPath = flowContext.getFullPathOutputFolder() + getTargetsrcHr();
			getPdf(finalPath);
		}
		
		return targetPdfDoc;
	}

	/**
	 * May trigger an unlock as a side effect.
	 */
	public boolean hasTargetPdf() {
		getTargetPdf();
		return targetPdfDoc != null;
	}

	public Integer getTargetx() {
		return LangUtils.Integer.valueOfWithDefaultValue(mTargetx, null);
	}

	public void setTargetx(String targetx) {
		mTargetx = targetx;
	}

	public Integer getTargety() {
		return LangUtils.Integer.valueOfWithDefaultValue(mTargety, null);
	}

	public void setTargety(String targety) {
		mTargety = targety;
	}

	public Integer getTargetw() {
		// An explicit 0 and a missing value both fall back to mImageSrcWidth. That field is filled
		// only when getItemView runs loadImage and is 0 before then.
		Integer w = LangUtils.Integer.valueOfWithDefaultValue(mTargetw, 0);
		if ( w == 0 )
			w = mImageSrcWidth;
		return w;
	}

	public void setTargetw(String targetw) {
		mTargetw = targetw;
	}

	public Integer getTargeth() {
		Integer h = LangUtils.Integer.valueOfWithDefaultValue(mTargeth, 0);
		// Falls back to the image height in the same way as getTargetw.
		if ( h == 0 )
			h = mImageSrcHeight;
		return h;
	}

	public void setTargeth(String targeth) {
		mTargeth = targeth;
	}
	
	@Override
	public void addPageItemChild(PageItem pageItem) {
		// Children go to the TargetButton, not to PageItem's own child list.
		mTargetButton.addPageItemChild(pageItem);
    }

	public String getButtonsrc() {
		return mButtonsrc;
	}

	public void setButtonsrc(String mButtonsrc) {
		this.mButtonsrc = mButtonsrc;
	}

	public String getHighlightedsrc() {
		return mHighlightedsrc;
	}

	public void setHighlightedsrc(String mHighlightedsrc) {
		this.mHighlightedsrc = mHighlightedsrc;
	}

	public boolean getAlwaysontop() {
		// Only 1 counts as true; a missing value defaults to 0 and gives false.
		Integer a = LangUtils.Integer.valueOfWithDefaultValue(mAlwaysontop, 0);
		return a == 1;
	}

	public void setAlwaysontop(String alwaysontop) {
		this.mAlwaysontop = alwaysontop;
	}

	public ShowFxType getShowfx() {
		return ShowFxType.StringToType(mShowfx);
	}

	public void setShowfx(String showfx) {
		this.mShowfx = showfx;
	}

	public Integer getShowfxtime() {
		return LangUtils.Integer.valueOfWithDefaultValue(mShowfxtime, null);
	}

	public void setShowfxtime(String showfxtime) {
		this.mShowfxtime = showfxtime;
	}

	public HideFxType getHidefx() {
		return HideFxType.StringToType(mHidefx);
	}

	public void setHidefx(String hidefx) {
		this.mHidefx = hidefx;
	}

	public Integer getHidefxtime() {
		return LangUtils.Integer.valueOfWithDefaultValue(mHidefxtime, null);
	}

	public void setHidefxtime(String hidefxtime) {
		this.mHidefxtime = hidefxtime;
	}

	@Override
	public String getIconName() {
		return null;
	}

	public void setButtonGrp(ButtonGrp buttonGrp) {
        this.mButtonGrp = buttonGrp;
    }
    
    public ButtonGrp getButtonGrp() {
        return mButtonGrp;
    }

    /**
     * Filled by loadImage; if the file cannot be decoded, BitmapFactory sets outWidth and
     * outHeight to -1.
     */
    private int mImageSrcWidth;
	private int mImageSrcHeight;

    // Reads only the target image bounds
    private void loadImage(){

        FlowContext flowContext = VisorApp.getContext();
        String finalPath = flowContext.getFullPathOutputFolder() + getTargetsrc();

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile returns no bitmap and fills only the size fields, so
        // no pixel memory is allocated.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(finalPath, opt);
        mImageSrcWidth = opt.outWidth;
        mImageSrcHeight = opt.outHeight;

    }

    public TargetButton getTargetButton() {
        return mTargetButton;
    }
    
    @Override
    public PageItemView<?> getItemView(Context context, ViewPagerPage.ParentInfo parentInfo, IndexPath indexPath) {

        // Bounds are read again on every call, so getTargetw and getTargeth follow the current
        // file.
        loadImage();
        boolean showTarget = false;
        if ( mButtonGrp != null ) {
            String strButtonDefault = mButtonGrp.getDefault();
            if ( !TextUtils.isEmpty(strButtonDefault) ) {
                // getId runs here, so an id of 1 has already been replaced with a random one
                // before the comparison.
                if ( strButtonDefault.equals(String.valueOf(getId())) )
                    showTarget = true;
            }
        }
        // The latest view is kept so invisibleView and bringViewToFront can reach it; before this
        // runs, both do nothing.
        mButtonView = new ButtonView(context, this, parentInfo, showTarget, indexPath);

        return mButtonView;
    }

    /**
     * Asks the group to hide the targets of the other buttons. A button without a group does
     * nothing.
     */
    public void onWillTargetVisible() {
        if ( mButtonGrp != null )
            mButtonGrp.onWillTargetVisible(this);
    }
    /**
     * The group raises the other buttons only if this button is always on top.
     */
    public void onBringTarget() {
        if ( mButtonGrp != null )
            mButtonGrp.onBringTargetToFront(this);
    }
    public void invisibleView() {
        if ( mButtonView != null )
            mButtonView.visibleTarget(false);
    }

    public void bringViewToFront() {
        if ( mButtonView != null )
            mButtonView.bringToFront();
    }

}
