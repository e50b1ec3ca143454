/*
 * Gathers the app-wide keys and values that other classes share: file and payload names,
 * preference and HTTP cache keys, activity request codes, shop flags, field names read from Gigya
 * user responses, and image cache sizing.
 */
package com.galdaro.visor.application;

public final class Constants {

    public static final String CONFIG_NAME = "IPVconfig.plist";
    public static final String HOST_KEY = "host";
    public static final String LAST_MODIFIED_KEY = "lastModified";
    /**
     * Spelled the same as the HTTP header it names, so it can serve as a header or stored-value
     * key alongside LAST_MODIFIED_KEY.
     */
    public static final String ETAG_KEY = "ETag";

    /**
     * The two request codes must differ so that activity results can be told apart by request
     * code.
     */
    public static final int REQUEST_CODE_BILLING = 1;
    public static final int REQUEST_CODE_AUTO_CUSOM_BUTTONS = 2;

    public static final String SP_LAST_LOGIN_SHOWN = "sp_last_login_shown";

    public static final String SP_LAST_VERSION_CODE = "sp_last_version_code";
    public static final String SP_UE_LAST_SENT = "sp_ue_last_sent";
    public static final String SP_CUSTOM_BUTTONS = "sp_custom_button";

    public static final String RESOURCES_FOLDER = "res";
    /**
     * Unlike RESOURCES_FOLDER, this one starts with a slash, so it can be appended straight onto a
     * directory path with no separator added.
     */
    public static final String CACHE_FOLDER = "/images";
    public static final String ISSUE_XML = "Issue.xml";

    public static final String PAYLOAD_EXTENSION = ".zip";

    /**
     * Payload names carry no extension; PAYLOAD_EXTENSION supplies ".zip" separately.
     */
    public static final String ISSUEPAYLOAD = "issuepayload_appandroid";

    public static final String TPUPAYLOAD = "tpupayload_appandroid";
    public static final String GLOBALPAYLOAD = "globalpayload_appandroid";
    public static final String GLOBALPAYLOAD_LAST_MODIFIED_JSON = "globalpayloadLastModifiedJSON";
    public static final String TEXTS_GLOBALPAYLOAD = "MCM_U_VISUAL_ANDROID.plist";
    //Shop
    public final static String IGNORE_MARKET_SHOPS = "_InternalSubsOnly";
    /**
     * Both shop flags are suffixes that start with an underscore, not whole identifiers.
     */
    public final static String IGNORE_ALL_SHOPS = "_TotalFree";
    //Gigya response
    public static final String GIGYA_USER_UID = "uid";
	/**
	 * These are the field names read from a Gigya user response, so each must match the response
	 * exactly.
	 */
	public static final String GIGYA_USER_THUMBNAIL_URL = "thumbnailURL";
	public static final String GIGYA_USER_PROFILE_URL = "profileURL";
	public static final String GIGYA_USER_PHOTO_URL = "photoURL";
	public static final String GIGYA_USER_NICKNAME = "nickname";
	public static final String GIGYA_USER_USERNAME = "username";
	public static final String GIGYA_USER_EMAIL = "email";

	//Shared preferences bookmark keys
	public static final String SP_BOOKMARK_ITEM_ID = "item_id";
	/**
	 * This bookmark key has no "sp_" prefix, unlike most preference keys here, so it has to be
	 * copied exactly as written.
	 */
	public static final String SP_BOOKMAR_VERT_PAGE = "vertical_page";
	
	//Shared preference for the last edition selected
    public static final String SP_EDITION_DEFAULT = "sp_edition_default";

    //Keys for the state of the activity depending on the time.
    public static final String TIME_USER_WENT_BACKGROUND = "pref_time_user_went_background";
    
    //Set a memory cache size percent to allocate for the UIL
  	public static final int MEMORY_CACHE_SIZE_PERC = 15;
  	//Set a constant for the disc cache
  	public static final int DISC_CACHE_SIZE = 50 * 1024 * 1024;
}
