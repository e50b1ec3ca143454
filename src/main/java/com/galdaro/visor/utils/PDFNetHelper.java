/*
 * Initializes the PDFNet library with the app context, the bundled R.raw.pdfnet resource and the
 * license key. A PDFNetException is logged through LogUtils.wtf and not rethrown, so callers carry
 * on.
 */
package com.galdaro.visor.utils;

import android.content.Context;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFNet;
import com.galdaro.R;

public class PDFNetHelper {

    private static final String TAG = LogUtils.makeTagName(PDFNetHelper.class);

    public static final String PDFNET_KEY = "PDFNET_LICENSE_KEY_PLACEHOLDER";

    public static void initialize(Context ctx) {
        try {
            PDFNet.initialize(ctx, R.raw.pdfnet, PDFNET_KEY);
        } catch (PDFNetException e) {
            LogUtils.wtf(TAG, e.getMessage());
        }
    }
}
