// Stand-in for OpenIAB (not served): one purchase, read from the store's purchase JSON.
package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads only purchaseState and developerPayload from the JSON, unlike OpenIAB's Purchase, which
 * also keeps the SKU, order id and token.
 */
public class Purchase {

	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String appstoreName;
	private final int purchaseState;
	private final String developerPayload;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature, String appstoreName) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.appstoreName = appstoreName;
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		purchaseState = json.optInt("purchaseState");
		developerPayload = json.optString("developerPayload");
	}

	public String getItemType() { return itemType; }
	public String getOriginalJson() { return originalJson; }
	public String getSignature() { return signature; }
	public String getAppstoreName() { return appstoreName; }
	public int getPurchaseState() { return purchaseState; }
	public String getDeveloperPayload() { return developerPayload; }

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + itemType + "): " + originalJson;
	}
}
