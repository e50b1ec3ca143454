// Stand-in for PDFTron PDFNet (not served): renders a page into an ARGB int buffer through a device matrix.
package com.pdftron.pdf;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class PDFRasterizer {

	private boolean imageSmoothing = true;

	public PDFRasterizer() throws PDFNetException {
	}

	/** PDFBox keeps its own per-document resource cache; there is no other cache to switch. */
	public void setCaching(boolean caching) {
	}

	public void setImageSmoothing(boolean imageSmoothing) {
		this.imageSmoothing = imageSmoothing;
	}

	/**
	 * Fills width x height pixels of buffer (stride width): a white page under deviceMtx, transparent
	 * around it. Without demultiply the pixels are premultiplied. clip, if given, is in device space.
	 */
	public void rasterize(Page page, int[] buffer, int width, int height, boolean demultiply,
			Matrix2D deviceMtx, Rect clip) throws PDFNetException {
		BufferedImage image = new BufferedImage(width, height,
				demultiply ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_ARGB_PRE);
		AffineTransform toDevice = deviceMtx.toAffineTransform();
		page.render(image, toDevice, clip == null ? null : clip.toRectangle(), false, true, imageSmoothing);
		System.arraycopy(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0, buffer, 0, width * height);
	}

	/** Holds no native resources: nothing to free. */
	public void destroy() throws PDFNetException {
	}
}
