package com.galdaro.visor.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * WebView for HTML widgets with video. A script run in the page can report the address of the
 * video it found by calling Android.onVideoFound(url); the listener gets it on the UI thread.
 */
@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
public class VideoEnabledWebView extends WebView {

    public interface OnVideoFoundListener {
        void onVideoFound(String videoUrl);
    }

    public OnVideoFoundListener mVideoFoundListener;

    public VideoEnabledWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new JavascriptBridge(), "Android");
    }

    private class JavascriptBridge {

        @JavascriptInterface
        public void onVideoFound(final String videoUrl) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mVideoFoundListener != null) {
                        mVideoFoundListener.onVideoFound(videoUrl);
                    }
                }
            });
        }
    }
}
