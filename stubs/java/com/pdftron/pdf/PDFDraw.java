// Stand-in for PDFTron PDFNet (not served): renders a page box to a new Android Bitmap.
package com.pdftron.pdf;

import android.graphics.Bitmap;

import com.pdftron.common.PDFNetException;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class PDFDraw {

	private boolean transparent;
	private boolean antiAliasing = true;
	private int pageBox = 1;
	private int width;
	private int height;
	private boolean keepAspectRatio;

	public void setPageTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	public void setAntiAliasing(boolean antiAliasing) {
		this.antiAliasing = antiAliasing;
	}

	/** 0 is the media box, any other value the crop box. */
	public void setPageBox(int pageBox) {
		this.pageBox = pageBox;
	}

	public void setImageSize(int width, int height, boolean keepAspectRatio) {
		this.width = width;
		this.height = height;
		this.keepAspectRatio = keepAspectRatio;
	}

	/** A width x height bitmap with the page box fitted from its top-left corner. */
	public Bitmap getBitmap(Page page) throws PDFNetException {
		Rect box = page.box(pageBox);
		double[] size = page.size(box);
		double sx = width / size[0], sy = height / size[1];
		if (keepAspectRatio) {
			sx = sy = Math.min(sx, sy);
		}
		AffineTransform toDevice = AffineTransform.getScaleInstance(sx, sy);
		toDevice.concatenate(page.toDevice(box, true, 0));
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		page.render(image, toDevice, null, transparent, antiAliasing, true);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0, width, 0, 0, width, height);
		return bitmap;
	}

	/** Holds no native resources: nothing to free. */
	public void destroy() {
	}
}
