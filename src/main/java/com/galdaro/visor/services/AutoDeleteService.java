package com.galdaro.visor.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.database.DBWrapper;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload;
import com.galdaro.visor.settings.AutoDeletePreference;
import com.galdaro.visor.utils.LogUtils;

/**
 * Borra en segundo plano las publicaciones descargadas hace más de AUTO_DELETE_DAYS días, si el
 * usuario tiene activado el borrado automático. Las bloqueadas y las que se están descargando no
 * se borran.
 */
public class AutoDeleteService extends IntentService {

    private static final String LOG_TAG = "AutoDeleteService";
    private static final String ACTION_DELETE_PUBLICATIONS = "com.galdaro.visor.services.action.DELETE_PUBLICATIONS";
    /**
     * Whole days since the download after which a publication is deleted.
     */
    private static final int AUTO_DELETE_DAYS = 30;

    public AutoDeleteService() {
        super("AutoDeleteService");
    }

    public static void startActionDeletePublications(Context context) {
        Intent intent = new Intent(context, AutoDeleteService.class);
        intent.setAction(ACTION_DELETE_PUBLICATIONS);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_DELETE_PUBLICATIONS.equals(intent.getAction())) {
            handleActionDeletePublications();
        }
    }

    private void handleActionDeletePublications() {
        if (!AutoDeletePreference.getPersistentValue(this)) {
            return;
        }
        String[] downloading = ProgressiveDownload.getInstance().getPublicationsDownloading();
        String[] ids = DBWrapper.getPublicationsIDs("downloaddate", AUTO_DELETE_DAYS, downloading);
        if (ids.length > 0) {
            LogUtils.info(LOG_TAG, "Borrando " + ids.length + " publicaciones antiguas");
            // Borra ficheros, filas, marcadores y envía ISSUEDELETION por cada una
            VisorApp.getManager().deleteDummys(ids);
        }
    }
}
