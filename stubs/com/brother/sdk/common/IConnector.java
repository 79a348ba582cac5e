/* Stand-in for the Brother print SDK (a printer device, not rebuilt; see BrotherMFCNetworkConnectorDiscovery). */
package com.brother.sdk.common;

import com.brother.sdk.common.device.Device;

public interface IConnector {
	Device getDevice();

	Job.JobState submit(Job job);
}
