/*
 * Tests app start under Robolectric, with the kiosk server started on port 18080 before each test
 * and stopped after it. The launcher intent must end on the MultiCabeceraActivity mosaic showing
 * both mastheads. Deep links sent through SplashActivity must open their issue, and an optional
 * third path segment selects the edition.
 */
package com.galdaro.jobs;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.galdaro.R;
import com.galdaro.host.AppHost;
import com.galdaro.visor.activities.CabeceraActivity;
import com.galdaro.visor.activities.MultiCabeceraActivity;
import com.galdaro.visor.activities.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kioskserver.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start, from the launcher intent and from a deep link. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private KioskServer mServer;
	private final AppHost mHost = new AppHost(false);

	@Before
	public void startKiosk() throws Exception {
		mServer = AppHost.startKiosk(18080);
	}

	@After
	public void stopKiosk() {
		mServer.stop();
	}

	@Test
	public void launcherIntentReachesTheMastheadsMosaic() {
		mHost.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(AppHost.app(), SplashActivity.class));
		assertTrue(mHost.runUntilShown("Viajes Semanal", 20000));
		assertTrue(mHost.current() instanceof MultiCabeceraActivity);
		assertTrue(mHost.screenText().contains("La Gaceta del Puerto"));
	}

	@Test
	public void deepLinkOpensItsIssueInItsEdition() {
		// The third segment, 1032, chooses the Sur edition. The next link has no edition and opens
		// issue 102 in CabeceraActivity with its pager at index 1.
		mHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("visor://open/1/103/1032")).setClass(AppHost.app(), SplashActivity.class));
		assertTrue(mHost.runUntilShown("Miércoles 17 de enero Sur", 20000));
		mHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("visor://open/1/102")).setClass(AppHost.app(), SplashActivity.class));
		assertTrue(mHost.runUntilShown("Martes 16 de enero", 20000));
		assertTrue(mHost.current() instanceof CabeceraActivity);
		assertEquals(1, ((ViewPager) mHost.current().findViewById(R.id.single_viewpager)).getCurrentItem());
	}
}
