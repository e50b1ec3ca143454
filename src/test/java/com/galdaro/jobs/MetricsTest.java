package com.galdaro.jobs;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galdaro.R;

import com.galdaro.host.AppHost;
import com.galdaro.host.PageWebView;
import com.galdaro.mas.android.library.v3.model.MASEvent;
import com.galdaro.visor.activities.CabeceraActivity;
import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.activities.SplashActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.database.DBClasses;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload;
import com.galdaro.visor.services.PlayMediaService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kioskserver.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Metric events stored in the Metric table and processed into the pages metric.xsl makes of them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class MetricsTest {

	private KioskServer mServer;
	private final AppHost mHost = new AppHost(false);
	private final List<String> mPages = new ArrayList<String>();

	@After
	public void stopKiosk() {
		mServer.stop();
	}

	private void start() {
		mHost.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(AppHost.app(), SplashActivity.class));
		assertTrue(mHost.runUntilShown("Viajes Semanal", 20000));
	}

	private static int queued(String selection) {
		Cursor c = AppHost.app().getContentResolver().query(DBClasses.EventEntry.CONTENT_URI, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Answers the metric pages until the queue is empty. */
	private void drain(final String answer) {
		mPages.clear();
		assertTrue(mHost.runUntil(host -> {
			List<String> answered = AppHost.answerMetricPages(answer);
			mPages.addAll(answered);
			return answered.isEmpty() && queued(null) == 0;
		}, 15000));
	}

	/** The pages answered that hold all the texts (the page's markup without the spaces between tags). */
	private int pagesWith(String... texts) {
		int n = 0;
		for (String page : mPages) {
			String markup = page.replaceAll(">\\s+<", "><");
			n += java.util.Arrays.stream(texts).allMatch(markup::contains) ? 1 : 0;
		}
		return n;
	}

	private View cover() {
		return ((ViewPager) mHost.current().findViewById(R.id.single_viewpager)).getChildAt(0).findViewById(R.id.single_cover);
	}

	@Test
	public void readingAnIssueSendsItsEventsAsMetricPagesAndToTheMasService() throws Exception {
		mServer = AppHost.startKiosk(18080);
		AppHost.serveBind(PlayMediaService.class);
		mHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("visor://open/1/103")).setClass(AppHost.app(), SplashActivity.class));
		assertTrue(mHost.runUntil(host -> host.current() instanceof CabeceraActivity && cover() != null && cover().isEnabled(), 20000));
		cover().performClick();
		final String key = VisorApp.getContext().getUniqueKeyOfCurrentDummy();
		assertTrue(mHost.runUntil(host -> ProgressiveDownload.getInstance().getStateForId(key) == ProgressiveDownload.DownloadStates.READ && cover().isEnabled(), 20000));
		cover().performClick();
		assertTrue(mHost.runUntil(host -> host.current() instanceof IPVDualPagerActivity && ((IPVDualPagerActivity) host.current()).reader != null, 20000));
		mHost.runUntil(null, 1000);
		// To the second page through the page navigator, then back to the issues.
		((IPVDualPagerActivity) mHost.current()).reader.onPageSelected(1, 0);
		mHost.runUntil(null, 1000);
		mHost.current().onBackPressed();
		mHost.destroyFinished();
		drain(null);
		// The application's metric.xsl lists each event with its contexts and ends with #CANCEL.
		for (String type : new String[] { "applaunch", "appactivate", "visitsplash", "issuedownload", "issuedownloadend", "visitissuestart", "visitissueend" }) {
			assertEquals(type, 1, pagesWith("<title>Evento " + type + "</title>"));
		}
		// Each with its contexts: the publication, and on a page the item and page.
		for (String type : new String[] { "issuedownload", "issuedownloadend", "visitissuestart", "visitissueend" }) {
			assertEquals(type, 1, pagesWith("<title>Evento " + type + "</title>", "<td>tpu/name</td><td>La Gaceta del Puerto</td>", "<td>pub/id</td><td>103</td>", "<td>edc/name</td><td>Norte</td>"));
		}
		assertEquals(1, pagesWith("<title>Evento visitpage</title>", "<td>pub/id</td><td>103</td>", "<td>item/sect</td><td>Portada</td>", "<td>page/id</td><td>101</td>", "<td>eventData/what</td><td>normal</td>"));
		assertEquals(1, pagesWith("<title>Evento visitpage</title>", "<td>page/id</td><td>201</td>", "<td>eventData/what</td><td>pageNavigator</td>"));
		// The MAS events go to the MAS service: the pages read, with their names.
		assertTrue(mServer.getReceived().stream().anyMatch(r -> r.contains("\"id\":6,") && r.contains("\"Portada\"")));

		// A MAS event's timespan counts each stretch that plays: 0.2 s, a pause of 0.3 s, then 0.2 s more.
		MASEvent played = (MASEvent) MASEvent.newInstance(1, false, new String[0]);
		played.start();
		Thread.sleep(200);
		played.pause();
		Thread.sleep(300);
		played.resume();
		Thread.sleep(200);
		played.finish();
		assertTrue(Long.parseLong(played.getExtraParameter("timespan", null)) >= 400);
	}

	@Test
	public void eventsWaitWhileOfflineAndGoWhenTheNetworkIsBack() throws Exception {
		mServer = AppHost.startKiosk(18080);
		start();
		drain(null);
		AppHost.setNetwork(false);
		MetricManager.getInstance().newEvent(MetricEvent.EventType.PAGELINK).send();
		mHost.runUntil(null, 1000);
		assertTrue(AppHost.answerMetricPages(null).isEmpty());
		assertEquals(1, queued(null));
		AppHost.setNetwork(true);
		drain(null);
		assertEquals(1, pagesWith("<title>Evento pagelink</title>"));
	}

	@Test
	public void queueLimitsRetriesAndTimeToLive() throws Exception {
		// A kiosk metric.xsl in the global payload: one pixel to a collector, #OK when it loads, #KO when not.
		File root = AppHost.copyOfKiosk();
		Files.write(new File(root, "kiosk/globalpayload_appandroid/metric.xsl").toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/metric\"><html><body><img src=\"http://127.0.0.1:18080/collect?e={event/type}\""
				+ " onload=\"location.replace('#OK')\" onerror=\"location.replace('#KO')\"/></body></html></xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
		mServer = AppHost.startKiosk(18080, root);
		start();
		drain("OK");
		assertEquals(1, pagesWith("collect?e=applaunch"));

		// An event older than eventTTL (7 days) is dropped unseen; a KO is retried retriesBeforeDiscard (3) times, then dropped.
		ContentValues old = new ContentValues();
		old.put("json", new MetricEvent(MetricEvent.EventType.HOTSPOT).toJSON().toString());
		old.put("insert_date", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
		old.put("delivered", 1);
		AppHost.app().getContentResolver().insert(DBClasses.EventEntry.CONTENT_URI, old);
		MetricManager.getInstance().newEvent(MetricEvent.EventType.PAGELINK).send();
		drain("KO");
		assertEquals(0, pagesWith("e=hotspot"));
		assertEquals(3, pagesWith("e=pagelink"));

		// Past maxEventsInQueue (500) the oldest events go.
		ContentValues[] others = new ContentValues[500];
		for (int i = 0; i < others.length; i++) {
			others[i] = new ContentValues(old);
			others[i].put("delivered", 2);
		}
		AppHost.app().getContentResolver().bulkInsert(DBClasses.EventEntry.CONTENT_URI, others);
		MetricManager.getInstance().newEvent(MetricEvent.EventType.PAGELINK).send();
		assertEquals(499, queued("delivered=2"));
		assertEquals(500, queued(null));
	}
}
