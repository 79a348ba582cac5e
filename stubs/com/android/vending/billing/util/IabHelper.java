/*
 * Stand-in for the in-app billing helper IabHelper (Google's sample code over the Play billing
 * service, not served by any registry). There is no Play store here, so it answers unpaid: setup
 * succeeds, every queried item is listed with the price PRICE and no purchase, and a purchase flow
 * opens the store's purchase screen (an ACTION_PURCHASE intent, for result with the app's request
 * code); handleActivityResult hands the screen's answer to the listener, which is unpaid (cancelled
 * by the user) unless the item is owned. Only code among the tests may mark items as owned, through
 * the package-private OWNED set.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
	public static final String PRICE = "¥120";
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	static final Set<String> OWNED = new HashSet<String>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mSetupDone;
	private boolean mDisposed;
	private boolean mAsyncInProgress;
	private int mRequestCode = -1;
	private String mPurchasingSku;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		mSetupDone = true;
		if (listener != null) {
			listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
		}
	}

	public boolean isSetupDone() {
		return mSetupDone;
	}

	public void flagEndAsync() {
		mAsyncInProgress = false;
	}

	private void flagStartAsync() {
		if (!mSetupDone || mDisposed) throw new IllegalStateException("IAB helper is not set up.");
		if (mAsyncInProgress) throw new IllegalStateException("Another async operation is in progress.");
		mAsyncInProgress = true;
	}

	public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		flagStartAsync();
		final Inventory inv = new Inventory();
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (querySkuDetails) inv.mSkuMap.put(sku, new SkuDetails(sku, PRICE));
				if (OWNED.contains(sku)) inv.mPurchaseMap.put(sku, new Purchase(sku));
			}
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				flagEndAsync();
				listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		flagStartAsync();
		mRequestCode = requestCode;
		mPurchasingSku = sku;
		mPurchaseListener = listener;
		act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("ITEM_ID", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) return false;
		mRequestCode = -1;
		flagEndAsync();
		if (resultCode == Activity.RESULT_OK && OWNED.contains(mPurchasingSku)) {
			mPurchaseListener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(mPurchasingSku));
		} else {
			mPurchaseListener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		}
		return true;
	}

	public void dispose() {
		mSetupDone = false;
		mDisposed = true;
	}
}
