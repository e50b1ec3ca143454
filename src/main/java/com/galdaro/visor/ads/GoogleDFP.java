package com.galdaro.visor.ads;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.galdaro.visor.flowmanager.AppConfig;

import java.util.Map;

/**
 * DFP interstitial that displays itself as soon as its request finishes loading.
 */
public class GoogleDFP extends InterstitialAds {
	//Publisher interstitial ad
	private PublisherInterstitialAd mInterstitial = null;
	//Ad listener
	private AdListener adListener = null;
	
	public GoogleDFP(Activity activity, String idServer) {
		super();
		//Create the interstitial
		mInterstitial = new PublisherInterstitialAd(activity);
		mInterstitial.setAdUnitId(idServer);
		
		// adListener is always null at this point in the constructor, so the listener is always
		// created.
		if( this.adListener == null ) {
			this.adListener = new AdListener() {
				
				@Override
				public void onAdClosed() {
					super.onAdClosed();
					//Notify the dismissal of the interstitial ad.
					if( mInterstitialListener != null ) {
						mIsShowing = false;
						mIsLoading = false;
						mInterstitialListener.onDismissScreen();
					}
					
				}
				
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					//Notify the error to load the ad to the reader interested in the interstitial
					if( mInterstitialListener != null ) {
						mIsShowing = false;
						mIsLoading = false;
						mInterstitialListener.onError();
					}
					
				}
				
				@Override
				public void onAdLeftApplication() {
					super.onAdLeftApplication();
					//Unused
				}
				
				@Override
				public void onAdOpened() {
					super.onAdOpened();
					//Unused
				}
				
				@Override
				public void onAdLoaded() {
					// The ad is shown as soon as it loads, so a successful load always leads
					// straight to showing. There is no separate show step.
					super.onAdLoaded();
					//The interstitial has finished loading
					mIsLoading = false;
					//Update the state to show that the ad is showing
					mIsShowing = true;
					//Open the interstitial
					mInterstitial.show();
				}
			};
		}
	}

	@Override
	public void loadRequest() {
		//Notify it's loading
		mIsLoading = true;
		//Parse the parameters of the request.
		Map<String, Object> adserver = AppConfig.getInstance().getAdServer();
		Bundle bundle = new Bundle();
		@SuppressWarnings("unchecked")
		Map<String, String> target = (Map<String, String>) adserver.get("InterstitialDfpTarget");
		if( target != null ) {
			for (Map.Entry<String, String> entry : target.entrySet()) {
				bundle.putString(entry.getKey(), entry.getValue());
			}
		}
            
		final PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
        .addNetworkExtrasBundle(AdMobAdapter.class, bundle)
        .build();
		
		//Load the request
		mInterstitial.loadAd(adRequest);
		//Tell the interstitial the event listener.
		mInterstitial.setAdListener(adListener);
	}

	@Override
	public boolean isShowing() {
		return mIsShowing ;
	}

	@Override
	public boolean isLoading() {
		return mIsLoading;
	}

}
