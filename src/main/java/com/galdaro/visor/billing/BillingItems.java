/*
 * Builds a purchasable catalogue for one publication from a list of store SKUs and a store
 * Inventory. The constructor maps each SKU, ignoring case, to the id it matched in the publication
 * data, and keeps the mapping in both directions. getOriginalIdForType filters the SKUs by their
 * store type and returns the matched ids, and the index, count and existence methods rebuild that
 * list on every call, with in-app ids first and subscriptions after them. Subscriptions are
 * offered only when publicationIsFirst finds that no other publication in the list has a later
 * date. getLiteralForSKU and isSubscription turn store details into display text and a type flag.
 */
package com.galdaro.visor.billing;

import android.text.TextUtils;

import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.xml.objects.Publication;
import com.galdaro.visor.xml.objects.PublicationType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class BillingItems {
	private static final String LOG_TAG = "BillingItems"; 
	
	/**
	 * These day counts are compared with the numeric last dot-separated segment of a subscription
	 * SKU in getLiteralForSKU; for example, a SKU ending in ".30" gets the monthly label.
	 */
	private final int SUFFIX_WEEKLY 	= 7;
	private final int SUFFIX_MONTHLY 	= 30;
	private final int SUFFIX_BIMONTLY 	= 60;
	private final int SUFFIX_QUARTERLY	= 90;
	private final int SUFFIX_BIANNUAL 	= 180;
	private final int SUFFIX_ANNUAL 	= 365;

	private List<String> mSKUList;
	private Inventory mInv;
	private Publication mPublication;
	private List<Publication> mPublications;
	
	/**
	 * The first map goes from store SKU to the id as written in the publication data, and the
	 * second goes back; keys and values can differ only in letter case, because matching uses
	 * equalsIgnoreCase.
	 */
	private Hashtable<String, String> mSKUtoOriginalId;
	private Hashtable<String, String> mOriginalIdToSKU;
	
	public BillingItems (List<String> skuList, 
			Inventory inv, 
			Publication publication,
			PublicationType publicationType,
			List<Publication> publications
			){
		// skuList and inv are both required, and otherwise the constructor logs and throws
		// IllegalArgumentException, so every built instance holds them non-null.
		if(skuList != null && inv != null){
			this.mSKUList = skuList;
			this.mInv = inv;
			this.mPublication = publication; 
			this.mPublications = publications;
			

			mSKUtoOriginalId 	= new Hashtable<String, String>();
			mOriginalIdToSKU 	= new Hashtable<String, String>();
			// For each SKU, a later match overwrites an earlier one, so a per-type id from
			// publicationType or from the publication's own list replaces a consumable-id or
			// store-product-id match. A SKU with no match gets no entry, and lookups for it return
			// null.
			for(String sku : skuList){
				if(publication != null){
					if(publication.getConsumid() != null && sku.equalsIgnoreCase(publication.getConsumid())){
						mSKUtoOriginalId.put(sku, publication.getConsumid());
						mOriginalIdToSKU.put(publication.getConsumid(), sku);
					}else if(publication.getStoreproductid() != null && sku.equalsIgnoreCase(publication.getStoreproductid())){
						mSKUtoOriginalId.put(sku, publication.getStoreproductid());
						mOriginalIdToSKU.put(publication.getStoreproductid(), sku);
					}
				}
	
				if(publicationType != null && publicationType.getStoreProductIdList() != null){
					for(String skuPubType : publicationType.getStoreProductIdList()){
						if(sku.equalsIgnoreCase(skuPubType)){
							mSKUtoOriginalId.put(sku, skuPubType);
							mOriginalIdToSKU.put(skuPubType, sku);
						}
					}
				}
				if(publication != null){
					for(String skuPubType : publication.getStoreProductIdList(publicationType)){
						if(sku.equalsIgnoreCase(skuPubType)){
							mSKUtoOriginalId.put(sku, skuPubType);
							mOriginalIdToSKU.put(skuPubType, sku);
						}
					}
				}
			}
				
		}else{
			LogUtils.wtf(LOG_TAG, "Los parametros skuList [" + skuList + "] e inv [" + inv + "] no pueden ser null");
			throw new IllegalArgumentException();
		}
	}
	
	public List<String> getOriginalIdForType(String type) {		
		List<String> ret = null;
		
		if(!(mInv != null && mSKUList != null)){
			LogUtils.errorLog(LOG_TAG, "Los parametros skuList (" + mSKUList + ") e inv (" + mInv + ") no pueden ser null en la llamada a retrieveSKUproduct");
		}else if(!("subs".equals(type)) || publicationIsFirst() ){

			// This loop runs for any type other than "subs", and for "subs" only when this
			// publication is the latest by date; otherwise null is returned, which hides
			// subscriptions.
			for(String sku : mSKUList){
				// Comprobamos que el SKU sea valido para usarlo en compras
				SkuDetails skuDetails = mInv.getSkuDetails(sku);
				// A SKU the inventory does not know is logged and skipped, so the result can be
				// shorter than mSKUList.
				if(skuDetails != null){
					String skuType = skuDetails.getType();
					
					if(skuType == null){// En Mercados que usen versiones anteriores de la API de Google el tipo de SKU se obtiene con getItemType
						skuType = skuDetails.getItemType();
					}

					// Comprobamos que sea del tipo que nos interesa
					if(type == null || (type != null && type.equals(skuType)) ){
						// A null type keeps every SKU. The list is created only on the first
						// match, so a result of null, never an empty list, means nothing matched.
						if(ret == null){
							ret = new ArrayList<String>();
						}
						
						// The matched publication id is added, not the SKU itself; a SKU without a
						// mapping adds null.
						ret.add(mSKUtoOriginalId.get(sku));
					}

				}else{
					LogUtils.wtf(LOG_TAG, "No existe en el market el SKU [" + sku + "]");
				}
			}
		}

		return ret;
	}
	
	/**
	 * Método que dice si la publicación que tiene asociada un catalogo de billingItems es la primero de su tipo ordenado por cronologicamente(date)
	 */
	public boolean publicationIsFirst(){
		// Dates are parsed as integers and compared numerically, and a non-numeric date throws
		// NumberFormatException. The publication counts as first unless some entry has a strictly
		// greater value: with its own value 12 and others 5 and 12 the result is true, and an
		// entry of 13 makes it false. An empty list also gives true.
		boolean isFirst = true;
		
		
		int myDay = Integer.valueOf(mPublication.getDate());
		for(Publication nextPub : mPublications){
			int nextPubDay = Integer.valueOf(nextPub.getDate());
			if(nextPubDay > myDay){
				isFirst = false;
				break;
			}
		}		
		
		return isFirst;
	}
	
	public String getSKUForIndex(int index){
		String ret;
		
		// Indices run over in-app ids first and then subscriptions; with 2 in-app ids, index 3
		// reads subscription 1. The id found is mapped back to its store SKU through
		// mOriginalIdToSKU.
		List<String> inApps = getOriginalIdForType("inapp");
		if(inApps != null){			
			if(index < inApps.size()){
				ret = mOriginalIdToSKU.get(inApps.get(index));			
			}else{
				List<String> subscritions = getOriginalIdForType("subs");
				ret = mOriginalIdToSKU.get(subscritions.get(index - inApps.size()));
			}
		}else{
			List<String> subscritions = getOriginalIdForType("subs");
			ret = mOriginalIdToSKU.get(subscritions.get(index));
		}

		return ret;
	}

	public boolean areThereSuscription(){
		List<String> listSKU = getOriginalIdForType("subs");
		return listSKU != null && listSKU.size() > 0;
	}
	
	public boolean areThereInApp(){
		List<String> listSKU = getOriginalIdForType("inapp");
		return listSKU != null && listSKU.size() > 0;
	}
	
	public String getOriginalIdForSKU(String sku){
		return mSKUtoOriginalId != null ? mSKUtoOriginalId.get(sku) : null;
	}
	
	public SkuDetails getDetail(String sku) {
		return mInv.getSkuDetails(sku);
	}
	
	public Publication getPublication() {
		return mPublication;
	}
	
	public int getItemCount(){
		int ret = 0;
		
		// The sum follows the same index layout as getSKUForIndex, and subscriptions count only
		// while publicationIsFirst is true.
		List<String> subscritions = getOriginalIdForType("subs");
		if(subscritions != null && publicationIsFirst()){
			ret += subscritions .size();
		}
		
		List<String> inApps = getOriginalIdForType("inapp");
		if(inApps != null){
			ret += inApps.size();
		}

		return ret;
	}

	/**
	 * Returns the name of item for the SKU sent from google play
	 * @param sku 
	 */
	public String getLiteralForSKU(String sku){
		// The result starts as the SKU itself and is returned unchanged for a null SKU, or when
		// isSubscription cannot tell the type.
		String ret = sku;
		
		if(sku != null){
			Boolean esSuscripcion = isSubscription(sku);
			if(esSuscripcion != null){
				if(!esSuscripcion){
					ret = "";
					// In-app items use the store description, fall back to the publication name,
					// and then fall back to the SKU.
					SkuDetails skuData = getDetail(sku);
					if(skuData != null){
						ret = skuData.getDescription();
					}
	
					// Si la description viene vacía se intenta usar el nombre de la publicación
					if(TextUtils.isEmpty(ret)){
						ret = mPublication.getName();
					}
					
					// Si el nombre viene vacío, se usa el sku
					if(TextUtils.isEmpty(ret)){
						ret = sku;
					}
				}else{
					// A subscription is labelled by period from its last dot-separated segment, so
					// "a.b.90" yields the quarterly text. A non-numeric or unlisted suffix keeps
					// the SKU as the label.
					String[] skuParts = sku.split("\\."); // Hay que escapar el caracter punto
					if(skuParts != null && skuParts.length > 0){
						String valor = skuParts[skuParts.length - 1];
						
						try{
							final Integer valorInt = Integer.valueOf(valor);
							
							switch(valorInt){
								case SUFFIX_WEEKLY:
									ret = ResourceResolver.getTextByLevel("text_billing_sus_weekly");
									break;
								case SUFFIX_MONTHLY:
									ret = ResourceResolver.getTextByLevel("text_billing_sus_monthly");
									break;
								case SUFFIX_BIMONTLY:
									ret = ResourceResolver.getTextByLevel("text_billing_sus_bimestral");
									break;
								case SUFFIX_QUARTERLY:
									ret = ResourceResolver.getTextByLevel("text_billing_sus_quarterly");
									break;
								case SUFFIX_BIANNUAL:
									ret = ResourceResolver.getTextByLevel("text_billing_sus_biannual");
									break;
								case SUFFIX_ANNUAL:
									ret = ResourceResolver.getTextByLevel("text_billing_sus_annual");;
									break;
								default:
									break;
							}
						}catch(NumberFormatException e){}
					}
				}
			}
		}
		
		return ret;
	}
	
	public Boolean isSubscription(String sku){
		// Returns true for "subs", false for "inapp" (in any case), and null for a null SKU or any
		// other or missing type. getItemType is consulted only when getType is null.
		Boolean ret = null;
		
		if(sku != null){
			SkuDetails skuDetails = mInv.getSkuDetails(sku);
			
			if(skuDetails.getType() != null){
				String type = skuDetails.getType();
				
				if(type.equalsIgnoreCase("subs")){
					ret = true;
				}else if(type.equalsIgnoreCase("inapp")){
					ret = false;
				}
			}else if(skuDetails.getItemType() != null){ // En Mercados que usen versiones anteriores de la API de Google el tipo de SKU se obtiene con getItemType
				String type = skuDetails.getItemType();
				
				if(type.equalsIgnoreCase("subs")){
					ret = true;
				}else if(type.equalsIgnoreCase("inapp")){
					ret = false;
				}
			}
		}
	
		return ret;
	}
	
	@Override
    public String toString() {
		// In-app ids come first, then subscription ids, each with its count; a type with no ids is
		// left out.
		String ret = "";
		
		List<String> inaps = getOriginalIdForType("inapp");
		List<String> subs  = getOriginalIdForType("subs");
		
		if(inaps != null){
			ret += "INAPP (" + inaps.size() + ")" + inaps + " ";
		}
		
		if(subs != null){
			ret += "SUBS (" + subs.size() + ")" + subs;
		}
		
		return ret;
	}
}
