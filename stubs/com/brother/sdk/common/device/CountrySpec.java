/* Stand-in for the Brother print SDK (a printer device, not rebuilt; see BrotherMFCNetworkConnectorDiscovery). */
package com.brother.sdk.common.device;

public class CountrySpec {
	private final String mCountry;

	private CountrySpec(String country) {
		mCountry = country;
	}

	public static CountrySpec fromISO_3166_1_Alpha2(String country) {
		return new CountrySpec(country);
	}

	@Override
	public String toString() {
		return mCountry;
	}
}
