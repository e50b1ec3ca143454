/*
 * Tests push handling under Robolectric. Registration with GCM must reach the local kiosk server.
 * Messages handed straight to GCMBroadcastReceiver become notifications, and their tap intents are
 * inspected. Choices in the notification settings screen must be sent back to the server. AppHost
 * launches activities and waits, with a timeout in milliseconds, until a condition holds or a text
 * shows. The server records each request it receives as a string, and the tests read these back
 * through getReceived.
 */
package com.galdaro.jobs;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.galdaro.R;
import com.galdaro.host.AppHost;
import com.galdaro.visor.activities.SplashActivity;
import com.galdaro.visor.fragments.TileMenu;
import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import kioskserver.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GCM registration sent to the push service, push messages as notifications, MAS notification preferences. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Stays null until a test starts the server; gcmMessagesBecomeNotifications never starts one,
	 * hence the null check in stopKiosk.
	 */
	private KioskServer mServer;
	private final AppHost mHost = new AppHost(false);

	@After
	public void stopKiosk() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	/**
	 * Starts the app as the launcher would and waits up to 20 s for "Viajes Semanal", a title on
	 * the mastheads mosaic.
	 */
	private void start() {
		mHost.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(AppHost.app(), SplashActivity.class));
		assertTrue(mHost.runUntilShown("Viajes Semanal", 20000));
	}

	/** GCM delivers a message to the app's receiver; returns the notification it became, or null. */
	private Notification push(final String... extras) {
		// The intent is the RECEIVE action that GCM delivers. Extras come as key/value pairs; an
		// odd count makes extras[i + 1] run past the end of the array.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < extras.length; i += 2) {
			message.putExtra(extras[i], extras[i + 1]);
		}
		final NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing every notification first makes get(0) below the one raised by this message and
		// not a leftover.
		manager.cancelAll();
		new GCMBroadcastReceiver().onReceive(AppHost.app(), message);
		// Waits up to 3 s; null means the message raised no notification, which the first case of
		// gcmMessagesBecomeNotifications expects.
		return mHost.runUntil(host -> shadowOf(manager).size() > 0, 3000) ? shadowOf(manager).getAllNotifications().get(0) : null;
	}

	private static Intent tap(Notification notification) {
		// The intent saved in the notification's PendingIntent is what a tap would launch.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	private List<String> received(final String prefix) {
		// Waits up to 5 s for a request starting with the prefix, but returns the whole list
		// either way, so callers must assert on its contents.
		mHost.runUntil(host -> mServer.getReceived().stream().anyMatch(r -> r.startsWith(prefix)), 5000);
		return mServer.getReceived();
	}

	@Test
	public void registrationIsSentAndANotificationOpensItsPageFromTheSplash() throws Exception {
		mServer = AppHost.startKiosk(18080);
		start();
		String token = GCMRegistrar.getRegistrationId(AppHost.app());
		assertFalse(token.isEmpty());
		// The server logs the registration as "/push visor " followed by the token the app
		// registered.
		assertTrue(received("/push").contains("/push visor " + token));

		String page = mServer.getBaseUrl() + "kiosk/web/puerto.html";
		Notification notification = push("message", "Nuevo número de Viajes", "url", page);
		assertEquals("Nuevo número de Viajes", shadowOf(notification).getContentText());
		Intent tap = tap(notification);
		// The tap intent is flagged as coming from a notification.
		assertTrue(tap.getBooleanExtra("fromNotification", false));

		// Tapped, the splash starts its stack with the page on top.
		mHost.start(tap);
		Intent view = null;
		// Polls for up to 20 s in 50 ms steps. Each turn idles the main looper and drains every
		// started activity intent, keeping the last ACTION_VIEW one and skipping the rest.
		for (long end = System.currentTimeMillis() + 20000; view == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			for (Intent next; (next = shadowOf(AppHost.app()).getNextStartedActivity()) != null; ) {
				view = Intent.ACTION_VIEW.equals(next.getAction()) ? next : view;
			}
		}
		assertNotNull(view);
		// The page opened must be the url sent in the push.
		assertEquals(page, view.getDataString());
	}

	@Test
	public void gcmMessagesBecomeNotifications() {
		// No text: no notification.
		assertEquals(null, push("url", "http://127.0.0.1:18080/kiosk/web/index.html"));
		// A browser URL notification opens its page itself.
		Intent tap = tap(push("message", "Guía del puerto", "url", "http://127.0.0.1:18080/kiosk/web/guia.pdf", "mode", "browser"));
		// With mode "browser" the tap opens the url directly as a VIEW intent.
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("http://127.0.0.1:18080/kiosk/web/guia.pdf", tap.getDataString());
		// A plain message opens the app from its splash.
		tap = tap(push("message", "Buenos días", "title", "La Gaceta"));
		// Without a url the tap goes to SplashActivity, carrying the message text and the
		// notification flag.
		assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromNotification", false));
		assertEquals("Buenos días", tap.getStringExtra("message"));
	}

	@Test
	public void notificationPreferencesLoadFromTheServerAndTheChoiceIsSent() throws Exception {
		mServer = AppHost.startKiosk(18080);
		start();
		Activity mosaic = mHost.current();
		shadowOf(mosaic).clickMenuItem(R.id.ab_content_menu);
		// A null condition just lets the host run for 100 ms so the menu can appear.
		mHost.runUntil(null, 100);
		ListView tiles = (ListView) mosaic.findViewById(R.id.bookstore_list);
		// Every tile whose text is "Ajustes" is clicked; the loop does not stop at the first
		// match.
		for (int i = 0; i < tiles.getCount(); i++) {
			if (((TileMenu) tiles.getItemAtPosition(i)).getDisplayText().equals("Ajustes")) {
				tiles.performItemClick(tiles.getChildAt(i), i, tiles.getItemIdAtPosition(i));
			}
		}
		// "Ofertas de viaje" is one of the notification choices loaded from the server; it shows
		// once the settings have arrived.
		assertTrue(mHost.runUntilShown("Ofertas de viaje", 5000));
		// New notifications come chosen; the reader leaves out "Última hora" and closes the menu.
		CheckBox latest = findCheck(mosaic.getWindow().getDecorView(), "Última hora");
		assertTrue(latest.isChecked());
		latest.performClick();
		shadowOf(mosaic).clickMenuItem(R.id.ab_content_menu);
		// Picks the "/mas" request whose JSON has "id":21; with none it yields "", so the
		// assertions below fail and print it.
		String event = received("/mas").stream().filter(r -> r.contains("\"id\":21")).findFirst().orElse("");
		assertTrue(event, event.contains("\"avisos\""));
		// The chosen set is what stays checked: "portada" and "ofertas" remain, and "ultima" left
		// with the unchecked box.
		assertTrue(event, event.contains("portada") && event.contains("ofertas") && !event.contains("ultima"));
	}

	/**
	 * Depth-first search of the view tree for a CheckBox whose text equals the given one exactly;
	 * null if there is none.
	 */
	private static CheckBox findCheck(View view, String text) {
		if (view instanceof CheckBox && text.equals(((CheckBox) view).getText().toString())) {
			return (CheckBox) view;
		}
		// The instanceof test in the loop condition makes views that are not groups end the search
		// at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			CheckBox found = findCheck(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
