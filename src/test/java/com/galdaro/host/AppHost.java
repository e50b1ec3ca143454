package com.galdaro.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kioskserver.KioskServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for the app under Robolectric, and no more: it starts each activity the
 * app asks for, runs the main looper while background work finishes, and prints each screen
 * (activity and visible texts) and saves it as a PNG under target/screens.
 */
public class AppHost {

	public interface Condition {
		boolean reached(AppHost host);
	}

	private final List<Activity> mActivities = new ArrayList<Activity>();
	private final boolean mPrint;
	private int mScreens;

	public AppHost(boolean print) {
		mPrint = print;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the kiosk server stand-in on the sample content and points the app at it through its own setting. */
	public static KioskServer startKiosk(int port) throws IOException {
		KioskServer server = new KioskServer(port, new File("stubs/kiosk")).start();
		app().getSharedPreferences("HerramientasActivity", Context.MODE_PRIVATE).edit()
				.putString("savedURL", server.getBaseUrl() + "kiosk/quioscos.xml").commit();
		return server;
	}

	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			mActivities.add(activity);
			print(activity);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Creates the service the app started and hands it the intent, as the system would. */
	public Service startService(Intent intent) {
		try {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public Activity current() {
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			if (!mActivities.get(i).isFinishing() && !mActivities.get(i).isDestroyed()) {
				return mActivities.get(i);
			}
		}
		return null;
	}

	/** Runs the main looper in step with real time, starting every activity the app asks for, until the condition holds or the time is up. */
	public boolean runUntil(Condition condition, long timeoutMs) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			looper.idleFor(Duration.ofMillis(50));
			// The shadow hands out the newest first: a task stack is started bottom first, so its top ends current.
			List<Intent> started = new ArrayList<Intent>();
			for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
				started.add(0, next);
			}
			for (Intent next : started) {
				if (next.getComponent() != null) {
					start(next);
				}
			}
			if (!started.isEmpty()) {
				continue;
			}
			Intent service = shadowOf(app()).getNextStartedService();
			if (service != null && service.getComponent() != null) {
				startService(service);
				continue;
			}
			if (condition != null && condition.reached(this)) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	public boolean runUntilShown(final String text, long timeoutMs) {
		return runUntil(new Condition() {
			@Override
			public boolean reached(AppHost host) {
				return host.screenText().contains(text);
			}
		}, timeoutMs);
	}

	/** The visible texts of the current screen, one a line, WebView pages as their text. */
	public String screenText() {
		return screenText(current());
	}

	public static String screenText(Activity activity) {
		StringBuilder sb = new StringBuilder();
		if (activity != null) {
			collect(activity.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof WebView) {
			String data = shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null
					? shadowOf((WebView) view).getLastLoadDataWithBaseURL().data : shadowOf((WebView) view).getLastLoadedUrl();
			if (data != null) {
				sb.append(data.replaceAll("(?s)<script.*?</script>|<style.*?</style>", " ").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/** Prints the screen of the activity and saves its PNG. */
	public void print(Activity activity) {
		if (!mPrint || activity == null) {
			return;
		}
		mScreens++;
		System.out.println("=== Screen " + mScreens + ": " + activity.getClass().getSimpleName());
		System.out.print(screenText(activity));
		File png = new File("target/screens/" + mScreens + "-" + activity.getClass().getSimpleName() + ".png");
		System.out.println("--- " + savePng(activity, png));
	}

	public static File savePng(Activity activity, File file) {
		View decor = activity.getWindow().getDecorView();
		int w = Math.max(decor.getWidth(), 1);
		int h = Math.max(decor.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return file;
	}
}
