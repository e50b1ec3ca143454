/*
 * Tests of the login flows: the native form reached through the login tile, the login dialog the
 * mosaic opens when nobody is logged in, the custom web login driven through its JavaScript
 * interface, the Gigya plugin, and how each entitlements answer code sets the status and the
 * products. Each test starts the kiosk on port 18080, either as is or from a copy whose
 * configuration carries extra keys (reloginTime, customLogin, gigya), and stopKiosk stops it.
 * Access is judged two ways: through LoginManager.isAccessible, and through the price on the issue
 * page of "Rutas de montaña", which shows "2,50 €" while locked and is empty once a login unlocks
 * it. The private helpers wait for the dialog, flatten WebView HTML, run a synchronous login and
 * read the latest alert.
 */
package com.galdaro.jobs;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galdaro.R;
import com.galdaro.host.AppHost;
import com.galdaro.visor.activities.MultiCabeceraActivity;
import com.galdaro.visor.activities.SplashActivity;
import com.galdaro.visor.fragments.ContentMenuTilesFragment;
import com.galdaro.visor.fragments.LoggedGigyaFragment;
import com.galdaro.visor.fragments.LoginFragment;
import com.galdaro.visor.fragments.TileMenu;
import com.galdaro.visor.loginmanager.DialogLoginFragment;
import com.galdaro.visor.loginmanager.LoginManager;
import com.galdaro.visor.loginmanager.profiledata.ProfileData;
import com.galdaro.visor.loginmanager.profiledata.PromoCodeProfile;
import com.galdaro.visor.loginmanager.profiledata.UserPasswordProfile;
import com.galdaro.visor.web.LoginJSInterface;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.GSPluginFragment;
import com.gigya.socialize.android.GSSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import es.galdaro.webwrapper.webbridge.BaseWrapperBridge;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kioskserver.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in and out against the entitlements server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Every test assigns it through startKiosk; the null check in stopKiosk only matters if
	 * starting the server threw.
	 */
	private KioskServer mServer;
	private final AppHost mHost = new AppHost(false);

	@After
	public void stopKiosk() throws Exception {
		if (mServer != null) {
			mServer.stop();
		}
	}

	@Test
	public void loginTileUnlocksTheProductsIssuesLogsInAgainAfterTheBackgroundTimeAndLogsOut() throws Exception {
		// The added reloginTime key makes the app log in again after a long enough absence, which
		// the background step below relies on.
		mServer = startKiosk("<key>reloginTime</key><integer>1</integer>");
		// A deep link through the splash screen leads to the page of "Rutas de montaña", whose
		// price serves as the lock indicator for the rest of the test.
		mHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("visor://open/2/201")).setClass(AppHost.app(), SplashActivity.class));
		assertTrue(mHost.runUntil(h -> price("Rutas de montaña").equals("2,50 €"), 20000));
		FragmentActivity activity = (FragmentActivity) mHost.current();
		((ContentMenuTilesFragment) activity.getSupportFragmentManager().findFragmentByTag(ContentMenuTilesFragment.TAG)).selectItem(TileMenu.TileType.LOGIN);
		// Selecting the tile commits the fragment asynchronously, so the test waits until the
		// LoginFragment exists and has a view before filling the form.
		assertTrue(mHost.runUntil(h -> fragment(activity, LoginFragment.class) != null && fragment(activity, LoginFragment.class).getView() != null, 5000));
		View form = fragment(activity, LoginFragment.class).getView();
		((EditText) form.findViewById(R.id.login_user_edittext)).setText("ana");
		((EditText) form.findViewById(R.id.login_pass_edittext)).setText("puerto2024");
		form.findViewById(R.id.login_button_login).performClick();
		assertTrue(mHost.runUntil(h -> alert().contains("Bienvenido, ana."), 10000));
		// An empty price means the issue is no longer offered for sale, so the login's products
		// reached the page.
		assertTrue(mHost.runUntil(h -> price("Rutas de montaña").isEmpty(), 10000));
		assertTrue(LoginManager.getInstance().isAccessible("viajes"));

		// Two minutes in the background (more than reloginTime) and back: the app logs in again.
		ShadowDialog.getLatestDialog().dismiss();
		// The time is taken before the pause so the wait below can tell that the app itself wrote
		// its background timestamp during onPause.
		long paused = System.currentTimeMillis();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		// Waiting for the app's own write first matters: backdating before it could let the app's
		// later write replace the backdated value with the current time.
		assertTrue(mHost.runUntil(h -> PreferenceManager.getDefaultSharedPreferences(activity).getLong("pref_time_user_went_background", 0) >= paused, 5000));
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putLong("pref_time_user_went_background", System.currentTimeMillis() - 2 * 60 * 1000).commit();
		// On resume the stored time is two minutes old, so the app sees a long absence without the
		// test actually waiting.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		assertTrue(mHost.runUntil(h -> alert().contains("Bienvenido, ana."), 10000));
		assertTrue(mHost.runUntil(h -> LoginManager.getInstance().isLogged(), 10000));
		// The next start logs in again with the saved user, though the form sent it with promo codes on.
		LoginManager.getInstance().start();
		assertTrue(mHost.runUntil(h -> LoginManager.getInstance().isLogged(), 10000));
		// The restored profile is a UserPasswordProfile holding the saved user name, not a
		// promo-code profile.
		assertEquals("ana", ((UserPasswordProfile) LoginManager.getInstance().getCurrentLogin().getProfileData()).getUser());

		// Once logged in, the same button reads "Cerrar sesión" and clicking it logs out, which
		// relocks the issue and brings the price back.
		assertEquals("Cerrar sesión", ((Button) fragment(activity, LoginFragment.class).getView().findViewById(R.id.login_button_login)).getText().toString());
		fragment(activity, LoginFragment.class).getView().findViewById(R.id.login_button_login).performClick();
		assertTrue(mHost.runUntil(h -> price("Rutas de montaña").equals("2,50 €"), 10000));
		assertFalse(LoginManager.getInstance().isAccessible("viajes"));
	}

	@Test
	public void periodicLoginDialogShowsTheRefusalAndTakesAPromoCode() {
		mServer = startKiosk(null);
		DialogFragment dialog = periodicLoginDialog();
		// The form lives in the dialog's first child fragment, which periodicLoginDialog has
		// already waited for.
		View form = dialog.getChildFragmentManager().getFragments().get(0).getView();
		((EditText) form.findViewById(R.id.login_user_edittext)).setText("luis");
		((EditText) form.findViewById(R.id.login_pass_edittext)).setText("mal");
		form.findViewById(R.id.login_button_login).performClick();
		// The whole dialog text is matched exactly: title, message and button label, each followed
		// by a newline.
		assertTrue(mHost.runUntil(h -> alert().equals("Aviso\nUsuario o contraseña incorrectos.\nOk\n"), 10000));
		assertFalse(LoginManager.getInstance().isLogged());
		((EditText) form.findViewById(R.id.login_user_edittext)).setText("");
		((EditText) form.findViewById(R.id.login_pass_edittext)).setText("");
		((EditText) form.findViewById(R.id.text_promo_code)).setText("VIAJES24");
		form.findViewById(R.id.login_button_promocode).performClick();
		assertTrue(mHost.runUntil(h -> alert().contains("Código promocional aceptado."), 10000));
		// A promo code on its own answers OKPROMO, matching the code checked in
		// loginAnswerCodesDecideTheProductsAndTheStatus.
		assertEquals("OKPROMO", LoginManager.getInstance().getCurrentLogin().getCode());
		assertTrue(LoginManager.getInstance().isAccessible("viajes"));
		// A promo code alone is not sent again on the next start.
		LoginManager.getInstance().start();
		assertFalse(LoginManager.getInstance().getCurrentLogin().hasProfileData());
	}

	@Test
	public void customWebLoginLogsInAndOutThroughItsPage() {
		mServer = startKiosk("<key>customLogin</key><true/>");
		DialogFragment dialog = periodicLoginDialog();
		// With customLogin on, the dialog holds a WebView instead of the native form.
		WebView page = (WebView) dialog.getDialog().findViewById(R.id.webView);
		assertTrue(mHost.runUntil(h -> pageText(page).contains("Acceso de suscriptores"), 5000));
		// A WebView runs no script here: the interface is called as the page's script would.
		LoginJSInterface js = (LoginJSInterface) shadowOf(page).getJavascriptInterface(BaseWrapperBridge.JS_INTERFACE_NAME);
		// The page is first reported as loaded, and then the login is sent as a JSON string in the
		// shape the page's script would use.
		js.onLoadFinished();
		js.jsHandler("onLogin", "{\"user\":\"ana\",\"password\":\"puerto2024\"}");
		assertTrue(mHost.runUntil(h -> alert().contains("Bienvenido, ana."), 10000));
		assertTrue(LoginManager.getInstance().isAccessible("viajes"));
		// After the login the page is loaded again with the signed-in state, which flattens to the
		// user name followed by "Cerrar sesión".
		assertTrue(mHost.runUntil(h -> pageText(page).contains("ana Cerrar sesión"), 5000));
		js.jsHandler("onLogout", "");
		assertTrue(mHost.runUntil(h -> pageText(page).contains("Acceso de suscriptores"), 10000));
		assertFalse(LoginManager.getInstance().isLogged());
	}

	@Test
	public void customWebLoginTakesAPromoCode() {
		mServer = startKiosk("<key>customLogin</key><true/>");
		WebView page = (WebView) periodicLoginDialog().getDialog().findViewById(R.id.webView);
		assertTrue(mHost.runUntil(h -> pageText(page).contains("Acceso de suscriptores"), 5000));
		LoginJSInterface js = (LoginJSInterface) shadowOf(page).getJavascriptInterface(BaseWrapperBridge.JS_INTERFACE_NAME);
		js.onLoadFinished();
		// The promo-code login's own answer, as it reaches the login manager's observers.
		List<Boolean> promoLogins = new CopyOnWriteArrayList<>();
		LoginManager login = LoginManager.getInstance();
		// Each notification adds one entry, and it is true only when the current login holds a
		// PromoCodeProfile and grants "viajes". Earlier or unrelated notifications add false, so
		// contains(true) waits for that specific answer.
		login.addObserver((o, code) -> promoLogins.add(login.getCurrentLogin() != null && login.getCurrentLogin().getProfileData() instanceof PromoCodeProfile
				&& login.isAccessible("viajes")));
		js.jsHandler("onPromoCode", "VIAJES24");
		assertTrue(mHost.runUntil(h -> promoLogins.contains(true), 10000));
		assertTrue(mHost.runUntil(h -> pageText(page).contains("VIAJES24 Cerrar sesión"), 5000));
	}

	@Test
	public void gigyaLoginOfThePluginLogsInItsAccountAndItsLogoutLogsOut() {
		// Setting a Gigya API key in the configuration makes the login tile open the Gigya plugin
		// fragment instead of the native form.
		mServer = startKiosk("<key>gigya</key><dict><key>gigyaAPIKey</key><string>clave-demo</string></dict>");
		mHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("visor://open/2/201")).setClass(AppHost.app(), SplashActivity.class));
		assertTrue(mHost.runUntil(h -> price("Rutas de montaña").equals("2,50 €"), 20000));
		FragmentActivity activity = (FragmentActivity) mHost.current();
		((ContentMenuTilesFragment) activity.getSupportFragmentManager().findFragmentByTag(ContentMenuTilesFragment.TAG)).selectItem(TileMenu.TileType.LOGIN);
		assertTrue(mHost.runUntil(h -> fragment(activity, GSPluginFragment.class) != null, 5000));
		GSObject account = new GSObject();
		account.put("UID", "_guid_marta");
		account.put("profile", "{\"email\":\"marta@example.com\",\"firstName\":\"Marta\",\"lastName\":\"Ruiz\",\"nickname\":\"marta\",\"photoURL\":\"\",\"profileURL\":\"\",\"thumbnailURL\":\"\"}");
		// With no Gigya server, the test completes the login in the plugin's screen.
		((GSPluginFragment) fragment(activity, GSPluginFragment.class)).login(new GSSession("token", "secreto"), account);
		// The welcome message uses the account's UID rather than any profile name.
		assertTrue(mHost.runUntil(h -> alert().contains("Bienvenido, _guid_marta."), 10000));
		assertTrue(mHost.runUntil(h -> price("Rutas de montaña").isEmpty(), 10000));
		// After the login the tile shows LoggedGigyaFragment, and its logout button logs out and
		// relocks the issue.
		assertTrue(mHost.runUntil(h -> fragment(activity, LoggedGigyaFragment.class) != null, 5000));
		fragment(activity, LoggedGigyaFragment.class).getView().findViewById(R.id.logged_gigya_logout_button).performClick();
		assertTrue(mHost.runUntil(h -> price("Rutas de montaña").equals("2,50 €"), 10000));
		assertFalse(LoginManager.getInstance().isLogged());
	}

	/** The answer codes of the entitlements service and what each leaves for the app. */
	@Test
	public void loginAnswerCodesDecideTheProductsAndTheStatus() throws Exception {
		mServer = AppHost.startKiosk(18080);
		LoginManager login = LoginManager.getInstance();
		// Each expected string is "status code accessible" as built by answer: here status 1, code
		// OK, and access to "viajes".
		assertEquals("1 OK true", answer(login, new UserPasswordProfile("ana", "puerto2024")));
		// The product check also passes with the code in upper case, while answer checks it in
		// lower case.
		assertTrue(login.isAccessible("VIAJES"));
		assertEquals("1 OKPROMO true", answer(login, new PromoCodeProfile("", "", "VIAJES24")));
		// A promo code sent together with valid credentials answers OKALL.
		assertEquals("1 OKALL true", answer(login, new PromoCodeProfile("ana", "puerto2024", "VIAJES24")));
		// Logged in, but with no product.
		assertEquals("1 OK false", answer(login, new UserPasswordProfile("luis", "faro")));
		// Wrong credentials give status -2 and code KO, and the answer also carries the message
		// shown to the user and action 1.
		assertEquals("-2 KO false", answer(login, new UserPasswordProfile("luis", "mal")));
		assertEquals("Usuario o contraseña incorrectos.", login.getCurrentLogin().getMessage());
		assertEquals(1, login.getCurrentLogin().getmAction());
		// HttpServer allows only one context per path, so the handler is removed before a new one
		// replaces it; createContext on a path that is already taken would throw
		// IllegalArgumentException.
		mServer.getHttpServer().removeContext("/entitlements");
		mServer.getHttpServer().createContext("/entitlements", ex -> {
			// A 500 with length -1 sends no body; the login reports status -3 with an empty code,
			// hence the two spaces in the expected string.
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		assertEquals("-3  false", answer(login, new UserPasswordProfile("ana", "puerto2024")));
		mServer.getHttpServer().removeContext("/entitlements");
		mServer.getHttpServer().createContext("/entitlements", ex -> {
			// A 200 whose 9 bytes are an HTML fragment rather than an entitlements answer gives
			// status -4, again with an empty code.
			ex.sendResponseHeaders(200, 9);
			ex.getResponseBody().write("<html/>\n\n".getBytes());
			ex.close();
		});
		assertEquals("-4  false", answer(login, new UserPasswordProfile("ana", "puerto2024")));
	}

	/** "status code accessible": the status the observer gets, the answer's code and access to the viajes issues. */
	private static String answer(LoginManager login, ProfileData profile) {
		// A one-slot array, because the lambda cannot assign a local variable. The result relies
		// on loginSync having notified the observer before it returns; otherwise "null" would
		// appear in place of the status.
		final Object[] status = new Object[1];
		login.loginSync(profile, (observable, data) -> status[0] = data);
		// getCode may be empty, which yields strings such as "-3  false".
		return status[0] + " " + login.getCurrentLogin().getCode() + " " + login.isAccessible("viajes");
	}

	private KioskServer startKiosk(String options) {
		try {
			// The IOException from copying the kiosk is wrapped in an unchecked exception, so
			// tests that declare no exceptions can call this helper.
			return options == null ? AppHost.startKiosk(18080) : AppHost.startKiosk(18080, AppHost.copyOfKioskWithOptions(options));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The login dialog the mastheads mosaic shows by itself when nobody is logged in. */
	private DialogFragment periodicLoginDialog() {
		// The launch goes through the splash screen, as a normal start would, so the mosaic
		// decides by itself to show the dialog.
		mHost.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(AppHost.app(), SplashActivity.class));
		// The wait requires three things: the mosaic is current, its "loadingDialog" fragment is a
		// DialogLoginFragment, and that dialog has at least one child fragment, since the form or
		// the web page is hosted there.
		assertTrue(mHost.runUntil(h -> h.current() instanceof MultiCabeceraActivity
				&& ((FragmentActivity) h.current()).getSupportFragmentManager().findFragmentByTag("loadingDialog") instanceof DialogLoginFragment
				&& !((DialogFragment) ((FragmentActivity) h.current()).getSupportFragmentManager().findFragmentByTag("loadingDialog")).getChildFragmentManager().getFragments().isEmpty(), 20000));
		return (DialogFragment) ((FragmentActivity) mHost.current()).getSupportFragmentManager().findFragmentByTag("loadingDialog");
	}

	private static String pageText(WebView page) {
		// Each tag becomes a space and whitespace runs collapse, so "<b>user</b> <a>Cerrar
		// sesión</a>" becomes " user Cerrar sesión ". It returns "" until data has been loaded.
		return shadowOf(page).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(page).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
	}

	/**
	 * Only the activity's top-level fragments are searched, in manager order, and the first
	 * instance of the class is returned.
	 */
	private static Fragment fragment(FragmentActivity activity, Class<?> cls) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Returns "" when no page with that title is found, as well as when its price text is empty.
	 */
	private String price(String title) {
		View page = BuyTest.page(mHost, title);
		return page == null ? "" : BuyTest.text(page, R.id.single_price);
	}

	private static String alert() {
		return AppHost.dialogText(ShadowDialog.getLatestDialog());
	}
}
