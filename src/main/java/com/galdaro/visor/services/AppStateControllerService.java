/*
 * Records app-activation and deactivation metric events from the service lifecycle and from screen
 * on/off broadcasts. Creation and screen-on send an activation event at once, then queue a
 * deactivation event as a lazy event in MetricManager. Screen-off and unbind fetch that lazy
 * event, stamp its end time, send it and store the time the app went to background. The screen
 * receiver is registered in onCreate and unregistered in onUnbind, so those two calls must come in
 * pairs.
 */
package com.galdaro.visor.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.utils.SharedPreferencesWrapper;

import java.util.Date;

/**
 * Service that tracks when the app enters foreground or background,
 * based on the screen state and on binding/unbinding, and sends the matching metric events.
 */
public class AppStateControllerService extends Service {

    private static final String TAG = "FCService";
    private static final boolean DEBUG = false;

    private static final boolean DEBUG_TOAST = false;
    /**
     * Set from the start intent; the onFocus call made in onCreate runs before onStartCommand, so
     * it sees the default false.
     */
    private boolean fromNotification = false;

    public static final String FROM_NOTIFICATION = "fromNotification";

    private final IBinder mBinder = new LocalBinder();

    private BroadcastReceiver screenStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context pContext, Intent pIntent) {

            if(pIntent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                onFocus();

            } else if (pIntent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    onUnfocus();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // A null intent counts as not coming from a notification.
        fromNotification = intent != null && intent.getBooleanExtra(FROM_NOTIFICATION, false);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Creation itself counts as entering foreground, before any screen broadcast arrives.
        onFocus();

        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenStatusReceiver, screenStateFilter);
    }

    private void onFocus() {
        appEnterForeground(fromNotification);
    }

    private void onUnfocus() {
        appEnterBackground();
    }

    @Override
    public IBinder onBind(Intent intent)  {
        return mBinder;
    }
    
    @Override
    public boolean onUnbind(Intent intent){
        onUnfocus();
        
        unregisterReceiver(screenStatusReceiver);
        
        // Returning false means Android will not call onRebind for later binds.
        return false;

    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can reach the service instance through
         * the binder.
         */
        AppStateControllerService getService() {
            return AppStateControllerService.this;
        }
    }

    public static void appEnterForeground(boolean fromNotification){
        MetricEvent appActivate = MetricManager.getInstance().newEvent(MetricEvent.EventType.APPACTIVATE);

        appActivate.send();

        // Each activation queues a new deactivation event under the same literal key, and the next
        // appEnterBackground sends whatever is stored there.
        createAPPDeactivate();

        VisorApp.getInstance().appEnterForeground();
    }

    public static void createAPPDeactivate(){
        MetricEvent appdes = MetricManager.getInstance().newEvent(MetricEvent.EventType.APPDESACTIVATE);
        MetricManager.getInstance().addLazyEvent(MetricEvent.EventType.APPDESACTIVATE.getLiteral(), appdes);
    }

    public static void appEnterBackground(){
        MetricEvent appdes = MetricManager.getInstance().getLazyEvent(MetricEvent.EventType.APPDESACTIVATE.getLiteral());
        // Null when no activation has queued an event yet; the background time is still saved
        // below.
        if(appdes != null){
            appdes.getTimeCtx().setEnd(new Date());
            appdes.send();
        }
        SharedPreferencesWrapper.setTimeUserWentBackgroundNow();
    }
}
