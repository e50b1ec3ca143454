package com.galdaro.visor.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.utils.ViewCompat;
import com.galdaro.visor.views.observers.PDFPageObserver;
import com.galdaro.visor.views.pdfview.IPVPDFZoomableView;
import com.galdaro.visor.xml.objects.ArtLink;
import com.galdaro.visor.xml.objects.Page;
import com.galdaro.visor.xml.objects.PageItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Lint expects a (Context, AttributeSet) constructor for views; this class has only the
 * four-argument one, so it cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class ViewPagerPage extends IPVPDFZoomableView
{
	/**
	 * The tag carries the superclass's simple name, not ViewPagerPage's.
	 */
	protected static final String LOG_TAG = IPVPDFZoomableView.class.getSimpleName();
	private PageObserver mObserver = new PageObserver();
	
	private Page mPage;

	Matrix mIconsMatrix = new Matrix();
	Paint			mPaint = new Paint();
	private ArrayList<IconView> mIconViews = new ArrayList<IconView>(0);
	private HashMap<String, Bitmap> mIconBitmaps = new HashMap<String, Bitmap>(0);

	private int mId;

	/**
	 * Information about this page that is handed to its page items
	 */
	private ParentInfo mInfoAboutMe = new ParentInfo()
	{
		@Override
		public float getMinZoom()
		{
			return getZoomMin();
		}

		@Override
		public float getMaxZoom()
		{
			return getZoomMax();
		}

		@Override
		public float getCurrentZoom()
		{
			return getZoom();
		}

		/**
		 * Previously described
		 * @return float Previous zoom. useful to determine the direction of the zoom {decreasing / increasing}
		 */
		@Override
		public float getPrevZoom()
		{
			return getLastZoom();
		}

		/**
		 * @return int Width in pixels of the parent View associated
		 */
		@Override
		public int getParentWidth()
		{
			return getWidth();
		}

		/**
		 * @return int Height in pixels of the parent View associated
		 */
		@Override
		public int getParentHeight()
		{
			return getHeight();
		}

		/**
		 * @return int Offset respecting the top of parent view
		 */
		@Override
		public int getTopOffset()
		{
			return mTopOffset;
		}

		/**
		 * @return int Offset respecting the left of parent view
		 */
		@Override
		public int getLeftOffset()
		{
			return mLeftOffset;
		}

		@Override
		public ViewPagerPage getRootParent()
		{
			return ViewPagerPage.this;
		}

		/**
		 * @return Activity Parent activity associated with the view
		 */
		@Override
		public Activity getActivity()
		{
			// Comes from the activity's static instance, not from the Context passed to the
			// constructor.
			return IPVDualPagerActivity.getInstance();
		}

		/**
		 * @return float Ipad scale of the page
		 */
		@Override
		public float getOwnScale()
        {
            return getIpadScale(mPage.getWidth());
        }

    };

	public ViewPagerPage(Context activity, Page page, IndexPath indexPath, boolean fourThirds)
	{
        super(activity, IPVDualPagerActivity.getTileFactory(), indexPath, fourThirds);

		mFourThirds = fourThirds;

		// Intanciate tap detectors
		mTapDetector = new GestureDetector(activity, mTapGestureListener);

		// Starting needed values
		mPage = page;
		setZoomingAllowed(page.getZoomable());

		// Set default background color if there's no image when page starts loading
		setBackgroundColor(Color.parseColor(mPage.getBckcolor()));

		// Get the path or url to the pdf, and store it to be used later
		String path = VisorApp.getInstance().manager.getCurrentContext().getFullPathOutputFolder() + mPage.getPdf();

		// The id comes from the PDF path's hash, so two pages built from the same path get the
		// same id.
		this.mId = path.hashCode();
		
		this.setId(this.mId);

		loadPDFPage(path);

		// Get the path or url to the bckgnd image, and store it to be used later
		path = VisorApp.getInstance().manager.getCurrentContext().getFullPathOutputFolder() + mPage.getThmb();

		// Sets any scale that the view needs
		// Called here, even before load any image, cause it is what's doing to scale & grow the view area
		computeScale();
		
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		// Load the background, whatever is setted visible or not
		loadBackground(path);

		// Prepare list of actions to be performed when a view was tapped
		mOnTouchedFreeSpaceListeners = new Vector<>(0, 1);

		// Add all the pageItems of this page to the view. These items need to be added after the screen scale is calculated due to the initial scales
		PageItemFactory.addPageItems(this, mPage.getPageItems(), mInfoAboutMe, indexPath);

	}

	/**
	 * Defines the fit mode of the view.
	 * Fit Modes are Manipulated always and dragging wont get the view out of these limits, wich makes the view snap back always to the size
	 */
	public void computeScale()
	{
		final int width = DeviceUtils.getScreenWidth();
		final int height = DeviceUtils.getScreenHeight();
		// The fixed 4:3 setting overrides the page's own fit value. A square screen is not "height
		// < width", so it fits width.
		if (mFourThirds && AppConfig.getInstance().isFixedRatio43())
		{
			if (height < width)
			{// landscape: fit height
				setPageFitMode(PageFitMode.FIT_HEIGHT);
			}
			else
			{// portrait: fit width
				setPageFitMode(PageFitMode.FIT_WIDTH);
			}
		}
		else
		{

			String fitMode = mPage.getFit();
			// Matching is exact and case-sensitive. Any other value, including an empty one, gives
			// FIT_NONE. getFit() must not return null here.
			if (fitMode.compareTo("v") == 0)
			{
				// FitIn
				setPageFitMode(PageFitMode.FIT_HEIGHT);
			}
			else if (fitMode.compareTo("h") == 0)
			{
				// FitWidth
				setPageFitMode(PageFitMode.FIT_WIDTH);
			}
			else
			{
				// not fixed, other size configuration
				setPageFitMode(PageFitMode.FIT_NONE);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	public Page getPage()
	{
		return mPage;
	}
	
	public Activity getParentActivity()
	{
		return mInfoAboutMe.getActivity();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		boolean landscapeScreen = false;
		// Compares the page width with the height share of one page. For example, width 1024,
		// height 1536 and 2 pages per page gives 1024 > 768, so it is treated as landscape.
		if (mPage.getWidth() > mPage.getHeight() / mPage.getPagNumPerPage())
			landscapeScreen = true;
		
	    final float screenWidth=getMeasuredWidth();
	    final float screenHeight=getMeasuredHeight();
	    
	    if(mFourThirds && AppConfig.getInstance().isFixedRatio43()){

		    // Each branch fits a 4:3 (or 3:4) box inside the measured size. For example, 1280x800
		    // gives 1066x800 for a landscape page and 600x800 for a portrait one. 800x1280 gives
		    // 800x600 or 800x1066. 1000x900 gives 1000x750 or 675x900.
		    if((screenWidth/screenHeight)>=4f/3f){
		    	if(landscapeScreen){
		    		setMeasuredDimension( (int) (4f*screenHeight/3f) , (int) screenHeight);
		    	}else {
		    		setMeasuredDimension( (int) (3f*screenHeight/4f) ,(int)  screenHeight);
		    	}
		    	
		    }else{
		    	if((screenHeight/screenWidth)>=4f/3f){
		    		if(landscapeScreen){
		    			setMeasuredDimension((int) screenWidth, (int) (3f*screenWidth/4f));
		    		}else {
		    			setMeasuredDimension((int) screenWidth, (int) (4f*screenWidth/3f));
		    		}
		    	}else{
		    		if(landscapeScreen){
		    			setMeasuredDimension((int) screenWidth, (int) (3f*screenWidth/4f));
		    		}else {
		    			setMeasuredDimension((int) (3f*screenHeight/4f) ,(int)  screenHeight);
		    		}
		    	}
		    }
	    }
		// Get the count of the children to measure them one by one
		final int count = getChildCount();

		for (int a = 0; a < count; a++)
		{
			// Get the current child to apply the zoom function into it
			final View child = getChildAt(a);

			// Do not manage the view if its visibility is 'gone';
			if (child.getVisibility() != GONE)
			{
				// Cast into the obj needed to make calculations
				final ViewPagerPage.LayoutParams lp = (ViewPagerPage.LayoutParams) child.getLayoutParams();

				// Final size calculus to apply the measures to the view
				final int childw = View.MeasureSpec.makeMeasureSpec((int) (lp.width * getZoom()), View.MeasureSpec.EXACTLY);
				final int childh = View.MeasureSpec.makeMeasureSpec((int) (lp.height * getZoom()), View.MeasureSpec.EXACTLY);

				// Apply the measure
				child.measure(childw, childh);

			}
		}
	}

	/*
	for views with PDFZoom, GestureDetector sends notifications when double tap or simple tap are recognized
	 */
	private GestureDetector mTapDetector;
	private GestureDetector.SimpleOnGestureListener mTapGestureListener = new GestureDetector.SimpleOnGestureListener()
	{

        @Override
        public boolean onDown(MotionEvent e)
        {
            // Returning true from onDown is what lets the detector go on to report single taps,
            // double taps and long presses.
            return true;
        }

        @Override
		public boolean onDoubleTap(MotionEvent e)
		{
			float ownScale = getIpadScale(mPage.getWidth());
			// Exact float comparison: any zoom other than exactly ZOOM_MIN, however close, zooms
			// out instead of looking for a link.
			if (getZoom() != ZOOM_MIN) {
				// Do a zoom out to original scale
				// Do the transition in a soft movement
				float pivotX = e.getX();
				float pivotY = e.getY();
				zoomToSmoothly(ZOOM_MIN, pivotX, pivotY, 450f);
			}
			else {

				// Converts the tap from view pixels to unscaled page units: remove the offset,
				// then divide by zoom and page scale. For example, x=500, leftOffset=100, zoom=2,
				// ownScale=0.5 gives (500-100)/2/0.5 = 400.
				final int x = (int) ((e.getX() - mLeftOffset) / getZoom() / ownScale);
				final int y = (int) ((e.getY() - mTopOffset) / getZoom() / ownScale);

				List<PageItem> listArtLink = mPage.getPageItemForType(ArtLink.class);

				if (listArtLink != null) {
					// Track of the smallest rect found among the artlinks
					Rect focusedRect = null;
					// Starts at the largest int so the first hit rect always wins. Keeping the
					// smallest area picks the innermost link when links are nested.
					int focusedRectArea = Integer.MAX_VALUE;

					for (PageItem pageItem : listArtLink) {

						ArtLink artLink = (ArtLink)pageItem;

						// Check if the click can be consumed
						Rect rect = artLink.intoSmallestRegion(x, y);

						if (rect != null) {
							int rectArea = rect.width() * rect.height();
							// Strict less-than means that, on equal areas, the link listed first
							// is kept.
							if (rectArea < focusedRectArea) {
								focusedRectArea = rectArea;
								focusedRect = rect;
							}
						}
					}

					// If there's any rect to focus, we are done, otherwise, we need to zoom the screen taped
					if(focusedRect != null)
					{
						// Make a copy of the rect so the region of the artlink is not modified
						Rect focusedRectZoomed = new Rect(focusedRect);

						// Make the final coordinates of the rect fit with the current zoom
						focusedRectZoomed.left *= (getZoom() * ownScale);
						// Compound *= on an int field multiplies as float and truncates the result
						// back to int.
						focusedRectZoomed.right *= (getZoom() * ownScale);
						focusedRectZoomed.top *= (getZoom() * ownScale);
						focusedRectZoomed.bottom *= (getZoom() * ownScale);

						zoomToRect(focusedRectZoomed, 300f);
						return true;
					}
				}

				// Do a zoom in centered on the tapped point
				zoomToPoint(new Point((int) e.getX(), (int) e.getY()), 300f);
			}

			return true;
		}

		/**
		 * Simple tap
		 * Lets the tapped PageItem handle the tap, or notifies the free space listeners when no item is hit
		 * Return true to consume the touch event
		 * @param e MotionEvent object with the information about the tap performed
		 * @return True to consume the touch event, false for nothing
		 */
		@Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            double ownScale = getIpadScale(mPage.getWidth());
            final int x = (int) ((e.getX() - mLeftOffset) / getZoom() / ownScale);
            final int y = (int) ((e.getY() - mTopOffset) / getZoom() / ownScale);

            List<PageItem> listPageItem = mPage.getPageItemsWithoutView();

            PageItem pageItemAbleToConsume = canSomePageItemConsume(listPageItem, x, y);
            if (pageItemAbleToConsume != null)
            {
                pageItemAbleToConsume.onSingleTap(ViewPagerPage.this);
            }
            else
            {
                // Listeners run in the order they were added. Adding or removing a listener from
                // inside onTouchedFreeSpace during this loop throws
                // ConcurrentModificationException.
                for (OnTouchedFreeSpaceListener onTouchListener : mOnTouchedFreeSpaceListeners)
                {
                    onTouchListener.onTouchedFreeSpace();
                }
            }

            return true;
        }

        /**
         * This gesture is called when tap is long pressed
         * It sets the long press and paint overlays flags and redraws the page
         * They are unsetted when the touch ends or is cancelled
         *
         * @param e MotionEvent object with the information about the tap performed
         */
        @Override
		public void onLongPress(MotionEvent e)
		{	
			// Both flags stay set until the next ACTION_UP or ACTION_CANCEL reaches onTouchEvent.
			mIsLongPress = true;
			mIsPaintOverlays = true;
        	invalidate();
		}
		/**
		 * From any point retrieved from the Motion, it checks in the list given to find a PageItem whose region contains it
		 * @param x Tapped x point related to the pdf placement
		 * @param y Tapped y point related to the pdf placement
		 * @return PageItem you hit, null otherwise
		 */
		private PageItem canSomePageItemConsume(List<PageItem> list, int x, int y)
		{

			// An empty list, or no region containing the point, returns null, so the free-space
			// listeners fire.
			if (!(list.isEmpty()))
			{
				// Browse the list in reverse order, so the page items that are on top of the others will be detected first
                for (int a = list.size() - 1; a > -1; a--)
				{
					PageItem pageItem = list.get(a);

                    Rect rect = pageItem.intoRegion(x, y);

					if(rect != null)
					{
						return pageItem;
					}

				}
			}

			return null;

		}

	};

    /**
     * Ends the long press state when the touch ends or is cancelled, and passes the event to the tap detector and then to the zoomable view
     *
     * @param ev MotionEvent to get the information about the touch action
     * @return True if the event has been consumed, false otherwise
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
        {
            // Overlays are cleared only if a long press was active. The long-press flag is reset
            // on every UP or CANCEL.
            if (mIsLongPress)
            {
                mIsPaintOverlays = false;
                invalidate();
            }
            mIsLongPress = false;
        }

        // When the tap detector reports an event handled, the zoomable view's own handling is
        // skipped, because || short-circuits.
        return mTapDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
    }

	/**
	 * Removes the view from its current parent, scales its layout params with the page scale and adds it to this page
	 * @param view View to be added
	 */
	public void addViewWithScale(View view)
	{
		// addView throws IllegalStateException if the child still has a parent, so it is detached
		// first.
		if (view.getParent() != null)
		{
			((ViewGroup) view.getParent()).removeView(view);
		}

		float ownScale = getIpadScale(mPage.getWidth());
		ViewPagerPage.LayoutParams lp = (ViewPagerPage.LayoutParams) view.getLayoutParams();
		// This scales the view's own LayoutParams object in place, so calling it twice on the same
		// view scales it twice. For example, x=200 with ownScale 0.75 becomes 150.
		lp.x = (int) (lp.x * ownScale);
		lp.y = (int) (lp.y * ownScale);
		lp.width = (int) (lp.width * ownScale);
		lp.height = (int) (lp.height * ownScale);
		view.setLayoutParams(lp);

		addView(view);
	}

	/**
	 * Adds an icon, scaled to the given size, placed on the rect at the given position
	 * @param rect Rect where the icon is placed
	 * @param position 1 bottom-left, 2 top-left, 3 top-right, 4 center, any other bottom-right
	 * @param width Width of the icon
	 * @param height Height of the icon
	 * @param iconName Name of the icon resource
	 */
	public void addRectWithScaleIconAndSize(Rect rect, int position, int width, int height, String iconName)
	{
		IconView view = new IconView();

		// Reuse the bitmap if it has already been loaded at this size
		String cacheKey = iconName + ":" + width + "x" + height;
		view.iconBitmap = mIconBitmaps.get(cacheKey);
		if (view.iconBitmap == null)
		{
			Drawable drawable = ResourceResolver.getDrawableByLevel(getContext(), iconName, ResourceResolver.Level.ISSUE);
			// The resource must resolve to a BitmapDrawable, or this cast throws.
			view.iconBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), width, height, false);
			mIconBitmaps.put(cacheKey, view.iconBitmap);
		}

		switch (position)
		{
			case 1:
				view.x = rect.left;
				view.y = rect.bottom - height;
				break;
			case 2:
				view.x = rect.left;
				view.y = rect.top;
				break;
			case 3:
				view.x = rect.right - width;
				view.y = rect.top;
				break;
			case 4:
				// Float division, so an odd width centres on a half pixel.
				view.x = rect.exactCenterX() - width / 2.0F;
				view.y = rect.exactCenterY() - height / 2.0F;
				break;
			default:
				view.x = rect.right - width;
				view.y = rect.bottom - height;
				break;
		}

		// Icon positions are stored at ZOOM_MIN in pixels; dispatchDrawWithZooming scales them by
		// zoom/ZOOM_MIN. For example, rect.left=100, ownScale=0.5 and ZOOM_MIN=1 stores 50, which
		// is drawn at 100 (plus offset) when zoom is 2.
		float rectScale = getIpadScale(mPage.getWidth()) * ZOOM_MIN;
		view.x *= rectScale;
		view.y *= rectScale;

		mIconViews.add(view);
	}

	/**
	 * Adds an icon, with its own size, placed on the rect at the given position
	 * @param rect Rect where the icon is placed
	 * @param position 1 bottom-left, 2 top-left, 3 top-right, 4 center, any other bottom-right
	 * @param iconName Name of the icon resource
	 */
	public void addRectWithScaleAndIcon(Rect rect, int position, String iconName)
	{
		IconView view = new IconView();

		// Reuse the bitmap if it has already been loaded
		view.iconBitmap = mIconBitmaps.get(iconName);
		if (view.iconBitmap == null)
		{
			Drawable drawable = ResourceResolver.getDrawableByLevel(getContext(), iconName, ResourceResolver.Level.ISSUE);
			view.iconBitmap = ((BitmapDrawable) drawable).getBitmap();
			mIconBitmaps.put(iconName, view.iconBitmap);
		}

		switch (position)
		{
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
				view.x = rect.exactCenterX() - view.iconBitmap.getWidth() / 2.0F;
				view.y = rect.exactCenterY() - view.iconBitmap.getHeight() / 2.0F;
				break;
			default:
				view.x = rect.right - view.iconBitmap.getWidth();
				view.y = rect.bottom - view.iconBitmap.getHeight();
				break;
		}

		float rectScale = getIpadScale(mPage.getWidth()) * ZOOM_MIN;
		view.x *= rectScale;
		view.y *= rectScale;

		mIconViews.add(view);
	}

	public void addTouchedFreeSpaceListener(OnTouchedFreeSpaceListener onTouchedListener)
	{
		mOnTouchedFreeSpaceListeners.add(onTouchedListener);
	}

	public void removeTouchedFreeSpaceListener(OnTouchedFreeSpaceListener onTouchedListener)
	{
		mOnTouchedFreeSpaceListeners.remove(onTouchedListener);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			final View child = getChildAt(i);

			// Do not manage the view if its visibility is 'gone';
			if (child.getVisibility() != GONE)
			{
				final ViewPagerPage.LayoutParams lp = (ViewPagerPage.LayoutParams) child.getLayoutParams();

				// Place the child according to the zoom and the offsets of the page
				final int childLeft = (int) (lp.x * getZoom() + getLeftOffset()) + lp.leftMargin;
				final int childTop = (int) (lp.y * getZoom() + getTopOffset()) + lp.topMargin;

				// The right and bottom edges add the zoomed size to the already offset left and
				// top, so margins shift the child but do not shrink it.
				child.layout(childLeft, childTop, (int) (childLeft + lp.width * getZoom()),
						(int) (childTop + lp.height * getZoom()));
			}
		}
	}

	/**
	 * Interface to perform the onTouchedFreeSpace action on others elements
	 */
	public interface OnTouchedFreeSpaceListener
	{
		/**
		 * Action to be performed when the free space in this view is touched
		 */
		void onTouchedFreeSpace();
	}

	private Vector<OnTouchedFreeSpaceListener> mOnTouchedFreeSpaceListeners;

	/**
	 * Wrapped class to have a specific situation between some View and the parent using it
	 */
	public static class LayoutParams extends FrameLayout.LayoutParams
	{
		/**
		 * Placement into x axis into the box of screen coordinates
		 */
		public int x;
		/**
		 * Placement into y axis into the box of screen coordinates
		 */
		public int y;

		/**
		 * Sets the LayoutParams of this object parent
		 * @param width The Width the view has on the screen
		 * @param height The Height the view has on the screen
		 * @param x The Placement into x axis into the box of screen coordinates
		 * @param y The placement into y axis into the box of screen coordinates
		 */
		public LayoutParams(int width, int height, int x, int y) {
			super(width, height);
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * x and y are pixels at ZOOM_MIN relative to the page origin, already multiplied by the page
	 * scale.
	 */
	public static class IconView
	{
		Bitmap iconBitmap;
		float y;
		float x;
	}

    /**
     * Information that the page exposes to the views placed on it
     */
	public interface ParentInfo
	{

        /**
		 * @return float Minimum zoom available
         */
        float getMinZoom();

        /**
		 * @return float Maximum zoom available
         */
        float getMaxZoom();

        /**
         * @return float Current zoom of the view
         */
        float getCurrentZoom();

        /**
         * @return float Former zoom
         */
        float getPrevZoom();

		/**
		 * @return int Width in pixels of the parent View associated
		 */
		int getParentWidth();

		/**
		 * @return int Height in pixels of the parent View associated
		 */
        int getParentHeight();

        /**
         * @return int Top offset of the view related to the {0,0} coordinates
         */
        @Deprecated
        int getTopOffset();

        /**
         * @return int Left offset of the view related to the {0,0} coordinates
         */
        int getLeftOffset();

        /**
         * @return ViewPagerPage The page these views belong to
         */
        ViewPagerPage getRootParent();

        /**
		 * @return Activity Parent activity associated with the view
         */
        Activity getActivity();

        /**
         * @return float Scale needed to keep the fit of the page according ipad measures
         */
        float getOwnScale();

    }

	/**
	 * The page is invalidated before its items start autoplay, so the redraw is requested first.
	 */
	private class PageObserver extends PDFPageObserver
	{
		   @Override
		    public void onAutoplay()
		    {
		        // Repintamos la página
		        ViewPagerPage.this.invalidate();
		        // Arrancamos la reproducción automática de los elementos
		        ViewPagerPage.this.startAutoplay();
		    }
		
		@Override
		public void onRestart() 
		{
			ViewPagerPage.this.restart();
		}
		
	}

	public boolean getPaintOverlays()
    {
        return mIsPaintOverlays;
    }

    @Override
    protected void dispatchDrawWithZooming(Canvas canvas)
    {
        List<PageItem> listPageItems = mPage.getPageItemsWithoutView();
        // Icons are drawn only when the page has items without a view. If it has none, mIconViews
        // is not drawn at all.
        if (!listPageItems.isEmpty())
        {
            // The save here is paired with the restore below, so the translate and scale do not
            // leak into later drawing.
            canvas.save();

            // Translate by origin
            canvas.translate(mLeftOffset, mTopOffset);

            // Scale by zoom after the box has been translated
            canvas.scale(getZoom()/ZOOM_MIN, getZoom()/ZOOM_MIN);

            for (IconView iconPosition : mIconViews)
            {
                // The bitmap is scaled by the canvas as well, so it shows at its own pixel size
                // only at ZOOM_MIN.
                mIconsMatrix.setTranslate(iconPosition.x, iconPosition.y);
                canvas.drawBitmap(iconPosition.iconBitmap, mIconsMatrix, null);
            }

            canvas.restore();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        // Restore the canvas state left saved while drawing
        if (Build.VERSION.SDK_INT < 23 || canvas.getSaveCount()>1)
        {
            canvas.restore();
        }

        float ownScale = getIpadScale(mPage.getWidth());
        float zoom = getZoom();
        if (mIsLongPress)
        {
        }
    }

    private void printMemory(Canvas canvas)
	{
		Runtime runtime = Runtime.getRuntime();

		long availableMb;
		long usedMb = (runtime.totalMemory() - runtime.freeMemory());
		long maxMb = runtime.maxMemory();

		availableMb = maxMb - usedMb;

		mPaint.setTextSize(22);
		mPaint.setColor(Color.RED);
		canvas.drawText("usedMem: " + format(usedMb) + " availableMem: " + format(availableMb), 10, 18, mPaint);
	}

	protected String format(double memoryPointer)

	{
		DecimalFormat myFormatter = new DecimalFormat("###,###,###");

		return myFormatter.format(memoryPointer); // 2456 -> 2,456

	}
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Show the page background color on the parent view
		((View) getParent()).setBackgroundColor(Color.parseColor(mPage.getBckcolor()));



	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		// After detaching, the view cannot be used again. Methods reading mPage, mIconViews or
		// mIconBitmaps would throw NullPointerException.
		ViewCompat.unbindDrawable(getBackground());
		setBackgroundColor(Color.TRANSPARENT);

		// Sets controller to null/destroy to avoid leaks
		mPage = null;
		mInfoAboutMe = null;
		mIconViews.clear();
		mIconViews = null;

		mIconBitmaps.clear();
		mIconBitmaps = null;

	}
	
	public void startAutoplay()
	{

		// Only visible PageItemView children autoplay. Other child types are ignored.
		for (int i = 0; i < getChildCount(); ++i)
		{
			final View child = getChildAt(i);
			
			// Do not manage the view if its visibility is 'gone';
			if (child.getVisibility() != GONE)
			{
				if(child instanceof PageItemView)
				{
					PageItemView item = (PageItemView) child;
					item.startAutoplay();
				}
			}	
			
		}
	}
	
	public void restart()
	{
		// Reseteamos el zoom

		resetScale();
		
		for (int i = 0; i < getChildCount(); ++i)
		{
			final View child = getChildAt(i);

			if(child instanceof PageItemView)
			{
				PageItemView pageItemView = (PageItemView) child;
				pageItemView.onPageLeave();
				pageItemView.restart();

			}		
		}
		
	}

    public PDFPageObserver getPageObserver()
    {
        return mObserver;
    }

    @Override
    public boolean isAbleToScrollVertically(float pivotX, float pivotY, float deltaY, int numPointers)
    {
        boolean scrool = super.isAbleToScrollVertically(pivotX, pivotY, deltaY, numPointers);

        int i = 0, count = getChildCount();

        while (i < count && scrool == false)
        {
            // Every child must implement PMTouchHandler, or this cast throws. The page's own
            // answer is checked first, and the loop stops at the first child that can scroll.
            PMTouchHandler child = (PMTouchHandler) getChildAt(i);
            scrool = child.isAbleToScrollVertically(pivotX, pivotY, deltaY, numPointers);
            i++;
        }

        return scrool;

    }

    @Override
    public boolean isAbleToScrollHorizontally(float pivotX, float pivotY, float deltaX, int numPointers)
    {
        boolean scrool = super.isAbleToScrollHorizontally(pivotX, pivotY, deltaX, numPointers);
        int i = 0, count = getChildCount();

        while (i < count && scrool == false)
        {
            PMTouchHandler child = (PMTouchHandler) getChildAt(i);
            scrool = child.isAbleToScrollHorizontally(pivotX, pivotY, deltaX, numPointers);
            i++;
        }

        return scrool;
    }

    @Override
    public boolean canViewPagerIntercept(float pivotX, float pivotY)
    {

        // The pager may always intercept, whatever the touch position.
        return true;
    }
}
