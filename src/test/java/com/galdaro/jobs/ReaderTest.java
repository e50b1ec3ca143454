package com.galdaro.jobs;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.R;
import com.galdaro.host.AppHost;
import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.activities.SplashActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.database.BookmarkInfo;
import com.galdaro.visor.database.DBClasses;
import com.galdaro.visor.database.DBWrapper;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload;
import com.galdaro.visor.services.PlayMediaService;
import com.galdaro.visor.utils.SharedPreferencesWrapper;
import com.galdaro.visor.views.CoverFlow;
import com.galdaro.visor.views.ReaderJournal;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.ViewPagerPageEmpty;
import com.galdaro.visor.views.adapters.PDFVerticalPagerAdapter;
import com.galdaro.visor.views.verticalviewpager.VerticalViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kioskserver.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Read an issue, from the deep link of the Norte edition of the 17th. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

	private KioskServer mServer;
	private final AppHost mHost = new AppHost(false).drawFrames();
	/**
	 * Types of metric events stored since startKiosk, in the order they were seen.
	 */
	private List<String> mEvents;

	@Before
	public void startKiosk() throws Exception {
		mServer = AppHost.startKiosk(18080);
		AppHost.serveBind(PlayMediaService.class);
		mEvents = watchMetrics();
	}

	@After
	public void stopKiosk() {
		mServer.stop();
	}

	@Test
	public void readsPagesZoomsNavigatesAndResumesAtTheBookmark() throws Exception {
		// true: the issue must be wholly downloaded before it is opened.
		IPVDualPagerActivity reader = openIssue(mHost, true);
		ReaderJournal r = reader.reader;
		ViewPagerPage page = page(r);
		assertEquals(101, page.getPage().getId().intValue());
		// The PDF page is drawn at the page size: its 768 points fill the screen width.
		assertEquals(page.getWidth(), Math.round(768 * page.getZoom()));
		Bitmap png = BitmapFactory.decodeFile(AppHost.savePng(reader, File.createTempFile("reader", ".png")).getPath());
		int dark = 0;
		// Scans the rows 190 to 216 PDF points below the page top, turned into pixels by the zoom
		// plus the top offset. A pixel counts as dark when its low byte, the blue channel of the
		// ARGB int, is under 100.
		for (int y = (int) (page.getTopOffset() + 190 * page.getZoom()); y < page.getTopOffset() + 216 * page.getZoom(); y++) {
			for (int x = 0; x < png.getWidth(); x++) {
				dark += (png.getPixel(x, y) & 0xFF) < 100 ? 1 : 0;
			}
		}
		assertTrue("the date line of the PDF is drawn: " + dark, dark > 100);

		// min is the fit-width zoom, the floor that zooming out returns to.
		float min = page.getZoom();
		// Fingers moving from 180 to 480 px apart zoom in; one pinch lands between min and max,
		// and a second reaches max.
		pinch(reader, page, 180, 480);
		mHost.runUntil(null, 500);
		assertTrue(page.getZoom() > min && page.getZoom() < page.getZoomMax());
		pinch(reader, page, 180, 480);
		assertTrue(zoomReaches(page, page.getZoomMax()));
		// (Touches are ignored for a moment after each zoom.)
		mHost.runUntil(null, 500);
		// Fingers closing from 300 to 180 px apart zoom out, twice over, back to min.
		pinch(reader, page, 300, 180);
		mHost.runUntil(null, 500);
		pinch(reader, page, 300, 180);
		assertTrue(zoomReaches(page, min));
		mHost.runUntil(null, 500);
		// Two quick taps near the top centre zoom to max, and two more go back to min; tapAt
		// advances the clock 100 ms after each tap.
		tap(reader, page, 0.5f, 0.1f);
		tap(reader, page, 0.5f, 0.1f);
		assertTrue(zoomReaches(page, page.getZoomMax()));
		tap(reader, page, 0.5f, 0.1f);
		tap(reader, page, 0.5f, 0.1f);
		assertTrue(zoomReaches(page, min));

		// A right-to-left drag along the bottom of the horizontal pager moves on to item 2, whose
		// first page is 201.
		swipe(reader, r.getChildAt(0), 0.8f, 0.95f, 0.1f, 0.95f);
		shown(mHost, r, 201);
		assertTrue(mHost.runUntil(h -> VisorApp.getContext().getItemId() == 2, 3000));
		// An upward drag from 62% to 2% of the height moves down item 2's column to page 202,
		// vertical index 1.
		swipe(reader, r.getChildAt(0), 0.5f, 0.62f, 0.5f, 0.02f);
		shown(mHost, r, 202);
		assertEquals(1, r.getVerticalPage());

		CoverFlow navigator = navigator(r);
		// Thumbnail 3 opens page 301 at horizontal index 2; the navigator hides after a pick and
		// its use is stored as a VISITNAVIGATOR metric.
		pickInNavigator(r, 3);
		shown(mHost, r, 301);
		assertEquals(2, r.getHorizontalPage());
		assertEquals(View.GONE, navigator.getVisibility());
		assertTrue(mEvents.contains("VISITNAVIGATOR"));

		// Going back to item 2 lands on page 202 again, vertical index 1.
		pickInNavigator(r, 2);
		shown(mHost, r, 202);
		assertEquals(1, r.getVerticalPage());
		String key = VisorApp.getContext().getUniqueKeyOfCurrentDummy();
		// Leaving the reader stores a bookmark under the current dummy's key: item 2, vertical
		// page 1.
		mHost.back();
		BookmarkInfo bookmark = SharedPreferencesWrapper.getBookmark(key);
		assertEquals(2, bookmark.item_id);
		assertEquals(1, bookmark.vertical_page);

		// The issue is already downloaded, so one tap on the cover opens a new reader; the wait
		// requires an activity other than the first one.
		cover(mHost).performClick();
		assertTrue(mHost.runUntil(h -> h.current() instanceof IPVDualPagerActivity && h.current() != reader
				&& ((IPVDualPagerActivity) h.current()).reader != null, 20000));
		ReaderJournal again = ((IPVDualPagerActivity) mHost.current()).reader;
		// The new reader resumes at the bookmark: page 202 at horizontal 1, vertical 1.
		shown(mHost, again, 202);
		assertEquals(1, again.getHorizontalPage());
		assertEquals(1, again.getVerticalPage());
	}

	@Test
	public void pagesStillDownloadingShowPlaceholdersThatFillIn() throws Exception {
		// The latch holds every GET under item 4's path until countDown; other methods go straight
		// on to the normal handler.
		final CountDownLatch item4 = new CountDownLatch(1);
		mServer.getHttpServer().createContext("/kiosk/gaceta/p103/norte/4", ex -> {
			try {
				if (ex.getRequestMethod().equals("GET")) {
					item4.await();
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag and still serves the request below.
				Thread.currentThread().interrupt();
			}
			mServer.handle(ex);
		});
		try {
			// Opened through the deep link here, not through openIssue, so a bookmark can be
			// planted before the reader opens.
			mHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("visor://open/1/103")).setClass(AppHost.app(), SplashActivity.class));
			assertTrue(mHost.runUntilShown("17 de enero", 20000));
			String key = VisorApp.getContext().getUniqueKeyOfCurrentDummy();
			// A bookmark of an item the issue does not have opens the issue at its first page.
			SharedPreferencesWrapper.updateOrCreateBookmark(key, 99, 1);
			// false: opening as soon as the issue is readable, since item 4 cannot finish
			// downloading yet.
			IPVDualPagerActivity reader = openIssue(mHost, false);
			ReaderJournal r = reader.reader;
			shown(mHost, r, 101);
			assertEquals(0, r.getHorizontalPage());

			pickInNavigator(r, 4);
			// Item 4 is still held back, so its place shows a ViewPagerPageEmpty at horizontal
			// index 3.
			assertTrue(mHost.runUntil(h -> current(r) instanceof ViewPagerPageEmpty, 3000));
			assertEquals(3, r.getHorizontalPage());

			// Releasing the latch lets item 4 download, and the placeholder is replaced by page
			// 401.
			item4.countDown();
			assertTrue(mHost.runUntil(h -> current(r) instanceof ViewPagerPage, 10000));
			shown(mHost, r, 401);
		} finally {
			// A second countDown does nothing if the latch is already open; it frees a waiting
			// server handler when an assertion above fails.
			item4.countDown();
		}
	}

	private boolean zoomReaches(final ViewPagerPage page, final float zoom) {
		// Exact float equality: passes only once the zoom sits exactly on the target value.
		return mHost.runUntil(h -> page.getZoom() == zoom, 3000);
	}

	/** Records the type of each metric event the app stores in its Metric table. */
	static List<String> watchMetrics() {
		// The observer has no Handler, so onChange can run off the main thread; both lists are
		// synchronized for that.
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		// Row ids already recorded; every change re-queries the table, and without them events
		// would be added again.
		final List<Long> seen = Collections.synchronizedList(new ArrayList<Long>());
		AppHost.app().getContentResolver().registerContentObserver(DBClasses.EventEntry.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				// Rows come in _id order; each row's json column holds an object with a "type"
				// field.
				try (Cursor c = AppHost.app().getContentResolver().query(uri, new String[]{"_id", "json"}, null, null, "_id")) {
					while (c != null && c.moveToNext()) {
						if (!seen.contains(c.getLong(0))) {
							seen.add(c.getLong(0));
							events.add(new JSONObject(c.getString(1)).getString("type"));
						}
					}
				} catch (Exception e) {
					// A row that fails to read or parse becomes an unchecked exception from
					// onChange.
					throw new IllegalStateException(e);
				}
			}
		});
		return events;
	}

	static View cover(AppHost host) {
		ViewPager pager = (ViewPager) host.current().findViewById(R.id.single_viewpager);
		// The cover is looked up in the pager's first child view.
		return pager.getChildAt(0).findViewById(R.id.single_cover);
	}

	/**
	 * From the issue screen (or, with no screen yet, from the deep link of the Norte edition of the
	 * 17th): a tap on the cover downloads the issue, another opens it once it is readable (wholly
	 * downloaded, if asked).
	 */
	static IPVDualPagerActivity openIssue(final AppHost host, boolean whole) throws ReflectiveOperationException {
		// Only when no activity is showing yet is the deep link started; otherwise the current
		// issue screen is used.
		if (host.current() == null) {
			host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("visor://open/1/103")).setClass(AppHost.app(), SplashActivity.class));
			assertTrue(host.runUntilShown("17 de enero", 20000));
		}
		cover(host).performClick();
		final String key = VisorApp.getContext().getUniqueKeyOfCurrentDummy();
		// whole waits for the READ state stored in the database; otherwise it waits for the
		// in-memory DOWNLOADING_AND_READY_FOR_READING state.
		assertTrue(host.runUntil(h -> whole ? DBWrapper.getStateForDownload(key) == ProgressiveDownload.DownloadStates.READ
				: ProgressiveDownload.getInstance().getStateForId(key) == ProgressiveDownload.DownloadStates.DOWNLOADING_AND_READY_FOR_READING, 20000));
		cover(host).performClick();
		assertTrue(host.runUntil(h -> h.current() instanceof IPVDualPagerActivity && ((IPVDualPagerActivity) h.current()).reader != null, 20000));
		// A null condition just runs the host 500 ms so the reader can lay out before it is
		// returned.
		host.runUntil(null, 500);
		return (IPVDualPagerActivity) host.current();
	}

	/** The page view the reader shows (a ViewPagerPage, or a ViewPagerPageEmpty while its PDF is missing). */
	static ViewGroup current(ReaderJournal r) {
		// The reader's first child is the horizontal pager, and the visible column is the child
		// whose left edge equals the pager's scroll x. Returns null while no column lines up.
		ViewGroup pager = (ViewGroup) r.getChildAt(0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				VerticalViewPager column = (VerticalViewPager) pager.getChildAt(i);
				return ((PDFVerticalPagerAdapter) column.getAdapter()).getPageAt(column.getCurrentItem());
			}
		}
		return null;
	}

	static ViewPagerPage page(ReaderJournal r) {
		return (ViewPagerPage) current(r);
	}

	/** Runs until the reader has settled on the page of this id, and returns it. */
	static ViewPagerPage shown(AppHost host, final ReaderJournal r, final int pageId) {
		// getId is compared to an int, so it is unboxed; the wait fails after 3 s with the
		// expected page id as the message.
		assertTrue("page " + pageId, host.runUntil(h -> current(r) instanceof ViewPagerPage && page(r).getPage().getId() == pageId, 3000));
		return page(r);
	}

	static CoverFlow navigator(ReaderJournal r) {
		// Returns the first CoverFlow among the reader's direct children, or null.
		for (int i = 0; i < r.getChildCount(); i++) {
			if (r.getChildAt(i) instanceof CoverFlow) {
				return (CoverFlow) r.getChildAt(i);
			}
		}
		return null;
	}

	/** Opens the page navigator with its button and taps the thumbnail of a page. */
	static void pickInNavigator(ReaderJournal r, int thumbnail) {
		// Clicks each ImageButton that is a direct child of the reader; the navigator must be
		// visible afterwards.
		for (int i = 0; i < r.getChildCount(); i++) {
			if (r.getChildAt(i) instanceof android.widget.ImageButton) {
				r.getChildAt(i).performClick();
			}
		}
		CoverFlow navigator = navigator(r);
		assertEquals(View.VISIBLE, navigator.getVisibility());
		((ViewGroup) navigator.getChildAt(0)).getChildAt(thumbnail).performClick();
	}

	/** The view as it draws now. */
	static Bitmap drawn(View v) {
		// Each side is at least 1, because Bitmap.createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** A one-finger drag across the view, from and to fractions of its size. */
	static void swipe(Activity a, View v, float fx0, float fy0, float fx1, float fy1) {
		int[] loc = new int[2];
		// The activity dispatches in window coordinates, so the fractions are offset by the view's
		// window position.
		v.getLocationInWindow(loc);
		float x0 = loc[0] + v.getWidth() * fx0, y0 = loc[1] + v.getHeight() * fy0;
		float x1 = loc[0] + v.getWidth() * fx1, y1 = loc[1] + v.getHeight() * fy1;
		// Down, ten moves 10 ms apart along the straight line, then up at 110 ms.
		long down = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	static void tap(Activity a, View v, float fx, float fy) {
		tapAt(a, v, v.getWidth() * fx, v.getHeight() * fy);
	}

	/** A tap at a point of the view, in its pixels. */
	static void tapAt(Activity a, View v, float px, float py) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		float x = loc[0] + px, y = loc[1] + py;
		// Down and up 30 ms apart at the same point.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
		// Moving the clock on 100 ms after each tap puts the next tap clearly later.
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
	}

	/** Two fingers moving from d0 apart to d1 apart, level, around a point a third down the view. */
	static void pinch(Activity a, View v, float d0, float d1) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		// The centre is the middle of the width and one third of the height.
		float cx = loc[0] + v.getWidth() / 2f, cy = loc[1] + v.getHeight() / 3f;
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		// The first pointer keeps the default id 0 and the second gets id 1.
		pp[1].id = 1;
		long t = SystemClock.uptimeMillis();
		// The pointer index, 1, shifted into the action, so the POINTER_DOWN and POINTER_UP events
		// refer to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// With one pointer, fingers places only the left finger, at cx - d0 / 2.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, pp, fingers(cx, cy, d0, 1), 0, 0, 1, 1, 0, 0, 0, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_POINTER_DOWN | second, 2, pp, fingers(cx, cy, d0, 2), 0, 0, 1, 1, 0, 0, 0, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves over 150 ms, changing the distance evenly; 180 to 480 gives 30 px more per
			// step.
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 + i * 15, MotionEvent.ACTION_MOVE, 2, pp, fingers(cx, cy, d0 + (d1 - d0) * i / 10, 2), 0, 0, 1, 1, 0, 0, 0, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_POINTER_UP | second, 2, pp, fingers(cx, cy, d1, 2), 0, 0, 1, 1, 0, 0, 0, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 190, MotionEvent.ACTION_UP, 1, pp, fingers(cx, cy, d1, 1), 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static MotionEvent.PointerCoords[] fingers(float cx, float cy, float d, int n) {
		// Fingers sit level at cy, the first at cx - d/2 and the second at cx + d/2, with pressure
		// and size 1.
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = cx + (i == 0 ? -d / 2 : d / 2);
			pc[i].y = cy;
			pc[i].pressure = 1;
			pc[i].size = 1;
		}
		return pc;
	}
}
