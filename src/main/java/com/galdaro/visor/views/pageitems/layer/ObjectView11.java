/*
 * Overlay object for API 11 and up that animates in and out with ObjectAnimator on alpha or
 * translation, and can be dragged through a MovableWorker11. Before the first draw it computes
 * mFrom, the start offset for the show effect, and applies it. Autoplay then posts SHOW_ANIM to a
 * handler, which builds and starts the show animator. Free-space or confirmed taps post HIDE_ANIM,
 * or, once a hide has finished, restart the view and replay the show. Animator listeners keep
 * mIsAnimating and mHideAnimationDone up to date and send SHOW, HIDE and MOVE layer metrics, and
 * dispatchDraw uses those flags to choose between the background bitmap and painted PDF tiles.
 */
package com.galdaro.visor.views.pageitems.layer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.galdaro.visor.metric.xml.eventdata.EventDataLayer;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.utils.ViewCompat;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.utils.MovableWorker;
import com.galdaro.visor.views.utils.MovableWorker11;
import com.galdaro.visor.xml.objects.ObjectOverlay;

@TargetApi(11)
public class ObjectView11 extends ObjectView {

	/**
	 * Message codes handled by mAnimationHandler.
	 */
	private static final int SHOW_ANIM = 1;
	private static final int HIDE_ANIM = 2;

	// Animations
	private ObjectAnimator mShowAnimation;
	/**
	 * Set when an animation message is handled and when an animator starts; cleared on end, on
	 * cancel and in onRestart.
	 */
	protected boolean mIsAnimating = false;
	private ObjectAnimator mHideAnimation;

	private MovableWorker11 mMoveWorker;

	/**
	 * Offset the show effect starts from, computed in preDrawListener once layout sizes are known;
	 * 0 until then.
	 */
	private float mFrom;

	public ObjectView11(final Context context, final ObjectOverlay presentationPageItem, final ViewPagerPage.ParentInfo parentInfo, final IndexPath indexPath) {
		super(context, presentationPageItem, parentInfo, indexPath);
		mPageItemId = String.valueOf(mPageItem.getId().intValue());

		// Dissolve items start fully transparent, so the show animation fades them in.
		setInitialAlpha();

		if (getViewTreeObserver().isAlive()) {
			getViewTreeObserver().addOnPreDrawListener(preDrawListener);
		}

		mMoveWorker = new MovableWorker11(mPageItem.getMovable().intValue(), this, Integer.MAX_VALUE, Integer.MAX_VALUE,
				-Integer.MAX_VALUE, -Integer.MAX_VALUE);

		mMoveWorker.setOnViewMoveLisnter(new MovableWorker.SimpleOnViewMotionListener() {

			@Override
			public void onStopMotion() {
				// The end of a drag reports a MOVE layer event that is not automatic.
				createLayerEvent(false, mPageItemId, EventDataLayer.EventDataLayerWhat.MOVE);
			}

			@Override
			public void onFling(final float velocityX, final float velocityY) {
				mMoveWorker.setIsMoving(false);
			}
		});
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mMoveWorker != null) {
			// The worker gets the parent height before the width, plus the zoom ratio, so zooming
			// from 1.0 to 2.0 passes 2.0.
			mMoveWorker.onSizeChanged(this, mParentInfo.getParentHeight(), mParentInfo.getParentWidth(), 0, 0, mParentInfo.getCurrentZoom()
					/ mParentInfo.getPrevZoom());
		}

		// A size change discards the painted tiles, so dispatchDraw shows the background bitmap
		// until tiles are painted again.
		finishedDrawingTiles = false;
		paintedTiles = 0;
	}

	@Override
	protected void onAutoplay() {
		// The start is posted to the handler instead of run directly, and pending messages are
		// dropped in onDetachedFromWindow.
		final Message msg = mAnimationHandler.obtainMessage(SHOW_ANIM);
		mAnimationHandler.sendMessage(msg);
	}

	private void prepareHideAnimation() {
		// Slide targets move the view just off the parent: with translation at 0, x 100 and width
		// 200, TO_LEFT gives -300, which leaves the right edge at 0.
		switch (mPageItem.getHidefx()) {
		case TO_BOTTOM:
			mHideAnimation = prepareTransitionAnimation(mParentInfo.getParentHeight(), "translationY", mPageItem.getHidedelay(),
					mPageItem.getHidefxtime());

			break;
		case TO_LEFT:
			mHideAnimation = prepareTransitionAnimation(-(getWidth() + getX()), "translationX", mPageItem.getHidedelay(), mPageItem.getHidefxtime());
			break;
		case TO_RIGHT:
			mHideAnimation = prepareTransitionAnimation(mParentInfo.getParentWidth(), "translationX", mPageItem.getHidedelay(), mPageItem.getHidefxtime());
			break;
		case TO_TOP:
			mHideAnimation = prepareTransitionAnimation(-(getHeight() + getY()), "translationY", mPageItem.getHidedelay(), mPageItem.getHidefxtime());
			break;
		case DISSOLVE:
			mHideAnimation = prepareDissolveAnimation(0f, mPageItem.getHidedelay(), mPageItem.getHidefxtime());
			break;

		default:
			// Unknown effects use a dissolve lasting 1 ms, so the view vanishes almost at once.
			mHideAnimation = prepareDissolveAnimation(0f, mPageItem.getHidedelay(), 1);
			break;
		}
		// Each preparation builds a new animator, so it carries a single hide listener.
		mHideAnimation.addListener(mHideAnimationListener);

	}

	/**
	 * Returns 0 when there is no page item, no show effect, or a dissolve effect; slide effects
	 * place the view just outside the parent, as in prepareHideAnimation.
	 */
	private float getInitialPosition() {
		float position = 0;
		if (mPageItem != null && mPageItem.getShowfx() != null) {

			switch (mPageItem.getShowfx()) {
			case FROM_TOP:

				position = -(getHeight() + getY());

				break;
			case FROM_RIGHT:

				position = mParentInfo.getParentWidth();
				break;
			case FROM_LEFT:

				position = -(getWidth() + getX());
				break;
			case FROM_BOTTOM:

				position = mParentInfo.getParentHeight();
				break;

			default:
				position = 0;
				break;
			}
		}

		return position;
	}

	private void prepareShowAnimation() {
		// The show animator is built only once and reused. Slides target translation 0, the
		// laid-out position; a dissolve keeps the start alpha read when it was first built.
		if (mShowAnimation == null) {
			switch (mPageItem.getShowfx()) {
			case FROM_TOP:

				mShowAnimation = prepareTransitionAnimation(0.0f, "translationY", mPageItem.getShowdelay(), mPageItem.getShowfxtime());
				break;
			case FROM_RIGHT:

				mShowAnimation = prepareTransitionAnimation(0.0f, "translationX", mPageItem.getShowdelay(), mPageItem.getShowfxtime());

				break;
			case FROM_LEFT:

				mShowAnimation = prepareTransitionAnimation(0.0f, "translationX", mPageItem.getShowdelay(), mPageItem.getShowfxtime());

				break;
			case FROM_BOTTOM:

				mShowAnimation = prepareTransitionAnimation(0.0f, "translationY", mPageItem.getShowdelay(), mPageItem.getShowfxtime());
				break;
			case DISSOLVE:

				mShowAnimation = prepareDissolveAnimation(1.0f, mPageItem.getShowdelay(), mPageItem.getShowfxtime());

				break;

			default:
				mShowAnimation = prepareDissolveAnimation(1.0f, mPageItem.getShowdelay(), 1);
				break;
			}
		}
		// Removing before adding keeps one listener across repeated calls and restores it after
		// onRestart has removed all listeners.
		mShowAnimation.removeListener(mShowAnimationListener);
		mShowAnimation.addListener(mShowAnimationListener);

	}

	@Override
	protected void onNetworkDisconnected() {
	}

	@Override
	protected void onNetworkReEstablished() {}

	private void setInitialAlpha() {
		// FROM_LEFT also sets X here, using mFrom as it stands at this call.
		if (mPageItem.getShowfx() == ObjectOverlay.ShowFxType.DISSOLVE) {
			setAlpha(0);
		} else if (mPageItem.getShowfx() == ObjectOverlay.ShowFxType.FROM_LEFT) {
			setX(mFrom);
		}
	}

	@Override
	protected void onRestart() {
		if (mMoveWorker != null) {
			// Unlike onSizeChanged, reset takes the width before the height.
			mMoveWorker.reset(mParentInfo.getParentWidth(), mParentInfo.getParentHeight());
		}
		// Lets the next free-space tap run the hide animation instead of restarting.
		mHideAnimationDone = false;
		
		// Animators lose their listeners before the cancel, so no show or hide callback fires
		// here. mIsAnimating is cleared directly after the cancel.
		if(mShowAnimation != null){
			mShowAnimation.removeAllListeners();
		}
		
		if(mHideAnimation != null){
			mHideAnimation.removeAllListeners();
		}
		
		if (mShowAnimation != null) {
			mShowAnimation.cancel();
		}
		
		if(mHideAnimation != null){
			mHideAnimation.cancel();
		}
		mIsAnimating = false;
		
		// Restores the state before the show: alpha for dissolve, and the mFrom translation for
		// slides.
		setInitialAlpha();
		prepareInitalState();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops pending SHOW_ANIM and HIDE_ANIM messages so that no animation starts after the
		// view is detached.
		mAnimationHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		final boolean hasPageItemWithoutView = mPageItem.hasPageItemWithoutView();

		// Immobile items that have no page item without a view do not consume the touch.
		if (mPageItem.isImmobile() && !hasPageItemWithoutView) { return false; }

		if (!mPageItem.isImmobile()) {

			// The first touch on a movable item during a page visit sends the MAS layer start.
			if (!mAlreadySent) {
				mAlreadySent = true;
				sendMASLayerEvent();
			}

			// Movable items hand the whole touch stream to the worker.
			return mMoveWorker.moveIt(event);

		} else {
			return super.onTouchEvent(event);
		}
	}

	private ObjectAnimator prepareDissolveAnimation(final float newAlpha, final int delay, final int duration) {
		// The explicit start value fixes the fade to begin at the alpha read now, not when the
		// animator starts.
		final ObjectAnimator objAnim = ObjectAnimator.ofFloat(this, "alpha", getAlpha(), newAlpha);

		objAnim.setStartDelay(delay);
		objAnim.setDuration(duration);
		return objAnim;
	}

	private boolean isAnimating() {
		// The flag also covers the time between handling the message and the end of any start
		// delay, while isRunning is still false.
		boolean isAnimating = mIsAnimating;

		if (mShowAnimation != null) {
			isAnimating |= mShowAnimation.isRunning();
		}

		if (mHideAnimation != null) {
			isAnimating |= mHideAnimation.isRunning();
		}

		return isAnimating;
	}

	private void prepareInitalState() {
		if (mPageItem != null && mPageItem.getShowfx() != null) {
			// Vertical slide effects use translationY and horizontal ones use translationX, each
			// set to mFrom.
			if ((mPageItem.getShowfx() == ObjectOverlay.ShowFxType.FROM_BOTTOM) || (mPageItem.getShowfx() == ObjectOverlay.ShowFxType.FROM_TOP)) {

				setTranslationY(mFrom);

			} else if ((mPageItem.getShowfx() == ObjectOverlay.ShowFxType.FROM_RIGHT) || (mPageItem.getShowfx() == ObjectOverlay.ShowFxType.FROM_LEFT)) {

				setTranslationX(mFrom);
			}
		}
	}

	private ObjectAnimator prepareTransitionAnimation(final float to, final String propertyName, final int delay, final int duration) {
		// Slides force full opacity, so isVisible stays true while the view moves.
		setAlpha(1.0f);

		// With a single value, the animator starts from the property's value at start time.
		final ObjectAnimator anim = ObjectAnimator.ofFloat(this, propertyName, to);
		anim.setStartDelay(delay);
		anim.setDuration(duration);
		return anim;
	}

	@Override
	public void startAutoplay() {
		onAutoplay();
	}

	@Override
	public int getId() {
		return super.getId();
	}

	@Override
	public void touchedFreeSpace() {
		// Taps are ignored while animating. For hide values 1 and 2, one tap hides the view and
		// the next restarts it and plays the show again.
		if (mPageItem.getHide().intValue() != 0 && !isAnimating()) {
			final Message msg;
			switch (mPageItem.getHide()) {

			case 1:
			case 2:

				if (!mHideAnimationDone) {

					msg = mAnimationHandler.obtainMessage(HIDE_ANIM);
					mAnimationHandler.sendMessage(msg);

				} else if (mHideAnimationDone) {
					restart();
					startAutoplay();
				}

				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onTapConfirmed() {
		touchedFreeSpace();
	}

	@Override
	public boolean isMoving() {
		return (mMoveWorker != null && mMoveWorker.isMoving());
	}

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

	@Override
	public boolean isVisible() {
		// Only full opacity counts as visible, so a view partway through a dissolve does not claim
		// horizontal scrolling and draws its background bitmap.
		return (getAlpha() == 1.0f);
	}

	private Animator.AnimatorListener mShowAnimationListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(final Animator animation) {

			if (mPageItem != null) {
				// Slide shows make the view visible at start; a dissolve relies on alpha alone.
				if (mPageItem.getShowfx() != ObjectOverlay.ShowFxType.DISSOLVE) {
					setVisibility(View.VISIBLE);
				}

				mIsAnimating = true;
				invalidate();
			}
		}

		@Override
		public void onAnimationRepeat(final Animator animation) {
			// Nothing
		}

		@Override
		public void onAnimationEnd(final Animator animation) {
			mIsAnimating = false;
			// Children start their own autoplay only after this view has finished showing.
			startAutoplayChilds();
			createLayerEvent(true, mPageItemId, EventDataLayer.EventDataLayerWhat.SHOW);

			if (mPageItem != null) {
				// Hide value 2 hides automatically as soon as the show ends.
				if (hasHideAnimation() && mPageItem.getHide().intValue() == 2) {

					final Message msg = mAnimationHandler.obtainMessage(HIDE_ANIM);
					mAnimationHandler.sendMessage(msg);
				}

			}

			invalidate();
		}

		@Override
		public void onAnimationCancel(final Animator animation) {
			mIsAnimating = false;
			invalidate();
		}
	};
	
	private Animator.AnimatorListener mHideAnimationListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(final Animator animation) {
			mIsAnimating = true;
			invalidate();
		}

		@Override
		public void onAnimationRepeat(final Animator animation) {

		}

		@Override
		public void onAnimationEnd(final Animator animation) {

			mIsAnimating = false;
			mHideAnimationDone = true;
			boolean disapear = false;

			if (mPageItem != null) {
				// The HIDE event is marked automatic only for hide value 2.
				disapear = mPageItem.getHide().intValue() == 2;
				restartChilds();
				// Moves slide effects back to mFrom so the next show starts from there; a dissolve
				// keeps alpha 0.
				prepareInitalState();
			}
			createLayerEvent(disapear, mPageItemId, EventDataLayer.EventDataLayerWhat.HIDE);
			invalidate();
		}

		@Override
		public void onAnimationCancel(final Animator animation) {
			mIsAnimating = false;
			// A cancel counts as a finished hide, so the next tap restarts the view; onRestart
			// removes listeners first, so its own cancels do not reach here.
			mHideAnimationDone = true;
			invalidate();
		}
	};

	private Handler mAnimationHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(final Message msg) {
			switch (msg.what) {
			case SHOW_ANIM:
				// Set before the animator starts, so isAnimating is true during any start delay.
				mIsAnimating = true;

				prepareShowAnimation();
				if (mPageItem.getShowfx() != ObjectOverlay.ShowFxType.DISSOLVE) {
					// Slide shows only move the view, so it must already be fully opaque.
					setAlpha(1f);
				}
				mShowAnimation.start();
				break;
			case HIDE_ANIM:
				mIsAnimating = true;
				prepareHideAnimation();
				mHideAnimation.start();
				break;
			}

			invalidate();
			return true;
		}
	});

	private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {

		@Override
		public boolean onPreDraw() {

			// Layout has run by pre-draw, so getX, getWidth and the parent sizes give real
			// offsets.
			mFrom = getInitialPosition();
			prepareInitalState();

			// The initial position is only needed once
			getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
			return true;
		}
	};

	private boolean mHideAnimationDone = false;

	@Override
	protected void dispatchDraw(final Canvas canvas) {

		// When idle and fully opaque, the bitmap shows until the tiles are painted, and then the
		// background is cleared so the tiles draw alone; during animation or a partial fade, the
		// bitmap always shows.
		if (!mIsAnimating && isVisible()) {

			if (!finishedDrawingTiles) {
				ViewCompat.setBackground(this, new BitmapDrawable(getResources(), getBackgroundBitmap()));
			} else {
				ViewCompat.setBackground(this, null);
			}

			if (drawPdf && mPageItem.hasPdf() && mPageItem.hasPdf()) {
				paintTiles(canvas, getWidth(), getHeight(), mPageItem.getId());
			}
		} else {
			ViewCompat.setBackground(this, new BitmapDrawable(getResources(), getBackgroundBitmap()));
		}

		super.dispatchDraw(canvas);
	}

}
