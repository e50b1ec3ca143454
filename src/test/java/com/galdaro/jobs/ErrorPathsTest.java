/*
 * Robolectric tests that launch the app from its splash screen against a local kiosk server on
 * port 18080 and check three error paths: the no-connection bar and its retry, the update screen
 * shown when the kiosk list requires a newer app, and the version gate applied by both list
 * parsers. A test that leaves a server running stores it in mServer so the @After hook stops it.
 * findText walks a view tree to reach buttons by their exact label. accepted feeds a one-element
 * XML document straight to a parser without starting the app.
 */
package com.galdaro.jobs;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdaro.host.AppHost;
import com.galdaro.visor.activities.MultiCabeceraActivity;
import com.galdaro.visor.activities.SplashActivity;
import com.galdaro.visor.fragments.UpdateFragment;
import com.galdaro.visor.xml.parser.InvalidateXMLException;
import com.galdaro.visor.xml.parser.publication.PublicationParserSax2;
import com.galdaro.visor.xml.parser.publicationtype.PublicationTypesParserSax2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import kioskserver.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The no-connection bar and its retry, and the "update the app" screen. */
@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest {

	/**
	 * Set only by tests that leave a server running. It stays null if the first test fails before
	 * its second server starts, which is why stopKiosk checks for null.
	 */
	private KioskServer mServer;
	private final AppHost mHost = new AppHost(false);

	@After
	public void stopKiosk() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	private void startApp() {
		mHost.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(AppHost.app(), SplashActivity.class));
	}

	/**
	 * Depth-first search in pre-order that returns the first view whose whole text equals the
	 * given text exactly, or null. A missing label therefore fails the test with a
	 * NullPointerException at the caller's performClick.
	 */
	private static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		// The instanceof test sits in the loop condition, so a view that is not a group runs no
		// iterations and falls through to null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void noConnectionBarRetryReloadsOnceTheServerIsBack() throws Exception {
		// Starting and at once stopping a kiosk frees the port so nothing answers there, and with
		// the network also off, the first load must end on the no-connection bar.
		AppHost.startKiosk(18080).stop();
		AppHost.setNetwork(false);
		startApp();
		assertTrue(mHost.runUntilShown("No hay conexión a Internet", 20000));
		assertTrue(mHost.current() instanceof MultiCabeceraActivity);
		assertFalse(mHost.screenText().contains("Viajes Semanal"));

		// The server must be listening and the network on before the retry click; otherwise the
		// retry would fail again and the bar would stay.
		mServer = AppHost.startKiosk(18080);
		AppHost.setNetwork(true);
		findText(mHost.current().getWindow().getDecorView(), "Reintentar").performClick();
		assertTrue(mHost.runUntilShown("Viajes Semanal", 20000));
		assertFalse(mHost.screenText().contains("No hay conexión a Internet"));
	}

	@Test
	public void kioskListForANewerAppShowsTheUpdateScreen() throws Exception {
		File root = AppHost.copyOfKiosk();
		// Changing the list's andrversion from "0" to "2.10" puts it above the running app, as the
		// last test shows "2.10" being rejected.
		Path list = root.toPath().resolve("kiosk/quioscos.xml");
		Files.write(list, new String(Files.readAllBytes(list), StandardCharsets.UTF_8)
				.replace("andrversion=\"0\"", "andrversion=\"2.10\"").getBytes(StandardCharsets.UTF_8));
		mServer = AppHost.startKiosk(18080, root);
		startApp();
		assertTrue(mHost.runUntilShown("Hay una versión nueva de la aplicación", 20000));
		MultiCabeceraActivity mosaic = (MultiCabeceraActivity) mHost.current();
		assertTrue(mosaic.getSupportFragmentManager().findFragmentByTag(UpdateFragment.TAG) != null);
		findText(mosaic.getWindow().getDecorView(), "Actualizar").performClick();
		// Robolectric records the started intent instead of opening a store, so the test can
		// inspect the market URI built from the package name.
		Intent store = shadowOf(mosaic).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + mosaic.getPackageName(), store.getDataString());
	}

	/**
	 * For root "tpus" and andrversion "2.9" this parses <tpus andrversion="2.9"/>, and a null
	 * version omits the attribute. It returns false only on InvalidateXMLException; any other
	 * exception propagates and fails the test.
	 */
	private static boolean accepted(String root, String andrversion) throws Exception {
		String xml = "<" + root + (andrversion == null ? "" : " andrversion=\"" + andrversion + "\"") + "/>";
		ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
		try {
			// "tpus" goes to the publication-types parser and every other root to the publication
			// parser, so both gates are checked with the same inputs.
			if (root.equals("tpus")) {
				new PublicationTypesParserSax2(in).parse();
			} else {
				new PublicationParserSax2(in).parse();
			}
			return true;
		} catch (InvalidateXMLException e) {
			return false;
		}
	}

	@Test
	public void versionGateOfKioskAndIssueLists() throws Exception {
		// The app is 2.9.201802222332
		for (String root : new String[] {"tpus", "pubs"}) {
			assertTrue(accepted(root, null));
			assertTrue(accepted(root, "0"));
			assertTrue(accepted(root, "2.9"));
			assertTrue(accepted(root, "2.9.201802222332"));
			// Each dotted part is compared as a number from the left: "1.99.999999999999" passes
			// because 1 is below 2, while "2.10" fails because 10 is above 9 even though it sorts
			// lower as text.
			assertTrue(accepted(root, "1.99.999999999999"));
			assertFalse(accepted(root, "2.9.201802222333"));
			assertFalse(accepted(root, "2.10"));
			assertFalse(accepted(root, "3"));
			assertFalse(accepted(root, "3.0-beta"));
		}
	}
}
