/*
 * A support Fragment that lists the products held in DialogBillingFragment's static mBillingItems
 * through BillingItemListAdapter. A tap maps the row position back to a SKU and its original id
 * and reports both to DialogBillingFragment.onSelectedItem.
 */
package com.galdaro.visor.billing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * "Buy" tab of DialogBillingFragment: the products of DialogBillingFragment.mBillingItems; a tap
 * hands the product to DialogBillingFragment.onSelectedItem.
 */
public class BillingListTab extends Fragment implements AdapterView.OnItemClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		// The adapter gets the items as they are when the view is created.
		list.setAdapter(new BillingItemListAdapter(getActivity(), DialogBillingFragment.mBillingItems));
		list.setOnItemClickListener(this);
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BillingItems items = DialogBillingFragment.mBillingItems;
		// Relies on the adapter showing the items in getSKUForIndex order, so row position equals
		// item index.
		String sku = items.getSKUForIndex(position);
		DialogBillingFragment.onSelectedItem(sku, items.getOriginalIdForSKU(sku));
	}
}
