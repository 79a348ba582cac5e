package com.obnorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.obnorix.db.table.TableAlbum;
import com.obnorix.utils.SessionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

	@Test
	public void launcherStartsHomeWithItsDatabase() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.obnorix");
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, launcher).setup().get();
		ShadowLooper.idleMainLooper();
		assertNotNull(SessionData.getPrefs());
		assertTrue(TableAlbum.getAllAlbums(SessionData.getReadableDb()).size() >= 1);
	}
}
