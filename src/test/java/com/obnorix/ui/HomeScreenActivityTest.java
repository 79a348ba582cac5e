/*
 * Robolectric tests of the home screen's first start. A launcher intent builds the activity, the
 * test waits for the "is_updated" preference, and then it reads the seeded albums, item
 * categories, products and templates back from the session database. A second test starts the
 * local server and checks the static new-content fields that the activity fills from the server's
 * reply.
 */
package com.obnorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.obnorix.Host;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.db.table.TableTemplateFile;
import com.obnorix.utils.SessionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

	/**
	 * Each test starts from cleared session data, so the seeding checked below happens again on
	 * every launch.
	 */
	@Before
	public void freshSession() throws Exception {
		Host.showStatusBar();
		SessionData.clearAllSessionData();
	}


	/** The launcher opens Home, which sets up the database and seeds the default content. */
	@Test
	public void launcherStartsHomeAndSeedsDefaults() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.obnorix");
		Robolectric.buildActivity(HomeScreenActivity.class, launcher).setup();
		// Every assertion below depends on seeding being finished, so the test waits for the
		// is_updated flag before it queries.
		Host.waitFor(() -> SessionData.getPrefs().getBoolean("is_updated", false));
		SQLiteDatabase db = SessionData.getReadableDb();
		ArrayList<TableAlbum> albums = TableAlbum.getAllAlbums(db);
		assertEquals(2, albums.size());
		// Two albums exist but only one is not a draft, so exactly one draft album is seeded.
		assertEquals(1, TableAlbum.getAllAlbumsWithoutDraft(db).size());
		for (String type : new String[] { "stamp", "background", "font" }) {
			ArrayList<TableItemCategory> categories = TableItemCategory.getAllItemCategoriesWithoutBytes(db, type);
			// Stamps and backgrounds each expect three seeded categories and fonts expect one, and
			// each category must hold at least one product.
			assertEquals(type == "font" ? 1 : 3, categories.size());
			for (TableItemCategory category : categories) {
				assertTrue(TableItemProduct.countItemsOfCategory(db, category.getId()) > 0);
			}
		}
		assertEquals(1, TableTemplateFile.getAllTemplates(db).size());
	}

	/** The server's highest category ids mark the types with new content. */
	@Test
	public void newContentBadgesComeFromTheServersMaxIds() throws Exception {
		LocalServer server = Host.startServer();
		try {
			// These fields are static and keep values from earlier tests in the same JVM.
			// Resetting them means the wait and the badge checks below see only this launch's
			// results.
			HomeScreenActivity.sNumberStamp = 0;
			HomeScreenActivity.sIsNewStamp = false;
			HomeScreenActivity.sIsNewFont = false;
			// The preference is stored before setup, so the activity reads it on launch and
			// compares it with what the server reports.
			RuntimeEnvironment.getApplication().getSharedPreferences(SessionData.PAPE_PREFS, 0).edit()
					.putInt("number_font", 301).commit();
			Robolectric.buildActivity(HomeScreenActivity.class).setup();
			// sNumberStamp was zeroed above, so any non-zero value shows that the server's reply
			// has been applied.
			Host.waitFor(() -> HomeScreenActivity.sNumberStamp != 0);
			assertEquals(103, HomeScreenActivity.sNumberStamp);
			assertEquals(401, HomeScreenActivity.sNumberMask);
			assertTrue(HomeScreenActivity.sIsNewStamp);
			// The font seen last time is still the newest: no badge.
			assertFalse(HomeScreenActivity.sIsNewFont);
		} finally {
			server.stop();
		}
	}
}
