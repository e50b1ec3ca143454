/*
 * Tests cover buying and unlocking issues of masthead 2: the purchase dialog, a store that does or
 * does not own products, server verification, login access and the purchase rows in the database.
 * A kiosk server starts before each test. After each test, any download an unlocked issue began is
 * stopped, the server stops, and PaidStore is cleared. PaidStore.own seeds owned products before
 * openViajes deep-links to the masthead, and the kiosk's /verify context is swapped to record or
 * fix the verification answer. The last test calls VisorBillingService.checkBillingPublication
 * directly and turns its callback into a string through access().
 */
package com.galdaro.jobs;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdaro.R;
import com.galdaro.host.AppHost;
import com.galdaro.visor.activities.CabeceraActivity;
import com.galdaro.visor.activities.SplashActivity;
import com.galdaro.visor.billing.BillingItems;
import com.galdaro.visor.billing.DBWrapper;
import com.galdaro.visor.billing.DialogBillingFragment;
import com.galdaro.visor.billing.VisorBillingService;
import com.galdaro.visor.loginmanager.LoginManager;
import com.galdaro.visor.loginmanager.profiledata.UserPasswordProfile;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload;
import com.galdaro.visor.views.ProgressWheel;
import com.galdaro.visor.xml.objects.Publication;
import com.galdaro.visor.xml.objects.PublicationType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.PaidStore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kioskserver.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Buy an issue or subscription of the paid masthead 2 ("Viajes Semanal"). */
@RunWith(RobolectricTestRunner.class)
public class BuyTest {

	private KioskServer mServer;
	private final AppHost mHost = new AppHost(false);

	@Before
	public void startKiosk() throws Exception {
		mServer = AppHost.startKiosk(18080);
	}

	@After
	public void stopKiosk() throws Exception {
		// The issues these tests unlock start downloading; they end here.
		for (String id : ProgressiveDownload.getInstance().getPublicationsDownloading()) {
			ProgressiveDownload.getInstance().stopDownload(id);
		}
		mServer.stop();
		// Cleared last, after the server stops, so products owned in one test are not owned in the
		// next.
		PaidStore.clear();
	}

	@Test
	public void aPaidIssueOpensThePurchaseDialogAndStaysLockedWhenTheStoreDoesNotCharge() {
		openViajes();
		View page = page("Islas del Atlántico");
		page.findViewById(R.id.single_cover).performClick();
		// Tapping a locked paid cover opens the purchase dialog; the poll stays false until a
		// DialogBillingFragment shows the buy text.
		assertTrue(mHost.runUntil(h -> dialogText().contains("Comprar"), 5000));
		assertTrue(dialogText().contains("Suscriptores"));
		ListView products = AppHost.find(purchaseDialog().getDialog().getWindow().getDecorView(), ListView.class);
		// The dialog lists two products. The first is picked, and with nothing owned in PaidStore
		// the store does not charge.
		assertEquals(2, products.getCount());
		products.performItemClick(products.getAdapter().getView(0, null, products), 0, 0);
		// The failure dialog names the product id, and no purchase row is written for it.
		assertTrue(mHost.runUntil(h -> AppHost.dialogText(ShadowDialog.getLatestDialog()).contains("No se ha podido completar la compra com.galdaro.kiosk.viajes.202"), 5000));
		assertTrue(DBWrapper.selectPurchased("com.galdaro.kiosk.viajes.202", null).isEmpty());
		// The issue stays locked, so a second tap brings the purchase dialog back.
		page.findViewById(R.id.single_cover).performClick();
		assertTrue(mHost.runUntil(h -> dialogText().contains("Comprar"), 5000));

		// The dialog's other way in: a subscriber logs in on its login tab, which closes it and opens the issue.
		AppHost.find(purchaseDialog().getDialog().getWindow().getDecorView(), android.widget.TabHost.class).setCurrentTab(0);
		View form = purchaseDialog().getDialog().getWindow().getDecorView();
		assertTrue(mHost.runUntil(h -> form.findViewById(R.id.login_user_edittext) != null, 5000));
		((EditText) form.findViewById(R.id.login_user_edittext)).setText("ana");
		((EditText) form.findViewById(R.id.login_pass_edittext)).setText("puerto2024");
		form.findViewById(R.id.login_button_login).performClick();
		// Success shows as the dialog being gone and the other priced issue losing its price text,
		// since the login's access covers the masthead's issues.
		assertTrue(mHost.runUntil(h -> purchaseDialog() == null && text(page("Rutas de montaña"), R.id.single_price).isEmpty(), 10000));
		page.findViewById(R.id.single_cover).performClick();
		// A spinning wheel after the tap shows the issue now downloads instead of asking to buy.
		assertTrue(mHost.runUntil(h -> ((ProgressWheel) page.findViewById(R.id.single_progress_download)).isSpinning(), 5000));
	}

	@Test
	public void aPaidPurchaseIsVerifiedAgainstTheServerAndUnlocksItsIssue() throws Exception {
		// The store already owns the single-issue product, so opening the masthead sends it to the
		// verify handler below.
		PaidStore.own("inapp", "com.galdaro.kiosk.viajes.202", "");
		final Map<String, String> sent = new HashMap<String, String>();
		mServer.getHttpServer().removeContext("/verify");
		// Replaces the kiosk's verify handler with one that decodes the form-encoded body into
		// sent. It answers "SI" only when the Signature field equals the expected fixed string,
		// and "NO" otherwise.
		mServer.getHttpServer().createContext("/verify", ex -> {
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				// Splitting with limit 2 keeps any later '=' inside the value.
				sent.put(URLDecoder.decode(pair.split("=", 2)[0], "UTF-8"), URLDecoder.decode(pair.split("=", 2)[1], "UTF-8"));
			}
			byte[] body = "firma-com.galdaro.kiosk.viajes.202".equals(sent.get("Signature")) ? "SI".getBytes() : "NO".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		openViajes();
		// Once verified, the bought issue's price text reads as bought in the store.
		assertTrue(mHost.runUntil(h -> text(page("Islas del Atlántico"), R.id.single_price).equals("Comprado en la tienda."), 10000));
		assertEquals("noc", sent.get("ptype"));
		assertEquals("com.galdaro.kiosk.viajes.202", sent.get("originalid"));
		// The row is looked up by product id and publication date, and it must be marked verified.
		assertTrue(DBWrapper.selectOnePurchased("com.galdaro.kiosk.viajes.202", "20240113").isVerified());
		// The other issue, not bought, keeps its price.
		assertEquals("2,50 €", text(page("Rutas de montaña"), R.id.single_price));
		// Tapping the bought cover starts its download and opens no purchase dialog.
		page("Islas del Atlántico").findViewById(R.id.single_cover).performClick();
		assertTrue(mHost.runUntil(h -> ((ProgressWheel) page("Islas del Atlántico").findViewById(R.id.single_progress_download)).isSpinning(), 5000));
		assertNull(purchaseDialog());
	}

	@Test
	public void aSubscriptionUnlocksTheIssuesFromItsFirstPurchaseOn() throws Exception {
		// Bought on 10 January: the issue of the 13th opens, the one of the 6th does not.
		PaidStore.own("subs", "com.galdaro.kiosk.viajes.mensual", "20240110");
		// The server accepts any verification, so only the subscription's purchase date decides
		// which issues open.
		answerVerify("SI");
		openViajes();
		assertTrue(mHost.runUntil(h -> text(page("Islas del Atlántico"), R.id.single_price).equals("Comprado en la tienda."), 10000));
		assertEquals("2,50 €", text(page("Rutas de montaña"), R.id.single_price));
		// The subscription leaves exactly one verified row under its own product id.
		List<DBWrapper.BillingPurchase> rows = DBWrapper.selectPurchased("com.galdaro.kiosk.viajes.mensual", null);
		assertEquals(1, rows.size());
		assertTrue(rows.get(0).isVerified());
	}

	/** Access to a paid issue: by a product of the login, by a verified consumable of that issue, else only from the store. */
	@Test
	public void accessToAPaidIssueFollowsLoginProductsAndPurchaseRows() throws Exception {
		// getInstance needs an activity, so a bare FragmentActivity is built and set up.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		VisorBillingService billing = VisorBillingService.getInstance(activity);
		Publication issue = issue("20240120");
		Publication next = issue("20240127");
		// Both issues are known to the billing service; the consumable row below names only one of
		// them by date.
		billing.setPublications(Arrays.asList(next, issue));
		PublicationType type = new PublicationType();
		assertEquals("false 2,50 € null", access(billing, type, issue));

		DBWrapper.BillingPurchase row = new DBWrapper.BillingPurchase();
		row.setSKU("com.galdaro.kiosk.viajes.suelto");
		row.setPubDateStr("20240120");
		row.setType(VisorBillingService.PTYPE_CONSUMIBLE);
		// An unverified consumable row does not unlock the issue; access reports INAPP_CONSUMABLE
		// only after updatePurchased marks the row verified.
		DBWrapper.insertPurchased(row);
		assertEquals("false 2,50 € null", access(billing, type, issue));
		row.setVerified(true);
		DBWrapper.updatePurchased(row);
		assertEquals("true null INAPP_CONSUMABLE", access(billing, type, issue));
		// A consumable is bought for one issue only.
		assertEquals("false 2,50 € null", access(billing, type, next));

		// A login with no product for this masthead leaves the other issue locked, while the
		// second login grants access as INT_SUBSCRIPTION.
		LoginManager.getInstance().loginSync(new UserPasswordProfile("luis", "faro"), null);
		assertEquals("false 2,50 € null", access(billing, type, next));
		LoginManager.getInstance().loginSync(new UserPasswordProfile("ana", "puerto2024"), null);
		assertEquals("true null INT_SUBSCRIPTION", access(billing, type, next));
	}

	/**
	 * The date serves as both id and date, and the consumable id equals the product id the test's
	 * purchase row uses.
	 */
	private static Publication issue(String date) {
		Publication issue = new Publication();
		issue.setIdPub(date);
		issue.setDate(date);
		issue.setProductid("viajes");
		issue.setConsumid("com.galdaro.kiosk.viajes.suelto");
		return issue;
	}

	/** What checkBillingPublication answers: "purchased message type". */
	private String access(VisorBillingService billing, PublicationType type, Publication issue) {
		// A one-element array lets the anonymous callback hand its answer back.
		final String[] answer = new String[1];
		billing.checkBillingPublication(type, issue, new VisorBillingService.AdapterBillingServiceCallback() {
			@Override
			public void onSuccessIsPurchase(boolean purchased, String message, BillingItems items, CabeceraActivity.PURCHASE_TYPE purchaseType) {
				// Joins the three values with spaces, so a null message or type prints as "null",
				// as in "false 2,50 € null".
				answer[0] = purchased + " " + message + " " + purchaseType;
			}

			@Override
			public void onError(IabResult result, String message, Throwable e) {
				answer[0] = "error " + message;
			}
		});
		// The wait's result is ignored: if no callback arrives in time, null is returned and the
		// caller's assertEquals fails.
		mHost.runUntil(h -> answer[0] != null, 10000);
		return answer[0];
	}

	private void answerVerify(final String answer) {
		mServer.getHttpServer().removeContext("/verify");
		mServer.getHttpServer().createContext("/verify", ex -> {
			// The declared length is the string's char count, which equals its byte count only for
			// ASCII answers like "SI".
			ex.sendResponseHeaders(200, answer.length());
			ex.getResponseBody().write(answer.getBytes());
			ex.close();
		});
	}

	private void openViajes() {
		mHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("visor://open/2/202")).setClass(AppHost.app(), SplashActivity.class));
		// Waits until the priced page exists and its price text is non-empty, so price checks
		// start from a loaded screen.
		assertTrue(mHost.runUntil(h -> page("Rutas de montaña") != null && text(page("Rutas de montaña"), R.id.single_price).length() > 0, 20000));
	}

	View page(String title) {
		return page(mHost, title);
	}

	/** The issue page of the masthead's pager with this title, or null. */
	static View page(AppHost host, String title) {
		// Returns null when there is no current activity or it has no pager; titles must match
		// exactly, unlike the prefix match of assertCover.
		ViewPager pager = host.current() == null ? null : (ViewPager) host.current().findViewById(R.id.single_viewpager);
		for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
			if (title.equals(text(pager.getChildAt(i), R.id.single_title))) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	DialogFragment purchaseDialog() {
		// The fragment under this tag need not be the billing dialog, so dialogText returns ""
		// unless it is a DialogBillingFragment, keeping waits on its text false until then.
		return (DialogFragment) ((FragmentActivity) mHost.current()).getSupportFragmentManager().findFragmentByTag("loadingDialog");
	}

	String dialogText() {
		DialogFragment dialog = purchaseDialog();
		return dialog instanceof DialogBillingFragment ? AppHost.dialogText(dialog.getDialog()) : "";
	}
}
