/*
 * Robolectric tests of the app's shell around Home: which screen each button, menu item, link and
 * notification opens, with a local server answering the app's requests. Setup clears session data,
 * starts the server and adds a device account. The helper home() builds Home and waits until its
 * start-up update is done. The helper next() turns an activity's next started intent into a class,
 * or null when none was started. The tests tap views by label and pop intents from the activity
 * shadows. They then check preferences, dialogs, web view URLs and the devices the server has
 * recorded.
 */
package com.obnorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ToggleButton;

import com.obnorix.GCMIntentService;
import com.obnorix.Host;
import com.obnorix.R;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.ui.buyproduct.web.WebStoreActivity;
import com.obnorix.ui.newphotos.FirstTutorialScreenActivity;
import com.obnorix.ui.newphotos.TutorialScreenActivity;
import com.obnorix.ui.print.PrintTypeOptionsActivity;
import com.obnorix.utils.SessionData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import localserver.LocalServer;

/** Jobs 2 and 4 to 9 of the app's shell, from Home. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
	/**
	 * Started in setup and stopped in teardown. One test stops it early so that the push-setting
	 * request fails.
	 */
	private LocalServer mServer;
	private Application mApp;

	@Before
	public void start() throws Exception {
		Host.showStatusBar();
		SessionData.clearAllSessionData();
		mServer = Host.startServer();
		mApp = RuntimeEnvironment.getApplication();
		// A device account is added before every test. storeWithoutAnAccountAsksForOne removes it
		// again.
		shadowOf(android.accounts.AccountManager.get(mApp)).addAccount(new android.accounts.Account("user@example.com", "com.google"));
	}

	@After
	public void stop() {
		mServer.stop();
	}

	private HomeScreenActivity home() throws Exception {
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		// The test waits for is_updated, so Home's start-up work is finished before any test taps
		// or reads the database.
		Host.waitFor(() -> SessionData.getPrefs().getBoolean("is_updated", false));
		return home;
	}

	private Class<?> next(android.app.Activity activity) throws Exception {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Returns null when nothing was started or the intent has no component. Class.forName lets
		// callers compare the result with a class literal.
		return intent == null || intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
	}

	/** Each of Home's buttons opens its screen. */
	@Test
	public void homeButtonsOpenTheirScreens() throws Exception {
		HomeScreenActivity home = home();
		// Each pair is a button label and the name of the class its tap should start. next() pops
		// one intent per tap, so each assertion sees only its own button's screen.
		String[][] buttons = { { "New", "com.obnorix.ui.TemplateScreenActivity" }, { "Album", "com.obnorix.ui.AlbumActivityNew" },
				{ "Store", WebStoreActivity.class.getName() }, { "Contact", ContactUsActivity.class.getName() },
				{ "Menu", HomeMenuActivity.class.getName() }, { "Tips", TutorialScreenActivity.class.getName() } };
		for (String[] b : buttons) {
			Host.tap(home, b[0]);
			Class<?> opened = next(home);
			assertEquals(b[0], b[1], opened == null ? null : opened.getName());
		}
		// Print is for Japan only.
		assertEquals(View.GONE, home.findViewById(R.id.rlPrintBtn).getVisibility());
	}

	/** In Japan, Print opens the print types. */
	@Test
	@Config(qualifiers = "ja-rJP")
	public void printOpensPrintTypesInJapan() throws Exception {
		// The qualifier sets the resource locale, and the default Locale is set to Japan as well.
		// It is reset to US in finally so later tests run under US.
		java.util.Locale.setDefault(java.util.Locale.JAPAN);
		try {
			HomeScreenActivity home = home();
			assertEquals(View.VISIBLE, home.findViewById(R.id.rlPrintBtn).getVisibility());
			Host.tap(home, "Print");
			assertEquals(PrintTypeOptionsActivity.class, next(home));
		} finally {
			java.util.Locale.setDefault(java.util.Locale.US);
		}
	}

	/** The store needs an account on the device; without one Home says so. */
	@Test
	public void storeWithoutAnAccountAsksForOne() throws Exception {
		// All accounts are removed before Home is built, so the store check finds none.
		shadowOf(android.accounts.AccountManager.get(mApp)).removeAllAccounts();
		HomeScreenActivity home = home();
		Host.tap(home, "Store");
		// No screen starts. Instead, the latest dialog carries the setup message.
		assertNull(next(home));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.setup_ggPlay), shadowOf(dialog).getMessage().toString());
	}

	/** Packs whose time has run out are named in a notice. */
	@Test
	public void expiredPacksAreNamed() throws Exception {
		SessionData.initAllSessionData(mApp);
		TableItemCategory font = new TableItemCategory();
		font.setName("Old Font");
		font.setProductType("font");
		font.setProductIdentifier("font.old");
		font.setDuration(3);
		// The download time is set 10 days back, 10 × 86,400,000 ms, so with the duration of 3 set
		// above the pack is expected to have run out.
		font.setDownloadedTime(System.currentTimeMillis() - 10 * 86400000L);
		TableItemCategory.insertItemCategory(SessionData.getWriteableDb(), font);
		home();
		// The wait checks the message itself, so an earlier dialog without the pack's name does
		// not end it.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Old Font"));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Old Font"));
	}

	/** The app registers for push on start and tells the server; a push posts a notification. */
	@Test
	public void pushRegistrationAndMessages() throws Exception {
		// A fixed ANDROID_ID is the key under which the server is expected to record the device.
		Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		home();
		Host.waitFor(() -> shadowOf(mApp).peekNextStartedService() != null);
		// Robolectric records started services without running them, so the registration service
		// is run explicitly.
		Host.runStartedServices(mApp);
		Host.waitFor(() -> !com.google.android.gcm.GCMRegistrar.getRegistrationId(mApp).isEmpty());
		String token = com.google.android.gcm.GCMRegistrar.getRegistrationId(mApp);
		assertFalse(token.isEmpty());
		// The next start reports the device with its token.
		SessionData.clearAllSessionData();
		// Clearing session data and building Home again makes the second start.
		home();
		Host.waitFor(() -> mServer.devices.containsKey("device-1"));
		// The server must map the device id to the same token that the registration stored.
		assertEquals(token, mServer.devices.get("device-1"));

		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		// onMessage is called through reflection with setAccessible, with the service as the
		// receiver.
		java.lang.reflect.Method onMessage = GCMIntentService.class.getDeclaredMethod("onMessage", Context.class, Intent.class);
		onMessage.setAccessible(true);
		onMessage.invoke(service, mApp, new Intent().putExtra("message", "New stamps!"));
		// Notification id 0 is read after each message, so the second message is expected under
		// the same id.
		Notification n = shadowOf(nm).getNotification(0);
		assertNotNull(n);
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(HomeScreenActivity.class.getName(), opens.getComponent().getClassName());
		onMessage.invoke(service, mApp, new Intent().putExtra("message", "Update").putExtra("type", "new_app_version"));
		// A message of type new_app_version opens a VIEW intent whose data contains the app's
		// package, instead of opening Home.
		opens = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, opens.getAction());
		assertTrue(opens.getData().toString().contains("com.obnorix"));
	}

	/** Turning push off is saved once the server has it; with no server it is turned back. */
	@Test
	public void pushSettingIsSavedOnlyWhenTheServerAnswers() throws Exception {
		// The push setting is exercised with a registration id already held.
		com.google.android.gcm.GCMRegistrar.register(mApp);
		Host.runStartedServices(mApp);
		Host.waitFor(() -> !com.google.android.gcm.GCMRegistrar.getRegistrationId(mApp).isEmpty());
		// EnablePush starts on, so the toggle starts checked and one click turns it off.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("EnablePush", true).commit();
		PushNotiSettingActivity screen = Robolectric.buildActivity(PushNotiSettingActivity.class).setup().get();
		ToggleButton toggle = (ToggleButton) screen.findViewById(R.id.togglebtn_setting_noti);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		Host.waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("EnablePush", true));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("EnablePush", true));

		// With the server stopped, the next click fails and shows the push error dialog.
		mServer.stop();
		toggle.performClick();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.push_notification_error), shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Turning the toggle back sends again; that reply, a failure too, is awaited so that it lands in this test.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != error);
		// Toggle and preference both stay off, because the failed attempt to turn push on changed
		// neither.
		assertFalse(toggle.isChecked());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("EnablePush", true));
	}

	/** The menu's and the contact screen's items. */
	@Test
	public void menuAndContactItems() throws Exception {
		SessionData.initAllSessionData(mApp);
		HomeMenuActivity menu = Robolectric.buildActivity(HomeMenuActivity.class).setup().get();
		Host.tap(menu, "Tips");
		assertEquals(TutorialScreenActivity.class, next(menu));
		Host.tap(menu, mApp.getString(R.string.tvStr_Contact_Comment));
		// The mail intent is read from the application's shadow. The ACTION_SEND intent is the one
		// wrapped in its EXTRA_INTENT.
		Intent mail = shadowOf(mApp).getNextStartedActivity();
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The first recipient is the support address from resources.
		assertEquals(mApp.getString(R.string.edStr_SupportEmail), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		Host.tap(menu, mApp.getString(R.string.tvStr_Contact_Terms));
		assertEquals(HomeMenuTermActivity.class, next(menu));
		Host.tap(menu, mApp.getString(R.string.push_notification_setting));
		assertEquals(PushNotiSettingActivity.class, next(menu));

		ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
		Host.tap(contact, mApp.getString(R.string.tvStr_Contact_Terms));
		assertEquals(HomeMenuTermActivity.class, next(contact));
		Host.tap(contact, "Credits");
		assertEquals(CreditsActivity.class, next(contact));

		HomeMenuTermActivity terms = Robolectric.buildActivity(HomeMenuTermActivity.class).setup().get();
		// The terms screen's text includes the heading "Terms of use".
		assertTrue(((android.widget.TextView) terms.findViewById(R.id.tv_term)).getText().toString().contains("Terms of use"));
	}

	/** Tips from Home load the tips page; the other tutorials close. */
	@Test
	public void tutorials() throws Exception {
		SessionData.initAllSessionData(mApp);
		// With from_home set to true, the screen has a web view that loads the tips URL from
		// resources.
		TutorialScreenActivity tips = Robolectric.buildActivity(TutorialScreenActivity.class,
				new Intent().putExtra("from_home", true)).setup().get();
		WebView web = (WebView) tips.findViewById(R.id.wv_tips);
		assertEquals(mApp.getString(R.string.url_tips), shadowOf(web).getLastLoadedUrl());
		Host.tap(tips, mApp.getString(R.string.close));
		assertTrue(tips.isFinishing());

		TutorialScreenActivity old = Robolectric.buildActivity(TutorialScreenActivity.class).setup().get();
		// Without from_home, the screen has no wv_tips view at all, and Close still finishes it.
		assertNull(old.findViewById(R.id.wv_tips));
		Host.tap(old, mApp.getString(R.string.close));
		assertTrue(old.isFinishing());

		FirstTutorialScreenActivity first = Robolectric.buildActivity(FirstTutorialScreenActivity.class).setup().get();
		Host.tap(first, mApp.getString(R.string.close));
		assertTrue(first.isFinishing());
	}

	/** The in-app browser's deep link goes to the store item; its links are routed. */
	@Test
	public void inAppBrowserDeepLinkAndLinks() throws Exception {
		SessionData.initAllSessionData(mApp);
		// A VIEW intent with the app's scheme and a product_id query opens the store at that
		// product, passed in PRODUCT_IDEN_KEY.
		WebViewActivity deepLink = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("obnorix://?product_id=stamp.sweets"))).setup().get();
		Intent store = shadowOf(deepLink).getNextStartedActivity();
		assertEquals(WebStoreActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("stamp.sweets", store.getStringExtra(WebStoreActivity.PRODUCT_IDEN_KEY));

		WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class,
				new Intent().putExtra("url", "http://www.store-site.example/news")).setup().get();
		WebView web = (WebView) browser.findViewById(R.id.wvContent);
		assertEquals("http://www.store-site.example/news", shadowOf(web).getLastLoadedUrl());
		// A link whose query holds target=_browser leaves the app. Here "…/sale/?target=_browser"
		// becomes a VIEW intent for "…/sale", with the query and trailing slash removed.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.store-site.example/sale/?target=_browser");
		Intent external = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals("http://www.store-site.example/sale", external.getData().toString());
	}

	/** Home's ad banner comes from the server; its links open the store item or the in-app browser. */
	@Test
	public void homeBannerLinks() throws Exception {
		HomeScreenActivity home = home();
		WebView banner = (WebView) home.findViewById(R.id.wvAdv);
		// The banner's client and URL are set only after the server replies, so the test waits for
		// both.
		Host.waitFor(() -> shadowOf(banner).getWebViewClient() != null && shadowOf(banner).getLastLoadedUrl() != null);
		String ad = shadowOf(banner).getLastLoadedUrl();
		// The ad page must come from the local server's ad path.
		assertTrue(ad, ad.startsWith(mServer.url() + "/api/1/girl/ad/"));
		// A tap on the page's link to the Words stamps.
		java.util.regex.Matcher words = java.util.regex.Pattern.compile("href=\"(obnorix:[^\"]*)\">Words<")
				.matcher(new String(new java.net.URL(ad).openStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
		assertTrue(words.find());
		// Following that app-scheme link opens the store at stamp.words.
		shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, words.group(1));
		Intent store = shadowOf(home).getNextStartedActivity();
		assertEquals(WebStoreActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("stamp.words", store.getStringExtra(WebStoreActivity.PRODUCT_IDEN_KEY));
		// An ordinary http link stays in the app and opens the in-app browser with the URL in its
		// url extra.
		shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "http://www.store-site.example/event");
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://www.store-site.example/event", page.getStringExtra("url"));
	}

	/** The sharing screens, with no Facebook or Twitter sign-in, post nothing. */
	@Test
	public void sharingScreensWithoutSignIn() throws Exception {
		SessionData.initAllSessionData(mApp);
		FacebookPostActivity facebook = Robolectric.buildActivity(FacebookPostActivity.class, new Intent().putExtra("id", 1)).setup().get();
		((android.widget.EditText) facebook.findViewById(R.id.ed_FacebookPost_Message)).setText("Look");
		Host.tap(facebook, mApp.getString(R.string.done));
		// Posting with no sign-in leaves the screen open and starts nothing.
		assertFalse(facebook.isFinishing());
		assertNull(shadowOf(facebook).getNextStartedActivity());

		com.obnorix.ui.newphotos.FacebookAlbumsPicker albums = Robolectric.buildActivity(com.obnorix.ui.newphotos.FacebookAlbumsPicker.class).setup().get();
		// The main looper is idled so that pending work runs before the album list is counted, and
		// with no open session the list stays empty.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, ((android.widget.ListView) albums.findViewById(R.id.lvAlbumsFacebooks)).getCount());
		assertFalse(com.facebook.Session.getActiveSession().isOpened());

		TwitterPostActivity twitter = Robolectric.buildActivity(TwitterPostActivity.class, new Intent().putExtra("id", 1)).setup().get();
		assertNotNull(twitter.findViewById(R.id.ed_TweetPost_Message));
		// A MyTwitter built on the post screen reports that no one is logged in.
		assertFalse(new com.obnorix.twitter.MyTwitter(twitter).isTwitterLoggedInAlready());
	}
}
