/*
 * Draws a circular progress indicator inside a square centred in the padded area, sized in
 * onSizeChanged. Each draw paints the background disc and the rim, then either a 90 degree arc
 * turning at 360 degrees per second while spinning or a bar arc from the top covering progress out
 * of max. The icon is drawn last, in the square inscribed in the rim. While spinning, each frame
 * moves the arc by the time elapsed since the last frame and asks for the next frame.
 */
package com.galdaro.visor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress on an issue cover: a filled background disc, a rim, a bar arc for the bytes
 * downloaded out of the total (or a turning arc while spinning), and an icon in the centre.
 */
public class ProgressWheel extends View {

    /**
     * Length in degrees of the turning arc shown while spinning.
     */
    private static final int SPIN_ARC = 90;
    private static final int SPIN_DEGREES_PER_SECOND = 360;

    private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mWheelBounds = new RectF();
    /**
     * Rim and bar width: 4 dp in pixels.
     */
    private final float mStrokeWidth;

    private Drawable mDrawable;
    private long mMaxProgress = 100;
    private long mProgress;
    private boolean mSpinning;
    private float mSpinAngle;
    /**
     * Time of the last spinning frame; the arc moves by the time elapsed, so its speed does not
     * depend on the frame rate.
     */
    private long mLastSpinTime;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStrokeWidth = 4 * getResources().getDisplayMetrics().density;
        mBgPaint.setStyle(Paint.Style.FILL);
        mBgPaint.setColor(Color.TRANSPARENT);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(mStrokeWidth);
        mRimPaint.setColor(0x33FFFFFF);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(mStrokeWidth);
        mBarPaint.setColor(Color.WHITE);
    }

    public void setBgColor(int color) {
        mBgPaint.setColor(color);
        invalidate();
    }

    public void setRimColor(int color) {
        mRimPaint.setColor(color);
        invalidate();
    }

    public void setBarColor(int color) {
        mBarPaint.setColor(color);
        invalidate();
    }

    /**
     * Icon drawn in the centre; null shows none.
     */
    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
        invalidate();
    }

    public void setMaxProgress(long max) {
        mMaxProgress = max;
        invalidate();
    }

    public void setProgress(long progress) {
        mProgress = progress;
        invalidate();
    }

    public void resetCount() {
        mProgress = 0;
        invalidate();
    }

    public void spin() {
        mSpinning = true;
        // Resets the frame time, so the first frame does not jump by the time since an earlier
        // spin.
        mLastSpinTime = System.currentTimeMillis();
        invalidate();
    }

    public void stopSpinning() {
        mSpinning = false;
        invalidate();
    }

    public boolean isSpinning() {
        return mSpinning;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float width = w - getPaddingLeft() - getPaddingRight();
        float height = h - getPaddingTop() - getPaddingBottom();
        // The stroke is centred on the oval's edge, so half its width is kept free on each side. A
        // 100x100 view without padding, with a 4 px stroke, gets a 96 px oval starting at 2.
        float diameter = Math.min(width, height) - mStrokeWidth;
        float left = getPaddingLeft() + (width - diameter) / 2;
        float top = getPaddingTop() + (height - diameter) / 2;
        mWheelBounds.set(left, top, left + diameter, top + diameter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(mWheelBounds, mBgPaint);
        canvas.drawOval(mWheelBounds, mRimPaint);

        if (mSpinning) {
            long now = System.currentTimeMillis();
            // Degrees advance by elapsed ms times 360 / 1000: a 16 ms frame turns the arc by 5.76
            // degrees.
            mSpinAngle = (mSpinAngle + (now - mLastSpinTime) * SPIN_DEGREES_PER_SECOND / 1000f) % 360;
            mLastSpinTime = now;
            // Canvas angle 0 points at three o'clock; subtracting 90 makes angle 0 the top of the
            // wheel.
            canvas.drawArc(mWheelBounds, mSpinAngle - 90, SPIN_ARC, false, mBarPaint);
            // Asks for another frame while spinning; after stopSpinning the next draw takes the
            // other branch, and no more frames are requested.
            ViewCompat.postInvalidateOnAnimation(this);
        } else if (mMaxProgress > 0) {
            // Progress above max is capped at a full circle: 25 of 100 sweeps 90 degrees.
            float sweep = 360f * Math.min(mProgress, mMaxProgress) / mMaxProgress;
            canvas.drawArc(mWheelBounds, -90, sweep, false, mBarPaint);
        }

        if (mDrawable != null) {
            // The icon fills the square inscribed in the rim.
            float half = (mWheelBounds.width() - mStrokeWidth) / (2f * (float) Math.sqrt(2));
            float cx = mWheelBounds.centerX();
            float cy = mWheelBounds.centerY();
            mDrawable.setBounds((int) (cx - half), (int) (cy - half), (int) (cx + half), (int) (cy + half));
            mDrawable.draw(canvas);
        }
    }
}
