package com.galdaro.visor.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.galdaro.R;
import com.galdaro.mas.android.library.v3.model.notification.MASNotification;
import com.galdaro.mas.android.library.v3.model.notification.MASNotificationHandleListener;
import com.galdaro.mas.android.library.v3.model.notification.URLNotification;
import com.galdaro.visor.ads.InstertitialWrapper;
import com.galdaro.visor.ads.InterstitialAds;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.flowmanager.IFlowManager;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.services.AutoDeleteService;
import com.galdaro.visor.services.CheckPubUpdateService;
import com.galdaro.visor.settings.DefaultKioskPreference;
import com.galdaro.visor.utils.ArrayUtils;
import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.NetworkUtils;
import com.galdaro.visor.utils.ViewCompat;
import com.galdaro.visor.xml.objects.DummyType;
import com.galdaro.visor.xml.objects.Publication;
import com.galdaro.visor.xml.parser.InvalidateXMLException;

import io.fabric.sdk.android.Fabric;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Actividad que nos permite cargar la configuración inicial y decidir a que ventana trasladar al usuario
 */
public class SplashActivity extends MetricFragmentActivity implements InterstitialAds.onInterstitialAdsListener {
    private static final String LOG_TAG = SplashActivity.class.getSimpleName();

    public static final String EXTRA_WAS_RELOADED = "EXTRA_KEY_WAS_RELOADED";

    private static final String NO_SELECTED = "";
    private String mIdTpu = NO_SELECTED;
    private String mIdPub = NO_SELECTED;
    private String mIdDummy = NO_SELECTED;
    private TaskStackBuilder mTaskStack;

    private InterstitialAds mAds;
    //Semáforo utilizado para saber cuando llega la callback del servidor habiendo o no una respuesta de Adserver.
    private Semaphore mWaitForAdSendRequest;

    MetricEvent mVisitSplashMetric;


    Intent mMASIntent = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Inicialización de Fabric.io
        Fabric.with(this, new Crashlytics());

        // Stays null until the global payload arrives, so startNextActivity does not wait before
        // that; if no ad is created then, it is released at once.
        mWaitForAdSendRequest = null;

        /* Forzamos orientación vertical */
        if(!DeviceUtils.isUsingLargeLayout() || DeviceUtils.isTabletSevenInchOrLower()) {
            // Phones and tablets up to seven inches are locked to portrait. Larger layouts may
            // rotate.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_splash);
        mTaskStack = TaskStackBuilder.create(getBaseContext());

        updateViews();

        HerramientasActivity.restoreLastKioskURL(this);

        //En el Splash enviaremos el Visitsplash de las aplicaciones
        mVisitSplashMetric = MetricManager.getInstance().newEvent(MetricEvent.EventType.VISITSPLASH);
        //Borramos todas las publicaciones antiguas
        AutoDeleteService.startActionDeletePublications(this);

        // Recuperar la publicación por defecto
        mIdTpu = getDefaultTpu();

        //Manejamos el intent de lanzamiento en el inicio
        handleIntent();
        // Una notificación MAS que abre la app (fromNotification) se atiende al arrancar la pila
        MASNotification masNotification = MASNotification.fromExtras(getIntent().getExtras());
        if (masNotification != null) handleMASNotification(masNotification, null);

        VisorApp.getManager().init(new FlowManagerInitCallback());

        checkForPubUpdates();
    }

    private void checkForPubUpdates() {
        final Intent updateIntent = new Intent(getApplicationContext(), CheckPubUpdateService.class);
        startService(updateIntent);
    }

    private String getDefaultTpu() {
        // Cargamos el tpu guardado en las preferencias como el TPU por defecto; si no hay ninguno, se devuelve "".
        String idTpuDefault = DefaultKioskPreference.getPersistedPreference(getBaseContext());

        String idTPU;
        if(!TextUtils.isEmpty(idTpuDefault)) {
            idTPU = idTpuDefault;
        }
        else {
            idTPU = NO_SELECTED;
        }

        return idTPU;
    }

    private void handleIntent() {

        if(getIntent().getData() != null) {
            Uri data = getIntent().getData();

            String[] pathSplited = ArrayUtils.clean(splitUri(data));

            // Example: path "/12/34/5" gives tpu "12", pub "34" and dummy "5". Counts other than 1
            // to 3 keep the default tpu.
            if(pathSplited.length==1){
                mIdTpu = pathSplited[0];
                mIdPub = NO_SELECTED;
            }
            else if(pathSplited.length == 2){
                mIdTpu = pathSplited[0];
                mIdPub = pathSplited[1];
            }
            else if(pathSplited.length == 3){
                mIdTpu = pathSplited[0];
                mIdPub = pathSplited[1];
                mIdDummy = pathSplited[2];
            }
        }
    }

    private String[] splitUri(Uri uri) {
        String path = uri.getPath();

        // substring(1) drops the leading slash so the first segment is not empty. An empty path
        // gives null.
        if(TextUtils.isEmpty(path)) return null;
        else return path.substring(1).split("/");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void handleError(Throwable e) {
        // A fresh builder drops intents queued earlier, such as the MultiCabecera entry from
        // onSuccess, so the error path opens only MultiCabecera.
        mTaskStack = TaskStackBuilder.create(getBaseContext());
        Intent intent = new Intent(getApplicationContext(), MultiCabeceraActivity.class);

        // A network failure wins over an XML failure. Any other error opens MultiCabecera with no
        // flag.
        if(NetworkUtils.isNetworkException(e)) {
            intent.putExtra("noInternetConnection", true);
        }
        else if(e instanceof InvalidateXMLException) {
            intent.putExtra("oldVersion", true);
        }
        mTaskStack.addNextIntent(intent);
        startNextActivity();
    }

    /**
     * Metodo auxiliar que crea un intent para MultiCabeceraActivity
     * @return Un Intent con MultiCabeceraActivity como destino
     */
    public Intent createMultiCabeceraIntent() {

        //Creamos el intent a la actividad
        Intent intent = new Intent(SplashActivity.this, MultiCabeceraActivity.class);

        // Indicar directamente que se debe mostrar el botón, si no se mostraría sólo cuando hay publicación actual.
        intent.putExtra("customButtonAutoplay", true);

        //Propagamos el indicador de recarga si lo hemos recibido
        boolean reloaded = getIntent().getBooleanExtra(EXTRA_WAS_RELOADED, false);
        // The reload flag is copied only when true, since the target treats a missing extra as
        // false.
        if(reloaded) {
            intent.putExtra(EXTRA_WAS_RELOADED, true);
        }

        return intent;
    }

    /**
     * Metodo auxiliar que crea un intent para CabeceraActivity
     * @param startInIdPub identificador de la publicación para la que activamos la cabecera (no se usa; se toma mIdPub)
     * @return Un Intent con CabeceraActivity como destino
     */
    public Intent createCabeceraIntent(String startInIdPub) {

        //Creamos el intent a la actividad
        Intent intent = new Intent(SplashActivity.this, CabeceraActivity.class);

        // Indicar directamente que se debe mostrar el botón, si no se mostraría sólo cuando hay publicación actual.
        intent.putExtra("customButtonAutoplay", true);

        //Si estamos en multikiosco permitimos que vuelva atrás a la actividad MultiCabecera
        intent.putExtra("SHOW_BACK", VisorApp.getManager().isMultiKiosk());

        //Seteamos el idpub que queremos que abra inicialmente
        intent.putExtra("idPub", mIdPub);

        //Propagamos el indicador de recarga si lo hemos recibido
        boolean reloaded = getIntent().getBooleanExtra(EXTRA_WAS_RELOADED, false);
        if(reloaded) {
            intent.putExtra(EXTRA_WAS_RELOADED, true);
        }

        return intent;
    }

    private void updateViews() {
        BitmapDrawable background = new BitmapDrawable(getResources(), ResourceResolver.getImageByLevel(getBaseContext(), "splash_bg.png", ResourceResolver.Level.GLOBAL_PAYLOAD));
        // The background image repeats in both directions to fill the screen.
        background.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
        ViewCompat.setBackground(findViewById(R.id.splash_root_layout), background);
        ImageView icon = (ImageView) findViewById(R.id.splash_icon);
        icon.setImageBitmap(ResourceResolver.getImageByLevel(getBaseContext(), "splash_icon.png", ResourceResolver.Level.GLOBAL_PAYLOAD));

    }

    private void initSemaphoreForAdServer() {
        // Zero permits, so acquire() in waitAdLoadRequest blocks until onError, onDismissScreen or
        // the no-ad path calls release().
        mWaitForAdSendRequest = new Semaphore(0);
    }

    /**
     * Picks the first screen after the flow manager starts and sets up the interstitial once the
     * global payload arrives.
     */
    public class FlowManagerInitCallback extends IFlowManager.AdapterFlowManagerCallback {
        /**
         * El init del flow manager se ejecuta con éxito.
         */
        @Override
        public void onSuccess() {
            // Multikiosco sin tpu seleccionado: se abre la MultiCabecera.
            if (VisorApp.getManager().isMultiKiosk() && NO_SELECTED.equals(mIdTpu)) {

                //Creamos el intent que indica la actividad a la que abrir y se meten en el taskStack.
                mTaskStack.addNextIntent(createMultiCabeceraIntent());
                //Se arranca el taskstack
                startNextActivity();

            }

            // En otro caso se cargan las publicaciones del tpu y se abre la Cabecera.
            else {

                if (NO_SELECTED.equals(mIdTpu)) {
                    //Se obtiene como id_tpu el primero de los tipos de publicación
                    mIdTpu = VisorApp.getManager().getPublicationTypes().get(0).getId();
                }
                else {
                    // With a tpu from preferences or the launch link, MultiCabecera goes under
                    // Cabecera so Back returns to it.
                    mTaskStack.addNextIntent(createMultiCabeceraIntent());
                }

                //Le metemos el tpu que queremos cargar; al terminar se abrirá la CabeceraActivity con ese id_tpu.
                VisorApp.getManager().getPublicationsForTPU(mIdTpu, new GetPublicationsCallback());
            }
        }
        @Override
        public void onError(Throwable e) {
            handleError(e);
        }

        @Override
        public void onGlobalPayloadDownloaded() {

            // Se crea en este hilo, antes que onSuccess, para que startNextActivity espere al anuncio.
            initSemaphoreForAdServer();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Reloaded here because the downloaded payload may replace the splash images.
                    // Views are touched, so this runs on the UI thread.
                    updateViews();

                    // En el caso de que el AdServer así lo requiera se muestra un Interstitial
                    Map<String, Object> adServer = AppConfig.getInstance().getAdServer();
                    if (adServer != null) {
                        String servername = (String) adServer.get("adname");
                        String idserver = (String) adServer.get("idserver");

                        if (servername != null && idserver != null) {
                            mAds = InterstitialAds.create(SplashActivity.this, servername, idserver);
                            if (mAds != null) {
                                // Un interstitial creado libera el semáforo (onError, onDismissScreen).
                                mAds.addInterstitialAdsListener(SplashActivity.this);
                                mAds.loadRequest();
                                InstertitialWrapper.disableInterstitialAds(SplashActivity.this);
                            }
                        } else {
                            LogUtils.wtf(LOG_TAG, "Especificado mostrar publicidad pero servername o idserver es null.");
                        }
                    }
                    if (mAds == null) {
                        releaseSemaphore();
                    }
                }
            });
        }
    }
    /**
     * Opens Cabecera once the tpu's publications load, or falls back to MultiCabecera on error.
     */
    public class GetPublicationsCallback extends IFlowManager.AdapterFlowManagerCallback {

        /**
         * Llamada cuando se obtienen correctamente las publicaciones del tpu
         */
        @Override
        public void onSuccess() {
            // Con edición en el enlace (tercer segmento) la publicación se abre en esa edición.
            Publication pub = VisorApp.getContext().getPublications().get(mIdPub);
            DummyType dummy = pub == null ? null : pub.getDummyType(mIdDummy);
            if (dummy != null) {
                VisorApp.getManager().setPublicationSelected(mIdPub);
                VisorApp.getContext().setEdition(dummy.getName());
            }
            //Es necesario el id_pub no el issue.
            mTaskStack.addNextIntent(createCabeceraIntent(mIdPub));
            startNextActivity();
        }
        @Override
        public void onError(Throwable e) {
            handleError(e);
        }
    }

    /**
     * Método que espera en el semáforo hasta que el adserver vuelva con respuesta.
     */
    private void waitAdLoadRequest() {
        Semaphore semaphore = mWaitForAdSendRequest;
        if (semaphore != null) {
            try {
                // Blocks the calling thread until the ad server answers. If interrupted, the flow
                // continues without that answer.
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void releaseSemaphore() {
        if (mWaitForAdSendRequest != null) {
            mWaitForAdSendRequest.release();
            // Nulling after release means a second ad callback releases nothing more. A later
            // waitAdLoadRequest then returns at once instead of blocking.
            mWaitForAdSendRequest = null;
        }
    }

    private void startNextActivity(){
        // Se espera hasta que termine la ejecución del interstial
        waitAdLoadRequest();

        // Siguiente actividad
        if (mAds == null || (!mAds.isLoading() && !mAds.isShowing())) {

            // Added last so it lands on top of the stack and is the activity the user sees. The
            // earlier intents sit behind it as back history.
            if(mMASIntent != null) {
                mTaskStack.addNextIntent(mMASIntent);
            }

            mTaskStack.startActivities();
            finish();
        }

        // Sent on every call, even when the ad kept the stack from starting.
        sendVisitSplashMetric();
    }

    private void sendVisitSplashMetric() {

        //Enviamos el evento APPLAUNCH pendiente si lo hay
        MetricEvent event = MetricManager.getInstance().getLazyEvent(MetricEvent.EventType.APPLAUNCH.getLiteral());
        if (event != null) {
            event.send();
        }

        //Enviamos el evento de visita al splash
        mVisitSplashMetric.getTimeCtx().setEnd(new Date());
        mVisitSplashMetric.send();
    }

    /**
     * En el caso que no se muestre la publicidad liberamos el semáforo para que continúe la actividad.
     */
    @Override
    public void onError() {
        releaseSemaphore();
    }

    /**
     * La pantalla de publicidad se ha cerrado; liberamos el semáforo para que continúe la actividad.
     */
    @Override
    public void onDismissScreen() {
        releaseSemaphore();
    }

    public void handleMASNotification(MASNotification masNotification, MASNotificationHandleListener handleListener) {

        if(masNotification.getType() == MASNotification.TYPE.URL) {

            if(((URLNotification) masNotification).getMode() == URLNotification.MODE.FULL_SCREEN) {
                // Only full-screen URL notifications are kept. The intent is pushed when
                // startNextActivity next starts the stack.
                mMASIntent = ((URLNotification) masNotification).getActionIntent(this);
            }
        }
    }
}
