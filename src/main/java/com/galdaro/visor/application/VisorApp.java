/*
 * Application entry point that runs once per process. It prepares shared services (preferences,
 * crash flag, UUID, PDF, flow manager, web templates, MAS, login, Gigya/Facebook, metrics, network
 * receiver) and hands out the single instance through static getters. The inner AppStateController
 * watches activity lifecycle and memory trims to decide when the whole app moves between
 * foreground and background, and it enables or disables interstitial ads on each switch. Other
 * methods manage a shared no-connection message bar, observer registries for network and
 * foreground events, a lazily created cookie store, and a full restart through SplashActivity.
 */
package com.galdaro.visor.application;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.gigya.socialize.android.GSAPI;
import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.PersistentCookieStore;
import com.galdaro.R;
import com.galdaro.mas.android.library.uuid.PM_UUID;
import com.galdaro.visor.activities.SplashActivity;
import com.galdaro.visor.ads.InstertitialWrapper;
import com.galdaro.visor.ads.InterstitialAds;
import com.galdaro.visor.broadcastreceiver.AppEnterForeground;
import com.galdaro.visor.broadcastreceiver.NetworkStateObservable;
import com.galdaro.visor.broadcastreceiver.NetworkStateReceiver;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.flowmanager.FlowContext;
import com.galdaro.visor.flowmanager.FlowManager;
import com.galdaro.visor.loginmanager.LoginManager;
import com.galdaro.visor.mas.MASInitializer;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.metric.xml.eventdata.EventDataAppLaunch;
import com.galdaro.visor.resourcesmanager.HTTPResourceLoader;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.services.AppStateControllerService;
import com.galdaro.visor.utils.PDFNetHelper;
import com.galdaro.visor.utils.ResourceUtils;
import com.galdaro.visor.utils.SharedPreferencesWrapper;
import com.galdaro.visor.utils.VersionUtils;
import com.galdaro.visor.views.MessageBar;

import es.galdaro.webwrapper.WebWrapper;
import es.galdaro.webwrapper.compiler.HtmlCompilerFactory;

import java.io.File;
import java.util.Map;
import java.util.Observer;

public class VisorApp extends MultiDexApplication {

    /**
     * Preference key holding the last app version code seen; onCreate raises it to 5 when it is
     * missing or lower.
     */
    private static final String KEY_LAST_KNOWN_VERSION = "lastKnownAppVersion";
    /**
     * Preference key set by the uncaught exception handler and read-and-cleared by
     * wasTerminatedWithError.
     */
    private static final String PREFERENCE_KEY_TERMINATED = "TerminatedWithError";
    /**
     * Captured when the class loads, before onCreate installs its own handler, so the custom
     * handler can chain to the platform's previous one.
     */
    private static final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler =
            Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Assigned in onCreate; the static getters below return it or dereference it, so they depend
     * on onCreate having run.
     */
    private static VisorApp _instance;
    private static final String LOG_TAG = VisorApp.class.getSimpleName();
    private NetworkStateObservable mNetworkObservable = new NetworkStateObservable();
    private AppEnterForeground mAppEnterForegroubndObservable = new AppEnterForeground();
    public FlowManager manager;
    private MessageBar mMessageBar;
    /**
     * Static, so one cookie store is shared by every caller for the life of the process;
     * getCookieStore creates it lazily.
     */
    private static PersistentCookieStore cookieStore;
    public AppConfig config;

    @Override
    @TargetApi(14)
    public void onCreate() {
        super.onCreate();
        // Version bookkeeping: a missing value (0) counts as a first launch, which also sets the
        // terminated flag and stores 5; a stored value below 5 is raised to 5; a value of 5 or
        // more is left unchanged.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        int lastKnownVersion = prefs.getInt(KEY_LAST_KNOWN_VERSION, 0);
        if ( lastKnownVersion == 0 ) {
            editor.putBoolean(PREFERENCE_KEY_TERMINATED, true);
            editor.putInt(KEY_LAST_KNOWN_VERSION, 5);
            editor.apply();
        } else if ( 5 > lastKnownVersion ) {
            editor.putInt(KEY_LAST_KNOWN_VERSION,  5);
            editor.apply();
        }

        // Any uncaught exception on any thread first records the terminated flag, then goes on to
        // the previous handler, which still decides how the process ends.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_instance.getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(PREFERENCE_KEY_TERMINATED, true);
                // apply() writes asynchronously, so the flag may not reach disk if the process
                // dies right after the chained handler runs.
                editor.apply();

                defaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
            }
        });

        // Inyeccion del metodo uuid
        PM_UUID.init(this);
        // Inicializacion de PDFNet
        PDFNetHelper.initialize(this);

        // Set only after the crash handler is installed and the UUID and PDF setup have run, so
        // code in those earlier steps cannot rely on getInstance().
        _instance = this;
        manager = new FlowManager();
        ProgressiveDownload.getInstance();
        config = AppConfig.getInstance();

        // Init de WebWrapper.
        // Utiliza la implementacion de Mustache de HtmlCompilerFactory,
        // y almacena los templates en el directorio "webapp/templates"
        WebWrapper.initInstance(
                HtmlCompilerFactory.HtmlCompilerType.MUSTACHE,
                getApplicationContext().getFilesDir().toString() + File.separator + "webapp"
                        + File.separator + "templates");

        MASInitializer.init(this.getApplicationContext());

        // Only re-registers when a previous send time is stored and it is more than 86,400,000 ms
        // (one day) old; with no stored time (0) nothing is sent from here.
        if (SharedPreferencesWrapper.getLastUEPushSent() > 0 && System.currentTimeMillis() - SharedPreferencesWrapper.getLastUEPushSent() > 86400000) {
            checkUEPushExternalRegister();
        }

        // Lifecycle and component callbacks need API 14, so on older devices no
        // foreground/background tracking or interstitial switching happens.
        if ( VersionUtils.isIceCreamSandwichOrHigher() ) {
            AppStateController controller = new AppStateController();

            registerActivityLifecycleCallbacks(controller);
            registerComponentCallbacks(controller);
        }

        LoginManager.getInstance();
        checkAndInitGigya();
        startEventManager();
        // The receiver is registered against the application context and is never unregistered, so
        // it lives as long as the process.
        registerReceiver(new NetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void checkAndInitGigya() {


        // Gigya is set up only when the config carries Gigya data and GSAPI has no API key yet, so
        // a second call leaves an existing setup alone.
        if ( AppConfig.getInstance().hasGigyaData() ) {

            if ( GSAPI.getInstance().getAPIKey() == null || GSAPI.getInstance().getAPIKey().isEmpty() ) {

                String gigyaApiKey = AppConfig.getInstance().getGigyaApiKey();
                String gigyaServer = AppConfig.getInstance().getGigyaServer();

                GSAPI.getInstance().initialize(this, gigyaApiKey, gigyaServer);
                GSAPI.getInstance().setLoginBehavior(GSAPI.LoginBehavior.WEBVIEW_DIALOG);

                // Facebook setup happens only inside this branch, so it is skipped whenever Gigya
                // is absent or already initialised.
                checkAndInitFacebook();
            }
        }
    }

    private void checkAndInitFacebook() {
        String facebookAppId = getString(R.string.facebook_app_id);
        // An empty facebook_app_id resource skips SDK init and shows a long toast instead.
        if (!facebookAppId.isEmpty()) {
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(this);

        } else {
            Toast.makeText(getApplicationContext(), "No existe el Facebook App ID", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resets the metric singleton before queuing, so calling this again discards earlier state and
     * queues a fresh APPLAUNCH event keyed by the event type's literal.
     */
    public void startEventManager() {
        MetricManager metricManagerInstance = MetricManager.getInstance();
        metricManagerInstance.resetSingleton();
        MetricEvent e = MetricManager.getInstance().newEvent(
                MetricEvent.EventType.APPLAUNCH).setEventData(new EventDataAppLaunch(true));

        MetricManager.getInstance().addLazyEvent(MetricEvent.EventType.APPLAUNCH.getLiteral(), e);
    }

    public static VisorApp getInstance() {
        return _instance;
    }

    public static FlowContext getContext() {
        return _instance.manager.getCurrentContext();
    }

    public static FlowManager getManager() {
        return _instance.manager;
    }

    /**
     * The bar is built once, bound to the first activity and listener passed in; later calls reuse
     * it and ignore new arguments until clearMessage drops it.
     */
    public void showNoConnectionMessagePermanently(final Activity where, MessageBar.OnMessageClickListener clickListener) {
        if ( mMessageBar == null ) {
            mMessageBar = new MessageBar(where);
            mMessageBar.setOnClickListener(clickListener);
        }

        mMessageBar.show(ResourceResolver.getTextByLevel("text_disconnected_info"),
                ResourceResolver.getTextByLevel("text_try_again"), true);
    }

    public void onNoConnectionMessageRestoreInstanceState(Bundle savedInstanceState) {
        if ( mMessageBar != null ) {
            mMessageBar.onRestoreInstanceState(savedInstanceState);
        }
    }

    /**
     * Returns the state of the bar created by showNoConnectionMessagePermanently; there is no null
     * check here, unlike the restore method.
     */
    public Bundle onNoConnectionMessageInstanceState() {
        return mMessageBar.onSaveInstanceState();
    }

    public boolean isShowingNoConnectionMessage() {
        return mMessageBar == null ? false : mMessageBar.isShowing();
    }

    public void clearMessage() {
        if ( mMessageBar != null ) {
            mMessageBar.clear();
            mMessageBar = null;
        }
    }

    /**
     * Synchronized so concurrent first calls create only one PersistentCookieStore.
     */
    public synchronized PersistentCookieStore getCookieStore() {
        if ( cookieStore == null ) {
            cookieStore = new PersistentCookieStore(getApplicationContext());
        }
        return cookieStore;
    }

    /**
     * Permite registrar un observador de estados en la red.
     */
    public void registerNetworkStateObserver(Observer newObserver) {
        mNetworkObservable.addObserver(newObserver);
    }

    /**
     * Borra un observador de estados en la red.
     */
    public void deleteNetworkStateObserver(Observer observer) {
        mNetworkObservable.deleteObserver(observer);
    }

    /**
     * Forwards connectivity info to every observer registered through
     * registerNetworkStateObserver.
     */
    public void networkStateChanged(NetworkInfo netStateInfo) {
        mNetworkObservable.notifyNetworkChanged(netStateInfo);
    }

    public void registerAppEnterForegroundObserver(Observer observer) {
        mAppEnterForegroubndObservable.addObserver(observer);
    }

    public void deleteAppEnterForegroundObserver(Observer observer) {
        mAppEnterForegroubndObservable.deleteObserver(observer);
    }

    /**
     * Notifies observers added with registerAppEnterForegroundObserver.
     */
    public void appEnterForeground() {
        mAppEnterForegroubndObservable.notifyAppEnterForeground();
    }

    /**
     * Posting to the main looper lets this be called from any thread, since a Toast must be shown
     * on the UI thread.
     */
    public void toastMessage(final String message, final int duration) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, duration).show();
            }
        });
    }

    /**
     * Read-and-clear: returns true at most once per recorded crash, because the flag is removed as
     * soon as it is seen.
     */
    private boolean wasTerminatedWithError() {
        boolean result = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if ( prefs.getBoolean(PREFERENCE_KEY_TERMINATED, false) ) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(PREFERENCE_KEY_TERMINATED);
            editor.apply();
            result = true;
        }

        return result;
    }

    public void checkIfResetApp(AppCompatActivity activity) {
        int timeToReload = AppConfig.getInstance().getTimeInBackgroundToReload();
        // A value of 0 or less turns the automatic reload off.
        if ( timeToReload > 0 ) {
            // The configured minutes are raised to at least 60, then turned into ms; e.g. 30
            // becomes 60, i.e. 3,600,000 ms, so a reset happens only if the app went to background
            // an hour or more ago.
            timeToReload = Math.max(60, timeToReload);
            timeToReload *= 60 * 1000; // Tenemos los minutos asi que lo pasamos a milisegundos

            long wentToBackground = SharedPreferencesWrapper.getTimeUserWentBackground();
            if ( System.currentTimeMillis() - timeToReload >= wentToBackground ) {
                resetApp(activity, true);
            }
        }
    }

    public void resetApp(Activity activity, boolean hard) {

        // Drops the message bar, because it is tied to an activity that is about to be finished.
        clearMessage();

        String mPath = getApplicationContext().getFilesDir().toString() + File.separator + "webapp"
                + File.separator + "templates";

        // Rebuilds WebWrapper with the same Mustache template directory used in onCreate.
        WebWrapper.updateInstance(
                HtmlCompilerFactory.HtmlCompilerType.MUSTACHE,
                mPath);

        // A soft reset keeps the global payload and metric state; only a hard reset clears both.
        if ( hard ) {
            // Reinicia la carga global y el singleton del MetricManager.
            this.manager.initGlobalPayLoadEndDownload();
            MetricManager.getInstance().resetSingleton();
        }

        // Stamping the background time as now stops checkIfResetApp from starting another reset
        // right away.
        SharedPreferencesWrapper.setTimeUserWentBackgroundNow();

        Intent next = new Intent(this.getApplicationContext(), SplashActivity.class);
        // NEW_TASK plus CLEAR_TASK removes every activity in the task, so the splash screen starts
        // a fresh back stack; the extra tells it this was a reload.
        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        next.putExtra("EXTRA_KEY_WAS_RELOADED", true);
        activity.startActivity(next);
        activity.finish();
    }

    public void updateMasClient() {
        MASInitializer.init(getApplicationContext());
    }

    @SuppressLint("NewApi")
    private final class AppStateController implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

        /**
         * Delay in ms between an activity pausing and the app being treated as backgrounded.
         */
        public static final long CHECK_DELAY = 1000;

        /**
         * Starts true so the first created or resumed activity reports a foreground entry.
         */
        private boolean mIsBackground = true;
        private boolean foreground = false;
        private boolean paused = true;
        private Handler handler = new Handler();
        private Runnable check;

        @Override
        public void onConfigurationChanged(Configuration configuration) {
            // Nada que hacer
        }

        @Override
        public void onTrimMemory(int i) {
            // TRIM_MEMORY_UI_HIDDEN means no UI is visible, so the background switch happens at
            // once and any pending delayed check is cancelled to avoid reporting it twice.
            if ( !mIsBackground && i == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN ) {
                if (check != null) {
                    handler.removeCallbacks(check);
                    check = null;
                }
                mIsBackground = true;
                AppStateControllerService.appEnterBackground();
                InstertitialWrapper.enableInterstitialAds(getInstance());
            }
        }

        @Override
        public void onLowMemory() {

        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            // Creation can also mark foreground entry; the flag is cleared first, so the following
            // onActivityResumed does not report it again.
            if ( mIsBackground ) {
                mIsBackground = false;
                // The fromNotification extra lets the service tell launches from a notification
                // apart from normal returns.
                boolean fromNotification = activity.getIntent().getBooleanExtra("fromNotification", false);
                AppStateControllerService.appEnterForeground(fromNotification);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(final Activity activity) {
            paused = false;
            foreground = true;

            // Cancels a pending background check from the previous activity's pause, which is how
            // an activity switch within CHECK_DELAY stays in foreground.
            if (check != null) {
                handler.removeCallbacks(check);
            }

            if ( mIsBackground ) {
                mIsBackground = false;
                boolean fromNotification = activity.getIntent().getBooleanExtra("fromNotification", false);
                AppStateControllerService.appEnterForeground(fromNotification);

                // On each return from background, an interstitial request is loaded when the
                // config has an ad server map with "adname" and "idserver" entries; the wrapper is
                // then disabled so it does not show its own ad too.
                Map<String, Object> adServer = AppConfig.getInstance().getAdServer();
                if ( adServer != null ) {
                    String serverName = (String) adServer.get("adname");
                    String idServer = (String) adServer.get("idserver");
                    InterstitialAds mAds = InterstitialAds.create(activity, serverName, idServer);
                    if ( mAds != null ) {
                        mAds.addInterstitialAdsListener(new InterstitialAds.onInterstitialAdsListener() {
                            @Override
                            public void onError() {

                            }

                            @Override
                            public void onDismissScreen() {

                            }
                        });
                        mAds.loadRequest();
                        InstertitialWrapper.disableInterstitialAds(activity);
                    }

                }
            }
        }

        @Override
        public void onActivityPaused(final Activity activity) {
            paused = true;

            // Only one check is kept pending; a new pause replaces the earlier one.
            if (check != null)
                handler.removeCallbacks(check);
            if ( !mIsBackground ) {
                handler.postDelayed(check = new Runnable() {
                    @Override
                    public void run() {
                        // Runs after CHECK_DELAY and only switches to background if no activity
                        // has resumed since, which would have reset paused to false.
                        if (foreground && paused) {
                            foreground = false;
                            mIsBackground = true;
                            AppStateControllerService.appEnterBackground();

                            // Re-enables the wrapper's interstitials, undoing the disable done
                            // when the app came to the foreground.
                            InstertitialWrapper.enableInterstitialAds(activity);
                        }
                    }
                }, CHECK_DELAY);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * Registra el token GCM de la aplicacion en el servidor externo de push.
     */
    private void checkUEPushExternalRegister() {
        // A positive id means the ue_push_url string resource exists; without it nothing is done.
        if ( ResourceUtils.getIdStringByName("ue_push_url") > 0 ) {
            // Runs on its own thread because the GCM checks and the HTTP call block.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HTTPResourceLoader httpClient = new HTTPResourceLoader();
                    try {
                        // Both GCM checks throw when the device or manifest is not supported; the
                        // catch-all below swallows that and nothing is sent.
                        GCMRegistrar.checkDevice(getApplicationContext());
                        GCMRegistrar.checkManifest(getApplicationContext());

                        boolean GCMcompatible = true;
                        if (GCMcompatible) {
                            String gcmToken = GCMRegistrar.getRegistrationId(getApplicationContext());

                            String url = getString(ResourceUtils.getIdStringByName("ue_push_url"));
                            url += "?idaplicacion=" + getString(ResourceUtils.getIdStringByName("ue_push_app_id")) + "&token=" + gcmToken + "&VERSION=2.9.201802222332";

                            // The send time is saved only after a request with a non-empty token,
                            // so an empty token leaves the old time and the next launch tries
                            // again.
                            if ( !gcmToken.isEmpty() ) {
                                httpClient.getStringBufferFromURL(url, "utf-8", null, false).toString();
                                SharedPreferencesWrapper.saveLastUEPushSent(System.currentTimeMillis());
                            }
                        }


                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            }).start();
        }
    }

}
