package com.galdaro.host;

import android.content.Intent;
import android.net.Uri;

import com.galdaro.visor.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import kioskserver.KioskServer;

/**
 * The start: runs the kiosk server stand-in, points the app at it, launches SplashActivity with the
 * launcher intent (or the deep link given as -Dpath=/tpu/pub/dummy) and follows the app for
 * -Dseconds=N, printing each screen. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		KioskServer server = AppHost.startKiosk(Integer.getInteger("port", 18080));
		try {
			String path = System.getProperty("path", "");
			Intent intent = path.isEmpty()
					? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					: new Intent(Intent.ACTION_VIEW, Uri.parse("visor://open" + path));
			intent.setClass(AppHost.app(), SplashActivity.class);
			AppHost host = new AppHost(true);
			host.start(intent);
			host.runUntil(null, Long.getLong("seconds", 20) * 1000);
			host.print(host.current());
		} finally {
			server.stop();
		}
	}
}
