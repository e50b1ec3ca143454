/*
 * Singleton Observable that keeps the current Login and performs login and logout against the
 * configured entitlements service, with an optional ISAPI registration request first. login and
 * logout start a thread that runs loginSync or logoutSync, and each result is broadcast to
 * observers as one of the integer status codes below. While work runs, loginInProcess is true;
 * each finally block clears it and calls notifyAll on mLock, which releases threads blocked in
 * waitIfLoginInProgress. An observer passed to a call is added for that call and removed once its
 * result is sent. getInstance starts an automatic login whenever no login exists and none is
 * running.
 */
package com.galdaro.visor.loginmanager;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.gigya.socialize.android.GSAPI;
import com.gigya.socialize.android.GSSession;
import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.loopj.android.http.PersistentCookieStore;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.loginmanager.profiledata.ProfileData;
import com.galdaro.visor.resourcesmanager.HTTPResourceLoader;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.SecurePreferences;
import com.galdaro.visor.utils.SharedPreferencesWrapper;
import com.galdaro.visor.utils.ThreadUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.cookie.Cookie;

/**
 * Gestion genérica de login enfocado para gestionar el servicio de entitlements
 */
public class LoginManager extends Observable {

	/**
	 * Status codes sent as the notification data; positive values mean success, negative values
	 * mean no session or a failure.
	 */
	public static final int NOT_LOGGED_BEFORE = -1;
	public static final int LOGIN_SUCCESS = 1;
	public static final int LOGOUT_SUCCESS = 2;
	public static final int LOGIN_ERROR = -2;
	public static final int HTTP_ERROR = -3;
	public static final int PARSER_ERROR = -4;
	private final static String LOG_TAG = "LoginManager";

	/**
	 * Volatile so the double-checked creation in getInstance publishes a fully built instance.
	 */
	private static volatile LoginManager mInstance;

	private String entitlementsService = null;
	private boolean entitlementsEnabled = false;

	private String logoutUrl = null;

	private String registerIphoneService = null;
	private boolean registerIphoneEnabled = false;

	/**
	 * Set to null while loginSync runs, so isLogged reports false until the response is processed;
	 * after a failure it becomes a dummy login.
	 */
	private Login currentLogin;

	/**
	 * Set true before a login or logout thread starts and cleared in the finally blocks, so
	 * waiters and getInstance see a run in progress.
	 */
	private boolean loginInProcess;
	private final Object mLock = new Object();

	/**
	 * Al ser la class un singleton se inicializa el servicio de Entitlements a traves de la configuracion inicial../ Mirar si es la forma mas adecuada o mas bien se crea un objeto benitlement al inicializar el manager
	 */
	private LoginManager() {
		entitlementsService = AppConfig.getInstance().getURLService("entitlementsService");
		// A blank or whitespace-only URL counts as missing; logoutUrl is read only when
		// entitlements are enabled.
		if (entitlementsService == null || entitlementsService.trim().equals("")) {
			LogUtils.info(LOG_TAG, "entitlementsService es null o vacia", null);
			entitlementsService = null;
		} else {
			entitlementsEnabled = true;
			logoutUrl = AppConfig.getInstance().getURLService("logoutURL");
		}

		registerIphoneService = AppConfig.getInstance().getURLService("registrar_iphone");
		if (registerIphoneService == null || registerIphoneService.trim().equals("")) {
			LogUtils.info(LOG_TAG, "registrar_iphone es null o vacia", null);
			registerIphoneService = null;
		} else {
			registerIphoneEnabled = true;
		}

	}

	public static LoginManager getInstance() {
		// Double-checked locking: only the first caller that finds no instance inside the class
		// lock creates it.
		if (mInstance == null) {
			synchronized (LoginManager.class) {
				if (mInstance == null) {
					mInstance = new LoginManager();
				}
			}
		}

		// Así se asegura el login de sesiones anteriores
		// XXX habría que ver donde hacerlo pero de momento es la mejor forma que se me ocurre
		// Para que al cerrar el login dialog podamos continuar con el flujo si no ha sido logueado correctamente
		if (mInstance.currentLogin == null && mInstance.loginInProcess == false) {
			mInstance.start();
		}

		return mInstance;
	}

	/**
	 * Iniciamos el singleton de login con motivo de intentar un autologin
	 */
	public void start() {

		// A fresh Login replaces any previous one, so getInstance will not call start again while
		// this object exists.
		currentLogin = new Login();

		// With no ISAPI URL and no stored profile there is nothing to try, so NOT_LOGGED_BEFORE is
		// sent at once on the calling thread.
		if (!isISAPIEnabled() && !currentLogin.hasProfileData()) {
			notifyObservers(LoginManager.NOT_LOGGED_BEFORE);
		} else {
			login(currentLogin.getProfileData(), null);
		}
	}

	public void login(final ProfileData profile, final Observer obs) {

		// With neither service configured, HTTP_ERROR goes to the already registered observers on
		// the calling thread and no thread is started.
		if (!isISAPIEnabled() && !isSubscriptionEnabled()) {
			LogUtils.wtf(LOG_TAG, "No se ha definido un valor para entitlementsService y registerIphone");
			notifyObservers(LoginManager.HTTP_ERROR, obs);
		} else {
			// Set before the thread starts so that isLoginInProcess and waiters see the login at
			// once.
			loginInProcess = true;
			new Thread(new Runnable() {
				public void run() {
					loginSync(profile, obs);
				}
			}).start();
		}
	}

	public void waitIfLoginInProgress() {
		// The flag is checked and the wait begins under the same monitor that the finally blocks
		// notify, and the method returns immediately when no login is running.
		synchronized (mLock) {
			if (loginInProcess)
				ThreadUtils.silentWait(mLock);
		}
	}

	public void loginSync(final ProfileData profile, final Observer obs) {

		Dict root = null;
		// Also set here because loginSync may be called directly, not only through login.
		loginInProcess = true;
		if (obs != null) {
			addObserver(obs);
		}

		HTTPResourceLoader httpClient = new HTTPResourceLoader();
		// The previous login is kept so that an expired social session can still be logged out
		// with its profile.
		final Login previousLogin = currentLogin;
		currentLogin = null;

		try {

			if (isISAPIEnabled()) {
				String isapiURL = ISAPI.addParameters(VisorApp.getInstance(), registerIphoneService);
				// When ISAPI.addParameters gives null, no ISAPI request is made.
				if (isapiURL != null) {
					httpClient.getStringBufferFromURL(isapiURL, "utf-8", null, false).toString();// XXX, no gestionamos respuesta ya que se asume que el cliente ha introducido la url correctamente en su cms
					SystemClock.sleep(1000); // Le damos tiempo para que nos pueda cujar las cookies...
				}
			}

		} catch (Throwable t) {
			// An ISAPI failure is only logged; the entitlements login still runs.
			LogUtils.wtf(LOG_TAG, "Ha fallado registro ISAPI " + t);
		}

		try {

			if (isSubscriptionEnabled()) {

				// Without a profile or its parameters no request is made and root stays null, so
				// the Login built afterwards receives no response data.
				if (profile != null && !profile.isParamsNull()) {

					profile.setlogoutData(null);

					String response;

					// Login por POST
					if (AppConfig.getEntitlementsPost()) {

						HashMap<String, String> postParams = profile.getParamsForPost();

						// Tratamos la cookie de gigya para ver si sigue válida!!
						// Nos la cargamos del shared preferences y si no despedimos al usuario
						if (AppConfig.getInstance().hasGigyaData()) {
							
							SecurePreferences gigyaPrefs = new SecurePreferences(VisorApp.getInstance(), "gigya", "PLACEHOLDER_SECURE_PREFS_KEY", true);
							String gigyaToken = gigyaPrefs.getString("key_gigya_token");
							String gigyaSecret = gigyaPrefs.getString("key_gigya_secret");
							
							// The stored session is restored only when both token and secret are
							// present; otherwise whatever session GSAPI already holds is checked.
							if (gigyaToken != null && gigyaSecret != null) {
								GSAPI.getInstance().setSession(new GSSession(gigyaToken, gigyaSecret));
							}
							
							GSSession session = GSAPI.getInstance().getSession();
							boolean hasValidGigyaSession = (session != null && session.isValid());
							
							// With no valid session, the previous login is restored so logoutSync
							// can send its profile, and the social session is ended. If there was
							// no previous login, currentLogin stays null.
							if (!hasValidGigyaSession) {
								
								if (previousLogin != null) {
									currentLogin = previousLogin;
									logoutSync(obs);
								}
								
								GSAPI.getInstance().logout();
								deleteObserver(obs);
								// Goes through the finally block, so waiters are woken. obs is
								// removed and gets at most the logout status.
								return;
							}
							
							// UID takes the usr value from a fresh parameter map, so the POST
							// sends the user id under both keys.
							postParams.put("UID", profile.getParamsForPost().get("usr"));

						}

						response = httpClient.getStringBufferFromURL(entitlementsService, "utf-8", postParams, false).toString();

					} else {

						String loginUrlString = entitlementsService;
						String loginParams = profile.getParamsForUrl();

						// The parameters are joined with & when the URL already has a query,
						// otherwise with ?; for example svc plus a=1 gives svc?a=1, and svc?v=2
						// plus a=1 gives svc?v=2&a=1.
						if (loginParams != null && loginParams.length() > 0) {
							if (loginUrlString.contains("?"))
								loginUrlString += "&";
							else
								loginUrlString += "?";

							loginUrlString += loginParams;
						}

						response = httpClient.getStringBufferFromURL(loginUrlString, "utf-8", null, false).toString();

					}

					PListXMLParser parser = new PListXMLParser();
					PListXMLHandler handler = new PListXMLHandler();

					parser.setHandler(handler);
					parser.parse(response);
					PListXMLHandler th = (PListXMLHandler) parser.getHandler();
					// The plist root is cast to Dict; any other root type fails the cast and is
					// reported as HTTP_ERROR.
					root = (Dict) th.getPlist().getRootElement();
				}
			}

		} catch (IllegalStateException e) {
			// An IllegalStateException from any step is reported as PARSER_ERROR. Every other
			// failure falls to the next catch as HTTP_ERROR. Both paths install a dummy login and
			// return without building a Login from the response.
			LogUtils.wtf(LOG_TAG, e);
			notifyObservers(LoginManager.PARSER_ERROR, obs);
			currentLogin = Login.initDummyLogin();
			return;
		} catch (Throwable t) {
			LogUtils.wtf(LOG_TAG, t);
			notifyObservers(LoginManager.HTTP_ERROR, obs);
			currentLogin = Login.initDummyLogin();
			return;
		} finally {
			// Runs on every path, including the early returns, so waiting threads are always
			// released.
			loginInProcess = false;
			synchronized (mLock) {
				mLock.notifyAll();
			}
		}

		// When root is null because no request was made, the new Login decides on its own whether
		// it counts as logged.
		currentLogin = new Login(root, profile);

		if (currentLogin.isLogged()) {
			notifyObservers(LoginManager.LOGIN_SUCCESS, obs);
		} else {
			notifyObservers(LoginManager.LOGIN_ERROR, obs);
		}
	}

	@Override
	public void notifyObservers(Object data) {
		// Observable only delivers when its changed flag is set, and super.notifyObservers clears
		// the flag again, so every call sends its data.
		setChanged();
		super.notifyObservers(data);
	}

	public void notifyObservers(Object data, Observer obs) {
		// The per-call observer gets this result and is then removed, so it sees only one outcome.
		notifyObservers(data);
		deleteObserver(obs);
	}

	public boolean isLogged() {
		return currentLogin != null ? currentLogin.isLogged() : false;
	}

	public boolean isLoginInProcess() {
		return loginInProcess;
	}

	public boolean isSubscriptionEnabled() {
		return entitlementsEnabled;
	}

	public boolean isISAPIEnabled() {
		return registerIphoneEnabled;
	}

	public void logout(final Observer obs) {
		// Set before the thread starts, as in login.
		loginInProcess = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				logoutSync(obs);
			}
		}).start();
	}

	/**
	 * Cookies whose names start with this prefix survive logout.
	 */
	private String ISAPI_PREFIX_COOKIE = "ISAPIEPUSR";

	public void logoutSync(final Observer obs) {
		loginInProcess = true;

		// Without a current login there is no profile to send.
		final ProfileData profile = currentLogin != null ? currentLogin.getProfileData() : null;

		if (obs != null) {
			addObserver(obs);
		}

		HTTPResourceLoader httpClient = new HTTPResourceLoader();
		try {

			// The server request is sent only when entitlements are enabled, the profile has
			// parameters and a logoutUrl is configured; its response is ignored.
			if (isSubscriptionEnabled()) {

				if (profile != null && !profile.isParamsNull()) {

					if (logoutUrl != null) {
						if (AppConfig.getEntitlementsPost()) {

							HashMap<String, String> postParams = profile.getParamsForPost();

							httpClient.getStringBufferFromURL(logoutUrl, "utf-8", postParams, false).toString();

						} else {

							String logOutUrlString = logoutUrl;
							String loginParams = profile.getParamsForUrl();

							if (loginParams != null && loginParams.length() > 0) {
								if (logOutUrlString.contains("?"))
									logOutUrlString += "&";
								else
									logOutUrlString += "?";

								logOutUrlString += loginParams;
							}

							httpClient.getStringBufferFromURL(logOutUrlString, "utf-8", null, false).toString();
						}
					}
				}
			}

		} catch (IllegalStateException e) {
			// On any failure a dummy login is installed and the method returns before the local
			// cleanup, so cookies and the addons map are left as they were.
			LogUtils.wtf(LOG_TAG, e);
			notifyObservers(LoginManager.PARSER_ERROR, obs);
			currentLogin = Login.initDummyLogin();
			return;
		} catch (IOException e) {
			LogUtils.wtf(LOG_TAG, e);
			notifyObservers(LoginManager.HTTP_ERROR, obs);
			currentLogin = Login.initDummyLogin();
			return;
		} catch (Throwable t) {
			LogUtils.wtf(LOG_TAG, t);
			notifyObservers(LoginManager.HTTP_ERROR, obs);
			currentLogin = Login.initDummyLogin();
			return;
		} finally {
			loginInProcess = false;
			synchronized (mLock) {
				mLock.notifyAll();
			}
		}

		if (currentLogin != null)
			currentLogin.logout();
		VisorApp.getInstance().manager.getCurrentContext().clearAddonsMap();

		PersistentCookieStore mPersistentCookieStore = HTTPResourceLoader.getPersistentCookies(false, false);
		if (mPersistentCookieStore != null) {
			
			// Se vacía el almacén conservando solo las cookies ISAPI
			List<Cookie> listCookies = mPersistentCookieStore.getCookies();
			
			// The cookie list is read before the store is cleared; then only cookies with the
			// ISAPI prefix are added back.
			mPersistentCookieStore.clear();
			
			for (Cookie cookie : listCookies) {
				String name = cookie.getName();
				if (name != null && name.startsWith(ISAPI_PREFIX_COOKIE)) {
					mPersistentCookieStore.addCookie(cookie);
				}
			}
		}

		// createInstance must come before CookieSyncManager.getInstance, which throws when no
		// instance exists.
		CookieSyncManager.createInstance(VisorApp.getInstance());
		
		CookieManager cookieManager = CookieManager.getInstance();
		if (cookieManager != null) {
			// For session only cookies :
			cookieManager.removeSessionCookie();
			// Cookies from Webviews
			cookieManager.removeAllCookie();
			
			CookieSyncManager.getInstance().sync();
		}

		// The last login dialog time is stored as 0.
		SharedPreferencesWrapper.saveLastLoginDialogShown(0);

		notifyObservers(LoginManager.LOGOUT_SUCCESS, obs);
	}

	@SuppressLint("DefaultLocale")
	public boolean isAccessible(String id) {
		// Read as (id non-null and empty) ? true : (logged ? product check : false). An empty id
		// is always accessible; any other id requires a login and an available product, matched in
		// lower case using the default locale, so Sport is checked as sport.
		return id != null && id.length() == 0 ? true : isLogged() ? currentLogin.isProductAvailable(id.toLowerCase()) : false;
	}

	public Login getCurrentLogin() {
		return currentLogin;
	}
}
