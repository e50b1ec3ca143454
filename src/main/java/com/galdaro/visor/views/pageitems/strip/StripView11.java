/*
 * Strip that can be dragged, flung or auto-moved along one axis inside its page. MovableWorker11
 * handles drags and auto-moves, and a Scroller handles flings. The item's direction selects the
 * axis, the movement limits and the sensitivity; limits are set at construction and recomputed on
 * every size change. When the worker reports the max or min position, the listener opens the strip
 * (autoplay children, start MAS tracking) or closes it (restart children, stop MAS tracking),
 * depending on direction, and each stop of motion sends a strip metric event. computeScroll
 * applies the fling position as the X or Y translation according to the disposition.
 */
package com.galdaro.visor.views.pageitems.strip;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.widget.Scroller;

import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.utils.MovableWorker;
import com.galdaro.visor.views.utils.MovableWorker11;
import com.galdaro.visor.xml.objects.Strip;

@TargetApi(11)
public class StripView11 extends StripView {

	public static final boolean DEBUG = false;

	public static final String LOG_TAG = StripView11.class.getSimpleName();

	private MovableWorker11 mMoveWorker;

	/**
	 * Fling animator; its current position is copied into setX or setY in computeScroll.
	 */
	private Scroller mScroller;

	/**
	 * Movement limits in parent coordinates, handed to the worker and used as the fling range.
	 */
	private int mMinimumX;

	private int mMaximumX;

	private int mMinimumY;

	private int mMaximumY;

	public StripView11(final Context context, final Strip item, final ViewPagerPage.ParentInfo parentInfo, final IndexPath indexPath) {
		super(context, item, parentInfo, indexPath);

		// Init Scroller
		mScroller = new Scroller(context, new AccelerateInterpolator(1.5f));
		initMovableWorker();
	}

	/**
	 * A running fling is stopped because its limits no longer match the new size. newScale is the
	 * zoom ratio, e.g. current 2.0 over previous 1.0 gives 2.0 to the worker. Resetting the tile
	 * state makes dispatchDraw show the image background again until tiles are repainted.
	 */
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// When size changes, we obligue to stop the scroll
		mScroller.forceFinished(true);

		if (mMoveWorker != null) {

			// Any direction other than DOWN, LEFT or RIGHT falls through to the UP limits.
			switch (mPageItem.getDirection()) {
				case DOWN:
					mMaximumY = getTop() + getHeight();
					mMaximumX = getWidth();

					mMinimumX = 0;
					mMinimumY = mParentInfo.getParentHeight() - getHeight();
					break;
				case LEFT:
					mMaximumY = getHeight();
					mMaximumX = getWidth();

					mMinimumX = getLeft();
					mMinimumY = 0;
					break;
				case RIGHT:
					mMaximumY = getHeight();
					mMaximumX = getLeft() + getWidth();

					mMinimumX = mParentInfo.getParentWidth() - getWidth();
					mMinimumY = 0;
					break;
				default:
				case UP:
					mMaximumY = getHeight() + getActualTopOffset() * 2;
					mMaximumX = getWidth();

					mMinimumX = 0;
					mMinimumY = getTop();
					break;
			}

			final float newScale = mParentInfo.getCurrentZoom() / mParentInfo.getPrevZoom();

			mMoveWorker.onSizeChanged(this, mMaximumY, mMaximumX, mMinimumX, mMinimumY, newScale);
			mTiles = null;
		}

		finishedDrawingTiles = false;
		paintedTiles = 0;
	}

	/**
	 * Runs from the constructor, before layout, when width and height are still 0. onSizeChanged
	 * later replaces these limits. DOWN and RIGHT get sensitivity 1.1/0.95, and LEFT and UP get
	 * 0.9/0.9.
	 */
	private void initMovableWorker() {
		MovableWorker.Movable moveType;
		float sMin;
		float sMax;

		switch (mPageItem.getDirection()) {
			case DOWN:
				mMaximumX = getWidth();
				mMaximumY = (int) (getY() + getHeight());

				mMinimumX = 0;
				// The DOWN lower limit here uses the screen height less the view height and twice
				// the root parent's screen y; onSizeChanged uses the parent height instead.
				mMinimumY = DeviceUtils.getScreenHeight() - getHeight() - getActualTopOffset() * 2;

				moveType = MovableWorker.Movable.VERTICAL;
				sMin = 1.1f;
				sMax = 0.95f;
				break;
			case LEFT:
				mMaximumX = getWidth();
				mMaximumY = getHeight();

				mMinimumX = (int) getX();
				mMinimumY = 0;

				moveType = MovableWorker.Movable.HORIZONAL;
				sMin = 0.9f;
				sMax = 0.9f;
				break;
			case RIGHT:
				mMaximumX = (int) (getX() + getWidth());
				mMaximumY = getHeight();

				mMinimumX = mParentInfo.getParentWidth() - getWidth();
				mMinimumY = 0;

				moveType = MovableWorker.Movable.HORIZONAL;
				sMin = 1.1f;
				sMax = 0.95f;
				break;
			default:
			case UP:
				mMaximumX = getWidth();
				mMaximumY = getHeight() + getActualTopOffset() * 2;

				mMinimumX = 0;
				mMinimumY = (int) getY();

				moveType = MovableWorker.Movable.VERTICAL;
				sMin = 0.9f;
				sMax = 0.9f;
				break;
		}

		mMoveWorker = new MovableWorker11(moveType, this, mMaximumX, mMaximumY, mMinimumX, mMinimumY);
		mMoveWorker.setSensitivityLimits(sMin, sMax);
		mMoveWorker.setOnViewMoveLisnter(mMotionListener);
	}

	/**
	 * Listener that maps worker positions to open and close transitions and sends a metric event
	 * whenever motion stops.
	 */
	private MovableWorker.OnViewMotionListener mMotionListener = new MovableWorker.SimpleOnViewMotionListener() {

		@Override
		public void onStopMotion() {
			createAndSendStripEvent();
		}

		private void onOpen() {
			startAutoplayChilds();
			startMASStripEvent();
		}

		private void onClose() {
			restartChilds();
			stopMASStripEvent();
		}

		// LEFT opens at MAX_POSITION and closes at MIN_POSITION; RIGHT is the reverse. With the
		// initial flags (mAutoPlayDone false, mRestartDone true), a LEFT strip reaching MIN first
		// does nothing, since it is already closed.
		@Override
		public void onHorizontalPositionMove(final MovableWorker.MotionListenerPosition isMax) {
			switch (isMax) {
				case MAX_POSITION:
					if (mPageItem.getDirection() == Strip.DirectionType.LEFT && !mAutoPlayDone) {
						mAutoPlayDone = true;
						mRestartDone = false;

						onOpen();
					}
					else if (mPageItem.getDirection() == Strip.DirectionType.RIGHT && !mRestartDone) {
						mRestartDone = true;
						mAutoPlayDone = false;

						onClose();
					}
					break;
				case MIN_POSITION:
					if (mPageItem.getDirection() == Strip.DirectionType.LEFT && !mRestartDone) {
						mRestartDone = true;
						mAutoPlayDone = false;

						onClose();
					}
					else if (mPageItem.getDirection() == Strip.DirectionType.RIGHT && !mAutoPlayDone) {
						mAutoPlayDone = true;
						mRestartDone = false;

						onOpen();
					}
					break;
				default:
					break;
			}
		}

		// UP opens at MAX_POSITION and closes at MIN_POSITION; DOWN is the reverse, with the same
		// flag guards as the horizontal case.
		@Override
		public void onVerticalPositionMove(final MovableWorker.MotionListenerPosition isMax) {
			switch (isMax) {
				case MAX_POSITION:
					if (mPageItem.getDirection() == Strip.DirectionType.UP && !mAutoPlayDone) {
						mAutoPlayDone = true;
						mRestartDone = false;
						onOpen();
					}
					else if (mPageItem.getDirection() == Strip.DirectionType.DOWN && !mRestartDone) {
						mRestartDone = true;
						mAutoPlayDone = false;

						onClose();
					}
					break;
				case MIN_POSITION:
					if (mPageItem.getDirection() == Strip.DirectionType.UP && !mRestartDone) {
						mRestartDone = true;
						mAutoPlayDone = false;

						onClose();
					}
					else if (mPageItem.getDirection() == Strip.DirectionType.DOWN && !mAutoPlayDone) {
						mAutoPlayDone = true;
						mRestartDone = false;

						onOpen();
					}
					break;
				default:
					break;
			}
		}

		// A new touch cancels any fling, so the drag starts from where the strip currently is.
		@Override
		public void onDown() {
			mScroller.forceFinished(true);
		}

		@Override
		public void onFling(final float velocityX, final float velocityY) {
			fling((int) velocityX, (int) velocityY);
		}
	};

	/**
	 * While the Scroller runs, HORZ strips take its X and all others its Y, and another frame is
	 * requested. Once it ends, the worker is marked not moving, so isMoving and touch interception
	 * turn off.
	 */
	@Override
	public void computeScroll() {
		super.computeScroll();

		if (mScroller.computeScrollOffset()) {
			if (mPageItem.getDisposition() == Strip.DispositionType.HORZ) {
				setX(mScroller.getCurrX());
			}
			else {
				setY(mScroller.getCurrY());
			}
			ViewCompat.postInvalidateOnAnimation(this);
		}
		else {
			if (mMoveWorker != null) {
				mMoveWorker.setIsMoving(false);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (mMoveWorker != null) {
			mMoveWorker.cancelAutoMove();
			mMoveWorker.clearReference();
		}
	}

	/**
	 * Recreates the worker if it is missing, then forwards every event to it. Every event is
	 * reported as consumed.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		super.onTouchEvent(event);

		if (mMoveWorker == null) {
			initMovableWorker();
		}

		mMoveWorker.moveIt(event);

		return true;
	}

	/**
	 * Starts the worker's automatic movement with the item's step and delay.
	 */
	@Override
	protected void onAutoplay() {
		if (mMoveWorker == null) {
			initMovableWorker();
		}
		mMoveWorker.autoMove(mPageItem.getStep(), mPageItem.getDelayms());
	}

	/**
	 * Cancels any auto-move and sets X and Y back to the layout position, which clears any
	 * translation.
	 */
	@Override
	protected void onRestart() {
		if (mMoveWorker != null) {
			mMoveWorker.cancelAutoMove();
		}

		setX(getLeft());
		setY(getTop());
	}

	@Override
	protected void onNetworkReEstablished() {
	}

	@Override
	protected void onNetworkDisconnected() {
	}

	/**
	 * Start a fling
	 * 
	 * @param velocityX Horizontal velocity of fling
	 * @param velocityY Vertical velocity of fling
	 */
	private void fling(int velocityX, int velocityY) {
		// The upper fling bounds subtract the view size so the far edge stays within the maximum.
		// For example, mMaximumX 800 with width 300 lets X reach at most 500.
		int xMin = mMinimumX;
		int xMax = mMaximumX;

		int yMin = mMinimumY;
		int yMax = mMaximumY;

		int startX = (int) getX();
		int startY = (int) getY();

		// Before flinging, abort the current animation.
		mScroller.forceFinished(true);

		// Start scrolling by providing a starting point and the distance to travel
		mScroller.fling(startX, startY, velocityX, velocityY, xMin, xMax - getWidth(), yMin, yMax - getHeight());

		// Invalidate to request a redraw
		ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	public void onTapConfirmed() {
	}

	@Override
	public boolean isMoving() {
		return mMoveWorker != null && mMoveWorker.isMoving();
	}

	/**
	 * getX includes the translation, so the hit-test bounds follow the strip as it moves.
	 */
	@Override
	public float compatGetLeft() {
		return getX();
	}

	@Override
	public float compatGetRight() {
		return getX() + getWidth();
	}

	@Override
	public float compatGetTop() {
		return getY();
	}

	@Override
	public float compatGetBottom() {
		return getY() + getHeight();
	}

	/**
	 * The root parent's y position on screen.
	 */
	private int getActualTopOffset() {
		int[] location = new int[2];

		mParentInfo.getRootParent().getLocationOnScreen(location);

		// location[1] gives us the window coordinates we need
		return location[1];
	}

	private int getActualLeftOffset() {
		int[] location = new int[2];

		mParentInfo.getRootParent().getLocationOnScreen(location);

		// location[0] is the horizontal screen coordinate
		return location[0];
	}

	/**
	 * Until tiles finish drawing, the item's image is the background; after that the background is
	 * cleared to 0. Tiles are painted only when drawPdf is set and the item has a PDF, and
	 * children are drawn over them.
	 */
	@Override
	protected void dispatchDraw(final Canvas canvas) {
		if (!finishedDrawingTiles) {
			com.galdaro.visor.utils.ViewCompat.setBackground(this, mPageItem.getImage());
		}
		else {
			setBackgroundColor(0);
		}

		if (drawPdf && mPageItem.hasPdf()) {
			paintTiles(canvas, getWidth(), getHeight(), mPageItem.getId());
		}

		super.dispatchDraw(canvas);
	}
}
