/*
 * Robolectric tests that drive the store screens (the web store, the featured store, the ranking
 * lists and the downloaded list) against a local server started for each test. They check results
 * in the session's writeable database, where a downloaded pack is a TableItemCategory row with its
 * TableItemProduct items. start prepares state in a fixed order: it clears session data, starts
 * the server, marks external storage mounted, initialises session data and only then takes the
 * database. Each test sets the static SessionData.PRODUCT_TYPE to "stamp" before building a store
 * activity. Robolectric starts no activities itself, so each next screen is built from the intent
 * the previous one recorded.
 */
package com.obnorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.util.Billing;
import com.obnorix.Host;
import com.obnorix.R;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.ui.buyproduct.activities.DownloadCategoryActivity;
import com.obnorix.ui.buyproduct.activities.FeaturedActivity;
import com.obnorix.ui.buyproduct.web.WebStoreActivity;
import com.obnorix.utils.SessionData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

import localserver.LocalServer;

/** Jobs 20 to 23: the web store, the featured store, rankings and the downloaded list. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
	/**
	 * A server is started in start and stopped in stop, so each test gets its own.
	 */
	private LocalServer mServer;
	private Application mApp;
	private SQLiteDatabase mDb;

	@Before
	public void start() throws Exception {
		Host.showStatusBar();
		SessionData.clearAllSessionData();
		mServer = Host.startServer();
		mApp = RuntimeEnvironment.getApplication();
		// External storage is marked mounted before initAllSessionData and before download writes
		// its log under getExternalStorageDirectory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SessionData.initAllSessionData(mApp);
		// Taken only after initAllSessionData; the tests read download results from this database.
		mDb = SessionData.getWriteableDb();
	}

	@After
	public void stop() {
		// JUnit runs this after every test, failing ones too, so no server stays running.
		mServer.stop();
	}

	/**
	 * Tests treat a null result as a pack that was never downloaded.
	 */
	private TableItemCategory downloaded(String identifier) {
		return TableItemCategory.getItemCategoryByIdentifier(mDb, identifier);
	}

	/** Runs the app and the download service until the pack's items are all in the database. */
	private void untilDownloaded(String identifier, int items) throws Exception {
		// Each round first lets pending downloads finish, then checks. downloaded is called again
		// each time, so the count comes from a fresh query. For example, "stamp.sweets" with 3
		// passes only once its row exists and it has 3 items.
		Host.waitFor(() -> {
			Host.completeDownloads(mApp);
			return downloaded(identifier) != null && TableItemProduct.countItemsOfCategory(mDb, downloaded(identifier).getId()) == items;
		});
	}

	/** The web store of stamps, opened from Home. */
	private static WebView webStore() {
		// This static field stays set after the activity is built, so it also holds for later code
		// in the same test.
		SessionData.PRODUCT_TYPE = "stamp";
		WebStoreActivity store = Robolectric.buildActivity(WebStoreActivity.class).setup().get();
		return (WebView) store.findViewById(R.id.wvStore);
	}

	/** A link of the store page, followed as the page's WebView does. */
	private static void follow(WebView web, String link) {
		// Calls the WebViewClient the activity installed, so the link goes through the app's own
		// link handling instead of being loaded as a page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
	}

	/** Follows an item's download link until the app's sell-type check, which it logs to a file, has ended. */
	private static void download(WebView web, String identifier) throws Exception {
		File log = new File(Environment.getExternalStorageDirectory(), "PapeERORRRR.txt");
		// Deleted first, so log.length() > 0 can only become true through the check this call
		// starts.
		log.delete();
		follow(web, "papeaction://downloadDetail?product_identifier=" + identifier);
		Host.waitFor(() -> log.length() > 0);
	}

	/** A free item is downloaded from the web store into the database. */
	@Test
	public void webStoreDownloadsAFreeItem() throws Exception {
		WebView web = webStore();
		// The store first loads the recommended page, at the URL that ServerUrl.of gives for the
		// store address.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(com.obnorix.http.ServerUrl.of("http://stamp.store.example/store/webview/recommended")));
		// A free item needs no purchase answer, so the link is followed directly and
		// untilDownloaded does the waiting.
		follow(web, "papeaction://downloadDetail?product_identifier=stamp.sweets");
		untilDownloaded("stamp.sweets", 3);
		TableItemCategory sweets = downloaded("stamp.sweets");
		assertEquals("Sweets", sweets.getName());
		assertEquals(3, TableItemProduct.countItemsOfCategory(mDb, sweets.getId()));
	}

	/** A paid item is not downloaded while unpaid, and its button comes back; once paid, it is. */
	@Test
	public void webStorePaidItemNeedsPayment() throws Exception {
		WebView web = webStore();
		download(web, "stamp.animals");
		Billing.answerPurchase((android.app.Activity) web.getContext());
		// With no payment, the activity loads JS_RESET_DOWNLOAD into the page, which brings the
		// download button back, and stores nothing.
		assertEquals(WebStoreActivity.JS_RESET_DOWNLOAD, shadowOf(web).getLastLoadedUrl());
		assertNull(downloaded("stamp.animals"));
		Billing.paid("stamp.animals");
		// Billing.reset runs in finally, so the paid mark is undone even if the download or an
		// assertion fails.
		try {
			download(web, "stamp.animals");
			Billing.answerPurchase((android.app.Activity) web.getContext());
			untilDownloaded("stamp.animals", 3);
			assertEquals(3, TableItemProduct.countItemsOfCategory(mDb, downloaded("stamp.animals").getId()));
		} finally {
			Billing.reset();
		}
	}

	/** The store's page lists the type's items with links to their pages, which the store opens. */
	@Test
	public void webStorePageLinksToItems() throws Exception {
		WebView web = webStore();
		// The page is read straight from the local server, because the WebView only records the
		// URL it was told to load.
		String html = new String(new java.net.URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8");
		// Group 1 captures the whole href of the stamp.sweets item link, up to its closing quote,
		// so it can be followed unchanged.
		java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"(papeaction://cat\\?product_identifier=stamp.sweets[^\"]*)\"").matcher(html);
		// The page is the assertion message, so a failure shows what the server returned.
		assertTrue(html, link.find() && !html.contains("background.sky"));
		// Following the item link makes the store load the item's page; the page is then fetched
		// to check it links to the item's download.
		follow(web, link.group(1));
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.startsWith(com.obnorix.http.ServerUrl.of("http://stamp.store.example/store/webview/cat?product_identifier=stamp.sweets")));
		String detail = new String(new java.net.URL(page).openStream().readAllBytes(), "UTF-8");
		assertTrue(detail, detail.contains("papeaction://downloadDetail?product_identifier=stamp.sweets"));
	}

	/** An item's page is opened with whether it is downloaded. */
	@Test
	public void webStoreOpensAnItemPage() throws Exception {
		SessionData.PRODUCT_TYPE = "stamp";
		// With PRODUCT_IDEN_KEY set, the store opens the item's page instead of the recommended
		// page.
		WebStoreActivity store = Robolectric.buildActivity(WebStoreActivity.class,
				new Intent().putExtra(WebStoreActivity.PRODUCT_IDEN_KEY, "stamp.words")).setup().get();
		WebView web = (WebView) store.findViewById(R.id.wvStore);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.startsWith(com.obnorix.http.ServerUrl.of("http://stamp.store.example/store/webview/cat?product_identifier=stamp.words")));
		// The pack has not been downloaded in this test, so the page is opened with downloaded=0.
		assertTrue(page, page.contains("downloaded=0"));
	}

	/** The featured store lists the type's items; a paid item's page is refused and ready again, a free one downloads. */
	@Test
	public void featuredStoreAndItemDetail() throws Exception {
		SessionData.PRODUCT_TYPE = "stamp";
		FeaturedActivity featured = Robolectric.buildActivity(FeaturedActivity.class).setup().get();
		android.widget.LinearLayout recommended = (android.widget.LinearLayout) ((android.view.View) featured
				.findViewById(R.id.llRecommendedCategory));
		// The list fills in after the server answers, so the test waits for it before tapping.
		Host.waitFor(() -> Host.findByText(featured.getWindow().getDecorView(), "Sweets") != null);
		Host.tap(featured, "Animals");
		// The intent the tap recorded is used to build the detail screen by hand.
		DownloadCategoryActivity paid = Robolectric.buildActivity(DownloadCategoryActivity.class,
				shadowOf(featured).getNextStartedActivity()).setup().get();
		android.widget.Button button = (android.widget.Button) paid.findViewById(R.id.btnDownloadTop);
		// Clicking happens only once the item table has rows, that is, once the item's data has
		// been shown.
		Host.waitFor(() -> ((android.widget.TableLayout) paid.findViewById(R.id.tblDownloadItem)).getChildCount() > 0);
		button.performClick();
		Billing.answerPurchase(paid);
		// An unpaid answer puts back the plain download label and re-enables the button.
		assertEquals(paid.getString(R.string.download), button.getText().toString());
		assertTrue(button.isEnabled());
		assertNull(downloaded("stamp.animals"));

		Host.tap(featured, "Sweets");
		Intent detail = shadowOf(featured).getNextStartedActivity();
		assertEquals(DownloadCategoryActivity.class.getName(), detail.getComponent().getClassName());

		DownloadCategoryActivity item = Robolectric.buildActivity(DownloadCategoryActivity.class, detail).setup().get();
		Host.waitFor(() -> ((android.widget.TableLayout) item.findViewById(R.id.tblDownloadItem)).getChildCount() > 0);
		item.findViewById(R.id.btnDownloadTop).performClick();
		untilDownloaded("stamp.sweets", 3);
		assertEquals(3, TableItemProduct.countItemsOfCategory(mDb, downloaded("stamp.sweets").getId()));
	}

	/** The ranking lists paid and free items; the more-list pages on with a pull. */
	@Test
	public void rankingAndMoreList() throws Exception {
		SessionData.PRODUCT_TYPE = "stamp";
		FeaturedActivity featured = Robolectric.buildActivity(FeaturedActivity.class).setup().get();
		// The Ranking tab puts its lists into flContainer; "Words" showing there means they have
		// loaded.
		Host.waitFor(() -> Host.findByText(featured.getWindow().getDecorView(), "Sweets") != null);
		Host.tap(featured, "Ranking");
		Host.waitFor(() -> Host.findByText(featured.findViewById(R.id.flContainer), "Words") != null);
		android.view.View container = featured.findViewById(R.id.flContainer);
		assertNotNull(Host.findByText(container.findViewById(R.id.llPaidCategory), "Animals"));
		assertNotNull(Host.findByText(container.findViewById(R.id.llFreeCategory), "Sweets"));
		Host.click(Host.findByText(container.findViewById(R.id.llFreeCategory), "More…"));
		Intent more = shadowOf(featured).getNextStartedActivity();
		assertEquals(com.obnorix.ui.buyproduct.activities.MoreFeatureActivity.class.getName(), more.getComponent().getClassName());

		com.obnorix.ui.buyproduct.activities.MoreFeatureActivity list = Robolectric.buildActivity(
				com.obnorix.ui.buyproduct.activities.MoreFeatureActivity.class, more).setup().get();
		com.handmark.pulltorefresh.library.PullToRefreshListView pull = (com.handmark.pulltorefresh.library.PullToRefreshListView) list.findViewById(R.id.listView1);
		// A header and a footer alone already make 2 entries, so more than 2 means items have
		// arrived.
		Host.waitFor(() -> pull.getRefreshableView().getAdapter() != null && pull.getRefreshableView().getAdapter().getCount() > 2);
		// One header, the two free stamps, one footer.
		assertEquals(4, pull.getRefreshableView().getAdapter().getCount());

		// The paid list, once the device turns, still opens an item.
		Host.click(Host.findByText(container.findViewById(R.id.llPaidCategory), "More…"));
		// The controller is kept so that recreate can rebuild the activity, as a device rotation
		// does.
		org.robolectric.android.controller.ActivityController<com.obnorix.ui.buyproduct.activities.MoreFeatureActivity> paid = Robolectric.buildActivity(
				com.obnorix.ui.buyproduct.activities.MoreFeatureActivity.class, shadowOf(featured).getNextStartedActivity()).setup();
		paid.recreate();
		com.handmark.pulltorefresh.library.PullToRefreshListView paidList = (com.handmark.pulltorefresh.library.PullToRefreshListView) paid.get().findViewById(R.id.listView1);
		Host.waitFor(() -> paidList.getRefreshableView().getAdapter().getCount() > 2);
		// Position 0 is the header, so position 1 is the first item.
		paidList.getRefreshableView().performItemClick(null, 1, 0);
		assertEquals(DownloadCategoryActivity.class.getName(), shadowOf(paid.get()).getNextStartedActivity().getComponent().getClassName());
	}

	/** Downloaded packs are listed, deleted and restored. */
	@Test
	public void downloadedListDeletesAndRestores() throws Exception {
		// A pack is downloaded through the store first, so the downloaded list has a row.
		follow(webStore(), "papeaction://downloadDetail?product_identifier=stamp.words");
		untilDownloaded("stamp.words", 3);

		com.obnorix.ui.buyproduct.activities.ListDownloadedCategoryActivity list = Robolectric.buildActivity(
				com.obnorix.ui.buyproduct.activities.ListDownloadedCategoryActivity.class).setup().get();
		Host.waitFor(() -> Host.findByText(list.getWindow().getDecorView(), "Words") != null);
		android.view.View name = Host.findByText(list.getWindow().getDecorView(), "Words");
		// The row is the name's grandparent in the list's row layout.
		android.view.View row = (android.view.View) name.getParent().getParent();
		// The name shows, beside the arrow at the row's right.
		assertTrue(name.getWidth() > 0);
		// The arrow's right edge matches the row's inner right edge. For example, a 480-wide row
		// with 16 padding puts the arrow's right at 464.
		assertEquals(row.getWidth() - row.getPaddingRight(), row.findViewById(R.id.ivRightArrow).getRight());

		// A long press asks to delete the pack and opens nothing.
		Host.touch(row, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0);
		// Holding for a second, with the up event at 1000 ms, lasts longer than the platform's
		// long-press timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Host.touch(row, android.view.MotionEvent.ACTION_UP, 10, 10, 1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(list).getNextStartedActivity());
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Tapping the delete text puts the list into delete mode, which shows each row's delete
		// icon.
		Host.tap(list, mApp.getString(R.string.delete_text));
		android.view.View delete = row.findViewById(R.id.imvDelete);
		assertEquals(android.view.View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Confirms the dialog with its positive button.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting only sets the row's deleted flag; the row stays, so it can be restored.
		Host.waitFor(() -> downloaded("stamp.words").getIsDeleted() == 1);
		assertEquals(1, downloaded("stamp.words").getIsDeleted());

		// The list restores the packs of the type being shown.
		SessionData.PRODUCT_TYPE = "stamp";
		// Restoring sets the flag back to 0.
		Host.tap(list, mApp.getString(R.string.restore));
		Host.waitFor(() -> downloaded("stamp.words").getIsDeleted() == 0);
		assertEquals(0, downloaded("stamp.words").getIsDeleted());
	}
}
