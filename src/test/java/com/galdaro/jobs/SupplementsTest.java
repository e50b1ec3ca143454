/*
 * Runs the app under Robolectric against a local kiosk server on port 18080, started before and
 * stopped after the test. It then follows one supplement of issue 103 from listing to reading. A
 * first click on its row must show the row's progress view. The test then waits until the database
 * holds the download as READ with the progress hidden, and the supplement's PDF exists on disk. A
 * second click must start the dual pager reader with the supplement's Issue.xml as the current
 * issue. Removing the row from its parent must drop one observer from the bookstore observable.
 */
package com.galdaro.jobs;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.R;
import com.galdaro.host.AppHost;
import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.database.DBWrapper;
import com.galdaro.visor.flowmanager.FlowContext;
import com.galdaro.visor.flowmanager.FlowManager;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload.DownloadStates;
import com.galdaro.visor.resourcesmanager.ResourcesManager;
import com.galdaro.visor.utils.IDUtils;
import com.galdaro.visor.views.AddonsRowView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Observable;

import kioskserver.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An issue's supplements are listed, downloaded and opened like issues. */
@RunWith(RobolectricTestRunner.class)
public class SupplementsTest {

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
	public void supplementIsListedDownloadedAndOpened() {
		DownloadTest.openIssue(mHost, "103", "Miércoles 17");
		assertTrue(mHost.runUntilShown("Suplemento Cultura", 10000));
		AddonsRowView row = AppHost.find(mHost.current().getWindow().getDecorView(), AddonsRowView.class);
		View progress = row.findViewById(R.id.addons_row_progress);
		// The panel leaves the issue covers their room.
		assertTrue(mHost.current().findViewById(R.id.single_viewpager).getHeight() > 0);
		FlowContext context = VisorApp.getContext();
		// The download state is stored under the internal id built from the flow context's two
		// ids, the issue id 103 and the supplement id 1039, so the wait below reads that key.
		final String key = IDUtils.generatedInternalId(context.getIdSys(), context.getIdTpu(), "103", "1039");

		row.performClick();
		// Checked straight after the click, before the host is run again, so the progress view
		// must turn visible within the click itself.
		assertEquals(View.VISIBLE, progress.getVisibility());
		// Both parts must hold together within 20000 ms: a READ state while the progress is still
		// shown does not end the wait.
		assertTrue(mHost.runUntil(h -> DBWrapper.getStateForDownload(key) == DownloadStates.READ && !progress.isShown(), 20000));
		assertTrue(new File(ResourcesManager.getLocalPath(), "quioscos/demogaceta/1/p103/cultura/pdf/p21.pdf").exists());

		row.performClick();
		Intent reader = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(IPVDualPagerActivity.class.getName(), reader.getComponent().getClassName());
		assertTrue(VisorApp.getManager().getCurrentIssue(), VisorApp.getManager().getCurrentIssue().endsWith("p103/cultura/Issue.xml"));

		// A row that leaves the window no longer hears of deletions in the bookstore.
		Observable bookstore = (Observable) AppHost.field(VisorApp.getManager(), FlowManager.class, "mBookstoreObservable");
		// The count is read just before the removal, so the check is relative and holds whatever
		// other views also observe the bookstore.
		int observers = bookstore.countObservers();
		((ViewGroup) row.getParent()).removeView(row);
		assertEquals(observers - 1, bookstore.countObservers());
	}
}
