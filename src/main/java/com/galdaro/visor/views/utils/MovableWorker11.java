/*
 * Drags a view inside a bounding box from the touch events a caller passes to moveIt, limited to
 * one axis, either axis or both. Each move clamps the position between the minimum and the box
 * edge less the view size, then tells the listener whether the view sits at the min, mid or max
 * zone. ACTION_DOWN must start each gesture, because it obtains the velocity tracker and keeps the
 * down event that MOVE and UP use. autoMove drives the same move paths from a Handler, one step
 * per message, until neither axis changes. Dragging and auto-move share mXPos/mYPos, and a new
 * touch cancels any running auto-move.
 */
package com.galdaro.visor.views.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.galdaro.visor.utils.LogUtils;

@TargetApi(11)
public class MovableWorker11 extends MovableWorker {

    private static final String LOG_TAG = MovableWorker11.class.getSimpleName();
    /**
     * Gates the animation log lines only; setIsMoving logs on every call regardless.
     */
    private static final boolean DEBUG = true;

    private static final int AUTO_MOVE = 0;

    private int mMaximumFlingVelocity;
    private int mMinimumFlingVelocity;
    /**
     * Holds the square of the touch slop, so it can be compared with a squared distance without a
     * square root.
     */
    private int mTouchSlopSquare;

    /**
     * Pixels added on each auto-move tick; a positive step heads for the box's far edge, while
     * zero or negative heads for the minimum.
     */
    private int mStepBtwMove;
    private int mDelayms;

    private int mYPos;
    private int mXPos;

    private VelocityTracker mVelocityTracker;

    /**
     * Raw screen point of the last applied move; each MOVE delta is measured from here.
     */
    private float mInitialX;
    private float mInitialY;

    private int mBoxHeight;
    private int mBoxWidth;

    private boolean mIsMoving;

    private int mMinX;
    private int mMinY;

    /**
     * True while the axis chosen for HORIZONTAL_OR_VERTICAL is held for the current gesture.
     */
    private boolean mLockMoveType;

    private View mView;
    private final Movable mMoveType;
    private Movable mMoveAux;

    private OnViewMotionListener mOnViewMoveListener;

    /**
     * Copy of the last ACTION_DOWN, used on ACTION_UP to give the fling velocities their signs.
     */
    private MotionEvent mCurrentDownEvent;


    /**
     * Each AUTO_MOVE message advances one step toward the stop. With box width 500, view width 100
     * and step 10, xStop is 400, and from 380 the next x is 390. From 395 the target 405 is
     * clamped to 400, so the next tick sees mXPos equal to xStop and stops that axis.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int xStop, yStop;
            if (mStepBtwMove > 0) {
                xStop = mBoxWidth - mView.getWidth();
                yStop = mBoxHeight - mView.getHeight();
            } else {
                xStop = mMinX;
                yStop = mMinY;
            }
            // An axis the move type excludes keeps its position, so only allowed axes advance.
            int newX = (mMoveType != Movable.VERTICAL && mXPos != xStop) ? mXPos + mStepBtwMove : mXPos;
            int newY = (mMoveType != Movable.HORIZONAL && mYPos != yStop) ? mYPos + mStepBtwMove : mYPos;
            // When neither axis would change, no new message is sent, which ends the animation.
            if (newY == mYPos && newX == mXPos) {
                if (DEBUG)
                    LogUtils.debugLog(LOG_TAG, "animacion finalizada.");
            } else {
                if (DEBUG)
                    LogUtils.debugLog(LOG_TAG, "animacion: nuevo movimiento");
                doAutoMove(newX - mXPos, newY - mYPos);
            }
            return true;
        }
    });


    /**
     * Type codes are 2 vertical, 3 horizontal and 4 either axis; 1 and any other value mean free
     * movement.
     */
    public MovableWorker11(int type, View v, int boxWidth, int boxHeight, int minX, int minY) {
        switch (type) {
            case 2:
                mMoveType = Movable.VERTICAL;
                break;
            case 3:
                mMoveType = Movable.HORIZONAL;
                break;
            case 4:
                mMoveType = Movable.HORIZONTAL_OR_VERTICAL;
                break;
            case 1:
                mMoveType = Movable.FREE;
                break;
            default:
                mMoveType = Movable.FREE;
        }
        mView = v;
        mBoxHeight = boxHeight;
        mBoxWidth = boxWidth;
        mLockMoveType = false;
        setIsMoving(false);
        mMinX = minX;
        mMinY = minY;
        // The view must be non-null here, since its context supplies the scroll constants.
        initScrollConst(mView.getContext());
    }

    public MovableWorker11(Movable moveType, View v, int boxWidth, int boxHeight, int minX, int minY) {
        mView = v;
        mMoveType = moveType;
        mBoxHeight = boxHeight;
        mBoxWidth = boxWidth;
        mLockMoveType = false;
        mIsMoving = false;
        setIsMoving(false);
        mMinX = minX;
        mMinY = minY;
        initScrollConst(mView.getContext());
    }

    private void initScrollConst(Context ctx) {
        final ViewConfiguration configuration = ViewConfiguration.get(ctx);
        mMaximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mTouchSlopSquare = configuration.getScaledTouchSlop();
        mTouchSlopSquare *= mTouchSlopSquare;
    }

    /**
     * Values above minPos are cut so that n + size stays within higherMargin; values below become
     * minPos. For example, n = 450, size = 100 and margin 500 give 400, and n = -20 with minPos 0
     * gives 0.
     */
    private int clamp(int n, int size, int higherMargin, int minPos) {
        int realScroll = n;
        if (n > minPos) {
            if (n + size >= higherMargin) {
                realScroll = higherMargin - size;
            } else {
                realScroll = n;
            }
        } else if (n < minPos) {
            if (n <= minPos) {
                realScroll = minPos;
            } else {
                realScroll = n;
            }
        }
        return realScroll;
    }

    private void doFreeMove(float deltaX, float deltaY) {
        // Vertical goes first, so the listener hears the vertical zone before the horizontal one.
        doVerticalMove(deltaY);
        doHorizontalMove(deltaX);
    }

    private void doHorizontalMove(float deltaX) {
        // The new position is the view's current x plus the delta, truncated to int, then clamped.
        mXPos = clamp((int) (mView.getX() + deltaX), mView.getWidth(), mBoxWidth, mMinX);
        mView.setX(mXPos);

        if (mOnViewMoveListener != null) {
            // The min zone is tested first, so a position that fits both zones reports
            // MIN_POSITION.
            if (isInMinZone(mMinX, mXPos)) {
                mOnViewMoveListener.onHorizontalPositionMove(MotionListenerPosition.MIN_POSITION);
            } else if (isInMaxZone(mBoxWidth, mXPos + mView.getWidth())) {
                mOnViewMoveListener.onHorizontalPositionMove(MotionListenerPosition.MAX_POSITION);
            } else {
                mOnViewMoveListener.onHorizontalPositionMove(MotionListenerPosition.MID_POSITION);
            }
        }
    }

    /**
     * The axis is picked from the larger delta on the first applied move and held until
     * ACTION_UP or ACTION_CANCEL clears mLockMoveType.
     */
    private void doHorizontalOrVerticalMove(float deltaX, float deltaY) {
        if (!mLockMoveType) {
            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                mMoveAux = Movable.HORIZONAL;
            } else {
                mMoveAux = Movable.VERTICAL;
            }
            mLockMoveType = true;
        }

        if (mMoveAux == Movable.VERTICAL) {
            doVerticalMove(deltaY);
        } else {
            doHorizontalMove(deltaX);
        }
    }

    private void doVerticalMove(float deltaY) {
        mYPos = clamp((int) (mView.getY() + deltaY), mView.getHeight(), mBoxHeight, mMinY);
        mView.setY(mYPos);

        if (mOnViewMoveListener != null) {
            if (isInMinZone(mMinY, mYPos)) {
                mOnViewMoveListener.onVerticalPositionMove(MotionListenerPosition.MIN_POSITION);
            } else if (isInMaxZone(mBoxHeight, mYPos + mView.getHeight())) {
                mOnViewMoveListener.onVerticalPositionMove(MotionListenerPosition.MAX_POSITION);
            } else {
                mOnViewMoveListener.onVerticalPositionMove(MotionListenerPosition.MID_POSITION);
            }
        }
    }

    /**
     * Returns false only for ACTION_CANCEL; other actions, including any not listed, return true.
     */
    public boolean moveIt(MotionEvent event) {
        boolean ans = true;
        final VelocityTracker velocityTracker;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                }
                mVelocityTracker.addMovement(event);
                mInitialX = event.getRawX();
                mInitialY = event.getRawY();
                // A new touch stops any running auto-move before the drag begins.
                cancelAutoMove();
                if (mOnViewMoveListener != null) {
                    mOnViewMoveListener.onDown();
                }
                if (mCurrentDownEvent != null) {
                    // The previous copy is recycled before it is replaced.
                    mCurrentDownEvent.recycle();
                }
                mCurrentDownEvent = MotionEvent.obtain(event);
                break;

            case MotionEvent.ACTION_UP:
                velocityTracker = mVelocityTracker;
                // Units of 1000 give pixels per second, capped at the system's maximum fling
                // speed.
                velocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
                float velY = velocityTracker.getYVelocity();
                float velX = velocityTracker.getXVelocity();
                // Each sign is taken from the direction from the down point to the up point. For
                // example, down at x = 100 and up at x = 60 gives a negative velX, whatever the
                // tracker reported.
                velX = (mCurrentDownEvent.getRawX() <= event.getRawX()) ? Math.abs(velX) : -Math.abs(velX);
                velY = (mCurrentDownEvent.getRawY() <= event.getRawY()) ? Math.abs(velY) : -Math.abs(velY);
                // A fling needs a listener and at least one axis faster than the system minimum;
                // it leaves mIsMoving true.
                if (mOnViewMoveListener != null && (Math.abs(velY) > mMinimumFlingVelocity || Math.abs(velX) > mMinimumFlingVelocity)) {
                    setIsMoving(true);
                    mOnViewMoveListener.onFling(velX, velY);
                } else {
                    setIsMoving(false);
                }
                if (mOnViewMoveListener != null) {
                    mOnViewMoveListener.onStopMotion();
                }
                clearVelocityTracker();
                // Unlocks the axis, so the next gesture picks it again.
                mLockMoveType = false;
                break;

            case MotionEvent.ACTION_MOVE:
                float deltaX, deltaY;
                int distance;
                mVelocityTracker.addMovement(event);
                // onStartMotion fires on the first MOVE while not moving.
                if (!mIsMoving) {
                    if (mOnViewMoveListener != null) {
                        mOnViewMoveListener.onStartMotion();
                    }
                    setIsMoving(true);
                }
                deltaX = event.getRawX() - mInitialX;
                deltaY = event.getRawY() - mInitialY;

                // With a slop of 8 the threshold is 64: deltas of (5,5) give 50 and are ignored,
                // while (6,6) give 72 and move the view.
                distance = (int) (deltaX * deltaX + deltaY * deltaY);
                if (Math.abs(distance) > mTouchSlopSquare) {
                    switch (mMoveType) {
                        case HORIZONAL:
                            doHorizontalMove(deltaX);
                            break;
                        case VERTICAL:
                            doVerticalMove(deltaY);
                            break;
                        case HORIZONTAL_OR_VERTICAL:
                            doHorizontalOrVerticalMove(deltaX, deltaY);
                            break;
                        default:
                            doFreeMove(deltaX, deltaY);
                    }
                    // The anchor resets only after an applied move, so small moves add up until
                    // they pass the slop.
                    mInitialX = event.getRawX();
                    mInitialY = event.getRawY();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                setIsMoving(false);
                clearVelocityTracker();
                mLockMoveType = false;
                if (mOnViewMoveListener != null) {
                    mOnViewMoveListener.onStopMotion();
                }
                ans = false;
                break;
        }
        return ans;
    }

    private void clearVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    public int getmXPos() {
        return mXPos;
    }

    public void setmXPos(int pos) {
        mXPos = pos;
    }


    public int getmYPos() {
        return mYPos;
    }

    public void setmYPos(int pos) {
        mYPos = pos;
    }

    public void autoMove(int step, int delayms) {
        if (DEBUG) {
            LogUtils.debugLog(LOG_TAG, "animacion iniciada.");
        }
        mStepBtwMove = step;
        mDelayms = delayms;
        // Ticks start from the view's current position, not from the stored one.
        mXPos = (int) mView.getX();
        mYPos = (int) mView.getY();
        Message msg = mHandler.obtainMessage(AUTO_MOVE);
        // A positive delay also holds back the first step.
        if (delayms > 0) {
            mHandler.sendMessageDelayed(msg, delayms);
        } else {
            mHandler.sendMessage(msg);
        }
    }

    public void cancelAutoMove() {
        if (DEBUG) {
            LogUtils.debugLog(LOG_TAG, "animacion cancelada.");
        }
        // A null token removes every pending message and callback on this handler.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Uses the same move paths as dragging, so clamping and listener callbacks apply on every
     * tick.
     */
    private void doAutoMove(int deltaX, int deltaY) {
        int prevX = mXPos;
        int prevY = mYPos;
        switch (mMoveType) {
            case HORIZONAL:
                doHorizontalMove(deltaX);
                break;
            case VERTICAL:
                doVerticalMove(deltaY);
                break;
            case HORIZONTAL_OR_VERTICAL:
                doHorizontalOrVerticalMove(deltaX, deltaY);
                break;
            default:
                doFreeMove(deltaX, deltaY);
        }
        // Another step is scheduled whenever this step moved the view on either axis.
        if (mXPos != prevX || mYPos != prevY) {
            Message msg = mHandler.obtainMessage(AUTO_MOVE);
            mHandler.sendMessageDelayed(msg, mDelayms);
        }
    }

    /**
     * Scales the current translations by newScale on the allowed axes; for example, translationY
     * 200 at scale 0.5 becomes 100. mXPos and mYPos are left as they were, and the height comes
     * before the width in the parameters.
     */
    public void onSizeChanged(View view, int boxHeight, int boxWidth, int minX, int minY, float newScale) {
        cancelAutoMove();
        setBoxHeight(boxHeight);
        setBoxWidth(boxWidth);
        setMinY(minY);
        setMinX(minX);
        if (mMoveType != Movable.HORIZONAL) {
            mView.setTranslationY(mView.getTranslationY() * newScale);
        }
        if (mMoveType != Movable.VERTICAL) {
            mView.setTranslationX(mView.getTranslationX() * newScale);
        }
    }

    /**
     * The width comes first here, and the stored positions are zeroed without moving the view.
     */
    public void reset(int view_width, int view_height) {
        setBoxWidth(view_width);
        setBoxHeight(view_height);
        mYPos = 0;
        mXPos = 0;
    }

    public void setBoxHeight(int h) {
        mBoxHeight = h;
    }

    public void setBoxWidth(int w) {
        mBoxWidth = w;
    }

    public void setMinX(int x) {
        mMinX = x;
    }

    public void setMinY(int y) {
        mMinY = y;
    }

    public void setOnViewMoveLisnter(OnViewMotionListener l) {
        mOnViewMoveListener = l;
    }

    public void setIsMoving(boolean b) {
        LogUtils.debugLog("MOVING", "moving " + b);
        mIsMoving = b;
    }

    @Override
    public boolean isMoving() {
        return mIsMoving;
    }

    /**
     * Every move path and the handler callback read mView.
     */
    public void clearReference() {
        mView = null;
    }
}
