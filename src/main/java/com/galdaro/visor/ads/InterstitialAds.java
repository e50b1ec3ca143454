package com.galdaro.visor.ads;

import android.app.Activity;

/**
 * Anuncio intersticial de un servidor de publicidad. create elige la implementación según el
 * "adname" de la configuración "advserver".
 */
public abstract class InterstitialAds {

    public interface onInterstitialAdsListener {
        void onError();

        void onDismissScreen();
    }

    protected boolean mIsShowing = false;
    protected boolean mIsLoading = false;
    protected onInterstitialAdsListener mInterstitialListener;

    /**
     * @return the interstitial of the named server ("dfp" or "googledfp", in any case), or null for
     * a server with no implementation
     */
    public static InterstitialAds create(Activity activity, String serverName, String idServer) {
        if ("dfp".equalsIgnoreCase(serverName) || "googledfp".equalsIgnoreCase(serverName)) {
            return new GoogleDFP(activity, idServer);
        }
        return null;
    }

    public void addInterstitialAdsListener(onInterstitialAdsListener listener) {
        mInterstitialListener = listener;
    }

    public abstract void loadRequest();

    public abstract boolean isShowing();

    public abstract boolean isLoading();
}
