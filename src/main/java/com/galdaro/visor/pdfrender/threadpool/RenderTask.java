/*
 * Renders one tile of a PDF page into a bitmap borrowed from the render cache, then reports the
 * result through a callback. A worker thread first hands over its rasterizer and pixel scratch
 * array through run(PDFRasterizer, int[]), and the parameterless run() then does the work.
 * Transparent tiles are drawn with a throwaway PDFDraw and copied from its bitmap, while opaque
 * tiles are rasterized straight into the pixel array. Scaling and cropping change the Page object
 * itself, and the cache buffer is released in a finally block whether rendering succeeds or fails.
 */
package com.galdaro.visor.pdfrender.threadpool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDraw;
import com.pdftron.pdf.PDFRasterizer;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.Rect;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.pdfrender.RenderCache;
import com.galdaro.visor.pdfrender.Tile;
import com.galdaro.visor.utils.LogUtils;

public class RenderTask implements Runnable {

    private static final String LOG_TAG = "RenderTask";
    private static final boolean verbose = false;
    private RenderCache mCache;
    private Tile mTile;
    private RenderTaskCallback mTileCallback;
    private IndexPath mIndexPath;

    private boolean mTransparent;
    private boolean mBackground;
    private boolean printDebugInfo=false;
    /**
     * Scratch ARGB array owned by the worker thread and reused across tasks; rows are read and
     * written with a stride of Tile.TILE_WIDTH.
     */
    int[] mPixels;

    PDFRasterizer mRasterizer;

    /**
     * Static factory that fills every field except mRasterizer and mPixels, which arrive later
     * through run(PDFRasterizer, int[]).
     */
    public static RenderTask init(Tile t, RenderTaskCallback callback, RenderCache cache, IndexPath indexPath, boolean transparent, boolean background) {
        RenderTask res = new RenderTask();
        res.mTile = t;
        res.mTileCallback = callback;
        res.mCache = cache;
        res.mIndexPath = indexPath;
        res.mTransparent = transparent;
        res.mBackground = background;
        return res;
    }

    public int getPageId() {
        return mTile.getPageId();
    }

    public IndexPath getIndexPath() {
        return mIndexPath;
    }

    public String getId() {
        return mTile.getId();
    }

    public boolean isPrior() {
        return mTile.isPrior();
    }

    /**
     * The entry point workers use: run() depends on mRasterizer and mPixels being set here first.
     */
    public void run(PDFRasterizer rasterizer, int[] pixels) {
        mRasterizer = rasterizer;
        mPixels = pixels;
        run();
    }

    @Override
    public void run() {
        Bitmap bitmapTemp = null;
        Page page = mTile.getPage();
        
        try {
            // Get Bitmap before render
            long start = System.currentTimeMillis();
            // The buffer is keyed by page id, zoom and tile position, and the finally block
            // releases it with the same key.
            Bitmap bitmap = mCache.getEmptyBuffer(String.valueOf(mTile.getPageId()), mTile.getZoom(), mTile.getPositionX(), mTile.getPositionY());
            // Clearing matters because the transparent path copies only pageWidth by pageHeight
            // pixels, so the rest of a reused buffer would otherwise keep old content.
            bitmap.eraseColor(Color.TRANSPARENT);
            // Scale PDF only if not background
            if (!mBackground) {
                // Changes the page's own geometry: Page.scale plus scaled crop and media boxes.
                scalePdf(page, mTile.getZoom());
            }
            // Tile size
            int pageWidth = mTile.getRect().width();
            int pageHeight = mTile.getRect().height();
            if (mTransparent) {
                PDFDraw pdfDraw = new PDFDraw();
                try {
                pdfDraw.setPageTransparent(true);
                // Default Antialiasing (greater quality)
                pdfDraw.setAntiAliasing(true);
                pdfDraw.setPageBox(5);

                // Tile bigger than screen size. Crop Page.
                if (mTile.getPositionX() != 0 || mTile.getPositionY() != 0 || pageWidth >= mTile.TILE_WIDTH || pageHeight >= mTile.TILE_HEIGHT) {
                    page.setCropBox(mTile.getRectTRONNew(page));
                }
                pdfDraw.setImageSize(pageWidth, pageHeight, true);
                bitmapTemp = pdfDraw.getBitmap(page);
                // A stride of TILE_WIDTH puts the copied rows in the same layout that setPixels
                // reads below.
                bitmapTemp.getPixels(mPixels, 0, mTile.TILE_WIDTH, 0, 0, pageWidth, pageHeight);
                // Bitmap.setPixels throws on a recycled bitmap, so a buffer recycled while
                // rendering just gets no pixels.
                if (!bitmap.isRecycled()) {
                    bitmap.setPixels(mPixels, 0, mTile.TILE_WIDTH, 0, 0, pageWidth, pageHeight);
                }
                } finally {
                    // Frees the native PDFDraw even when rendering throws.
                    pdfDraw.destroy();
                }
            } else {
                // Scale PDF only if center
                if (mTile.getPositionX() == 0 && mTile.getPositionY() == 0 &&
                        pageWidth < mTile.TILE_WIDTH && pageHeight < mTile.TILE_HEIGHT) {
                    // A lone tile at the origin is fitted to the page width. A 600-pixel rect on a
                    // 1200-wide page gives a zoom of 0.5.
                    scalePdf(page, (float) pageWidth / (float) page.getPageWidth());
                }

                Matrix2D matrix = page.getDefaultMatrix(true, 0, 0);
                // Shifts by the tile's top-left corner plus the crop box origin, so the tile's
                // region lands at pixel (0,0) of the array.
                matrix.translate(-mTile.mRect.left - page.getCropBox().getX1(), -mTile.mRect.top - page.getCropBox().getY1());
                // Fills the full TILE_WIDTH by TILE_HEIGHT array, which is then copied whole into
                // the bitmap.
                mRasterizer.rasterize(page, mPixels, mTile.TILE_WIDTH, mTile.TILE_HEIGHT,
                        true, // demultiply
                        matrix, null);
                if (!bitmap.isRecycled()) {
                    bitmap.setPixels(mPixels, 0, mTile.TILE_WIDTH, 0, 0, mTile.TILE_WIDTH, mTile.TILE_HEIGHT);
                }
            }

            // When set, draws a green border and four labelled lines over the tile (position,
            // zoom, thread id, elapsed milliseconds).
            boolean debugTiles = false;
            if (debugTiles) {
                Canvas c = new Canvas(bitmap);
                drawBorders(c);
                drawTextOverTile(c, 1, "Tile: " + mTile.getPositionStr());
                drawTextOverTile(c, 2, "Zoom: " + mTile.getZoom());
                drawTextOverTile(c, 3, "Thread: " + String.valueOf(Thread.currentThread().getId()));
                drawTextOverTile(c, 4, "Tiempo: " + String.valueOf(System.currentTimeMillis() - start));
            }

        } catch (Exception e) {
            // Returning from the catch still runs the finally block first, and it skips onSuccess,
            // so only one of the two callbacks fires.
            mTileCallback.onError(mTile);
            LogUtils.errorLog("RenderTask", "Exception al pintar tile.", e);
            e.printStackTrace();
            return;
        } finally {
            mCache.releaseBuffer(String.valueOf(mTile.getPageId()), mTile.getZoom(), mTile.getPositionX(), mTile.getPositionY());
            if (bitmapTemp != null) {
                bitmapTemp.recycle();
            }
            // Runs after the buffer release in both outcomes, before any callback.
            mTile.clean();
        }
        mTileCallback.onSuccess(mTile);
    }

    /**
     * Scales the page, then multiplies every corner of the crop and media boxes by the same
     * factor. For example, a crop box of (0,0,612,792) at zoom 2 becomes (0,0,1224,1584). A
     * PDFNetException is logged and not rethrown.
     */
    private void scalePdf(Page pdf, float zoom) {
        try {
            Rect rCrop = pdf.getCropBox();
            Rect rMedia = pdf.getMediaBox();
            pdf.scale(zoom);
            rCrop.setX1(rCrop.getX1() * zoom);
            rCrop.setX2(rCrop.getX2() * zoom);
            rCrop.setY1(rCrop.getY1() * zoom);
            rCrop.setY2(rCrop.getY2() * zoom);
            pdf.setCropBox(rCrop);
            rMedia.setX1(rMedia.getX1() * zoom);
            rMedia.setX2(rMedia.getX2() * zoom);
            rMedia.setY1(rMedia.getY1() * zoom);
            rMedia.setY2(rMedia.getY2() * zoom);
            pdf.setMediaBox(rMedia);
        } catch (PDFNetException e) {
            LogUtils.wtf("PDFViewGroup", e);
        }
    }

    private void drawBorders(Canvas c) {
        Paint p = new Paint();
        Path mPath = new Path();
        RectF mRectF = new RectF(0, 0, mTile.mRect.right, mTile.mRect.bottom);
        mPath.addRect(mRectF, Path.Direction.CCW);
        p.setStrokeWidth(2);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.GREEN);
        c.drawPath(mPath, p);
    }

    /**
     * Line n gets a white band from y=5+(n-1)*20 to 5+n*20 and x=7 to text width+13, with black
     * text on baseline n*20 at x=10. For n=2 the band spans y 25 to 45 and the baseline is 40.
     */
    private void drawTextOverTile(Canvas c, int numLinea, String text) {
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setStrokeWidth(0);
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(15);
        c.drawRect(7, 5 + (numLinea - 1) * 20, (int) p.measureText(text) + 7 + 6, 5 + (numLinea) * 20, p);
        p.setColor(Color.BLACK);
        c.drawText(text, 10, numLinea * 20, p);
    }

    /**
     * Two tasks are equal when their tiles are equal. Any other argument, null included, is logged
     * and gives false.
     */
    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o instanceof RenderTask) {
            equals = mTile.equals(((RenderTask) o).mTile);
        } else {
            LogUtils.wtf("TileFactory", "Error inesperado en el equals");
        }
        return equals;
    }

    /**
     * Called from run() on whichever thread executes the task.
     */
    public interface RenderTaskCallback {
        void onSuccess(Tile t);
        void onError(Tile t);
    }
}
