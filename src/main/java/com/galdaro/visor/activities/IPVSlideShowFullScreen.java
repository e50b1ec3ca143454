/*
 * Shows a slide show full screen in its own activity. onCreate reads the slide show, the issue and
 * publication contexts and a start photo index from the intent extras. It plays an enter animation
 * chosen by the slide show's full-screen effect type, and builds an IPVSlideShowView that fills
 * the window, with FakeParentInfo standing in for a page host. onPause plays the matching exit
 * animation. The app manager's flow context is saved with the instance state and restored on
 * recreation.
 */
package com.galdaro.visor.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.galdaro.R;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.metric.xml.IssueCtx;
import com.galdaro.visor.metric.xml.PubCtx;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.utils.ActivityCompat;
import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.pageitems.slideshow.IPVSlideShowView;
import com.galdaro.visor.xml.objects.SlideShow;

public class IPVSlideShowFullScreen extends MetricFragmentActivity
{

	public static final String SLIDE_SHOW = "SLIDE_SHOW";
	public static final String ISSUE_CTX = "ISSUE_CTX";
	public static final String PUB_CTX = "PUB_CTX";
	public static final String START_PHOTO_INDEX = "START_PHOTO_INDEX";

	private SlideShow mSlideShow;
	private IssueCtx mIssueCtx;

	private PubCtx mPubCtx;

	private IPVSlideShowView slideShowView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Only a recreated activity has saved state; a fresh launch keeps the manager's current
		// flow context.
		if (savedInstanceState != null) {
			VisorApp.getManager().restoreFlowContext(savedInstanceState);
		}

		// Quitamos la barra de notificaciones
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The launching intent must carry these extras; SLIDE_SHOW must hold a SlideShow, since
		// its effect type is read below without a null check.
		Bundle extras = getIntent().getExtras();
		mSlideShow = extras.getParcelable(SLIDE_SHOW);
		mIssueCtx = (IssueCtx) extras.getSerializable(ISSUE_CTX);

		mPubCtx = (PubCtx) extras.getSerializable(PUB_CTX);

		// A missing START_PHOTO_INDEX reads as 0.
		int currentPhoto = extras.getInt(START_PHOTO_INDEX);

		// SWIPEU and FLIP share the upward slide-in; any other effect type keeps the system's
		// default transition.
		switch (mSlideShow.getFullscreenfxType()) {
			case DISSOLVE:
				ActivityCompat.overridePendingTransition(	this,
															R.anim.activity_in_dissolve,
															R.anim.hold);
				break;
			case SWIPEU:
			case FLIP:
				ActivityCompat.overridePendingTransition(	IPVSlideShowFullScreen.this,
															R.anim.activity_in_up,
															R.anim.hold);
				break;
			default:
				break;
		}

		// FakeParentInfo supplies the zoom, size and activity that the view would otherwise get
		// from a pager page.
		slideShowView = new IPVSlideShowView(
				getBaseContext(), mSlideShow, new FakeParentInfo(), false,
				IndexPath.createIndexPath(0, 0));

		slideShowView.setCurrentPhoto(currentPhoto);
		// MATCH_PARENT lets the view cover the whole full-screen window.
		slideShowView.setLayoutParams(new PageItemView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(slideShowView);
	}

	@Override
	protected void onDestroy()
	{

		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{

		// The effect type is read again from the intent extras, which hold the same slide show
		// that onCreate stored in mSlideShow.
		Bundle bundle = getIntent().getExtras();
		SlideShow slideshow = bundle.getParcelable(SLIDE_SHOW);

		// Mirrors onCreate's choice: the incoming screen holds still while this one dissolves out
		// or slides up and out.
		switch (slideshow.getFullscreenfxType()) {
			case DISSOLVE:
				ActivityCompat.overridePendingTransition(	this,
															R.anim.hold,
															R.anim.activity_out_dissolve);
				break;
			case SWIPEU:
			case FLIP:
				ActivityCompat.overridePendingTransition(this,
															R.anim.hold,
															R.anim.activity_out_up);
				break;
			default:
				break;
		}
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the flow context so that onCreate can restore it after the process or activity is
		// recreated.
		VisorApp.getManager().saveFlowContext(outState);
	}

	/**
	 * This is a fake parent info to work with the slideShowView
	 *
	 */
	class FakeParentInfo implements ViewPagerPage.ParentInfo
	{

		/**
		 * All zoom values are 1, so the slide show is laid out unscaled, as at normal zoom.
		 */
		@Override
		public float getCurrentZoom()
		{
			return 1f;
		}

		@Override
		public float getMinZoom()
		{
			return 1f;
		}

		@Override
		public float getMaxZoom()
		{
			return 1f;
		}

		@Override
		public float getPrevZoom()
		{
			return 1f;
		}

		/**
		 * The parent size is the full device screen, since the view fills the window.
		 */
		@Override
		public int getParentWidth()
		{
			return DeviceUtils.getScreenWidth();
		}

		@Override
		public int getParentHeight()
		{
			return DeviceUtils.getScreenHeight();
		}

		@Override
		public int getLeftOffset()
		{
			return 0;
		}

		@Override
		public int getTopOffset()
		{
			return 0;
		}

		/**
		 * There is no pager page above this view, so no root parent is returned.
		 */
		@Override
		public ViewPagerPage getRootParent()
		{
			return null;
		}

		/**
		 * Gives the view this full-screen activity as its host.
		 */
		@Override
		public Activity getActivity()
		{
			return IPVSlideShowFullScreen.this;
		}

		@Override
		public float getOwnScale()
		{
			return 1f;
		}

	}
}
