package com.galdaro.visor.views.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Card flip of a layout that holds two faces: it turns half way, swaps the faces (the one shown
 * becomes INVISIBLE, the other VISIBLE) and turns the rest of the way.
 */
public class FlipAnimation extends Animation {

    private static final long DURATION = 400;

    private final Camera mCamera = new Camera();
    private View mFromView;
    private View mToView;
    private float mCenterX;
    private float mCenterY;
    private boolean mForward = true;

    public FlipAnimation(View fromView, View toView) {
        mFromView = fromView;
        mToView = toView;
        setDuration(DURATION);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Flips back: from the second face to the first one, turning the other way.
     */
    public void reverse() {
        mForward = false;
        View swap = mToView;
        mToView = mFromView;
        mFromView = swap;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCenterX = width / 2f;
        mCenterY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = 180f * interpolatedTime;
        if (interpolatedTime >= 0.5f) {
            // Second half: the other face, turned so it does not show mirrored.
            degrees -= 180f;
            mFromView.setVisibility(View.INVISIBLE);
            mToView.setVisibility(View.VISIBLE);
        }
        if (!mForward) {
            degrees = -degrees;
        }
        Matrix matrix = t.getMatrix();
        mCamera.save();
        mCamera.rotateY(degrees);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
