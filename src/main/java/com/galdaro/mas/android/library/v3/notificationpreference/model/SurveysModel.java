/*
 * Parses one survey entry from the server JSON into immutable fields. The name and a parseable
 * lastModified are required; type and published are optional. isPublishedNotificationPreference is
 * what tells the survey list which entry carries the notification preferences.
 */
package com.galdaro.mas.android.library.v3.notificationpreference.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Una encuesta del servidor: {"survey", "type", "published", "lastModified" ("dd-MM-yyyy HH:mm:ss Z")}.
 * Las de tipo "notificationPreference" definen las preferencias de notificación.
 */
public class SurveysModel {

    private static final String TYPE_NOTIFICATION_PREFERENCE = "notificationPreference";

    private final String mSurvey;
    private final String mType;
    private final boolean mPublished;
    private final Date mLastModified;

    SurveysModel(JSONObject json) throws JSONException {
        mSurvey = json.getString("survey");
        // A missing type becomes "", which never matches the notification preference type.
        mType = json.optString("type");
        // A missing published flag counts as false.
        mPublished = json.optBoolean("published");
        try {
            // The pattern is day-month-year, 24-hour time and a numeric zone offset such as +0100.
            // Locale.US keeps parsing the same whatever the device locale is.
            mLastModified = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss Z", Locale.US).parse(json.getString("lastModified"));
        } catch (ParseException e) {
            // A bad date is rethrown as JSONException, so callers handle a single exception type
            // for malformed entries.
            throw new JSONException("lastModified: " + e.getMessage());
        }
    }

    public String getSurvey() {
        return mSurvey;
    }

    public Date getLastModified() {
        return mLastModified;
    }

    boolean isPublishedNotificationPreference() {
        // Both conditions must hold: a published survey of another type, or an unpublished
        // preference survey, gives false.
        return mPublished && TYPE_NOTIFICATION_PREFERENCE.equals(mType);
    }
}
