/*
 * Shows an HTML widget page item in a WebView that stays hidden until a confirmed tap or autoplay
 * calls loadWeb. loadWeb either loads inline YouTube HTML or loads a remote or local URL, and then
 * shows the WebView. The chrome client can take video fullscreen into the pager activity's shared
 * full-video layout, and its callback sets that layout up on entry and restores it on exit.
 * Detach, restart and network callbacks share mIsDestroyed, mWasRestarted and mFullScreen, so a
 * WebView that goes away while fullscreen is only stopped once fullscreen ends.
 */
package com.galdaro.visor.views.pageitems.htmwidget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.mas.VisorMASHelper;
import com.galdaro.visor.metric.xml.PubCtx;
import com.galdaro.visor.utils.IOUtils;
import com.galdaro.visor.utils.NetworkUtils;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.VideoEnabledWebChromeClient;
import com.galdaro.visor.views.VideoEnabledWebView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.xml.objects.Htmwidget;

@SuppressLint("ViewConstructor")
public class HtmWidgetView16 extends HtmWidgetView {

    private static final String CONTENT_DESCRIPTION = HtmWidgetView16.class.getSimpleName();

    private WebView mWeb;
    /**
     * Set by onDetachedFromWindow and onRestart and never cleared here; the fullscreen-exit
     * callback reads it to stop a page whose view went away during fullscreen.
     */
    public boolean mIsDestroyed;
    /**
     * Set only by stopWebView and cleared only for autoplay items when the network returns; while
     * it is set, loadWeb shows the WebView without loading anything.
     */
    private boolean mWasRestarted;
    private VideoEnabledWebChromeClient mWebChromeClient;
    /**
     * Mirrors the chrome client's fullscreen state so that detaching skips destroy while a video
     * is fullscreen.
     */
    private boolean mFullScreen;

    public HtmWidgetView16(Context context, Htmwidget pageitem, ViewPagerPage.ParentInfo info) {
        super(context, pageitem, info);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initView(Context context) {
        super.initView(context);
        if (mPageItem.isTransparent()) {
            setBackgroundColor(Color.TRANSPARENT);
        }
        // Starts false and becomes true only in loadWeb's non-YouTube branch, so inline YouTube
        // HTML leaves it false.
        canSendVisitURL = false;
        createWebView();
    }

    private void createWebView() {
        mWeb = new VideoEnabledWebView(getContext());
        mWeb.setLayoutParams(new PageItemView.LayoutParams(PageItemView.LayoutParams.MATCH_PARENT, PageItemView.LayoutParams.MATCH_PARENT));
        // The full-video layout is reached through the activity singleton, so the activity must
        // exist before this view is created.
        mWebChromeClient = new VideoEnabledWebChromeClient(HtmWidgetView16.this, IPVDualPagerActivity.getInstance().reader.mLayoutFullVideo);
        mWebChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                mFullScreen = fullscreen;
                if (fullscreen) {
                    IPVDualPagerActivity.getInstance().reader.mLayoutFullVideo.setBackgroundColor(0xDD000000);
                    IPVDualPagerActivity.getInstance().mCurrentWebChromeClient = mWebChromeClient;
                    IPVDualPagerActivity.getInstance().reader.mLayoutFullVideo.setClickable(true);
                } else {
                    // Detaching during fullscreen skipped destroy, so the page is stopped here
                    // instead.
                    if (mIsDestroyed) {
                        stopWebView();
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
            }
        });
        mWeb.getSettings().setJavaScriptEnabled(true);
        mWeb.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Hidden until loadWeb succeeds; onNetworkDisconnected uses this visibility to tell
        // whether content was loaded.
        mWeb.setVisibility(GONE);
        // Reports the widget on the first touch only, because the listener removes itself;
        // returning false lets the WebView still handle the touch.
        mWeb.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                PubCtx pubCtx = VisorApp.getContext().getPubCtx();
                VisorMASHelper.sendHtmlWidget(pubCtx, mPageItem);
                mWeb.setOnTouchListener(null);
                return false;
            }
        });

        if (mPageItem.isTransparent()) {
            mWeb.setBackgroundColor(Color.TRANSPARENT);
        }
        addView(mWeb);
    }

    @Override
    public void onTapConfirmed() {
        super.onTapConfirmed();
        loadWeb();
    }

    @Override
    protected void onAutoplay() {
        loadWeb();
    }

    @SuppressLint("NewApi")
    private void loadWeb() {
        // With no network and remote content, nothing loads and the WebView stays hidden.
        if (NetworkUtils.isConnected() || mPageItem.isLocal()) {
            String url = mPageItem.getUrl();
            if (mPageItem.isYouTubeVideo(url)) {
                String idVideo = mPageItem.extractVideoId(url);
                String html = mPageItem.getYouTubeHtml(getContext(), idVideo);
                // Once stopWebView has run, this flag stays set until the network is re-established,
                // so later taps only make the view visible again. They do not load anything.
                if (!mWasRestarted) {
                    mWeb.loadData(html, "text/html", "UTF-8");
                }
            } else {
                canSendVisitURL = true;
                if (mPageItem.isLocal()) {
                    url = VisorApp.getInstance().manager.getCurrentContext().getFullPathOutputFolder() + url;
                    if (!IOUtils.existFile(url)) {
                        return;
                    }
                    url = "file://" + url;
                }
                if (!mWasRestarted) {
                    mWeb.loadUrl(url);
                }
            }
            mWeb.setVisibility(VISIBLE);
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
            // While fullscreen, destroy is skipped; the toggle callback stops the page when
            // fullscreen ends.
            if (!mFullScreen) mWeb.destroy();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onNetworkDisconnected() {
        // Only a visible, already loaded WebView is restarted; autoplay items are redrawn so
        // dispatchDraw paints the offline overlay.
        if (mWeb.getVisibility() == VISIBLE) {
            restart();
            if (mPageItem.getAutoplay().intValue() != 0) postInvalidate();
        }
    }

    @Override
    protected void onRestart() {
        mIsDestroyed = true;
        if (mWeb != null) {
            stopWebView();
        }
    }

    @Override
    protected void onNetworkReEstablished() {
        // Clearing the flag first lets loadWeb load again; non-autoplay items wait for the next
        // tap, which still finds the flag set.
        if (mPageItem.getAutoplay().intValue() != 0) {
            mWasRestarted = false;
            loadWeb();
        }
    }

    @SuppressLint("NewApi")
    void stopWebView() {
        if (mWeb != null) {
            // reload keeps the same WebView usable, while the flag stops loadWeb from loading new
            // content.
            mWasRestarted = true;
            mWeb.reload();
        }
    }

    @Override
    public boolean isAbleToScrollVertically(float fromX, float fromY, float yScrolled, int direction) {
        // True only if the start point lies inside the WebView's bounds and the content can scroll
        // in the sign of yScrolled. For example, -5 asks canScrollVertically(-5), meaning upward,
        // and 0 always gives false.
        return fromX >= mWeb.getLeft()
                && fromX < mWeb.getRight()
                && fromY >= mWeb.getTop()
                && fromY < mWeb.getBottom()
                && ((yScrolled < 0 && mWeb.canScrollVertically((int) yScrolled)) || (yScrolled > 0 && mWeb.canScrollVertically((int) yScrolled)));
    }

    @Override
    public boolean isAbleToScrollHorizontally(float fromX, float fromY, float xScrolled, int direction) {
        // Same test on the horizontal axis: a negative xScrolled asks whether the content can
        // scroll left, a positive one right, and 0 gives false.
        return fromX >= mWeb.getLeft()
                && fromX < mWeb.getRight()
                && fromY >= mWeb.getTop()
                && fromY < mWeb.getBottom()
                && ((xScrolled < 0 && mWeb.canScrollHorizontally((int) xScrolled)) || (xScrolled > 0 && mWeb.canScrollHorizontally((int) xScrolled)));
    }
}
