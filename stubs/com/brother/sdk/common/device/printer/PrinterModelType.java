/* Stand-in for the Brother print SDK (a printer device, not rebuilt; see BrotherMFCNetworkConnectorDiscovery). */
package com.brother.sdk.common.device.printer;

public enum PrinterModelType {
	PRINT_LASER(1), PRINT_INKJET(2);

	private final int mValue;

	PrinterModelType(int value) {
		mValue = value;
	}

	public int toValue() {
		return mValue;
	}
}
