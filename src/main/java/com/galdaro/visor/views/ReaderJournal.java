package com.galdaro.visor.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.database.BookmarkInfo;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.flowmanager.FlowContext;
import com.galdaro.visor.mas.VisorMASHelper;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.IssueCtx;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.metric.xml.eventdata.EventDataWhat;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.SharedPreferencesWrapper;
import com.galdaro.visor.utils.ViewCompat;
import com.galdaro.visor.views.adapters.PDFHorizontalPagerAdapter;
import com.galdaro.visor.views.adapters.PDFVerticalPagerAdapter;
import com.galdaro.visor.views.verticalviewpager.VerticalViewPager;
import com.galdaro.visor.xml.objects.IssueItems;
import com.galdaro.visor.xml.objects.Item;
import com.galdaro.visor.xml.objects.Page;

import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

/**
 * Implementación de la vista principal de lectura de ipv5.
 */
public class ReaderJournal extends RelativeLayout implements
		CoverFlow.OnPageSelectedListener, Observer {

	/** The m view pager. */
	private IPViewPager mViewPager;
	/** The m view pager adapter. */
	private PDFHorizontalPagerAdapter mViewPagerAdapter;
	/** The m issue items. */
	private IssueItems mIssueItems;
	/** The m cover flow. */
	private CoverFlow mCoverFlow;
	/** The m show cover flow btn. */
	private ImageButton mShowCoverFlowBtn;

	/** event for visiting navigator. */
	public static final String VISITNAVIGATOR_TAG = "visitnavigator";

	/** The prev idx. */
	private int prevIdx;
	/**
	 * Cambio a página por medio de cover/navigator.
	 */
	private boolean mCoverOrPageLinkOrigin;

	/** The m layout full video. */
	public LinearLayout mLayoutFullVideo;

	/**
	 * Parent activity, used to run updates on the UI thread.
	 */
	private SoftReference<Activity> mParentActivity;

	/** The m playbak controls view. */
	private PlaybakControlsView mPlaybakControls;

	/**
	 * Instantiates a new reader journal.
	 * 
	 * @param context
	 *            the context
	 */
	public ReaderJournal(Context context) {
		this(context, null);
	}

	/**
	 * Instantiates a new reader journal.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public ReaderJournal(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Instantiates a new reader journal.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 * @param defStyle
	 *            the def style
	 */
	public ReaderJournal(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Inicializa la vista.
	 * 
	 * @param items
	 *            the items
	 */
	public void initView(IssueItems items) {
		setContentDescription("ReaderJournal");
		mIssueItems = items;
		initViewPager();
		initCoverFlow();
		String color = AppConfig.getInstance().getBackgroundValueById(
				"fourThirdsBackground",
				ResourceResolver.Level.ISSUE);
		if (color != null) {
			setBackgroundColor(Color.parseColor(color));
		}
		// RelativeLayout draws children in the order they are added, so this full-video layer sits
		// above the pager and the button.
		mLayoutFullVideo = new LinearLayout(getContext());
		mLayoutFullVideo.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		addView(mLayoutFullVideo);

		// Needs mViewPager and mCoverFlow, so it must run after initViewPager and initCoverFlow.
		onIssueItemsLoaded();
		// Start reading the current section if an item is already set
		if (VisorApp.getContext().getIssueCtx().getItem() != null) {
			VisorMASHelper.startReadSection(VisorApp.getContext().getPubCtx(),
					VisorApp.getContext().getIssueCtx());
		}
	}

	/**
	 * Creates the first viewPager.
	 */
	public void initViewPager() {
		mViewPager = new IPViewPager(getContext(), mIssueItems);
		addView(mViewPager);
		LayoutParams layoutParams = (RelativeLayout.LayoutParams) mViewPager
				.getLayoutParams();
		// New params replace the ones addView assigned, making the pager wrap-content and centred.
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mViewPager.setLayoutParams(layoutParams);
	}

	/**
	 * Initialize the cover flow.
	 */
	private void initCoverFlow() {
		mShowCoverFlowBtn = new ImageButton(getContext());
		Drawable drawable = ResourceResolver.getDrawableByLevel(getContext(),
				"coverflow_reveal_icon.png", ResourceResolver.Level.ISSUE);
		ViewCompat.setBackground(mShowCoverFlowBtn, drawable);
		mShowCoverFlowBtn.setScaleType(ImageView.ScaleType.FIT_END);
		LayoutParams showCoverLayoutParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		showCoverLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		showCoverLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mShowCoverFlowBtn.setLayoutParams(showCoverLayoutParam);
		mShowCoverFlowBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mCoverFlow.show();

			}
		});
		addView(mShowCoverFlowBtn);

		mCoverFlow = new CoverFlow(getContext(), this, mIssueItems.getNavmodeh(), mIssueItems.getNavmodev());

	}

	/**
	 * It is used to allow play videos on activity.
	 * 
	 * @param activity
	 *            the new activity
	 */
	public void setActivity(Activity activity) {
		mParentActivity = new SoftReference<Activity>(activity);
	}

	/**
	 * Checks if is layout full video visible.
	 * 
	 * @return true, if is layout full video visible
	 */
	public boolean isLayoutFullVideoVisible() {
		return mLayoutFullVideo.getVisibility() == View.VISIBLE;
	}

	/**
	 * Crea el primer adapter para el viewpager y suscribe el listener para saber
	 * cuando cambia la vertical position.
	 */
	public void onIssueItemsLoaded() {
		FlowContext fContext = VisorApp.getInstance().manager
				.getCurrentContext();
		int idxHrz = 0;
		if (ProgressiveDownload.getInstance().isDownloading(
				fContext.getUniqueKeyOfCurrentDummy())) {
			// The observer is registered only if this publication is still downloading when the
			// items load.
			ProgressiveDownload.getInstance().addObserver(this);
		}

		// Chequear si se tiene algún guardado de uso anterior
		BookmarkInfo bookmark = SharedPreferencesWrapper
				.getBookmark(fContext.getUniqueKeyOfCurrentDummy());
		// True when there is no bookmark or its item is no longer in the issue. The else branch
		// then opens at the first page of the first item.
		boolean noUsableBookmark = (bookmark == null || mIssueItems
				.getItemById(bookmark.item_id) == null);

		if (!noUsableBookmark) {
			// Si hay guardado retomar desde allí
			idxHrz = mIssueItems.getItemById(bookmark.item_id)
					.getFirstPageIndexOrientation();
			prevIdx = idxHrz;
			mViewPagerAdapter = new PDFHorizontalPagerAdapter(mIssueItems);
			mViewPager.setAdapter(mViewPagerAdapter);
			gotToPosition(idxHrz, bookmark.vertical_page);
		} else {// primera vez que se lee la pub, cargar portada
				// Cargar la primer item por default
			mViewPagerAdapter = new PDFHorizontalPagerAdapter(mIssueItems);
			mViewPager.setAdapter(mViewPagerAdapter);
			// The first-open path assumes the issue has at least one item, and that item has a
			// page in the current orientation.
			Item currItem = mIssueItems.getItems().get(0);
			Page currPage = currItem.getPagesForOrientation().get(0);
			// Enviar para métricas
			updateIssuCtxOnFlowContext(currPage,
					mIssueItems.getItems().get(0));
			fContext.setPageID(currPage.getId());

			VisorApp.getContext().setItemdId(
					currPage.getItemId());
			// Al abrir la pub por primera vez se crea el bookmark
			IPVDualPagerActivity.saveOrCreateCurrentBookmark();
			prevIdx = 0;
		}

		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						VerticalViewPager v = mViewPagerAdapter
								.getViewPagerAt(position);
						// The vertical pager at this position may not exist yet. Then the tile
						// factory is not moved.
						if (v != null) {
							IndexPath page = IndexPath.createIndexPath(position,
									v.getCurrentItem());
							IPVDualPagerActivity.getTileFactory().moveTo(page);
						}
						
						System.gc();
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						final VerticalViewPager vvp;
						PDFVerticalPagerAdapter vvpA;
						ViewGroup v;
						switch (state) {
						case ViewPager.SCROLL_STATE_IDLE:
							// Only a real change of horizontal position updates the context and
							// the enter and leave notifications. Settling on the same page does
							// nothing.
							if (prevIdx != mViewPager.getCurrentItem()) {
								vvp = mViewPagerAdapter.getViewPagerAt(mViewPager.getCurrentItem());
								if (vvp != null) {
									vvpA = (PDFVerticalPagerAdapter) vvp.getAdapter();
									v = vvpA.getPageAt(vvp.getCurrentItem());
									if (v != null
											&& (v instanceof ViewPagerPage)) {
										ViewPagerPage currPage = (ViewPagerPage) v;
										// There are two kinds of navigation:
										// one by items, the other by pages

										if (mIssueItems
												.getNextPagByOrientation() == 0) {
											VisorApp.getContext()
													.setIndexStackPage(0);
										} else {
											// Offset of the current pager position from the first
											// position of the page's item. For example, an item
											// starting at position 5 with position 7 showing gives
											// stack page 2.
											int idxStackPage = (mViewPager
													.getCurrentItem() - mIssueItems
													.getItemById(
															currPage.getPage()
																	.getItemId())
													.getFirstPageIndexOrientation());
											VisorApp.getContext()
													.setIndexStackPage(
															idxStackPage);
										}

										// Set indexDeck and page
										VisorApp.getContext().setPageID(
												currPage.getPage().getId());
										VisorApp.getContext().setItemdId(
												currPage.getPage().getItemId());

									}
								}

								startAndRestarPage(prevIdx,
										mViewPager.getCurrentItem());
								prevIdx = mViewPager.getCurrentItem();
							}

							break;
						case ViewPager.SCROLL_STATE_DRAGGING:
							// Recording the position when a drag starts lets the idle state below
							// tell a real page change from a drag that snapped back.
							prevIdx = mViewPager.getCurrentItem();
							break;
						default:
							break;
						}
					}

				});

		mCoverFlow.createAdapters(mIssueItems);
		mCoverFlow.setOnPageSelectedListener(this);
	}

	/**
	 * Starts a page and restart the previous page.
	 * 
	 * @param oldPage
	 *            the old page
	 * @param newPage
	 *            the new page
	 */
	private void startAndRestarPage(int oldPage, int newPage) {

		VerticalViewPager vvp = mViewPagerAdapter.getViewPagerAt(newPage);
		if (vvp == null) {
			return;
		}
		PDFVerticalPagerAdapter vvpA = (PDFVerticalPagerAdapter) vvp
				.getAdapter();

		ViewGroup v = vvpA.getPageAt(vvp.getCurrentItem());
		if (v != null && v instanceof ViewPagerPage) {

			// When the change came from the cover flow or goToPage, the flag skips the visit-page
			// send and init here. gotToPosition clears it once the move is done.
			if (!mCoverOrPageLinkOrigin) {
				// Send visitpage metric first
				IPVDualPagerActivity.sendEventVisitPage();
			}

			if (!mCoverOrPageLinkOrigin) {
				IPVDualPagerActivity.initEventVisitPage("normal");
			} else {
				mCoverOrPageLinkOrigin = false;
			}

			ViewPagerPage currPage = (ViewPagerPage) v;

			// Send to metrics
			Item item = mIssueItems.getItemContainPage(currPage.getPage()
					.getId());
			// The metrics context is set from the item's first page, not from the page that is
			// showing.
			updateIssuCtxOnFlowContext(item
					.getPagesForOrientation().get(0), item);

			// Notifica que el viewPager ya salio.
			VerticalViewPager verticalViewPager = mViewPagerAdapter
					.getViewPagerAt(oldPage);
			if (verticalViewPager != null) {
				PDFVerticalPagerAdapter adapterVertical = (PDFVerticalPagerAdapter) verticalViewPager
						.getAdapter();
				// Leave is reported for the old column's current page before enter is reported for
				// the new one.
				adapterVertical.notifyPageLeave(mViewPagerAdapter.getViewPagerAt(oldPage).getCurrentItem());
			}

			// Notifica que el nuevo viewPager ya entro.
			PDFVerticalPagerAdapter vv = (PDFVerticalPagerAdapter) vvp
					.getAdapter();
			vv.notifyPageEnter(vvp.getCurrentItem());
		}
	}

	/**
	 * create the visitNavigator METRIC event message
	 * 
	 * @return the visit navigatior event to send
	 */
	public static MetricEvent createVisitNavigatorEvent() {
		// Builds a visit-navigator event tied to the current publication context. The caller is
		// the one that sends it.
		MetricEvent event = MetricManager.getInstance().newEvent(
				MetricEvent.EventType.VISITNAVIGATOR);
		event.setPubCtx(VisorApp.getInstance().manager.getCurrentContext()
				.getPubCtx());
		event.setEventData(new EventDataWhat("pageNavigator"));
		LogUtils.debugLog("Metricas", "Se crea visitnavigator "
				+ event.toString());
		return event;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.ViewGroup#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The observer is removed here, so no download update reaches this view after mIssueItems
		// is cleared.
		ProgressiveDownload.getInstance().deleteObserver(this);
		mIssueItems = null;
		mViewPagerAdapter.clearCaches();
	}

	/**
	 * Cada vez que se toca un item en la lista del cover flow.
	 * 
	 * @param horizontalpage
	 *            the horizontalpage
	 * @param verticalPage
	 *            the vertical page
	 */
	@Override
	public void onPageSelected(int horizontalpage, int verticalPage) {

		// Set before moving, so the page-change handling does not send or start a second
		// visit-page event.
		mCoverOrPageLinkOrigin = true;
		mCoverFlow.hide();

		// need to send the event visit page first with ISSUECTX of previous
		// page
		IPVDualPagerActivity.sendEventVisitPage();
		gotToPosition(horizontalpage, verticalPage);
		// Started after the move, so the new visit-page event begins with the new page's context.
		IPVDualPagerActivity.initEventVisitPage("pageNavigator");
		postStartAutoplay();
	}

	/**
	 * A move by the navigator or a page link rebuilds the columns, so the page's items start once
	 * it is laid out.
	 */
	public void postStartAutoplay() {
		post(new Runnable() {
			@Override
			public void run() {
				startAutoplay();
			}
		});
	}

	/**
	 * returns the current horizontal page.
	 * 
	 * @return the current horizontal page.
	 */
	public int getHorizontalPage() {
		return mViewPager.getCurrentItem();
	}

	/**
	 * returns the current vertical page.
	 * 
	 * @return the vertical page.
	 */
	public int getVerticalPage() {
		// Returns 0 when no vertical pager exists at the current horizontal position.
		return mViewPagerAdapter.getViewPagerAt(getHorizontalPage()) == null ? 0
				: mViewPagerAdapter.getViewPagerAt(getHorizontalPage())
						.getCurrentItem();
	}

	/**
	 * Goes to horizontal page and to the vertical page passed.
	 * 
	 * @param horizontalPage
	 *            the horizontal page
	 * @param verticalPage
	 *            the vertical page
	 */
	private void gotToPosition(int horizontalPage, int verticalPage) {
		Item item = null;
		Page currPage = null;

		if (mIssueItems.getNextPagByOrientation() == 0) {
			// Navigation by item
			item = mIssueItems.getItems().get(horizontalPage);
			// A vertical index past the item's page count in the current orientation falls back to
			// 0. For example, 3 with a 3-page item becomes 0.
			if (item.getNumPageByCurrentOrientation(DeviceUtils
					.getDeviceOrientation()) <= verticalPage) {
				verticalPage = 0;
			}

			// Setting the horizontal pager to its current position fires no page change, so the
			// vertical pager is moved here instead.
			if (mViewPager.getCurrentItem() == horizontalPage) {
				// Same horizontal page: no page change event, move the
				// vertical pager directly
				mViewPagerAdapter.startAt = verticalPage;
				if (mViewPagerAdapter.getViewPagerAt(horizontalPage) != null) {
					mViewPagerAdapter.getViewPagerAt(horizontalPage)
							.setCurrentItem(verticalPage);
				}

			} else {
				// startAt is assigned after setCurrentItem, so the columns the move builds do not
				// take it: the target column built first by notifyDataSetChanged below does.
				mViewPager.setCurrentItem(horizontalPage);
				mViewPagerAdapter.startAt = verticalPage;
			}

			// logic to handle coverflow
			mCoverFlow.moveToPage(horizontalPage, verticalPage);
			mViewPagerAdapter.notifyDataSetChanged();

			// An item with no pages in this orientation leaves currPage null, so the context below
			// is not updated.
			if (item.getPagesForOrientation().size() > 0) {
				currPage = item.getPagesForOrientation().get(verticalPage);
			}

		} else {
			// Navigation by page
			if ((horizontalPage >= mIssueItems
					.getTotalPageNumByOrientation(DeviceUtils
							.getDeviceOrientation()))) {
				horizontalPage = 0;
			}

			item = mIssueItems.getItemById(mIssueItems
					.getPages(horizontalPage).get(0).getItemId());
			if (item.getNumPageByCurrentOrientation(DeviceUtils
					.getDeviceOrientation()) <= verticalPage) {
				verticalPage = 0;
			}
			// In page navigation every page has its own horizontal position, so the target is the
			// item's first position plus the vertical offset. For example, 4 + 2 moves the pager
			// to 6.
			mViewPager.setCurrentItem(horizontalPage + verticalPage);

			// logic to handle coverflow
			mCoverFlow.moveToPage(horizontalPage + verticalPage, 0);
			mViewPagerAdapter.notifyDataSetChanged();

			currPage = mIssueItems.getPages(horizontalPage + verticalPage).get(
					0);
		}

		if (currPage != null) {
			// Set indexDeck and page
			VisorApp.getContext().setIndexStackPage(verticalPage);
			VisorApp.getContext().setPageID(currPage.getId());
			VisorApp.getContext().setItemdId(
					item.getId());
			updateIssuCtxOnFlowContext(currPage, item);
		}
		// The move's own page change, if any, has been handled by now; the next one is the user's.
		mCoverOrPageLinkOrigin = false;
	}

	/**
	 * goes to page indicated by idItem and vertPageIndex.
	 * 
	 * @param idItem
	 *            the id item
	 * @param vertPageIndex
	 *            the vert page index
	 */
	public void goToPage(int idItem, int vertPageIndex) {

		mCoverOrPageLinkOrigin = true;
		int idxHrz = mIssueItems.getItemById(idItem)
				.getFirstPageIndexOrientation();
		gotToPosition(idxHrz, vertPageIndex);
	}

	/**
	 * Sets the issu ctx on the flow context for metrics.
	 * 
	 * @param page
	 *            the page
	 * @param item
	 *            the item
	 */
	private void updateIssuCtxOnFlowContext(Page page, Item item) {

		boolean sectionChanged = false;
		// Compare from cached section if section is diferent to previous one in
		// order to send a readSection event in Metrics
		if (VisorApp.getContext().getIssueCtx().getItem() != null) {
			// Only compared when a previous item exists. The very first section read is started by
			// initView after this runs.
			sectionChanged = (item.getSect().equals(VisorApp.getContext()
					.getIssueCtx().getItem().getSect()) == false);
		}

		IssueCtx.Item itemCtx = new IssueCtx.Item(
				String.valueOf(item.getId().intValue()), item.getName(), item.getSect());

		// Index of the page within its item, or -1 from indexOf when the page is not in that list.
		int pagenum = item.getPagesForOrientation().indexOf(page);
		IssueCtx.Page pageCtx = new IssueCtx.Page(
				String.valueOf(page.getId().intValue()), page.getName(),
				String.valueOf(pagenum),
				String.valueOf(mViewPager.getCurrentItem() + 1),
				String.valueOf(getHorizontalPage()),
				String.valueOf(getVerticalPage()));

		VisorApp.getInstance()
				.manager.getCurrentContext().updateIssueCtx(itemCtx, pageCtx);

		// Send readSection event in Metrics if changed section
		if (sectionChanged == true) {
			VisorMASHelper.startReadSection(VisorApp.getContext()
					.getPubCtx(), VisorApp.getContext()
					.getIssueCtx());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onConfigurationChanged(android.content.res.
	 * Configuration )
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Playback controls are dropped on every configuration change.
		if (mPlaybakControls != null) {
			removeView(mPlaybakControls);
			mPlaybakControls = null;
		}

		if (mViewPagerAdapter != null) {
			mViewPagerAdapter.notifyDataSetChanged();
		}

		// The item is looked up again by its stored id because its first index depends on
		// orientation. The stored stack page is reused, and gotToPosition resets it to 0 if it no
		// longer fits.
		Item item = mIssueItems.getItemById(VisorApp.getContext().getItemId());
		if (item != null) {
			int idxHrz = item.getFirstPageIndexOrientation();
			gotToPosition(idxHrz, VisorApp.getContext().getIndexStackPage());

			// Send the visit page event and start a new one
			IPVDualPagerActivity.sendEventVisitPage();
			IPVDualPagerActivity.initEventVisitPage("normal");

			System.gc();
			
			//Start autoplay
			Handler handler = new Handler();				
			// Posted to this thread's looper, so autoplay runs on a later turn after the moves
			// above have been handled.
			handler.post(new Runnable() {
		        public void run() {   
		        	ReaderJournal.this.startAutoplay();
		        }				
		    });
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		final ProgressiveDownload.ObserverValue value = (ProgressiveDownload.ObserverValue) data;
		// Notifications for other publications, for other states, or without an item_id are
		// ignored.
		if (value.getId().equals(
				VisorApp.getManager().getCurrentContext().getUniqueKeyOfCurrentDummy())) {
			if (value.getStatus() == ProgressiveDownload.PublicationDownloadState.DOWNLOADING) {
				final Object paramValue = ((Hashtable) value.getValue()).get("item_id");
				if (paramValue != null) {
					final Integer itemId = (Integer) paramValue;
					if (mViewPagerAdapter.isLoadThisItemId(itemId)) {
						// Refreshes are posted through the activity because notifications may come
						// off the UI thread. setActivity must have been called before one arrives.
						mParentActivity.get().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mViewPagerAdapter.refreshItemId(itemId);
							}
						});
					}
					if (mCoverFlow.itemIdDownloaded(itemId)) {
						mParentActivity.get().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mCoverFlow.refreshItemId(itemId);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Start autoplay for the actual View pager page
	 */
	public void startAutoplay() {
		final VerticalViewPager vvp;
		PDFVerticalPagerAdapter vvpA;
		ViewGroup v;

		vvp = mViewPagerAdapter.getViewPagerAt(mViewPager.getCurrentItem());
		if (vvp != null) {
			vvpA = (PDFVerticalPagerAdapter) vvp.getAdapter();
			v = vvpA.getPageAt(vvp.getCurrentItem());

			// The tile factory is moved even when the page is not a ViewPagerPage. Autoplay starts
			// only when it is one.
			IndexPath page = IndexPath.createIndexPath(mViewPager.getCurrentItem(), vvp.getCurrentItem());
			IPVDualPagerActivity.getTileFactory().moveTo(page);
			if (v != null && (v instanceof ViewPagerPage)) {
				ViewPagerPage currPage = (ViewPagerPage) v;
				currPage.startAutoplay();
			}
		}
	}

}
