/*
 * Base page-item view for an overlay object. On construction it loads the overlay's image from the
 * current output folder in the background and, once loaded, keeps the bitmap and sets it as the
 * view background. When the item's hide value is nonzero, it registers with the root parent so
 * that taps on free page space reach the subclass's touchedFreeSpace. It reports layer metrics
 * through one reused metric event and a layer start through the MAS helper. From its movable type,
 * its bounds and its children, it decides whether it claims vertical or horizontal scroll
 * gestures, while subclasses supply bounds, motion state and visibility.
 */
package com.galdaro.visor.views.pageitems.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.mas.VisorMASHelper;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.IssueCtx;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.metric.xml.PubCtx;
import com.galdaro.visor.metric.xml.eventdata.EventDataLayer;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.utils.ImageLoaderWrapper;
import com.galdaro.visor.utils.ViewCompat;
import com.galdaro.visor.views.PMTouchHandler;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.xml.objects.ObjectOverlay;

public abstract class ObjectView extends PageItemView<ObjectOverlay> {

	/**
	 * Item id as text, used in layer metric events; this class never assigns it, so a subclass
	 * must set it before createLayerEvent reads it.
	 */
	protected String mPageItemId;
	/**
	 * Ensures the MAS layer start is sent only once per page visit; onPageLeave clears it.
	 */
	protected boolean mAlreadySent;

	private Bitmap mBackgroundBitmap;

	/**
	 * Forwards free-space taps to the abstract touchedFreeSpace; it is registered only when the
	 * item's hide value is nonzero.
	 */
	protected ViewPagerPage.OnTouchedFreeSpaceListener mOnTocuhedFreeSpace = new ViewPagerPage.OnTouchedFreeSpaceListener() {

		@Override
		public void onTouchedFreeSpace() {
			touchedFreeSpace();
		}

	};

	/**
	 * Created on the first createLayerEvent call and reused for every later one, with new event
	 * data each time.
	 */
	private MetricEvent mLayerMetricEvent;

	protected ObjectView(final Context context, ObjectOverlay presentationPageItem, final ViewPagerPage.ParentInfo parentInfo,
			final IndexPath indexPath) {
		super(context, presentationPageItem, parentInfo, indexPath);
		// This runs inside the base constructor, so a subclass override runs before the subclass's
		// own field initializers.
		loadBackground();
		if (mPageItem.getHide().intValue() != 0) {
			mParentInfo.getRootParent().addTouchedFreeSpaceListener(mOnTocuhedFreeSpace);
		}
	}

	protected void loadBackground() {
		// Create the full url for the image
		final String imgPath = "file://" + VisorApp.getInstance().manager.getCurrentContext().getFullPathOutputFolder() + mPageItem.getSrc();

		// Failure and cancellation are ignored, so the background stays unset and
		// getBackgroundBitmap keeps returning null.
		ImageLoaderWrapper.loadImage(imgPath, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(final String imageUri, final View view) {

			}

			@Override
			public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
				onLoadBackgroundEnd(loadedImage);

			}

			@Override
			public void onLoadingCancelled(final String imageUri, final View view) {

			}
		});
	}

	protected void createLayerEvent(final boolean automatic, final String pageItemId,
			final EventDataLayer.EventDataLayerWhat eventDataWhat) {
		// The pub and issue contexts are captured once, from the app context at the first call;
		// later events reuse them.
		if (mLayerMetricEvent == null) {
			mLayerMetricEvent = MetricManager.getInstance().newEvent(MetricEvent.EventType.LAYER);
			mLayerMetricEvent.setPubCtx(VisorApp.getContext().getPubCtx());
			mLayerMetricEvent.setIssueCtx(VisorApp.getContext().getIssueCtx());
		}

		// Each call replaces the data on the shared event before sending, so a SHOW followed by a
		// MOVE sends the same event object twice with different data.
		final EventDataLayer layer = new EventDataLayer(pageItemId, eventDataWhat, automatic);
		mLayerMetricEvent.setEventData(layer);
		mLayerMetricEvent.send();
	}

	protected synchronized void sendMASLayerEvent() {
		final PubCtx ctx = VisorApp.getContext().getPubCtx();
		final IssueCtx issueCtx = VisorApp.getContext().getIssueCtx();

		VisorMASHelper.startLayer(ctx, issueCtx, mPageItem);
	}

	@Override
	public void onTapConfirmed() {
	}

	@Override
	protected void onPageLeave() {
		// Clearing the flag means the next touch after returning to the page sends the MAS layer
		// start again.
		mAlreadySent = false;
	}

	@Override
	protected void onAutoplay() {

	}

	public abstract void touchedFreeSpace();

	@Override
	protected void onRestart() {
		// Nothing
	}

	@Override
	protected void onNetworkReEstablished() {
		// Nothing
	}

	@Override
	protected void onNetworkDisconnected() {
		// Nothing
	}

	public Bitmap getBackgroundBitmap() {
		return mBackgroundBitmap;
	}

	public abstract boolean isMoving();

	public abstract float compatGetTop();

	public abstract float compatGetBottom();

	public abstract float compatGetLeft();

	public abstract float compatGetRight();

	@Override
	public boolean isAbleToScrollVertically(final float x, final float y, final float dy, final int amountPointers) {
		// A movable value of 0 never claims vertical scrolling, whatever the touch position.
		if (mPageItem.getMovable().intValue() != 0) {
			boolean isAbleToSrollVertically = false;
			// Bounds use half-open ranges, so with top 100 and bottom 300 a touch at y 300 is
			// outside; a drag already in progress claims the gesture wherever the finger is.
			if (isMoving()
					|| (y >= compatGetTop() && y < compatGetBottom() && x >= compatGetLeft() && x < compatGetRight())) {

				// Movable on the vertical axis unless the movable type is 0 or 3
				isAbleToSrollVertically = mPageItem.getMovable().intValue() != 0
						&& mPageItem.getMovable().intValue() != 3;

				// The loop stops at the first child that claims the gesture. Children get
				// coordinates relative to this view, so x 150 with left 100 becomes 50, and every
				// child must implement PMTouchHandler or the cast fails.
				final int count = getChildCount();
				for (int i = 0; i < count && !isAbleToSrollVertically; i++) {
					PMTouchHandler child = (PMTouchHandler) getChildAt(i);
					isAbleToSrollVertically = child.isAbleToScrollVertically(x - compatGetLeft(), y - compatGetTop(), dy,
							amountPointers);
				}
			}

			return isAbleToSrollVertically;
		}
		return false;
	}

	@Override
	public boolean isAbleToScrollHorizontally(final float x, final float y, final float dx, final int amountPointers) {
		// Unlike the vertical check, this one goes by isImmobile and also requires the subclass to
		// report the view as visible.
		if (!mPageItem.isImmobile()) {
			boolean isAbleToSrollHorizontally = false;
			if (isVisible()
					&& (isMoving() || (y >= compatGetTop() && y < compatGetBottom() && x >= compatGetLeft() && x < compatGetRight()))) {

				// Any nonzero movable type claims horizontal scrolling, including type 3, which
				// the vertical check excludes.
				isAbleToSrollHorizontally = mPageItem.getMovable().intValue() != 0;

				final int count = getChildCount();
				for (int i = 0; i < count && !isAbleToSrollHorizontally; i++) {
					PMTouchHandler child = (PMTouchHandler) getChildAt(i);
					isAbleToSrollHorizontally = child.isAbleToScrollHorizontally(x - compatGetLeft(), y - compatGetTop(), dx,
							amountPointers);
				}
			}

			return isAbleToSrollHorizontally;
		}
		return false;
	}

	public abstract boolean isVisible();

	protected void onLoadBackgroundEnd(final Bitmap loadedImage) {
		// The bitmap is kept so subclasses can set it as the background again when they redraw.
		this.mBackgroundBitmap = loadedImage;
		ViewCompat.setBackground(this, new BitmapDrawable(getResources(), loadedImage));
	}

	protected boolean hasHideAnimation() {
		// Only hide values 1 and 2 have a hide animation; other nonzero values still register for
		// free-space taps.
		return mPageItem.getHide().intValue() == 1 || mPageItem.getHide().intValue() == 2;
	}
}
