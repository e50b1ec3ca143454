/*
 * Shows the kiosk as a web page. onCreateView gathers the publication list and the device and
 * login flags into a map, has WebWrapper compile "multicabecera.mustache" with it, and loads the
 * resulting HTML into a WebView based at the app's webapp folder. Page scripts call back through a
 * BaseWrapperBridge into jsHandler. jsHandler either opens a publication by id through the
 * inherited onItemClick, or opens a link in the browser or in WebActivity. When there is no
 * connection, a permanent message bar is shown, and clicking it resets the app.
 */
package com.galdaro.visor.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galdaro.R;
import com.galdaro.visor.activities.WebActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.loginmanager.LoginManager;
import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.utils.NetworkUtils;
import com.galdaro.visor.utils.StringUtils;
import com.galdaro.visor.views.MessageBar;
import com.galdaro.visor.web.MulticabeceraJSInterface;
import com.galdaro.visor.web.VisorWebClient;
import com.galdaro.visor.xml.objects.PublicationType;

import es.galdaro.webwrapper.WebWrapper;
import es.galdaro.webwrapper.compiler.CompileListener;
import es.galdaro.webwrapper.webbridge.BaseWrapperBridge;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewKioskFragment extends KioskFragment implements MulticabeceraJSInterface.MulticabeceraWebProvider {

	/**
	 * Kept in a field so the bridge between the WebView and the JS interface stays referenced
	 * while the fragment lives.
	 */
	private BaseWrapperBridge baseWrapperBridge;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.fragment_kiosk_webview, container, false);

		if (savedInstanceState != null) {
			// Restores the app-wide flow context before the publication list is read below.
			VisorApp.getInstance().manager.restoreFlowContext(savedInstanceState);
		}
		
		if (!NetworkUtils.isConnected()) {
			// Si ya se mostraba el mensaje se limpia; al pulsarlo se resetea la app
			if (VisorApp.getInstance().isShowingNoConnectionMessage()) {
				VisorApp.getInstance().clearMessage();
			}

			VisorApp.getInstance().showNoConnectionMessagePermanently(getActivity(), new MessageBar.OnMessageClickListener() {
				@Override
				public void onMessageClick(Parcelable token) {
					VisorApp.getInstance().resetApp(getActivity(), true);
				}
			});
		}
		final WebView webView = (WebView) v.findViewById(R.id.kiosk_webview);
		webView.setWebViewClient(new VisorWebClient(getActivity()));

		WebSettings localWebSettings = webView.getSettings();
		localWebSettings.setJavaScriptEnabled(true);
		localWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		localWebSettings.setSupportZoom(false);
		localWebSettings.setAllowFileAccess(true);
		localWebSettings.setAllowContentAccess(true);
		localWebSettings.setSupportMultipleWindows(true);
		localWebSettings.setDomStorageEnabled(true);
		localWebSettings.setDatabaseEnabled(true);
		localWebSettings.setAppCacheEnabled(true);
		localWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		localWebSettings.setSaveFormData(false);

		List <PublicationType> publicationTypes = VisorApp.getManager().getPublicationTypes();

		// Datos de las publicaciones para la plantilla mustache
		Map<String, Object> publicationsMap = new HashMap<>();
		// Flags are only added when true, so template sections for missing keys don't render. For
		// example, a phone with no login gets isAndroid and isSmartphone but no isLogged.
		publicationsMap.put("isAndroid", true);

		if (DeviceUtils.isTabletHigherSevenInch()) {
			publicationsMap.put("isTablet", true);
		} else {
			publicationsMap.put("isSmartphone", true);
		}

		if (LoginManager.getInstance().isLogged()) {
			publicationsMap.put("isLogged", true);
		}

		// Seconds rather than milliseconds. For example, 1,700,000,000,000 ms becomes
		// 1,700,000,000.
		publicationsMap.put("timeStamp", Calendar.getInstance().getTimeInMillis() / 1000L);

		List<Map> pubArray = new ArrayList<>();

		for (PublicationType publication : publicationTypes) {
			Map<String, Object> currentMap = new HashMap<>();
			currentMap.put("id", publication.getId());
			currentMap.put("idsys", publication.getIdsys());
			currentMap.put("name", publication.getName());
			currentMap.put("lastPubDate", publication.getLastPubDate());
			currentMap.put("urlTpu", publication.getUrltpu());
			currentMap.put("lastCoverThumbURL", publication.getLastcoverthmbURL() );
			currentMap.put("lastCoverURL", publication.getLastcoverURL());

			if (publication.isFree()) {
				currentMap.put("free",true);
			}

			if (publication.getComment() != null && publication.getComment().length() > 0) {
				currentMap.put("comment",publication.getComment());
			}

			if (publication.getCategory() != null && publication.getCategory().length() > 0) {
				// A non-empty category becomes a boolean key "isCat_" followed by the
				// transliterated name, so the template can test categories by name.
				currentMap.put("isCat_" + StringUtils.transliterate(publication.getCategory()), true);
			}

			pubArray.add(currentMap);
		}

		publicationsMap.put("publications", pubArray);

		WebWrapper.getInstance().compile("multicabecera.mustache", publicationsMap, new CompileListener() {
			@Override
			public void onCompileFinish(String compiledHTML) {
				webView.clearCache(true);
				webView.loadDataWithBaseURL("file://" + VisorApp.getInstance().getFilesDir().getAbsolutePath() + "/webapp/", compiledHTML, "text/html", "utf-8", null);
			}});

		baseWrapperBridge = new BaseWrapperBridge(webView, new MulticabeceraJSInterface(this));

		return v;

	}

	/**
	 * Runs on the UI thread. Finds the list position whose id equals idpub and passes it to
	 * onItemClick with null views. If ids repeat, the last match wins; if none match, nothing
	 * happens.
	 */
	private void openTPU(final String idpub) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				int position = -1;

				List <PublicationType> publications = VisorApp.getManager().getPublicationTypes();

				for (PublicationType publication : publications) {
					if (publication.getId().equals(idpub)) {
						position = publications.indexOf(publication);
					}
				}

				if (position >= 0) {
					onItemClick(null, null, position, 0);
				}
			}
		});
	}

	/**
	 * Left empty, since there is no list here for these hooks to act on.
	 */
	@Override
	void applyPauseOnScrollListener(){}

	@Override
	void notifyDataSetChange(){}

	@Override
	public void onLoadFinished() {

	}

	@Override
	public void jsHandler(String handler, String message) {

		// Messages are JSON, and a malformed message or a missing key is printed and ignored.
		// Handler names other than the two cases have no effect.
		switch (handler) {

			case "openTPU":
				try {
					final JSONObject props = new JSONObject(message);
					final String id = props.getString("id");
					openTPU(id);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;

			case "openWebLink":
				try {
					final JSONObject jsonObj = new JSONObject(message);
					final boolean inBrowser = jsonObj.getBoolean("inBrowser");
					final String url = jsonObj.getString("linkUrl");
					openLink(url, inBrowser);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;

		}
	}

	private void openLink(String url, boolean openInBrowser) {

		if (NetworkUtils.isConnected()) {
			Intent intent;

			// With inBrowser, the URL goes to any app that can view it. Otherwise WebActivity
			// opens it with the uri_web, fromcustombutton and autoscale extras.
			if (openInBrowser) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			} else {
				intent = new Intent(getActivity(), WebActivity.class)
						.putExtra("fromcustombutton", true)
						.putExtra("uri_web", url).putExtra("autoscale", true);
			}

			startActivity(intent);
		} else {
			showNoIntenetConnectionBox();
		}
	}

	private void showNoIntenetConnectionBox() {
		// Shows the message only if none is already showing. Its click resets the app with false,
		// and only once the connection is back.
		if (!VisorApp.getInstance().isShowingNoConnectionMessage()) {
			VisorApp.getInstance().showNoConnectionMessagePermanently(getActivity(), new MessageBar.OnMessageClickListener() {
				@Override
				public void onMessageClick (Parcelable token){
					if (NetworkUtils.isConnected()) {
						VisorApp.getInstance().resetApp(getActivity(), false);
					}
				}
			});
		}
	}

}
