/*
 * Tests cover the issue download pipeline run by ProgressiveDownload, from a cover tap to the
 * reader. An observer added in @Before and removed in @After records every ObserverValue into
 * mSeen. seen() reduces those values to the distinct states for one key, in first-seen order.
 * openIssue and download are static helpers that deep-link to masthead 1 and find the issue page
 * by walking the view tree. The tests hold back one file while the screen is reopened, stop the
 * server before or during a download, edit a copied kiosk to trigger an update, and feed
 * ZipUtils.unzip a hand-built archive.
 */
package com.galdaro.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.galdaro.R;
import com.galdaro.host.AppHost;
import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.activities.SplashActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.database.DBWrapper;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload.DownloadStates;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload.ObserverValue;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload.PublicationDownloadState;
import com.galdaro.visor.resourcesmanager.ResourcesManager;
import com.galdaro.visor.security.PDFSecurityFactory;
import com.galdaro.visor.utils.ZipUtils;
import com.galdaro.visor.views.ProgressWheel;
import com.galdaro.visor.views.SingleViewPage;
import com.pdftron.pdf.PDFDoc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observer;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kioskserver.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloading an issue from its cover, its failure paths, the update check, and the zip rules. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private KioskServer mServer;
	private final AppHost mHost = new AppHost(false);
	/**
	 * Observer calls may come from download threads; seen() locks the list while iterating, as a
	 * synchronized list requires.
	 */
	private final List<ObserverValue> mSeen = Collections.synchronizedList(new ArrayList<ObserverValue>());
	private Observer mObserver = (o, v) -> mSeen.add((ObserverValue) v);

	@Before
	public void startKiosk() throws Exception {
		mServer = AppHost.startKiosk(18080);
		ProgressiveDownload.getInstance().addObserver(mObserver);
	}

	@After
	public void stopKiosk() {
		ProgressiveDownload.getInstance().deleteObserver(mObserver);
		mServer.stop();
	}

	/** The visible issue page whose title starts with the given text. */
	static SingleViewPage page(View v, String title) {
		// Depth-first search: a shown SingleViewPage whose title has the prefix wins, otherwise
		// the first match among the children in order; hidden pages are skipped.
		if (v instanceof SingleViewPage && v.isShown()
				&& ((TextView) v.findViewById(R.id.single_title)).getText().toString().startsWith(title)) {
			return (SingleViewPage) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			SingleViewPage p = page(((ViewGroup) v).getChildAt(i), title);
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	/** Opens masthead 1's issue through a deep link and waits until its cover offers a download. */
	static SingleViewPage openIssue(AppHost host, String pub, final String title) {
		host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("visor://open/1/" + pub)).setClass(AppHost.app(), SplashActivity.class));
		assertTrue(host.runUntil(h -> {
			SingleViewPage p = page(h.current().getWindow().getDecorView(), title);
			// The page is ready once its download wheel is shown and its cover is enabled, so a
			// tap will start a download.
			return p != null && p.findViewById(R.id.single_progress_download).isShown() && p.findViewById(R.id.single_cover).isEnabled();
		}, 20000));
		return page(host.current().getWindow().getDecorView(), title);
	}

	/** Taps the cover and waits until the whole issue is downloaded; returns its key. */
	static String download(AppHost host, SingleViewPage page) {
		page.findViewById(R.id.single_cover).performClick();
		// Read right after the tap, while the tapped issue is the app's current dummy.
		final String key = VisorApp.getContext().getUniqueKeyOfCurrentDummy();
		// Done means the state is READ and the cover is enabled again after the download disabled
		// it.
		assertTrue(host.runUntil(h -> ProgressiveDownload.getInstance().getStateForId(key) == DownloadStates.READ
				&& page.findViewById(R.id.single_cover).isEnabled(), 20000));
		return key;
	}

	private List<PublicationDownloadState> seen(String key) {
		List<PublicationDownloadState> states = new ArrayList<PublicationDownloadState>();
		synchronized (mSeen) {
			for (ObserverValue v : mSeen) {
				// Keeps each state once, in the order first seen, so index 0 is the earliest
				// state.
				if (v.getId().equals(key) && !states.contains(v.getStatus())) {
					states.add(v.getStatus());
				}
			}
		}
		return states;
	}

	private long headSize(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(mServer.getBaseUrl() + path).openConnection();
		c.setRequestMethod("HEAD");
		// Content length from the HEAD answer, or -1 when the server sends none.
		return c.getContentLengthLong();
	}

	@Test
	public void tapOnCoverDownloadsTheIssueWithProgressThenOpensIt() throws Exception {
		SingleViewPage page = openIssue(mHost, "103", "Miércoles 17");
		ProgressWheel wheel = page.findViewById(R.id.single_progress_download);
		View cover = page.findViewById(R.id.single_cover);

		// The last file comes only once the user has gone back and opened the issues again. Another
		// download cancelled meanwhile stops its fetch too, so it is fetched again; a second fetch
		// waits a while for the end of the download, which must not come before it.
		CountDownLatch reopened = new CountDownLatch(1);
		CountDownLatch finished = new CountDownLatch(1);
		AtomicInteger fetched = new AtomicInteger();
		AtomicInteger fetchedAtTheEnd = new AtomicInteger();
		// Each request for this file runs on its own thread, so the server is not held while the
		// handler waits.
		mServer.getHttpServer().createContext("/kiosk/gaceta/p103/norte/4.zip", ex -> new Thread(() -> {
			try {
				boolean get = ex.getRequestMethod().equals("GET");
				// Only a GET after the first served one waits, up to three seconds, for
				// FINISHED_SUCCESS; if the download ends early, the latch opens and
				// fetchedAtTheEnd shows fewer than two fetches.
				finished.await(get && fetched.get() > 0 ? 3 : 0, TimeUnit.SECONDS);
				// Every GET is held until the screen is reopened, for up to twenty seconds; HEAD
				// requests pass at once, so the total size is known.
				reopened.await(get ? 20 : 0, TimeUnit.SECONDS);
				mServer.handle(ex);
				// Counts only GETs, and only after each one has been served.
				fetched.addAndGet(get ? 1 : 0);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).start());
		cover.performClick();
		String key = VisorApp.getContext().getUniqueKeyOfCurrentDummy();
		// Records how many GETs of the held file had been served when this key reports
		// FINISHED_SUCCESS, and releases any fetch waiting on that.
		ProgressiveDownload.getInstance().addObserver((o, v) -> {
			if (((ObserverValue) v).getId().equals(key) && ((ObserverValue) v).getStatus() == PublicationDownloadState.FINISHED_SUCCESS) {
				fetchedAtTheEnd.set(fetched.get());
				finished.countDown();
			}
		});
		assertTrue(wheel.isSpinning());
		assertFalse(cover.isEnabled());
		List<Long> progress = new ArrayList<Long>();
		// progress.add always returns true, so each poll samples the wheel's progress field until
		// the issue becomes readable before all its files arrive.
		assertTrue(mHost.runUntil(h -> progress.add((Long) AppHost.field(wheel, ProgressWheel.class, "mProgress")) && seen(key).contains(PublicationDownloadState.READY_FOR_READING), 20000));
		// Stopping an id that is not this issue's, off the main thread, must still shut the shared
		// pool down, as the next wait checks.
		new Thread(() -> ProgressiveDownload.getInstance().stopDownload("otra")).start();
		assertTrue(mHost.runUntil(h -> ((ThreadPoolExecutor) AppHost.field(ProgressiveDownload.getInstance(), ProgressiveDownload.class, "mPoolExecutor")).isShutdown(), 2000));
		// Going back to the masthead grid and reopening its first item builds a new page, whose
		// wheel and cover are used from here on.
		GridView mastheads = AppHost.find(mHost.back().getWindow().getDecorView(), GridView.class);
		mastheads.performItemClick(mastheads.getChildAt(0), 0, 0);
		assertTrue(mHost.runUntil(h -> page(h.current().getWindow().getDecorView(), "Miércoles 17") != null, 20000));
		page = page(mHost.current().getWindow().getDecorView(), "Miércoles 17");
		ProgressWheel shown = page.findViewById(R.id.single_progress_download);
		View again = page.findViewById(R.id.single_cover);
		// Releases the held GET only once the new screen is showing.
		reopened.countDown();
		assertTrue(mHost.runUntil(h -> progress.add((Long) AppHost.field(shown, ProgressWheel.class, "mProgress")) && ProgressiveDownload.getInstance().getStateForId(key) == DownloadStates.READ && again.isEnabled(), 20000));
		// The first bytes replace the spin with the progress bar.
		assertFalse(wheel.isSpinning());
		List<PublicationDownloadState> states = seen(key);
		assertEquals(PublicationDownloadState.TOTAL_SIZE, states.get(0));
		assertTrue(states.containsAll(Arrays.asList(PublicationDownloadState.DOWNLOADING, PublicationDownloadState.READY_FOR_READING)));
		assertEquals(PublicationDownloadState.FINISHED_SUCCESS, states.get(states.size() - 1));
		// Exactly two served fetches of the held file must have finished before FINISHED_SUCCESS:
		// the first one and the refetch after the pool shutdown.
		assertEquals(2, fetchedAtTheEnd.get());
		// Issue.xml gives no item sizes: the total is the sum of the sizes the server answers to HEAD.
		long total = 0;
		for (ObserverValue v : mSeen) {
			if (v.getStatus() == PublicationDownloadState.TOTAL_SIZE) {
				// Index 1 of the value array holds the total; the last TOTAL_SIZE seen wins.
				total = ((long[]) v.getValue())[1];
			}
		}
		String issue = "kiosk/gaceta/p103/norte/";
		long heads = 0;
		// All five zips of the issue: the four numbered items and comun.zip.
		for (String file : new String[] { "1.zip", "2.zip", "3.zip", "4.zip", "comun.zip" }) {
			heads += headSize(issue + file);
		}
		assertEquals(heads, total);
		// The wheel, on the first cover and then on the new one, only grows, up to the issue's total bytes.
		for (int i = 1; i < progress.size(); i++) {
			assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
		}
		assertEquals(total, (long) progress.get(progress.size() - 1));
		// Files land under the app's local path in the masthead and issue folders, with Issue.xml
		// and the issue's PDFs.
		File local = new File(ResourcesManager.getLocalPath(), "quioscos/demogaceta/1/p103/norte");
		assertTrue(new File(local, "Issue.xml").exists());
		assertTrue(new File(local, "pdf/p401.pdf").exists());

		again.performClick();
		Intent reader = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(IPVDualPagerActivity.class.getName(), reader.getComponent().getClassName());
		// The reader must receive the ordinal of the current PDF security version; -1 would mean
		// the extra is missing.
		assertEquals(PDFSecurityFactory.CURRENT_PDF_SECURITY_VERSION.ordinal(), reader.getIntExtra("pdf_security_version", -1));
	}

	@Test
	public void serverDownBeforeTheTapOrMidwayLeavesTheCoverDownloadable() throws Exception {
		SingleViewPage page = openIssue(mHost, "102", "Martes 16");
		ProgressWheel wheel = page.findViewById(R.id.single_progress_download);
		View cover = page.findViewById(R.id.single_cover);

		// With the server down before the tap, the app reports no connection, re-enables the cover
		// and leaves the state at NONE.
		mServer.stop();
		cover.performClick();
		String key = VisorApp.getContext().getUniqueKeyOfCurrentDummy();
		assertTrue(mHost.runUntil(h -> cover.isEnabled() && h.screenText().contains("No hay conexión a Internet"), 15000));
		assertFalse(wheel.isSpinning());
		assertEquals(DownloadStates.NONE, ProgressiveDownload.getInstance().getStateForId(key));

		// The server goes down once the sizes are known, before any item is fetched.
		mServer = AppHost.startKiosk(18080);
		final KioskServer midway = mServer;
		Observer stopper = (o, v) -> {
			if (((ObserverValue) v).getStatus() == PublicationDownloadState.TOTAL_SIZE) {
				midway.stop();
			}
		};
		ProgressiveDownload.getInstance().addObserver(stopper);
		// This is the same cover, so the key from the first tap still names the issue.
		cover.performClick();
		assertTrue(wheel.isSpinning());
		assertTrue(mHost.runUntil(h -> cover.isEnabled() && seen(key).contains(PublicationDownloadState.FINISHED_FAILED), 15000));
		ProgressiveDownload.getInstance().deleteObserver(stopper);
		assertFalse(wheel.isSpinning());
		assertEquals(DownloadStates.NONE, ProgressiveDownload.getInstance().getStateForId(key));
		// After the failure nothing is left downloading, and the cover can be tapped again.
		assertFalse(ProgressiveDownload.getInstance().isDownloading(key));
	}

	@Test
	public void updateCheckFindsTheNewerIssueXmlAndTheCoverUpdatesIt() throws Exception {
		// A copy of the kiosk whose 16 January issue is dated today, so it is within the updatable hours.
		mServer.stop();
		File root = AppHost.copyOfKiosk();
		File pubs = new File(root, "kiosk/gaceta/pubs.xml");
		SimpleDateFormat today = new SimpleDateFormat("yyyyMMdd", Locale.US);
		today.setTimeZone(TimeZone.getTimeZone("UTC"));
		replace(pubs, "date=\"20240116\"", "date=\"" + today.format(new Date()) + "\"");
		mServer = AppHost.startKiosk(18080, root);

		// The issue is downloaded first, so a stored check stamp exists for the server's newer one
		// to beat.
		String key = download(mHost, openIssue(mHost, "102", "Martes 16"));
		File issueXml = new File(root, "kiosk/gaceta/p102/norte/Issue.xml");
		// Raising the issue's check stamp and item 2's check counter on the served copy makes the
		// stored download older than the server's.
		replace(issueXml, "check=\"20240116060000\"", "check=\"20240116090000\"");
		replace(issueXml, "<item id=\"2\" name=\"Local\" sect=\"Local\" check=\"1\"", "<item id=\"2\" name=\"Local\" sect=\"Local\" check=\"2\"");

		// The next start checks the downloaded issues and tells the screen.
		SingleViewPage page = openIssue(mHost, "102", "Martes 16");
		assertTrue(mHost.runUntil(h -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Hay contenido nuevo disponible".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 20000));
		// The check stores CAN_UPDATE on the download row before the user acts.
		assertEquals(DownloadStates.CAN_UPDATE, DBWrapper.getStateForDownload(key));

		page.findViewById(R.id.single_cover).performClick();
		AlertDialog update = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(update).getMessage().toString().startsWith("Hay una actualización de esta publicación"));
		// Accepting the update dialog downloads again; the test is done when the row carries the
		// new check stamp and is READ again.
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(mHost.runUntil(h -> "20240116090000".equals(checkdate(key))
				&& DBWrapper.getStateForDownload(key) == DownloadStates.READ, 20000));
		// Each updated file's row was saved by its id.
		assertTrue(ShadowLog.getLogsForTag(ProgressiveDownload.LOG_TAG).stream().noneMatch(l -> l.type == Log.ASSERT));
	}

	private static String checkdate(String key) {
		// Returns null when the key has no row; the cursor is closed either way.
		try (Cursor c = DBWrapper.getDownloadedPubs(key)) {
			return c.moveToFirst() ? c.getString(c.getColumnIndex("checkdate")) : null;
		}
	}

	/**
	 * Fails the test if the text is missing, so a changed stub is caught; replaces every
	 * occurrence and rewrites the file as UTF-8.
	 */
	private static void replace(File f, String from, String to) throws Exception {
		String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		assertTrue(s.contains(from));
		Files.write(f.toPath(), s.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void unzipSkipsMacFilesAndEntriesLeavingTheFolderAndLocksPdfs() throws Exception {
		File dir = new File(AppHost.app().getCacheDir(), "unzip/issue");
		dir.mkdirs();
		File zip = new File(dir, "1.zip");
		byte[] pdf = Files.readAllBytes(new File("stubs/kiosk/kiosk/gaceta/p102/norte/1/pdf/p11.pdf").toPath());
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The archive holds a directory entry, a real PDF, a thumbnail, a __MACOSX entry, a
			// .DS_Store file and an entry that climbs out of the folder. PDFs get the sample
			// bytes, and the other entries get their own name as content.
			for (String name : new String[] {"pdf/", "pdf/p11.pdf", "thmb/p11.png", "__MACOSX/pdf/._p11.pdf", "thmb/.DS_Store", "../escaped.txt"}) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.endsWith(".pdf") ? pdf : name.getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		ZipUtils.unzip(zip.getAbsolutePath(), dir.getAbsolutePath(), false);

		assertTrue(new File(dir, "thmb/p11.png").exists());
		assertFalse(new File(dir, "__MACOSX").exists());
		assertFalse(new File(dir, "thmb/.DS_Store").exists());
		// The escaping entry would land beside the issue folder, in its parent.
		assertFalse(new File(dir.getParentFile(), "escaped.txt").exists());
		// The page is saved locked: it opens only through the app's own security.
		String saved = new File(dir, "pdf/p11.pdf").getAbsolutePath();
		// A plain PDFDoc cannot set up its security handler, while the default security from
		// PDFSecurityFactory unlocks the file to a readable first page.
		assertFalse(new PDFDoc(saved).initSecurityHandler());
		assertTrue(PDFSecurityFactory.createDefaultSecurity().unlock(saved).getPage(1) != null);
	}
}
