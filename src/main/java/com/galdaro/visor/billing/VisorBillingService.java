/*
 * Controls in-app purchases for publications on top of OpenIAB through one shared instance, kept
 * alive by a count of getInstance(Activity) calls against unbindService calls. Helper setup runs
 * asynchronously and, on success, releases a semaphore that every inventory query waits on, for up
 * to 10 seconds. checkBillingPublication tries access sources in order: shops disabled, free
 * publication, external login access, a verified consumable in the local DBWrapper store, and
 * finally a market query started on a background thread whose results are handled on the UI
 * thread. Purchases found or made are recorded in DBWrapper and checked against a configured
 * server URL, with the result posted back on the UI thread. purchaseSKU launches the store flow,
 * records and verifies the purchase, sends a metric and consumes consumables.
 */
package com.galdaro.visor.billing;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.galdaro.visor.activities.CabeceraActivity;
import com.galdaro.visor.ant.KeyDecoder;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.billing.DBWrapper.BillingPurchase;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.flowmanager.FlowContext;
import com.galdaro.visor.loginmanager.LoginManager;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.metric.xml.eventdata.EventDataWhat;
import com.galdaro.visor.resourcesmanager.HTTPResourceLoader;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.SecurePreferences;
import com.galdaro.visor.utils.SystemUtils;
import com.galdaro.visor.xml.objects.Publication;
import com.galdaro.visor.xml.objects.PublicationType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabException;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.onepf.oms.util.Logger;

/*
 * Servicio de compras in-app sobre OpenIAB: comprueba el acceso a las publicaciones,
 * lanza el flujo de compra, consume los productos consumibles y verifica las transacciones
 * contra el servidor.
 */

public class VisorBillingService implements IabHelper.OnIabSetupFinishedListener {
    private static final String LOG_TAG = "VisorBillingService";

    /**
     * Static, so it is decoded only once per process in bindService and is kept after
     * unbindService drops the instance.
     */
    private static String gPlayBase64EncodedPublicKey;

    private static String amazonBase64EncodedPublicKey;

    private static int VERIFIED_TIMEOUT = 30 * 1000;    //30 seg

    /**
     * Passed to the SecurePreferences constructor. lazyConsum reads the resulting store to decide
     * which owned in-app SKUs still have to be consumed.
     */
    private static String PREFERENCE_NAME = "VisorBillingService";
    private static String PREFERENCE_ENCRYPT_KEY = "PREFERENCE_ENCRYPT_KEY_PLACEHOLDER";

    /**
     * Static test product ids for Google Play billing; nothing else in this class refers to them.
     */
    public static String DEBUG_PRODUCT_ID_PURCHASED = "android.test.purchased";
    public static String DEBUG_PRODUCT_ID_CANCELED = "android.test.canceled";
    public static String DEBUG_PRODUCT_ID_REFUNDED = "android.test.refunded";
    public static String DEBUG_PRODUCT_ID_UNAVAILABLE = "android.test.item_unavailable";
    /**
     * Passed to Logger.setLoggable each time bindService builds a helper.
     */
    public static Boolean DEBUG_MODE = true;

    /**
     * Compared with Purchase.getPurchaseState in checkSubscriptionPurchased. A state other than
     * these three produces no callback for that SKU.
     */
    public static int PURCHASESTATE_PURCHASED = 0;
    public static int PURCHASESTATE_CANCELED = 1;
    public static int PURCHASESTATE_REFUNDED = 2;

    /**
     * Stored in BillingPurchase.setType and sent as "ptype" to the verification server.
     * PTYPE_CONSUMIBLE also makes checkVerified search stored records by SKU plus publication date
     * instead of by SKU alone.
     */
    public static String PTYPE_NO_CONSUMIBLE = "noc";
    public static String PTYPE_CONSUMIBLE = "con";
    public static String PTYPE_SUSCRIPCION = "sus";

    /**
     * The public instance of the helper.
     */
    public static VisorBillingService mInstance;

    /**
     * The actual helper.
     */
    private IabHelperSynchronized mHelper;

    /**
     * Static flag written only by onIabSetupFinished and unbindService. The UI-thread half of the
     * private queryInventoryAsync reads it again, because the wait before it may have ended before
     * a later reset.
     */
    private static boolean mHelpserSetupDone = false;
    /**
     * Starts with no permits and gets one only when setup succeeds. Each waiter takes the permit
     * and returns it at once, so it acts as an open-once gate for all later queries. A new
     * instance, created after the last unbindService, starts closed again.
     */
    private Semaphore mHelperSetupSem = new Semaphore(0);

    /**
     * Counts getInstance(Activity) calls not yet matched by unbindService. It also serves as the
     * lock object for both methods.
     */
    private static Integer mInstanceCounter = 0;

    /**
     * Activity from the call that created the instance; later getInstance(Activity) calls do not
     * replace it. It is used for runOnUiThread, for launching purchase flows and for the Toast in
     * invokeVerified.
     */
    private Activity mActivity;

    private SecurePreferences preferences;

    /**
     * Every entry is called on each setup result, success or failure. Entries stay registered
     * until removeSetupListeners is called.
     */
    List<BillingServiceSetupListener> setupListeners = new ArrayList<BillingServiceSetupListener>();

    /**
     * Handed to each BillingItems. checkSubscriptionPurchased also treats its first element as the
     * publication that any active subscription unlocks, so it must be set and non-empty before a
     * subscription check reaches that comparison.
     */
    private List<Publication> mPublications;

    /**
     * Only getInstance(Activity) calls this constructor. The helper stays null until the
     * bindService call that follows.
     */
    private VisorBillingService(Activity activity) {
        LogUtils.info(LOG_TAG, "Iniciando VisorBillingService");
        mActivity = activity;
        mHelper = null;
        preferences = new SecurePreferences(VisorApp.getInstance(), PREFERENCE_NAME, PREFERENCE_ENCRYPT_KEY, true);
    }

    /**
     * @param listener El listener para notificar al usuario de que el Helper está listo
     */
    public void addOnFinishedListener(BillingServiceSetupListener listener) {
        setupListeners.add(listener);
    }

    public void removeSetupListeners() {
        setupListeners.clear();
    }

    /**
     * The first call creates the instance; each call adds one to the counter and runs bindService.
     * Example: two calls give a count of 2, and one unbindService brings it back to 1 while the
     * instance is kept.
     */
    public static VisorBillingService getInstance(Activity activity) {
        //El mInstanceCounter lo usamos para cuando se hagan bindService y unbindService el servicio se detenga o siga vivo
        synchronized (VisorBillingService.mInstanceCounter) {
            if (mInstance == null) {
                mInstance = new VisorBillingService(activity);
            }
            ++mInstanceCounter;
        }
        // Runs outside the lock. If setup has not yet succeeded, every call starts it again.
        mInstance.bindService();
        return mInstance;
    }

    /**
     * Returns null before the first getInstance(Activity) call and after the unbindService call
     * that brings the count to zero; it only logs in that case.
     */
    public static VisorBillingService getInstance() {
        if (mInstance == null) {
            LogUtils.wtf(LOG_TAG, "mInstance es null, llame primero a getInstance(Context)");
        }
        return mInstance;
    }

    /**
     * Static result of the most recent setup, or false after the instance has been torn down.
     */
    public static boolean isSetupFinished() {
        return mHelpserSetupDone;
    }

    public void setPublications(List<Publication> publications) {
        mPublications = publications;
    }

    /**
     * Builds the helper once per instance and starts setup while it has not yet succeeded. A
     * failed setup leaves the flag false, so the next call retries. A Google Play key is
     * registered only when the decoded value is non-empty; an exception from addStoreKey is
     * printed and the helper is built without that key.
     */
    public void bindService() {
        if (mHelper == null) {
            if (gPlayBase64EncodedPublicKey == null) {
                // Decoded only while the static field is still null, so the KeyDecoder.decrypt
                // call runs at most once per process if it returns non-null.
                gPlayBase64EncodedPublicKey = KeyDecoder.decrypt(AppConfig.getInstance().getGPlayBillingPublicKey());
            }
            OpenIabHelper.Options.Builder builder = new OpenIabHelper.Options.Builder()
                    .setStoreSearchStrategy(2)
                    .setVerifyMode(1);

            if (gPlayBase64EncodedPublicKey != null && !gPlayBase64EncodedPublicKey.isEmpty()) {
                try {
                    builder.addStoreKey("com.google.play", gPlayBase64EncodedPublicKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The store search strategy and verify mode numbers are handed to OpenIAB unchanged.
            mHelper = new IabHelperSynchronized(mActivity, builder.build());
            Logger.setLoggable(DEBUG_MODE);
        }
        if (!mHelpserSetupDone) {
            LogUtils.info(LOG_TAG, "Configurando IabHelper");
            mHelper.startSetup(this);
        }
    }// End bindService

    /**
     * Reverses one getInstance(Activity) call. With a count above 1 it only decrements. At exactly
     * 1 it disposes the helper, but only if setup had succeeded, then clears the flag and the
     * instance. A count of 0 or below is logged and left unchanged.
     */
    public void unbindService() {
        //El mInstanceCounter lo usamos para cuando se hagan bindService y unbindService el servicio se detenga o siga vivo
        synchronized (VisorBillingService.mInstanceCounter) {
            if (mInstanceCounter > 1) {
                --mInstanceCounter;
            } else if (mInstanceCounter == 1) {
                // dispose is skipped when setup never succeeded; the helper reference is dropped
                // either way.
                if (mHelper != null && mHelpserSetupDone) mHelper.dispose();
                mHelpserSetupDone = false;
                mHelper = null;
                mInstance = null; //La siguiente llamada hará mInstance=new VisorBillingService(activity)
                --mInstanceCounter;
            } else {
                LogUtils.wtf(LOG_TAG, "Se esta destruyendo más veces que creando.");
            }
        }
    }// End unbindService

    /**
     * Devuelve el ProductId de la publicación en función los atributos consumid/storeproductid si no es gratis.
     *
     * @param publication
     * @return productId de la publicación, o excepción si tiene a la vez consumid y storeproductid.
     */
    private String getSKUfromPublication(Publication publication) throws IllegalArgumentException, IllegalStateException {
        // The two ids are mutually exclusive: if both are non-empty, IllegalStateException is
        // thrown. Otherwise a non-empty consumid wins. Example: consumid "" and storeproductid
        // "Abc" returns "Abc", and both empty returns null.
        String consumIdPublication;
        String storeProductIdPublication;
        if (publication == null) {
            throw new IllegalArgumentException("publication es null");
        }
        consumIdPublication = publication.getConsumid();
        storeProductIdPublication = publication.getStoreproductid();
        if (!TextUtils.isEmpty(consumIdPublication) && !TextUtils.isEmpty(storeProductIdPublication)) {
            throw new IllegalStateException("los atributos consumid y storeproductid son excluyentes");
        }
        if (!TextUtils.isEmpty(consumIdPublication)) {
            return consumIdPublication;
        } else {
            // Maps an empty store id to null, so callers test a single null case.
            return (storeProductIdPublication != null && storeProductIdPublication.length() == 0 ? null : storeProductIdPublication);
        }
    }

    /**
     * Comprueba si el usuario tiene acceso a la publicación: gratuita, por compras externas, por consumible
     * o consultando los productos en el market.
     *
     * @param pubType
     * @param publication
     * @param callback
     * @throws IllegalArgumentException si no se le pasa pubType, publication o callback.
     */
    public void checkBillingPublication(final PublicationType pubType, final Publication publication, final IBillingServiceCallback callback) throws IllegalArgumentException {
        // Checked before argument validation; with shops disabled every publication is reported as
        // FREE.
        if (AppConfig.ignoreAllShops()) {
            LogUtils.debugLog(LOG_TAG, "compras desactivadas en UserAgent");
            callback.onSuccessIsPurchase(true, null, null, CabeceraActivity.PURCHASE_TYPE.FREE);
            return;
        }
        if (callback == null || pubType == null || publication == null) {
            String m = "Los parámetros pubType (" + pubType + ") publication (" + publication + ") y callback (" + callback + ") son obligatorios en la llamada checkBillingPublication";
            LogUtils.wtf(LOG_TAG, m);
            throw new IllegalArgumentException(m);
        }
        // productid is not part of the SKU lookups. It is only matched against LoginManager for
        // access granted outside the store. Branches are tried in order and the first match
        // answers.
        String productId = publication.getProductid();
        //Si no hay ninún service-id (consumid/storeproductid) implica que la publicación es gratis
        if (TextUtils.isEmpty(productId) &&
                TextUtils.isEmpty(publication.getConsumid()) &&
                TextUtils.isEmpty(publication.getStoreproductid()) &&
                pubType.getStoreProductIdList().isEmpty()) {
            LogUtils.debugLog(LOG_TAG, "publicación gratuita");
            callback.onSuccessIsPurchase(true, null, null, CabeceraActivity.PURCHASE_TYPE.FREE);
        } else if (productId != null && productId.length() > 0 && LoginManager.getInstance().isAccessible(productId)) {
            LogUtils.debugLog(LOG_TAG, "acceso por compras externas");
            callback.onSuccessIsPurchase(true, null, null, CabeceraActivity.PURCHASE_TYPE.INT_SUBSCRIPTION);
        } else if (isConsumablePurchased(publication)) {
            LogUtils.debugLog(LOG_TAG, "el usuario tiene un consumible de esta publicación");
            callback.onSuccessIsPurchase(true, null, null, CabeceraActivity.PURCHASE_TYPE.INAPP_CONSUMABLE);
        } else if (checkMarketPublication(pubType, publication, callback)) {
            LogUtils.debugLog(LOG_TAG, "Hay que validar los productos en el market ");
        } else {
            LogUtils.debugLog(LOG_TAG, "accesible por compras externas");
            // Reached when the publication has store ids, but every one was the excluded
            // subscription id, or none applied to this type.
            callback.onSuccessIsPurchase(false, ResourceResolver.getTextByLevel("text_can_not_download"), null, null);
        }
    }

    /**
     * Reads only the local DBWrapper record. A missing consumid or a missing record gives false.
     */
    private boolean isConsumablePurchased(Publication pub) {
        String consumId = pub.getConsumid();
        if (!TextUtils.isEmpty(consumId)) {
            BillingPurchase purchase = DBWrapper.selectOnePurchased(consumId, pub.getDate());
            if (purchase != null) return purchase.isVerified();
        }
        return false;
    }

    /**
     * Type-specific store ids go into both lists, and the publication's own SKU goes only into the
     * in-app list. All ids are lowercased with a fixed locale, so the result does not depend on
     * the device language. Example: store ids ["A.X"] and consumid "C" give skuList ["a.x","c"]
     * and subsSkuList ["a.x"].
     */
    private boolean checkMarketPublication(final PublicationType pubType, final Publication publication, final IBillingServiceCallback callback) {
        final List<String> skuList = new ArrayList<String>();
        final List<String> subsSkuList = new ArrayList<String>();

        for (String storeProductIdTipo : publication.getStoreProductIdList(pubType)) {
            skuList.add(storeProductIdTipo.toLowerCase(Locale.UK));
            subsSkuList.add(storeProductIdTipo.toLowerCase(Locale.UK));
        }

        String sku = getSKUfromPublication(publication);
        if (sku != null) skuList.add(sku.toLowerCase(Locale.UK));

        // La suscripción de 365 nunca se consulta en el market
        for (int i = 0; i < skuList.size(); i++) {
            // After a removal the index steps back so that the element shifted into slot i is
            // still checked. Only skuList is filtered; subsSkuList keeps the id.
            if (skuList.get(i).equalsIgnoreCase("com.recordplus.visoripad.365")) {
                skuList.remove(i);
                i--;
            }
        }

        if (skuList.size() == 0) {
            return false;
        } else {
            // A separate thread is needed because the query first blocks for up to 10 seconds
            // waiting for helper setup.
            new Thread(new Runnable() {
                public void run() {
                    queryInventoryAsync(skuList, subsSkuList, pubType, publication, callback);
                }
            }).start();
            return true;
        }
    }

    /**
     * Waits up to 10 seconds for the setup permit and returns it at once so other waiters pass
     * too. A timeout returns false without a callback. An interruption calls onError here, and the
     * caller then also reports its own error.
     */
    private boolean waitHelperSetupDone(IBillingServiceCallback callback) {
        try {
            if (mHelperSetupSem.tryAcquire(10, TimeUnit.SECONDS)) {
                mHelperSetupSem.release();
                return true;
            } else {
                return false;
            }
        } catch (InterruptedException e) {
            LogUtils.info(LOG_TAG, "", e);
            callback.onError(null, "" , e);
            return false;
        }
    }

    /**
     * Runs on the background thread from checkMarketPublication. Once setup has succeeded it moves
     * to the UI thread to start the helper's asynchronous query. If the flag was reset in between,
     * it returns without calling the callback.
     */
    private void queryInventoryAsync(final List<String> skuList, final List<String> subsSkuList, final PublicationType pubType, final Publication publication, final IBillingServiceCallback callback) {
        if (!waitHelperSetupDone(callback)) {
            String m = "mHelper no ha sido configurado aún.";
            LogUtils.wtf(LOG_TAG, m);
            callback.onError(null, m, null);
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (!mHelpserSetupDone) {
                    return;
                }
                // The boolean requests SKU details along with purchases; the in-app and
                // subscription SKU lists are queried together.
                mHelper.queryInventoryAsync(true, skuList, subsSkuList, new IabHelper.QueryInventoryFinishedListener() {
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (result.isSuccess()) {
                            LogUtils.info(LOG_TAG, "queryInventoryAsync success");

                            final BillingItems items = new BillingItems(skuList, inv, publication, pubType, mPublications);

                            // Runs alongside the checks below and does not affect their result;
                            // its errors are only logged.
                            lazyConsum(inv,  publication, new AdapterBillingServiceCallback() {
                                @Override
                                public void onError(IabResult result, String message, Throwable e) {
                                    LogUtils.errorLog(LOG_TAG, "Error en la llamada lazyConsum [" + result.getMessage() +"]");
                                }
                            });

                            // Puede ser que tenga suscripción que incluya esta publicaciòn por las que hay que cargar
                            List<String> storeSuscriptionidList = new ArrayList<String>(pubType.getStoreProductIdList());
                            // Type-level ids plus the publication's ids for this type; the list
                            // may contain duplicates, and each owned duplicate is checked again.
                            for (String option : publication.getStoreProductIdList(pubType)) {
                                storeSuscriptionidList.add(option);
                            }
                            // Both calls throw IllegalStateException if the publication has both
                            // ids, so at most one of the two is non-null from here on.
                            String storeProductid = getConsumOrStoreId(false, publication);
                            final String consumId = getConsumOrStoreId(true, publication);

                            // Ahora cargamos las suscripciones
                            LogUtils.debugLog(LOG_TAG, "hay una suscripción");
                            final String finalStoreProductid = storeProductid;
                            // Answers asynchronously and possibly more than once, once per owned
                            // subscription SKU. A verified result reports access. An unverified
                            // one is reported only when the publication has neither
                            // single-purchase id, because otherwise the branches below answer too.
                            // The caller can therefore receive more than one onSuccessIsPurchase.
                            checkSubscriptionPurchased(storeSuscriptionidList, inv, publication, new VerifyTransactionCallback() {
                                @Override
                                public void onVerified(boolean verified) {
                                    if (verified) {
                                        LogUtils.debugLog(LOG_TAG, "la suscripción está comprada");
                                        callback.onSuccessIsPurchase(true, " Suscripción comprada", items, CabeceraActivity.PURCHASE_TYPE.STORE_SUBSCRIPTION);
                                    } else if (consumId == null && finalStoreProductid == null) {
                                        LogUtils.debugLog(LOG_TAG, "Solo se puede comprar por suscripción.");
                                        callback.onSuccessIsPurchase(false, " Solo por suscripción", items, null);
                                    }
                                }
                            });

                            // Comprobamos si tiene un consumible
                            if (consumId != null) {
                                final SkuDetails consumSKUDetails;
                                LogUtils.debugLog(LOG_TAG, "hay un consumId");
                                // Null when the market did not return this SKU. The consume
                                // callbacks below read its price.
                                consumSKUDetails = inv.getSkuDetails(consumId.toLowerCase(Locale.UK));
                                // A consumable that is still owned has not been consumed yet. It
                                // is consumed now, and success is reported as INAPP_CONSUMABLE
                                // access.
                                if (inv.hasPurchase(consumId.toLowerCase(Locale.UK))) {
                                    LogUtils.wtf(LOG_TAG, "Detectado un consumible (" + consumId + "), no consumido."
                                            + " Posiblemente exista un no-consumible con el mismo id ó el proceso de compra no finalizo correctamente.");

                                    List<Purchase> pendingSKU = new ArrayList<Purchase>();
                                    pendingSKU.add(inv.getPurchase(consumId.toLowerCase(Locale.UK)));
                                    // May be null if no local record exists; saveConsumableSKU
                                    // then only logs instead of marking it consumed.
                                    final BillingPurchase billingPurchase = DBWrapper.selectOnePurchased(consumId, publication.getDate());
                                    // With withError false, onSuccess follows the per-item
                                    // results, so a failed item sends onError first and onSuccess
                                    // afterwards.
                                    consumeListPurchase(pendingSKU, billingPurchase, new IBillingServiceCallback() {
                                        @Override
                                        public void onSuccess() {
                                            LogUtils.info(LOG_TAG, "Producto consumido");
                                            callback.onSuccessIsPurchase(true, consumSKUDetails.getPrice(), items, CabeceraActivity.PURCHASE_TYPE.INAPP_CONSUMABLE);
                                        }

                                        @Override
                                        public void onError(IabResult result, String message, Throwable e) {
                                            LogUtils.errorLog(LOG_TAG, "No se ha podido consumir. " + message);
                                            callback.onSuccessIsPurchase(false, consumSKUDetails.getPrice(), items, null);
                                        }

                                        @Override
                                        public void onSuccessIsPurchase(boolean isPurchase, String singlePrice, BillingItems items, CabeceraActivity.PURCHASE_TYPE type) {
                                            callback.onSuccessIsPurchase(false, consumSKUDetails.getPrice(), items, null);
                                        }
                                    }, false);
                                } else {
                                    // The consumable is not owned: the market price is offered, or
                                    // a cannot-download text if the SKU is not listed.
                                    if (consumSKUDetails != null) {
                                        callback.onSuccessIsPurchase(false, consumSKUDetails.getPrice(), items, null);
                                    } else {
                                        String m = "El producto consumible [" + consumId.toLowerCase(Locale.UK) + "] no existe en el market";
                                        LogUtils.wtf(LOG_TAG, m);
                                        callback.onSuccessIsPurchase(false, ResourceResolver.getTextByLevel("text_can_not_download"), items, null);
                                    }
                                }
                                // Comprobamos si tiene un producto no consumible
                            } else if (storeProductid != null) {
                                // The original spelling is sent to the server as originalid, while
                                // inventory lookups use the lowercased form.
                                final String originalId = storeProductid;
                                storeProductid = storeProductid.toLowerCase(Locale.UK);
                                LogUtils.debugLog(LOG_TAG, "hay un storeProductid");
                                final SkuDetails storeSKUDetails = inv.getSkuDetails(storeProductid);
                                // An owned non-consumable still has to pass checkVerified, which
                                // can reuse a stored verified record instead of asking the server.
                                if (inv.hasPurchase(storeProductid)) {
                                    checkVerified(storeProductid, inv.getPurchase(storeProductid), publication.getDate(),
                                            PTYPE_NO_CONSUMIBLE, originalId, new VerifyTransactionCallback() {
                                        @Override
                                        public void onVerified(boolean verified) {
                                            if (verified) {
                                                callback.onSuccessIsPurchase(true, storeSKUDetails.getPrice(), items, CabeceraActivity.PURCHASE_TYPE.INAPP_NONCONSUMABLE);
                                            } else {
                                                callback.onSuccessIsPurchase(false, storeSKUDetails.getPrice(), items, null);
                                            }
                                        }
                                    });
                                } else {
                                    // The price is null when the market did not list the SKU.
                                    callback.onSuccessIsPurchase(false, storeSKUDetails != null ? storeSKUDetails.getPrice() : null, items, null);
                                }
                            } else {
                                // With neither id set, the answer comes only from the subscription
                                // callback above.
                                LogUtils.wtf(LOG_TAG, "La publicación no tiene productos en el market.");
                            }
                        } else {
                            // Query failure: the error message carries the queried SKUs and the
                            // publication.
                            LogUtils.info(LOG_TAG, "queryInventoryAsync failure (" + result.getResponse() + ") [" + result.getMessage() + "]");
                            callback.onError(result, "sku [" + String.valueOf(skuList) + "] " + String.valueOf(publication), null);
                        }
                    }
                }); // End mHelper::queryInventoryAsync
            }
        });
    }

    /**
     * Blocking variant: it waits for setup like the private one and returns null on timeout or
     * interruption, then queries all owned items on the calling thread with an empty SKU list.
     */
    public Inventory queryInventoryAsync() throws IabException {
        try {
            if (!mHelperSetupSem.tryAcquire(10, TimeUnit.SECONDS)) {
                return null;
            } else {
                mHelperSetupSem.release();
            }
        } catch (InterruptedException e) {
            LogUtils.info(LOG_TAG, "", e);
            return null;
        }
        Inventory inv = mHelper.queryInventory(true, new ArrayList<String>());
        return inv;
    }

    /**
     * Consumables are looked up per SKU and publication date, and other types per SKU alone, so
     * one stored subscription or non-consumable record serves every publication. If none exists,
     * an unverified record is inserted. A record already verified returns true without a server
     * call. Otherwise the server result is saved to the record and passed on.
     */
    private void checkVerified(final String sku, Purchase googlePurchase, final String pubDate, final String ptype, String originalId, final VerifyTransactionCallback callback) {
        BillingPurchase purchase;
        List<BillingPurchase> list;
        if (ptype != null && ptype.equalsIgnoreCase(PTYPE_CONSUMIBLE)) {
            list = DBWrapper.selectPurchased(sku, pubDate);
        } else {
            list = DBWrapper.selectPurchased(sku, null);
        }
        if (list == null || list.size() == 0) {
            purchase = new BillingPurchase();
            purchase.setDate(new Date().getTime());
            purchase.setSKU(sku);
            purchase.setPubDateStr(pubDate);
            purchase.setJSON(googlePurchase.getOriginalJson());
            purchase.setSignature(googlePurchase.getSignature());
            purchase.setType(ptype);
            purchase.setConsumed(false);
            purchase.setVerified(false);
            DBWrapper.insertPurchased(purchase);
        } else {
            purchase = list.get(0);
        }
        // Only unverified records reach the server. A record verified once stays trusted here.
        if (!purchase.isVerified()) {
            final BillingPurchase purchaseToUpdate = purchase;
            invokeVerified(googlePurchase, ptype, originalId, new VerifyTransactionCallback() {
                @Override
                public void onVerified(boolean verified) {
                    purchaseToUpdate.setVerified(verified);
                    DBWrapper.updatePurchased(purchaseToUpdate);
                    callback.onVerified(verified);
                }
            });
        } else {
            // The unchanged record is written back before reporting success.
            DBWrapper.updatePurchased(purchase);
            callback.onVerified(true);
        }
    }

    /**
     * @param storeSuscriptionidList
     * @param inv
     * @param publication
     * @param callback               recibe el resultado de la verificación de cada suscripción comprada.
     */
    private void checkSubscriptionPurchased(final List<String> storeSuscriptionidList, final Inventory inv, final Publication publication, final VerifyTransactionCallback callback) {
        // The publication date must parse as a number. If parsing fails pubDateInt stays null, and
        // the first owned purchased SKU triggers the error branch. Each owned SKU produces at most
        // one callback, and owning none produces a single false.
        final String pubDate = publication.getDate();
        Long pubDateInt = null;
        try {
            pubDateInt = Long.valueOf(pubDate);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        boolean atLeastOneValid = false;
        for (String sku : storeSuscriptionidList) {
            String originalId = sku;
            sku = sku.toLowerCase(Locale.UK);
            Purchase purchase = inv.getPurchase(sku);
            if (purchase == null) {
                continue;
            }
            atLeastOneValid = true;
            int state = purchase.getPurchaseState();
            if (state == PURCHASESTATE_PURCHASED) {
                String developerPayLoad = purchase.getDeveloperPayload();
                // Defaults to the publication date, so for stores other than Google Play, or for a
                // payload that does not parse, the comparison below never rejects.
                Long firstPurchase = pubDateInt;
                if (purchase.getAppstoreName() != null) {
                    if (purchase.getAppstoreName().equals("com.google.play")){
                        try {
                            // On Google Play the developer payload is read as the first purchase
                            // date. purchaseSKU passes the publication date as the last argument
                            // of the subscription flow.
                            firstPurchase = Long.valueOf(developerPayLoad);
                        } catch (NumberFormatException e) {
                            // Se usa la fecha de la publicación
                        }
                    }
                }
                if (firstPurchase != null && pubDateInt != null) {
                    // Example: payload 200 and publication date 100 gives false, because the
                    // publication predates the subscription, unless it is the first entry of
                    // mPublications. A date of 200 or later goes on to verification.
                    if (pubDateInt < firstPurchase && !publication.equals(mPublications.get(0))) {
                        // Si la primera compra se ha hecho posterior a esta publicacion sólo se puede descargar la del propio intervalo que hubiera o posterior
                        // Para la última siempre vale la suscripción
                        callback.onVerified(false);
                    } else {
                        checkVerified(sku, purchase, pubDate, PTYPE_SUSCRIPCION, originalId, callback);
                    }
                } else {
                    String msg = "pubDate (" + pubDate+ ") o el valor de developerPayLoad ("+ developerPayLoad +") no son números válidos";
                    SystemUtils.sendHandledException(msg);
                    LogUtils.wtf(LOG_TAG, msg);
                    callback.onVerified(false);
                    // Returning here stops checking the remaining SKUs and skips the final
                    // fallback.
                    return;
                }
            } else if (state == PURCHASESTATE_CANCELED) {
                callback.onVerified(false);
            } else if (state == PURCHASESTATE_REFUNDED) {
                callback.onVerified(false);
            }
        }
        // No listed subscription is owned at all, so exactly one negative result is sent.
        if (!atLeastOneValid) {
            callback.onVerified(false);
        }
    }

    /**
     * @param retrieveConsumId Si true, se obtiene el consumId y si false se obtiene el store product id.
     * @param publication
     * @return el id pedido, o null si la publicación no lo tiene.
     */
    private String getConsumOrStoreId(boolean retrieveConsumId, Publication publication) {
        // Empty strings are turned into null first, so the exclusivity check and the return values
        // only deal with null.
        String storeProductid = publication.getStoreproductid();
        if (TextUtils.isEmpty(storeProductid)) {
            storeProductid = null;
        }
        String consumId = publication.getConsumid();
        if (TextUtils.isEmpty(consumId)) {
            consumId = null;
        }
        if (storeProductid != null && consumId != null) {
            throw new IllegalStateException("consumId (" + consumId + ") y storeProductId (" + storeProductid + ") son excluyentes");
        }
        if (retrieveConsumId) {
            return consumId;
        } else {
            return storeProductid;
        }
    }

    /**
     * Collects the owned in-app SKUs that have an entry in the secure preferences and consumes
     * them on a background thread. The DBWrapper record is looked up for the first SKU of the full
     * owned list at this publication date. If none exists, one is built in memory with consumed
     * and verified false and handed to consumeListPurchase.
     */
    private void lazyConsum(final Inventory inv, final Publication pub, final IBillingServiceCallback callback) {
        final List<String> ownedInApp = inv.getAllOwnedSkus(IabHelper.ITEM_TYPE_INAPP);
        final List<Purchase> pendingSKU = new ArrayList<Purchase>();
        for (String ownedSku : ownedInApp) {
            String product_401 = preferences.getString(ownedSku);
            if (product_401 != null) {
                // Solo los productos guardados en las preferencias quedan pendientes de consumir
                pendingSKU.add(inv.getPurchase(ownedSku));
            }
        }

        if (pendingSKU.size() > 0) {
            new Thread(new Runnable() {
                public void run() {
                    if (pendingSKU.size() > 0) {
                        String sku = ownedInApp.get(0);
                        BillingPurchase purchase = DBWrapper.selectOnePurchased(sku, pub.getDate());
                        if (purchase == null) {
                            purchase = new BillingPurchase();
                            purchase.setDate(new Date().getTime());
                            purchase.setSKU(sku);
                            purchase.setPubDateStr(pub.getDate());
                            purchase.setJSON(inv.getPurchase(sku).getOriginalJson());
                            purchase.setSignature(inv.getPurchase(sku).getSignature());
                            purchase.setType(PTYPE_CONSUMIBLE);
                            purchase.setConsumed(false);
                            purchase.setVerified(false);
                        }
                        consumeListPurchase(pendingSKU, purchase, callback, false);
                    }
                }
            }).start();
        }
    }

    /**
     * Consumption starts on the UI thread. Results are matched to purchases by index. Each failure
     * calls onError, and each success marks the single given record as consumed. Example: two
     * items, one failing, give one onError and one save, then onSuccess unless withError is true.
     */
    private void consumeListPurchase(final List<Purchase> pendingSKU, final BillingPurchase billingPurchase, final IBillingServiceCallback callback, final boolean withError) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mHelper.consumeAsync(pendingSKU, new IabHelper.OnConsumeMultiFinishedListener() {
                    @Override
                    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                        for (int i = 0; i< results.size(); i++) {
                            IabResult result = results.get(i);
                            Purchase purchase = purchases.get(i);
                            if (result.isFailure()) {
                                String m = "Error al consumir la compra [" + purchase + "] error [" + result.getMessage() + "]";
                                LogUtils.wtf(LOG_TAG, m);
                                callback.onError(result, m, null);
                            } else {
                                saveConsumableSKU(billingPurchase);
                            }
                        }
                        // withError true is used when a failure is already being reported, so only
                        // error callbacks reach the caller.
                        if (!withError) {
                            callback.onSuccess();
                        }
                    }
                });
            }
        });
    }

    /**
     * Handles the results of interactions with the billing app.
     * Any activity devoted to billing should forward its onActivityResult calls here.
     *
     * @param requestCode the integer request code originally supplied to the activity started for result.
     * @param resultCode  the response code, supplied by the activity.
     * @param data        the response data from the activity.
     * @return true or false if the activity result was handled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be called from the purchase activity's onActivityResult, or the purchase flow's
        // listener in purchaseSKU never runs.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Initiates the purchase of a single item.
     *
     * @param theSkuDetails details of the item to purchase.
     * @param pub
     * @param callback
     */
    public void purchaseSKU(SkuDetails theSkuDetails, final Publication pub, final IBillingServiceCallback callback, final String originalId) {
        // On success the purchase is recorded with its type, stored, and verified on the server. A
        // failed verification consumes a consumable, without onSuccess, and then reports a fatal
        // error. A verified one sends a metric and then either consumes the consumable and calls
        // onSuccess, or calls onSuccess directly.
        if (theSkuDetails == null) {
            callback.onError(null, ResourceResolver.getTextByLevel("text_no_product_billing"), null);
        } else {
            final String sku = theSkuDetails.getSku();
            LogUtils.info(LOG_TAG, "purchaseSKU sku [" + sku + "] pub [" + pub + "]");

            // Passed as the int argument to both purchase flow launches.
            int offerCount = 1;
            IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
                    if (result.isSuccess()) {
                        final BillingPurchase billingPurchase = new BillingPurchase();
                        billingPurchase.setDate(new Date().getTime());
                        billingPurchase.setSKU(sku);
                        billingPurchase.setPubDateStr(pub.getDate());
                        billingPurchase.setJSON(purchase.getOriginalJson());
                        billingPurchase.setSignature(purchase.getSignature());
                        // Null when the SKU matches neither id and the item is not a subscription.
                        // It is then stored and sent to the server as a null ptype.
                        final String type = getTypePurchased(sku, pub, purchase);
                        billingPurchase.setType(type);
                        DBWrapper.insertPurchased(billingPurchase);
                        invokeVerified(purchase, type, originalId, new VerifyTransactionCallback() {
                            public void onVerified(boolean verified) {
                                billingPurchase.setVerified(verified);
                                DBWrapper.updatePurchased(billingPurchase);
                                if (!verified) {
                                    LogUtils.wtf(LOG_TAG, "El servidor ha devuelto una repuesta incorrecta, contacta con el servicio técnico.");
                                    if (skuIsConsumable(sku, pub)) {
                                        List<Purchase> listSKU = new ArrayList<Purchase>();
                                        listSKU.add(purchase);
                                        // Consumed so that the failed consumable is not left
                                        // owned. withError true keeps onSuccess from being sent
                                        // next to the fatal onError below.
                                        consumeListPurchase(listSKU, billingPurchase, callback, true);
                                    }
                                    callback.onError(null, ResourceResolver.getTextByLevel("text_fatal_error_billing"), null);
                                } else {
                                    MetricEvent metricEvent = MetricManager.getInstance().newEvent(MetricEvent.EventType.ITEMPURCHASED);
                                    FlowContext context = VisorApp.getInstance().manager.getCurrentContext();
                                    metricEvent.setPubCtx(context.getPubCtx());
                                    // Subscriptions are tagged "ars" and any other verified
                                    // purchase "iap".
                                    if (!TextUtils.isEmpty(type) && type.equals(PTYPE_SUSCRIPCION)) {
                                        metricEvent.setEventData(new EventDataWhat("ars"));
                                    } else {
                                        metricEvent.setEventData(new EventDataWhat("iap"));
                                    }
                                    metricEvent.send();
                                    if (skuIsConsumable(sku, pub)) {
                                        List<Purchase> listSKU = new ArrayList<Purchase>();
                                        listSKU.add(purchase);
                                        consumeListPurchase(listSKU, billingPurchase, callback, false);
                                    } else {
                                        callback.onSuccess();
                                    }
                                }
                            }
                        });
                    } else {
                        String s = result != null ? result.getResponse() + " " + result.getMessage() : "";
                        LogUtils.wtf(LOG_TAG, "purchaseSKU sku[" + sku + "] message [" + s + "]");
                        callback.onError(result, "", null);
                    }
                } // End onIabPurchaseFinished
            };


            // "inapp" from either getter selects the one-time flow. Anything else goes through the
            // subscription flow with the publication date as its last argument.
            if ("inapp".equals(theSkuDetails.getType()) || "inapp".equals(theSkuDetails.getItemType())) {
                mHelper.launchPurchaseFlow(mActivity, sku, offerCount, mPurchaseFinishedListener);
            } else {
                mHelper.launchSubscriptionPurchaseFlow(mActivity, sku, offerCount, mPurchaseFinishedListener, pub.getDate() );
            }
        }
    }

    /**
     * Compares the lowercased publication ids with the SKU exactly. Example: consumid "Num.5" and
     * SKU "num.5" give PTYPE_CONSUMIBLE. The subscription type is used only when neither id
     * matches.
     */
    private String getTypePurchased(String sku, Publication pub, Purchase purchase) {
        String type = null;
        String value = pub.getConsumid();

        if (value != null && sku != null && value.toLowerCase(Locale.UK).equals(sku)) {
            type = PTYPE_CONSUMIBLE;
        } else {
            value = pub.getStoreproductid();
            if (value != null && sku != null && value.toLowerCase(Locale.UK).equals(sku)) {
                type = PTYPE_NO_CONSUMIBLE;
            } else if (purchase != null && purchase.getItemType().equals("subs")) {
                type = PTYPE_SUSCRIPCION;
            }
        }
        return type;
    }

    /**
     * Up to three server attempts on a background thread, stopping at the first success; example:
     * false then true makes two calls. The result is delivered on the UI thread. For a null
     * purchase only a Toast is shown and the callback is not called.
     */
    private void invokeVerified(final Purchase purchase, final String type, final String originalId, final VerifyTransactionCallback callback) {
        if (purchase != null) {
            new Thread(new Runnable() {
                public void run() {
                    boolean result = false;
                    int cont = 3;
                    while (cont > 0 && !result) {
                        result = sendVerifyTransaction(purchase.getOriginalJson(), purchase.getSignature(), type, originalId, purchase.getAppstoreName());
                        cont--;
                    }
                    final boolean finalResult = result;
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            callback.onVerified(finalResult);
                        }
                    });
                }
            }).start();
        } else {
            Toast.makeText(mActivity, "Purchase is null", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An empty or missing verification URL makes this return true without contacting a server.
     * Otherwise the five parameters are POSTed, and only a case-insensitive "SI" response counts
     * as verified. A null response or any Throwable gives false.
     */
    private boolean sendVerifyTransaction(String originalJson, String signature, String ptype, String originalId, String storeName) {
        boolean success = true;
        LogUtils.info(LOG_TAG, "Verified transaction");
        LogUtils.info(LOG_TAG, "json [" + originalJson + "] signature [" + signature + "]");
        LogUtils.info(LOG_TAG, "ptype [" + ptype + "] originalId [" + originalId + "]");
        HTTPResourceLoader http = new HTTPResourceLoader();
        try {
            String urlVerify = AppConfig.getInstance().getVerifyTransaction();

            if (!TextUtils.isEmpty(urlVerify)) {
                List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                params.add(new BasicNameValuePair("ptype", ptype));
                params.add(new BasicNameValuePair("Data", originalJson));
                params.add(new BasicNameValuePair("Signature", signature));
                params.add(new BasicNameValuePair("originalid", originalId));
                params.add(new BasicNameValuePair("storeName", storeName));
                String responseStr = http.getStringBufferPOSTRequest(urlVerify, params);
                if (responseStr == null || !responseStr.equalsIgnoreCase("SI")) {
                    LogUtils.wtf(LOG_TAG, "Respuesta [" + responseStr + "] Data [" + originalJson + "] Signature [" + signature + "]");
                    success = false;
                }
            }
        } catch (Throwable e) {
            LogUtils.wtf(LOG_TAG, "", e);
            success = false;
        }
        return success;
    }

    /**
     * Marks the record consumed and writes it back. A null record is logged and nothing is stored.
     */
    private void saveConsumableSKU(BillingPurchase billingPurchase) {
        if (billingPurchase != null) {
            billingPurchase.setConsumed(true);
            DBWrapper.updatePurchased(billingPurchase);
        } else {
            LogUtils.errorLog(LOG_TAG, "purchase no puede ser null en la llamada saveConsumableSKU");
        }
    }

    /**
     * Case-insensitive match against the consumid only; a null SKU or a null consumid gives false.
     */
    public static boolean skuIsConsumable(String sku, Publication publication) {
        String consumid = publication.getConsumid();
        return consumid != null && sku != null && sku.equalsIgnoreCase(consumid);
    }

    /**
     * Queries every owned item, consumes all owned in-app and subscription purchases, and logs
     * each result. It then deletes every local DBWrapper record, whatever the consumption results
     * were.
     */
    public void debugClearGooglePlay() {
        mHelper.queryInventoryAsync(true, null, new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                List<String> skuInApp = inv.getAllOwnedSkus(IabHelper.ITEM_TYPE_INAPP);
                List<String> skuSubs = inv.getAllOwnedSkus(IabHelper.ITEM_TYPE_SUBS);
                List<String> SKUs = new ArrayList<String>();
                if (skuInApp != null) SKUs.addAll(skuInApp);
                if (skuSubs != null) SKUs.addAll(skuSubs);
                List<Purchase> pendingSKU = new ArrayList<Purchase>();
                for (String sku : SKUs) {
                    LogUtils.info(LOG_TAG, "Consumir el SKU [" + sku + "]");
                    Purchase purchase = inv.getPurchase(sku);
                    pendingSKU.add(purchase);
                }
                if (!pendingSKU.isEmpty()) {
                    mHelper.consumeAsync(pendingSKU, new IabHelper.OnConsumeMultiFinishedListener() {
                        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                            for (IabResult result : results) {
                                String m = " " + result.getResponse() + " " + result.getMessage();
                                LogUtils.info(LOG_TAG, "onConsumeMultiFinished" + (result.isSuccess() ? "consumido" : "no consumido") + m);
                            }
                            DBWrapper.deleteAll();
                        }
                    });
                }
            }
        });
    }

    /**
     * Success sets the static flag and opens the semaphore for waiting queries. On failure no
     * permit is released, so pending and later waits end after 10 seconds. Listeners are called in
     * both cases and can use isSetupFinished to tell the outcomes apart.
     */
    @Override
    public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
            LogUtils.info(LOG_TAG, "in-app configurado");
            mHelpserSetupDone = true;
            mHelperSetupSem.release();
        } else {
            mHelpserSetupDone = false;
            LogUtils.wtf(LOG_TAG, "in-app setup ha fallado. (" + result.getResponse() + ") [ " + result.getMessage() + "]");
        }

        if (setupListeners.size() > 0) {
            for (BillingServiceSetupListener listener : setupListeners) {
                listener.onFinished();
            }
        }

    }

    /**
     * Synchronous branches of checkBillingPublication answer on the caller's thread, while market,
     * verification and consumption results arrive later from the helper's listeners or from the UI
     * thread.
     */
    public interface IBillingServiceCallback {
        /**
         * @param isPurchase El usuario tiene acceso a esta publicación
         * @param message
         * @param billingItems
         * @param purchaseType El usuario tiene acceso a esta publicación y el tipo de acceso
         */
        void onSuccessIsPurchase(boolean isPurchase, String message, BillingItems billingItems, CabeceraActivity.PURCHASE_TYPE purchaseType);

        /**
         * La operación de compra o consumo ha terminado correctamente
         */
        void onSuccess();

        void onError(IabResult result, String message, Throwable e);
    }

    /**
     * Leaves onError abstract, so callers that only care about failures implement just that
     * method; the other two do nothing.
     */
    public static abstract class AdapterBillingServiceCallback implements IBillingServiceCallback {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onSuccessIsPurchase(boolean isPurchase, String message, BillingItems billingItems, CabeceraActivity.PURCHASE_TYPE purchaseType) {
        }
    }


    /**
     * Listener del VisorBillingService invocado al terminar la configuración del mismo.
     *
     * @see #onIabSetupFinished
     */
    public interface BillingServiceSetupListener {
        /**
         * Called after every setup attempt, including failed ones.
         */
        public void onFinished();
    }

    public interface VerifyTransactionCallback {
        /**
         * checkSubscriptionPurchased can call this several times for one check, once per owned
         * subscription SKU.
         */
        public void onVerified(boolean verified);
    }
}
