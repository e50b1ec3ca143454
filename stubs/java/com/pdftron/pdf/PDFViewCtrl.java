// Stand-in for PDFTron PDFNet (not served): a view showing the current (first) page of a PDFDoc, fitted and centred.
package com.pdftron.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.pdftron.common.PDFNetException;

public class PDFViewCtrl extends View {

	private PDFDoc doc;
	private Bitmap pageBitmap;
	private boolean paused;

	public PDFViewCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDoc(PDFDoc doc) throws PDFNetException {
		if (doc != null) {
			doc.getPage(1);
		}
		this.doc = doc;
		purgeMemory();
		invalidate();
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		invalidate();
	}

	public void destroy() {
		doc = null;
		purgeMemory();
	}

	public void purgeMemory() {
		if (pageBitmap != null) {
			pageBitmap.recycle();
			pageBitmap = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (doc == null || paused || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		try {
			Page page = doc.getPage(1);
			double fit = Math.min(getWidth() / page.getPageWidth(), getHeight() / page.getPageHeight());
			int w = Math.max(1, (int) (page.getPageWidth() * fit));
			int h = Math.max(1, (int) (page.getPageHeight() * fit));
			if (pageBitmap == null || pageBitmap.getWidth() != w || pageBitmap.getHeight() != h) {
				purgeMemory();
				PDFDraw draw = new PDFDraw();
				draw.setImageSize(w, h, true);
				pageBitmap = draw.getBitmap(page);
			}
			canvas.drawBitmap(pageBitmap, (getWidth() - w) / 2f, (getHeight() - h) / 2f, null);
		} catch (PDFNetException e) {
			Log.w("PDFViewCtrl", "Cannot draw the page", e);
		}
	}
}
