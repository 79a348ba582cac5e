/*
 * Checks that ServerUrl.of sends http and https addresses to the base held in the system property
 * named by ServerUrl.SETTING, keeping their path and query, and leaves other schemes, and every
 * address while the property is unset, as written. Each test changes that process-wide property,
 * so the value read at construction is put back after each test.
 */
package com.obnorix.http;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class ServerUrlTest {

	private final String mSetting = System.getProperty(ServerUrl.SETTING);

	@After
	public void restore() {
		// System.setProperty rejects a null value, so a property that was unset is cleared
		// instead.
		if (mSetting == null) System.clearProperty(ServerUrl.SETTING);
		else System.setProperty(ServerUrl.SETTING, mSetting);
	}

	@Test
	public void pointsEveryServerUrlAtTheSettingKeepingPathAndQuery() {
		System.setProperty(ServerUrl.SETTING, "http://127.0.0.1:9000");
		assertEquals("http://127.0.0.1:9000/app/api/get_max_category_id?client_type=2",
				ServerUrl.of("http://stamp.store-api.example/app/api/get_max_category_id?client_type=2"));
		assertEquals("http://127.0.0.1:9000/Printer.php", ServerUrl.of("http://203.0.113.20/Printer.php"));
		assertEquals("http://127.0.0.1:9000/V4/api/Entry/21100", ServerUrl.of("https://m.fujifilmmall.jp/V4/api/Entry/21100"));
		// An address with no path gets the root path "/".
		assertEquals("http://127.0.0.1:9000/", ServerUrl.of("http://www.store-site.example"));
		// Not a server URL: left alone.
		assertEquals("market://details?id=com.obnorix", ServerUrl.of("market://details?id=com.obnorix"));
	}

	@Test
	public void unsetLeavesUrlsAsWritten() {
		System.clearProperty(ServerUrl.SETTING);
		assertEquals("http://203.0.113.10/Printer_Nengajyo.php", ServerUrl.of("http://203.0.113.10/Printer_Nengajyo.php"));
	}
}
