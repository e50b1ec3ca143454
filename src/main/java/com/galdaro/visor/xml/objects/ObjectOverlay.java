/*
 * Holds one overlay object that belongs to a parent Layer: whether it can be moved, how and when
 * it appears, and whether and how it hides. The constructor fixes a default for each setting, and
 * the setters ignore null, so missing input keeps those defaults. The String setters turn short
 * codes into the two effect enums. The object reports that it has a view and builds an
 * ObjectView11 for it.
 */
package com.galdaro.visor.xml.objects;

import android.content.Context;

import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.pageitems.layer.ObjectView11;

public class ObjectOverlay extends PageItem {

	
	private static final long serialVersionUID = 2061651956791851345L;

	/**
	 * Own id, separate from the inherited PageItem.id; getId, setId and toString use only this
	 * field.
	 */
	private Integer id;
	
	private Integer movable;

	private ShowFxType showfx;
	
	private Integer showfxtime;
	
	private Integer showdelay;

	private Integer hide;
	
	private Integer hidedelay;	
	
	private HideFxType hidefx;
	
	private Integer hidefxtime;	

	
	private Layer layerParent;
	
	public static enum HideFxType {
		DISSOLVE, TO_LEFT, TO_RIGHT, TO_TOP, TO_BOTTOM, NONE;
	}
	
	public static enum ShowFxType {
		DISSOLVE, FROM_LEFT, FROM_RIGHT, FROM_TOP, FROM_BOTTOM, NONE;
	}
	
	public Layer getParentLayer() {
		return layerParent;
	}

	public void setParentLayer(Layer layerParent) {
		this.layerParent = layerParent;
	}
	
	/**
	 * Defaults are not movable, no show or hide effect, 500 for both effect times and the hide
	 * delay, 0 show delay, and hide off. The setters drop null, so these fields are never null
	 * after this, and isImmobile and hasHideAnimation rely on that when they unbox.
	 */
	public ObjectOverlay() {
		super();
		setMovable(0);
		setShowfx(ShowFxType.NONE);
		setShowfxtime(500);
		setShowdelay(0);
		setHide(0);
		setHidefxtime(500);
		setHidedelay(500);
		setHidefx(HideFxType.NONE);
	}
	
	public Integer getMovable() {
		return movable;
	}

	public void setMovable(Integer movable) {
		if (movable != null) {
			this.movable = movable;
		}
	}

	public Integer getShowfxtime() {
		return showfxtime;
	}

	public void setShowfxtime(Integer showfxtime) {
		if (showfxtime != null) {
			this.showfxtime = showfxtime;
		}
	}

	@Override
	public Integer getId() {
		// With no own id, the parent layer's id is used, so a parent must be set before this is
		// called on an item that has no id.
		return ((id == null) ? getParentLayer().getId() : id);
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	public ShowFxType getShowfx() {
		return showfx;
	}

	/**
	 * Only the five codes below change the effect; any other string leaves the current value,
	 * which is NONE by default, untouched.
	 */
	public void setShowfx(String showfx) {
		if (showfx != null) {
			if (showfx.compareTo("dissolve") == 0) {
				setShowfx(ShowFxType.DISSOLVE);
			} else if (showfx.compareTo("fromt") == 0) {
				setShowfx(ShowFxType.FROM_TOP);
			} else if (showfx.compareTo("fromb") == 0) {
				setShowfx(ShowFxType.FROM_BOTTOM);
			} else if (showfx.compareTo("fromr") == 0) {
				setShowfx(ShowFxType.FROM_RIGHT);
			} else if (showfx.compareTo("froml") == 0) {
				setShowfx(ShowFxType.FROM_LEFT);
			}
		}
	}
	
	public void setShowfx(ShowFxType showfx) {
		if (showfx != null) {
			this.showfx = showfx;
		}
	}

	public Integer getShowdelay() {
		return showdelay;
	}

	public void setShowdelay(Integer showdelay) {
		if (showdelay != null) {
			this.showdelay = showdelay;
		}
	}

	public Integer getHide() {
		return hide;
	}

	public void setHide(Integer hide) {
		if (hide != null) {
			this.hide = hide;
		}
	}

	public Integer getHidedelay() {
		return hidedelay;
	}

	public void setHidedelay(Integer hidedelay) {
		if (hidedelay != null) {
			this.hidedelay = hidedelay;
		}
	}

	public HideFxType getHidefx() {
		return hidefx;
	}

	/**
	 * Same rule as setShowfx(String): only these five codes change the effect, and anything else
	 * keeps the current one.
	 */
	public void setHidefx(String hidefx) {
		if (hidefx != null) {
			if (hidefx.compareTo("dissolve") == 0) {
				setHidefx(HideFxType.DISSOLVE);
			} else if (hidefx.compareTo("tot") == 0) {
				setHidefx(HideFxType.TO_TOP);
			} else if (hidefx.compareTo("tob") == 0) {
				setHidefx(HideFxType.TO_BOTTOM);
			} else if (hidefx.compareTo("tor") == 0) {
				setHidefx(HideFxType.TO_RIGHT);
			} else if (hidefx.compareTo("tol") == 0) {
				setHidefx(HideFxType.TO_LEFT);
			}
		}
	}
	
	public void setHidefx(HideFxType hidefx) {
		if (hidefx != null) {
			this.hidefx = hidefx;
		}
	}

	public Integer getHidefxtime() {
		return hidefxtime;
	}

	public void setHidefxtime(Integer hidefxtime) {
		if (hidefxtime != null) {
			this.hidefxtime = hidefxtime;
		}
	}

	/**
	 * Any nonzero movable value counts as movable; the default 0 makes the object immobile.
	 */
	public boolean isImmobile() {
		return getMovable().intValue() == 0;
	}
	
	/**
	 * True for any nonzero hide value; the default 0 means no hide.
	 */
	public boolean hasHideAnimation() {
		return getHide().intValue() != 0;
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
	public PageItemView<?> getItemView(Context context, ViewPagerPage.ParentInfo parentInfo, IndexPath indexPage) {
		// The view is built with the activity's singleton instance rather than the passed context.
		return new ObjectView11(IPVDualPagerActivity.getInstance(), this, parentInfo, indexPage);
	}

	@Override
	public String toString() {
		// src and region come from PageItem; id is this class's own field, so it may print null
		// where getId would fall back to the parent.
		return "ObjectOverlay [id=" + id + ", src=" + src + ", movable="
				+ movable + ", showfx=" + showfx + ", showfxtime=" + showfxtime
				+ ", showdelay=" + showdelay + ", hide=" + hide
				+ ", hidedelay=" + hidedelay + ", hidefx=" + hidefx
				+ ", hidefxtime=" + hidefxtime + ", region=" + region + "]";
	}
	
}
