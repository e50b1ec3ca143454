// Stand-in for PDFTron PDFNet (not served): one page of a PDFDoc, with its scale and boxes, drawn by PDFBox.
package com.pdftron.pdf;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.io.IOException;

/** scale() scales the content and every box; the boxes are handed out and taken in as copies. */
public class Page {

	private final PDFDoc doc;
	private final int index;
	private final int rotation;
	// From PDFBox's drawing space (its crop box at scale 1) back to page space.
	private final AffineTransform pdfBoxToPage;
	private double scale = 1;
	private Rect cropBox;
	private Rect mediaBox;

	Page(PDFDoc doc, int index, PDPage page) throws PDFNetException {
		this.doc = doc;
		this.index = index;
		rotation = ((page.getRotation() % 360) + 360) % 360;
		cropBox = rect(page.getCropBox());
		mediaBox = rect(page.getMediaBox());
		try {
			pdfBoxToPage = toDevice(cropBox, true, 0).createInverse();
		} catch (NoninvertibleTransformException e) {
			throw new PDFNetException("Empty crop box", e);
		}
	}

	private static Rect rect(PDRectangle r) throws PDFNetException {
		return new Rect(r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY());
	}

	public synchronized double getPageWidth() throws PDFNetException {
		return size(cropBox)[0];
	}

	public synchronized double getPageHeight() throws PDFNetException {
		return size(cropBox)[1];
	}

	public synchronized void scale(double factor) throws PDFNetException {
		scale *= factor;
		cropBox = cropBox.copy(factor);
		mediaBox = mediaBox.copy(factor);
	}

	public synchronized Rect getCropBox() throws PDFNetException {
		return cropBox.copy(1);
	}

	public synchronized Rect getMediaBox() throws PDFNetException {
		return mediaBox.copy(1);
	}

	public synchronized void setCropBox(Rect box) throws PDFNetException {
		cropBox = box.copy(1);
	}

	public synchronized void setMediaBox(Rect box) throws PDFNetException {
		mediaBox = box.copy(1);
	}

	/** boxType 0 is the media box, any other the crop box; angle is added to the page rotation. */
	public synchronized Matrix2D getDefaultMatrix(boolean flipY, int boxType, int angle) throws PDFNetException {
		double[] m = new double[6];
		toDevice(box(boxType), flipY, angle).getMatrix(m);
		return new Matrix2D(m[0], m[1], m[2], m[3], m[4], m[5]);
	}

	synchronized Rect box(int boxType) {
		return boxType == 0 ? mediaBox : cropBox;
	}

	/** Width and height of a box as shown, after the page rotation. */
	synchronized double[] size(Rect box) {
		double w = box.toRectangle().getWidth(), h = box.toRectangle().getHeight();
		return (rotation % 180 == 0) ? new double[] { w, h } : new double[] { h, w };
	}

	/** Maps page space onto a device space whose origin is the box's top-left corner as shown. */
	synchronized AffineTransform toDevice(Rect box, boolean flipY, int angle) {
		java.awt.geom.Rectangle2D r = box.toRectangle();
		AffineTransform t = new AffineTransform();
		switch (((rotation + angle) % 360 + 360) % 360) {
			case 90: t.translate(r.getHeight(), 0); t.quadrantRotate(1); break;
			case 180: t.translate(r.getWidth(), r.getHeight()); t.quadrantRotate(2); break;
			case 270: t.translate(0, r.getWidth()); t.quadrantRotate(3); break;
			default: break;
		}
		if (flipY) {
			t.translate(-r.getMinX(), r.getMaxY());
			t.scale(1, -1);
		} else {
			t.translate(-r.getMinX(), -r.getMinY());
		}
		return t;
	}

	/** Draws the page, clipped to its crop box (and to deviceClip if given), through pageToDevice. */
	synchronized void render(BufferedImage image, AffineTransform pageToDevice, Shape deviceClip,
			boolean transparent, boolean antiAliasing, boolean smoothing) throws PDFNetException {
		Graphics2D g = image.createGraphics();
		try {
			g.setBackground(transparent ? new Color(0, 0, 0, 0) : Color.WHITE);
			if (deviceClip != null) {
				g.clip(deviceClip);
			}
			Shape crop = pageToDevice.createTransformedShape(cropBox.toRectangle());
			g.clip(crop);
			if (!transparent) {
				g.setColor(Color.WHITE);
				g.fill(crop);
			}
			g.transform(pageToDevice);
			g.scale(scale, scale);
			g.transform(pdfBoxToPage);
			RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
					antiAliasing ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
			hints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
					antiAliasing ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			hints.put(RenderingHints.KEY_INTERPOLATION, smoothing
					? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			doc.renderPage(index, g, hints);
		} catch (IOException e) {
			throw new PDFNetException("Cannot render page " + (index + 1) + ": " + e.getMessage(), e);
		} finally {
			g.dispose();
		}
	}
}
