/*
 * An abstract Android ViewGroup base for page items. It measures and lays out children in
 * zoom-scaled page coordinates, places a play icon by gravity, draws item icons over the children
 * and paints PDF tiles through a shared tile factory. Taps, autoplay, restart and network changes
 * are routed to subclass hooks. The constructor reads the parent info, builds the gesture
 * detector, runs initView, passes the item's children to PageItemFactory with this view as target
 * and registers as a network observer; onDetachedFromWindow unregisters it and drops the item, the
 * icons and any pending callbacks. A ResourceNotFoundException from any wrapped hook hides the
 * view.
 */
package com.galdaro.visor.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galdaro.R;
import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.broadcastreceiver.NetworkStateObservable;
import com.galdaro.visor.metric.xml.eventdata.EventDataPlay;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.pdfrender.Tile;
import com.galdaro.visor.pdfrender.TileFactory;
import com.galdaro.visor.pdfrender.threadpool.RenderTask;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.utils.SystemUtils;
import com.galdaro.visor.utils.ViewCompat;
import com.galdaro.visor.views.ViewPagerPage.IconView;
import com.galdaro.visor.views.ViewPagerPage.ParentInfo;
import com.galdaro.visor.views.pageitems.ResourceNotFoundException;
import com.galdaro.visor.views.pageitems.WebLinkView;
import com.galdaro.visor.xml.objects.PageItem;
import com.galdaro.visor.xml.objects.PageLink;
import com.galdaro.visor.xml.objects.WebLink;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * Generic view for a PageItem
 * 
 */
public abstract class PageItemView<T extends PageItem> extends ViewGroup implements Observer, PMTouchHandler {

    /**
     * Maps gestures onto the view's hooks. onDown returns onTouchDown's result, and a
     * GestureDetector ignores the rest of a gesture whose down was not consumed, so subclasses
     * that return false there get no tap.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
        public boolean onDown(MotionEvent e) {
	        return onTouchDown();
        }

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			double ownScale = mParentInfo.getOwnScale();
			
			// Converts the touch from view pixels to item units by dividing by the current zoom,
			// then by the own scale. Example: x 300 at zoom 2 and own scale 1.5 gives 100.
			int pointX = (int) ((e.getX() / mParentInfo.getCurrentZoom()) / ownScale);
			int pointY = (int) ((e.getY() / mParentInfo.getCurrentZoom()) / ownScale);
			Rect region;

			List<PageItem> listPageItem = mPageItem.getPageItemsWithoutView();
			if (!listPageItem.isEmpty()) {
				// Walks the list from last to first, so where regions overlap the later item takes
				// the tap and the loop stops at the first hit.
				for (int i = listPageItem.size() - 1; i > -1; i--) {
					PageItem pageItem = listPageItem.get(i);
					region = pageItem.intoRegion(pointX, pointY);
					if (region != null) {
						pageItem.onSingleTap(mParentInfo.getRootParent());

						return true;
					}
				}
			}
			// No view-less child was hit, so the tap goes to onTouchUp and then to the wrapped
			// onTapConfirmed.
			PageItemView.this.onTouchUp();
			PageItemView.this.onSecureTapConfirmed();
			return false;
		}
    }

    /**
     * A gravity of -1 means none. onLayout then puts the child at the padding origin with its
     * measured size.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {

		/**
		 * Gravity used by the child view within this layout.
		 */
		public int gravity = -1;

		/**
		 * {@inheritDoc}
		 */
		public LayoutParams(int width, int height) {
			super(width, height);
			this.gravity = -1;
		}

		/**
		 * Creates a new set of layout parameters with the specified width,
		 * height and gravity.
		 * 
		 * @param width
		 *        the width each child should seek for itself
		 * @param height
		 *        the height each child should seek for itself
		 * @param gravity
		 *        the gravity
		 */
		public LayoutParams(int width, int height, int gravity) {
			super(width, height);
			this.gravity = gravity;
		}

	}

    /**
     * Set as this view's tag in initView.
     */
    public static final String TAG = "PageItem";
    
    /**
     * Tile size passed to the tile factory in paintTiles.
     */
    protected static final int TILE_WIDTH = 1024;

	protected static final int TILE_HEIGHT = 1024;

	protected static final int RED = 204;

	protected static final int GREEN = 204;

	protected static final int BLUE = 204;

	protected static final int ALPHA = 190;

	/**
	 * Static, so every instance shares it. Each constructor reassigns it from
	 * IPVDualPagerActivity.getTileFactory().
	 */
	protected static TileFactory mTileFactory;
	
	/**
	 * Tiles of the most recent paintTiles call. Each call clears the old list and replaces it.
	 */
	protected Vector<Tile> mTiles;
	
	protected T mPageItem;

	protected IndexPath mIndexPath;
	
	/**
	 * True only on devices with more than one core. The constructor also clears drawPdf when the
	 * item has no PDF.
	 */
	protected boolean drawPdf = SystemUtils.getNumCores() > 1;
	
	protected boolean drawTargetPdf = SystemUtils.getNumCores() > 1;
	
	/**
	 * tilesSize and paintedTiles are read and written under the renderingCallback lock, both in
	 * the callback and in paintTiles.
	 */
	protected int tilesSize = 0;
	
	/**
	 * Set to the parent's zoom at construction, so it records the zoom the item was created at.
	 * mCurrentZoom follows the parent on size changes.
	 */
	protected float mMinZoom = 1;
	
	protected float mCurrentZoom = 1;
	
	protected int paintedTiles = 0;
	
	/**
	 * Set true by the callback once a whole batch is counted. While it is false, paintTiles counts
	 * every bitmap it draws itself as a success.
	 */
	protected boolean finishedDrawingTiles = true;
	
	/**
	 * Created by startAutoplay; restart and detach remove its pending callbacks.
	 */
	private Handler mHandler;

	/**
	 * Keeps startAutoplayChilds from starting the children twice until restartChilds resets it.
	 */
	protected boolean mIsChildAutoplayed;

	protected ImageView mPlayIconImg;

	protected GestureDetectorCompat mGestureDetector;

	protected Paint mTilePaint;

	/**
	 * Icon positions drawn in dispatchDraw, plus a bitmap cache keyed by icon name only.
	 */
	private ArrayList<IconView> mIconViews;

	private HashMap<String, Bitmap> mIconBitmaps;

	protected ParentInfo mParentInfo;

	/**
	 * Counts completed tiles and asks for a redraw when the current batch is done.
	 */
	private RenderTask.RenderTaskCallback renderingCallback = new RenderTask.RenderTaskCallback() {

		@Override
		public void onSuccess(Tile tile) {
			// Here this is the callback object itself, the same lock paintTiles takes when it
			// resets the counters.
			synchronized (this) {
		    	paintedTiles++;
				// Example: with 4 tiles, the fourth success marks the batch finished, posts a
				// redraw and zeroes the counter. While tilesSize is 0 nothing triggers.
				if (tilesSize > 0 && paintedTiles >= tilesSize) {
					selfInvalidate();
				}
			}
		}

		private void selfInvalidate() {
			finishedDrawingTiles = true;
			// postInvalidate may be called from any thread and schedules the redraw on the UI
			// thread.
			postInvalidate();
			paintedTiles = 0;
		}
		
		@Override
		public void onError(Tile tile) {}
	};
    
	
	/**
	 * ParentInfo given to child items. It forwards zoom, offsets, root page, activity and scale to
	 * this view's own parent info, but reports this view's width and height as the parent size.
	 */
	protected ParentInfo mInfoAboutMe = new ParentInfo() {

		@Override
        public float getMinZoom() {
	        return mParentInfo.getMinZoom();
        }

		@Override
        public float getMaxZoom() {
	        return mParentInfo.getMaxZoom();
        }

		@Override
        public float getCurrentZoom() {
	        return mParentInfo.getCurrentZoom();
        }

		@Override
        public int getParentWidth() {
	        return getWidth();
        }

		@Override
        public int getParentHeight() {
			return getHeight();
        }

		@Override
        public int getLeftOffset() {
			return mParentInfo.getLeftOffset();
        }

		@Override
        public int getTopOffset() {
			return mParentInfo.getTopOffset();
        }

		@Override
		public ViewPagerPage getRootParent() {
			return mParentInfo.getRootParent();
		}

		@Override
        public Activity getActivity() {
	        return mParentInfo.getActivity();
        }
		
		@Override
		public float getOwnScale() {
			return mParentInfo.getOwnScale();
		}

		@Override
		public float getPrevZoom() {
			return mParentInfo.getPrevZoom();
		}
    };
    /**
     * Posted by startAutoplay after the item's start delay.
     */
    private Runnable mAutoPlayRunnable = new Runnable() {

		@Override
		public void run() {
			onSecureAutoplay();
		}
    };

	protected PageItemView(Context context, T item, ParentInfo parentInfo, IndexPath indexPath) throws ResourceNotFoundException {
		super(context);
		mParentInfo = parentInfo;
		mPageItem = item;
		mIconViews = new ArrayList<IconView>(0);
		mIconBitmaps = new HashMap<String, Bitmap>(0);
		mTilePaint = new Paint();
		// Built before initView so the detector exists before any child is added.
		mGestureDetector = new GestureDetectorCompat(getContext(), new GestureListener());
		initView(context);
		// Children are added after initView, so the play icon, when there is one, is added before
		// them. The indexPath argument is passed on as given, before the null default below is
		// applied.
		PageItemFactory.addPageItems(this, mPageItem.getPageItemChild(), mInfoAboutMe, indexPath);
		// Paired with deleteNetworkStateObserver in onDetachedFromWindow.
		VisorApp.getInstance().registerNetworkStateObserver(this);
		mIsChildAutoplayed = false;
		
		mTileFactory = IPVDualPagerActivity.getTileFactory();
		mMinZoom = mParentInfo.getCurrentZoom();
		mCurrentZoom = mMinZoom;
		
		mIndexPath = indexPath;
		
		// The three-argument constructor passes null, which falls back to index path (0, 0).
		if (mIndexPath == null) {
			mIndexPath = IndexPath.createIndexPath(0, 0);
		}
		
		if (!mPageItem.hasPdf()) {
			drawPdf = false;
		}
	}
	
	protected PageItemView(Context context, T item, ParentInfo parentInfo) throws ResourceNotFoundException {
		this(context, item, parentInfo, null);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A size change picks up the parent's current zoom for tile painting.
		computeNewScalePdf();
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {

				int childLeft;
				int childTop;
				int width;
				int height;
				// Children with this class's params are placed by gravity inside the padded
				// bounds. Every other child's params are cast to ViewPagerPage.LayoutParams, so
				// any third params type makes that cast throw.
				if (child.getLayoutParams() instanceof PageItemView.LayoutParams) {
					final LayoutParams lp = (PageItemView.LayoutParams) child.getLayoutParams();

					width = child.getMeasuredWidth();
					height = child.getMeasuredHeight();

					final int parentLeft = getPaddingLeft();
					final int parentRight = r - l - getPaddingRight();

					final int parentTop = getPaddingTop();
					final int parentBottom = b - t - getPaddingBottom();

					childLeft = getPaddingLeft();
					childTop = getPaddingTop();

					// Example: parent 200 wide with no padding, child 50 wide, CENTER_HORIZONTAL
					// and no margins gives left = (200 - 50) / 2 = 75.
					if (lp.gravity != -1) {
						final int horizontalGravity = lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
						final int verticalGravity = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;

						switch (horizontalGravity) {
						    case Gravity.CENTER_HORIZONTAL:
							    childLeft = parentLeft + (parentRight - parentLeft - width) / 2 + lp.leftMargin - lp.rightMargin;
							    break;
						    case Gravity.RIGHT:
							    childLeft = parentRight - width - lp.rightMargin;
							    break;
						    // LEFT falls through to the default case.
						    case Gravity.LEFT:

						    default:
							    childLeft = parentLeft + lp.leftMargin;
						}

						switch (verticalGravity) {
						    case Gravity.CENTER_VERTICAL:
							    childTop = parentTop + (parentBottom - parentTop - height) / 2 + lp.topMargin - lp.bottomMargin;
							    break;
						    case Gravity.BOTTOM:
							    childTop = parentBottom - height - lp.bottomMargin;
							    break;
						    case Gravity.TOP:
						    default:
							    childTop = parentTop + lp.topMargin;
						}
						// width and height now hold the right and bottom edges that child.layout
						// expects.
						width += childLeft;
						height += childTop;
					}

                } else {
					final ViewPagerPage.LayoutParams lp = (ViewPagerPage.LayoutParams) child.getLayoutParams();

					// Page-unit params times the current zoom. Example: x 10, width 100 at zoom
					// 1.5 gives left 15 and right 165.
					childLeft = (int) (lp.x * mParentInfo.getCurrentZoom());
					childTop = (int) (lp.y * mParentInfo.getCurrentZoom());
					height = (int) (childTop + lp.height * mParentInfo.getCurrentZoom());
					width = (int) (childLeft + lp.width * mParentInfo.getCurrentZoom());
				}
				child.layout(childLeft, childTop, width, height);
			}
		}
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int count = getChildCount();

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final ViewGroup.LayoutParams lp = child.getLayoutParams();

				int childWidthMeasureSpec;
				int childHeightMeasureSpec;

				// MATCH_PARENT or 0 reuses the parent's spec, WRAP_CONTENT is unconstrained, and a
				// fixed size is scaled by zoom and made exact.
				if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT || lp.width == 0) {
					childWidthMeasureSpec = widthMeasureSpec;
				} else if (lp.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
					childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				} else {
					childWidthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (lp.width * mParentInfo.getCurrentZoom()), MeasureSpec.EXACTLY);
				}
				if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT || lp.height == 0) {
					childHeightMeasureSpec = heightMeasureSpec;
				} else if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
					childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				} else {
					childHeightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (lp.height * mParentInfo.getCurrentZoom()), MeasureSpec.EXACTLY);
				}

				// Compares the packed spec integers as plain numbers, so the parent's spec
				// replaces the child's whenever it is numerically smaller.
				if (widthMeasureSpec < childWidthMeasureSpec) {
					childWidthMeasureSpec = widthMeasureSpec;
				}
				if (heightMeasureSpec < childHeightMeasureSpec) {
					childHeightMeasureSpec = heightMeasureSpec;
				}

				child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
			}
		}
	}

	/**
	 * draw the icons
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after super.dispatchDraw, so the icons sit on top of the children.
		super.dispatchDraw(canvas);
		if (mPageItem != null) {
			List<PageItem> listPageItems = mPageItem.getPageItemsWithoutView();
			// Icons are drawn only when the item has children without views, and skipped once
			// detach has nulled mPageItem.
			if (!listPageItems.isEmpty()) {
				canvas.save();
				// The stored positions were scaled at the minimum zoom, so this scales by current
				// over min. Example: min 1 and current 2 doubles both positions and icon size.
				canvas.scale(mParentInfo.getCurrentZoom() / mParentInfo.getMinZoom(), mParentInfo.getCurrentZoom() / mParentInfo.getMinZoom());
				
				for (IconView iconPosition : mIconViews) {
					mIconMatrix.setTranslate(iconPosition.x, iconPosition.y);
					canvas.drawBitmap(iconPosition.iconBitmap, mIconMatrix, null);
				}
				canvas.restore();
			}
		}
	}

	@Override
	public void addView(View view) {
		// ViewGroup.addView throws if the view still has a parent, so it is detached from the old
		// one first.
		if (view.getParent() != null)
			((ViewGroup) view.getParent()).removeView(view);

		// Page-coordinate params are scaled by the own scale in place. Example: x 100 at scale 0.5
		// becomes 50. Each add of the same params object scales it again.
		if (view.getLayoutParams() instanceof ViewPagerPage.LayoutParams) {
			float ownScale = 1f;
			// Without parent info the scale stays 1.
			if (mParentInfo!=null) {
				ownScale = mParentInfo.getOwnScale(); 
			}
			ViewPagerPage.LayoutParams lp = (ViewPagerPage.LayoutParams) view.getLayoutParams();
			lp.x = (int) (lp.x * ownScale);
			lp.y = (int) (lp.y * ownScale);
			lp.width = (int) (lp.width * ownScale);
			lp.height = (int) (lp.height * ownScale);
			view.setLayoutParams(lp);
		}
		super.addView(view);
	}

	/**
	 * One matrix reused for every icon in dispatchDraw.
	 */
	Matrix mIconMatrix = new Matrix();

	/**
	 * Adds an icon scaled to width by height at a corner or the center of rect. The cache is keyed
	 * by name only, so a cached bitmap keeps the size of its first call.
	 */
	public void addRectWithScaleIconAndSize(final Rect rect, final int position, final int width, final int height, String iconName) {
		float rectScale;
		IconView view = new IconView();
		view.iconBitmap = mIconBitmaps.get(iconName);
		if (view.iconBitmap == null) {
			Drawable d = ResourceResolver.getDrawableByLevel(getContext(), iconName, ResourceResolver.Level.ISSUE);
			// Assumes the resolved drawable is a BitmapDrawable.
			Bitmap bmp = ((BitmapDrawable)d).getBitmap();
			view.iconBitmap = Bitmap.createScaledBitmap(bmp, width, height, false);
			mIconBitmaps.put(iconName, view.iconBitmap);
		}

		// 1: bottom left, 2: top left, 3: top right, 4: center, otherwise bottom right
		switch (position) {
			case 1:
				view.x = rect.left;
				view.y = rect.bottom - view.iconBitmap.getHeight();
				break;

			case 2:
				view.x = rect.left;
				view.y = rect.top;
				break;

			case 3:
				view.x = rect.right - view.iconBitmap.getWidth();
				view.y = rect.top;
				break;

			case 4:
				// Example: rect 0 to 100 with a 20-pixel icon gives x 40.
				view.x = rect.exactCenterX() - (view.iconBitmap.getWidth() / 2f);
				view.y = rect.exactCenterY() - (view.iconBitmap.getHeight() / 2f);
				break;

			default:
				view.x = rect.right - view.iconBitmap.getWidth();
				view.y = rect.bottom - view.iconBitmap.getHeight();
				break;
		}
		// Converts to pixels at the minimum zoom; dispatchDraw then scales by current over min.
		rectScale = mParentInfo.getOwnScale() * mParentInfo.getMinZoom();
		view.x *= rectScale;
		view.y *= rectScale;
		mIconViews.add(view);
	}
	
	/**
	 * Same as addRectWithScaleIconAndSize but keeps the bitmap's own size.
	 */
	public void addRectWithScaleAndIcon(final Rect rect, final int position, String iconName) {
		float rectScale;
		IconView view = new IconView();
		view.iconBitmap = mIconBitmaps.get(iconName);
		if (view.iconBitmap == null) {
			Drawable d = ResourceResolver.getDrawableByLevel(getContext(), iconName, ResourceResolver.Level.ISSUE);
			view.iconBitmap = ((BitmapDrawable)d).getBitmap();
			mIconBitmaps.put(iconName, view.iconBitmap);
		}

		// 1: bottom left, 2: top left, 3: top right, 4: center, otherwise bottom right
		switch (position) {
			case 1:
				view.x = rect.left;
				view.y = rect.bottom - view.iconBitmap.getHeight();
				break;

			case 2:
				view.x = rect.left;
				view.y = rect.top;
				break;

			case 3:
				view.x = rect.right - view.iconBitmap.getWidth();
				view.y = rect.top;
				break;

			case 4:
				view.x = rect.exactCenterX() - (view.iconBitmap.getWidth() / 2f);
				view.y = rect.exactCenterY() - (view.iconBitmap.getHeight() / 2f);
				break;

			default:
				view.x = rect.right - view.iconBitmap.getWidth();
				view.y = rect.bottom - view.iconBitmap.getHeight();
				break;
		}
		rectScale = mParentInfo.getOwnScale() * mParentInfo.getMinZoom();
		view.x *= rectScale;
		view.y *= rectScale;
		mIconViews.add(view);
	}

	protected void initView(Context context) throws ResourceNotFoundException {
		setTag(PageItemView.TAG);

		// Item size and position are in page units; addView and onLayout scale them later.
		setLayoutParams(new ViewPagerPage.LayoutParams(mPageItem.getWidth(), mPageItem.getHeight(), mPageItem.getCoordinateX(), mPageItem.getCoordinateY()));

		if (mPageItem.getShowIcon()) {
			int iconSize = (int) context.getResources().getDimension(R.dimen.page_item_ic_size);
			initIconPlay(iconSize, iconSize);
		}
	}

	/**
	 * Maps iconpos to gravity with the same 1 to 4 meanings as the icon methods; 0 and any other
	 * value give bottom right.
	 */
	protected void initIconPlay(int sizeX, int sizeY) {
		mPlayIconImg = new ImageView(getContext());
		LayoutParams params = new PageItemView.LayoutParams(sizeX, sizeY);
		switch (mPageItem.getIconpos()) {
			case 1:
				params.gravity = Gravity.BOTTOM | Gravity.LEFT;
				break;
			case 2:
				params.gravity = Gravity.TOP | Gravity.LEFT;
				break;
			case 3:
				params.gravity = Gravity.TOP | Gravity.RIGHT;
				break;
			case 4:
				params.gravity = Gravity.CENTER;
				break;
			case 0:
			default:
				params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				break;
		}
		mPlayIconImg.setLayoutParams(params);
		mPlayIconImg.setEnabled(false);

		Drawable icDrawable = loadIconOfItem();
		ViewCompat.setBackground(mPlayIconImg, icDrawable);
		// Goes through the overridden addView, which leaves PageItemView.LayoutParams unscaled.
		addView(mPlayIconImg);
	}

	protected Drawable loadIconOfItem() {
		return ResourceResolver.getDrawableByLevel(getContext(), mPageItem.getIconName(), ResourceResolver.Level.ISSUE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean resVal = false;
		boolean isActionUp = event.getAction() == MotionEvent.ACTION_UP;
		resVal = mGestureDetector.onTouchEvent(event);
		// When the detector did not consume an ACTION_UP, onTouchUp decides whether it is
		// consumed.
		if (!resVal && isActionUp) {
			resVal = onTouchUp();
		}
		return resVal;
	}

	/**
	 * To fire, this function must be override and return true;
	 * 
	 * @return boolean : return true if the touch event is consumed, else false
	 */
	protected boolean onTouchDown() {
		return true;
	}

	/**
	 * To fire, this function must be override and return true;
	 * 
	 * @return boolean : return true if the touch event is consumed, else false
	 */
	protected boolean onTouchUp() {
		return true;
	}

	/**
	 * To fire override onTapConfirmed and return true in onDown()
	 */
	protected abstract void onTapConfirmed() throws ResourceNotFoundException;

	/**
	 * Each onSecure wrapper runs its hook and hides the view on ResourceNotFoundException.
	 */
	private void onSecureTapConfirmed() {
		try {
			onTapConfirmed();
		} catch (ResourceNotFoundException e) {
			handleException(e);
		}
	}

	/**
	 * This is a special method, when autoplay is called at startAutoplay call this method will be call inside a Handler post.
	 */
	protected abstract void onAutoplay() throws ResourceNotFoundException;

	private void onSecureAutoplay() {
		try {
			onAutoplay();
		} catch (ResourceNotFoundException e) {
			handleException(e);
		}
	}

	/**
	 * this is a special method that when restart is called first PageItemView call to restart for back dispatching the restart event
	 */
	protected abstract void onRestart() throws ResourceNotFoundException;

	private void onSecureRestart() {
		try {
			onRestart();
		} catch (ResourceNotFoundException e) {
			handleException(e);
		}
	}

	/**
	 * Called when the network connection is re-established
	 */
	protected abstract void onNetworkReEstablished() throws ResourceNotFoundException;

	private void onSecureNetworkReEstablished() {
		try {
			onNetworkReEstablished();
		} catch (ResourceNotFoundException e) {
			handleException(e);
		}
	}
	
	/**
	 * Call this method when a element leaves its parent page <br/>
	 * This is a proper place to cleanup any ongoing operations
	 */
	protected abstract void onPageLeave();

	/**
	 * Called when the network connection is lost
	 */
	protected abstract void onNetworkDisconnected() throws ResourceNotFoundException;

	private void onSecureNetworkDisconnected() {
		try {
			onNetworkDisconnected();
		} catch (ResourceNotFoundException e) {
			handleException(e);
		}
	}

	/**
	 * when you catch a resource exception call, this method to handler the behavior of this widget for example: hide the widget -- setVisibility(View.GONE)
	 * keep in mind only applicable for the current ViewGroup
	 * 
	 * @param exception
	 */
	private void handleException(ResourceNotFoundException exception) {
		setVisibility(View.GONE);
	}

	/**
	 * Call this method for start the autoplay in the childs and parent with his childs in that order, only applicable to View Group Items
	 */
	public void startAutoplay() {
		// A nonzero autoplay posts the runnable after getStartafter milliseconds on a new Handler
		// bound to the calling thread's looper.
		if (mPageItem.getAutoplay() != 0) {
			mHandler = new Handler();
			mHandler.postDelayed(mAutoPlayRunnable, mPageItem.getStartafter());
		}
		// Children are started even when this item does not autoplay.
		startAutoplayChilds();
	}

	/**
	 * in that order start the autoplay of childs views
	 */
	protected void startAutoplayChilds() {
		if (!mIsChildAutoplayed) {
			final int childCount = getChildCount();
			for (int x = 0; x < childCount; x++) {
				View child = getChildAt(x);
				if (child instanceof PageItemView) {
					((PageItemView<?>) child).startAutoplay();
				}
			}
			mIsChildAutoplayed = true;
		}
	}

	/**
	 * Cancels this view's pending autoplay, restarts the children first, then runs this view's own
	 * onRestart.
	 */
	public void restart() {
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);

		restartChilds();
		onSecureRestart();
	}

	protected void restartChilds() {

		final int childCount = getChildCount();
		for (int x = 0; x < childCount; x++) {
			View child = getChildAt(x);
			if (child instanceof PageItemView) {
				((PageItemView<?>) child).restart();
			}
		}
		// Cleared so the next startAutoplay starts the children again.
		mIsChildAutoplayed = false;

	}

	public boolean canViewPagerIntercept(float x, float y) {
		// Returns true for every point.
		return true;
	}

	protected void startPlaySound(String soundPath, boolean controls, boolean loop, EventDataPlay evtDataPlay) {
		IPVDualPagerActivity.getInstance().playSound(soundPath, controls, loop, evtDataPlay, mPageItem);
	}

	protected void stopPlaybak() {
		IPVDualPagerActivity.getInstance().stopPlaybak();
	}

	private void handleNetworkStateChanged(NetworkInfo ni) {
		// A null NetworkInfo counts as disconnected.
		if (ni != null && ni.isConnected()) {
			onSecureNetworkReEstablished();
		} else {
			onSecureNetworkDisconnected();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// After this, mPageItem and the icon fields are null.
		VisorApp.getInstance().deleteNetworkStateObserver(this);
		mPageItem = null;
		mIconViews = null;
		mIconBitmaps.clear();
		mIconBitmaps = null;
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		ViewCompat.unbindDrawable(getBackground());
		super.onDetachedFromWindow();
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only NetworkStateObservable notifications are handled, and their data is cast to
		// NetworkInfo.
		if (observable instanceof NetworkStateObservable) {
			handleNetworkStateChanged((NetworkInfo) data);
		}
	}
	
	protected void computeNewScalePdf() {
		mCurrentZoom = mParentInfo.getCurrentZoom();
	}
	
    private float round(float d, int decimalPlace) {
        // Rounds half up to decimalPlace digits. Example: 1.235f with 2 places gives 1.24.
        return BigDecimal.valueOf(d).setScale(decimalPlace, BigDecimal.ROUND_HALF_UP).floatValue();
    }
    
    protected void paintTiles(Canvas canvas, float width, float height, int id) {
		canvas.drawARGB(0, 255, 255, 255);
		if (mTiles != null) {
			mTiles.clear();
		}
		// Builds a new tile batch for the item, page id and size, with the fixed tile size and the
		// min and current zoom.
		mTiles = mTileFactory.getTilesWItemCopy(mPageItem, id, width, height, TILE_WIDTH, TILE_HEIGHT, mMinZoom, mCurrentZoom);
		
		// Resets the counters under the lock the callback uses, so a new batch starts its count
		// from zero.
		synchronized (renderingCallback) {
			tilesSize = mTiles.size();
			paintedTiles = 0;
		}
		Matrix mTileMatrix = new Matrix();
		
		mTilePaint.setAntiAlias(true);
		mTilePaint.setFilterBitmap(true);
		mTilePaint.setDither(true);
		
		for (Tile tile : mTiles) {
			// A tile without a bitmap is skipped here; the same callback is handed to the factory
			// along with the tile.
			Bitmap btmp = mTileFactory.getBitmapBuffer(tile, mIndexPath, renderingCallback, mPageItem.isTransparent(), false);
			if (btmp != null) {
				mTileMatrix.reset();
				mTileMatrix.preTranslate(tile.getTileX(), tile.getTileY());
				canvas.drawBitmap(btmp, mTileMatrix, mTilePaint);
				// Each buffer is released right after it is drawn.
				mTileFactory.releaseBitmapBuffer(tile);
				if (!finishedDrawingTiles) {
					renderingCallback.onSuccess(tile);
				}
			}
		}
    }
    
    public void notifyScrollPosition(float bitmapX, float bitmapY) {
		// Example: coordinate 100, own scale 0.5 and bitmapX 40 give 50 + 20, so x is 70.
		float coorX = mPageItem.getCoordinateX() * mParentInfo.getOwnScale();
		float coorY = mPageItem.getCoordinateY() * mParentInfo.getOwnScale();
		int offsetX = (int) (bitmapX * mParentInfo.getOwnScale());
		int offsetY = (int) (bitmapY * mParentInfo.getOwnScale());
		ViewPagerPage.LayoutParams params = (ViewPagerPage.LayoutParams) getLayoutParams();
		params.x = (int) (offsetX + coorX);
		params.y = (int) (offsetY + coorY);
		setLayoutParams(params);
		requestLayout();
    }
    
	/**
	 * onDraw method for Composite PageItems.
	 * */
    @Override
    protected void onDraw(Canvas canvas) {
			// WebLink children get their views invalidated. PageLink regions are drawn in
			// translucent yellow only when the root page has overlays turned on.
			for (PageItem item : mPageItem.getPageItemChild()) {
				if (item instanceof WebLink) {
					WebLink webLink = (WebLink) item;
					WebLinkView itemView = (WebLinkView) webLink.getItemView(getContext(), mParentInfo, mIndexPath);
					itemView.invalidate();
					continue;
				} else if (item instanceof PageLink) {
					boolean paintOverlays = mParentInfo.getRootParent().getPaintOverlays();
                    if (paintOverlays) {
                        Paint paint = new Paint();
                        paint.setColor(Color.parseColor("#55FFFF00"));
                        Rect region = new Rect();
                        region.set(item.getRegion());
                        // Regions are in root page units. Example: a page 1000 wide shown in a
                        // parent 500 wide uses scale 0.5.
                        scale(region, mParentInfo.getParentWidth() / (float) mParentInfo.getRootParent().getPage().getWidth());
                        canvas.drawRect(region, paint);
					}

				}
			}

            super.onDraw(canvas);
    }

	/**
	 * Scales Rect.
	 * 
	 * @param rect
	 * @param scale
	 */
	public static void scale(Rect rect, float scale) {
		// A scale of 1 leaves the rect unchanged. Adding 0.5 before truncating rounds non-negative
		// edges to the nearest pixel: left 3 at 0.5 becomes 2.
		if (scale != 1.0f) {
			rect.left = (int) (rect.left * scale + 0.5f);
			rect.top = (int) (rect.top * scale + 0.5f);
			rect.right = (int) (rect.right * scale + 0.5f);
			rect.bottom = (int) (rect.bottom * scale + 0.5f);
		}
	}
}
