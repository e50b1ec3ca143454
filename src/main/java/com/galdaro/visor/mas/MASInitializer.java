package com.galdaro.visor.mas;

import android.content.Context;
import android.text.TextUtils;

import com.galdaro.mas.android.library.uuid.PM_UUID;
import com.galdaro.mas.android.library.v3.MASClient;
import com.galdaro.mas.android.library.v3.notificationpreference.MASPreferences;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.ResourceUtils;
import com.google.android.gcm.GCMRegistrar;

/**
 * Crea (o vuelve a crear) el cliente MAS con la URL "mas_service" de la configuración y, si hay
 * "gcmSenderID", registra el dispositivo para recibir push. Las preferencias de notificación solo
 * existen si la app define el texto "mas_api_key".
 */
public class MASInitializer {

    private static final String LOG_TAG = "MASInitializer";

    public static void init(Context appContext) {
        int apiKeyId = ResourceUtils.getIdStringByName("mas_api_key");
        MASPreferences preferences = apiKeyId > 0 ? MASPreferences.init(appContext, appContext.getString(apiKeyId)) : null;
        MASClient.init(appContext, AppConfig.getMASUrl(), PM_UUID.getUUID(), preferences);
        registerPush(appContext);
    }

    /**
     * Logs every MAS event sent from now on.
     */
    public static void initDebugger() {
        MASClient.MAS().setDebug(true);
    }

    private static void registerPush(Context context) {
        String senderId = AppConfig.getInstance().getGCMSenderId();
        if (TextUtils.isEmpty(senderId)) {
            return;
        }
        try {
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
            if (GCMRegistrar.getRegistrationId(context).isEmpty()) {
                GCMRegistrar.register(context, senderId);
            }
        } catch (RuntimeException e) {
            LogUtils.errorLog(LOG_TAG, "No se puede registrar el dispositivo en GCM", e);
        }
    }
}
