/*
 * Bridges calls from page JavaScript to a Java provider. Each method marked @JavascriptInterface
 * is exposed to scripts and passes its arguments unchanged to the provider given to the
 * constructor, so that provider has to exist before the page starts calling.
 */
package com.galdaro.visor.web;

import android.webkit.JavascriptInterface;

import es.galdaro.webwrapper.webbridge.BaseJavaScriptInterface;
import es.galdaro.webwrapper.webbridge.BaseWebViewProvider;

public class MulticabeceraJSInterface extends BaseJavaScriptInterface {


    @JavascriptInterface
    public void onLoadFinished(){
        // Android invokes bridged methods on a WebView background thread, so the provider must
        // switch to the UI thread itself for any view work.
        this.multicabeceraWebProvider.onLoadFinished();

    }

    @JavascriptInterface
    public void jsHandler(String handle, String message){
        this.multicabeceraWebProvider.jsHandler(handle, message);

    }

    MulticabeceraWebProvider multicabeceraWebProvider;

    public MulticabeceraJSInterface(MulticabeceraWebProvider newsDetailWebProvider) {
        this.multicabeceraWebProvider = newsDetailWebProvider;
    }

    public interface MulticabeceraWebProvider extends BaseWebViewProvider {
        void onLoadFinished();
        void jsHandler(String handle, String message);
    }

}
