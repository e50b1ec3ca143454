// Stand-in for PDFTron PDFNet (not served): an affine matrix [a b c d h v] from page space to device space.
package com.pdftron.common;

import java.awt.geom.AffineTransform;

public class Matrix2D {

	private final AffineTransform transform;

	public Matrix2D(double a, double b, double c, double d, double h, double v) {
		transform = new AffineTransform(a, b, c, d, h, v);
	}

	/** Moves the result by (h, v) in device space. */
	public void translate(double h, double v) {
		transform.preConcatenate(AffineTransform.getTranslateInstance(h, v));
	}

	public AffineTransform toAffineTransform() {
		return new AffineTransform(transform);
	}
}
