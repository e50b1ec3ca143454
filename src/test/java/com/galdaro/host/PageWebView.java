package com.galdaro.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps the page a WebView loads from a file as it is when loaded, as a real WebView reads it then
 * (the app may write the file again before the page is answered). For @Config(shadows = ...).
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {

	String mPage;

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		try {
			mPage = url.startsWith("file://") ? new String(Files.readAllBytes(new File(url.substring("file://".length())).toPath()), StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			mPage = null;
		}
	}
}
