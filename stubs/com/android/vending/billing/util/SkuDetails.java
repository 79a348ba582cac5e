/* Stand-in for the in-app billing helper's SkuDetails (Google's sample code, not served by any registry). */
package com.android.vending.billing.util;

public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String sku, String price) {
		mSku = sku;
		mPrice = price;
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
