/* Stand-in for the Brother print SDK (a printer device, not rebuilt; see BrotherMFCNetworkConnectorDiscovery). */
package com.brother.sdk.print;

import android.content.Context;

import com.brother.sdk.common.Callback;
import com.brother.sdk.common.Job;

import java.io.File;
import java.util.List;

public class PrintJob extends Job {
	public final PrintParameters parameters;
	public final List<File> images;
	public final Callback callback;

	public PrintJob(PrintParameters parameters, Context context, List<File> images, Callback callback) {
		this.parameters = parameters;
		this.images = images;
		this.callback = callback;
	}
}
