package com.galdaro.mas.android.library.v3.notificationpreference;

import android.util.Log;

import com.galdaro.mas.android.library.v3.notificationpreference.model.NotificationGroupsModel;
import com.galdaro.mas.android.library.v3.notificationpreference.model.SurveysListModel;
import com.galdaro.mas.android.library.v3.notificationpreference.model.SurveysModel;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Llamadas síncronas al servidor de preferencias: GET urlBase da la lista de encuestas y
 * GET urlBase/survey da los grupos de notificaciones de una encuesta.
 */
public class NotificationCalls {

    private static final String LOG_TAG = NotificationCalls.class.getSimpleName();

    /**
     * @return the surveys of the app, or null if the call or the parsing fails
     */
    public SurveysListModel surveysCall(String urlBase) {
        try {
            return new SurveysListModel(get(urlBase));
        } catch (Exception e) {
            Log.w(LOG_TAG, "surveysCall " + urlBase + ": " + e);
            return null;
        }
    }

    /**
     * Downloads the notification groups of the survey and keeps them in
     * appFileDir/notifications.json.
     *
     * @return the groups, or null if the call or the parsing fails
     */
    public NotificationGroupsModel notificationsCall(String urlBase, String appFileDir, SurveysModel survey) {
        try {
            String json = get(urlBase + "/" + survey.getSurvey());
            NotificationGroupsModel model = new NotificationGroupsModel(json);
            FileOutputStream out = new FileOutputStream(new File(appFileDir, "notifications.json"));
            try {
                out.write(json.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return model;
        } catch (Exception e) {
            Log.w(LOG_TAG, "notificationsCall " + urlBase + ": " + e);
            return null;
        }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            try {
                return IOUtils.toString(in, "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
