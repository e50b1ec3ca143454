package com.galdaro.visor.web;

import android.webkit.JavascriptInterface;

import es.galdaro.webwrapper.webbridge.BaseJavaScriptInterface;
import es.galdaro.webwrapper.webbridge.BaseWebViewProvider;

/**
 * Exposed to the login page's JavaScript; every call is forwarded unchanged to the provider passed
 * to the constructor.
 */
public class LoginJSInterface extends BaseJavaScriptInterface {

    @JavascriptInterface
    public void onLoadFinished(){
        this.loginWebProvider.onLoadFinished();
    }

    @JavascriptInterface
    public void jsHandler(String handle, String message){
        this.loginWebProvider.jsHandler(handle, message);
    }

    LoginWebProvider loginWebProvider;

    public LoginJSInterface(LoginWebProvider loginWebProvider) {
        this.loginWebProvider = loginWebProvider;
    }

    public interface LoginWebProvider extends BaseWebViewProvider {
        void onLoadFinished();
        void jsHandler(String handle, String message);
    }

}
