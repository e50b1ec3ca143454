package com.galdaro.mas.android.library.v3.notificationpreference;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Datos de las preferencias de notificación guardados en el fichero de preferencias "galdaro".
 */
public class NotificationPreferencesWrapper {

    private static final String SURVEY_PUSH_KEY = "surveyPush";
    private static final String LAST_MODIFIED_KEY = "surveyPushLastModified";
    private static final String HAS_NOTIFICATION_PUSH_KEY = "hasNotificationPush";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("galdaro", Context.MODE_PRIVATE);
    }

    /**
     * @return the survey of the published notification preferences, or "" if none is saved
     */
    public static String getSurveyPushPush(Context context) {
        return getPreferences(context).getString(SURVEY_PUSH_KEY, "");
    }

    public static void saveSurveyPush(Context context, String survey) {
        getPreferences(context).edit().putString(SURVEY_PUSH_KEY, survey).commit();
    }

    public static void saveLastModified(Context context, Date lastModified, String pattern) {
        String value = new SimpleDateFormat(pattern, Locale.US).format(lastModified);
        getPreferences(context).edit().putString(LAST_MODIFIED_KEY, value).commit();
    }

    /**
     * @return the saved date, or null if none is saved or it cannot be read with the pattern
     */
    public static Date getLastModified(Context context, String pattern) {
        String value = getPreferences(context).getString(LAST_MODIFIED_KEY, null);
        if (value == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public static void setHasNotificationPush(Context context, boolean hasNotificationPush) {
        getPreferences(context).edit().putBoolean(HAS_NOTIFICATION_PUSH_KEY, hasNotificationPush).commit();
    }

    public static boolean hasNotificationPush(Context context) {
        return getPreferences(context).getBoolean(HAS_NOTIFICATION_PUSH_KEY, false);
    }
}
