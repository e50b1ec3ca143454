package com.galdaro.mas.android.library.v3.notificationpreference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.galdaro.mas.android.library.v3.MASClient;
import com.galdaro.mas.android.library.v3.model.IMASEvent;
import com.galdaro.mas.android.library.v3.model.MASEvent;
import com.galdaro.mas.android.library.v3.notificationpreference.model.NotificationGroupsModel;
import com.galdaro.mas.android.library.v3.notificationpreference.model.SurveysListModel;
import com.galdaro.mas.android.library.v3.notificationpreference.model.SurveysModel;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * Stores the user's selected and unselected notification ids and loads the notification preference
 * groups from the server or from a local file.
 */
public class MASPreferences {
    private static final String LOG_TAG = MASPreferences.class.getSimpleName();
    private static final String SELECTED_PREFERENCE_KEY = "pushNotification";
    private static final String UNSELECTED_PREFERENCE_KEY = "unsetlectedPushNotifications";
    private static final String SEPARATOR = "/";
    private final String APP_FILE_DIR;
    private Context context;
    private SharedPreferences preferences;
    private NotificationCalls calls;
    private String URL_BASE;

    /**
     * Package-private; callers go through init(). The stored URL already includes the platform
     * segment and the API key.
     */
    MASPreferences(Context context, String url, String MASApiKey) {
        this.context = context;
        calls = new NotificationCalls();
        // All ids live in the private "galdaro" preferences file.
        preferences = context.getSharedPreferences("galdaro", Context.MODE_PRIVATE);
        APP_FILE_DIR = context.getFilesDir().getAbsolutePath();
        Log.i(LOG_TAG, url);
        URL_BASE = makeSurveyURL(url, MASApiKey);
    }

    /**
     * Init MASPreferences.
     *
     * @param context   ApplicationContext or Activity context.
     * @param MASApiKey The applications MASAPIKey
     * @return A new instance of MASPreferences
     */
    public static MASPreferences init(Context context, String MASApiKey) {
        // Default base URL; the key is appended by makeSurveyURL.
        return new MASPreferences(context, context.getSharedPreferences("galdaro", Context.MODE_PRIVATE).getString("masPreferencesURL", "http://analytics.example/devicerequest/rest/appprefs"),
                MASApiKey);
    }

    /**
     * Init MASPreferences.
     *
     * @param context   ApplicationContext or Activity context.
     * @param url       URL for network request services.
     * @param MASApiKey The applications MASAPIKey
     * @return A new instance of MASPreferences
     */
    public static MASPreferences init(Context context, String url, String MASApiKey) {
        return new MASPreferences(context, url, MASApiKey);
    }

    /**
     * Create a new NotificationsFragment using the standard view
     *
     * @return Instance of NotificationsFragment
     */
    public NotificationsFragment newFragmentInstance() {
        return new NotificationsFragment();
    }

    /**
     * Create a new NotificationsFragment using a custom view
     *
     * @param customPreferenceGroup id of custom PreferenceGroup
     * @return Instance of NotificationsFragment
     */
    public NotificationsFragment newFragmentInstance(int customPreferenceGroup) {
        return NotificationsFragment.newInstance(customPreferenceGroup);
    }

    /**
     * Create a new NotificationFragmentSupport
     *
     * @return instance of NotificationsFragmentSupport
     */
    public NotificationsFragmentSupport newSupportFragmentInstance() {
        return new NotificationsFragmentSupport();
    }

    /**
     * Create a new NotificationFragmentSupport using a custom view
     *
     * @param customPreferenceGroup id of custom PreferenceGroup
     * @return instance of NotificationsFragmentSupport
     */
    public NotificationsFragmentSupport newSupportFragmentInstance(int customPreferenceGroup) {
        return NotificationsFragmentSupport.newInstance(customPreferenceGroup);
    }

    /**
     * Persist a NotificationsSelected with an unique key
     *
     * @param setValue Set string
     */
    private void persistSelectedStringSet(Set<String> setValue) {
        persistStringSet(SELECTED_PREFERENCE_KEY, setValue);
    }

    /**
     * Persist a NotificationsUnSelected with an unique key
     *
     * @param setValue Set string
     */
    private void persistUnSelectedStringSet(Set<String> setValue) {
        persistStringSet(UNSELECTED_PREFERENCE_KEY, setValue);
    }

    private void persistStringSet(String PREFERENCE_KEY, Set<String> setValue) {
        String value = "";
        for (String id : setValue) {
            // Each id is followed by "/": {a,b} becomes "a/b/", and an empty set becomes "". An id
            // containing "/" reads back as several ids.
            value = value + id + SEPARATOR;
        }
        if (!value.equals(getPersistedString(PREFERENCE_KEY))) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREFERENCE_KEY, value);
            editor.commit();
        }
    }

    /**
     * Save selected and unselected notification
     *
     * @param notificationsSelected   id of selected candidates notifications
     * @param notificationsUnSelected id of unselected candidates notification
     */
    public void save(Set<String> notificationsSelected, Set<String> notificationsUnSelected) {
        // Both sets are written before the event is sent.
        persistSelectedStringSet(notificationsSelected);
        persistUnSelectedStringSet(notificationsUnSelected);
        // Event 21 needs a position. "oia" holds the selected ids joined by commas.
        IMASEvent ev = MASEvent.newInstance(21, true,
                new String[]{
                        "survey",
                        "oia"
                }).addExtraParameter("survey", String.valueOf(NotificationPreferencesWrapper.getSurveyPushPush(context)))
                .addExtraParameter("oia", Utils.toString(notificationsSelected, ","));

        MASClient.MAS().sendUniqueEvent(ev);
    }

    /**
     * Download notifications from network or from internal notifications.json file
     *
     * @return NotificationGroupModel, may be null.
     */
    public NotificationGroupsModel downloadNotifications() {
        NotificationGroupsModel notificationGroupsModel = null;
        // Offline, only the local notifications.json is read.
        if (Utils.isConnected(context)) {
            SurveysListModel get = calls.surveysCall(URL_BASE);

            if (get != null && get.getNotificationPrefPublished() != null) {
                SurveysModel notification = get.getNotificationPrefPublished();
                // Downloads only when the server date is newer than the saved one, or when none is
                // saved.
                if (wasNotificationPrefUpdated(notification.getLastModified())) {
                    notificationGroupsModel = calls.notificationsCall(URL_BASE, APP_FILE_DIR, notification);
                    // The survey and the date are saved only for a non-empty result. An empty
                    // result is still returned.
                    if (notificationGroupsModel != null && !notificationGroupsModel.getCategoriesGrouped().isEmpty()) {
                        NotificationPreferencesWrapper.saveSurveyPush(context, notification.getSurvey());
                        NotificationPreferencesWrapper.saveLastModified(context, notification.getLastModified(), "dd-MM-yyyy HH:mm:ss Z");
                    }
                }
            }
            // Falls back to the local file when nothing new was downloaded. If the server reports
            // no published preference, the file is not read and null is returned.
            if (notificationGroupsModel == null && get != null && get.getNotificationPrefPublished() != null) {
                notificationGroupsModel = readNotificationsFile();
            }
        } else {
            notificationGroupsModel = readNotificationsFile();
        }

        if (notificationGroupsModel != null) {
            Set<String> notificationsPersisted = intersect(getPersistedSelectedString(),
                    notificationGroupsModel.getAllSurveysId());
            notificationGroupsModel.setNotificationPersisted(notificationsPersisted);
            // Ids the server offers that are in neither stored list. Example: server {a,b,c},
            // selected {a}, unselected {b,x} gives {c}.
            Set<String> newNotifications = substract(notificationGroupsModel.getAllSurveysId(),
                    intersect(union(getPersistedSelectedString(), getPersistedUnSelectedString()),
                            notificationGroupsModel.getAllSurveysId()));
            notificationGroupsModel.setNotificationPersisted(newNotifications);
        }
        return notificationGroupsModel;
    }

    /**
     * @param updateFromServer if true synchronize with server
     * @return true if the survey is published and has a notification preference published
     */
    public boolean isNotificationEnabled(boolean updateFromServer) {
        if (updateFromServer) {
            // Blocking network call; the result is cached for later calls with false.
            SurveysListModel get = calls.surveysCall(URL_BASE);
            boolean hasNotification = get != null && get.getNotificationPrefPublished() != null;
            NotificationPreferencesWrapper.setHasNotificationPush(context, hasNotification);
            if (hasNotification) {
                String survey = get.getNotificationPrefPublished().getSurvey();
                NotificationPreferencesWrapper.saveSurveyPush(context, survey);
            }
            return hasNotification;
        } else {
            return NotificationPreferencesWrapper.hasNotificationPush(context);
        }
    }

    /**
     * Make the URL where the download notification preferences call is done
     *
     * @param urlBase   Base url for network request services.
     * @param MASApiKey The applications MASAPIKey
     * @return String containing the final url request
     */
    public String makeSurveyURL(String urlBase, String MASApiKey) {
        // Base "B" and key "K" give "B/Android/K".
        return urlBase + "/Android/" + MASApiKey;
    }

    /**
     * @return Set String with persisted selected notifications id
     */
    private Set<String> getPersistedSelectedString() {
        return getPersistedString(SELECTED_PREFERENCE_KEY);
    }

    /**
     * @return Set String with persisted unselected notifications id
     */
    private Set<String> getPersistedUnSelectedString() {
        return getPersistedString(UNSELECTED_PREFERENCE_KEY);
    }

    private Set<String> getPersistedString(String PREFERENCE_KEY) {
        String value = preferences.getString(PREFERENCE_KEY, null);
        Set<String> setString = new HashSet<String>();
        if (!TextUtils.isEmpty(value)) {
            // String.split drops the trailing empty piece, so "a/b/" reads back as {a,b}.
            String[] valueSplited = value.split(SEPARATOR);
            for (int i = 0; i < valueSplited.length; i++) {
                setString.add(valueSplited[i]);
            }
        }
        return setString;
    }

    /**
     * A intersect B
     *
     * @param a Set a
     * @param b Set b
     * @return Return the intersection of the sets
     */
    private Set<String> intersect(Set<String> a, Set<String> b) {
        Set<String> res = new HashSet<String>();
        for (String g : a) {
            if (b.contains(g)) {
                res.add(g);
            }
        }
        return res;
    }

    /**
     * (A - B) U B
     *
     * @param a Set a
     * @param b Set b
     * @return Return the union of the sets
     */
    private Set<String> union(Set<String> a, Set<String> b) {
        Set<String> res = new HashSet<String>();
        for (String g : a) {
            if (!b.contains(g)) {
                res.add(g);
            }
        }

        for (String g : b) {
            res.add(g);
        }
        return res;
    }

    /**
     * A - B
     *
     * @param a Set a
     * @param b Set b
     * @return Return the substraction of the sets
     */
    private Set<String> substract(Set<String> a, Set<String> b) {
        Set<String> res = new HashSet<String>();
        for (String g : a) {
            if (!b.contains(g)) {
                res.add(g);
            }
        }

        return res;
    }

    /**
     * Check if the notification modification date is newer than the last modification date saved in
     * SharedPreferences
     *
     * @param lastModified Date of the last modification date from survey call
     * @return true if it was updated
     */
    private boolean wasNotificationPrefUpdated(Date lastModified) {
        Date savedLastModified = NotificationPreferencesWrapper.getLastModified(context, "dd-MM-yyyy HH:mm:ss Z");
        // lastModified must not be null. Equal dates count as not updated.
        return savedLastModified == null || lastModified.compareTo(savedLastModified) > 0;
    }

    /**
     * Read notifications from internal notifications.json
     *
     * @return Read notifications from internal file
     * null if there are file exception or Json parse error
     */
    private NotificationGroupsModel readNotificationsFile() {
        // Same directory that notificationsCall receives as its target.
        String appDir = APP_FILE_DIR + "/notifications.json";
        try {
            return new NotificationGroupsModel(Utils.getStringFromFile(appDir));
        } catch (IOException e) {
            // Read and parse errors are only logged, and the caller gets null.
            Log.e(LOG_TAG, e.getMessage());
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return null;
    }


}
