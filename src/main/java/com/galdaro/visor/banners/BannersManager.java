/*
 * Fetches DFP custom-rendered banner ads and shows their HTML in a caller-provided WebView.
 * requestAd reads the ad unit and targeting from AppConfig's ad server map, sets up a single
 * PublisherAdView and issues the request. The loaded-ad callback passes the ad to showAd, which
 * renders it, records the impression and routes clicks. A failed load or a missing unit hides the
 * WebView.
 */
package com.galdaro.visor.banners;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galdaro.visor.activities.WebActivity;
import com.galdaro.visor.flowmanager.AppConfig;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.CustomRenderedAd;
import com.google.android.gms.ads.doubleclick.OnCustomRenderedAdLoadedListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.Map;

/**
 * Banners DFP pintados en un WebView: se piden como anuncios "custom rendered" al bloque
 * "idbanner" de la configuración "advserver" (segmentación en "BannerDfpTarget") y su HTML se
 * carga en el WebView. Un clic abre el destino en el navegador si "bannerEnSafari" es true, o en
 * WebActivity si no. Sin bloque configurado o si no llega anuncio, el WebView se oculta.
 */
public class BannersManager {

    private static final String AD_SERVER_BANNER_ID = "idbanner";
    private static final String AD_SERVER_BANNER_DFP_TARGET = "BannerDfpTarget";

    private final Activity mActivity;
    /**
     * Created on the first request and reused afterwards, so the unit id is fixed from the first
     * call; a later change to "idbanner" is not picked up.
     */
    private PublisherAdView mAdLoader;

    public BannersManager(Activity activity) {
        mActivity = activity;
    }

    public void requestAd(final WebView webView) {
        Map<String, Object> adServer = AppConfig.getInstance().getAdServer();
        // No ad server map, or no "idbanner" entry, leaves no unit to ask; the banner is hidden.
        String unitId = adServer == null ? null : (String) adServer.get(AD_SERVER_BANNER_ID);
        if (unitId == null) {
            webView.setVisibility(View.GONE);
            return;
        }
        if (mAdLoader == null) {
            mAdLoader = new PublisherAdView(mActivity);
            mAdLoader.setAdUnitId(unitId);
            mAdLoader.setAdSizes(AdSize.BANNER);
        }
        // Listeners are replaced on every request, so results always go to the WebView of the
        // latest call.
        mAdLoader.setOnCustomRenderedAdLoadedListener(new OnCustomRenderedAdLoadedListener() {
            @Override
            public void onCustomRenderedAdLoaded(CustomRenderedAd ad) {
                showAd(webView, ad);
            }
        });
        mAdLoader.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                webView.setVisibility(View.GONE);
            }
        });

        // Each "BannerDfpTarget" entry becomes a string extra of the AdMob network bundle.
        // adServer is known to be non-null here because the unit id check already returned
        // otherwise.
        Bundle bundle = new Bundle();
        @SuppressWarnings("unchecked")
        Map<String, String> target = (Map<String, String>) adServer.get(AD_SERVER_BANNER_DFP_TARGET);
        if (target != null) {
            for (Map.Entry<String, String> entry : target.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        mAdLoader.loadAd(new PublisherAdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, bundle)
                .build());
    }

    private void showAd(WebView webView, final CustomRenderedAd ad) {
        // The client is installed before the content loads so that every link in the ad goes
        // through the override.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The click is recorded before the target opens, whichever way it opens.
                ad.recordClick();
                if (AppConfig.getInstance().isBannerEnSafari()) {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    mActivity.startActivity(new Intent(mActivity, WebActivity.class).putExtra(WebActivity.URI_WEB, url));
                }
                // Returning true keeps the banner WebView on the ad instead of navigating to the
                // link.
                return true;
            }
        });
        // The ad's base URL lets relative links and resources inside the HTML resolve.
        webView.loadDataWithBaseURL(ad.getBaseUrl(), ad.getContent(), "text/html", "UTF-8", null);
        webView.setVisibility(View.VISIBLE);
        // The impression is counted only after the content is loaded and the view is made visible.
        ad.recordImpression();
        ad.onAdRendered(webView);
    }
}
