/*
 * Draws an embedded image bitmap and lets the user pan it by dragging or flinging. bitmapX and
 * bitmapY hold the image offset in unscaled bitmap pixels, and mZoom (view height over item
 * height) maps them to view pixels when drawing. onTouch pans on each move only while the image
 * would still cover the view on that axis. A fling starts the Scroller, and computeScroll reads it
 * on each animation frame. After every move, child HtmWidgetView, VideoView and WebLinkView items
 * receive the new offset, and PDF tiles, when enabled, are drawn at that offset.
 */
package com.galdaro.visor.views.pageitems.embeded;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.pageitems.ResourceNotFoundException;
import com.galdaro.visor.views.pageitems.WebLinkView;
import com.galdaro.visor.views.pageitems.htmwidget.HtmWidgetView;
import com.galdaro.visor.views.pageitems.video.VideoView;
import com.galdaro.visor.xml.objects.Embeded;

/**
 * Para archivos embebidos. Nos permite hacer scroll sobre la imagen.
 *
 */
public class EmbededView extends PageItemView<Embeded> implements View.OnTouchListener {

    /**
     * Loaded in the constructor and dereferenced by the size, scroll and draw code, so it must not
     * be null.
     */
    private Bitmap mBitmap;
    /**
     * Stays 1 until the first onSizeChanged sets the real scale.
     */
    private float mZoom = 1;

    /**
     * Last touch position in view pixels, used to compute each drag step.
     */
    private float x;
    private float y;
    /**
     * Image offset in unscaled bitmap pixels; it is zero or negative while the image is panned and
     * is multiplied by mZoom when drawn.
     */
    private float bitmapX;
    private float bitmapY;

    Scroller mScroller = new Scroller(getContext());

    private final GestureDetectorCompat mGestureDetectorCompat;

    private final GestureDetector.SimpleOnGestureListener mEmbeddedGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocities are truncated to whole pixels per second for the Scroller.
            fling((int) velocityX, (int) velocityY);
            return true;
        }
    };

    public EmbededView(Context context, Embeded embeded, ViewPagerPage.ParentInfo parentInfo, IndexPath indexPath) {
        super(context, embeded, parentInfo, indexPath);

        mBitmap = embeded.getBitmap(VisorApp.getContext().getFullPathOutputFolder() + mPageItem.getSrc());

        // Zero means unset, so only missing dimensions are taken from the decoded bitmap.
        if (mPageItem.getEmbededh() == 0) {
            mPageItem.setEmbededh(mBitmap.getHeight());
        }

        if (mPageItem.getEmbededw() == 0) {
            mPageItem.setEmbededw(mBitmap.getWidth());
        }

        // Drags are handled in onTouch; events it does not consume fall through to onTouchEvent
        // and the gesture detector.
        setOnTouchListener(this);

        mGestureDetectorCompat = new GestureDetectorCompat(context, mEmbeddedGestureListener);

        x = getX();
        y = getY();
        // mZoom is still 1 here, so the starting offset equals the view's current position.
        bitmapX = getX() / mZoom;
        bitmapY = getY() / mZoom;

        setWillNotDraw(false);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The scale maps item units to view pixels; a 1500-pixel-high view for an item of height
        // 1000 gives 1.5.
        mZoom = getHeight() / (float) mPageItem.getHeight();

        // Resets the tile state so dispatchDraw paints the bitmap again until the tiles at the new
        // size are finished.
        paintedTiles  = 0;
        finishedDrawingTiles = false;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetectorCompat.onTouchEvent(event);
        // Every event reaching here is consumed after the detector sees it.
        return true;
    }

    @Override
    protected void onTapConfirmed() throws ResourceNotFoundException {
        // Al pulsar en una imagen embebida, no hacemos ninguna acción
    }

    @Override
    protected void onAutoplay() throws ResourceNotFoundException {

    }

    @Override
    protected void onPageLeave() {

    }

    @Override
    protected void onRestart() throws ResourceNotFoundException {

    }

    @Override
    protected void onNetworkReEstablished() throws ResourceNotFoundException {

    }

    @Override
    protected void onNetworkDisconnected() throws ResourceNotFoundException {

    }

    @Override
    public boolean isAbleToScrollVertically(float moveStartedX, float moveStartedY, float distanceY, int pointerCount) {
        // Like the onTouch test, but checked with the pending distanceY applied.
        return (moveStartedX > getLeft() && moveStartedX < getRight() && moveStartedY > getTop() && moveStartedY < getBottom() &&
                (getTop() + bitmapY - distanceY) < getTop() && (getTop() + (bitmapY + mBitmap.getHeight() - distanceY) * mZoom > getBottom())); // Si la imagen es más pequeña que el view, no y si hay margen se para. Ver onTouch
    }

    @Override
    public boolean isAbleToScrollHorizontally(float moveStartedX, float moveStartedY, float distanceX, int pointerCount) {
        // This is the horizontal form of the same test. For example, with bitmapX -100, distanceX
        // 50, bitmap width 2000, mZoom 0.5 and an 800-pixel view: -150 < 0, and (2000 - 150) × 0.5
        // = 925 > 800, so the item can scroll.
        return (moveStartedX > getLeft() && moveStartedX < getRight() && moveStartedY > getTop() && moveStartedY < getBottom() &&
                (getLeft() + bitmapX - distanceX) < getLeft() && (getLeft() + (bitmapX + mBitmap.getWidth() - distanceX) * mZoom > getRight())); // Si la imagen es más pequeña que el view, no y si hay margen se para. Ver onTouch
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        boolean handled = false;
        float currentX;
        float currentY;

        switch (event.getAction()) {

            case MotionEvent.ACTION_MOVE:
                // A new drag stops any running fling so the two do not fight over the offset.
                mScroller.forceFinished(true);
                currentX = event.getX();
                currentY = event.getY();
                // The finger movement is converted to bitmap pixels; 30 view pixels at zoom 1.5
                // move the image 20.
                float differenceX = (currentX - x) / mZoom;
                float differenceY = (currentY - y) / mZoom;

                // The step is applied only if the left edge stays left of the view and the scaled
                // right edge stays past the view's right side. Otherwise the whole step on that
                // axis is dropped, not clamped.
                if (getLeft() + (bitmapX + differenceX) < getLeft() && getLeft() + (bitmapX + mBitmap.getWidth() + differenceX) * mZoom > getRight()) {
                    // Mover bitmap en "x"
                    bitmapX += differenceX;
                }

                // The same all-or-nothing rule applies vertically, using the bitmap height and the
                // view's top and bottom.
                if (getTop() + (bitmapY + differenceY) < getTop() && getTop() + (bitmapY + mBitmap.getHeight() + differenceY) * mZoom > getBottom()) {
                    // Mover bitmap en "y"
                    bitmapY += differenceY;
                }

                invalidate();
                notifyChildren();

                // The reference point advances even when no axis moved, so a dropped step is not
                // applied later.
                x = currentX;
                y = currentY;
                break;

            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();
                // Only the down event is reported as handled; moves return false and fall through
                // to onTouchEvent.
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // The bitmap is painted until the tiles report they are finished; after that only the
        // background is cleared.
        if (!finishedDrawingTiles) {
            paintBitmap(canvas);
        } else {
            super.setBackgroundColor(Color.TRANSPARENT);
        }

        if (super.drawPdf && mPageItem.hasPdf()) {
            canvas.save();
            // Tiles use view pixels, so the bitmap offset is scaled here; -100 at zoom 1.5 shifts
            // them -150.
            canvas.translate(bitmapX * mZoom, bitmapY * mZoom);
            paintTiles(canvas, mPageItem.getEmbededw() * mZoom, mPageItem.getEmbededh() * mZoom, mPageItem.getId());
            canvas.restore();
        }

        // Children are drawn last, on top of the image and tiles.
        super.dispatchDraw(canvas);
    }

    private void paintBitmap(Canvas canvas) {
        canvas.save();
        // Scaling before translating means the translation is in bitmap pixels, matching how
        // bitmapX and bitmapY are stored.
        canvas.scale(mZoom, mZoom);
        canvas.translate(bitmapX, bitmapY);
        canvas.drawBitmap(mBitmap, new Matrix(), null);
        canvas.restore();
    }

    /**
     * The fling keeps each offset between (view size - scaled bitmap size) / mZoom and 0. For
     * example, an 800-pixel view, a 2000-pixel bitmap and zoom 0.5 give bitmapX in [-400, 0].
     */
    private void fling(int velocityX, int velocityY) {

        // Stop any current scroll in progress.
        mScroller.forceFinished(true);

        // Begin a scroll fling based on the current scroll position and the
        // given velocities.
        mScroller.fling(
                (int) bitmapX,
                (int) bitmapY,
                velocityX,
                velocityY,

                // minX
                // Minimal value for the X axis.
                // maxX
                // Maximum value for the X axis.
                // minY
                // Minimal value for the Y axis.
                // maxY
                // Maximum value for the Y axis.
                (int) ((getWidth() - (mBitmap.getWidth() * mZoom)) / mZoom),
                0,
                (int) ((getHeight() - (mBitmap.getHeight() * mZoom)) / mZoom),
                0
        );

        // Requests a frame so computeScroll starts reading the scroller.
        ViewCompat.postInvalidateOnAnimation(EmbededView.this);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // While a fling runs, an axis is updated only when the bitmap is larger than the item on
        // that axis.
        if (mScroller.computeScrollOffset()) {

            if (mPageItem.getWidth() < mBitmap.getWidth()) {
                bitmapX = mScroller.getCurrX();
            }

            if (mPageItem.getHeight() < mBitmap.getHeight()) {
                bitmapY = mScroller.getCurrY();
            }

            // Keeps requesting frames until the scroller reports it has finished.
            ViewCompat.postInvalidateOnAnimation(this);
            notifyChildren();
        }
    }

    private void notifyChildren() {

        // Notificar a cada hijo del cambio de posición del bitmap
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof HtmWidgetView || child instanceof VideoView || child instanceof WebLinkView) {
                PageItemView pageItemView = (PageItemView) child;
                // Children receive the offset in unscaled bitmap pixels, not view pixels.
                pageItemView.notifyScrollPosition(bitmapX, bitmapY);
            }
        }
    }

}
