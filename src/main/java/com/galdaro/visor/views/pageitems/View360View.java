/*
 * Shows a 360-degree object as a sequence of image frames, drawing one bitmap at a time scaled to
 * the view width and centered vertically. Drags are accumulated, projected onto the item's
 * configured angle and turned into frame steps. Autoplay advances one frame per delay through a
 * Handler until a scroll or tap pauses it. Touches also drive metrics: one MAS event on the first
 * touch, an immediate VIEW360 event after a scroll, and a lazy VIEW360 event that autoplay opens
 * and that tap, restart or detach closes with an end time.
 */
package com.galdaro.visor.views.pageitems;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.mas.VisorMASHelper;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.metric.xml.PubCtx;
import com.galdaro.visor.metric.xml.eventdata.EventDataView360;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.xml.objects.View360;

import java.util.Date;

public class View360View extends PageItemView<View360> {


    /**
     * Drawable for mCurrentFrame, replaced by updateFrame each time the frame index changes.
     */
    private BitmapDrawable mFrame;
    private Rect mFrameBounds;



    /**
     * Index into the item's frames, kept between 0 and the frame count minus one by the scroll and
     * autoplay code.
     */
    private int mCurrentFrame;

    private boolean mPaused;
    private Handler mHandler;

    /**
     * Set during a drag so the following tap-up knows to send a VIEW360 metric for that
     * interaction.
     */
    private boolean mIsScrolling;

    public View360View(Context context, View360 pageItem, ViewPagerPage.ParentInfo parentInfo) {
        super(context, pageItem, parentInfo);

        mCurrentFrame = 0;

        mFrameBounds = new Rect();

        mHandler = new Handler();

        updateFrame();

        mPaused = false;


    }

    @Override
    protected void onDetachedFromWindow() {

        // Dropping queued autoplay callbacks before nulling the handler stops a pending tick from
        // running on the detached view.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;

        mFrame = null;

        sendLazyView360Metric();

        super.onDetachedFromWindow();

    }

    /**
     * Bounds are worked out at draw time because width and height are only known after layout.
     */
    protected void dispatchDraw(Canvas canvas) {

        super.dispatchDraw(canvas);

        calculateFrameBounds();

        mFrame.setBounds(mFrameBounds);
        mFrame.draw(canvas);

    }

    /**
     * Loads the frame file at the app output folder plus the frame's src, then invalidates so
     * dispatchDraw shows it.
     */
    private void updateFrame() {

        // Load the current frame.
        Bitmap bmp = BitmapFactory.decodeFile(VisorApp.getContext().getFullPathOutputFolder() + mPageItem.getFrames().get(mCurrentFrame).getSrc());

        mFrame = new BitmapDrawable(getResources(), bmp);

        invalidate();
    }

    private void calculateFrameBounds() {

        // Recomputes only when the stored right edge differs from the width plus the parent's left
        // offset. For example, an 800x600 frame in a 400x500 view gives scale 0.5, height 300 and
        // top (500 - 300) / 2 = 100, so the bounds are (0, 100, 400, 400).
        if (mFrameBounds.right != getWidth()+mParentInfo.getLeftOffset()) {

            float frameWidth = mFrame.getIntrinsicWidth();
            float scale = ((float) getWidth()) / frameWidth;

            int height = (int) (mFrame.getIntrinsicHeight() * scale);

            int top = (int) Math.ceil((getHeight() - height) / 2);

            mFrameBounds.set(0, top, getWidth(), top+height);

        }
    }

    /**
     * Ensures the MAS 360 event goes out once per view instance, on its first touch.
     */
    private boolean eventAlreadySended = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!eventAlreadySended) {
            eventAlreadySended = true;
            PubCtx pubCtx = VisorApp.getContext().getPubCtx();
            VisorMASHelper.send360View(pubCtx, mPageItem);
        }


        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean isAbleToScrollVertically(float x, float y, float dy, int numPointers) {

        boolean res = false;

        // Claims vertical scrolls inside the view's bounds when the configured angle is not
        // negative.
        if (mPageItem.getAngle() >= 0) {
            res = x >= getLeft() && x < getRight() && y >= getTop() && y < getBottom();
        }

        return res;

    }

    @Override
    public boolean isAbleToScrollHorizontally(float x, float y, float dx, int numPointers) {

        boolean res = false;
        // Claims horizontal scrolls inside the bounds when the angle leans toward the horizontal
        // axis, meaning |cos| >= |sin|. Angle 0 gives 1 >= 0, so horizontal drags are taken.
        if (Math.abs(Math.cos(mPageItem.getAngle())) >= Math.abs(Math.sin(mPageItem.getAngle()))) {
            res = x >= getLeft() && x < getRight() && y >= getTop() && y < getBottom();
        }
        return res;

    }

    /**
     * Drag distance carried across onScroll calls until it is large enough to change frames, then
     * reset to zero.
     */
    private float accumulatedDistamceX;
    private float accumulatedDistamceY;

    private GestureDetector.SimpleOnGestureListener mSimpleGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown lets the detector go on to report scrolls and taps for
            // the gesture.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            accumulatedDistamceX += distanceX;
            accumulatedDistamceY += distanceY;

            mIsScrolling = true;

            // Any drag pauses autoplay and drops its pending callback.
            if (mPageItem.getAutoplay() == 1) {
                if (!mPaused) {
                    mPaused = true;
                    mHandler.removeCallbacksAndMessages(null);
                }
            }

            double h;

            double tAngle;

            h = Math.sqrt(Math.pow(accumulatedDistamceX,2) + Math.pow(accumulatedDistamceY,2));

            // acos only yields 0 to pi. The test below therefore sets the sign from the drag's
            // vertical component and from which side of pi the configured angle lies on.
            tAngle = Math.acos(-accumulatedDistamceX / h);

            int direction = 1;

            if ((mPageItem.getAngle() < Math.PI && -accumulatedDistamceY < 0) ||
                    (mPageItem.getAngle() > Math.PI && -accumulatedDistamceY > 0)) {
                direction = -1;
            }

            tAngle *= direction;


            // Project the drag onto the configured rotation axis.
            double distance = h * Math.cos(mPageItem.getAngle() - tAngle);

            // One frame step equals the width divided by the frame count. For example, width 360
            // with 12 frames gives 30 px. Dragging 65 px right at angle 0 gives accumulated X of
            // -65, tAngle 0 and distance 65, so the frame moves by floor(65 / 30) = 2.
            double dstBtwChange = (double) (getWidth()) / mPageItem.getFrames().size();

            if (Math.abs(distance) > dstBtwChange) {

                double changed = (Math.floor(Math.abs(distance) / dstBtwChange)) * (distance<0?-1:1);

                mCurrentFrame += changed;

                // Out-of-range results wrap when the item loops and clamp to the first or last
                // frame otherwise. For example, with 12 frames, frame 11 plus 2 becomes 13 % 12 =
                // 1 when looping, or 11 when not.
                if (mCurrentFrame < 0) {

                    if (mPageItem.getLoop()) {
                        mCurrentFrame += mPageItem.getFrames().size();
                    } else {
                        mCurrentFrame = 0;
                    }
                }
                if (mCurrentFrame >= mPageItem.getFrames().size()) {

                    if (mPageItem.getLoop()) {
                        mCurrentFrame %= mPageItem.getFrames().size();
                    } else {
                        mCurrentFrame = mPageItem.getFrames().size() - 1;
                    }
                }

                accumulatedDistamceX = accumulatedDistamceY = 0;

                updateFrame();
            }

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // Closes any open lazy metric first, then reports a finished drag as its own immediate
            // event.
            sendLazyView360Metric();
            if (mIsScrolling) {
                createView360Metric(false);
            }

            mIsScrolling = false;
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // A confirmed single tap toggles pause. On resume with autoplay set, the callback is
            // removed before reposting so only one is queued.
            mPaused = !mPaused;
            if (!mPaused) {

                if (mPageItem.getAutoplay() == 1) {
                    mHandler.removeCallbacks(mRunnableAutoplay);
                    mHandler.postDelayed(mRunnableAutoplay, mPageItem.getDelayms());
                }
            }

            mIsScrolling = false;

            return true;
        }


    };

    /**
     * Declared after the listener, so the listener field is already set when this initializer
     * runs.
     */
    private GestureDetectorCompat mGestureDetector = new GestureDetectorCompat(getContext(), mSimpleGestureListener);


    @Override
    public void onTapConfirmed() {


    }

    @Override
    protected void onPageLeave() {

    }

    /**
     * Starts the frame timer and opens a lazy VIEW360 metric that stays pending until
     * sendLazyView360Metric closes it.
     */
    @Override
    protected void onAutoplay() {
        mHandler.postDelayed(mRunnableAutoplay, mPageItem.getDelayms());
        createView360Metric(true);
    }

    @Override
    protected void onRestart() {

        // Cancels autoplay, closes the pending metric and shows the first frame again, unpaused.
        mHandler.removeCallbacksAndMessages(null);

        sendLazyView360Metric();

        mCurrentFrame = 0;
        mPaused = false;

        updateFrame();


    }

    @Override
    protected void onNetworkReEstablished() {

    }

    @Override
    protected void onNetworkDisconnected() {

    }

    private Runnable mRunnableAutoplay = new Runnable() {

        @Override
        public void run() {


            // While not paused, advances one frame per tick; at the end it wraps to 0 when looping
            // or stays on the last frame, then schedules the next tick.
            if (!mPaused) {

                mCurrentFrame++;

                if (mCurrentFrame == mPageItem.getFrames().size()) {
                    mCurrentFrame = mPageItem.getLoop() ? 0 : mCurrentFrame - 1;
                }

                updateFrame();


                if (mCurrentFrame < mPageItem.getFrames().size()) {
                    mHandler.postDelayed(mRunnableAutoplay, mPageItem.getDelayms());
                }
            }

        }
    };

    /**
     * Fetches the pending event stored under the VIEW360 literal, stamps its end time and sends
     * it; nothing happens when none is pending.
     */
    private void sendLazyView360Metric() {

        MetricEvent view360 = MetricManager.getInstance().getLazyEvent(MetricEvent.EventType.VIEW360.getLiteral());

        if (view360 != null) {
            view360.getTimeCtx().setEnd(new Date());
            view360.send();
        }


    }

    /**
     * With isLazy false the event is sent at once; with true it is stored in MetricManager for a
     * later sendLazyView360Metric call.
     */
    private void createView360Metric(boolean isLazy) {

        MetricEvent view360 = MetricManager.getInstance().newEvent(MetricEvent.EventType.VIEW360);
        view360.setPubCtx(VisorApp.getContext().getPubCtx()); // Set reference of PubCtx.
        view360.setIssueCtx(VisorApp.getContext().getIssueCtx()); // Set reference of IssueCtx.
        if (!isLazy) {
            view360.setEventData(new EventDataView360(String.valueOf(mPageItem.getId()), false));
            view360.send();
        } else {
            view360.setEventData(new EventDataView360(String.valueOf(mPageItem.getId()), true));
            MetricManager.getInstance().addLazyEvent(MetricEvent.EventType.VIEW360.getLiteral(), view360);
        }
    }

}
