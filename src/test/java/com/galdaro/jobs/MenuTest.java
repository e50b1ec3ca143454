/*
 * Tests of the side menu opened from the action bar: the tile list and its order, the About,
 * web-link and subscriber-only PDF tiles, settings that take effect after a reload, a configured
 * custom button that opens by itself at start, and the AccessChecker rules. @Before starts the
 * kiosk on port 18080 for every test, and @After stops whatever server mServer holds and clears
 * the purchases recorded in PaidStore, so no ownership carries into the next test.
 * autoCustomButtonOpensOnceAtStart stops that default server and stores its own in mServer, so the
 * same hook stops it. clickTile and openMenu each run the host briefly after clicking so that the
 * UI changes land before the next check.
 */
package com.galdaro.jobs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.galdaro.R;
import com.galdaro.host.AppHost;
import com.galdaro.visor.activities.CabeceraActivity;
import com.galdaro.visor.activities.MultiCabeceraActivity;
import com.galdaro.visor.activities.ProtecFragmentActivity;
import com.galdaro.visor.activities.SplashActivity;
import com.galdaro.visor.activities.WebActivity;
import com.galdaro.visor.custombutton.AccessChecker;
import com.galdaro.visor.database.DBWrapper;
import com.galdaro.visor.fragments.TileMenu;
import com.galdaro.visor.fragments.WebLinkFragment;
import com.galdaro.visor.loginmanager.LoginManager;
import com.galdaro.visor.loginmanager.profiledata.UserPasswordProfile;
import com.galdaro.visor.views.pdfview.ExternalPDFFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.PaidStore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import kioskserver.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side menu tiles, their access checks and the auto-opened custom button. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private KioskServer mServer;
	private final AppHost mHost = new AppHost(false);

	@Before
	public void startKiosk() throws Exception {
		mServer = AppHost.startKiosk(18080);
	}

	@After
	public void stopKiosk() throws Exception {
		mServer.stop();
		// PaidStore.own adds purchases during a test; clearing them keeps AccessChecker results
		// independent between tests.
		PaidStore.clear();
	}

	private void startApp(String shown) {
		mHost.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(AppHost.app(), SplashActivity.class));
		assertTrue(mHost.runUntilShown(shown, 20000));
	}

	/** Opens the side menu through the action bar item; returns its tiles list. */
	private ListView openMenu() {
		// Clicking the action bar item through the shadow and then running the host for 100 ms
		// with no condition gives the menu time to appear before its list is read.
		shadowOf(mHost.current()).clickMenuItem(R.id.ab_content_menu);
		mHost.runUntil(null, 100);
		return (ListView) mHost.current().findViewById(R.id.bookstore_list);
	}

	private void clickTile(String text) {
		ListView list = (ListView) mHost.current().findViewById(R.id.bookstore_list);
		for (int i = 0; i < list.getCount(); i++) {
			// Tiles are matched by display text, and each adapter item is taken to be a TileMenu.
			if (((TileMenu) list.getItemAtPosition(i)).getDisplayText().equals(text)) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				mHost.runUntil(null, 200);
				return;
			}
		}
		// An absent label fails the test at once instead of letting a later assertion fail for an
		// unclear reason.
		throw new AssertionError("no tile " + text);
	}

	private boolean webActivityShows(final Class<?> fragment) {
		return mHost.runUntil(new AppHost.Condition() {
			@Override
			public boolean reached(AppHost host) {
				// Both the web link and the PDF viewer sit under the tag "WebLinkFragment", so the
				// class check tells them apart.
				return host.current() instanceof WebActivity && fragment.isInstance(((WebActivity) host.current())
						.getSupportFragmentManager().findFragmentByTag("WebLinkFragment"));
			}
		}, 5000);
	}

	@Test
	public void tilesOpenAboutWebLinkAndRestrictedPdf() {
		startApp("Viajes Semanal");
		Activity mosaic = mHost.current();
		ListView tiles = openMenu();
		// The config's customButtons in their type order, the configured web links, then tools
		String[] expected = {"Mi carpeta", "Ajustes", "Identificarse", "Recargar", "Acerca de", "Web del quiosco",
				"Guía de lectura (PDF)", "Herramientas"};
		// The count must match exactly, so an extra or missing tile fails before the labels are
		// compared.
		assertEquals(expected.length, tiles.getCount());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], ((TileMenu) tiles.getItemAtPosition(i)).getDisplayText());
		}

		clickTile("Acerca de");
		assertTrue(mHost.screenText().contains("Visor 2.9.201802222332"));
		mosaic.onBackPressed();

		clickTile("Web del quiosco");
		assertTrue(webActivityShows(WebLinkFragment.class));
		// The page's URL is shown on screen, built from the server's base URL plus the tile's
		// path.
		assertTrue(mHost.screenText().contains(mServer.getBaseUrl() + "kiosk/web/index.html"));
		mHost.current().finish();

		// The PDF tile is for subscribers of "viajes": refused before the login, opened after it
		mHost.runUntil(null, 100);
		clickTile("Guía de lectura (PDF)");
		// A refused tile only shows this toast and starts nothing, so the mosaic stays current.
		assertEquals("Disponible para suscriptores", ShadowToast.getTextOfLatestToast());
		assertTrue(mHost.current() == mosaic);
		// A synchronous login with no observer; the next click already sees the "viajes" product.
		LoginManager.getInstance().loginSync(new UserPasswordProfile("ana", "puerto2024"), null);
		clickTile("Guía de lectura (PDF)");
		assertTrue(webActivityShows(ExternalPDFFragment.class));
		assertTrue(mHost.runUntil(new AppHost.Condition() {
			@Override
			public boolean reached(AppHost host) {
				return host.current().findViewById(R.id.pdfViewCtrl).getVisibility() == View.VISIBLE;
			}
		}, 5000));
		// The PDF is downloaded to guia.pdf in the app's files directory, and an empty file would
		// fail this check.
		assertTrue(new File(AppHost.app().getFilesDir(), "guia.pdf").length() > 0);
	}

	@Test
	public void settingsAreReadBackAfterRefresh() {
		startApp("Viajes Semanal");
		Activity mosaic = mHost.current();
		openMenu();
		clickTile("Ajustes");
		// Default kiosk "Viajes Semanal" (after "none" and the Gaceta), auto-delete on
		AppHost.find(mosaic.getWindow().getDecorView(), Spinner.class).setSelection(2);
		AppHost.find(mosaic.getWindow().getDecorView(), CheckBox.class).performClick();
		mHost.runUntil(null, 100);
		// Two downloads are recorded and one is backdated; after the reload exactly one remains,
		// which shows that the auto-delete setting took effect.
		DBWrapper.insertDownload("recent", new ContentValues());
		DBWrapper.insertDownload("old", new ContentValues());
		ContentValues old = new ContentValues();
		old.put("downloaddate", "2020-01-01T00:00:00Z");
		DBWrapper.updateDownload("old", old);
		mosaic.onBackPressed();

		clickTile("Recargar");
		// After "Recargar" the default kiosk chosen in the settings opens by itself, with its
		// issues shown in a CabeceraActivity.
		assertTrue(mHost.runUntilShown("Islas del Atlántico", 20000));
		assertTrue(mHost.current() instanceof CabeceraActivity);
		Cursor downloads = DBWrapper.getDownloadedPubs();
		assertEquals(1, downloads.getCount());
		downloads.close();
		// The menu of a masthead's issues works as well
		openMenu();
		clickTile("Acerca de");
		assertTrue(mHost.screenText().contains("Visor 2.9.201802222332"));
	}

	@Test
	public void autoCustomButtonOpensOnceAtStart() throws Exception {
		mServer.stop();
		File root = AppHost.copyOfKiosk();
		Path plist = root.toPath().resolve("kiosk/globalpayload_appandroid/IPVconfig.plist");
		// The customButtons array is inserted just before the plist's closing "</dict>\n</plist>".
		// If that exact text were absent, replace would leave the file unchanged and no button
		// would open.
		String text = new String(Files.readAllBytes(plist), StandardCharsets.UTF_8).replace("</dict>\n</plist>",
				"<key>customButtons</key><array><dict><key>title</key><string>Puerto</string><key>url</key>"
						+ "<string>http://127.0.0.1:18080/kiosk/web/puerto.html</string><key>icon</key><string>weblink_icon.png</string>"
						+ "<key>autoplay</key><integer>1</integer><key>visible</key><true/></dict></array>\n</dict>\n</plist>");
		Files.write(plist, text.getBytes(StandardCharsets.UTF_8));
		mServer = AppHost.startKiosk(18080, root);
		mHost.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(AppHost.app(), SplashActivity.class));
		// The WebActivity opens with no click at all, because the button is set to autoplay.
		assertTrue(webActivityShows(WebLinkFragment.class));
		assertTrue(mHost.screenText().contains("kiosk/web/puerto.html"));
		Activity web = mHost.current();
		web.finish();
		Activity mosaic = mHost.current();
		assertTrue(mosaic instanceof MultiCabeceraActivity);
		// Back from the button's page: the system hands the result to the mosaic
		shadowOf(mosaic).receiveResult(shadowOf(mosaic).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

		openMenu();
		clickTile("Recargar");
		// The reload creates a new mosaic instance, and after a further second of running the
		// mosaic is still current, so the button did not open again.
		assertTrue(mHost.runUntil(new AppHost.Condition() {
			@Override
			public boolean reached(AppHost host) {
				return host.current() instanceof MultiCabeceraActivity && host.current() != mosaic;
			}
		}, 20000));
		mHost.runUntil(null, 1000);
		assertTrue(mHost.current() instanceof MultiCabeceraActivity);
	}

	@Test
	public void webLinkTileGoesToBrowserOrShowsNoConnection() {
		startApp("Viajes Semanal");
		ProtecFragmentActivity mosaic = (ProtecFragmentActivity) mHost.current();
		// A web link with openOnBrowser set is handed to the system instead of the in-app
		// WebActivity.
		TileMenu tile = new TileMenu(TileMenu.TileType.WEB_LINK, null, "Puerto", null, null);
		tile.setUrl(mServer.getBaseUrl() + "kiosk/web/puerto.html");
		tile.setOpenOnBrowser(true);
		mosaic.onSelectedItem(tile);
		Intent browser = shadowOf(mosaic).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(tile.getUrl(), browser.getDataString());
		// With no component, the intent is implicit and resolves to whatever handles ACTION_VIEW
		// for that URL.
		assertNull(browser.getComponent());

		AppHost.setNetwork(false);
		mosaic.onSelectedItem(tile);
		// Offline, no intent is started and the no-connection bar is shown instead.
		assertNull(shadowOf(mosaic).getNextStartedActivity());
		assertTrue(mHost.screenText().contains("No hay conexión a Internet"));
	}

	@Test
	public void accessCheckerRules() throws Exception {
		TileMenu open = new TileMenu(TileMenu.TileType.WEB_LINK, null, "Abierto", null, null);
		// A tile with no codes of any kind is open even with a null inventory.
		assertTrue(new AccessChecker(null).isAccesible(open));

		// Subscription codes against the products of the login (ana has "viajes", luis none)
		TileMenu subscribers = new TileMenu(TileMenu.TileType.WEB_LINK, null, "Suscriptores", null, null);
		subscribers.addSuscriptionCode("VIAJES");
		// With nobody logged in, a subscription code is refused; a logged-in user without the
		// product is refused too, and one holding "viajes" passes, with the code given in upper
		// case.
		assertFalse(new AccessChecker(null).isAccesible(subscribers));
		LoginManager.getInstance().loginSync(new UserPasswordProfile("luis", "faro"), null);
		assertFalse(new AccessChecker(null).isAccesible(subscribers));
		LoginManager.getInstance().loginSync(new UserPasswordProfile("ana", "puerto2024"), null);
		assertTrue(new AccessChecker(null).isAccesible(subscribers));

		// Ars codes against the store subscriptions owned ("*" covers the rest)
		TileMenu ars = new TileMenu(TileMenu.TileType.WEB_LINK, null, "Ars", null, null);
		ars.addArsCodes("com.galdaro.kiosk.*");
		TileMenu arsOther = new TileMenu(TileMenu.TileType.WEB_LINK, null, "Otra", null, null);
		arsOther.addArsCodes("com.galdaro.revista.mensual");
		// An empty Inventory owns nothing. Once a subscription under the wildcard prefix is owned,
		// the "*" tile passes while the exact code of another title still fails, and a null
		// inventory refuses even the matching tile.
		assertFalse(new AccessChecker(new Inventory()).isAccesible(ars));
		PaidStore.own("subs", "com.galdaro.kiosk.viajes.mensual", System.currentTimeMillis());
		assertTrue(new AccessChecker(new Inventory()).isAccesible(ars));
		assertFalse(new AccessChecker(new Inventory()).isAccesible(arsOther));
		assertFalse(new AccessChecker(null).isAccesible(ars));

		// Product codes: a purchase opens the tile for hoursAvailable hours
		TileMenu product = new TileMenu(TileMenu.TileType.WEB_LINK, null, "Producto", null, null);
		// The second argument, "24", is the number of hours a purchase keeps the tile open.
		product.setGooglePlayShopsCodes(Arrays.asList("com.galdaro.kiosk.viajes.201", "com.galdaro.kiosk.viajes.202"), "24");
		// A purchase 25 hours old is past the 24-hour window and refused; one 23 hours old is
		// within it, and a single valid code among the listed ones is enough.
		PaidStore.own("inapp", "com.galdaro.kiosk.viajes.202", System.currentTimeMillis() - 25 * 3600000L);
		assertFalse(new AccessChecker(new Inventory()).isAccesible(product));
		PaidStore.own("inapp", "com.galdaro.kiosk.viajes.201", System.currentTimeMillis() - 23 * 3600000L);
		assertTrue(new AccessChecker(new Inventory()).isAccesible(product));
	}
}
