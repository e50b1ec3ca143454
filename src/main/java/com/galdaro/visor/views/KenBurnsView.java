/*
 * Shows a list of image files as a slideshow using two stacked ImageViews that take turns. The one
 * at mActive is in front and slowly pans and zooms between two random framings for 8000 ms. Every
 * 7000 ms a Handler runnable decodes the next path into the other view, brings it forward and
 * starts its motion, and cross-fades the two over 1000 ms. The last second of each image's motion
 * therefore overlaps the fade. setBitmaps and restart put the views back on the first image,
 * still; start begins the cycle.
 */
package com.galdaro.visor.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Random;

/**
 * Slideshow page that goes through all the slide images with a slow pan and zoom over each one and
 * a cross-fade from one to the next ("Ken Burns" effect).
 */
public class KenBurnsView extends FrameLayout {

    /**
     * Each image moves for 8000 ms; the next change comes 1000 ms before that ends, so the motion
     * lasts through the fade.
     */
    private static final int IMAGE_DURATION = 8000;
    private static final int FADE_DURATION = 1000;
    /**
     * Zoom goes up to 1.3 times, that is, up to 30% larger.
     */
    private static final float MAX_SCALE = 1.3f;

    private final ImageView[] mImageViews = new ImageView[2];
    private final Handler mHandler = new Handler();
    private final Random mRandom = new Random();
    /**
     * Empty until setBitmaps, so the length checks work before any paths are given.
     */
    private String[] mPaths = new String[0];
    private int mActive;
    /**
     * Index into mPaths of the image in the front view.
     */
    private int mIndex;
    private ObjectAnimator mFadeIn;
    private ObjectAnimator mFadeOut;

    private final Runnable mNextImage = new Runnable() {
        @Override
        public void run() {
            showNext();
            // Reposts itself, so a change comes every 7000 ms until stop removes it.
            mHandler.postDelayed(this, IMAGE_DURATION - FADE_DURATION);
        }
    };

    public KenBurnsView(Context context) {
        super(context);
        for (int i = 0; i < mImageViews.length; i++) {
            mImageViews[i] = new ImageView(context);
            // CENTER_CROP fills the view with the image and crops what is left over, so the image
            // covers the view before any zoom.
            mImageViews[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(mImageViews[i], new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Full paths of the image files, in showing order. The first one is shown at once.
     */
    public void setBitmaps(String[] imagePaths) {
        mPaths = imagePaths;
        if (mPaths.length == 0) {
            stop();
        }
        reset();
    }

    public void start() {
        // Stops first, so calling start twice does not post the runnable twice.
        stop();
        if (mPaths.length == 0) {
            return;
        }
        animateImage(mImageViews[mActive]);
        // A single image just gets one pan and zoom and then stays put; no timer is posted.
        if (mPaths.length > 1) {
            mHandler.postDelayed(mNextImage, IMAGE_DURATION - FADE_DURATION);
        }
    }

    /**
     * Stops and goes back to the first image, still.
     */
    public void restart() {
        stop();
        reset();
    }

    public void stop() {
        mHandler.removeCallbacks(mNextImage);
        // mFadeOut is set together with mFadeIn in showNext, so checking one covers both.
        if (mFadeIn != null) {
            mFadeIn.cancel();
            mFadeOut.cancel();
        }
        for (ImageView view : mImageViews) {
            // Cancelling leaves each view at its current scale and translation until reset.
            view.animate().cancel();
        }
    }

    private void reset() {
        mIndex = 0;
        mActive = 0;
        for (ImageView view : mImageViews) {
            view.setScaleX(1f);
            view.setScaleY(1f);
            view.setTranslationX(0f);
            view.setTranslationY(0f);
            view.setImageBitmap(null);
        }
        // The front view is opaque and the back one transparent, ready to fade in over it.
        mImageViews[0].setAlpha(1f);
        mImageViews[1].setAlpha(0f);
        if (mPaths.length > 0) {
            mImageViews[0].setImageBitmap(decode(mPaths[0]));
        }
    }

    private void showNext() {
        // Wraps to the first image after the last: with three paths the order is 0, 1, 2, 0.
        mIndex = (mIndex + 1) % mPaths.length;
        ImageView previous = mImageViews[mActive];
        mActive = 1 - mActive;
        ImageView next = mImageViews[mActive];
        next.setImageBitmap(decode(mPaths[mIndex]));
        // Puts the incoming view above the outgoing one, so its fade-in covers it.
        next.bringToFront();
        animateImage(next);
        mFadeIn = ObjectAnimator.ofFloat(next, View.ALPHA, 0f, 1f).setDuration(FADE_DURATION);
        mFadeOut = ObjectAnimator.ofFloat(previous, View.ALPHA, 1f, 0f).setDuration(FADE_DURATION);
        mFadeIn.start();
        mFadeOut.start();
    }

    /**
     * Pans and zooms between two random framings that both keep the view covered.
     */
    private void animateImage(ImageView view) {
        // Random zoom between 1 and 1.3, chosen for both the start and the end of the motion.
        float fromScale = 1f + mRandom.nextFloat() * (MAX_SCALE - 1f);
        float toScale = 1f + mRandom.nextFloat() * (MAX_SCALE - 1f);
        view.setScaleX(fromScale);
        view.setScaleY(fromScale);
        view.setTranslationX(randomShift(fromScale, getWidth()));
        view.setTranslationY(randomShift(fromScale, getHeight()));
        view.animate().scaleX(toScale).scaleY(toScale)
                .translationX(randomShift(toScale, getWidth()))
                .translationY(randomShift(toScale, getHeight()))
                .setDuration(IMAGE_DURATION).setInterpolator(new LinearInterpolator()).start();
    }

    private float randomShift(float scale, int size) {
        // A scaled view spills (scale - 1) * size / 2 past each edge, so a shift within that keeps
        // the view covered. With size 1000 and scale 1.2 there are 100 px on each side, and the
        // shift falls in [-100, 100).
        return (mRandom.nextFloat() - 0.5f) * size * (scale - 1f);
    }

    /**
     * Decodes the file at about the screen size, so big photos do not fill the memory.
     */
    private Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int target = Math.max(metrics.widthPixels, metrics.heightPixels);
        options.inSampleSize = 1;
        // Doubles the sample size while both halved sides still reach the longer screen side. With
        // a target of 1920, a 4000x3000 photo stays at 1 because 1500 is below 1920. An 8000x6000
        // photo goes to 2, since at 4 the height 1500 fails.
        while (options.outWidth / (options.inSampleSize * 2) >= target && options.outHeight / (options.inSampleSize * 2) >= target) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
