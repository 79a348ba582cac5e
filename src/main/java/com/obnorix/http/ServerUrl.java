package com.obnorix.http;

/**
 * Where the app's servers are. The system property obnorix.server (for example
 * "http://127.0.0.1:8080") points every server URL of the app at that address, path and query
 * kept; unset, every URL stands as the code writes it.
 */
public class ServerUrl {
	public static final String SETTING = "obnorix.server";

	public static String of(String url) {
		String server = System.getProperty(SETTING);
		if (server == null || server.isEmpty() || url == null) {
			return url;
		}
		int scheme = url.indexOf("://");
		if (scheme < 0 || !url.substring(0, scheme).toLowerCase().startsWith("http")) {
			return url;
		}
		int path = url.indexOf('/', scheme + 3);
		return server + (path < 0 ? "/" : url.substring(path));
	}
}
