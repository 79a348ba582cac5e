/*
 * Drives the album screens of both generations against the app's own database, under Robolectric,
 * by building each activity directly and tapping its views through Host. Each test starts from
 * freshly initialised session data, whose default albums are "Draft" and "My Album", and adds
 * albums and photos through the table classes. Much of the app's work finishes on later
 * main-thread turns or background tasks, so most steps poll with Host.waitFor before asserting.
 * Screens that an activity starts are not run by Robolectric; where a test needs one, it builds it
 * from the recorded intent.
 */
package com.obnorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obnorix.Host;
import com.obnorix.custom.AndroidCustomGalleryActivity;
import com.obnorix.custom.CustomGalleryAlbumActivity;
import com.obnorix.R;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.db.table.TableFile;
import com.obnorix.utils.SessionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/** Jobs 15 to 17 and 19: albums, their photos, the preview, and the older album screens. */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {
	private Application mApp;
	private SQLiteDatabase mDb;

	/**
	 * The order matters: session data is cleared, set up again for this application, and only then
	 * is its writable database fetched for the helpers below.
	 */
	@Before
	public void start() throws Exception {
		Host.showStatusBar();
		SessionData.clearAllSessionData();
		mApp = RuntimeEnvironment.getApplication();
		SessionData.initAllSessionData(mApp);
		mDb = SessionData.getWriteableDb();
	}

	/**
	 * Inserts an album with only its name set and returns its new row id, narrowed to int.
	 */
	private int album(String name) {
		TableAlbum album = new TableAlbum();
		album.setName(name);
		return (int) TableAlbum.insertAlbum(mDb, album);
	}

	/** A saved photo in the album, as the editor leaves it. */
	private int photo(int albumId, String comment, int color) {
		// A 30 by 40 bitmap in one colour, stored as JPEG at quality 90, gives each photo a small
		// preview that tests can tell apart by its comment.
		Bitmap bmp = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		TableFile file = new TableFile();
		file.setAlbumId(albumId);
		file.setPreviewBytes(jpeg.toByteArray());
		file.setComment(comment);
		file.setBackgroundCategoryId(-1);
		TableFile.insertFile(mDb, file);
		// The id is read back as the last file in the database, so this relies on the insert above
		// being the newest row.
		return TableFile.getLastFileIdInDb(mDb);
	}

	private ArrayList<String> names() {
		ArrayList<String> names = new ArrayList<String>();
		// In the albums' display order, so tests can compare positions as well as membership.
		for (TableAlbum a : TableAlbum.getAllAlbumsOrderIndex(mDb)) names.add(a.getName());
		return names;
	}

	/** Create, rename, delete and restore albums on the album screen. */
	@Test
	public void createRenameDeleteRestoreAlbums() throws Exception {
		AlbumActivityNew screen = Robolectric.buildActivity(AlbumActivityNew.class).setup().get();
		Host.tap(screen, "+ New album");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etAlbumName)).setText("Trip");
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogSave).performClick();
		Host.waitFor(() -> names().contains("Trip"));
		// A new album is listed after the two default albums.
		assertEquals("[Draft, My Album, Trip]", names().toString());

		// In edit mode, a tap on an album's name opens the same name dialog as creating one, now
		// used to rename.
		Host.tap(screen, mApp.getString(R.string.btStr_AlbumPhoto_Edit));
		Host.tap(screen, "Trip");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etAlbumName)).setText("Holiday");
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogSave).performClick();
		// Waits for the list as well as the database, because the row search below reads the
		// list's laid-out views.
		Host.waitFor(() -> names().contains("Holiday") && Host.findByText(screen.getWindow().getDecorView(), "Holiday") != null);
		assertTrue(names().contains("Holiday"));

		ListView list = (ListView) screen.findViewById(R.id.lvDragSort);
		View holidayRow = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			View name = row.findViewById(R.id.tv_AlbumScreen_Name);
			if (name != null && "Holiday".equals(((android.widget.TextView) name).getText().toString())) holidayRow = row;
		}
		holidayRow.findViewById(R.id.btnDeleteAlbum).performClick();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> !names().contains("Holiday"));
		assertFalse(names().contains("Holiday"));
		// The deleted album is still kept among the deleted ones, which is what Restore brings
		// back next.
		assertEquals(1, TableAlbum.getDeletedAlbums(mDb).size());

		Host.tap(screen, mApp.getString(R.string.restore));
		Host.waitFor(() -> names().contains("Holiday"));
		assertTrue(names().contains("Holiday"));
	}

	/** The last album besides the draft can't be deleted. */
	@Test
	public void lastAlbumIsKept() throws Exception {
		// With only the two default albums, the one delete button that edit mode shows must be
		// refused with the error message, and both albums remain.
		AlbumActivityNew screen = Robolectric.buildActivity(AlbumActivityNew.class).setup().get();
		Host.tap(screen, mApp.getString(R.string.btStr_AlbumPhoto_Edit));
		ListView list = (ListView) screen.findViewById(R.id.lvDragSort);
		Host.waitFor(() -> deleteButton(list) != null);
		deleteButton(list).performClick();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& mApp.getString(R.string.tvStr_Dialog_DeleteErrorMessage).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(mApp.getString(R.string.tvStr_Dialog_DeleteErrorMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(2, TableAlbum.getAllAlbums(mDb).size());
	}

	/**
	 * The first row whose delete button is visible, or null until edit mode has laid them out,
	 * which is why callers poll it.
	 */
	private static View deleteButton(ListView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View delete = list.getChildAt(i).findViewById(R.id.btnDeleteAlbum);
			if (delete != null && delete.getVisibility() == View.VISIBLE) return delete;
		}
		return null;
	}

	/** Dragging an album by its handle reorders the albums. */
	@Test
	public void dragReordersAlbums() throws Exception {
		album("Trip");
		album("Party");
		AlbumActivityNew screen = Robolectric.buildActivity(AlbumActivityNew.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lvDragSort);
		Host.waitFor(() -> list.getChildCount() >= 4);
		Host.tap(screen, mApp.getString(R.string.btStr_AlbumPhoto_Edit));
		// The rows are picked by counting back from the end of the list's laid-out children: the
		// second from the end is taken as Party's row, the fourth as My Album's.
		Host.waitFor(() -> list.getChildAt(list.getChildCount() - 2).findViewById(R.id.ivDragAlbum).isShown());
		View partyRow = list.getChildAt(list.getChildCount() - 2);
		View handle = partyRow.findViewById(R.id.ivDragAlbum);
		// x is the handle's centre measured from its parent's left edge, y the row's centre in
		// list coordinates; the drag goes straight to My Album's centre in one move.
		int x = handle.getLeft() + handle.getWidth() / 2;
		int y = partyRow.getTop() + partyRow.getHeight() / 2;
		View myAlbumRow = list.getChildAt(list.getChildCount() - 4);
		int toY = myAlbumRow.getTop() + myAlbumRow.getHeight() / 2;
		long t = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, x, toY, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, x, toY, 0));
		Host.waitFor(() -> names().indexOf("Party") < names().indexOf("My Album"));
		ArrayList<String> order = names();
		assertTrue(order.toString(), order.indexOf("Party") < order.indexOf("My Album"));
	}

	/**
	 * The photo of the grid cell with this comment, once every cell's preview task, which sets the
	 * cell's click listener, has ended on the one serial executor.
	 */
	private static View cell(android.app.Activity screen, String comment) throws Exception {
		// A latch queued on the serial executor runs only after every preview task queued before
		// it has ended, because that executor runs one task at a time in order.
		java.util.concurrent.CountDownLatch queued = new java.util.concurrent.CountDownLatch(1);
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
		Host.waitFor(() -> queued.getCount() == 0);
		// Their ends, posted to the main thread before the latch's turn came.
		shadowOf(Looper.getMainLooper()).idle();
		View label = Host.findByText(screen.findViewById(R.id.gv_AlbumDetail_Photo), comment);
		// The photo view is looked up beside the comment label, inside the label's parent cell.
		return ((View) label.getParent()).findViewById(R.id.ivPhoto);
	}

	/** An album's photos, deleted and moved to another album. */
	@Test
	public void albumDetailDeletesAndMovesPhotos() throws Exception {
		int my = TableAlbum.getDefaultAlbum(mDb).getId();
		int trip = album("Trip");
		int first = photo(my, "Sea", 0xFF2196F3);
		int second = photo(my, "Hill", 0xFF4CAF50);
		int third = photo(my, "Sun", 0xFFFFC107);
		AlbumDetailActivityNew detail = Robolectric.buildActivity(AlbumDetailActivityNew.class,
				new Intent().putExtra("id", my).putExtra("name", "My Album")).setup().get();
		Host.waitFor(() -> ((android.widget.GridView) detail.findViewById(R.id.gv_AlbumDetail_Photo)).getCount() == 3);
		// Outside edit mode, tapping a photo opens the preview.
		Host.tap(detail, "Sea");
		Host.started(PreviewPhotoActivityNew.class);

		Host.tap(detail, mApp.getString(R.string.btStr_AlbumPhoto_Edit));
		// With nothing selected, a finger on Delete asks nothing.
		View delete = Host.findByText(detail.getWindow().getDecorView(), "Delete");
		int[] at = new int[2];
		delete.getLocationInWindow(at);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			Host.touch(delete.getRootView(), action, at[0] + delete.getWidth() / 2f, at[1] + delete.getHeight() / 2f, 0);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		cell(detail, "Sea").performClick();
		Host.tap(detail, "Delete");
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Confirms only if an alert shows; the wait below holds either way.
		if (confirm != null && confirm.isShowing()) confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete has ended when its progress dialog is dismissed.
		Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, TableFile.getNumberOfFileInAlbum(mDb, my));

		cell(detail, "Hill").performClick();
		Host.tap(detail, "Move");
		// Move starts the album chooser for a result; the test builds that screen itself from the
		// recorded intent.
		Intent move = shadowOf(detail).getNextStartedActivityForResult().intent;
		AlbumListMoveActivity mover = Robolectric.buildActivity(AlbumListMoveActivity.class, move).setup().get();
		Host.tap(mover, "Trip");
		Host.waitFor(mover::isFinishing);
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(mover).getResultCode());
		assertEquals(1, TableFile.getNumberOfFileInAlbum(mDb, trip));
		// Hill, the second photo, now belongs to Trip.
		assertEquals(trip, TableFile.getFileByID(mDb, second).getAlbumId());
	}

	/** The preview pages through the photos, shares and deletes one. */
	@Test
	public void previewSharesAndDeletes() throws Exception {
		int my = TableAlbum.getDefaultAlbum(mDb).getId();
		photo(my, "Sea", 0xFF2196F3);
		photo(my, "Hill", 0xFF4CAF50);
		PreviewPhotoActivityNew preview = Robolectric.buildActivity(PreviewPhotoActivityNew.class,
				new Intent().putExtra("photoPosition", 0).putExtra("name", "My Album").putExtra("id", my)).setup().get();
		// Both the adapter and a comment must be present before the first page's comment is read.
		Host.waitFor(() -> ((com.obnorix.custom.view.MyViewPager) preview.findViewById(R.id.viewPager)).getAdapter() != null
				&& ((android.widget.TextView) preview.findViewById(R.id.tvComment)).length() > 0);
		com.obnorix.custom.view.MyViewPager pager = (com.obnorix.custom.view.MyViewPager) preview.findViewById(R.id.viewPager);
		assertEquals(2, pager.getAdapter().getCount());
		String first = ((android.widget.TextView) preview.findViewById(R.id.tvComment)).getText().toString();
		pager.setCurrentItem(1);
		Host.waitFor(() -> !first.equals(((android.widget.TextView) preview.findViewById(R.id.tvComment)).getText().toString()));
		String second = ((android.widget.TextView) preview.findViewById(R.id.tvComment)).getText().toString();
		// Comparing as a sorted set checks that the two pages showed both comments, whichever
		// order the pager uses.
		assertEquals("[Hill, Sea]", new java.util.TreeSet<String>(java.util.Arrays.asList(first, second)).toString());

		Host.tap(preview, mApp.getString(R.string.tvStr_Share));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The third share item, at index 2, leads to the share screen, which receives the path of
		// a file that exists.
		shadowOf(menu).clickOnItem(2);
		Intent share = Host.started(PreviewPhotoShareNew.class);
		assertTrue(new java.io.File(share.getStringExtra(PreviewPhotoActivityNew.PATH_FILE)).isFile());

		Host.tap(preview, "Delete");
		// In this dialog the negative button is the one that deletes, as the count falling from 2
		// to 1 shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.waitFor(() -> TableFile.getNumberOfFileInAlbum(mDb, my) == 1);
		assertEquals(1, TableFile.getNumberOfFileInAlbum(mDb, my));
	}

	/** The older album screens, started by their intents. */
	@Test
	public void olderAlbumScreens() throws Exception {
		int my = TableAlbum.getDefaultAlbum(mDb).getId();
		photo(my, "Sea", 0xFF2196F3);
		AlbumActivity albums = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		Host.waitFor(() -> ((ListView) albums.findViewById(R.id.lv_AlbumScreen_AlbumName)).getCount() > 0);
		// At least the two default albums are listed.
		assertTrue(((ListView) albums.findViewById(R.id.lv_AlbumScreen_AlbumName)).getCount() >= 2);

		AlbumDetailActivity detail = Robolectric.buildActivity(AlbumDetailActivity.class,
				new Intent().putExtra("id", my).putExtra("name", "My Album")).setup().get();
		Host.waitFor(() -> ((android.widget.GridView) detail.findViewById(R.id.gv_AlbumDetail_Photo)).getCount() == 1);
		assertEquals(1, ((android.widget.GridView) detail.findViewById(R.id.gv_AlbumDetail_Photo)).getCount());

		PreviewPhotoActivity preview = Robolectric.buildActivity(PreviewPhotoActivity.class,
				new Intent().putExtra("photoPosition", 0).putExtra("name", "My Album").putExtra("id", my)).setup().get();
		Host.waitFor(() -> ((com.obnorix.custom.view.MyViewPager) preview.findViewById(R.id.viewPager)).getAdapter() != null);
		assertEquals(1, ((com.obnorix.custom.view.MyViewPager) preview.findViewById(R.id.viewPager)).getAdapter().getCount());

		EditAlbumNameActivity edit = Robolectric.buildActivity(EditAlbumNameActivity.class).setup().get();
		((EditText) edit.findViewById(R.id.ed_EditAlbum_Name)).setText("Winter");
		Host.tap(edit, mApp.getString(R.string.done));
		// Checked straight after the tap, with no wait, so the rename screen saves before its tap
		// returns.
		assertTrue(names().contains("Winter"));
	}

	/** Photos are picked from the device's folders for the editor. */
	@Test
	public void customGalleryPicksPhotos() throws Exception {
		// Three device photos in two folders: Camera holds two, Trip one.
		Host.DevicePhotos.PATHS.clear();
		Host.DevicePhotos.PATHS.addAll(java.util.Arrays.asList("/sdcard/DCIM/Camera/a.jpg", "/sdcard/DCIM/Camera/b.jpg", "/sdcard/Pictures/Trip/c.jpg"));
		// The fake photo store is registered under the "media" authority, so the media queries of
		// the gallery screens reach it.
		Robolectric.setupContentProvider(Host.DevicePhotos.class, "media");
		CustomGalleryAlbumActivity folders = Robolectric.buildActivity(CustomGalleryAlbumActivity.class).setup().get();
		ListView list = (ListView) folders.findViewById(R.id.lv_album);
		assertEquals(2, list.getCount());
		// Each folder row shows its name with its photo count.
		Host.tap(folders, "Camera (2)");
		org.robolectric.shadows.ShadowActivity.IntentForResult open = shadowOf(folders).getNextStartedActivityForResult();
		assertEquals("Camera", open.intent.getStringExtra("album_name"));

		AndroidCustomGalleryActivity grid = Robolectric.buildActivity(AndroidCustomGalleryActivity.class, open.intent).setup().get();
		// Waits for two laid-out cells, not just the adapter's count, since a cell's first child
		// is clicked next.
		Host.waitFor(() -> ((android.widget.GridView) grid.findViewById(R.id.PhoneImageGrid)).getChildCount() == 2);
		android.widget.GridView cells = (android.widget.GridView) grid.findViewById(R.id.PhoneImageGrid);
		assertEquals(2, cells.getCount());
		((android.view.ViewGroup) cells.getChildAt(0)).getChildAt(0).performClick();
		Host.tap(grid, mApp.getString(R.string.done));
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(grid).getResultCode());
		ArrayList<String> picked = shadowOf(grid).getResultIntent().getStringArrayListExtra("gallery_list_path");
		assertEquals(1, picked.size());

		// The grid's result is handed to the folder screen, which must pass the same picked paths
		// on as its own result.
		shadowOf(folders).receiveResult(open.intent, android.app.Activity.RESULT_OK, shadowOf(grid).getResultIntent());
		assertEquals(picked, shadowOf(folders).getResultIntent().getStringArrayListExtra("gallery_list_path"));
	}
}
