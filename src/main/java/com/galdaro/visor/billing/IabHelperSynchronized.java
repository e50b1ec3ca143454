/*
 * Serializes OpenIabHelper's asynchronous calls: inventory queries, consumes and purchase flows.
 * Each override wraps its call in a Runnable for enqueue. The call runs at once when the helper is
 * idle and is queued otherwise. Every listener is wrapped by a finished method that calls the
 * original and then operationFinished, which starts the next queued call. For example, a query
 * asked for during a purchase runs right after the purchase listener returns.
 */
package com.galdaro.visor.billing;

import android.app.Activity;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

import java.util.LinkedList;
import java.util.List;

/**
 * OpenIabHelper that runs its asynchronous operations one at a time: an operation asked for while
 * another one is in progress waits in a queue and starts when the previous listener has been called.
 */
public class IabHelperSynchronized extends OpenIabHelper {

	/**
	 * FIFO queue of calls waiting for the current one to finish.
	 */
	private final LinkedList<Runnable> mPending = new LinkedList<Runnable>();
	/**
	 * True from the start of an operation until its listener has returned with nothing left
	 * queued.
	 */
	private boolean mBusy;

	public IabHelperSynchronized(Activity activity, OpenIabHelper.Options options) {
		super(activity, options);
	}

	/**
	 * Synchronized, so the busy check and the start happen as one step; when idle the call runs on
	 * the caller's thread.
	 */
	private synchronized void enqueue(Runnable operation) {
		if (mBusy) {
			mPending.add(operation);
		} else {
			mBusy = true;
			operation.run();
		}
	}

	private synchronized void operationFinished() {
		Runnable next = mPending.poll();
		// Stays true when a queued call is taken, so new calls keep queuing while it runs.
		mBusy = next != null;
		if (next != null) {
			next.run();
		}
	}

	@Override
	public synchronized void dispose() {
		// Queued calls are dropped and never started, and their listeners are never called.
		mPending.clear();
		mBusy = false;
		super.dispose();
	}

	@Override
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
			final List<String> moreSubsSkus, final IabHelper.QueryInventoryFinishedListener listener) {
		enqueue(new Runnable() {
			@Override
			public void run() {
				// The original listener is wrapped so that its completion advances the queue.
				IabHelperSynchronized.super.queryInventoryAsync(querySkuDetails, moreItemSkus, moreSubsSkus, finished(listener));
			}
		});
	}

	@Override
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final IabHelper.QueryInventoryFinishedListener listener) {
		enqueue(new Runnable() {
			@Override
			public void run() {
				IabHelperSynchronized.super.queryInventoryAsync(querySkuDetails, moreSkus, finished(listener));
			}
		});
	}

	@Override
	public void consumeAsync(final List<Purchase> purchases, final IabHelper.OnConsumeMultiFinishedListener listener) {
		enqueue(new Runnable() {
			@Override
			public void run() {
				IabHelperSynchronized.super.consumeAsync(purchases, finished(listener));
			}
		});
	}

	@Override
	public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode,
			final IabHelper.OnIabPurchaseFinishedListener listener) {
		enqueue(new Runnable() {
			@Override
			public void run() {
				IabHelperSynchronized.super.launchPurchaseFlow(act, sku, requestCode, finished(listener));
			}
		});
	}

	@Override
	public void launchSubscriptionPurchaseFlow(final Activity act, final String sku, final int requestCode,
			final IabHelper.OnIabPurchaseFinishedListener listener, final String extraData) {
		enqueue(new Runnable() {
			@Override
			public void run() {
				IabHelperSynchronized.super.launchSubscriptionPurchaseFlow(act, sku, requestCode, finished(listener), extraData);
			}
		});
	}

	private IabHelper.QueryInventoryFinishedListener finished(final IabHelper.QueryInventoryFinishedListener listener) {
		return new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				// The finally block advances the queue even when the caller's listener throws, so
				// later calls are not stuck.
				try {
					listener.onQueryInventoryFinished(result, inv);
				} finally {
					operationFinished();
				}
			}
		};
	}

	private IabHelper.OnIabPurchaseFinishedListener finished(final IabHelper.OnIabPurchaseFinishedListener listener) {
		return new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase info) {
				try {
					listener.onIabPurchaseFinished(result, info);
				} finally {
					operationFinished();
				}
			}
		};
	}

	private IabHelper.OnConsumeMultiFinishedListener finished(final IabHelper.OnConsumeMultiFinishedListener listener) {
		return new IabHelper.OnConsumeMultiFinishedListener() {
			@Override
			public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
				try {
					listener.onConsumeMultiFinished(purchases, results);
				} finally {
					operationFinished();
				}
			}
		};
	}
}
