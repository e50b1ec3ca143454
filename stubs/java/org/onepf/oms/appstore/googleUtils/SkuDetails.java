// Stand-in for OpenIAB (not served): a product's store listing, read from the store's SKU JSON.
package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads each field once from the store's SKU JSON; a missing key gives an empty string, except
 * type, which gives null.
 */
public class SkuDetails {

	private final String itemType;
	private final String sku;
	private final String type;
	private final String price;
	private final String title;
	private final String description;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		this.itemType = itemType;
		JSONObject json = new JSONObject(jsonSkuDetails);
		sku = json.optString("productId");
		type = json.optString("type", null);
		price = json.optString("price");
		title = json.optString("title");
		description = json.optString("description");
	}

	public String getItemType() { return itemType; }
	public String getSku() { return sku; }
	public String getType() { return type; }
	public String getPrice() { return price; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
}
