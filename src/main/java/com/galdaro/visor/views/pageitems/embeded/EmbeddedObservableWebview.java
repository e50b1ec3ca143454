/*
 * WebView that passes every scroll change, with the new and old offsets, to an optional listener.
 */
package com.galdaro.visor.views.pageitems.embeded;

import android.content.Context;
import android.webkit.WebView;

/**
 * WebView that reports its scroll changes to a listener.
 */
public class EmbeddedObservableWebview extends WebView {

    public interface OnScrollChangeListener {
        void onScrollChange(WebView webView, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    private OnScrollChangeListener mOnScrollChangeListener;

    public EmbeddedObservableWebview(Context context) {
        super(context);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        mOnScrollChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The WebView's own scroll handling runs first, then the listener hears the change.
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, scroll changes are simply not reported.
        if (mOnScrollChangeListener != null) {
            mOnScrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
        }
    }
}
