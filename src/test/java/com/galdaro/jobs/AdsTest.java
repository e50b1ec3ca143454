package com.galdaro.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.galdaro.R;
import com.galdaro.host.AppHost;
import com.galdaro.visor.activities.CabeceraActivity;
import com.galdaro.visor.activities.MultiCabeceraActivity;
import com.galdaro.visor.activities.SplashActivity;
import com.galdaro.visor.ads.InterstitialAds;
import com.galdaro.visor.banners.BannersManager;
import com.galdaro.visor.fragments.SingleViewFragment;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kioskserver.KioskServer;

import static com.galdaro.host.AppHost.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The interstitial the splash waits for and the banners of the issue screens, as configured. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	private KioskServer mServer;
	/**
	 * A new AppHost per test, since JUnit builds the class once for each test method, so the app's
	 * singletons are reset before each launch.
	 */
	private final AppHost mHost = new AppHost(false);

	@After
	public void stopKiosk() {
		mServer.stop();
	}

	/**
	 * Returns the splash rather than the current screen, so a test can read the splash's fields
	 * after it has moved on; fails if the text is not shown within 30 seconds.
	 */
	private Activity start(String shown) {
		Activity splash = mHost.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(AppHost.app(), SplashActivity.class));
		assertTrue(mHost.runUntilShown(shown, 30000));
		return splash;
	}

	/** Opens the Gaceta's issues from the mastheads mosaic; returns their banner. */
	private View banner() {
		GridView grid = AppHost.find(mHost.current().getWindow().getDecorView(), GridView.class);
		// Position 0 of the mastheads mosaic is the Gaceta, whose issues screen shows the date
		// awaited next.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(mHost.runUntilShown("Miércoles 17 de enero", 20000));
		return mHost.current().findViewById(R.id.bannerSingleWebView);
	}

	@Test
	public void splashWaitsForTheInterstitialAndIssueScreensRequestBanners() throws Exception {
		File root = AppHost.copyOfKiosk();
		File plist = new File(root, "kiosk/globalpayload_appandroid/IPVconfig.plist");
		// The advserver entry goes right after the options dict opens; if the plist's text does
		// not match exactly, nothing is added.
		Files.write(plist.toPath(), new String(Files.readAllBytes(plist.toPath()), StandardCharsets.UTF_8).replace("<key>options</key>\n  <dict>",
				"<key>options</key>\n  <dict><key>advserver</key><dict><key>adname</key><string>dfp</string><key>idserver</key><string>/6499/kiosko/intersticial</string>"
						+ "<key>idbanner</key><string>/6499/kiosko/banner</string></dict>").getBytes(StandardCharsets.UTF_8));
		mServer = AppHost.startKiosk(18080, root);
		// The kiosk list comes over a network, not at once, so the splash's UI thread sets the interstitial up first.
		mServer.getHttpServer().createContext("/kiosk/quioscos.xml", ex -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			mServer.handle(ex);
		});
		Activity splash = start("Viajes Semanal");
		// No ad comes under Robolectric: the splash went on once the request failed.
		InterstitialAds ads = (InterstitialAds) field(splash, SplashActivity.class, "mAds");
		assertNotNull(ads);
		assertFalse(ads.isLoading());
		assertTrue(mHost.current() instanceof MultiCabeceraActivity);
		// An issue screen requests its banner from the configured block.
		assertEquals("/6499/kiosko/banner", bannerUnit());
	}

	@Test
	public void withBannersOnlyTheSplashGoesOnAndIssueScreensRequestThem() throws Exception {
		// With only idbanner and no adname or idserver, the splash creates no interstitial, so
		// mAds stays null.
		mServer = AppHost.startKiosk(18080, AppHost.copyOfKioskWithOptions("<key>advserver</key><dict><key>idbanner</key><string>/6499/kiosko/banner</string></dict>"));
		assertNull(field(start("Viajes Semanal"), SplashActivity.class, "mAds"));
		assertEquals("/6499/kiosko/banner", bannerUnit());
	}

	/** The ad unit the Gaceta's issue screen requests its banner from. */
	private String bannerUnit() {
		banner();
		// Reaches the banner's ad unit through the fragment tagged SingleViewFragment, then its
		// bannerMngr, then that manager's mAdLoader.
		Object banners = field(((CabeceraActivity) mHost.current()).getSupportFragmentManager().findFragmentByTag("SingleViewFragment"), SingleViewFragment.class, "bannerMngr");
		return ((PublisherAdView) field(banners, BannersManager.class, "mAdLoader")).getAdUnitId();
	}

	@Test
	public void withNoAdServerNothingWaitsAndNoBannerShows() throws Exception {
		mServer = AppHost.startKiosk(18080);
		assertNull(field(start("Viajes Semanal"), SplashActivity.class, "mAds"));
		// With no advserver the banner view is hidden.
		assertEquals(View.GONE, banner().getVisibility());
	}
}
