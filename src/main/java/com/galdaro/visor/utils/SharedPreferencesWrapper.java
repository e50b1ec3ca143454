package com.galdaro.visor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.database.BookmarkInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferencesWrapper {


    private static final String LOG_TAG = SharedPreferencesWrapper.class.getSimpleName();

    //<editor-fold desc="Bookmarks">

    /*
     * Bookmarks are described by the itemId of the edition, and the actual vertical page of the activity.
     * These bookmarks are stored in Shared Preferences.
     */

    /**
     * Get the info of a bookmark if exists
     *
     * @param uniqueKeyOfDummy the unique id of the edition
     * @return null if there is no bookmark previous stored associated to that unique key, or the bookmark info (item_id and page)
     */
    public static BookmarkInfo getBookmark(String uniqueKeyOfDummy) {

        BookmarkInfo bookmarkInfo = null;
        SharedPreferences preferences = VisorApp.getInstance().getSharedPreferences(uniqueKeyOfDummy, Context.MODE_PRIVATE);

        if (preferences.contains("vertical_page") && preferences.contains("item_id")) {
            bookmarkInfo = new BookmarkInfo();
            bookmarkInfo.item_id = preferences.getInt("item_id", 1); // get stored value with default = 1!!!
            bookmarkInfo.vertical_page = preferences.getInt("vertical_page", 0); // get stored value with default = 0!!!
        }

        return bookmarkInfo;
    }

    /**
     * Create or update a bookmark for an edition
     *
     * @param uniqueKeyOfDummy the unique id of the edition
     * @param itemId          the current item_id of the dummy that is displayed
     * @param verticalPage    the current vertical page of the dummy that is displayed
     */
    public static void updateOrCreateBookmark(String uniqueKeyOfDummy, int itemId, int verticalPage) {

        SharedPreferences.Editor editor = VisorApp.getInstance().getSharedPreferences(uniqueKeyOfDummy, Context.MODE_PRIVATE).edit();

        editor.putInt("item_id", itemId);
        editor.putInt("vertical_page", verticalPage);
        editor.apply(); // save values in background
    }

    /**
     * Delete the bookmark associated to that uniqueKeyOfDummy from the preferences
     *
     * @param uniqueKeyOfDummy the unique id of the edition
     */
    public static void deleteBookmark(String uniqueKeyOfDummy) {
        SharedPreferences.Editor editor = VisorApp.getInstance().getSharedPreferences(uniqueKeyOfDummy, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    //</editor-fold>

    //<editor-fold desc="Auto custom button disabled">

    /**
     * Marks the auto custom button as disabled for the given feed URL.
     */
    public static void saveAutoCustomButtonDisabled(String feedURL) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance());
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(feedURL, true); // The auto custom button stays disabled for this feed URL
        editor.apply(); // apply changes
    }

    public static boolean isAutoCustomButtonDisabled(String feedURL) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance());
        return prefs.getBoolean(feedURL, false);
    }

    //</editor-fold>

    //<editor-fold desc="Edition by defult">

    /**
     * Get the edition assigned by default to the publication that corresponds to the given uniqueKeyOfTpu in the SharedPreferences.
     *
     * @param uniqueKeyOfTpu the key of the edition
     * @return null if there is no assigned edition to that publication or the edition by default.
     */
    public static String getEditionByDefault(String uniqueKeyOfTpu) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance());
        return prefs.getString(uniqueKeyOfTpu, null);
    }

    /**
     * The edition url selected by the user is given to be stored for a particular publication
     *
     * @param uniqueKeyOfTpu the key of the edition
     * @param url            the url of the edition
     */
    public static void saveEditionByDefault(String uniqueKeyOfTpu, String url) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(uniqueKeyOfTpu, url); // store edition Url by default
        editor.apply(); // save values in background
    }

    //</editor-fold>

    //<editor-fold desc="UE">
    public static Long getLastUEPushSent() {
        return PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance()).
                getLong("sp_ue_last_sent", 0);
    }

    public static void saveLastUEPushSent(long currentTimeMillis) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("sp_ue_last_sent", currentTimeMillis);
        editor.apply(); // save values in background
    }
    //</editor-fold>

    //<editor-fold desc="Last login dialog shown">
    public static long getLastLoginDialogShown() {
        int defaultValue = 0;
        return PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance()).getLong("sp_last_login_shown", defaultValue);
    }

    public static int getLastVersionCodeApp() {
        int defaultValue = -1;
        return PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance()).getInt("sp_last_version_code", defaultValue);
    }

    public static void saveLastLoginDialogShown(long currentTimeMillis) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("sp_last_login_shown", currentTimeMillis);
        editor.apply(); // save values in background
    }

    public static void saveLastVersionCodeApp(int versionCode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sp_last_version_code", versionCode);
        editor.apply(); // save values in background
    }
    //</editor-fold>

    //<editor-fold desc="Gigya">
    /**
     * Stores the Gigya user UID
     *
     * @param gigyaUserUID the uid
     */
    public static void setGigyaUID(String gigyaUserUID) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("uid", gigyaUserUID);
        editor.apply(); // save values in background
    }

    public static String getGigyaUID() {
        return PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance()).getString("uid", "");
    }


    /**
     * Stores the Gigya user email
     *
     * @param gigyaUserEmail the email
     */
    public static void setGigyaEmail(String gigyaUserEmail) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("email", gigyaUserEmail);
        editor.apply(); // save values in background
    }

    public static String getGigyaEmail() {
        return PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance()).getString("email", "");
    }


    /**
     * Stores the Gigya username
     *
     * @param gigyaUserUsername the username
     */
    public static void setGigyaUsername(String gigyaUserUsername) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", gigyaUserUsername);
        editor.apply(); // save values in background
    }

    public static String getGigyaUsername() {
        return PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance()).getString("username", "");
    }

    public static void setGigyaNickname(String gigyaUserNickname) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nickname", gigyaUserNickname);
        editor.apply(); // save values in background
    }

    public static String getGigyaNickname() {
        return PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance()).getString("nickname", "");
    }



    /**
     * Stores the Gigya user photo URL
     *
     * @param gigyaUserPhotoURL the photoURL
     */
    public static void setGigyaPhotoURL(String gigyaUserPhotoURL) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("photoURL", gigyaUserPhotoURL);
        editor.apply(); // save values in background
    }

    public static String getGigyaPhotoURL() {
        return PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance()).getString("photoURL", "");
    }

    /**
     * Stores the Gigya user profile URL
     *
     * @param gigyaUserProfileURL the profileURL
     */
    public static void setGigyaProfileURL(String gigyaUserProfileURL) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("profileURL", gigyaUserProfileURL);
        editor.apply(); // save values in background
    }

    public static String getGigyaProfileURL() {
        return PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance()).getString("profileURL", "");
    }



    /**
     * Stores the Gigya user thumbnail URL
     *
     * @param gigyaUserThumbnailURL the thumbnailURL
     */
    public static void setGigyaThumbnailURL(String gigyaUserThumbnailURL) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("thumbnailURL", gigyaUserThumbnailURL);
        editor.apply(); // save values in background
    }

    public static String getGigyaThumbnailURL() {
        return PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance()).getString("thumbnailURL", "");
    }


    public static String getGlobalpayloadLastModifiedJson() {

        return PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance()).getString("globalpayloadLastModifiedJSON", getDefaultJson());
    }


    private static String getDefaultJson() {
        JSONObject jsonDefault = new JSONObject();
        try {

            jsonDefault.put("host", "http://www.example.com");
            jsonDefault.put("ETag", "");
            jsonDefault.put("lastModified", 697600800000L);

        } catch (JSONException ex) {
            ex.printStackTrace();
            return "";
        }

        return jsonDefault.toString();
    }

    public static void setGlobalPayloadLastModified(String lastModifiedJson) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance());
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("globalpayloadLastModifiedJSON", lastModifiedJson);

        editor.apply(); // save values in background
    }

    public static long getTimeUserWentBackground() {
        return PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance()).getLong("pref_time_user_went_background", 0);
    }

    public static void setTimeUserWentBackgroundNow() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VisorApp.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("pref_time_user_went_background", System.currentTimeMillis());
        editor.apply(); // save values in background
    }
    //</editor-fold>
}
