/* Stand-in for the Brother print SDK (a printer device, not rebuilt; see BrotherMFCNetworkConnectorDiscovery). */
package com.brother.sdk.common;

import com.brother.sdk.common.device.CountrySpec;
import com.brother.sdk.common.device.Device;
import com.brother.sdk.common.device.printer.PrinterModelType;
import com.brother.sdk.print.PrintJob;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A printer found by discovery. Its connector records each submitted print job in the output
 * folder: the image files and a text file with the print parameters.
 */
public class ConnectorDescriptor {
	public enum Function {
		Print, Scan
	}

	public static class DeviceQueryKey {
		public enum Print {
			EngineType
		}
	}

	private final String mModelName;
	private final String mIdentifier;
	private final File mOutputDir;

	public ConnectorDescriptor(String modelName, String identifier, File outputDir) {
		mModelName = modelName;
		mIdentifier = identifier;
		mOutputDir = outputDir;
	}

	public boolean support(Function function) {
		return function == Function.Print;
	}

	/**
	 * The key is ignored: every printer answers with PRINT_INKJET's value, 2, whereas the SDK
	 * reads the value the discovered device reports.
	 */
	public Integer getIntegerValue(DeviceQueryKey.Print key) {
		return PrinterModelType.PRINT_INKJET.toValue();
	}

	public String getModelName() {
		return mModelName;
	}

	public String getDescriptorIdentifier() {
		return mIdentifier;
	}

	/**
	 * The country spec is ignored, and the device is always an inkjet printer, whatever model name
	 * was discovered.
	 */
	public IConnector createConnector(CountrySpec spec) {
		final Device device = new Device(PrinterModelType.PRINT_INKJET);
		return new IConnector() {
			@Override
			public Device getDevice() {
				return device;
			}

			@Override
			public synchronized Job.JobState submit(Job job) {
				if (job.isCancelled()) return Job.JobState.CancelJob;
				PrintJob printJob = (PrintJob) job;
				mOutputDir.mkdirs();
				String[] done = mOutputDir.list();
				String name = "job" + (done == null ? 0 : done.length);
				try {
					StringBuilder text = new StringBuilder("printer=" + mModelName + " " + mIdentifier + "\n"
							+ printJob.parameters + "\n");
					for (File image : printJob.images) {
						File copy = new File(mOutputDir, name + "_" + image.getName());
						Files.copy(image.toPath(), copy.toPath());
						text.append(copy.getName()).append('\n');
					}
					FileOutputStream out = new FileOutputStream(new File(mOutputDir, name + ".txt"));
					out.write(text.toString().getBytes("UTF-8"));
					out.close();
				} catch (IOException e) {
					return Job.JobState.ErrorJob;
				}
				if (printJob.callback != null) printJob.callback.onUpdateProcessProgress(100);
				return job.isCancelled() ? Job.JobState.CancelJob : Job.JobState.SuccessJob;
			}
		};
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ConnectorDescriptor && ((ConnectorDescriptor) o).mIdentifier.equals(mIdentifier);
	}

	@Override
	public int hashCode() {
		return mIdentifier.hashCode();
	}
}
