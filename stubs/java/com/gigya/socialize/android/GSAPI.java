// Stand-in for the old Gigya Android SDK (not served): holds the session and listeners; talks to no server.
package com.gigya.socialize.android;

import android.content.Context;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.event.GSAccountsEventListener;
import com.gigya.socialize.android.event.GSSocializeEventListener;

/** No session until a login completed through a GSPluginFragment; logout clears it. */
public class GSAPI {

	/** There is one login UI here (the plugin fragment), whatever the behaviour asked for. */
	public enum LoginBehavior { WEBVIEW_DIALOG }

	private static final GSAPI INSTANCE = new GSAPI();

	private String apiKey;
	private GSSession session;
	private GSSocializeEventListener socializeEventListener;
	private GSAccountsEventListener accountsEventListener;

	public static GSAPI getInstance() {
		return INSTANCE;
	}

	public synchronized String getAPIKey() {
		return apiKey;
	}

	public synchronized void initialize(Context context, String apiKey, String apiDomain) {
		this.apiKey = apiKey;
	}

	public void setLoginBehavior(LoginBehavior loginBehavior) {
	}

	public synchronized GSSession getSession() {
		return session;
	}

	public synchronized void setSession(GSSession session) {
		this.session = session;
	}

	public synchronized GSSocializeEventListener getSocializeEventListener() {
		return socializeEventListener;
	}

	public synchronized void setSocializeEventListener(GSSocializeEventListener listener) {
		socializeEventListener = listener;
	}

	public synchronized GSAccountsEventListener getAccountsEventListener() {
		return accountsEventListener;
	}

	public synchronized void setAccountsEventListener(GSAccountsEventListener listener) {
		accountsEventListener = listener;
	}

	/** This stand-in asks for no Android permissions, so it handles no result. */
	public boolean handleAndroidPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		return false;
	}

	void login(GSSession newSession, GSObject account) {
		setSession(newSession);
		if (getSocializeEventListener() != null) {
			getSocializeEventListener().onLogin("site", account, null);
		}
		if (getAccountsEventListener() != null) {
			getAccountsEventListener().onLogin(account, null);
		}
	}

	/** Clears the session; the logout events fire only when there was one. */
	public void logout() {
		GSSession old;
		synchronized (this) {
			old = session;
			session = null;
		}
		if (old == null) {
			return;
		}
		if (getSocializeEventListener() != null) {
			getSocializeEventListener().onLogout(null);
		}
		if (getAccountsEventListener() != null) {
			getAccountsEventListener().onLogout(null);
		}
	}
}
