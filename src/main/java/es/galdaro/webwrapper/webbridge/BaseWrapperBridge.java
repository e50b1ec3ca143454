package es.galdaro.webwrapper.webbridge;

import android.annotation.SuppressLint;
import android.webkit.WebView;

/**
 * Publishes the JavaScript interface to the pages of the web view as the object "Android"
 * (the templates call Android.jsHandler(handle, message) and Android.onLoadFinished()).
 */
public class BaseWrapperBridge {

    public static final String JS_INTERFACE_NAME = "Android";

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public BaseWrapperBridge(WebView webView, BaseJavaScriptInterface javaScriptInterface) {
        webView.addJavascriptInterface(javaScriptInterface, JS_INTERFACE_NAME);
    }
}
