package com.galdaro.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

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
	private Bitmap mFrame;
	private final List<Intent> mStarted = new ArrayList<Intent>();

	/** The host of a newly started app process: the app's singletons are reset first. */
	public AppHost(boolean print) {
		mPrint = print;
		resetSingletons();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the kiosk server stand-in on the sample content and points the app at it through its own setting. */
	public static KioskServer startKiosk(int port) throws IOException {
		return startKiosk(port, new File("stubs/kiosk"));
	}

	/**
	 * Starts a kiosk server stand-in on the given content folder and points the app at it: the kiosk
	 * list and the MAS notification preferences, whose client the app's start builds from that setting.
	 */
	public static KioskServer startKiosk(int port, File root) throws IOException {
		KioskServer server = new KioskServer(port, root).start();
		app().getSharedPreferences("HerramientasActivity", Context.MODE_PRIVATE).edit()
				.putString("savedURL", server.getBaseUrl() + "kiosk/quioscos.xml").commit();
		app().getSharedPreferences("galdaro", Context.MODE_PRIVATE).edit().putString("masPreferencesURL", server.getBaseUrl() + "appprefs").commit();
		((com.galdaro.visor.application.VisorApp) app()).updateMasClient();
		return server;
	}

	/** The system's part when the network goes or comes back: the state, then its broadcast. */
	public static void setNetwork(boolean connected) {
		shadowOf(app().getSystemService(ConnectivityManager.class).getActiveNetworkInfo())
				.setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * On a device each start of the app is a new process with fresh statics; here every test runs
	 * in one JVM, so the app's singletons are reset before it starts.
	 */
	private static void resetSingletons() {
		try {
			resetFields();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void resetFields() throws ReflectiveOperationException {
		Object[][] fields = {{com.galdaro.visor.loginmanager.LoginManager.class, "mInstance", null},
				{com.galdaro.visor.billing.VisorBillingService.class, "mInstance", null},
				{com.galdaro.visor.billing.VisorBillingService.class, "mHelpserSetupDone", false},
				{com.galdaro.visor.billing.VisorBillingService.class, "mInstanceCounter", 0},
				{com.galdaro.visor.activities.IPVDualPagerActivity.class, "mSendMetricEvent", true},
				{com.galdaro.visor.resourcesmanager.ResourcesManager.class, "_instance", null},
				{com.galdaro.visor.flowmanager.AppConfig.class, "_instance", null},
				{com.galdaro.visor.fragments.SingleViewFragment.class, "isWeekly", false}};
		for (Object[] f : fields) {
			java.lang.reflect.Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
			field.setAccessible(true);
			field.set(null, f[2]);
		}
		com.gigya.socialize.android.GSAPI.getInstance().logout();
		com.gigya.socialize.android.GSAPI.getInstance().setAccountsEventListener(null);
		com.gigya.socialize.android.GSAPI.getInstance().setSocializeEventListener(null);
		com.gigya.socialize.android.GSAPI.getInstance().initialize(app(), null, null);
		((com.galdaro.visor.application.VisorApp) app()).config = com.galdaro.visor.flowmanager.AppConfig.getInstance();
		es.galdaro.webwrapper.WebWrapper.updateInstance(es.galdaro.webwrapper.compiler.HtmlCompilerFactory.HtmlCompilerType.MUSTACHE,
				app().getFilesDir() + "/webapp/templates");
	}

	/** A copy of the sample kiosk content in a temporary folder, for a test to modify and serve. */
	public static File copyOfKiosk() throws IOException {
		final Path from = new File("stubs/kiosk").toPath();
		final Path to = Files.createTempDirectory("kiosk");
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
		return to.toFile();
	}

	/** A copy of the sample kiosk content whose global payload options also hold the given plist entries (e.g. "<key>weeklyView</key><true/>"). */
	public static File copyOfKioskWithOptions(String options) throws IOException {
		File root = copyOfKiosk();
		Path plist = root.toPath().resolve("kiosk/globalpayload_appandroid/IPVconfig.plist");
		String text = new String(Files.readAllBytes(plist), "UTF-8");
		Files.write(plist, text.replace("<key>options</key>\n  <dict>", "<key>options</key>\n  <dict>" + options).getBytes("UTF-8"));
		return root;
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

	/** Hands the service's binder to the app's bindService calls for it, as the system would; returns the service. */
	public static <T extends Service> T serveBind(Class<T> cls) {
		Intent intent = new Intent(app(), cls);
		T service = Robolectric.buildService(cls, intent).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), cls), service.onBind(intent));
		return service;
	}

	/** From now on runUntil also draws the current screen each step, as the system draws frames (scrolls and animations then run on). */
	public AppHost drawFrames() {
		mFrame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		return this;
	}

	private void drawFrame() {
		Activity activity = mFrame == null ? null : current();
		View decor = activity == null ? null : activity.getWindow().getDecorView();
		if (mFrame == null || decor == null || decor.getWidth() == 0) {
			return;
		}
		if (mFrame.getWidth() != decor.getWidth() || mFrame.getHeight() != decor.getHeight()) {
			mFrame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		}
		decor.draw(new Canvas(mFrame));
	}

	/** Destroys the activities that finished (onPause, onStop, onDestroy), as the system does once they are gone. */
	public void destroyFinished() {
		android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		for (Activity activity : mActivities) {
			if (activity.isFinishing() && !activity.isDestroyed()) {
				instrumentation.callActivityOnPause(activity);
				instrumentation.callActivityOnStop(activity);
				instrumentation.callActivityOnDestroy(activity);
			}
		}
	}

	/** Presses back on the current screen, then plays the system's part as {@link #closeFinished()} does. */
	public Activity back() {
		current().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		return closeFinished();
	}

	/**
	 * Plays the system's part once screens have finished: each is paused, stopped and destroyed,
	 * its result goes to the screen below if that one asked for it, and the screen below comes
	 * back (stopped, restarted, resumed) as when the user returns to it. Returns the screen now
	 * current.
	 */
	public Activity closeFinished() {
		Activity below = current();
		boolean finished = false;
		for (Activity activity : mActivities) {
			if (activity.isFinishing() && !activity.isDestroyed()) {
				finished = true;
				try {
					shadowOf(below).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
				} catch (RuntimeException notAskedFor) {
					// The screen below did not start this one for a result.
				}
			}
		}
		if (finished && below != null) {
			destroyFinished();
			android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
			instrumentation.callActivityOnPause(below);
			instrumentation.callActivityOnStop(below);
			instrumentation.callActivityOnRestart(below);
			instrumentation.callActivityOnStart(below);
			instrumentation.callActivityOnResume(below);
		}
		return below;
	}

	/** Plays the system's media player part: every media the app plays lasts the given time and is ready at once. */
	public static void playMedia(final int durationMs) {
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** Every activity intent the app started while runUntil ran, those for other apps too, oldest first. */
	public List<Intent> started() {
		return mStarted;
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
			drawFrame();
			// The shadow hands out the newest first: a task stack is started bottom first, so its top ends current.
			List<Intent> started = new ArrayList<Intent>();
			for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
				started.add(0, next);
			}
			mStarted.addAll(started);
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

	/** The first view of the given class in the tree below view, view itself included, or null. */
	public static <T> T find(View view, Class<T> cls) {
		if (cls.isInstance(view)) {
			return cls.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return null;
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

	/** The visible texts of a dialog's window (alerts, dialog fragments), one a line. */
	public static String dialogText(android.app.Dialog dialog) {
		StringBuilder sb = new StringBuilder();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), sb);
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
	/**
	 * Plays the WebView's part for the pages the app's metric processes (EventProcessGoogle) have
	 * loaded and wait on, since a WebView under Robolectric runs no page (the test runs with
	 * @Config(shadows = PageWebView.class), which keeps each page as loaded): each page is reported
	 * started, loaded with each resource it names (src="..."), and finished on the URL its script
	 * moves to, page#answer; a null answer takes the first #OK, #KO or #CANCEL the page names.
	 * Returns the sources of the pages answered.
	 */
	public static List<String> answerMetricPages(String answer) {
		List<String> pages = new ArrayList<String>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!(thread instanceof com.galdaro.visor.metric.EventProcessGoogle)) {
				continue;
			}
			try {
				WebView view = (WebView) field(thread, thread.getClass(), "mWebView");
				String url = shadowOf(view).getLastLoadedUrl();
				java.util.concurrent.Semaphore answered = (java.util.concurrent.Semaphore) field(thread, thread.getClass(), "mWebViewSem");
				if (view.getContext() != app() || url == null || !answered.hasQueuedThreads()) {
					continue;
				}
				String page = ((PageWebView) org.robolectric.shadow.api.Shadow.extract(view)).mPage;
				android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
				client.onPageStarted(view, url, null);
				client.onLoadResource(view, url);
				java.util.regex.Matcher src = java.util.regex.Pattern.compile("src=\"([^\"]+)\"").matcher(page);
				while (src.find()) {
					client.onLoadResource(view, src.group(1));
				}
				java.util.regex.Matcher named = java.util.regex.Pattern.compile("#(OK|KO|CANCEL)").matcher(page);
				client.onPageFinished(view, url + "#" + (answer != null ? answer : named.find() ? named.group(1) : ""));
				pages.add(page);
				// Until the process takes the answer, it still counts as waiting.
				for (int i = 0; i < 200 && answered.availablePermits() > 0; i++) {
					Thread.sleep(5);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return pages;
	}

	/** The value of the named field that cls (the object's class or a superclass) declares. */
	public static Object field(Object object, Class<?> cls, String name) {
		try {
			java.lang.reflect.Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
