/*
 * Builds a black RelativeLayout holding a web view and, over it, an empty full-screen frame that
 * VideoEnabledWebChromeClient gets for full-screen video. mUri must be set before the view is
 * created; it is saved with the instance state and read back on recreation. Pause and resume are
 * passed on to the web view.
 */
package com.galdaro.visor.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.views.VideoEnabledWebChromeClient;
import com.galdaro.visor.views.VideoEnabledWebView;

/**
 * Web page with HTML5 video opened from an HTML widget: a 16:9 web view centred on black, whose
 * video can go full screen; back leaves full screen first.
 */
public class WebVideoFragment extends Fragment {

	private static final String EXTRA_URI = "uri";

	public String mUri;
	private VideoEnabledWebView mWeb;
	private VideoEnabledWebChromeClient mChromeClient;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// After recreation the fragment is a new instance whose mUri is null, so the saved URI
		// replaces it.
		if (savedInstanceState != null) {
			mUri = savedInstanceState.getString(EXTRA_URI);
		}
		RelativeLayout layout = new RelativeLayout(getActivity());
		layout.setBackgroundColor(Color.BLACK);

		mWeb = new VideoEnabledWebView(getActivity());
		// Height is width × 9/16, capped at the screen height: 1080 wide gives 607 (607.5
		// truncated), while 1920 wide on a 1080-high screen gives 1080.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				Math.min((int) (DeviceUtils.getScreenWidth() * 9f / 16f), DeviceUtils.getScreenHeight()));
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(mWeb, lp);

		// Added after the web view so it is drawn above it and can cover the whole screen.
		FrameLayout videoLayout = new FrameLayout(getActivity());
		layout.addView(videoLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mChromeClient = new VideoEnabledWebChromeClient(mWeb, videoLayout);
		mWeb.getSettings().setMediaPlaybackRequiresUserGesture(false);
		mWeb.setWebChromeClient(mChromeClient);
		mWeb.setWebViewClient(new WebViewClient());
		mWeb.loadUrl(mUri);
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		mWeb.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mWeb.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_URI, mUri);
	}

	/** @return true when back only closed the full-screen video. */
	public boolean onBackPressed() {
		return mChromeClient.onBackPressed();
	}
}
