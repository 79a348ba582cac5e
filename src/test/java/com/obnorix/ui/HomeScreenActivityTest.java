package com.obnorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.obnorix.db.table.TableAlbum;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.db.table.TableTemplateFile;
import com.obnorix.utils.SessionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

	/** Job 1: the launcher opens Home, which sets up the database and seeds the default content. */
	@Test
	public void launcherStartsHomeAndSeedsDefaults() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.obnorix");
		Robolectric.buildActivity(HomeScreenActivity.class, launcher).setup();
		for (int i = 0; i < 300 && !SessionData.getPrefs().getBoolean("is_updated", false); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		SQLiteDatabase db = SessionData.getReadableDb();
		ArrayList<TableAlbum> albums = TableAlbum.getAllAlbums(db);
		assertEquals(2, albums.size());
		assertEquals(1, TableAlbum.getAllAlbumsWithoutDraft(db).size());
		for (String type : new String[] { "stamp", "background", "font" }) {
			ArrayList<TableItemCategory> categories = TableItemCategory.getAllItemCategoriesWithoutBytes(db, type);
			assertEquals(type == "font" ? 1 : 3, categories.size());
			for (TableItemCategory category : categories) {
				assertTrue(TableItemProduct.countItemsOfCategory(db, category.getId()) > 0);
			}
		}
		assertEquals(1, TableTemplateFile.getAllTemplates(db).size());
	}
}
