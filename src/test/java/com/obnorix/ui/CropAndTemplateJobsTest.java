/*
 * Drives the photo editor, the cropper and the template screen under Robolectric with native
 * graphics, so masks and cut photos are drawn as real pixels. Each test opens screens by building
 * activities from the intents the previous screen started, and answers result-based starts itself
 * through receiveResult. The editor helper waits for the "is_updated" preference and a laid-out
 * canvas, then closes the help overlay. galleryPhoto writes a solid-colour JPEG and returns its
 * path as the pick answer. cropWith runs the cropper on the editor's crop intent, checks mask
 * sizing and pin placement, and feeds the cut back to the editor.
 */
package com.obnorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import com.obnorix.Host;
import com.obnorix.R;
import com.obnorix.custom.view.PhotoView;
import com.obnorix.newcropimage.CropImageActivity2;
import com.obnorix.ui.newphotos.NewEditPhotoActivity;
import com.obnorix.utils.SessionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorlatix.multitouch.controller.ImageItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Jobs 13 and 14: cropping a photo, and templates; the cut is drawn for real. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropAndTemplateJobsTest {

	/**
	 * Each test starts from cleared session data and with external storage reported as mounted, so
	 * the JPEGs galleryPhoto writes there can be opened. With the Choreographer paused, frames
	 * come only as the clock is moved.
	 */
	@Before
	public void start() throws Exception {
		Host.showStatusBar();
		SessionData.clearAllSessionData();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowChoreographer.setPaused(true);
	}

	/**
	 * Builds and sets up the editor from the given intent, then waits for two things: the
	 * "is_updated" preference becoming true, and the photo view having a nonzero width. Touches
	 * are then sent at canvas coordinates taken from entities. If the help overlay is visible it
	 * is closed through its button, so later taps reach the editor's bars.
	 */
	private static NewEditPhotoActivity editor(Intent intent) throws Exception {
		NewEditPhotoActivity editor = Robolectric.buildActivity(NewEditPhotoActivity.class, intent).setup().get();
		Host.waitFor(() -> SessionData.getPrefs().getBoolean("is_updated", false) && editor.findViewById(R.id.photoView).getWidth() > 0);
		if (editor.findViewById(R.id.rl_help_screen).getVisibility() == View.VISIBLE) editor.findViewById(R.id.btn_help_close).performClick();
		return editor;
	}

	/** Runs the editor once, as the app does, which seeds the default content; then closes it. */
	private static void seed() throws Exception {
		org.robolectric.android.controller.ActivityController<NewEditPhotoActivity> c = Robolectric.buildActivity(
				NewEditPhotoActivity.class, new Intent().putExtra("use_draft", false)).setup();
		// Only the preference is awaited here, not the layout, because this editor's canvas is
		// never touched. The controller is kept so the activity can then be driven through pause,
		// stop and destroy.
		Host.waitFor(() -> SessionData.getPrefs().getBoolean("is_updated", false));
		c.pause().stop().destroy();
	}

	/** A photo in the gallery, as the pick dialog hands it back. */
	private static ArrayList<String> galleryPhoto(String name, int width, int height, int color) throws Exception {
		// The file goes to the root of external storage. The bitmap is one solid colour of the
		// given size, compressed as JPEG at quality 90. The list holds that single path, in the
		// form the editor reads from the "gallery_list_path" extra.
		File f = new File(Environment.getExternalStorageDirectory(), name);
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		FileOutputStream out = new FileOutputStream(f);
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(f.getPath());
		return paths;
	}

	/**
	 * Looks through every entity on the canvas and keeps the last one whose type is PHOTO. If none
	 * is, it returns null.
	 */
	private static ImageItem photoItem(PhotoView photoView) {
		ImageItem photo = null;
		for (org.lorlatix.multitouch.controller.MultiTouchEntity e : photoView.getmImages()) {
			if (((ImageItem) e).getmType() == org.lorlatix.multitouch.controller.ImageEntity.ImageEntityType.PHOTO) photo = (ImageItem) e;
		}
		return photo;
	}

	/** Whether a dialog (the app's progress) shows. */
	private static boolean busy() {
		// The latest dialog Robolectric recorded counts only while it still shows, so a dismissed
		// progress dialog reads as not busy. If no dialog was ever shown, the answer is false.
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	/** Cuts the photo with the mask whose thumbnail is given and hands the result back to the editor. */
	private static CropImageActivity2 cropWith(NewEditPhotoActivity editor, ShadowActivity.IntentForResult crop, int thumbnailId) throws Exception {
		// The cropper is built from the very intent the editor started. The wait lets its loading
		// dialog close before the image area is measured.
		CropImageActivity2 cropper = Robolectric.buildActivity(CropImageActivity2.class, crop.intent).setup().get();
		Host.waitFor(() -> !busy());
		// The masks are sized for the image area that shows.
		assertEquals(cropper.findViewById(R.id.imageLayout).getHeight(), cropper.getImagePainterDimension()[1]);
		// Clicking a mask thumbnail starts more work behind a dialog, so the test waits again
		// before reading the painter.
		cropper.findViewById(thumbnailId).performClick();
		Host.waitFor(() -> !busy());
		// The pin sits on the mask's lower right corner as drawn, kept inside the image area.
		android.widget.ImageView painter = cropper.getImagePainter();
		View pin = cropper.findViewById(R.id.imgvPin);
		// The drawable's lower right corner, in its own pixels, is mapped through the painter's
		// image matrix into view coordinates. For example, a 200 by 100 drawable scaled by 2 and
		// shifted by 10 maps to (410, 210).
		float[] corner = { painter.getDrawable().getIntrinsicWidth(), painter.getDrawable().getIntrinsicHeight() };
		painter.getImageMatrix().mapPoints(corner);
		android.widget.RelativeLayout.LayoutParams at = (android.widget.RelativeLayout.LayoutParams) pin.getLayoutParams();
		// The pin is placed by its layout margins, so its centre is a margin plus half its width.
		// Half the width is used for both axes.
		float half = pin.getWidth() / 2f;
		int[] area = cropper.getImagePainterDimension();
		// Each axis is clamped so the pin's centre stays at least half a pin inside the area. With
		// an area 480 wide, a pin 40 wide and the corner mapped at 470, the expected centre is
		// min(470, 460) = 460, so leftMargin must be 440, within one pixel.
		assertEquals(Math.min(corner[0], area[0] - half), at.leftMargin + half, 1);
		assertEquals(Math.min(corner[1], area[1] - half), at.topMargin + half, 1);
		// Done finishes the cropper. Because the two activities are built separately, its result
		// intent is handed to the editor by hand with receiveResult.
		Host.tap(cropper, cropper.getString(R.string.done));
		Host.waitFor(() -> cropper.isFinishing());
		shadowOf(editor).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		return cropper;
	}

	/** A photo is cut out with a mask and comes back into the editor. */
	@Test
	public void cropAPhotoWithAMask() throws Exception {
		NewEditPhotoActivity editor = editor(new Intent().putExtra("use_draft", false));
		ArrayList<String> paths = galleryPhoto("p.jpg", 300, 300, 0xFF3F51B5);
		Host.tap(editor, "Photo");
		// Tapping Photo shows a choice dialog whose second item starts the gallery pick for
		// result. That start is answered at once with the one-path list.
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("gallery_list_path", paths));
		PhotoView photoView = (PhotoView) editor.findViewById(R.id.photoView);
		Host.waitFor(() -> photoView.getmImages().size() == 1);
		ImageItem photo = (ImageItem) photoView.getmImages().get(0);
		// The drawable is kept so the crop's effect can be seen as a different drawable object on
		// the photo entity.
		android.graphics.drawable.Drawable before = photo.getmDrawable();
		// The down is sent at the photo's centre and held until the edit bar shows, which selects
		// it. The up follows at the same point with a later time of 600.
		Host.touch(photoView, MotionEvent.ACTION_DOWN, photo.getCenterX(), photo.getCenterY(), 0);
		Host.waitFor(() -> editor.findViewById(R.id.ll_bar_edit).getVisibility() == View.VISIBLE);
		Host.touch(photoView, MotionEvent.ACTION_UP, photo.getCenterX(), photo.getCenterY(), 600);
		Host.tap(editor, "Crop");
		ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
		// The editor must start the cropper for result with code 9993. cropWith replays this same
		// intent, so the result comes back under that code.
		assertEquals(9993, crop.requestCode);

		CropImageActivity2 cropper = cropWith(editor, crop, R.id.thumbnailImageView1);
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		// The result is handled on the editor's own schedule, so the test waits until the first
		// entity holds another drawable. Reference comparison is enough because a new drawable
		// object is expected.
		Host.waitFor(() -> before != ((ImageItem) photoView.getmImages().get(0)).getmDrawable());
		assertNotSame(before, ((ImageItem) photoView.getmImages().get(0)).getmDrawable());
	}

	/** A default template opens in the editor with its photo slot, stamp and text placed. */
	@Test
	public void defaultTemplateOpensInTheEditor() throws Exception {
		seed();
		TemplateScreenActivity templates = Robolectric.buildActivity(TemplateScreenActivity.class).setup().get();
		Host.waitFor(() -> ((android.widget.LinearLayout) templates.findViewById(R.id.llTemplateCategory)).getChildCount() > 0);
		// The first row's imageView2 opens a template in the editor. The started intent is read
		// rather than followed, and then passed to the editor helper.
		View row = ((android.widget.LinearLayout) templates.findViewById(R.id.llTemplateCategory)).getChildAt(0);
		row.findViewById(R.id.imageView2).performClick();
		Intent open = shadowOf(templates).getNextStartedActivity();
		assertEquals(NewEditPhotoActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra(TemplateScreenActivity.USE_TEMPLATE_KEY, false));

		NewEditPhotoActivity editor = editor(open);
		PhotoView photoView = (PhotoView) editor.findViewById(R.id.photoView);
		// The template places three entities. Their type names are sorted so the check does not
		// depend on drawing order.
		Host.waitFor(() -> photoView.getmImages().size() == 3);
		ArrayList<String> types = new ArrayList<String>();
		for (org.lorlatix.multitouch.controller.MultiTouchEntity e : photoView.getmImages()) types.add(((ImageItem) e).getmType().name());
		java.util.Collections.sort(types);
		assertEquals("[ITEM, PHOTO, TEXT]", types.toString());
		// Its background came with it.
		assertNotNull(com.obnorix.db.table.TableTemplateFile.getTemplateByID(SessionData.getReadableDb(),
				open.getIntExtra(TemplateScreenActivity.TEMPLATE_ID_KEY, -1)).getBackgroundBytes());

		// The template is now in the history.
		templates.findViewById(R.id.rl_temp_history).performClick();
		// The history page is swapped into fl_template as a ScrollView whose inner group holds the
		// entries. The wait therefore checks both the view type and that at least one entry
		// exists.
		android.view.ViewGroup shown = (android.view.ViewGroup) templates.findViewById(R.id.fl_template);
		Host.waitFor(() -> shown.getChildAt(0) instanceof android.widget.ScrollView
				&& ((android.view.ViewGroup) ((android.widget.ScrollView) shown.getChildAt(0)).getChildAt(0)).getChildCount() >= 1);
		android.widget.ScrollView history = (android.widget.ScrollView) shown.getChildAt(0);
		assertTrue(((android.view.ViewGroup) history.getChildAt(0)).getChildCount() >= 1);
		// Back on the templates, the space kept under the draft bar ends their list again.
		templates.findViewById(R.id.rl_temp).performClick();
		android.widget.LinearLayout rows = (android.widget.LinearLayout) templates.findViewById(R.id.llTemplateCategory);
		// assertSame checks that the screen's mImvDraftBarTrans field is the very view at the end
		// of the rows, not just an equal one.
		assertSame(templates.mImvDraftBarTrans, rows.getChildAt(rows.getChildCount() - 1));
	}

	/** A template from the server is downloaded with the packs it uses, and opens in the editor. */
	@Test
	public void serverTemplateIsDownloaded() throws Exception {
		// The server starts before seed and is stopped in finally, so a failing assertion still
		// shuts it down.
		localserver.LocalServer server = Host.startServer();
		try {
			seed();
			TemplateScreenActivity templates = Robolectric.buildActivity(TemplateScreenActivity.class).setup().get();
			android.widget.LinearLayout rows = (android.widget.LinearLayout) templates.findViewById(R.id.llTemplateCategory);
			// The blank and default templates, then the server's.
			Host.waitFor(() -> rows.getChildCount() > 2 && rows.getChildAt(2).findViewById(R.id.imageView1).hasOnClickListeners());
			View serverRow = rows.getChildAt(2);
			serverRow.findViewById(R.id.imageView1).performClick();
			Host.waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
			org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
			// This wait is given 90 as its limit. Each round completes pending downloads for the
			// screen, then peeks for a started activity without taking it off the queue.
			Host.waitFor(90, () -> {
				Host.completeDownloads(templates);
				return shadowOf(templates).peekNextStartedActivity() != null;
			});
			Intent open = shadowOf(templates).getNextStartedActivity();
			assertEquals(NewEditPhotoActivity.class.getName(), open.getComponent().getClassName());
			// After the download, both the template and the stamp pack it uses are found in the
			// database by their identifiers.
			assertNotNull(com.obnorix.db.table.TableTemplateFile.getTemplateByProductIden(SessionData.getReadableDb(), "template.party"));
			assertNotNull(com.obnorix.db.table.TableItemCategory.getItemCategoryByIdentifier(SessionData.getReadableDb(), "stamp.sweets"));
		} finally {
			server.stop();
		}
	}

	/** A template's photo slot is filled with a photo from the gallery, cut to the slot. */
	@Test
	public void templatePhotoSlotIsFilled() throws Exception {
		seed();
		TemplateScreenActivity templates = Robolectric.buildActivity(TemplateScreenActivity.class).setup().get();
		Host.waitFor(() -> ((android.widget.LinearLayout) templates.findViewById(R.id.llTemplateCategory)).getChildCount() > 0);
		((android.widget.LinearLayout) templates.findViewById(R.id.llTemplateCategory)).getChildAt(0).findViewById(R.id.imageView2).performClick();
		NewEditPhotoActivity editor = editor(shadowOf(templates).getNextStartedActivity());
		PhotoView photoView = (PhotoView) editor.findViewById(R.id.photoView);
		Host.waitFor(() -> photoView.getmImages().size() == 3);
		ImageItem slot = photoItem(photoView);
		// Before it is filled, the template's photo entity is marked as a template item.
		assertTrue(slot.isTemplate());
		android.graphics.drawable.Drawable empty = slot.getmDrawable();
		Host.touch(photoView, MotionEvent.ACTION_DOWN, slot.getCenterX(), slot.getCenterY(), 0);
		// A ProgressDialog is also an AlertDialog, so it is excluded; the wait ends only on the
		// choice dialog the slot press opens.
		Host.waitFor(() -> {
			android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog);
		});
		Host.touch(photoView, MotionEvent.ACTION_UP, slot.getCenterX(), slot.getCenterY(), 600);
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		ArrayList<String> paths = galleryPhoto("slot.jpg", 300, 400, 0xFFE91E63);
		ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		// Filling a slot starts the gallery pick for result with code 9996.
		assertEquals(9996, pick.requestCode);
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("gallery_list_path", paths));
		// Starts that went before are passed over.
		Host.waitFor(() -> {
			// The editor may queue other starts before the cropper. Each head entry that is not
			// 9993 is taken off. The wait ends when the head is the crop start, which is then read
			// below.
			ShadowActivity.IntentForResult next = shadowOf(editor).peekNextStartedActivityForResult();
			if (next != null && next.requestCode != 9993) shadowOf(editor).getNextStartedActivityForResult();
			return next != null && next.requestCode == 9993;
		});
		ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(9993, crop.requestCode);
		cropWith(editor, crop, R.id.thumbnailImageView2);
		// photoItem is asked again on each check rather than reusing slot. The check therefore
		// holds whether the editor swaps the drawable on the same entity or puts a new photo
		// entity in its place.
		Host.waitFor(() -> empty != photoItem(photoView).getmDrawable());
		assertNotSame(empty, photoItem(photoView).getmDrawable());
	}
}
