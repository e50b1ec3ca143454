package com.galdaro.visor.custombutton;

import com.galdaro.visor.fragments.TileMenu;
import com.galdaro.visor.loginmanager.LoginManager;
import com.galdaro.visor.utils.LangUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.appstore.googleUtils.Inventory;

import java.util.List;

/**
 * Decides whether the user may open a menu tile. A tile without codes is open to everyone.
 * Otherwise one of its codes must be covered: a subscription code by the login's products, an ars
 * code by an owned Google Play subscription, or a product code by an in-app purchase made less
 * than hoursAvailable hours ago. A null inventory counts as no purchases.
 */
public class AccessChecker {

	private final Inventory mInventory;

	public AccessChecker(Inventory inventory) {
		mInventory = inventory;
	}

	public boolean isAccesible(TileMenu tm) {
		List<String> susCodes = tm.getSuscriptionCodes();
		List<String> arsCodes = tm.getArsCodes();
		List<String> prodsCodes = tm.getGooglePlayShopsCodes();
		if (susCodes.isEmpty() && arsCodes.isEmpty() && prodsCodes.isEmpty()) {
			return true;
		}
		for (String code : susCodes) {
			if (LoginManager.getInstance().isAccessible(code)) {
				return true;
			}
		}
		if (mInventory != null && isAccesibleFromGooglePlaySubs(arsCodes, mInventory.getAllOwnedSkus("subs"))) {
			return true;
		}
		return isProductPurchaseInTime(prodsCodes, tm.getHoursAvailable());
	}

	/** True when one of the products was bought less than hoursAvailable hours ago. */
	private boolean isProductPurchaseInTime(List<String> products, String hoursAvailable) {
		if (mInventory == null || products.isEmpty()) {
			return false;
		}
		long window = LangUtils.Integer.valueOf(hoursAvailable) * 3600000L;
		for (String sku : products) {
			if (mInventory.hasPurchase(sku)) {
				try {
					long purchaseTime = new JSONObject(mInventory.getPurchase(sku).getOriginalJson()).getLong("purchaseTime");
					if (System.currentTimeMillis() - purchaseTime < window) {
						return true;
					}
				} catch (JSONException e) {
					// a purchase without a readable time grants nothing
				}
			}
		}
		return false;
	}

	/**
	 * True as soon as any configured code covers any purchased code. Either list being empty gives
	 * false. The split regex escapes the dot so it splits on a literal ".".
	 */
	private static boolean isAccesibleFromGooglePlaySubs(List<String> arsCodes, List<String> subsPurchased) {
		int totalSubs = arsCodes.size();
		boolean isAccesible = false;
		for (int i = 0; !isAccesible && i < totalSubs; i++) {
			String subIPVConfigSplited[] = arsCodes.get(i).split("\\.");
			for (int j = 0; j < subsPurchased.size() && !isAccesible; j++) {
				String[] subPurchasedSplited = subsPurchased.get(j).split("\\.");
				isAccesible = isAccessible(subPurchasedSplited, subIPVConfigSplited);
			}
		}
		return isAccesible;
	}

	/**
	 * Comprueba si un subPurchased está incluido en subIPConfig
	 * 
	 * @param subPurchased
	 *            Acceso a una publicación. Ejemplo: [api, editorial, revista]
	 * @param subIPConfig
	 *            Cadena arsCode de la configuración. Ejemplo: [api, editorial, *]
	 */
	private static boolean isAccessible(String[] subPurchased, String[] subIPConfig) {
		int tamLoop = (subIPConfig.length < subPurchased.length) ? subIPConfig.length : subPurchased.length;
		boolean isAviable = true;
		for (int i = 0; i < tamLoop; i++) {
			if (subIPConfig[i].equals("*")) { // Si en el config existe '*' se
												// asume que todo el resto es
												// accesible.
				isAviable = true;
				i = tamLoop; // Salimos de bucle
			} else if (!subPurchased[i].equals(subIPConfig[i])) {
				isAviable = false;
				i = tamLoop;
			}
		}
		// A purchase shorter than the config passes only when the next config segment is "*".
		// [api, editorial] passes [api, editorial, *] but fails [api, editorial, revista].
		if (subIPConfig.length > subPurchased.length && isAviable) {
			isAviable = subIPConfig[subPurchased.length].equals("*");
		}
		return isAviable;
	}
}
