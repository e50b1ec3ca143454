/*
 * Shows an HTML widget in a WebView and loads the JavaScript URL given at construction after every
 * finished page. When VideoEnabledWebView reports a video URL, onVideoFound tears the WebView down
 * and puts an autoplaying native Video page item in its place. A confirmed tap, or autoplay after
 * 50 ms, loads the page and shows the WebView. Stopping is done by delayed runnables that pause
 * the WebView through reflection and load a blank asset page. onRestart destroys and rebuilds the
 * WebView, and onVideoFound sets mWeb to null, so several methods check it for null.
 */
package com.galdaro.visor.views.pageitems.htmwidget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.utils.IOUtils;
import com.galdaro.visor.utils.NetworkUtils;
import com.galdaro.visor.views.PageItemFactory;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.VideoEnabledWebChromeClient;
import com.galdaro.visor.views.VideoEnabledWebView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.xml.objects.Htmwidget;
import com.galdaro.visor.xml.objects.PageItem;
import com.galdaro.visor.xml.objects.Video;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class HtmWidgetViewJSTrick extends HtmWidgetView implements VideoEnabledWebView.OnVideoFoundListener {

    private WebView mWeb;
    /**
     * Passed to loadUrl after every finished page, including the blank page that stopWebView
     * loads.
     */
    private String mJavascript;
    private VideoEnabledWebChromeClient mWebChromeClient;
    private boolean mFullScreen;
    public boolean mIsDestroyed;

    public HtmWidgetViewJSTrick(Context context, Htmwidget pageitem, ViewPagerPage.ParentInfo info, String javascript) {
        super(context, pageitem, info);
        mJavascript = javascript;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initView(Context context) {
        super.initView(context);
        if (mPageItem.isTransparent()) {
            setBackgroundColor(Color.TRANSPARENT);
        }
        canSendVisitURL = false;
        createWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView() {
        VideoEnabledWebView videoEnabledWebView = new VideoEnabledWebView(getContext());
        // The listener must be set on the concrete VideoEnabledWebView, so the WebView can report
        // a video through onVideoFound.
        videoEnabledWebView.mVideoFoundListener = this;
        mWeb = videoEnabledWebView;
        mWeb.setLayoutParams(new PageItemView.LayoutParams(PageItemView.LayoutParams.MATCH_PARENT, PageItemView.LayoutParams.MATCH_PARENT));
        mWebChromeClient = new VideoEnabledWebChromeClient(HtmWidgetViewJSTrick.this, IPVDualPagerActivity.getInstance().reader.mLayoutFullVideo);
        mWebChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                mFullScreen = fullscreen;
                if (fullscreen) {
                    IPVDualPagerActivity.getInstance().reader.mLayoutFullVideo.setBackgroundColor(0xDD000000);
                    IPVDualPagerActivity.getInstance().reader.mLayoutFullVideo.setClickable(true);
                    IPVDualPagerActivity.getInstance().mCurrentWebChromeClient = mWebChromeClient;
                } else {
                    if (mIsDestroyed) {
                        // Each call posts its own runnable, so pausing and loading the blank page
                        // happen twice, after 100 ms and after 1500 ms.
                        stopWebView(100);
                        stopWebView(1500);
                    }
                    IPVDualPagerActivity.getInstance().reader.mLayoutFullVideo.setBackgroundColor(Color.TRANSPARENT);
                    IPVDualPagerActivity.getInstance().reader.mLayoutFullVideo.setClickable(false);
                    IPVDualPagerActivity.getInstance().mCurrentWebChromeClient = null;
                }
            }
        });
        mWeb.setWebChromeClient(mWebChromeClient);
        mWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                createAndSendVisitURL();
                // Injects the script only after the page has finished, so it runs against the
                // loaded document.
                mWeb.loadUrl(mJavascript);
            }
        });
        mWeb.getSettings().setJavaScriptEnabled(true);
        mWeb.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWeb.setVisibility(GONE);
        mWeb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if (mPageItem.isTransparent()) {
            mWeb.setBackgroundColor(Color.TRANSPARENT);
        }
        // Inserted as the first child, so it is drawn beneath any other children of this view.
        addView(mWeb, 0);
    }

    @Override
    public void onTapConfirmed() {
        super.onTapConfirmed();
        loadWeb();
    }

    @Override
    protected void onAutoplay() {
        // Defers the load by 50 ms through the view's handler, so it runs on the UI thread.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                loadWeb();
            }
        }, 50l);
    }

    private void loadWeb() {
        if (NetworkUtils.isConnected() || mPageItem.isLocal()) {
            // mWeb is null after onVideoFound replaced it, and then nothing is loaded.
            if (mWeb != null) {
                canSendVisitURL = true;
                String url = mPageItem.getUrl();
                if (mPageItem.isLocal()) {
                    // Uses getUrl again, so the path is the output folder of the current context
                    // plus the item's relative URL.
                    url = VisorApp.getInstance().manager.getCurrentContext().getFullPathOutputFolder() + mPageItem.getUrl();
                    if (!IOUtils.existFile(url)) {
                        return;
                    }
                    url = "file://" + url;
                }
                mWeb.setVisibility(VISIBLE);
                mWeb.loadUrl(url);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Offline autoplay items get a flat ARGB overlay drawn over the children.
        if (!NetworkUtils.isConnected() && mPageItem.getAutoplay().intValue() != 0) {
            canvas.drawARGB(ALPHA, RED, GREEN, BLUE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mIsDestroyed = true;
        if (mWeb != null) {
            // While fullscreen nothing is stopped here; the toggle callback stops the page on exit
            // because mIsDestroyed is now true.
            if (!mFullScreen) {
                stopWebView(10);
                stopWebView(1500);
            }
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onNetworkDisconnected() {
        // Checked for null because onVideoFound may have replaced the WebView.
        if (mWeb != null && mWeb.getVisibility() == VISIBLE) {
            restart();
            if (mPageItem.getAutoplay().intValue() != 0) postInvalidate();
        }
    }

    @Override
    protected void onRestart() {
        // The flag is true while the old WebView is torn down and false again once the new one
        // exists.
        mIsDestroyed = true;
        if (mWeb != null) {
            stopWebView(10);
            stopWebView(1500);
            // Removes every child, including a Video item added by onVideoFound, so createWebView
            // rebuilds the widget even after it was replaced by a video.
            removeAllViews();
            mWeb.destroy();
            mWeb = null;
        }
        createWebView();
        mIsDestroyed = false;
    }

    @Override
    protected void onNetworkReEstablished() {
        if (mPageItem.getAutoplay().intValue() != 0) loadWeb();
    }

    void stopWebView(int time) {
        if (mWeb != null) {
            final WebView web = mWeb;
            web.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The WebView is taken when the runnable is posted, so the runnable acts on
                    // that WebView even if mWeb has been replaced since.
                    try {
                        // If onPause cannot be invoked, the exception skips the blank page load as
                        // well and is only printed.
                        Class.forName("android.webkit.WebView")
                                .getMethod("onPause", (Class[]) null)
                                .invoke(web, (Object[]) null);
                        web.loadUrl("file:///android_asset/empty.html");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, time);
        }
    }

    @Override
    public void onVideoFound(String videoUrl) {
        // stopWebView reads mWeb, so it must run before mWeb is set to null; with a delay of 0 it
        // still runs later through a posted runnable.
        removeAllViews();
        stopWebView(0);
        mWeb.destroy();
        mWeb = null;

        Video video = new Video();
        // The region starts at this view's origin and covers the page item's full width and
        // height.
        video.setRegion(0, 0, mPageItem.getWidth(), mPageItem.getHeight());
        video.setUrl(videoUrl);
        video.setId(mPageItem.getId());
        video.setStartFullScreen(false);
        video.setAutoplay(1);
        video.setLocal(false);
        video.setShowControls(true);
        video.setStartafter(0);
        video.setShowIcon(false);
        List<PageItem> pageItems = new ArrayList<>(1);
        pageItems.add(video);
        // The Video becomes a child of this view under the same parent info, and
        // startAutoplayChilds starts it, since its autoplay is 1 and start-after is 0.
        PageItemFactory.addPageItems(this, pageItems, mInfoAboutMe, null);
        startAutoplayChilds();
    }
}
