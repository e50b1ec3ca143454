// Stand-in for PDFTron PDFNet (not served): library initialisation.
package com.pdftron.pdf;

import android.content.Context;

import com.pdftron.common.PDFNetException;

public class PDFNet {

	/** The PDFBox back end needs no set-up; the resource and the key are neither used nor checked. */
	public static void initialize(Context context, int resourceId, String licenseKey) throws PDFNetException {
	}
}
