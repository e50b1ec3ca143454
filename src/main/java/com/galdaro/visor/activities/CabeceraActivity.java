/*
 * Hosts the publication viewer: on creation it loads the publication-type configuration level,
 * gives the latest publications to the billing service, and adds either an update screen or a
 * weekly or single publication fragment to the container. It observes the login manager and the
 * foreground notifier through update(). That method logs in again from a stored session after the
 * configured background time, and it reacts to login success or error codes. Purchases start in
 * showDialogBilling or the context menu, which store the current page and billing items;
 * purchase() then reports its outcome back to that page. Back, home and activity-start flags
 * recorded by the lifecycle hooks let onPause decide whether to send the kiosk-visit end event.
 */
package com.galdaro.visor.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Toast;

import com.gigya.socialize.android.GSAPI;
import com.gigya.socialize.android.GSSession;
import com.galdaro.R;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.billing.BillingItems;
import com.galdaro.visor.billing.DialogBillingFragment;
import com.galdaro.visor.billing.VisorBillingService;
import com.galdaro.visor.broadcastreceiver.AppEnterForeground;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.fragments.LoadingDialogFragment;
import com.galdaro.visor.fragments.SingleViewFragment;
import com.galdaro.visor.fragments.UpdateFragment;
import com.galdaro.visor.fragments.WeeklyViewFragmentTablet11;
import com.galdaro.visor.loginmanager.DialogLoginFragment;
import com.galdaro.visor.loginmanager.Login;
import com.galdaro.visor.loginmanager.LoginManager;
import com.galdaro.visor.mas.VisorMASHelper;
import com.galdaro.visor.metric.xml.PubCtx;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.utils.ImageLoaderWrapper;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.NetworkUtils;
import com.galdaro.visor.utils.SecurePreferences;
import com.galdaro.visor.utils.SharedPreferencesWrapper;
import com.galdaro.visor.utils.UIUtils;
import com.galdaro.visor.views.SingleViewPage;
import com.galdaro.visor.xml.objects.Publication;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

/**
 * Activity that shows the publications viewer.
 */
public class CabeceraActivity extends ProtecFragmentActivity implements Observer {

    private static final String LOG_TAG = "CabeceraActivity";
    /**
     * Intent extra key holding the id of the publication the viewer opens on.
     */
    public static final String PUBLICATION_SELECTED = "idPub";
    public static final String EXTRA_IMAGE = "extra_image";
    /**
     * Request code matched in onRequestPermissionsResult for the fine-location request made at the
     * end of onCreate.
     */
    private static final int PERMISSION_REQUEST_LOCATION_FINE = 2;
    /**
     * Read from the intent only on a fresh creation with no saved state; it is not restored when
     * the activity is recreated.
     */
    private String mIdPub;
    /**
     * Billing items of the last purchase prompt; purchase() reads them, so showDialogBilling or
     * the context menu must have set them first.
     */
    private BillingItems mBillingItems;
    /**
     * Page that receives the purchase outcome from purchase()'s callbacks.
     */
    private SingleViewPage mSingleViewPage;
    /**
     * Keeps showLoginSuccessDialog to one alert at a time; every onResume sets it back to false.
     */
    private boolean dialogVisible = false;
    /**
     * Set by onBackPressed, onUserLeaveHint and startActivity respectively, cleared in onResume,
     * and read by onPause in multi-kiosk mode.
     */
    private boolean mBackTapped;
    private boolean mHomeTapped;
    private boolean mIsOpeningActivity;
    



    /**
     * The billing service sees each result first; only results it reports as unhandled reach the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        if (!VisorBillingService.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cabecera);
        init();

        // Registers for login codes handled in update(); update removes this registration again
        // after it handles any login code.
        LoginManager.getInstance().addObserver(this);

        // Optimización de memoria: al abrir el visor destruimos la cache Bitmaps
        ImageLoaderWrapper.clearMemoryCache();

        // Cargamos el nivel
        VisorApp.getInstance().config.loadPayloadInLevel(ResourceResolver.Level.PUBLICATION_TYPE);
        
        // Inicializamos el servicio de compras
        VisorBillingService.getInstance(this).setPublications(VisorApp.getInstance().manager.getPublicationsForLastTPU());
        // CHECKSTYLE:OFF
        if (getIntent().getExtras().getBoolean("oldVersion", false)) {
        // CHECKSTYLE:ON
            UpdateFragment fg = new UpdateFragment();
            // When the intent flags an old version, only the update fragment is added and no
            // viewer fragment is created, whether or not state was saved.
            getSupportFragmentManager().beginTransaction()
                .add(R.id.cabecera_container, fg, UpdateFragment.TAG)
                .commit();
        } else if (savedInstanceState == null) {
            // The extras must be present here: getExtras() is dereferenced directly in this
            // method.
            mIdPub = getIntent().getExtras().getString(PUBLICATION_SELECTED);
            Fragment singleView;
            // The configuration chooses between the weekly fragment and the single-view fragment,
            // and both receive the same publication list and starting id.
            if (VisorApp.getInstance().config.isWeeklyView()) {
                singleView = WeeklyViewFragmentTablet11.newInstance(
                        VisorApp.getInstance().manager.getPublicationsForLastTPU(), mIdPub);
            } else {
                singleView = SingleViewFragment.newInstance(
                        VisorApp.getInstance().manager.getPublicationsForLastTPU(), mIdPub);
            }
            // Both fragment kinds use the tag "SingleViewFragment", so the recreation branch finds
            // whichever one was added.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.cabecera_container, singleView, "SingleViewFragment").commit();
        } else {
            Fragment f = getSupportFragmentManager().findFragmentByTag("SingleViewFragment");
            // After recreation the fragment manager already holds the fragment, so it is attached
            // again instead of a new one being added.
            getSupportFragmentManager().beginTransaction().attach(f).commit();
        }
        
        // A reloaded launch calls update with the private marker observable, which forces the
        // relogin path regardless of elapsed time or reloginTime.
        if (getIntent().getBooleanExtra("EXTRA_KEY_WAS_RELOADED", false)) {
            this.update(new CabeceraObservable(), "EXTRA_KEY_WAS_RELOADED");
        }


        // Activar o desactivar boton de home en el action bar
        ActionBar ab = getSupportActionBar();
        // The up arrow appears only when the launching intent sets SHOW_BACK to true.
        ab.setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("SHOW_BACK", false));

        
        // The returned status is ignored here; a grant is acted on later in
        // onRequestPermissionsResult.
        checkForPermission(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_REQUEST_LOCATION_FINE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the tap flags means onPause judges only what happened since this resume.
        dialogVisible = false;
        mHomeTapped = false;
        mIsOpeningActivity = false;
        mBackTapped = false;
        ImageLoaderWrapper.resume();
        sendEventKioskInteraction(true, "single");
        
        // Inicializamos el tiempo de entrada de kiosko
        initEventVisitKioskEnd();
        

        // Mostramos el diálogo de login si no está logeado y ha pasado el tiempo configurado
        // Nunca mostrar el diálogo en multikiosko
        if (AppConfig.getInstance().getURLService("entitlementsService") != null
                && !VisorApp.getManager().isMultiKiosk()
                && !LoginManager.getInstance().isLogged() 
                && SharedPreferencesWrapper.getLastLoginDialogShown() >= 0
                && VisorApp.getInstance().config.getOptionValueInteger(
                        "showLoginDialogTime", ResourceResolver.Level.GLOBAL_PAYLOAD) > 0) {

            // Recogemos tiempos
            long date = System.currentTimeMillis();
            // The configured time is in minutes. For example, with showLoginDialogTime 30 the
            // dialog appears once more than 1,800,000 ms have passed since the stored timestamp
            // and the device is connected. A negative stored timestamp stops the dialog entirely.
            long time = date - SharedPreferencesWrapper.getLastLoginDialogShown();
            // El tiempo configurado está en minutos
            if (NetworkUtils.isConnected()
                    && time > VisorApp.getInstance().config.getOptionValueInteger(
                            "showLoginDialogTime", ResourceResolver.Level.GLOBAL_PAYLOAD)
                            * 1000
                            * 60) {

                // The timestamp is saved after showing, so the interval restarts from this moment.
                showLoginDialog();
                SharedPreferencesWrapper.saveLastLoginDialogShown(date);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ImageLoaderWrapper.pause();

        // Si la configuración es multikiosko, enviar fin de kiosko sólo si no se vuelve atrás
        if (VisorApp.getManager().isMultiKiosk()) {

            // In multi-kiosk mode a plain back press skips the end event. If home was pressed or
            // another activity was started, the event is still sent. For example, with back and
            // home both set, the event is sent.
            if (mHomeTapped || mIsOpeningActivity || !mBackTapped) {
                sendEventVisitKioskEnd("single");
            }
        } else {
            // En caso de kiosko individual enviar fin de visita kiosko en cualquier caso de pause
            sendEventVisitKioskEnd("single");
        }
    };


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mBackTapped = true;
    }
    
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        mHomeTapped = true;
    }
    
    @Override
    public void startActivity(Intent intent) {
        
        mIsOpeningActivity = true;
        super.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing service binding obtained in onCreate.
        VisorBillingService.getInstance().unbindService();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }



    /**
     * Method to show the dialog of prices.
     * <p>
     * Shows a dialog with the purchase options of the given billing items and starts the
     * purchase of the selected one.
     * 
     * @param singleView
     * @param billingItems
     */
    public void showDialogBilling(SingleViewPage singleView, BillingItems billingItems) {

        // Stored so that purchase(), called later from the dialog callback, knows which page and
        // items to use.
        mSingleViewPage = singleView;
        mBillingItems = billingItems;

        // The publication context is captured when the dialog is built and passed to the
        // purchase-start metric only when an item is picked.
        PubCtx pubCtx = VisorApp.getContext().getPubCtx();
        DialogBillingFragment dialog = DialogBillingFragment.newInstance(this, billingItems,
                new DialogBillingFragment.DialogBillingFragmentCallback() {

                    @Override
                    public void onSelectedItem(String sku, String originalId) {

                        VisorMASHelper.startPurchase(pubCtx);
                        purchase(sku, originalId);
                    }
                });
        // A null dialog is only logged; no purchase can start from this call.
        if (dialog != null) {
            dialog.show(getSupportFragmentManager(), "loadingDialog");
        } else {
            LogUtils.wtf(LOG_TAG, "No se ha podido mostrar el dialogo de compras.");
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // If the view is not a SingleViewPage, the previously stored page is kept and will receive
        // later purchase results.
        if (SingleViewPage.class.isInstance(v)) {
            mSingleViewPage = (SingleViewPage) v;
        } else
            LogUtils.wtf(LOG_TAG, "La vista no es instancia de SingleViewPage.");

        menu.setHeaderTitle("Compras disponibles");

        // The view's tag is expected to hold the BillingItems; a null tag leaves the menu with
        // only its title.
        mBillingItems = (BillingItems) v.getTag();

        if (mBillingItems != null) {
            List<String> subsList = mBillingItems.getOriginalIdForType("subs");
            List<String> inAppList = mBillingItems.getOriginalIdForType("inapp");

            int i;
            if (subsList != null) {
                for (i = 0; i < subsList.size(); i++) {
                    // Subscription entries get ids 0 to n-1, each with an order one higher than
                    // its id.
                    menu.add(0, i, i + 1, "Suscripci\u00f3n: " + subsList.get(i));
                }
            }

            if (inAppList != null) {
                // In-app ids continue after the subscriptions. For example, 2 subscriptions and 3
                // in-app items give in-app ids 2, 3 and 4 with orders 3, 4 and 5.
                int itemId = subsList != null ? subsList.size() : 0;
                for (i = 0; i < inAppList.size(); i++) {
                    menu.add(0, itemId + i, itemId + i + 1, "Compra individual: " + inAppList.get(i));
                }
            }
        }
    }


    /**
     * Método para realizar la compra del sku indicado para la publicación de los elementos de compra actuales.
     *  
     * @param sku
     * @param originalId
     */
    public void purchase(String sku, String originalId) {

        // Obtenemos la publicacion
        Publication pub = mBillingItems.getPublication();
        // The SKU details come from the stored billing items, so a menu or dialog must have set
        // mBillingItems beforehand.
        final SkuDetails details = mBillingItems.getDetail(sku);


        // The loading dialog covers the asynchronous purchase and is dismissed in both callbacks.
        LoadingDialogFragment.show(getSupportFragmentManager());
        VisorBillingService.getInstance().purchaseSKU(details, pub, new VisorBillingService.AdapterBillingServiceCallback() {
            @Override
            public void onError(IabResult result, String m, Throwable t) {
                LoadingDialogFragment.dismissDialogFragment(getSupportFragmentManager());
                VisorMASHelper.discardPurchase();
                // Error al comprar
                String strFormat = ResourceResolver
                        .getTextByLevel("text_fatal_error_billing");
                // The failure text is formatted with the SKU, or with an empty string when no
                // details were found.
                mSingleViewPage.purchased(false, String.format(strFormat, details != null ? details.getSku() : ""), null);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                LoadingDialogFragment.dismissDialogFragment(getSupportFragmentManager());
                // Purchases finished.
                PURCHASE_TYPE type;
                // The purchase type follows this order: a "subs" SKU is a store subscription;
                // otherwise the billing service decides consumable versus non-consumable for this
                // SKU and publication.
                if (details.getType().equals("subs")) {
                    type = PURCHASE_TYPE.STORE_SUBSCRIPTION;
                } else if (VisorBillingService.skuIsConsumable(details.getSku(), pub)) {
                    type = PURCHASE_TYPE.INAPP_CONSUMABLE;
                } else {
                    type = PURCHASE_TYPE.INAPP_NONCONSUMABLE;
                }
                // The type is reported to the metrics helper before the page is told the purchase
                // succeeded.
                VisorMASHelper.sendPurchase(type);
                mSingleViewPage.purchased(true, null, type);
            }

        }, originalId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The screen stays in the kiosk after a configuration change, so the kiosk entry event is
        // sent again.
        super.onConfigurationChanged(newConfig);

        // When the orientation of the screen changes, send a kiosk entrance again
        sendEventKioskInteraction(true, "single");
    }

    /**
     * 	
	 * Mostramos el diálogo del Login si no se está mostrando ya
	 * 
	 */
	public void showLoginDialog() {
        // Skips creating a second login dialog when the fragment manager already holds one.
        if(DialogLoginFragment.getDialogFragment(getSupportFragmentManager()) == null) {	
	        DialogLoginFragment dialog = DialogLoginFragment.newInstance(this,
	                new DialogLoginFragment.DialogLoginFragmentCallback() {

	                    @Override
	                    public void onLogin() {
	                        // La acción de login no es controlada por contexto
	                    }
	                });
	        if (dialog != null) {        	
	        	try {         		
	        		// An IllegalStateException from show, for example when the activity state has
	        		// already been saved, is only printed, and the dialog then does not appear.
	        		dialog.show(getSupportFragmentManager(), "loadingDialog");
	        	} catch (IllegalStateException  ex) {
	        		ex.printStackTrace();
	        	}
	        } else {
	            LogUtils.wtf("TAG", "No se ha podido mostrar el dialogo de Login.");
	        }
        }
    }

    /**
     * Only this activity creates this marker type, so update() can tell a reload trigger apart
     * from foreground notifications.
     */
    private class CabeceraObservable extends Observable {
    }

    @Override
    public void update(Observable observable, Object data) {
        
        // Foreground notifications and the reload marker take the reset and relogin branch. Every
        // other observable is treated as the login manager, and its data is cast to an Integer
        // code.
        if (observable instanceof AppEnterForeground || observable instanceof CabeceraObservable) {
            
            // Put the APP to the beginning
            VisorApp.getInstance().checkIfResetApp(this);
            
            // reloginTime is in minutes; zero or less disables time-based relogin unless the
            // reload marker forces it.
            int reloginTime =
                    AppConfig.getInstance().getOptionValueInteger("reloginTime",
                            ResourceResolver.Level.GLOBAL_PAYLOAD);
            // For example, with reloginTime 10 a logged-in user is relogged after more than
            // 600,000 ms in the background.
            if ((reloginTime > 0 && LoginManager.getInstance().isLogged())
                    || observable instanceof CabeceraObservable) {
                 
                // Comprobamos el tiempo para ver si es necesario relogarse en gigya
                long timeUserWentBackground = SharedPreferencesWrapper.getTimeUserWentBackground();

                // Si se ha pasado más del tiempo configurado (en minutos)
                if (System.currentTimeMillis() - timeUserWentBackground > reloginTime * 60
                        * 1000 || observable instanceof CabeceraObservable) {
                                        
                    // Recuperamos la sesión de gigya guardada
                    Login mLogin = LoginManager.getInstance().getCurrentLogin();
                    // The stored token and secret replace the current session only when both are
                    // present.
                    SecurePreferences preferences = new SecurePreferences(VisorApp.getInstance(), "gigya", "PLACEHOLDER_SECURE_PREFS_KEY", true);
                    String gigyaToken = preferences.getString("key_gigya_token");
                    String gigyaSecret = preferences.getString("key_gigya_secret");
                    // Copiamos datos al objecto session para consultar gigya;
                    if (gigyaToken != null && gigyaSecret != null) {
                        GSAPI.getInstance().setSession(new GSSession(gigyaToken, gigyaSecret));
                    }
                    GSSession gsSession = GSAPI.getInstance().getSession();
                    
                    // The outcome of this login comes back through update() as a login code.
                    if (mLogin != null) {
                        LoginManager.getInstance().login(mLogin.getProfileData(), this);

                        // El observador maneja a partir de aquí
                    }
                }
            }
            
            
        } else {

            final LoginManager loginManager = LoginManager.getInstance();
            // The cast assumes the login manager always notifies with an Integer code.
            switch ((Integer) data) {
                case LoginManager.LOGIN_SUCCESS:
                    // Login correcto: cerramos el diálogo de compras y mostramos el mensaje
                    DialogBillingFragment.dismissDialogFragment(getSupportFragmentManager());
                    showLoginSuccessDialog();
                    break;
                    
                case LoginManager.LOGIN_ERROR:
                    
                    // En caso de error borramos los datos usados
                    if(AppConfig.getInstance().hasGigyaData())
                        GSAPI.getInstance().logout();
                    // The session data is cleared before the UI reacts, and getCurrentLogin() must
                    // not be null here.
                    LoginManager.getInstance().getCurrentLogin().logout();

                    // Login incorrecto
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The message and action are read on the UI thread after logout.
                            // Action 1 reopens the login dialog, and any other action only shows
                            // the toast.
                            Login login = loginManager.getCurrentLogin();
                            String message = login.getMessage();
                            int action = login.getmAction();

                            if (message != null && !message.isEmpty()) {
                                Toast.makeText(CabeceraActivity.this, message, Toast.LENGTH_LONG)
                                        .show();
                            }
                            switch (action) {
                                case 1:
                                    showLoginDialog();
                                        break;
    
                                    default:
                                        break;
                            }
                        }
                    });
                    break;

                default:
                    break;
            }
            // This runs after every login code, including unrecognised ones, so later login codes
            // no longer reach this activity until it is created again.
            loginManager.deleteObserver(this);
        }
    }
    
    /**
     * Returns true only when the permission is already granted. Otherwise it requests the
     * permission and returns false, and the answer arrives in onRequestPermissionsResult.
     */
    public boolean checkForPermission(String permission, int requestCode) {
        boolean permissionStat = false;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
        } else
            permissionStat = true;
        return permissionStat;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_REQUEST_LOCATION_FINE:
            // Only a grant in the first result triggers the application's MAS client update; a
            // denial or an empty result does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ((VisorApp) getApplication()).updateMasClient();

            break;

        default:
            // Request codes other than the location one go to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
    }
    
	/**
	 * Posts to the main looper and turns literal backslash-n sequences in the login message into
	 * line breaks. An empty or null message shows nothing, and dialogVisible allows one alert
	 * until the next resume.
	 */
	private void showLoginSuccessDialog() {

		final Login login = LoginManager.getInstance().getCurrentLogin();
		if (login != null) {
			final String message = login.getMessage();
			Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (message != null && !message.isEmpty() && !dialogVisible) {
                        String title = ResourceResolver.getTextByLevel("text_loginfragment_title");
                        String parsedMessage = message.replace("\\n",
                                "\n");
                        UIUtils.showAlertDialog(CabeceraActivity.this, title, parsedMessage);
                        dialogVisible = true;
                    }
                }
            });
        }
	}

    /**
     * purchase() produces only STORE_SUBSCRIPTION, INAPP_CONSUMABLE and INAPP_NONCONSUMABLE.
     */
    public enum PURCHASE_TYPE {
        STORE_SUBSCRIPTION, INT_SUBSCRIPTION, INAPP_CONSUMABLE, INAPP_NONCONSUMABLE, FREE
    }
}
