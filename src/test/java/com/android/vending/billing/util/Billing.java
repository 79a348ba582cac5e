package com.android.vending.billing.util;

/** For tests only: marks items as bought in the billing stand-in. */
public class Billing {
	public static void paid(String sku) {
		IabHelper.OWNED.add(sku);
	}

	public static void reset() {
		IabHelper.OWNED.clear();
	}
}
