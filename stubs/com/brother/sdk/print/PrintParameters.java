/* Stand-in for the Brother print SDK (a printer device, not rebuilt; see BrotherMFCNetworkConnectorDiscovery). */
package com.brother.sdk.print;

import com.brother.sdk.common.device.ColorProcessing;
import com.brother.sdk.common.device.MediaSize;
import com.brother.sdk.common.device.Resolution;
import com.brother.sdk.common.device.printer.PrintMargin;
import com.brother.sdk.common.device.printer.PrintMediaType;
import com.brother.sdk.common.device.printer.PrintQuality;

public class PrintParameters {
	public PrintQuality quality;
	public MediaSize paperSize;
	public Resolution resolution;
	public PrintMargin margin;
	public ColorProcessing color;
	public PrintMediaType mediaType;
	public int copyCount = 1;

	@Override
	public String toString() {
		return "quality=" + quality + " paperSize=" + paperSize + " resolution=" + resolution + " margin=" + margin
				+ " color=" + color + " mediaType=" + mediaType + " copyCount=" + copyCount;
	}
}
