/*
 * Feeds a list view with one row per purchasable item from a BillingItems catalogue. getCount and
 * getItem delegate to the catalogue, and getView inflates a new row on each call, filling the
 * price from the store details, the title from getLiteralForSKU, and a description only for
 * subscriptions.
 */
package com.galdaro.visor.billing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdaro.R;

import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class BillingItemListAdapter extends BaseAdapter {
	private Context mContext;
	private BillingItems mBillingItems;

	public BillingItemListAdapter(Context context, BillingItems billingItems) {
		this.mContext = context;
		this.mBillingItems = billingItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.billing_list_item, parent, false);

		// The position is turned into a SKU through getSKUForIndex, which puts in-app items before
		// subscriptions, so row positions follow the same layout as getCount.
		String sku = mBillingItems.getSKUForIndex(position);
		SkuDetails skuDetails = mBillingItems.getDetail(sku);
		
		TextView description = (TextView)rowView.findViewById(R.id.billingItemDescription);
		TextView title = (TextView)rowView.findViewById(R.id.billingItemTitle);
		TextView price = (TextView)rowView.findViewById(R.id.billingItemPrice);
		
		price.setText(skuDetails.getPrice());
		title.setText(mBillingItems.getLiteralForSKU(sku));
		title.setSelected(true);// Para que se pueda ejecutar la animacion de marquee
		
		if(mBillingItems.isSubscription(sku)){
			// A subscription's description is shown only when the store title does not already
			// contain it; for example, the title "Monthly plan" with the description "Monthly"
			// hides the description.
			boolean showDescription = !skuDetails.getTitle().contains(skuDetails.getDescription());
			if(showDescription){
				description.setText(skuDetails.getDescription());
			}else{
				description.setVisibility(View.GONE);
			}
		}else{
			// In-app items never show a description, because getLiteralForSKU already uses their
			// store description as the title.
			description.setVisibility(View.GONE);
		}

		return rowView;
	}

	@Override
	public int getCount() {
		return mBillingItems.getItemCount();
	}

	@Override
	public Object getItem(int position) {
		return mBillingItems.getSKUForIndex(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
