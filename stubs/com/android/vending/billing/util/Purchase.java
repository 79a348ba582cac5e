/* Stand-in for the in-app billing helper's Purchase (Google's sample code, not served by any registry). */
package com.android.vending.billing.util;

public class Purchase {
	private final String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
