/*
 * Drives the photo editor under Robolectric through its main edits: stamps that are added, dragged
 * and selected; ordering, deleting and undoing; styled text; backgrounds; gallery photos; drafts;
 * and saving. Each test starts from cleared session data, mounted storage and a paused
 * Choreographer. It opens a blank editor through editor(), whose controller is kept in mEditor so
 * a test can later save state and take that editor down. Entities are moved and selected by raw
 * touch events sent at their centres. Draft and album counts are read back from the database, and
 * results between screens are handed over by hand with receiveResult.
 */
package com.obnorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.obnorix.Host;
import com.obnorix.R;
import com.obnorix.custom.view.PhotoView;
import com.obnorix.db.table.TableItem;
import com.obnorix.ui.newphotos.NewEditPhotoActivity;
import com.obnorix.utils.SessionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorlatix.multitouch.controller.MultiTouchEntity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/** Jobs 10 to 12: the editor. */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
	/**
	 * The application object, set in start(). The save test uses it to load a drawable that other
	 * screens share.
	 */
	private Application mApp;

	@Before
	public void start() throws Exception {
		Host.showStatusBar();
		SessionData.clearAllSessionData();
		// Taken from Robolectric before each test, so it is the application of that test's
		// environment.
		mApp = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The editor's help arrow moves for ever: frames come only as the clock moves.
		ShadowChoreographer.setPaused(true);
	}

	/**
	 * Controller of the editor last opened by editor(). addStyledText uses it to save instance
	 * state and destroy the editor.
	 */
	private org.robolectric.android.controller.ActivityController<NewEditPhotoActivity> mEditor;

	/** Opens a blank photo, as New → blank does, with the help closed. */
	private NewEditPhotoActivity editor() throws Exception {
		mEditor = Robolectric.buildActivity(NewEditPhotoActivity.class, new Intent().putExtra("use_draft", false)).setup();
		NewEditPhotoActivity editor = mEditor.get();
		// Both the "is_updated" preference and a laid-out canvas are awaited before any touch is
		// sent at canvas coordinates.
		Host.waitFor(() -> SessionData.getPrefs().getBoolean("is_updated", false) && editor.findViewById(R.id.photoView).getWidth() > 0);
		View help = editor.findViewById(R.id.rl_help_screen);
		if (help.getVisibility() == View.VISIBLE) editor.findViewById(R.id.btn_help_close).performClick();
		return editor;
	}

	private static PhotoView canvas(NewEditPhotoActivity editor) {
		return (PhotoView) editor.findViewById(R.id.photoView);
	}

	/** Presses on the entity until its bar shows. */
	private static void longPress(NewEditPhotoActivity editor, MultiTouchEntity entity) throws Exception {
		PhotoView photoView = canvas(editor);
		Host.touch(photoView, MotionEvent.ACTION_DOWN, entity.getCenterX(), entity.getCenterY(), 0);
		Host.waitFor(() -> editor.findViewById(R.id.ll_bar_edit).getVisibility() == View.VISIBLE);
		// The finger is lifted at the same point it went down, so the selected entity is not
		// moved.
		Host.touch(photoView, MotionEvent.ACTION_UP, entity.getCenterX(), entity.getCenterY(), 600);
	}

	/**
	 * Sends a down at the entity's centre, one move by (dx, dy), and an up at the new point, at
	 * times 0, 50 and 100. For an entity centred at (100, 200), a drag by (40, 30) ends at (140,
	 * 230), which is what addMoveAndSelectAStamp checks within 0.5.
	 */
	private static void drag(PhotoView photoView, MultiTouchEntity entity, float dx, float dy) {
		float x = entity.getCenterX(), y = entity.getCenterY();
		Host.touch(photoView, MotionEvent.ACTION_DOWN, x, y, 0);
		Host.touch(photoView, MotionEvent.ACTION_MOVE, x + dx, y + dy, 50);
		Host.touch(photoView, MotionEvent.ACTION_UP, x + dx, y + dy, 100);
	}

	/** Adds the stamp at this place of the first stamp page. */
	private MultiTouchEntity addStamp(NewEditPhotoActivity editor) throws Exception {
		return addStamp(editor, 0);
	}

	private MultiTouchEntity addStamp(NewEditPhotoActivity editor, int cell) throws Exception {
		// The entity count is taken first so the wait can look for exactly one more. The new stamp
		// is read at index before, the end of the list.
		int before = canvas(editor).getmImages().size();
		Host.tap(editor, "Stamp");
		Host.waitFor(() -> {
			// The grid must exist and have children before a cell can be clicked, so both are part
			// of the wait.
			GridView grid = (GridView) editor.findViewById(R.id.gv_item);
			return grid != null && grid.getChildCount() > 0;
		});
		GridView grid = (GridView) editor.findViewById(R.id.gv_item);
		((ViewGroup) grid.getChildAt(cell)).getChildAt(0).performClick();
		Host.waitFor(() -> canvas(editor).getmImages().size() == before + 1);
		assertEquals(before + 1, canvas(editor).getmImages().size());
		return canvas(editor).getmImages().get(before);
	}

	/** A stamp is added, moved by a drag, and its bar appears on a long press; on a tall screen the photo sits below the top. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void addMoveAndSelectAStamp() throws Exception {
		NewEditPhotoActivity editor = editor();
		MultiTouchEntity stamp = addStamp(editor);
		PhotoView photoView = canvas(editor);
		// The centre is captured before the drag so the move can be checked against it.
		float x = stamp.getCenterX(), y = stamp.getCenterY();
		drag(photoView, stamp, 40, 30);
		assertEquals(x + 40, stamp.getCenterX(), 0.5);
		assertEquals(y + 30, stamp.getCenterY(), 0.5);

		longPress(editor, stamp);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_bar_edit).getVisibility());
		assertEquals(View.VISIBLE, editor.mImgvPin.getVisibility());
		// The pin shows on the item's lower right corner, the handle that scales and turns it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int[] canvasAt = new int[2], pinAt = new int[2];
		photoView.getLocationOnScreen(canvasAt);
		editor.mImgvPin.getLocationOnScreen(pinAt);
		// Both locations are screen coordinates, so the canvas offset is added to the stamp's max
		// corner, which is in canvas coordinates. With the canvas at (0, 120), a stamp max of
		// (250, 300) and a 40 by 40 pin, the pin must sit at (230, 400), within one pixel.
		assertEquals(canvasAt[0] + stamp.getMaxX(), pinAt[0] + editor.mImgvPin.getWidth() / 2f, 1);
		assertEquals(canvasAt[1] + stamp.getMaxY(), pinAt[1] + editor.mImgvPin.getHeight() / 2f, 1);
	}

	/** The selected item is brought to the front, deleted, and the deletion undone. */
	@Test
	public void arrangeDeleteAndUndo() throws Exception {
		NewEditPhotoActivity editor = editor();
		MultiTouchEntity first = addStamp(editor, 0);
		MultiTouchEntity second = addStamp(editor, 1);
		PhotoView photoView = canvas(editor);
		// The second stamp is moved down 120 so that the long press at the first stamp's centre
		// lands on the first one.
		drag(photoView, second, 0, 120);
		longPress(editor, first);
		Host.tap(editor, "Front");
		// Front moves the selected item to index 1 of two, the end of the list.
		assertEquals(first, photoView.getmImages().get(1));

		Host.tap(editor, "Delete");
		// Delete removes the selected first stamp, leaving only the second at index 0. Undo brings
		// the first back, but the check does not fix its index.
		assertEquals(1, photoView.getmImages().size());
		assertEquals(second, photoView.getmImages().get(0));
		Host.tap(editor, "Undo");
		assertEquals(2, photoView.getmImages().size());
		assertTrue(photoView.getmImages().contains(first));
	}

	/** Text is typed, coloured and given a font, and stands on the canvas. */
	@Test
	public void addStyledText() throws Exception {
		NewEditPhotoActivity editor = editor();
		// Either the home screen's static font list or the editor's own must be loaded before the
		// text dialog opens.
		Host.waitFor(() -> HomeScreenActivity.sFonts != null || editor.getmFonts() != null);
		Host.tap(editor, "Text");
		// The text dialog is a support DialogFragment. Its Dialog must exist, because every
		// control is found through that dialog's window decor view.
		Host.waitFor(() -> !editor.getSupportFragmentManager().getFragments().isEmpty()
				&& ((android.support.v4.app.DialogFragment) editor.getSupportFragmentManager().getFragments().get(0)).getDialog() != null);
		android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) editor.getSupportFragmentManager().getFragments().get(0);
		View root = dialog.getDialog().getWindow().getDecorView();
		((android.widget.EditText) root.findViewById(R.id.etInputText)).setText("Hello");
		Host.click(Host.findByText(root, "Color"));
		Host.waitFor(() -> root.findViewById(R.id.gv_item) != null && ((GridView) root.findViewById(R.id.gv_item)).getChildCount() > 2);
		GridView colors = (GridView) root.findViewById(R.id.gv_item);
		((ViewGroup) colors.getChildAt(2)).getChildAt(0).performClick();
		// Clicking the third colour cell must set the input's text colour to 0xFFFF0000, and the
		// wait covers the time the change takes.
		Host.waitFor(() -> ((android.widget.EditText) root.findViewById(R.id.etInputText)).getCurrentTextColor() == 0xFFFF0000);
		assertEquals(0xFFFF0000, ((android.widget.EditText) root.findViewById(R.id.etInputText)).getCurrentTextColor());
		Host.click(Host.findByText(root, "Font"));
		Host.waitFor(() -> root.findViewById(R.id.lvFontStyle) != null && ((android.widget.ListView) root.findViewById(R.id.lvFontStyle)).getChildCount() > 2);
		android.widget.ListView fonts = (android.widget.ListView) root.findViewById(R.id.lvFontStyle);
		// The third row is clicked with its view and position 2. The resulting font style must
		// read "Bold".
		fonts.performItemClick(fonts.getChildAt(2), 2, 0);
		Host.click(Host.findByText(root, editor.getString(R.string.done)));
		PhotoView photoView = canvas(editor);
		Host.waitFor(() -> photoView.getmImages().size() == 1);
		assertEquals(1, photoView.getmImages().size());
		org.lorlatix.multitouch.controller.ImageItem text = (org.lorlatix.multitouch.controller.ImageItem) photoView.getmImages().get(0);
		assertEquals(org.lorlatix.multitouch.controller.ImageEntity.ImageEntityType.TEXT, text.getmType());
		// The text entity's drawable is a TextDrawable, so its text, colour and font can be read
		// from it directly.
		com.obnorix.ui.dialog.add_text.TextDrawable drawn = (com.obnorix.ui.dialog.add_text.TextDrawable) text.getmDrawable();
		assertEquals("Hello", drawn.getText());
		assertEquals(0xFFFF0000, drawn.getTextColor());
		assertEquals("Bold", drawn.getFontStyle());

		// Open when the device turns, the text dialog closes with the old screen.
		Host.tap(editor, "Text");
		Host.waitFor(() -> !editor.getSupportFragmentManager().getFragments().isEmpty());
		android.os.Bundle state = new android.os.Bundle();
		// Saving state, then pause, stop and destroy on the same controller, followed by a new
		// editor set up from that Bundle, takes the editor through a restart as a device turn
		// does.
		mEditor.saveInstanceState(state).pause().stop().destroy();
		NewEditPhotoActivity turned = Robolectric.buildActivity(NewEditPhotoActivity.class, editor.getIntent()).setup(state).get();
		// After the restore, no fragment remains, so the open text dialog was not brought back.
		Host.waitFor(() -> turned.getSupportFragmentManager().getFragments().isEmpty());
		assertTrue(turned.getSupportFragmentManager().getFragments().isEmpty());
	}

	/** A background is chosen from the background pages. */
	@Test
	public void changeBackground() throws Exception {
		NewEditPhotoActivity editor = editor();
		Host.tap(editor, "Background");
		Host.waitFor(() -> {
			GridView grid = (GridView) editor.findViewById(R.id.gv_item);
			return grid != null && grid.getChildCount() > 1;
		});
		GridView grid = (GridView) editor.findViewById(R.id.gv_item);
		((ViewGroup) grid.getChildAt(1)).getChildAt(0).performClick();
		// The path is set once the choice is applied. The prefix check passes the whole path as
		// its message, so a failure shows it.
		Host.waitFor(() -> editor.getBackgroundPath() != null);
		assertNotNull(editor.getBackgroundPath());
		assertTrue(editor.getBackgroundPath(), editor.getBackgroundPath().startsWith("__ITEMDOWNLOADEDPREFIX"));
	}

	/** Photos picked in the gallery are placed on the canvas. */
	@Test
	public void addPhotosFromTheGallery() throws Exception {
		NewEditPhotoActivity editor = editor();
		// Two 200 by 150 JPEGs are written under DCIM/Camera in external storage, and their paths
		// become the pick result.
		java.io.File dir = new java.io.File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		java.util.ArrayList<String> paths = new java.util.ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			java.io.File f = new java.io.File(dir, "p" + i + ".jpg");
			android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(200, 150, android.graphics.Bitmap.Config.ARGB_8888);
			bmp.eraseColor(0xFF3F51B5);
			java.io.FileOutputStream out = new java.io.FileOutputStream(f);
			bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			paths.add(f.getPath());
		}
		Host.tap(editor, "Photo");
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		// The second item of the Photo dialog must start CustomGalleryAlbumActivity for result.
		// That start is answered directly with both paths.
		assertEquals(com.obnorix.custom.CustomGalleryAlbumActivity.class.getName(), pick.intent.getComponent().getClassName());
		shadowOf(editor).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("gallery_list_path", paths));
		Host.waitFor(() -> canvas(editor).getmImages().size() == 2);
		assertEquals(2, canvas(editor).getmImages().size());
		// Two paths give two entities on the canvas, and the first is of type PHOTO.
		assertEquals(org.lorlatix.multitouch.controller.ImageEntity.ImageEntityType.PHOTO,
				((org.lorlatix.multitouch.controller.ImageItem) canvas(editor).getmImages().get(0)).getmType());
	}

	/**
	 * Returns -1 when no draft file exists, and otherwise the number of items stored for it. The
	 * discard test accepts either -1 or 0.
	 */
	private static int itemsOfDraft() {
		com.obnorix.db.table.TableDraftFile draft = com.obnorix.db.table.TableDraftFile.getDraftFile(SessionData.getReadableDb());
		return draft == null ? -1 : com.obnorix.db.table.TableItem.getAllItemsOfFile(SessionData.getReadableDb(), draft.getId()).size();
	}

	/**
	 * Counts the files stored in the draft album. getId is called on the album directly, so the
	 * draft album must exist.
	 */
	private static int photosInDraftAlbum() {
		return com.obnorix.db.table.TableFile.getNumberOfFileInAlbum(SessionData.getReadableDb(),
				com.obnorix.db.table.TableAlbum.getDraftAlbum(SessionData.getReadableDb()).getId());
	}

	/** Edits are kept in a draft that a new editor resumes, where they were and with its pin; cancelling keeps it in the draft album. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void draftIsResumedAndKeptOnCancel() throws Exception {
		NewEditPhotoActivity editor = editor();
		MultiTouchEntity stamp = addStamp(editor);
		// The stamp reaches the draft in the database on the editor's own schedule, so the count
		// is awaited.
		Host.waitFor(() -> itemsOfDraft() == 1);
		assertEquals(1, itemsOfDraft());
		editor.finish();

		// Opened by its id, as the draft album opens it.
		int draft = com.obnorix.db.table.TableDraftFile.getDraftFile(SessionData.getReadableDb()).getId();
		NewEditPhotoActivity resumed = Robolectric.buildActivity(NewEditPhotoActivity.class,
				new Intent().putExtra("use_draft", true).putExtra("draft_id", draft)).setup().get();
		Host.waitFor(() -> canvas(resumed).getmImages().size() == 1);
		assertEquals(1, canvas(resumed).getmImages().size());
		// The resumed stamp must sit within one pixel of where the first editor left it.
		assertEquals(stamp.getCenterX(), canvas(resumed).getmImages().get(0).getCenterX(), 1);
		assertEquals(stamp.getCenterY(), canvas(resumed).getmImages().get(0).getCenterY(), 1);
		// The pin shows again after the first editor closed: its picture is not recycled.
		longPress(resumed, canvas(resumed).getmImages().get(0));
		assertTrue(!((android.graphics.drawable.BitmapDrawable) resumed.mImgvPin.getDrawable()).getBitmap().isRecycled());

		Host.tap(resumed, resumed.getString(R.string.cancel));
		// Item 0 of the cancel dialog keeps the photo, which then counts as the only file in the
		// draft album.
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.waitFor(() -> photosInDraftAlbum() == 1);
		assertEquals(1, photosInDraftAlbum());
	}

	/** Cancelling and discarding leaves no draft behind. */
	@Test
	public void draftIsDiscardedOnCancel() throws Exception {
		NewEditPhotoActivity editor = editor();
		addStamp(editor);
		Host.waitFor(() -> itemsOfDraft() == 1);
		Host.tap(editor, editor.getString(R.string.cancel));
		// Item 1 of the same dialog discards it. The editor finishes, the draft album stays empty,
		// and the draft has either no file or no items.
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.waitFor(() -> editor.isFinishing());
		assertTrue(editor.isFinishing());
		assertEquals(0, photosInDraftAlbum());
		assertTrue(itemsOfDraft() <= 0);
	}

	/** The photo is saved to the chosen album, then the ad screen shows the server's ad. */
	@Test
	public void saveToAnAlbumThenTheAd() throws Exception {
		localserver.LocalServer server = Host.startServer();
		try {
			NewEditPhotoActivity editor = editor();
			addStamp(editor);
			Host.tap(editor, editor.getString(R.string.ok));
			org.robolectric.shadows.ShadowActivity.IntentForResult save = shadowOf(editor).getNextStartedActivityForResult();
			// OK must start the save screen for result under SAVE_PHOTO_REQUEST_CODE, and that
			// intent builds SavePhotoActivityNew directly.
			assertEquals(NewEditPhotoActivity.SAVE_PHOTO_REQUEST_CODE, save.requestCode);
			SavePhotoActivityNew saveScreen = Robolectric.buildActivity(SavePhotoActivityNew.class, save.intent).setup().get();
			((android.widget.EditText) saveScreen.findViewById(R.id.etSaveComment)).setText("Beach day");
			Host.tap(saveScreen, saveScreen.getString(R.string.done));
			// Done on the save screen starts AdvActivity. The intent is taken from the queue and
			// the activity is built by hand.
			Intent adv = shadowOf(saveScreen).getNextStartedActivity();
			assertEquals(AdvActivity.class.getName(), adv.getComponent().getClassName());

			AdvActivity ad = Robolectric.buildActivity(AdvActivity.class, adv).setup().get();
			int album = com.obnorix.db.table.TableAlbum.getDefaultAlbum(SessionData.getReadableDb()).getId();
			// The file count in the default album is awaited, then the file's comment is checked
			// against the text typed on the save screen.
			Host.waitFor(() -> com.obnorix.db.table.TableFile.getNumberOfFileInAlbum(SessionData.getReadableDb(), album) == 1);
			assertEquals(1, com.obnorix.db.table.TableFile.getNumberOfFileInAlbum(SessionData.getReadableDb(), album));
			assertEquals("Beach day", com.obnorix.db.table.TableFile.getListId(SessionData.getReadableDb(), album).get(0).getComment());
			Host.waitFor(() -> ad.findViewById(R.id.rlCoupon).getVisibility() == View.VISIBLE);
			assertEquals(View.VISIBLE, ad.findViewById(R.id.rlCoupon).getVisibility());
			// Its button shows below the title row, in the rest of the screen.
			View coupon = ((ViewGroup) ad.findViewById(R.id.rlCoupon)).getChildAt(0);
			Host.waitFor(() -> coupon.getHeight() > 0);
			assertTrue(coupon.getHeight() > 0);

			// Back from the ad: the save screen's answer ends editing, and the editor goes Home.
			shadowOf(editor).receiveResult(save.intent, shadowOf(saveScreen).getResultCode(), shadowOf(saveScreen).getResultIntent());
			Host.started(HomeScreenActivity.class);
			assertTrue(editor.isFinishing());
			// The placeholder picture that other screens draw stays usable.
			assertTrue(!((android.graphics.drawable.BitmapDrawable) mApp.getDrawable(R.drawable.placeholder_button)).getBitmap().isRecycled());
		} finally {
			server.stop();
		}
	}
}
