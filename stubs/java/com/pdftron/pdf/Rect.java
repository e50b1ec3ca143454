// Stand-in for PDFTron PDFNet (not served): a rectangle in PDF page space (origin bottom-left).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

import java.awt.geom.Rectangle2D;

public class Rect {

	private double x1, y1, x2, y2;

	public Rect(double x1, double y1, double x2, double y2) throws PDFNetException {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public double getX1() { return x1; }
	public double getY1() { return y1; }
	public double getX2() { return x2; }
	public double getY2() { return y2; }
	public void setX1(double x1) { this.x1 = x1; }
	public void setY1(double y1) { this.y1 = y1; }
	public void setX2(double x2) { this.x2 = x2; }
	public void setY2(double y2) { this.y2 = y2; }

	Rect copy(double factor) {
		Rect r = new Rect();
		r.x1 = x1 * factor;
		r.y1 = y1 * factor;
		r.x2 = x2 * factor;
		r.y2 = y2 * factor;
		return r;
	}

	Rectangle2D toRectangle() {
		return new Rectangle2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
	}

	private Rect() {
	}
}
