/*
 * Reads the fonts.xml asset and parses it with NewXmlReader into nested Bundles. Each element
 * becomes a Bundle keyed by its name, and repeated sibling elements become a
 * ParcelableBundleArrayList.
 */
package com.obnorix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class NewXmlReaderTest {

	/** The font list that Home and the editor read: elements keyed by name, repeats as a list. */
	@Test
	public void readsTheFontListAsset() throws Exception {
		InputStream in = RuntimeEnvironment.getApplication().getAssets().open("fonts/fonts.xml");
		// The "\\A" delimiter makes the Scanner return the whole stream as one token.
		String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		Bundle fontList = new NewXmlReader().getBundleFromXML(xml).getBundle("font-list");
		ParcelableBundleArrayList fonts = (ParcelableBundleArrayList) fontList.getParcelable("font");
		assertEquals(2, fonts.size());
		assertEquals("Sans", fonts.get(0).getString("name"));
		ParcelableBundleArrayList styles = (ParcelableBundleArrayList) fonts.get(0).getBundle("style-list").getParcelable("style");
		// Index 1 is the first font's second style.
		assertEquals("fonts/Sans-Bold.ttf", styles.get(1).getString("res"));
		// A single element stays a Bundle.
		assertTrue(fonts.get(1).getBundle("style-list").getParcelable("style") instanceof Bundle);
	}
}
