/*
 * Each test starts a local kiosk server and deep-links into the app through SplashActivity. It
 * then waits for CabeceraActivity before working the issue carousel. open() must come first in
 * every test, because stopKiosk stops the server it sets and frees the fixed port for the next
 * test. assertCover finds a built carousel page by title prefix and compares one pixel of its
 * loaded cover with the sample image the kiosk serves. Default qualifiers give the handset layout,
 * and "xlarge-land" gives the tablet layout with editions, the supplements panel and the weekly
 * strip.
 */
package com.galdaro.jobs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.R;
import com.galdaro.host.AppHost;
import com.galdaro.visor.activities.CabeceraActivity;
import com.galdaro.visor.activities.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import kioskserver.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Browse a masthead's issues: covers, dates, prices, editions, supplements, weekly view. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/**
	 * Set only by open(); stopKiosk expects it set, so every test calls open() before anything
	 * else.
	 */
	private KioskServer mServer;
	private final AppHost mHost = new AppHost(false);

	@After
	public void stopKiosk() {
		mServer.stop();
	}

	private void open(String options, String path) throws Exception {
		// A null options string serves the stock kiosk; otherwise a copy of the kiosk is served
		// with the given XML key/value fragment, such as the weeklyView flag.
		mServer = options == null ? AppHost.startKiosk(18080) : AppHost.startKiosk(18080, AppHost.copyOfKioskWithOptions(options));
		mHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("visor://open" + path)).setClass(AppHost.app(), SplashActivity.class));
		assertTrue(mHost.runUntil(h -> h.current() instanceof CabeceraActivity, 20000));
	}

	/** Waits for the cover of the carousel page whose title starts with the given text, and checks it is the given sample file. */
	private void assertCover(String title, String file) {
		ViewGroup pager = (ViewGroup) mHost.current().findViewById(R.id.single_viewpager);
		// Only the pages the ViewPager has built as children are searched, so a title beyond them
		// ends in the "no page" error.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (((TextView) pager.getChildAt(i).findViewById(R.id.single_title)).getText().toString().startsWith(title)) {
				ImageView cover = (ImageView) pager.getChildAt(i).findViewById(R.id.single_cover);
				Bitmap expected = BitmapFactory.decodeFile("stubs/kiosk/kiosk/gaceta/" + file);
				// The cover loads asynchronously, so this polls until the drawable is a
				// BitmapDrawable whose pixel at that one point equals the sample's; any other
				// drawable keeps the check false.
				assertTrue(title, mHost.runUntil(h -> cover.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(75, 150) == expected.getPixel(75, 150), 5000));
				return;
			}
		}
		throw new AssertionError("no page " + title);
	}

	@Test
	public void handsetCarouselShowsCoversSupplementsAndTheNextPage() throws Exception {
		open(null, "/1");
		// Waits for the supplement title to show, so the carousel and its add-ons have loaded
		// before any cover is checked.
		assertTrue(mHost.runUntilShown("Suplemento Cultura", 10000));
		assertCover("Miércoles 17 de enero", "p103/norte/cover.png");
		assertCover("Martes 16 de enero", "p102/norte/cover.png");
		// The forward button moves the pager from its first item to the next, which then loads the
		// older issue's page.
		mHost.current().findViewById(R.id.single_fordward_btn).performClick();
		assertEquals(1, ((ViewPager) mHost.current().findViewById(R.id.single_viewpager)).getCurrentItem());
		assertTrue(mHost.runUntilShown("Lunes 15 de enero", 10000));
		assertTrue(mHost.runUntil(h -> h.current().findViewById(R.id.single_addons_panel).getVisibility() == View.GONE, 5000));
	}

	@Test
	public void paidIssuesShowTheirPrice() throws Exception {
		open(null, "/2");
		// The newest issue, which a subscription also sells, shows no price; the older one shows its price.
		assertTrue(mHost.runUntilShown("2,50 €", 10000));
		ViewGroup pager = (ViewGroup) mHost.current().findViewById(R.id.single_viewpager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			String title = ((TextView) pager.getChildAt(i).findViewById(R.id.single_title)).getText().toString();
			// Every built page but the priced one must show an empty price text, including the
			// newest issue that a subscription also sells.
			assertEquals(title, title.equals("Rutas de montaña") ? "2,50 €" : "", ((TextView) pager.getChildAt(i).findViewById(R.id.single_price)).getText().toString());
		}
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletSwitchesEditionAndOpensTheSupplementsPanel() throws Exception {
		open(null, "/1");
		assertTrue(mHost.runUntilShown("Sur", 10000));
		assertCover("Miércoles 17 de enero Norte", "p103/norte/cover.png");
		// The edition button opens the editions list; clicking its second row switches both the
		// title suffix and the cover to that edition.
		mHost.current().findViewById(R.id.single_edition_button).performClick();
		AdapterView<?> editions = (AdapterView<?>) mHost.current().findViewById(R.id.editions_list_view);
		editions.performItemClick(editions.getChildAt(1), 1, 1);
		assertTrue(mHost.runUntilShown("Miércoles 17 de enero Sur", 5000));
		assertCover("Miércoles 17 de enero Sur", "p103/sur/cover.png");
		View panel = mHost.current().findViewById(R.id.single_addons_panel);
		// The tablet supplements panel starts shifted off to the side, and the add-ons button
		// slides it back to zero offset.
		assertTrue(panel.getTranslationX() > 0);
		mHost.current().findViewById(R.id.single_addons_button).performClick();
		assertTrue(mHost.runUntil(h -> panel.getTranslationX() == 0, 2000));
		assertTrue(mHost.screenText().contains("Suplemento Cultura"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void weeklyViewListsPastIssuesByDate() throws Exception {
		// The options fragment turns on the weekly view in the served kiosk.
		open("<key>weeklyView</key><true/>", "/1");
		assertTrue(mHost.runUntilShown("15/01/2024", 10000));
		mHost.current().findViewById(R.id.weekly_scrollview_button).performClick();
		ViewGroup strip = (ViewGroup) mHost.current().findViewById(R.id.weekly_viewpager);
		// Clicks the image of each strip item whose text matches the date; afterwards the pager
		// must sit on its third item, the issue with that date.
		for (int i = 0; i < strip.getChildCount(); i++) {
			if (((TextView) strip.getChildAt(i).findViewById(R.id.weekly_item_text)).getText().toString().equals("15/01/2024")) {
				strip.getChildAt(i).findViewById(R.id.weekly_item_image).performClick();
			}
		}
		assertEquals(2, ((ViewPager) mHost.current().findViewById(R.id.single_viewpager)).getCurrentItem());
	}

	@Test
	public void weeklyConfigOnAHandsetLoadsTheNextPage() throws Exception {
		// On a handset, the weekly option must not stop the forward button from loading the next
		// page.
		open("<key>weeklyView</key><true/>", "/1");
		mHost.current().findViewById(R.id.single_fordward_btn).performClick();
		assertTrue(mHost.runUntilShown("Lunes 15 de enero", 10000));
	}
}
