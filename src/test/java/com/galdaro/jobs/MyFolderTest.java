/*
 * Drives the app under Robolectric from a deep link through downloading one issue, then opens the
 * My folder list from the side menu and checks its single row. One test turns auto-delete on,
 * locks the row, opens the issue in the reader, and then deletes it through the selection bar. The
 * other test rewrites the kiosk's served Issue.xml, flags an update and accepts the update dialog.
 * mServer is set only by download, and the @After method stops it, so each test must call download
 * first.
 */
package com.galdaro.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdaro.R;
import com.galdaro.host.AppHost;
import com.galdaro.visor.activities.CabeceraActivity;
import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.activities.SplashActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.database.DBWrapper;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload.DownloadStates;
import com.galdaro.visor.resourcesmanager.ResourcesManager;
import com.galdaro.visor.services.PlayMediaService;
import com.galdaro.visor.settings.AutoDeletePreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import kioskserver.KioskServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My folder lists the downloaded issues, opens, locks, deletes and updates them. */
@RunWith(RobolectricTestRunner.class)
public class MyFolderTest {

	private KioskServer mServer;
	private final AppHost mHost = new AppHost(false);

	@After
	public void stopKiosk() {
		mServer.stop();
	}

	/** Downloads the 16 January issue from its cover; returns the issue's key. */
	private String download(File kiosk) throws Exception {
		// The server serves the given kiosk directory. The wait needs the header screen, and in it
		// the matching cover must be found and enabled.
		mServer = AppHost.startKiosk(18080, kiosk);
		mHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("visor://open/1/102")).setClass(AppHost.app(), SplashActivity.class));
		assertTrue(mHost.runUntil(h -> h.current() instanceof CabeceraActivity && cover(h) != null && cover(h).isEnabled(), 20000));
		cover(mHost).performClick();
		// Read just after the click, so the key names the issue whose download the click started.
		String key = VisorApp.getContext().getUniqueKeyOfCurrentDummy();
		// Polls for up to 20 s until the progressive download of that key reaches READ.
		assertTrue(mHost.runUntil(h -> ProgressiveDownload.getInstance().getStateForId(key) == DownloadStates.READ, 20000));
		return key;
	}

	/** Opens My folder from the side menu's first tile and waits for its one row. */
	private void openMyFolder() {
		// The shadow triggers the menu item directly, with no tap on the action bar.
		shadowOf(mHost.current()).clickMenuItem(R.id.ab_content_menu);
		ListView tiles = (ListView) mHost.current().findViewById(R.id.bookstore_list);
		// The tile list fills after the click, so this polls before it reads row 0.
		assertTrue(mHost.runUntil(h -> tiles.getChildCount() > 0, 2000));
		assertEquals("Mi carpeta", ((TextView) tiles.getChildAt(0).findViewById(R.id.content_menu_tiles_row_text)).getText().toString());
		tiles.performItemClick(tiles.getChildAt(0), 0, 0);
		// Only the one downloaded issue exists here, so exactly one row is expected; a second row
		// would make the wait time out.
		assertTrue(mHost.runUntil(h -> list() != null && list().getChildCount() == 1, 5000));
	}

	private ListView list() {
		return (ListView) mHost.current().findViewById(R.id.kiosko_list);
	}

	/**
	 * Static and given the host so it can run inside runUntil lambdas. It returns null when there
	 * is no pager or no page title starts with "Martes 16", and the lambdas read that as not ready
	 * yet.
	 */
	private static View cover(AppHost h) {
		ViewGroup pager = (ViewGroup) h.current().findViewById(R.id.single_viewpager);
		for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
			if (((TextView) pager.getChildAt(i).findViewById(R.id.single_title)).getText().toString().startsWith("Martes 16")) {
				return pager.getChildAt(i).findViewById(R.id.single_cover);
			}
		}
		return null;
	}

	@Test
	public void myFolderListsLocksOpensAndDeletesADownloadedIssue() throws Exception {
		// With auto-delete on (the settings screen's switch), each row offers its lock.
		AutoDeletePreference.setPersistentValue(AppHost.app(), true);
		String key = download(new File("stubs/kiosk"));
		openMyFolder();
		View row = list().getChildAt(0);
		assertEquals("Martes 16 de enero", ((TextView) row.findViewById(R.id.pubnameTV)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.edicionTV)).getText().toString().startsWith("Norte - 16 "));

		// Locked, the issue is no longer a candidate for auto-delete, whatever its age.
		assertArrayEquals(new String[] {key}, DBWrapper.getPublicationsIDs("downloaddate", -1, new String[0]));
		row.findViewById(R.id.indelible).performClick();
		assertEquals(0, DBWrapper.getPublicationsIDs("downloaddate", -1, new String[0]).length);

		AppHost.serveBind(PlayMediaService.class);
		// Opening it marks it read: its "new" sash goes.
		assertNotNull(((ImageView) row.findViewById(R.id.bandaIV)).getDrawable());
		list().performItemClick(row, 0, 0);
		// peek reads the started intent without consuming it, so the host still starts the reader.
		Intent reader = shadowOf(AppHost.app()).peekNextStartedActivity();
		assertEquals(IPVDualPagerActivity.class.getName(), reader.getComponent().getClassName());
		assertTrue(reader.getBooleanExtra("comeFromBookstore", false));
		assertTrue(mHost.runUntil(h -> h.current() instanceof IPVDualPagerActivity, 10000));
		mHost.current().finish();
		// The row is fetched again on each poll rather than reusing the old row view.
		assertTrue(mHost.runUntil(h -> ((ImageView) list().getChildAt(0).findViewById(R.id.bandaIV)).getDrawable() == null, 5000));

		// Calls the long-click listener directly to enter selection mode, whose bar counts the
		// selected issue.
		list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(0), 0, 0);
		assertTrue(mHost.runUntilShown("1 publicación seleccionada", 2000));
		mHost.current().findViewById(R.id.cab_action_delete).performClick();
		assertTrue(mHost.runUntilShown("No tienes publicaciones descargadas", 10000));
		// After the delete, both the local Issue.xml and the stored download state are gone.
		assertFalse(new File(ResourcesManager.getLocalPath(), "quioscos/demogaceta/1/p102/norte/Issue.xml").exists());
		assertEquals(DownloadStates.NONE, DBWrapper.getStateForDownload(key));
	}

	@Test
	public void myFolderUpdatesAnIssueTheUpdateCheckMarked() throws Exception {
		// Works on a copy so that rewriting Issue.xml leaves the stubs/kiosk directory untouched.
		File kiosk = AppHost.copyOfKiosk();
		String key = download(kiosk);
		// The kiosk publishes a newer Issue.xml, and the update check records it.
		Path issue = kiosk.toPath().resolve("kiosk/gaceta/p102/norte/Issue.xml");
		// Changes one timestamp value and the first check attribute, so the served file differs
		// from the downloaded one. The new timestamp is then looked for in the local copy.
		Files.write(issue, new String(Files.readAllBytes(issue), StandardCharsets.UTF_8).replace("20240116060000", "20240116090000")
				.replaceFirst("check=\"1\"", "check=\"2\"").getBytes(StandardCharsets.UTF_8));
		// Flags the update straight in the database rather than through the update check.
		DBWrapper.setDownloadHasUpdate(key);
		openMyFolder();
		list().performItemClick(list().getChildAt(0), 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Actualización", shadowOf(dialog).getTitle().toString());
		assertEquals("Leer", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The positive button downloads the update; the negative one reads the issue as it is.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File local = new File(ResourcesManager.getLocalPath(), "quioscos/demogaceta/1/p102/norte/Issue.xml");
		// The state returns to READ only after the re-download, and by then the local file should
		// hold the new timestamp.
		assertTrue(mHost.runUntil(h -> DBWrapper.getStateForDownload(key) == DownloadStates.READ, 10000));
		assertTrue(new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8).contains("20240116090000"));
	}
}
