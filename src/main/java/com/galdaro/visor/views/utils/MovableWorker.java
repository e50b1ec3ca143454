package com.galdaro.visor.views.utils;

/**
 * Base of the workers that drag a view inside a box. Holds the movement types, the motion
 * callbacks and the zone tests that tell when the view counts as at one end of the box.
 */
public abstract class MovableWorker {

    public enum Movable {
        FREE, VERTICAL, HORIZONAL, HORIZONTAL_OR_VERTICAL
    }

    public enum MotionListenerPosition {
        MIN_POSITION, MID_POSITION, MAX_POSITION
    }

    public interface OnViewMotionListener {
        void onDown();

        void onStartMotion();

        void onStopMotion();

        void onFling(float velocityX, float velocityY);

        void onHorizontalPositionMove(MotionListenerPosition position);

        void onVerticalPositionMove(MotionListenerPosition position);
    }

    public static class SimpleOnViewMotionListener implements OnViewMotionListener {

        @Override
        public void onDown() {
        }

        @Override
        public void onStartMotion() {
        }

        @Override
        public void onStopMotion() {
        }

        @Override
        public void onFling(float velocityX, float velocityY) {
        }

        @Override
        public void onHorizontalPositionMove(MotionListenerPosition position) {
        }

        @Override
        public void onVerticalPositionMove(MotionListenerPosition position) {
        }
    }

    private float mMinSensitivity = 1f;
    private float mMaxSensitivity = 1f;

    public abstract boolean isMoving();

    /**
     * Widens the end zones: the view is at the minimum end while pos <= minPos * minFactor and at
     * the maximum end while its far edge >= maxPos * maxFactor.
     */
    public void setSensitivityLimits(float minFactor, float maxFactor) {
        mMinSensitivity = minFactor;
        mMaxSensitivity = maxFactor;
    }

    protected boolean isInMinZone(int minPos, int pos) {
        return pos <= minPos * mMinSensitivity;
    }

    protected boolean isInMaxZone(int maxPos, int farEdge) {
        return farEdge >= maxPos * mMaxSensitivity;
    }
}
