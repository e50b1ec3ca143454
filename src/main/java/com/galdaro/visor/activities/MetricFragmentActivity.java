/*
 * Base activity that adds metrics, ads and service binding to the app's screens. On versions
 * before Ice Cream Sandwich it binds AppStateControllerService between onStart and onStop and
 * passes on the fromNotification flag. Each resume loads interstitial ads. Static helpers send
 * kiosk metric events, and the VISITKIOSKEND event is registered as a lazy event by
 * initEventVisitKioskEnd and completed and sent later by sendEventVisitKioskEnd. The back key on
 * the top-level header screen sends the user to the home screen instead of closing it.
 */
package com.galdaro.visor.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.galdaro.visor.ads.InstertitialWrapper;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.metric.xml.eventdata.EventDataWhat;
import com.galdaro.visor.services.AppStateControllerService;
import com.galdaro.visor.utils.VersionUtils;

import java.util.Date;

public class MetricFragmentActivity extends AppCompatActivity
{
	public static final String FC_ACTION = "com.galdaro.inforeground";

	protected void onStart()
	{
		super.onStart();
		// The bind happens only on old versions, and onStop uses the same check, so each bind is
		// paired with one unbind.
		if (VersionUtils.isBeforeIceCreamSandwich()) {
			boolean fromNotification = getIntent().getBooleanExtra("fromNotification", false);
			Intent intent = new Intent(this, AppStateControllerService.class);
			intent.putExtra("fromNotification", fromNotification);
			bindService(intent, mConnection,
						Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * The callbacks are empty; with BIND_AUTO_CREATE the binding alone creates the service and
	 * keeps it alive while this activity is started.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};

	@Override
	protected void onStop()
	{
		super.onStop();
		if (VersionUtils.isBeforeIceCreamSandwich()) {
			unbindService(mConnection);
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();

		InstertitialWrapper.loadInterstitialAds(this);

	}

	/**
	 * When hasPubCtx is true, the publication context of the manager's current flow context is
	 * attached before sending.
	 */
	public static void sendEventKioskInteraction(boolean hasPubCtx, String mode)
	{
		MetricEvent me =
				MetricManager.getInstance().newEvent(MetricEvent.EventType.KIOSKINTERACTION);
		me.setEventData(new EventDataWhat(mode));

		if (hasPubCtx)
			me.setPubCtx(VisorApp.getInstance().manager.getCurrentContext().getPubCtx());

		me.send();
	}

	/**
	 * Sends only if a VISITKIOSKEND lazy event was registered; its end time is set to the moment
	 * of sending.
	 */
	protected static void sendEventVisitKioskEnd(String mode)
	{
		MetricEvent me =
				MetricManager.getInstance().getLazyEvent(MetricEvent.EventType.VISITKIOSKEND.getLiteral());
		if (me != null) {
			me.getTimeCtx().setEnd(new Date());
			me.setEventData(new EventDataWhat(mode));
			me.send();
		}
	}

	protected void initEventVisitKioskEnd()
	{
		// Creates the event only when none is registered, so repeated resumes keep the first one.
		if (!MetricManager.getInstance().containtLazyEvent(MetricEvent.EventType.VISITKIOSKEND.getLiteral())) {
			MetricEvent me =
					MetricManager.getInstance().newEvent(MetricEvent.EventType.VISITKIOSKEND);
			MetricManager.getInstance().addLazyEvent(MetricEvent.EventType.VISITKIOSKEND.getLiteral(), me);
		}
	}

	/**
	 * Se sobrecarga para capturar la pulsacion del boton atras (Back) en la cabecera principal de la APP y mandar a home la aplicacion.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Applies only to the first back press, not to key repeats, and only on the top-level
		// screen: MultiCabeceraActivity in multi-kiosk mode or CabeceraActivity in single-kiosk
		// mode.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && ((this instanceof MultiCabeceraActivity && VisorApp.getManager().isMultiKiosk()) || (this instanceof CabeceraActivity && !VisorApp.getManager().isMultiKiosk()))){
			// Starting the home intent leaves this activity in its task instead of finishing it;
			// returning true consumes the key.
			Intent i = new Intent(Intent.ACTION_MAIN)
					.addCategory(Intent.CATEGORY_HOME)
					  .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
            return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
