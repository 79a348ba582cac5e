/* Stand-in for the Brother print SDK (a printer device, not rebuilt; see BrotherMFCNetworkConnectorDiscovery). */
package com.brother.sdk.common.device;

public enum MediaSize {
	A4, Hagaki, PhotoL
}
