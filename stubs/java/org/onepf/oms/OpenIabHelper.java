// Stand-in for OpenIAB (not served): a billing helper with no store behind it, so nothing is ever paid.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.onepf.oms.appstore.googleUtils.IabException;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.onepf.oms.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Setup succeeds; inventories list each SKU asked for (a subscription if asked as one, else in-app)
 * and hold no purchases; every purchase flow ends with BILLING_UNAVAILABLE and consuming reports
 * ITEM_NOT_OWNED. Listeners are called on the main thread.
 */
public class OpenIabHelper {

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Context and options are ignored here; OpenIAB keeps them to find and bind an installed
	 * store.
	 */
	public OpenIabHelper(Context context, Options options) {
	}

	public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
		Logger.d("startSetup");
		post(new Runnable() {
			public void run() {
				// Setup reports success though no store is bound; OpenIAB reports a failure when
				// it finds none.
				listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void dispose() {
		Logger.d("dispose");
		handler.removeCallbacksAndMessages(null);
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		Logger.d("queryInventory " + moreSkus);
		// Returns an empty inventory without reading moreSkus, unlike OpenIAB, which asks the
		// store.
		return new Inventory();
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			IabHelper.QueryInventoryFinishedListener listener) {
		postInventory(moreSkus, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
			IabHelper.QueryInventoryFinishedListener listener) {
		postInventory(moreItemSkus, moreSubsSkus, listener);
	}

	private void postInventory(List<String> moreItemSkus, List<String> moreSubsSkus,
			final IabHelper.QueryInventoryFinishedListener listener) {
		Logger.d("queryInventoryAsync " + moreItemSkus + " " + moreSubsSkus);
		final Inventory inventory = new Inventory();
		for (List<String> skus : java.util.Arrays.asList(moreItemSkus, moreSubsSkus)) {
			for (String sku : skus != null ? skus : new ArrayList<String>()) {
				String type = moreSubsSkus != null && moreSubsSkus.contains(sku) ? IabHelper.ITEM_TYPE_SUBS : IabHelper.ITEM_TYPE_INAPP;
				try {
					// Each listing is made up here with a fixed price, not fetched from a store.
					inventory.addSkuDetails(new SkuDetails(type, new org.json.JSONObject().put("productId", sku).put("type", type)
							.put("price", "2,50 €").put("title", sku).put("description", "").toString()));
				} catch (org.json.JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void consumeAsync(final List<Purchase> purchases, final IabHelper.OnConsumeMultiFinishedListener listener) {
		Logger.d("consumeAsync " + purchases);
		final List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase purchase : purchases) {
			results.add(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned"));
		}
		post(new Runnable() {
			public void run() {
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	/** No store activity is ever started, so no result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			IabHelper.OnIabPurchaseFinishedListener listener) {
		endPurchaseUnpaid(sku, listener);
	}

	public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
			IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
		endPurchaseUnpaid(sku, listener);
	}

	/**
	 * No store screen is shown; OpenIAB starts the store's purchase activity.
	 */
	private void endPurchaseUnpaid(String sku, final IabHelper.OnIabPurchaseFinishedListener listener) {
		Logger.d("purchase flow for " + sku + ": no store");
		post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
						"Billing unavailable: no store"), null);
			}
		});
	}

	private void post(Runnable runnable) {
		handler.post(runnable);
	}

	/** With no store to search or verify against, the options are accepted and not kept. */
	public static class Options {

		public static class Builder {

			public Builder setStoreSearchStrategy(int storeSearchStrategy) {
				return this;
			}

			public Builder setVerifyMode(int verifyMode) {
				return this;
			}

			public Builder addStoreKey(String storeName, String publicKey) {
				return this;
			}

			public Options build() {
				return new Options();
			}
		}
	}
}
