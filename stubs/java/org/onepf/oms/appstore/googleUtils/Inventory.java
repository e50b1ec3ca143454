// Stand-in for OpenIAB (not served): the SKU details and purchases a store reported, by SKU.
package org.onepf.oms.appstore.googleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

	/** What the user owns in the store: nothing; only code of this package (tests) may put a purchase here. */
	static final Map<String, Purchase> OWNED = new HashMap<String, Purchase>();

	final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>(OWNED);

	public void addSkuDetails(SkuDetails details) {
		skuMap.put(details.getSku(), details);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchaseMap.containsKey(sku);
	}

	/** Never null. */
	public List<String> getAllOwnedSkus(String itemType) {
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String, Purchase> entry : purchaseMap.entrySet()) {
			if (entry.getValue().getItemType().equals(itemType)) {
				result.add(entry.getKey());
			}
		}
		return result;
	}
}
