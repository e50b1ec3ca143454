package org.onepf.oms.appstore.googleUtils;

import org.json.JSONObject;

/** Test code only: lets the store stand-in hold a paid purchase of the user (signed "firma-" + sku). */
public class PaidStore {

	public static Purchase own(String itemType, String sku, String developerPayload) throws Exception {
		Purchase purchase = new Purchase(itemType, new JSONObject().put("productId", sku).put("purchaseState", 0)
				.put("developerPayload", developerPayload).toString(), "firma-" + sku, "com.google.play");
		Inventory.OWNED.put(sku, purchase);
		return purchase;
	}

	/** A purchase made at purchaseTime (ms), as the store's purchase JSON tells it. */
	public static void own(String itemType, String sku, long purchaseTime) throws Exception {
		Inventory.OWNED.put(sku, new Purchase(itemType, new JSONObject().put("productId", sku).put("purchaseState", 0)
				.put("purchaseTime", purchaseTime).toString(), "firma-" + sku, "com.google.play"));
	}

	public static void clear() {
		Inventory.OWNED.clear();
	}
}
