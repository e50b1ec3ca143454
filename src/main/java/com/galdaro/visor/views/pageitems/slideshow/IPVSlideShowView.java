/*
 * Shows a slide show page item as a paged view, either embedded in a page or full screen, and
 * reports each slide change as a metric event and to the analytics helper. The constructor builds
 * the pager, whose touch events also reach the inherited gesture detector, then wires its
 * listeners and adapter. onAutoplay either starts the Ken Burns effect in the adapter or applies
 * the chosen transition and posts a repeating handler task that moves one page per tick. Touching
 * a swipeable pager, onRestart and detaching all cancel that task through stopGallery. When
 * looping is on, positions past the slide count are folded back with a modulo.
 */
package com.galdaro.visor.views.pageitems.slideshow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.galdaro.visor.activities.IPVSlideShowFullScreen;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.mas.VisorMASHelper;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.IssueCtx;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.metric.xml.PubCtx;
import com.galdaro.visor.metric.xml.eventdata.EventDataSlide;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.utils.VersionUtils;
import com.galdaro.visor.views.CustomViewPager;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.adapters.SlideShowAdapter;
import com.galdaro.visor.views.pageitems.slideshow.transformers.DissolvePageTransformer;
import com.galdaro.visor.views.pageitems.slideshow.transformers.DummyPageTransformer;
import com.galdaro.visor.views.pageitems.slideshow.transformers.FadePageTransformer;
import com.galdaro.visor.views.pageitems.slideshow.transformers.FlipPageTransformer;
import com.galdaro.visor.views.pageitems.slideshow.transformers.SwipeDownPageTransformer;
import com.galdaro.visor.views.pageitems.slideshow.transformers.SwipeRightPageTransformer;
import com.galdaro.visor.views.pageitems.slideshow.transformers.SwipeUpPageTransformer;
import com.galdaro.visor.xml.objects.Slide;
import com.galdaro.visor.xml.objects.SlideShow;

public class IPVSlideShowView extends PageItemView<SlideShow> {

	/**
	 * Page-change animation time in milliseconds; it is set on the pager and added to every
	 * autoplay delay.
	 */
	private static final int DURATION = 500;

	/**
	 * Created only by the non-Ken Burns branch of onAutoplay; while it is null, stopGallery does
	 * nothing.
	 */
	private Handler mHandler;
	/**
	 * Replaced in the constructor by the slide show's delay, so ticks are this plus DURATION
	 * apart, e.g. 1000 + 500 = 1500 ms.
	 */
	private int TIME_BETWEEN_SLIDES = 1000;


	private SlideShowAdapter mPhotosAdapter;
	private final CustomViewPager mPhotosPager;
	
	
	
	private boolean mIsEmbedded = true;
	
	/**
	 * True only when embedded, autoplay is non-zero, the device is Honeycomb or newer and the
	 * autoplay effect is Ken Burns; the adapter then animates the slides instead of the handler
	 * paging them.
	 */
	private boolean mIsKenburns = false;

	private int mTotalSlides = mPageItem.getSlides().size();

	private int mId = mPageItem.getId();
	


	public IPVSlideShowView(Context context, SlideShow pItem, ViewPagerPage.ParentInfo pParentInfo, boolean pIsEmbedded, IndexPath pIndexPath) {
		super(context, pItem, pParentInfo, pIndexPath);
		mIsEmbedded = pIsEmbedded;
		if(!mIsEmbedded && mPageItem.getShowIcon()){
			mPlayIconImg.setVisibility(View.GONE);
		}
		TIME_BETWEEN_SLIDES = mPageItem.getDelayms();
		mIsKenburns = mIsEmbedded && mPageItem.getAutoplay().intValue() != 0 && VersionUtils.isHoneycombOrHigher()
				&& mPageItem.getAutoplayfxType() == SlideShow.TRANSITION_TYPE.KENBURNS;
		
		// Passes each event to the gesture detector before the pager's own handling, so taps on
		// the pager are still detected.
		mPhotosPager = new CustomViewPager(getContext(),mPageItem.shouldAllowSwipe()) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return super.onTouchEvent(event);
			}
		};
		
		// Runs last because the listeners and adapter it attaches need the pager just created.
		initPhotoPager();
	}

	void initPhotoPager() {
		mPhotosPager.setDuration(DURATION);
		mPhotosPager.setLayoutParams(new PageItemView.LayoutParams(PageItemView.LayoutParams.MATCH_PARENT, PageItemView.LayoutParams.MATCH_PARENT));
		// A touch on a swipeable pager cancels autoplay and falls back to a plain right-to-left
		// move; returning false leaves the touch to the pager itself.
		mPhotosPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mPageItem.shouldAllowSwipe()){
					stopGallery();
					mPhotosPager.setPageTransformer(true, new DummyPageTransformer());
					mPhotosPager.setMoveType(CustomViewPager.MOVE_TYPE.RIGHT_LEFT);
				}
				return false;
			}
		});

		mPhotosPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pPosition) {
				createSlideShowEvent(mId, pPosition, mTotalSlides);

				PubCtx pubCtx = VisorApp.getContext().getPubCtx();
				IssueCtx issueCtx = VisorApp.getContext().getIssueCtx();

				if(mIsEmbedded){
					VisorMASHelper.startEmbeddedSlideShow(pubCtx, issueCtx, mPageItem);
				}else{
					VisorMASHelper.startFullScreenSlideShow(pubCtx, mPageItem, getCurrentSlide());
				}

				int currSlide;
				// Folds a looping position back into the slide list, e.g. 4 slides, position 6
				// gives slide 2; the test uses the pager's current item, not pPosition.
				if (mPageItem.getLoop() && (mPhotosPager.getCurrentItem() >= mTotalSlides)) {
					currSlide =  pPosition % mTotalSlides;
				}else{
					currSlide = pPosition;
				}
				Slide slide = mPageItem.getSlides().get(currSlide);

				if(mIsEmbedded){
					VisorMASHelper.addArtIdToEmbeddedSlideShow(mPageItem, slide);
				}else{
					VisorMASHelper.addArtIdToFullScreenSlideShow(slide);
				}

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});

		mPhotosAdapter = new SlideShowAdapter(mPageItem.getSlides(), mPageItem.getLoop(), mIsEmbedded, mIsKenburns, mIndexPath, mParentInfo, mPageItem.getId());
		mPhotosPager.setAdapter(mPhotosAdapter);

		// Index 0 puts the pager beneath any children the base view already added.
		addView(mPhotosPager, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@SuppressLint("NewApi")
	void initAutoPlayConfiguration() {
		// Full screen always uses SWIPE_LEFT, whose case changes nothing and keeps the default
		// swipe.
		SlideShow.TRANSITION_TYPE type = mIsEmbedded?mPageItem.getAutoplayfxType():SlideShow.TRANSITION_TYPE.SWIPE_LEFT;
		switch (type) {
		case FLIP:
			// Clipping is turned off on both this view and the pager so flipped pages can draw
			// outside their bounds.
			setClipChildren(false);
			mPhotosPager.setClipChildren(false);
			mPhotosPager.setPageTransformer(true, new FlipPageTransformer());
			break;

		case DISSOLVE:
			mPhotosPager.setPageTransformer(true, new DissolvePageTransformer());
			break;
			
		case FADE:
			// Black shows through while fading pages are partly transparent.
			mPhotosPager.setBackgroundColor(Color.BLACK);
			mPhotosPager.setPageTransformer(true, new FadePageTransformer());
			break;
			
		case SWIPE_DOWN:
			mPhotosPager.setMoveType(CustomViewPager.MOVE_TYPE.TOP_BOTTOM);
			mPhotosPager.setPageTransformer(true, new SwipeDownPageTransformer());
			break;
			
		case SWIPE_UP:
			mPhotosPager.setMoveType(CustomViewPager.MOVE_TYPE.BOTTOM_TOP);
			mPhotosPager.setPageTransformer(true, new SwipeUpPageTransformer());
			break;
			
		case SWIPE_RIGHT:
			mPhotosPager.setMoveType(CustomViewPager.MOVE_TYPE.LEFT_RIGHT);
			mPhotosPager.setPageTransformer(true, new SwipeRightPageTransformer());
			break;
			
		// Falls through to SWIPE_LEFT, so Ken Burns also keeps the default swipe transformer.
		case KENBURNS:
			mIsKenburns=true;
			//Here it will be used the default swipe
			
		case SWIPE_LEFT:
			//Here it will be used the default swipe
		default:break;
		}
	}

	public void setCurrentPhoto(int currentPhoto) {
		mPhotosPager.setCurrentItem(currentPhoto);
	}

	/**
	 * Builds a SLIDESHOW event with contexts taken from the manager's current context; its
	 * autoplay flag is true when getAutoplay is non-zero.
	 */
	public void createSlideShowEvent(int id, int currPos, int totalSlides) {
		MetricEvent slideshow =  MetricManager.getInstance().newEvent(MetricEvent.EventType.SLIDESHOW);
		slideshow.setPubCtx(VisorApp.getInstance().manager.getCurrentContext().getPubCtx());
		slideshow.setIssueCtx(VisorApp.getInstance().manager.getCurrentContext().getIssueCtx());

		int currSlide;
		// Same modulo fold as onPageSelected, e.g. 3 slides, position 5 gives slide 2.
		if (mPageItem.getLoop() && (mPhotosPager.getCurrentItem() >= totalSlides)) {
			currSlide =  currPos % totalSlides;
		}else{
			currSlide = currPos;
		}
		EventDataSlide eventData = new EventDataSlide(String.valueOf(id), String.valueOf(currSlide), String.valueOf(totalSlides), (mPageItem.getAutoplay()) != 0);
		slideshow.setEventData(eventData);
		slideshow.send();
	}

	void stopGallery() {
		if(mHandler!=null){
			// Passing null removes every pending callback, which stops the autoplay loop before
			// any drag is ended.
			mHandler.removeCallbacksAndMessages(null);
			synchronized (mPhotosPager) {
				if (mPhotosPager.isFakeDragging()) {
					mPhotosPager.endFakeDrag();
				}
			}
		}
	}

	@Override
	protected void onPageLeave() {}

	@Override
	protected void onAutoplay() {
		// The start of autoplay is reported as slide 0.
		createSlideShowEvent(mId,0, mTotalSlides);
		if(mIsKenburns){
			if(mPhotosPager!=null){
				mPhotosAdapter.startKenburns();
			}
		}
		else {
			if(VersionUtils.isHoneycombOrHigher()) {
				initAutoPlayConfiguration();
			}
			// The first advance waits getStartafter milliseconds; each later one is reposted by
			// the task itself.
			mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mPhotosPager.setCurrentItem(mPhotosPager.getCurrentItem() + 1, true);
					if(keepAnimating()){
						mHandler.postDelayed(this, TIME_BETWEEN_SLIDES + DURATION);
					}
				}
				private boolean keepAnimating(){
					// Continues while looping, or while the pager's current item is still below
					// the slide count.
					return ((mPageItem!=null && mPageItem.getLoop()) || (mPhotosPager.getCurrentItem() < mPageItem.getSlides().size()));
				}
			}, mPageItem.getStartafter());
		}
	}

	@Override
	public void onRestart() {
		if(mIsKenburns){
			mPhotosAdapter.restartKenburns();
		}else{
			stopGallery();
			// Loop is turned off and the adapter refreshed before the jump to item 0, then loop is
			// restored and refreshed again.
			mPhotosAdapter.setLoop(false);
			mPhotosAdapter.notifyDataSetChanged();
			mPhotosPager.setCurrentItem(0, false);
			mPhotosAdapter.setLoop(mPageItem.getLoop());
			mPhotosAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stopGallery();
		// The adapter is detached from the pager before its contents are cleared.
		mPhotosPager.setAdapter(null);
		mPhotosAdapter.clear();
		mPhotosAdapter.notifyDataSetChanged();
		super.onDetachedFromWindow();
	}

	@Override
	public void onTapConfirmed() {
		if (mIsEmbedded) {
			if(mPageItem.getShowMode()== com.galdaro.visor.xml.objects.SlideShow.SHOW_MODE.FULLSCREEN_AND_EMBEDDED)
			{
				Intent i = new Intent(getContext(), IPVSlideShowFullScreen.class);
				// Sends the raw pager position, which may exceed the slide count when looping.
				i.putExtra("START_PHOTO_INDEX", mPhotosPager==null?0:mPhotosPager.getCurrentItem());
				i.putExtra("SLIDE_SHOW", (Parcelable) mPageItem);
				i.putExtra("PUB_CTX", VisorApp.getContext().getPubCtx());
				i.putExtra("ISSUE_CTX", VisorApp.getContext().getIssueCtx());
				mParentInfo.getActivity().startActivity(i);
			}
		}else{
			// In full screen, a tap closes the hosting activity.
			mParentInfo.getActivity().finish();
		}
	}

	@Override
	protected void onNetworkReEstablished() {}

	@Override
	protected void onNetworkDisconnected() {}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches are consumed and passed to the base view only when swiping is allowed.
		boolean result = mPageItem.shouldAllowSwipe();
		if(result) {
			super.onTouchEvent(ev);
		}
		return result;
	}

	@Override
	public boolean isAbleToScrollVertically(float x, float y, float dy, int numPointers) {return false;}

	@Override
	public boolean isAbleToScrollHorizontally(float x, float y, float dx, int numPointers) {

		// only when swiping is allowed and the touch lies inside this view
		return mPageItem.shouldAllowSwipe() && x >= getLeft() && x < getRight()
		&& y >= getTop() && y < getBottom();
	}
	
	public int getCurrentSlide(){
		// Maps the pager position to a slide index, e.g. 5 slides, looping, item 7 gives slide 2.
		return (mPageItem.getLoop() && (mPhotosPager.getCurrentItem() >= mTotalSlides))?
				mPhotosPager.getCurrentItem() % mTotalSlides :
				mPhotosPager.getCurrentItem();
	}
}
