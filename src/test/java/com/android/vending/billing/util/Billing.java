package com.android.vending.billing.util;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.obnorix.Host;

import org.robolectric.shadows.ShadowActivity;

/** For tests only: marks items as bought in the billing stand-in, and plays the store's purchase screen. */
public class Billing {
	public static void paid(String sku) {
		IabHelper.OWNED.add(sku);
	}

	public static void reset() {
		IabHelper.OWNED.clear();
	}

	/** Answers the purchase screen that the activity opened, once it opens: paid for an item marked paid, else cancelled. */
	public static void answerPurchase(Activity activity) throws Exception {
		ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
		Host.waitFor(() -> (asked[0] = shadowOf(activity).getNextStartedActivityForResult()) != null
				&& IabHelper.ACTION_PURCHASE.equals(asked[0].intent.getAction()));
		if (asked[0] == null) throw new AssertionError("no purchase screen opened");
		boolean paid = IabHelper.OWNED.contains(asked[0].intent.getStringExtra("ITEM_ID"));
		shadowOf(activity).receiveResult(asked[0].intent, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
	}
}
