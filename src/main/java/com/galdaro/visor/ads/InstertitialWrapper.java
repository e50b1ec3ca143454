package com.galdaro.visor.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galdaro.visor.flowmanager.AppConfig;

import java.util.Map;

public class InstertitialWrapper {

	//Reload at least every hour.
    private final static long REFRESH_TIME = 3600000;
    
	private static final String NEED_INTERSTITIAL_AD_REALOAD = "interstitialReload";
	private static final String NEED_INTERSTITIAL_AD_REALOAD_TIME = "interstitialReloadTime";
	
	
	/** 
	 * Disable the interstitial preferences to avoid them to be shown until they are no reloaded.
	 * 
	 * The purpose of this method is to avoid shopped issues to show the interstitials until they are
	 * reloaded, also, this will prevent the application to show an interstitial ad when it goes
	 * from the background to foreground.
	 * 
	 * @param context
	 */
	public static void disableInterstitialAds(Context context) {
		// commit writes synchronously, so the new state is stored before this method returns.
		final SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
		
		// This also stamps the current time, so after re-enabling a full hour must still pass
		// before a load.
		spref.edit().putBoolean(NEED_INTERSTITIAL_AD_REALOAD, false)
					.putLong(NEED_INTERSTITIAL_AD_REALOAD_TIME, System.currentTimeMillis())
					.commit();
		
	}
	
	/** 
	 * Restore the interstitials so they can be loaded.
	 * 
	 * @param context
	 */
	public static void enableInterstitialAds(Context context) {
		final SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Only the flag changes here; the stored time is kept.
		spref.edit().putBoolean(NEED_INTERSTITIAL_AD_REALOAD, true).commit();
		
	}
	
	/**
     * Load the interstitial in the given activity.
     * 
     * This check the interstitial ad shared preferences so the interstitial
     * can be loaded according to the time and shop status.
     * 
     * @param act
     */
	public static void loadInterstitialAds(Activity act) {
		//Check if there's information to display
		final Map<String, Object> adserver = AppConfig.getInstance().getAdServer();
		
		if( adserver != null ) {

            //Check the preferences
            final SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(act);
            
            long lastTimeAdsShowed = spref.getLong(NEED_INTERSTITIAL_AD_REALOAD_TIME, 0);

            //Check the values to prevent them to be showed
            if( spref.getBoolean(NEED_INTERSTITIAL_AD_REALOAD, false) == true &&
                (lastTimeAdsShowed + REFRESH_TIME) < System.currentTimeMillis() ) {
                //Set the current time so this can check until the reading activity tells it to reload
                spref.edit().putBoolean(NEED_INTERSTITIAL_AD_REALOAD, false)
                	.putLong(NEED_INTERSTITIAL_AD_REALOAD_TIME, System.currentTimeMillis())
                	.commit();
                
                //Obtain the server name and the parameters to load the ad.
                String serverName = (String) adserver.get("adname");
                String idServer = (String) adserver.get("idserver");
                
                if( serverName != null && idServer != null ) {
                	InterstitialAds ad = InterstitialAds.create( act,serverName, idServer );
                	
                	// A null result is skipped and nothing is loaded.
                	if( ad != null ) {
                		//Start the ad loading process
                		ad.loadRequest();
                	}
                }
            }
		}
	}
}
