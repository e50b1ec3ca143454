package com.galdaro.visor.views;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Plays HTML5 video full screen: the video view the WebView hands over is put into the given
 * full-screen layout while the view that holds the WebView is hidden, and the other way back when
 * the video leaves full screen (or back is pressed).
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View mActivityNonVideoView;
    private final ViewGroup mActivityVideoView;
    private View mVideoView;
    private CustomViewCallback mVideoViewCallback;
    private boolean mIsVideoFullscreen;
    private ToggledFullscreenCallback mToggledFullscreenCallback;

    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView) {
        mActivityNonVideoView = activityNonVideoView;
        mActivityVideoView = activityVideoView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        mToggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        mIsVideoFullscreen = true;
        mVideoView = view;
        mVideoViewCallback = callback;
        mActivityNonVideoView.setVisibility(View.INVISIBLE);
        mActivityVideoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (mToggledFullscreenCallback != null) {
            mToggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (!mIsVideoFullscreen) {
            return;
        }
        mIsVideoFullscreen = false;
        mActivityVideoView.removeView(mVideoView);
        mActivityNonVideoView.setVisibility(View.VISIBLE);
        mVideoViewCallback.onCustomViewHidden();
        mVideoView = null;
        mVideoViewCallback = null;
        if (mToggledFullscreenCallback != null) {
            mToggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    /**
     * Leaves full screen if a video is in it.
     *
     * @return true if back was used for that
     */
    public boolean onBackPressed() {
        if (mIsVideoFullscreen) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
