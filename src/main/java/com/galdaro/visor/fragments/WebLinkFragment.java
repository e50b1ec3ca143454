/*
 * Hosts a WebView that shows one URL inside a fragment, with an optional top bar of load/stop,
 * back and forward buttons, and reports metric events according to where the fragment was opened
 * from. The From value set at construction drives most branches. FROM_HTMWIDGET hides the bar and
 * sizes the view to 16:9, FROM_WEBLINK sends a visit event each time a page finishes, and
 * FROM_ARTLINK registers a deferred artlink event on resume and sends it on pause. onCreateView
 * builds the views and calls initWebView, which copies stored HTTP cookies into the WebView.
 * onResume then loads mUri, and onPause pauses the WebView and swaps in a local asset page. The
 * URI, tablet flag, origin and artlink id go into the saved-state bundle so they survive
 * recreation.
 */
package com.galdaro.visor.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.loopj.android.http.PersistentCookieStore;
import com.galdaro.R;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.IssueCtx;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.metric.xml.eventdata.EventDataID;
import com.galdaro.visor.resourcesmanager.HTTPResourceLoader;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.UrlHelper;
import com.galdaro.visor.utils.VersionUtils;
import com.galdaro.visor.views.pageitems.WebLinkView;

import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class WebLinkFragment extends Fragment implements View.OnClickListener {
	
	public static final String LOG_TAG = "WebLinkFragment";

	/**
	 * Where the fragment was opened from. getValue returns the ordinal, so reordering the
	 * constants changes every value it reports.
	 */
	public enum From {
		FROM_WEBLINK,
		FROM_ARTLINK,
		FROM_HTMWIDGET,
		OTHER;
		
		public int getValue() { return ordinal(); }
	}
	
	private ViewGroup mLayout;
	private WebView mWeb;
	/**
	 * True from onPageFinished until the next onPageStarted. onClick uses it to choose between
	 * reloading and stopping the load.
	 */
	private boolean mCanRefresh;
	/**
	 * Stays null when opened from FROM_HTMWIDGET, because the top bar is hidden and these are
	 * never looked up. The WebViewClient callbacks check mLoadStopButton for null for that reason.
	 */
	private ImageButton mLoadStopButton, mBackward, mFordward;
	private String mUri = null;
	private boolean mIsTablet;
	private From mFrom;
	private String mArtlinkId;

	private static final String EXTRA_URI = "uri";
	private static final String EXTRA_IS_TABLET = "isTablet";
	private static final String EXTRA_FROM = "from";
	private static final String EXTRA_ARTLINK_ID = "artlink_id";

	/**
	 * The framework recreates fragments through this no-argument constructor. The fields then come
	 * only from the saved-state bundle, so mFrom is null until that bundle is read.
	 */
	public WebLinkFragment() {}

	@SuppressLint("ValidFragment")
	public WebLinkFragment(boolean isTable, String uri) {
		this.mUri = uri;
		this.mIsTablet = isTable;
		this.mFrom = From.OTHER;
	} 

	@SuppressLint("ValidFragment")
	public WebLinkFragment(boolean isTable, String uri, From from) {
		this(isTable, uri);
		this.mFrom = from;
	} 
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_weblink, null);
		mLayout = (ViewGroup) v.findViewById(R.id.fragment_weblink_container);
		
		// Recuperamos el id artlink si venimos de un artlink
		if(mFrom == From.FROM_ARTLINK) {
			// Reads the id from the hosting activity's intent extras. This runs before the
			// saved-state block, so a restored bundle overwrites it.
			mArtlinkId = this.getActivity().getIntent().getExtras().getString("id_artlink");
		}
		
		if(savedInstanceState != null) {
			mUri = savedInstanceState.getString(EXTRA_URI);
			mIsTablet = savedInstanceState.getBoolean(EXTRA_IS_TABLET);
			// valueOf throws IllegalArgumentException if the stored name is not a From constant.
			// onSaveInstanceState writes toString(), which for this enum is the constant name.
			mFrom = From.valueOf(savedInstanceState.getString(EXTRA_FROM));
			mArtlinkId = savedInstanceState.getString(EXTRA_ARTLINK_ID);
		}
		
		// Si no es tablet la vista ocupa el 90% de la altura disponible
		if (!mIsTablet) {
			// Zero height with weight 0.9 lets a LinearLayout parent hand this view 90% of its
			// leftover space.
			v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.9f));
		} 
		mWeb = (WebView) v.findViewById(R.id.weblink_webView);
		
		// Si venimos desde el HtmWidget se oculta la botonera y se ajusta el tamaño del webview
		if(mFrom == From.FROM_HTMWIDGET) {
			v.findViewById(R.id.weblink_topbar).setVisibility(View.GONE);
			// Must run after mWeb is looked up, since it edits mWeb's layout params.
			initWebViewSize();
		} else {
			mLoadStopButton = (ImageButton) v.findViewById(R.id.weblink_stop_load);
			mLoadStopButton.setOnClickListener(this);
			mBackward = (ImageButton) v.findViewById(R.id.weblink_backward);
			mBackward.setOnClickListener(this);
			mFordward = (ImageButton) v.findViewById(R.id.weblink_fordward);
			mFordward.setOnClickListener(this);
			initImages();
		}
		initWebView();
		
		return v;
	}
	
	/**
	 * Looks up the deferred event stored under "weblink_visiturl", stamps its end time and sends
	 * it. Does nothing if no such event is registered.
	 */
	private void sendVisitUrl(){
		MetricEvent visitUrl = MetricManager.getInstance().getLazyEvent("weblink_visiturl");
		if(visitUrl != null){
			visitUrl.getTimeCtx().setEnd(new Date());
			visitUrl.send();
		}
	}

	/**
	 * Same pattern for the deferred event stored under the ARTLINK literal, which
	 * createArtLinkEvent registers in onResume.
	 */
	private void sendArtlink() {
		MetricEvent visitUrl = MetricManager.getInstance().getLazyEvent(MetricEvent.EventType.ARTLINK.getLiteral());
		if(visitUrl != null){
			visitUrl.getTimeCtx().setEnd(new Date());
			visitUrl.send();
		}
	}

	// Se crea un evento artlink diferido con el id del artlink
	private void createArtLinkEvent(){
		MetricEvent artlink = MetricManager.getInstance().newEvent(MetricEvent.EventType.ARTLINK);
		artlink.setPubCtx(VisorApp.getInstance().manager.getCurrentContext().getPubCtx());
		try{
			// The issue context is cloned so the event holds its own copy. If cloning is refused,
			// the error is logged and this event is not registered.
			IssueCtx issuectx = (IssueCtx)VisorApp.getInstance().manager.getCurrentContext().getIssueCtx().clone();
			artlink.setEventData(new EventDataID(mArtlinkId));
			artlink.setIssueCtx(issuectx);
			MetricManager.getInstance().addLazyEvent(MetricEvent.EventType.ARTLINK.getLiteral(),artlink);
		} catch(CloneNotSupportedException e){
			LogUtils.wtf("Htmwidget",e);
		}
	}

	private void initWebViewSize(){
		// Visionado con ratio 16:9
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mWeb.getLayoutParams();
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Height is width × 9/16, capped at screen height. For example, a width of 1280 and height
		// of 800 gives 720, which is kept; a width of 2000 and height of 1000 gives 1125, which is
		// capped to 1000.
		lp.height = (int) (DeviceUtils.getScreenWidth() * 9f / 16f);
		lp.height = Math.min(lp.height, DeviceUtils.getScreenHeight());
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		mWeb.getSettings().setBuiltInZoomControls(true);
		mWeb.getSettings().setJavaScriptEnabled(true);
		
		// Appends the app's formatted agent to the WebView's default one, separated by a space, so
		// requests carry both.
		mWeb.getSettings().setUserAgentString(mWeb.getSettings().getUserAgentString() + " " + AppConfig.getInstance().getUserAgentFormatted());
		
		// The "autoscale" argument makes pages lay out at their viewport width and open zoomed out
		// to fit.
		if(getArguments()!=null && getArguments().getBoolean("autoscale",false)) {
			mWeb.getSettings().setUseWideViewPort(true);
			mWeb.getSettings().setLoadWithOverviewMode(true);
		}
		mWeb.setWebChromeClient(new WebChromeClient());
		mWeb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (mLoadStopButton != null) {
					mLoadStopButton.setImageResource(R.drawable.stop_web);
				}
				mCanRefresh = false;
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				String finalURL = UrlHelper.decodeURL(url);
				if(finalURL!=null && MailTo.isMailTo(finalURL)){
					MailTo mt = MailTo.parse(finalURL.replace(":", "%3A").replaceFirst("%3A", ":"));
					Intent i = WebLinkView.newEmailIntent(getActivity(), mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
					WebLinkFragment.this.startActivity(i);
					view.reload();
				}else{
					view.loadUrl(url);
				}
				return true;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				if (mLoadStopButton != null) {
					mLoadStopButton.setImageResource(R.drawable.refresh_web);
				}
				mCanRefresh = true;
				// Only the web-link origin sends the visit metric, once per finished page load.
				if(mFrom == From.FROM_WEBLINK) {
					sendVisitUrl();
				}
			}
		});
		
		// The sync manager must exist before getInstance().sync() is called below. Cookies from
		// the app's persistent HTTP store are copied so the WebView sends them too.
		CookieSyncManager.createInstance(VisorApp.getInstance());
		CookieManager cookieManager = CookieManager.getInstance();
		PersistentCookieStore cookieStore = HTTPResourceLoader.getPersistentCookies(true,false);
		if(cookieStore!=null && cookieManager!=null){
			List<Cookie> cookies = cookieStore.getCookies();
			for (Cookie cookie : cookies) {
					LogUtils.info(LOG_TAG,"Cookie " + cookie.getName());

					// Each cookie is written as name=value plus its domain only. Path, expiry and
					// secure flags are not carried over.
					String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
					cookieManager.setCookie(cookie.getDomain(), cookieString);
			}
			CookieSyncManager.getInstance().sync();
		}
		LogUtils.info(LOG_TAG,"Cookies copiadas");
		// Before Gingerbread, the WebView takes focus on touch down and up. Returning false still
		// lets the WebView handle the touch itself.
		if (VersionUtils.isBeforeGingerbread()) {
			mWeb.requestFocus(View.FOCUS_DOWN);
			mWeb.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_UP:
							if (!v.hasFocus()) {
								v.requestFocus();
							}
							break;
					}
					return false;
				}
			});
		}
	}

	@Override
	public void onResume() {
		// The deferred artlink event is registered before the page loads. sendArtlink in onPause
		// ends it and sends it.
		if(mFrom == From.FROM_ARTLINK){
			createArtLinkEvent();
		}
		super.onResume();
		try {
			// WebView.onResume is called through reflection. Any failure is only printed, so the
			// page still loads.
			Class.forName("android.webkit.WebView").getMethod("onResume", (Class[])null).invoke(mWeb,(Object[])null);
		} catch(Exception e) {
			e.printStackTrace();
		}
		// mUri is reloaded on every resume, because onPause replaces the page with an empty asset.
		if (mUri!=null) {
			mWeb.loadUrl(mUri);
		}else{
			LogUtils.wtf(LOG_TAG, new Exception("No se ha recibido ninguna url o path para cargar en el webView"));
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(mFrom == From.FROM_ARTLINK) {
			sendArtlink();
		}

		// Pausing the WebView and loading the local empty asset is posted to the view's queue 1 ms
		// later instead of running inside onPause.
		mWeb.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					Class.forName("android.webkit.WebView").getMethod("onPause", (Class[])null).invoke(mWeb,(Object[])null);
					mWeb.loadUrl("file:///android_asset/empty.html");
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}, 1);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Repeats the restore from onCreateView, reading the same four keys.
		if(savedInstanceState != null) {
			mUri = savedInstanceState.getString(EXTRA_URI);
			mIsTablet = savedInstanceState.getBoolean(EXTRA_IS_TABLET);
			mFrom = From.valueOf(savedInstanceState.getString(EXTRA_FROM));
			mArtlinkId = savedInstanceState.getString(EXTRA_ARTLINK_ID);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_URI,mUri);
		outState.putBoolean(EXTRA_IS_TABLET,mIsTablet);
		// mFrom must be non-null here, because toString is called on it.
		outState.putString(EXTRA_FROM,mFrom.toString());
		outState.putString(EXTRA_ARTLINK_ID,mArtlinkId);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// HtmWidgets: reposicionamiento del webview en la nueva orientacion.
		if(mFrom == From.FROM_HTMWIDGET) {
			mLayout.removeView(mWeb);
			initWebViewSize();
			mLayout.addView(mWeb);
		}
	}

	private void initImages() {
		// Icons are resolved at issue level by file name. onPageStarted and onPageFinished later
		// switch the load/stop icon to bundled drawables.
		mLoadStopButton.setImageDrawable(ResourceResolver.getDrawableByLevel(getActivity(), "stop_web.png", ResourceResolver.Level.ISSUE));
		mBackward.setImageDrawable(ResourceResolver.getDrawableByLevel(getActivity(), "back_web.png", ResourceResolver.Level.ISSUE));
		mFordward.setImageDrawable(ResourceResolver.getDrawableByLevel(getActivity(), "forward_web.png", ResourceResolver.Level.ISSUE));
	}

	@Override
	public void onClick(View view) {
		// Buttons are matched by view id. Back and forward do nothing when there is no history in
		// that direction.
		if (view.getId() == mLoadStopButton.getId()) {
			if (mCanRefresh) {
				mWeb.reload();
			} else {
				mWeb.stopLoading();
			}
		} else if (view.getId() == mBackward.getId()) {
			if (mWeb.canGoBack()) {
				mWeb.goBack();
			}
		} else if (view.getId() == mFordward.getId()) {
			if (mWeb.canGoForward()) {
				mWeb.goForward();
			}
		}		
	}
}
