/*
 * Checks the auto-delete service against real download rows. The test downloads one issue, clones
 * its row under other ids with backdated download dates, locks one clone and keeps another
 * mid-download. It then runs AutoDeleteService first with the setting off and then on. Each run
 * starts the service the way SplashActivity does and waits until the service stops itself.
 */
package com.galdaro.jobs;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.galdaro.host.AppHost;
import com.galdaro.visor.database.DBClasses;
import com.galdaro.visor.database.DBWrapper;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload;
import com.galdaro.visor.resourcesmanager.ResourcesManager;
import com.galdaro.visor.services.AutoDeleteService;
import com.galdaro.visor.settings.AutoDeletePreference;
import com.galdaro.visor.utils.LangUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import kioskserver.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Auto-delete: issues downloaded more than 30 days ago go, unless locked or still downloading, and only with the setting on. */
@RunWith(RobolectricTestRunner.class)
public class AutoDeleteTest {

	/**
	 * One day in milliseconds; it is a long, so daysAgo * DAY does not overflow: 40 days gives
	 * 3,456,000,000, beyond the int range.
	 */
	private static final long DAY = 24L * 3600 * 1000;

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

	/** A copy of the downloaded issue's row under another id, downloaded the given days ago. */
	private static void copyRow(String from, String id, int daysAgo) {
		ContentValues values = new ContentValues();
		try (Cursor c = DBWrapper.getDownloadedPubs(from)) {
			assertTrue(c.moveToFirst());
			DatabaseUtils.cursorRowToContentValues(c, values);
		}
		// Dropping _id lets the insert get a new key instead of clashing with the source row.
		values.remove("_id");
		if (id != null) {
			DBWrapper.insertDownload(id, values);
		}
		ContentValues date = new ContentValues();
		// Stored as ISO 8601 text; for 31 days the date is now minus 2,678,400,000 ms.
		date.put("downloaddate", LangUtils.Date.dateToStringInISO8601(new Date(System.currentTimeMillis() - daysAgo * DAY)));
		AppHost.app().getContentResolver().update(DBClasses.DownloadEntry.CONTENT_URI, date, "internalId=?", new String[] {id == null ? from : id});
	}

	/** Runs the service as SplashActivity starts it, until it has handled its intent. */
	private void runAutoDelete() {
		AutoDeleteService.startActionDeletePublications(AppHost.app());
		Intent intent;
		do {
			// Skips any services the app started earlier, so the intent handed over is this
			// call's.
			intent = shadowOf(AppHost.app()).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(AutoDeleteService.class.getName()));
		final Service service = mHost.startService(intent);
		// Waits up to 10 seconds for the service to call stopSelf, which marks its intent handled.
		assertTrue(mHost.runUntil(h -> shadowOf(service).isStoppedBySelf(), 10000));
	}

	private static boolean exists(String id) {
		try (Cursor c = DBWrapper.getDownloadedPubs(id)) {
			// Exactly one row means the issue is still listed as downloaded.
			return c.getCount() == 1;
		}
	}

	@Test
	public void oldIssuesAreDeletedExceptLockedOrDownloading() throws Exception {
		String old = DownloadTest.download(mHost, DownloadTest.openIssue(mHost, "102", "Martes 16"));
		// The issue's files on disk, which the second run must remove along with its rows.
		File files = new File(ResourcesManager.getLocalPath(), "quioscos/demogaceta/1/p102/norte");
		assertTrue(files.exists());
		// 31 days is just past the 30-day limit and 29 just inside it; the locked and downloading
		// copies are old enough that only their state keeps them.
		copyRow(old, null, 31);
		copyRow(old, "recent", 29);
		copyRow(old, "locked", 40);
		DBWrapper.setPublicationLocked("locked", true);
		copyRow(old, "downloading", 40);
		// Keeps downloadCover blocked, so the download of "downloading" is still in progress
		// during both runs.
		final CountDownLatch release = new CountDownLatch(1);
		ProgressiveDownload.getInstance().start("downloading", "quioscos/downloading", new ProgressiveDownload.ProviderFilesDescriptor() {
			@Override
			public void newFilesDescriptor(ProgressiveDownload.FilesDescriptorStatus status) {
			}

			@Override
			public void saveDataBase(ProgressiveDownload.FilesDescriptorStatus status) {
			}

			@Override
			public void downloadCover() {
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		try {
			// The setting is off unless the user turns it on.
			runAutoDelete();
			assertTrue(exists(old));

			AutoDeletePreference.setPersistentValue(AppHost.app(), true);
			runAutoDelete();
			assertFalse(exists(old));
			assertFalse(files.exists());
			try (Cursor c = DBWrapper.getPubDescriptors(old)) {
				assertEquals(0, c.getCount());
			}
			assertTrue(exists("recent"));
			assertTrue(exists("locked"));
			assertTrue(exists("downloading"));
		} finally {
			// Releases the blocked download thread even when an assertion fails.
			release.countDown();
		}
	}
}
