package com.galdaro.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.galdaro.R;
import com.galdaro.host.AppHost;
import com.galdaro.visor.activities.CabeceraActivity;
import com.galdaro.visor.activities.HerramientasActivity;
import com.galdaro.visor.activities.SplashActivity;
import com.galdaro.visor.billing.DBWrapper;
import com.galdaro.visor.database.DBClasses;
import com.galdaro.visor.fragments.TileMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.appstore.googleUtils.PaidStore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import kioskserver.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tools screen, opened from its menu tile. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	private KioskServer mServer;
	/**
	 * Started only near the end of the test, so it stays null if an earlier step fails; hence the
	 * null check on teardown.
	 */
	private KioskServer mOther;
	private final AppHost mHost = new AppHost(false);

	@Before
	public void startKiosk() throws Exception {
		mServer = AppHost.startKiosk(18080);
	}

	@After
	public void stopKiosk() throws Exception {
		mServer.stop();
		if (mOther != null) {
			mOther.stop();
		}
		// The owned purchases live in a static map of Inventory, so without this they would carry
		// over into the next test.
		PaidStore.clear();
	}

	/**
	 * Counts every row of the table by querying it with no projection, selection or sort, closing
	 * the cursor before returning the count.
	 */
	private static int rows(Uri table) {
		Cursor c = AppHost.app().getContentResolver().query(table, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void toolsClearDataShowDeviceInfoAndSwitchTheKiosk() throws Exception {
		mHost.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(AppHost.app(), SplashActivity.class));
		assertTrue(mHost.runUntilShown("Viajes Semanal", 20000));
		shadowOf(mHost.current()).clickMenuItem(R.id.ab_content_menu);
		mHost.runUntil(null, 100);
		ListView tiles = (ListView) mHost.current().findViewById(R.id.bookstore_list);
		// The tools tile is expected to be the last entry in the menu list.
		int last = tiles.getCount() - 1;
		assertEquals(TileMenu.TileType.TOOLS, ((TileMenu) tiles.getItemAtPosition(last)).getType());
		// getChildAt indexes visible children, so this view matches position last only while the
		// whole list is on screen from its first row.
		tiles.performItemClick(tiles.getChildAt(last), last, 0);
		mHost.runUntil(null, 200);
		Activity tools = mHost.current();
		assertTrue(tools instanceof HerramientasActivity);
		// The tools screen shows the URL of the kiosk list currently in use.
		assertTrue(mHost.screenText().contains(mServer.getBaseUrl() + "kiosk/quioscos.xml"));

		// Clear the database: the metric events the start stored go
		assertTrue(rows(DBClasses.EventEntry.CONTENT_URI) > 0);
		tools.findViewById(R.id.herramientas_borrarBBDD).performClick();
		assertEquals("BBDD borrada", ShadowToast.getTextOfLatestToast());
		// The events stored by the app's start must have been removed, since there were some
		// before the click.
		assertEquals(0, rows(DBClasses.EventEntry.CONTENT_URI));

		// Clear purchases: the store's are consumed and the app's record of them goes
		PaidStore.own("inapp", "com.galdaro.kiosk.viajes.201", "");
		DBWrapper.BillingPurchase bought = new DBWrapper.BillingPurchase();
		bought.setSKU("com.galdaro.kiosk.viajes.201");
		// Both records are set up, so the click below has a store purchase to consume and an app
		// record to delete.
		DBWrapper.insertPurchased(bought);
		tools.findViewById(R.id.herramientas_borrarCompras).performClick();
		assertEquals("Compras borradas", ShadowToast.getTextOfLatestToast());
		// Waited for rather than checked straight after the click: the billing rows may go after
		// the toast has already shown.
		assertTrue(mHost.runUntil(h -> rows(DBClasses.BillingEntry.CONTENT_URI) == 0, 2000));

		// Device info, sent by mail
		tools.findViewById(R.id.herramientas_show_info).performClick();
		// Runs what the click posted to the main looper, so the info dialog exists before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(AppHost.dialogText(info).contains("Información del dispositivo"));
		assertTrue(AppHost.dialogText(info).contains("Layout : layout"));
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The started activity carries the mail intent in its EXTRA_INTENT extra, which is the
		// intent checked here.
		Intent mail = shadowOf(AppHost.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("OS versión"));

		// Switch to another kiosk server (holding only the Gaceta) and reload
		File root = AppHost.copyOfKiosk();
		Path list = root.toPath().resolve("kiosk/quioscos.xml");
		String xml = new String(Files.readAllBytes(list), StandardCharsets.UTF_8);
		// Cuts the list just before the tpu element with id 2 and closes the tpus element. For
		// example, "<tpus>A  <tpu id="2">B</tpus>" becomes "<tpus>A</tpus>" plus a newline, so the
		// copy keeps only the entries before the second tpu.
		Files.write(list, (xml.substring(0, xml.indexOf("  <tpu id=\"2\"")) + "</tpus>\n").getBytes(StandardCharsets.UTF_8));
		mOther = new KioskServer(18081, root).start();
		((EditText) tools.findViewById(R.id.herramientas_nombreKiosco)).setText("Solo Gaceta");
		((EditText) tools.findViewById(R.id.herramientas_urlKiosco)).setText(mOther.getBaseUrl() + "kiosk/quioscos.xml");
		tools.findViewById(R.id.herramientas_add).performClick();
		ListView kiosks = (ListView) tools.findViewById(R.id.herramientas_listview);
		// The original kiosk plus the one just added.
		assertEquals(2, kiosks.getCount());
		// The kiosk added on top leaves the selected one selected
		tools.findViewById(R.id.herramientas_recargar).performClick();
		// Reloading with the original still selected keeps savedURL pointing at the first server,
		// so adding a kiosk does not change the selection.
		assertEquals(mServer.getBaseUrl() + "kiosk/quioscos.xml", tools.getSharedPreferences("HerramientasActivity", 0).getString("savedURL", null));
		// Position 0 is the kiosk just added, since new entries go on top.
		kiosks.performItemClick(null, 0, 0);
		tools.findViewById(R.id.herramientas_recargar).performClick();
		assertTrue(mHost.runUntilShown("Miércoles 17 de enero", 20000));
		assertTrue(mHost.current() instanceof CabeceraActivity);
	}
}
