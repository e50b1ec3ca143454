package com.galdaro.visor.xml.objects;

import android.graphics.Rect;

import java.io.Serializable;

/**
 * One "region" of an art element: its rectangle on the page and the ad data text of its "addata"
 * child.
 */
public class Region implements Serializable {

	private static final long serialVersionUID = 5520163975024671398L;

	private int artId;
	private Rect rect = new Rect();
	private String adData;

	public int getArtId() {
		return artId;
	}

	public void setArtId(int artId) {
		this.artId = artId;
	}

	public Rect getRect() {
		return rect;
	}

	public void setRect(Rect rect) {
		this.rect = rect;
	}

	public void setAdData(String adData) {
		this.adData = adData;
	}

	@Override
	public String toString() {
		return "Region artId[" + artId + "] [" + rect.left + ", " + rect.top + ", " + rect.right + ", "
				+ rect.bottom + "] adData[" + adData + "]";
	}
}
