/* Stand-in for the Brother print SDK (a printer device, not rebuilt; see BrotherMFCNetworkConnectorDiscovery). */
package com.brother.sdk.common.device;

import com.brother.sdk.common.device.printer.PrinterModelType;

public class Device {
	public final Printer printer;

	public Device(PrinterModelType modelType) {
		printer = new Printer(modelType);
	}

	public static class Printer {
		public final PrinterModelType modelType;

		Printer(PrinterModelType modelType) {
			this.modelType = modelType;
		}
	}
}
