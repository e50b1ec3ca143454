/*
 * Before each test, opens the sample issue in the reader under Robolectric with native graphics.
 * Each test then taps, swipes and draws the issue's page items, checking the activities they
 * start, the state of their views and the metric event names that ReaderTest.watchMetrics records.
 * tapPage turns Issue.xml coordinates into screen points through the page's offsets and zoom.
 * masItemIds parses the payloads the kiosk server received for MAS events. Set-up starts the
 * server before the media service and the metrics watch, and opens the reader last, so events sent
 * while the issue opens are caught too.
 */
package com.galdaro.jobs;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galdaro.R;
import com.galdaro.host.AppHost;
import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.activities.IPVSlideShowFullScreen;
import com.galdaro.visor.activities.VideoPlayerFullScreen;
import com.galdaro.visor.activities.WebActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.database.DBClasses;
import com.galdaro.visor.services.PlayMediaService;
import com.galdaro.visor.views.PlaybakControlsView;
import com.galdaro.visor.views.ReaderJournal;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.views.pageitems.hotspot.TargetButtonView;
import com.galdaro.visor.views.pageitems.slideshow.IPVSlideShowView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kioskserver.KioskServer;

import static com.galdaro.jobs.ReaderTest.drawn;
import static com.galdaro.jobs.ReaderTest.page;
import static com.galdaro.jobs.ReaderTest.shown;
import static com.galdaro.jobs.ReaderTest.swipe;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The interactive page items of the sample Issue.xml, each with the metric event it sends. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageItemsTest {

	private KioskServer mServer;
	/**
	 * drawn() bitmaps are compared across frames, which relies on the class's native graphics
	 * mode.
	 */
	private final AppHost mHost = new AppHost(false).drawFrames();
	/**
	 * Event type names in the order they were sent. Tests check both membership and counts, so
	 * repeats matter.
	 */
	private List<String> mEvents;
	private IPVDualPagerActivity mReader;
	private ReaderJournal mJournal;

	@Before
	public void openIssue() throws Exception {
		mServer = AppHost.startKiosk(18080);
		AppHost.serveBind(PlayMediaService.class);
		AppHost.playMedia(2000);
		mEvents = ReaderTest.watchMetrics();
		mReader = ReaderTest.openIssue(mHost, true);
		mJournal = mReader.reader;
	}

	@After
	public void stopKiosk() {
		mServer.stop();
	}

	@Test
	public void linksGoToTheirPagesWebPagesArticlesAndMail() {
		// On page 101 the point (205, 620) is a page link; it lands on page 201 and sends
		// PAGELINK.
		tapPage(page(mJournal), 205, 620);
		shown(mHost, mJournal, 201);
		assertTrue(mEvents.contains("PAGELINK"));
		// A left-to-right swipe along the bottom edge goes back to page 101.
		swipe(mReader, mJournal.getChildAt(0), 0.1f, 0.95f, 0.8f, 0.95f);
		ViewPagerPage page = shown(mHost, mJournal, 101);

		tapPage(page, 205, 770);
		assertTrue(mHost.runUntil(h -> h.current() instanceof WebActivity, 3000));
		String url = "http://127.0.0.1:18080/kiosk/web/puerto.html";
		WebView web = mHost.current().findViewById(R.id.weblink_webView);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// The web view finishing the page sends the visit.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertTrue(mEvents.contains("VISITURL"));
		mHost.back();

		tapPage(page, 384, 370);
		assertTrue(mHost.runUntil(h -> h.current() instanceof WebActivity, 3000));
		String article = mHost.current().getIntent().getStringExtra(WebActivity.URI_WEB);
		// The article link resolves to a file under the app's output folder, and that file must
		// exist.
		assertEquals("file://" + VisorApp.getContext().getFullPathOutputFolder() + "html/art1.html", article);
		assertTrue(new File(article.substring("file://".length())).isFile());
		mHost.back();
		assertTrue(mEvents.contains("ARTLINK"));

		tapPage(page, 563, 770);
		// The mail link is the last started intent, so this waits for an ACTION_SEND at the end of
		// the started list.
		assertTrue(mHost.runUntil(h -> !h.started().isEmpty() && Intent.ACTION_SEND.equals(last(h.started()).getAction()), 3000));
		Intent mail = last(mHost.started());
		assertArrayEquals(new String[]{"redaccion@gaceta.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Carta al director", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The events of the links carry their page item's id (the web link's MAS event goes at the tap and when its page closes).
		assertTrue(mHost.runUntil(h -> masItemIds(10).equals(Arrays.asList("1013", "1013", "1014")) && masItemIds(8).equals(Arrays.asList("1")), 3000));
		// try-with-resources closes the cursor. The LIKE filter picks the stored ARTLINK event,
		// whose JSON must carry the item id "1".
		try (Cursor c = AppHost.app().getContentResolver().query(DBClasses.EventEntry.CONTENT_URI, new String[]{"json"}, "json LIKE '%\"ARTLINK\"%'", null, null)) {
			assertTrue(c.moveToFirst() && c.getString(0).contains("\"eventData\":{\"kind\":\"id\",\"id\":\"1\"}"));
		}
	}

	@Test
	public void slideshowsVideosAudioAnd360ViewPlay() {
		swipe(mReader, mJournal.getChildAt(0), 0.8f, 0.95f, 0.1f, 0.95f);
		ViewPagerPage page = shown(mHost, mJournal, 201);
		IPVSlideShowView slides = (IPVSlideShowView) page.getChildAt(0);
		// A swipe across the slideshow moves its slides and leaves the reader on the same page.
		swipe(mReader, slides, 0.9f, 0.5f, 0.1f, 0.5f);
		assertTrue(mHost.runUntil(h -> slides.getCurrentSlide() == 1, 3000));
		assertTrue(mEvents.contains("SLIDESHOW"));
		tapPage(page, 384, 420);
		assertTrue(mHost.runUntil(h -> h.current() instanceof IPVSlideShowFullScreen, 3000));
		Activity full = mHost.current();
		IPVSlideShowView fullSlides = (IPVSlideShowView) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
		// The full-screen slideshow opens on the slide the inline one was showing.
		assertEquals(1, fullSlides.getCurrentSlide());
		swipe(full, fullSlides, 0.9f, 0.5f, 0.1f, 0.5f);
		assertTrue(mHost.runUntil(h -> fullSlides.getCurrentSlide() == 2, 3000));
		// The white caption stands on a dark ground.
		Bitmap screen = drawn(full.getWindow().getDecorView());
		// Samples a pixel two in from the bottom-left corner; a luminance below 0.5 counts as
		// dark.
		assertTrue(Color.luminance(screen.getPixel(2, screen.getHeight() - 2)) < 0.5f);
		mHost.back();

		tapPage(page, 384, 810);
		mHost.runUntil(null, 500);
		// The inline video is the third child of the page's second item.
		android.widget.VideoView inline = (android.widget.VideoView) ((ViewGroup) page.getChildAt(1)).getChildAt(2);
		assertTrue(shadowOf(inline).getVideoURIString().endsWith("/media/regata.mp4"));
		assertEquals(ShadowVideoView.START, shadowOf(inline).getCurrentVideoState());
		// Leaving the page stops the video and sends its play.
		swipe(mReader, mJournal.getChildAt(0), 0.5f, 0.62f, 0.5f, 0.02f);
		page = shown(mHost, mJournal, 202);
		assertTrue(mHost.runUntil(h -> Collections.frequency(mEvents, "PLAY") == 1, 2000));

		View view360 = page.getChildAt(1);
		Bitmap frame = drawn(view360);
		// The 360 view animates by itself, so a later drawing must differ from the first.
		assertTrue(mHost.runUntil(h -> !drawn(view360).sameAs(frame), 3000));

		tapPage(page, 384, 280);
		assertTrue(mHost.runUntil(h -> IPVDualPagerActivity.mMediaService.isPlaying(), 3000));
		// The playback controls are the last child of the journal.
		View controls = mJournal.getChildAt(mJournal.getChildCount() - 1);
		assertTrue(controls instanceof PlaybakControlsView && controls.getVisibility() == View.VISIBLE);
		controls.findViewById(R.id.audio_play_img).performClick();
		assertFalse(IPVDualPagerActivity.mMediaService.isPlaying());
		// Clicking the same button a second time ends with nothing playing and a second PLAY
		// event.
		controls.findViewById(R.id.audio_play_img).performClick();
		assertTrue(mHost.runUntil(h -> Collections.frequency(mEvents, "PLAY") == 2, 5000));
		assertFalse(IPVDualPagerActivity.mMediaService.isPlaying());

		tapPage(page, 384, 850);
		assertTrue(mHost.runUntil(h -> h.current() instanceof VideoPlayerFullScreen, 3000));
		assertTrue(mHost.current().getIntent().getData().getPath().endsWith("/media/regata.mp4"));
		mHost.back();
		// The full-screen video's PLAY is already counted by the time back returns, so no wait is
		// needed.
		assertEquals(3, Collections.frequency(mEvents, "PLAY"));
		// A downward swipe leaves page 202, which sends VIEW360.
		swipe(mReader, mJournal.getChildAt(0), 0.5f, 0.05f, 0.5f, 0.65f);
		assertTrue(mHost.runUntil(h -> mEvents.contains("VIEW360"), 3000));

		// A reader that is gone no longer listens for the end of a play.
		PlayMediaService service = IPVDualPagerActivity.mMediaService;
		mReader.finish();
		mHost.destroyFinished();
		// Reads the private listener set by reflection; it must be empty once the reader is
		// destroyed.
		assertTrue(((Set<?>) AppHost.field(service, PlayMediaService.class, "mPlayStoppedListeners")).isEmpty());
	}

	@Test
	public void layersShowHideAndMoveStripsSlideButtonsShowTargets() {
		swipe(mReader, mJournal.getChildAt(0), 0.8f, 0.95f, 0.1f, 0.95f);
		shown(mHost, mJournal, 201);
		swipe(mReader, mJournal.getChildAt(0), 0.8f, 0.95f, 0.1f, 0.95f);
		ViewPagerPage page = shown(mHost, mJournal, 301);
		View note = page.getChildAt(1), strip = page.getChildAt(2);
		started(page);
		assertTrue(mEvents.contains("LAYER"));

		float x = note.getX();
		int layers = Collections.frequency(mEvents, "LAYER");
		// Drags the note beyond its own bounds. It must end up more than 50 px to the left and
		// send one more LAYER.
		swipe(mReader, note, 0.5f, 0.5f, -0.5f, 1.5f);
		mHost.runUntil(null, 300);
		assertTrue(note.getX() < x - 50);
		assertEquals(layers + 1, Collections.frequency(mEvents, "LAYER"));
		// (Clear of the tab target drawn over most of the strip.)
		swipe(mReader, strip, 0.05f, 0.5f, -0.4f, 0.5f);
		assertTrue(mHost.runUntil(h -> mEvents.contains("STRIP"), 1000));
		// A tap on free space hides the layer object that hides.
		tapPage(page, 700, 150);
		// A positive translation means the note has slid out, the reverse of the zero that
		// started() waits for.
		assertTrue(mHost.runUntil(h -> note.getTranslationX() > 0, 6000));

		TargetButtonView firstTab = (TargetButtonView) page.getChildAt(4);
		assertEquals(View.VISIBLE, firstTab.getVisibility());
		tapPage(page, 300, 655);
		// The tap hides the first tab and shows exactly one target.
		assertTrue(mHost.runUntil(h -> firstTab.getVisibility() != View.VISIBLE && targets(page) == 1, 2000));
		assertTrue(mEvents.contains("HOTSPOT"));
		tapPage(page, 140, 540);
		assertTrue(mHost.runUntil(h -> targets(page) == 2, 2000));
		// The links inside the layer object and the targets open their web page or move the reader.
		for (int[] at : new int[][]{{190, 340}, {630, 770}}) {
			tapPage(page, at[0], at[1]);
			assertTrue(mHost.runUntil(h -> h.current() instanceof WebActivity, 3000));
			mHost.back();
		}
		// This point moves the reader to page 401.
		tapPage(page, 280, 1000);
		shown(mHost, mJournal, 401);
		// Reached by the navigator or by a page link, the page starts its items as when reached by a swipe.
		ReaderTest.pickInNavigator(mJournal, 3);
		started(shown(mHost, mJournal, 301));
		// The next swipe, the user's own, sends its page visit.
		int visits = Collections.frequency(mEvents, "VISITPAGE");
		swipe(mReader, mJournal.getChildAt(0), 0.8f, 0.95f, 0.1f, 0.95f);
		shown(mHost, mJournal, 401);
		assertTrue(mHost.runUntil(h -> Collections.frequency(mEvents, "VISITPAGE") == visits + 1, 2000));
		ReaderTest.pickInNavigator(mJournal, 0);
		// The link at (563, 620) on page 101 leads to page 301.
		tapPage(shown(mHost, mJournal, 101), 563, 620);
		started(shown(mHost, mJournal, 301));
	}

	@Test
	public void htmlWidgetsLoadTheirPageAndEmbeddedViewsScroll() {
		ReaderTest.pickInNavigator(mJournal, 4);
		ViewPagerPage page = shown(mHost, mJournal, 401);
		WebView web = (WebView) ((ViewGroup) page.getChildAt(0)).getChildAt(0);
		// The widget's web view stays GONE until its item is tapped.
		assertEquals(View.GONE, web.getVisibility());
		tapPage(page, 384, 350);
		assertTrue(mHost.runUntil(h -> web.getVisibility() == View.VISIBLE, 2000));
		String url = "file://" + VisorApp.getContext().getFullPathOutputFolder() + "html/agenda.html";
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertTrue(new File(url.substring("file://".length())).isFile());
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertTrue(mEvents.contains("VISITURL"));

		View embedded = page.getChildAt(1);
		Bitmap before = drawn(embedded);
		// The vertical swipe scrolls the embedded view; the reader's position must stay at
		// horizontal 3, vertical 0.
		swipe(mReader, embedded, 0.5f, 0.9f, 0.5f, 0.1f);
		mHost.runUntil(null, 500);
		assertFalse(drawn(embedded).sameAs(before));
		assertEquals(3, mJournal.getHorizontalPage());
		assertEquals(0, mJournal.getVerticalPage());
	}

	/** Runs until the layer, the movable object and the strip of page 301 have come in. */
	private void started(ViewPagerPage page) {
		View map = page.getChildAt(0), note = page.getChildAt(1), strip = page.getChildAt(2);
		// All three must hold at once: the map fully opaque, the note not shifted and the strip at
		// x 0.
		assertTrue(mHost.runUntil(h -> map.getAlpha() == 1 && note.getTranslationX() == 0 && strip.getX() == 0, 4000));
	}

	/** The shown targets of the page's buttons. */
	private static int targets(ViewPagerPage page) {
		int shown = 0;
		for (int i = 0; i < page.getChildCount(); i++) {
			// The alpha check keeps a fully faded target that is still VISIBLE out of the count.
			shown += page.getChildAt(i) instanceof TargetButtonView && page.getChildAt(i).getVisibility() == View.VISIBLE
					&& page.getChildAt(i).getAlpha() > 0 ? 1 : 0;
		}
		return shown;
	}

	/** The page item id (the sixth value) of each MAS event of this id the MAS service received. */
	private List<String> masItemIds(int id) {
		// After "id":<id>, skips five comma-ended values of the "values" array and captures the
		// sixth quoted string. For example, ["a",1,2,3,4,"1013"] gives 1013. A value that contains
		// a comma would shift the match.
		Pattern values = Pattern.compile("\"id\":" + id + ",.*\"values\":\\[(?:[^,]*,){5}\"([^\"]*)\"");
		return new ArrayList<String>(mServer.getReceived()).stream().map(values::matcher).filter(Matcher::find).map(m -> m.group(1)).collect(Collectors.toList());
	}

	private static Intent last(List<Intent> intents) {
		// Throws on an empty list, so callers check for a non-empty list first.
		return intents.get(intents.size() - 1);
	}

	/** A single tap at a point given in the page's own units (those of Issue.xml). */
	private void tapPage(ViewPagerPage page, int x, int y) {
		// For example, with zoom 1.5 and a left offset of 10, x 205 maps to 10 + 307.5 = 317.5
		// screen pixels.
		ReaderTest.tapAt(mReader, page, page.getLeftOffset() + x * page.getZoom(), page.getTopOffset() + y * page.getZoom());
	}
}
