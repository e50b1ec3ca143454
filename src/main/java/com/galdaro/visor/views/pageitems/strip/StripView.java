/*
 * Base view for a page item of type Strip. It reports strip metric events and starts and stops MAS
 * strip tracking for the item. It also decides whether the strip claims a vertical or horizontal
 * scroll gesture, based on its bounds, its movement state and its children. Subclasses supply the
 * position-aware bounds and isMoving(). They also toggle the shared mAutoPlayDone and mRestartDone
 * flags when the strip opens or closes.
 */
package com.galdaro.visor.views.pageitems.strip;

import android.content.Context;
import android.view.MotionEvent;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.mas.VisorMASHelper;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.IssueCtx;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.metric.xml.PubCtx;
import com.galdaro.visor.metric.xml.eventdata.EventDataID;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.views.PMTouchHandler;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.xml.objects.Strip;

public abstract class StripView extends PageItemView<Strip> {

	protected static final float PERCENTAGE_ERROR = 0.8f;

	/**
	 * Created lazily on the first strip event and then reused, so its publication and issue
	 * contexts are the ones current at that first call.
	 */
	private MetricEvent mStriMetricEvent;

	/**
	 * Paired with mRestartDone to record whether the strip is open. The two start as not opened /
	 * closed, and each open or close flips both, so each transition fires only once.
	 */
	protected boolean mAutoPlayDone = false;

	protected boolean mRestartDone = true;

	protected StripView(final Context context, final Strip item, final ViewPagerPage.ParentInfo parentInfo, final IndexPath indexPath) {
		super(context, item, parentInfo, indexPath);
	}

	/**
	 * Each call replaces the event data with the item's id and sends the same event object again.
	 * Only the first call builds the event and attaches contexts.
	 */
	protected void createAndSendStripEvent() {
		if (mStriMetricEvent == null) {
			mStriMetricEvent = MetricManager.getInstance().newEvent(MetricEvent.EventType.STRIP);
			mStriMetricEvent.setPubCtx(VisorApp.getInstance().manager.getCurrentContext().getPubCtx());
			mStriMetricEvent.setIssueCtx(VisorApp.getInstance().manager.getCurrentContext().getIssueCtx());
		}

		final EventDataID eventData = new EventDataID(String.valueOf(mPageItem.getId()));
		mStriMetricEvent.setEventData(eventData);

		mStriMetricEvent.send();
	}

	/**
	 * Takes its contexts from VisorApp.getContext(), while createAndSendStripEvent reads them
	 * through the app manager's current context.
	 */
	protected void startMASStripEvent() {
		final PubCtx pubCtx = VisorApp.getContext().getPubCtx();
		final IssueCtx issueCtx = VisorApp.getContext().getIssueCtx();

		VisorMASHelper.startStrip(pubCtx, issueCtx, mPageItem);
	}

	protected void stopMASStripEvent() {
		VisorMASHelper.stopStrip(mPageItem);
	}

	/**
	 * Stops MAS tracking before the base detach runs, so tracking started by an open is ended even
	 * when the strip leaves the window without being closed by motion.
	 */
	@Override
	protected void onDetachedFromWindow() {
		stopMASStripEvent();

		super.onDetachedFromWindow();
	}

	@Override
	protected void onTapConfirmed() {
	}

	@Override
	protected void onPageLeave() {
	}

	@Override
	protected void onAutoplay() {

	}

	@Override
	protected void onRestart() {

	}

	@Override
	protected void onNetworkReEstablished() {
	}

	@Override
	protected void onNetworkDisconnected() {
	}

	/**
	 * While the strip is moving, every touch event is taken from the children, so a drag in
	 * progress is not handed to them.
	 */
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {

		return isMoving();
	}

	/**
	 * The strip claims the gesture when it is moving, or when the point lies inside its half-open
	 * bounds (right and bottom edges excluded) and its disposition is VERT. Otherwise each child
	 * is asked in turn, stopping at the first that claims it, with the point shifted into this
	 * view's space: parent (150, 80) with left 100 and top 50 becomes (50, 30). Every child must
	 * implement PMTouchHandler or the cast fails.
	 */
	@Override
	public boolean isAbleToScrollVertically(final float parentX, final float parentY, final float parentDX, final int numPointers) {
		boolean consumes = false;

		if (isMoving() || parentY >= compatGetTop() && parentY < compatGetBottom() && parentX >= compatGetLeft() && parentX < compatGetRight()) {
			consumes = mPageItem.getDisposition() == Strip.DispositionType.VERT;

			final int childCount = getChildCount();
			for (int i = 0; i < childCount && !consumes; i++) {
				final PMTouchHandler child = (PMTouchHandler) getChildAt(i);
				consumes = child.isAbleToScrollVertically(parentX - compatGetLeft(), parentY - compatGetTop(), parentDX, numPointers);
			}
		}

		return consumes;
	}

	/**
	 * Same test as isAbleToScrollVertically, with HORZ disposition and each child's horizontal
	 * check.
	 */
	@Override
	public boolean isAbleToScrollHorizontally(final float parentX, final float parentY, final float parentDX, final int numPointers) {
		boolean consumes = false;

		if (isMoving() || parentY >= compatGetTop() && parentY < compatGetBottom() && parentX >= compatGetLeft() && parentX < compatGetRight()) {
			consumes = mPageItem.getDisposition() == Strip.DispositionType.HORZ;

			final int childCount = getChildCount();
			for (int i = 0; i < childCount && !consumes; i++) {
				final PMTouchHandler child = (PMTouchHandler) getChildAt(i);
				consumes = child.isAbleToScrollHorizontally(parentX - compatGetLeft(), parentY - compatGetTop(), parentDX, numPointers);
			}
		}

		return consumes;
	}

	@Override
	public boolean canViewPagerIntercept(final float x, final float y) {
		return true;
	}

	/**
	 * Bounds in parent coordinates used by the hit tests above; implementations may include the
	 * view's current translation.
	 */
	abstract public float compatGetLeft();

	abstract public float compatGetRight();

	abstract public float compatGetTop();

	abstract public float compatGetBottom();

	public abstract boolean isMoving();

}
