/*
 * Tests choosing a masthead from the MultiCabeceraActivity mosaic, both in its native grid and in
 * its web-view form, each against a kiosk on port 18080. startMosaic launches from the splash
 * screen and waits for the "Viajes Semanal" tile before each test clicks. The third test edits a
 * copy of the kiosk so that one masthead requires a newer app and another has issues that cannot
 * be loaded, then stops the server to reach the unreachable path.
 */
package com.galdaro.jobs;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;

import com.galdaro.R;
import com.galdaro.host.AppHost;
import com.galdaro.visor.activities.CabeceraActivity;
import com.galdaro.visor.activities.MultiCabeceraActivity;
import com.galdaro.visor.activities.SplashActivity;
import com.galdaro.visor.web.MulticabeceraJSInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import kioskserver.KioskServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choose a masthead in the native and in the web-view mosaic. */
@RunWith(RobolectricTestRunner.class)
public class MastheadTest {

	private KioskServer mServer;
	private final AppHost mHost = new AppHost(false);

	@After
	public void stopKiosk() {
		// There is no null check, so every test must assign mServer before anything can fail.
		mServer.stop();
	}

	private void startMosaic() {
		mHost.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(AppHost.app(), SplashActivity.class));
		assertTrue(mHost.runUntilShown("Viajes Semanal", 20000));
		assertTrue(mHost.current() instanceof MultiCabeceraActivity);
	}

	@Test
	public void nativeMosaicOpensTheChosenMasthead() throws Exception {
		mServer = AppHost.startKiosk(18080);
		startMosaic();
		GridView grid = AppHost.find(mHost.current().getWindow().getDecorView(), GridView.class);
		// Grid position 1 (id 1) is the masthead whose issues include "Islas del Atlántico", which
		// opens in a CabeceraActivity.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertTrue(mHost.runUntilShown("Islas del Atlántico", 20000));
		assertTrue(mHost.current() instanceof CabeceraActivity);
	}

	@Test
	public void webViewMosaicOpensTheMastheadThePageAsksFor() throws Exception {
		// The multicabeceraWebView option replaces the grid with a WebView loaded from HTML data.
		mServer = AppHost.startKiosk(18080, AppHost.copyOfKioskWithOptions("<key>multicabeceraWebView</key><true/>"));
		startMosaic();
		WebView web = (WebView) mHost.current().findViewById(R.id.kiosk_webview);
		// The page lists masthead 2 in a data-id attribute, and openTPU with that id is sent just
		// as the page's script would send it.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("data-id=\"2\""));
		((MulticabeceraJSInterface) shadowOf(web).getJavascriptInterface("Android")).jsHandler("openTPU", "{\"id\":\"2\"}");
		assertTrue(mHost.runUntilShown("Islas del Atlántico", 20000));
		assertTrue(mHost.current() instanceof CabeceraActivity);

		// Without a connection the mosaic falls back to the native grid, with the no-connection bar.
		mHost.current().finish();
		AppHost.setNetwork(false);
		// The mosaic is started directly after the network goes off, to check that it falls back
		// to the native grid.
		mHost.start(new Intent(AppHost.app(), MultiCabeceraActivity.class));
		assertTrue(AppHost.find(mHost.current().getWindow().getDecorView(), GridView.class) != null);
		assertTrue(mHost.runUntilShown("Viajes Semanal", 5000));
		assertTrue(mHost.screenText().contains("No hay conexión a Internet"));
	}

	@Test
	public void aMastheadNeedingANewerAppOpensTheUpdateScreenAndAnUnreachableOneRestartsTheMosaic() throws Exception {
		File kiosk = AppHost.copyOfKiosk();
		Path pubs = kiosk.toPath().resolve("kiosk/viajes/pubs.xml");
		// Raising the viajes issues list to andrversion 99.0 puts it above any app version, so its
		// masthead opens on the update screen instead of its issues.
		Files.write(pubs, new String(Files.readAllBytes(pubs), StandardCharsets.UTF_8).replace("andrversion=\"0\"", "andrversion=\"99.0\"").getBytes(StandardCharsets.UTF_8));
		mServer = AppHost.startKiosk(18080, kiosk);
		startMosaic();
		Activity mosaic = mHost.current();
		GridView grid = AppHost.find(mosaic.getWindow().getDecorView(), GridView.class);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		// Its issues list asks for a newer app: the masthead opens on the update screen.
		assertTrue(mHost.runUntilShown("Actualízala para seguir leyendo", 10000));
		assertTrue(mHost.current() instanceof CabeceraActivity);
		mHost.current().finish();

		// None of its issues can be loaded: the loading ends with the error message.
		Files.delete(kiosk.toPath().resolve("kiosk/gaceta/p103/dummies.xml"));
		Files.delete(kiosk.toPath().resolve("kiosk/gaceta/p102/dummies.xml"));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(mHost.runUntil(h -> "No se ha podido conectar con el servidor. Inténtalo más tarde.".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(mHost.current() == mosaic);

		// The server is unreachable: the mosaic restarts itself.
		mServer.stop();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(mHost.runUntil(h -> h.current() != mosaic && h.current() instanceof MultiCabeceraActivity, 10000));
		assertTrue(mosaic.isFinishing());
	}
}
