/*
 * Robolectric tests that drive the app's print flows screen by screen against a local server. Each
 * test builds an activity and taps or clicks through it. It takes the next started Intent from the
 * activity's shadow and builds the following activity from that Intent. Print photos are inserted
 * as print-history data rows that hold a JPEG preview. The chosen print type lives in the
 * "print_type_key" preference, which later screens read to pick their path. The final checks read
 * back the history tables, the directories the server stores uploads in, or the URL a web view
 * loaded.
 */
package com.obnorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.TextView;

import com.obnorix.Host;
import com.obnorix.R;
import com.obnorix.db.table.TablePrintHistory;
import com.obnorix.db.table.TablePrintHistoryData;
import com.obnorix.ui.print.PrintCombiniActivity;
import com.obnorix.ui.print.PrintConnectServerActivity;
import com.obnorix.ui.print.PrintProcedureNumberActivity;
import com.obnorix.ui.print.PrintTermActivity;
import com.obnorix.ui.print.PrintTypeOptionsActivity;
import com.obnorix.utils.SessionData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import localserver.LocalServer;

/** Jobs 24 to 29: printing. */
@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest {
	/**
	 * Started before each test and stopped after it. Uploads and order pages in every print flow
	 * go to this server.
	 */
	private LocalServer mServer;
	private Application mApp;
	/**
	 * Writable session database opened in setup. printPhoto inserts into it, and the tests query
	 * print history from it.
	 */
	private SQLiteDatabase mDb;

	@Before
	public void start() throws Exception {
		Host.showStatusBar();
		SessionData.clearAllSessionData();
		mServer = Host.startServer();
		mApp = RuntimeEnvironment.getApplication();
		// Set before initAllSessionData, so anything that checks external storage during setup or
		// in the print screens sees it as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SessionData.initAllSessionData(mApp);
		mDb = SessionData.getWriteableDb();
	}

	@After
	public void stop() {
		mServer.stop();
	}

	/**
	 * Returns the print type the option screens saved, or 0 when none is stored. It uses the same
	 * preference file and key as setPrintType.
	 */
	private int printType() {
		return mApp.getSharedPreferences("obnorix prefs", 0).getInt("print_type_key", 0);
	}

	/** A photo made print-size in the editor, as it leaves it for the print screens. */
	private int printPhoto(int width, int height) {
		// Draws a bitmap in one solid colour at the pixel size the caller asks for. Each flow
		// passes its own size, for example 1076 by 1525 for the convenience-store basket.
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFF009688);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The bitmap is encoded as JPEG at quality 100, and those bytes become the row's preview.
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		TablePrintHistoryData row = new TablePrintHistoryData();
		row.setPreviewBytes(jpeg.toByteArray());
		// The insert's row id, narrowed to int, is what callers pass as photo_id or inside
		// list_photo_id.
		return (int) TablePrintHistoryData.insertPrintHistoryData(mDb, row);
	}

	/** Each print type is stored and opens its next screen. */
	@Test
	public void printTypes() throws Exception {
		PrintTypeOptionsActivity types = Robolectric.buildActivity(PrintTypeOptionsActivity.class).setup().get();
		// Each row holds three values: the string resource name of a button label, the print type
		// expected in preferences after tapping it, and the activity class the tap should start.
		// For example, the new-year card label stores 19 and opens the same basket screen as the
		// convenience-store label.
		String[][] choices = { { "print_combini_text", "15", PrintCombiniActivity.class.getName() },
				{ "print_new_year_card_text", "19", PrintCombiniActivity.class.getName() },
				{ "print_shiru_title", "16", PrintCombiniActivity.class.getName() },
				{ "print_musubi_text", "18", com.obnorix.ui.print.PrintMusubiIntroductionActivity.class.getName() },
				{ "print_brother_title", "18", com.obnorix.ui.print.PrintBrotherOptionActivity.class.getName() } };
		for (String[] c : choices) {
			// The label is looked up by resource name at run time, so the tap finds the button by
			// its localised text.
			Host.tap(types, mApp.getString(mApp.getResources().getIdentifier(c[0], "string", mApp.getPackageName())));
			// getNextStartedActivity removes the intent from the shadow's queue, so each pass of
			// the loop sees only the intent from its own tap.
			Intent next = shadowOf(types).getNextStartedActivity();
			assertEquals(c[0], c[2], next.getComponent().getClassName());
			assertEquals(c[0], Integer.parseInt(c[1]), printType());
		}
	}

	/** Convenience-store print: terms, upload, the reservation number, and its history. */
	@Test
	public void convenienceStorePrint() throws Exception {
		PrintTypeOptionsActivity types = Robolectric.buildActivity(PrintTypeOptionsActivity.class).setup().get();
		int photo = printPhoto(1076, 1525);
		// A new-year card basket, opened before, holds one photo only.
		setPrintType(19);
		Robolectric.buildActivity(PrintCombiniActivity.class, new Intent().putExtra("photo_id", photo)).setup();
		// Tapping the convenience-store label stores its print type in place of the 19 set above.
		// The test then adds the photo id to the started intent and builds the basket from it.
		Host.tap(types, mApp.getString(R.string.print_combini_text));
		Intent basket = shadowOf(types).getNextStartedActivity().putExtra("photo_id", photo);
		PrintCombiniActivity combini = Robolectric.buildActivity(PrintCombiniActivity.class, basket).setup().get();
		// The grid and the title are checked only once the print button has become enabled.
		Host.waitFor(() -> combini.findViewById(R.id.btnPrint).isEnabled());
		// The photo and the tile that adds another.
		assertEquals(2, ((android.widget.GridView) combini.findViewById(R.id.gv_print_combini)).getAdapter().getCount());
		assertEquals(mApp.getString(R.string.print_combini_text), ((TextView) combini.findViewById(R.id.tvTitlePrint)).getText().toString());
		assertTrue(!combini.findViewById(R.id.hypetext).isShown());
		Host.tap(combini, "Print");
		Intent terms = shadowOf(combini).getNextStartedActivity();
		assertEquals(PrintTermActivity.class.getName(), terms.getComponent().getClassName());
		PrintTermActivity term = Robolectric.buildActivity(PrintTermActivity.class, terms).setup().get();
		Host.tap(term, mApp.getString(R.string.ok));
		Intent upload = shadowOf(term).getNextStartedActivity();
		assertEquals(PrintConnectServerActivity.class.getName(), upload.getComponent().getClassName());

		// Building the upload screen sends the basket to the local server. The number screen it
		// starts carries the reservation number in its printID extra.
		PrintConnectServerActivity connect = Robolectric.buildActivity(PrintConnectServerActivity.class, upload).setup().get();
		Intent number = Host.started(PrintProcedureNumberActivity.class);
		String printId = number.getStringExtra("printID");
		assertNotNull(printId);
		// The server keeps convenience-store uploads under this directory, so its existence shows
		// that the upload reached the server.
		assertTrue(new java.io.File("target/server-store/conveni").isDirectory());

		PrintProcedureNumberActivity shown = Robolectric.buildActivity(PrintProcedureNumberActivity.class, number).setup().get();
		assertEquals(printId, ((TextView) shown.findViewById(R.id.tvPrintNumber7eleven)).getText().toString());
		assertNotNull(((android.widget.ImageView) shown.findViewById(R.id.ivProcedureTut)).getDrawable());
		// History is queried under type 15, the convenience-store type. Exactly one row, holding
		// the same number, shows the print was recorded once.
		ArrayList<TablePrintHistory> history = TablePrintHistory.getAllPrintHistoriesByType(mDb, 15);
		assertEquals(1, history.size());
		assertEquals(printId, history.get(0).getPrintNumber());
	}

	/**
	 * Writes the same preference file and key that printType reads, so a test can put the screens
	 * in a print type without tapping through the option screen.
	 */
	private void setPrintType(int type) {
		mApp.getSharedPreferences("obnorix prefs", 0).edit().putInt("print_type_key", type).commit();
	}

	/** New-year card: the option, the upload, the mall's session and order, the order page. */
	@Test
	public void newYearCardPrint() throws Exception {
		Robolectric.buildActivity(PrintTypeOptionsActivity.class).setup();
		setPrintType(19);
		ArrayList<Integer> photos = new ArrayList<Integer>();
		// One photo at this flow's size is passed to the option screen in list_photo_id.
		photos.add(printPhoto(1228, 1748));
		com.obnorix.ui.print.PrintNewYearOptionActivity options = Robolectric.buildActivity(
				com.obnorix.ui.print.PrintNewYearOptionActivity.class, new Intent().putIntegerArrayListExtra("list_photo_id", photos)).setup().get();
		// The option picked here travels to the upload screen as the int extra checked next.
		options.findViewById(R.id.btnPrintOption3).performClick();
		Intent upload = shadowOf(options).getNextStartedActivity();
		assertEquals(696, upload.getIntExtra("print_ny_option", 0));
		PrintConnectServerActivity connect = Robolectric.buildActivity(PrintConnectServerActivity.class, upload).setup().get();
		// Unlike the convenience-store path, this upload ends on a web order page rather than a
		// number screen.
		Intent page = Host.started(com.obnorix.ui.print.PrintNewYearWebviewActivity.class);
		// The upload screen, whose Back does nothing, is left behind as on the other print paths.
		assertTrue(connect.isFinishing());
		String entrance = page.getStringExtra("print_ny_url");
		// The entrance must point at this test's server: its own url, then the mall order path and
		// an id.
		assertTrue(entrance, entrance.startsWith(mServer.url() + "/mall/order?id="));
		com.obnorix.ui.print.PrintNewYearWebviewActivity web = Robolectric.buildActivity(
				com.obnorix.ui.print.PrintNewYearWebviewActivity.class, page).setup().get();
		// The web view must load the entrance URL unchanged.
		assertEquals(entrance, shadowOf((android.webkit.WebView) web.findViewById(R.id.wvNewYear)).getLastLoadedUrl());
	}

	/** Seal print: the sheets are counted, uploaded, and the order page opens. */
	@Test
	public void sealPrint() throws Exception {
		Robolectric.buildActivity(PrintTypeOptionsActivity.class).setup();
		setPrintType(16);
		int photo = printPhoto(1205, 1772);
		ArrayList<Integer> divides = new ArrayList<Integer>();
		divides.add(2);
		PrintCombiniActivity combini = Robolectric.buildActivity(PrintCombiniActivity.class,
				new Intent().putExtra("photo_id", photo).putIntegerArrayListExtra("list_divide", divides)).setup().get();
		Host.waitFor(() -> combini.findViewById(R.id.btnPrint).isEnabled());
		// One sheet is too few.
		Host.tap(combini, "Print");
		// With one sheet, Print shows the sheet-number dialog instead of starting the upload.
		assertEquals(mApp.getString(R.string.print_seal_sheet_number_dialog_message),
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		android.widget.GridView grid = (android.widget.GridView) combini.findViewById(R.id.gv_print_combini);
		// The first tile's plus button raises its sheet count, after which the same Print tap
		// starts the upload screen.
		grid.getChildAt(0).findViewById(R.id.btnPlusNumber).performClick();
		Host.tap(combini, "Print");
		Intent upload = shadowOf(combini).getNextStartedActivity();
		assertEquals(PrintConnectServerActivity.class.getName(), upload.getComponent().getClassName());
		// Seal orders open the order page at this base URL, followed by the photo id.
		assertOrderPage(upload, "http://katachisystem.com/index.php?photoid=");
	}

	/** Uploads the basket, then the order page that the app opens shows the uploaded photo's page. */
	private static void assertOrderPage(Intent upload, String pageOfPhoto) throws Exception {
		// Building the upload screen runs the upload. The seal web page it starts is shared by the
		// seal and musubi paths.
		Robolectric.buildActivity(PrintConnectServerActivity.class, upload).setup();
		Intent page = Host.started(com.obnorix.ui.print.PrintSealWebviewActivity.class);
		com.obnorix.ui.print.PrintSealWebviewActivity web = Robolectric.buildActivity(
				com.obnorix.ui.print.PrintSealWebviewActivity.class, page).setup().get();
		// The expected URL is the base with the page intent's photo_id appended, so photo 5 gives
		// the base followed by 5.
		assertEquals(pageOfPhoto + page.getIntExtra("photo_id", -1),
				shadowOf((android.webkit.WebView) web.findViewById(R.id.wv_print_shiru_page)).getLastLoadedUrl());
	}

	/** Brother Wi-Fi print: the printer found is chosen and each photo is printed. */
	@Test
	public void brotherPrint() throws Exception {
		// Each run gets a fresh output directory named with nanoTime, so a job file left by an
		// earlier run cannot satisfy the wait below.
		java.io.File out = new java.io.File("target/brother-jobs-" + System.nanoTime());
		// These properties name the printer the list screen finds and the directory print jobs are
		// written to. They are cleared in finally so that other tests see neither.
		System.setProperty("obnorix.brother.printers", "DCP-J963N@printer-1");
		System.setProperty("obnorix.brother.output", out.getPath());
		try {
			Robolectric.buildActivity(PrintTypeOptionsActivity.class).setup();
			com.obnorix.ui.print.PrintBrotherOptionActivity brother = Robolectric.buildActivity(
					com.obnorix.ui.print.PrintBrotherOptionActivity.class).setup().get();
			Host.tap(brother, "L size photo");
			// The L-size photo option stores print type 12.
			assertEquals(12, printType());
			ArrayList<Integer> photos = new ArrayList<Integer>();
			photos.add(printPhoto(1121, 1571));
			ArrayList<Integer> counts = new ArrayList<Integer>();
			// Two copies of the one photo, which the job file is expected to record as
			// copyCount=2.
			counts.add(2);
			com.obnorix.ui.print.PrintBrotherListPrinterActivity printers = Robolectric.buildActivity(
					com.obnorix.ui.print.PrintBrotherListPrinterActivity.class,
					new Intent().putIntegerArrayListExtra("list_photo_id", photos).putIntegerArrayListExtra("list_number", counts)).setup().get();
			Host.tap(printers, "DCP-J963N");
			Intent task = Host.started(com.obnorix.ui.print.PrintBrotherPrintTaskActivity.class);
			org.robolectric.android.controller.ActivityController<com.obnorix.ui.print.PrintBrotherPrintTaskActivity> printing = Robolectric.buildActivity(
					com.obnorix.ui.print.PrintBrotherPrintTaskActivity.class, task).setup();
			// The test waits for job0.txt to exist before reading it, because the print task
			// writes it after setup.
			Host.waitFor(() -> new java.io.File(out, "job0.txt").isFile());
			String job = new String(java.nio.file.Files.readAllBytes(new java.io.File(out, "job0.txt").toPath()));
			assertTrue(job, job.contains("paperSize=PhotoL") && job.contains("copyCount=2"));
			// The screen is recreated only after the result dialog has appeared. After recreate,
			// the dialog is found by its fragment tag on the new activity instance.
			Host.waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
			// The result dialog is created again when the screen is, on a turn of the device.
			printing.recreate();
			assertNotNull(printing.get().getFragmentManager().findFragmentByTag("PrintErrorDialog"));
		} finally {
			System.clearProperty("obnorix.brother.printers");
			System.clearProperty("obnorix.brother.output");
		}
	}

	/** A print in the history is previewed, and printing it again shows its number. */
	@Test
	public void historyPreviewAndReprint() throws Exception {
		// Runs the whole convenience-store flow first, so that one type-15 history row with a
		// print number exists.
		convenienceStorePrint();
		// Type 15, the type of the row made above, is stored before the history screen is opened.
		setPrintType(15);
		TablePrintHistory printed = TablePrintHistory.getAllPrintHistoriesByType(mDb, 15).get(0);
		com.obnorix.ui.print.PrintHistoryActivity history = Robolectric.buildActivity(com.obnorix.ui.print.PrintHistoryActivity.class).setup().get();
		android.widget.ListView list = (android.widget.ListView) history.findViewById(R.id.lvPrintHistory);
		// Rows and their thumbnails fill in after setup, so the test waits until the first row
		// holds at least one photo view before clicking it.
		Host.waitFor(() -> list.getChildCount() > 0 && ((android.view.ViewGroup) list.getChildAt(0).findViewById(R.id.llPhotos)).getChildCount() > 0);
		((android.view.ViewGroup) list.getChildAt(0).findViewById(R.id.llPhotos)).getChildAt(0).performClick();
		Intent preview = shadowOf(history).getNextStartedActivity();
		assertEquals(com.obnorix.ui.print.PreviewPrintedHistory.class.getName(), preview.getComponent().getClassName());
		com.obnorix.ui.print.PreviewPrintedHistory screen = Robolectric.buildActivity(com.obnorix.ui.print.PreviewPrintedHistory.class, preview).setup().get();
		Host.waitFor(() -> ((android.support.v4.view.ViewPager) screen.findViewById(R.id.viewPager)).getAdapter() != null);
		// The preview pager has one page, for the one photo that was printed.
		assertEquals(1, ((android.support.v4.view.ViewPager) screen.findViewById(R.id.viewPager)).getAdapter().getCount());
		Host.tap(screen, mApp.getString(R.string.print_ny_his_print_again_btn));
		Intent again = shadowOf(screen).getNextStartedActivity();
		assertEquals(PrintProcedureNumberActivity.class.getName(), again.getComponent().getClassName());
		// Printing again opens the number screen with the print number already stored in history.
		assertEquals(printed.getPrintNumber(), again.getStringExtra("printID"));
	}

	/** Musubi print: the card type and front, then the upload and the order page. */
	@Test
	public void musubiPrint() throws Exception {
		Robolectric.buildActivity(PrintTypeOptionsActivity.class).setup();
		setPrintType(18);
		com.obnorix.ui.print.PrintMusubiChooseTypeActivity type = Robolectric.buildActivity(
				com.obnorix.ui.print.PrintMusubiChooseTypeActivity.class).setup().get();
		type.findViewById(R.id.btn_type_love).performClick();
		Intent fronts = shadowOf(type).getNextStartedActivity();
		com.obnorix.ui.print.PrintMusubiChooseFrontActivity front = Robolectric.buildActivity(
				com.obnorix.ui.print.PrintMusubiChooseFrontActivity.class, fronts).setup().get();
		android.widget.GridView grid = (android.widget.GridView) front.findViewById(R.id.gv_musubi_front);
		// The wait needs at least two tiles, because the click below takes the second one, at
		// position 1.
		Host.waitFor(() -> grid.getChildCount() > 1);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent albums = shadowOf(front).getNextStartedActivity();
		assertEquals(AlbumActivityNew.class.getName(), albums.getComponent().getClassName());
		ArrayList<Integer> frontRes = albums.getIntegerArrayListExtra("list_front_res");
		// The second front of the love type is the green front drawable, which is passed on to the
		// album screen in list_front_res.
		assertEquals(R.drawable.musubi_love_green, (int) frontRes.get(0));

		// The basket is built directly with a new photo and the chosen front, without going
		// through the album screen.
		PrintCombiniActivity combini = Robolectric.buildActivity(PrintCombiniActivity.class,
				new Intent().putExtra("photo_id", printPhoto(744, 1144)).putIntegerArrayListExtra("list_front_res", frontRes)).setup().get();
		Host.waitFor(() -> combini.findViewById(R.id.btnPrint).isEnabled());
		combini.findViewById(R.id.btnPrint).performClick();
		Intent upload = shadowOf(combini).getNextStartedActivity();
		// Musubi orders go through the same order-page helper with their own base URL. The server
		// stores their images under omusubi_image.
		assertOrderPage(upload, "http://www.omusubi.katachisystem.com/?photoid=");
		assertTrue(new java.io.File("target/server-store/omusubi_image").isDirectory());
		// Each photo's count is kept with its front, for a reprint to send again.
		int photo = upload.getIntegerArrayListExtra("list_photo_id").get(0);
		// A non-zero front resource on the photo's row shows that the history data has been
		// written, so the count can then be compared.
		Host.waitFor(() -> TablePrintHistoryData.getPrintHistoryDataById(mDb, photo).getMusubiFrontRes() != 0);
		assertEquals((int) upload.getIntegerArrayListExtra("list_number").get(0), TablePrintHistoryData.getPrintHistoryDataById(mDb, photo).getOrderNum());
	}
}
