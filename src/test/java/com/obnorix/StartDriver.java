package com.obnorix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app as its launcher does, under Robolectric, and follows the steps given in the
 * system property "steps", separated by ";" (see the README's Start section for each step and
 * setting). After the start and after each step it prints the front activity (or dialog), its
 * visible views, the pages its WebViews show and the newest toast, and saves a screenshot under
 * target/screens/. It plays the host's part only: the local server for the app's servers, the
 * device's language, status bar and photos, the system's picker and camera, the download service, started
 * services, the activity stack with its results, touches and taps.
 *
 *     mvn -B test -Dtest=StartDriver -Dsurefire.failIfNoSpecifiedTests=false -Dsteps='wait;click:Album'
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = StartDriver.DeviceBack.class)
public class StartDriver {
	/** Back as on a device: Activity.onBackPressed finishes the activity through its own finish(), so an override runs. */
	@Implements(Activity.class)
	public static class DeviceBack extends ShadowActivity {
		@RealObject
		private Activity mActivity;

		@Implementation
		@Override
		protected void onBackPressed() {
			mActivity.finish();
		}
	}

	/** An activity of the stack, with the request it was started for and the results it awaits. */
	private static class Entry {
		ActivityController<? extends Activity> controller;
		int requestCode;
		boolean stopped;
		final List<Object[]> results = new ArrayList<Object[]>();
	}

	private final List<Entry> mStack = new ArrayList<Entry>();
	/** The newest request to a screen outside the app (the picker, the camera), which pick:N answers. */
	private Intent mOutside;
	private int mOutsideCode;
	private Entry mOutsideCaller;
	private List<File> mPhotos;
	private String mToast;
	private int mShot;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		System.out.println("local server: " + Host.startServer().url());
		Host.showStatusBar();
		// The device: its language, its storage and photos, and its Google account, which the store asks for.
		String qualifiers = System.getProperty("qualifiers", "");
		if (!qualifiers.isEmpty()) {
			RuntimeEnvironment.setQualifiers(qualifiers.startsWith("+") ? qualifiers : "+" + qualifiers);
			Locale.setDefault(app.getResources().getConfiguration().getLocales().get(0));
		}
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		shadowOf(android.accounts.AccountManager.get(app)).addAccount(new android.accounts.Account("user@example.com", "com.google"));
		mPhotos = Host.DevicePhotos.load(new File(System.getProperty("photos", "src/test/resources/photos")));
		System.out.println("device photos: " + mPhotos);
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
		settle();
		show("start");
		for (String step : System.getProperty("steps", "").split(";")) {
			step = step.trim();
			if (step.isEmpty()) continue;
			System.out.println("\n>>> " + step);
			step(step);
			settle();
			show(step);
		}
	}

	private void step(String step) throws Exception {
		String arg = step.substring(step.indexOf(':') + 1);
		String[] kv = arg.split("=", 2);
		if (step.equals("back")) {
			Dialog dialog = dialog();
			if (dialog != null) dialog.onBackPressed();
			else top().onBackPressed();
		} else if (step.equals("wait")) {
			for (int i = 0; i < 100; i++) {
				Thread.sleep(100);
				pump();
			}
		} else if (step.startsWith("click:")) {
			View view = waitView(arg);
			if (view != null && !view.isEnabled()) System.out.println("!!! disabled: " + arg);
			else if (view != null) Host.click(pressed(view));
		} else if (step.startsWith("type:")) {
			View view = waitView(kv[0]);
			if (view instanceof TextView) ((TextView) view).setText(kv.length > 1 ? kv[1] : "");
			else System.out.println("!!! no text view: " + kv[0]);
		} else if (step.startsWith("drag:") || step.startsWith("hold:")) {
			View view = waitView(kv[0]);
			if (view != null && kv.length > 1) touch(view, kv[1].split("[,>]"), step.startsWith("hold:"));
		} else if (step.startsWith("pick:")) {
			pick(Integer.parseInt(arg));
		} else if (step.startsWith("link:")) {
			WebView web = find(top().getWindow().getDecorView(), WebView.class);
			if (web == null) System.out.println("!!! no page shows");
			else {
				String url = link(web, arg);
				System.out.println("--- tapped link: " + url);
				if (web.getWebViewClient() == null || !web.getWebViewClient().shouldOverrideUrlLoading(web, url)) web.loadUrl(url);
			}
		} else if (step.startsWith("open:")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE);
			List<ResolveInfo> found = top().getPackageManager().queryIntentActivities(intent, 0);
			if (found.isEmpty()) System.out.println("!!! no screen of the app opens " + arg);
			else start(intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name), -1);
		} else if (step.startsWith("start:")) {
			String[] parts = arg.split(",");
			Intent intent = new Intent().setClassName(top().getPackageName(), activityName(parts[0]));
			for (int i = 1; i < parts.length; i++) {
				String[] extra = parts[i].split("=", 2);
				intent.putExtra(extra[0], extra.length > 1 ? extra[1] : "");
			}
			start(intent, -1);
		} else {
			System.out.println("!!! unknown step: " + step);
		}
	}

	/** What a finger on the view's centre presses: the clickable view inside it under that point. */
	private static View pressed(View view) {
		for (int i = 0; view instanceof ViewGroup && !view.isClickable() && i < ((ViewGroup) view).getChildCount(); i++) {
			View child = ((ViewGroup) view).getChildAt(i);
			if (child.isShown() && child.getLeft() <= view.getWidth() / 2 && child.getRight() >= view.getWidth() / 2
					&& child.getTop() <= view.getHeight() / 2 && child.getBottom() >= view.getHeight() / 2) {
				View inner = pressed(child);
				if (inner.isClickable()) return inner;
			}
		}
		return view;
	}

	/** The app's activity of that class name, or of that simple name. */
	private String activityName(String name) throws Exception {
		for (ActivityInfo info : top().getPackageManager().getPackageInfo(top().getPackageName(), android.content.pm.PackageManager.GET_ACTIVITIES).activities) {
			if (info.name.equals(name) || info.name.endsWith("." + name)) return info.name;
		}
		return name;
	}

	/**
	 * Touches the view as the touch screen does, at its own pixels: a press held past the
	 * long-press time (hold), or a press moved in steps from the first point to the second (drag),
	 * with the app's clock moving between events.
	 */
	private void touch(View view, String[] xy, boolean hold) throws Exception {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		View root = view.getRootView();
		float x1 = Float.parseFloat(xy[0]) + at[0], y1 = Float.parseFloat(xy[1]) + at[1];
		float x2 = hold ? x1 : Float.parseFloat(xy[2]) + at[0], y2 = hold ? y1 : Float.parseFloat(xy[3]) + at[1];
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
		int steps = hold ? 10 : 8;
		for (int i = 1; i <= steps; i++) {
			Thread.sleep(hold ? 100 : 20);
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(hold ? 100 : 20));
			if (!hold) {
				root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
						x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps, 0));
			}
		}
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/** Answers the picker or the camera that the app asked for with the N-th photo of the device. */
	private void pick(int n) throws Exception {
		if (mOutside == null || !mStack.contains(mOutsideCaller)) {
			System.out.println("!!! no picker or camera is open");
			return;
		}
		if (n < 0 || n >= mPhotos.size()) {
			System.out.println("!!! the device has " + mPhotos.size() + " photos");
			return;
		}
		Intent data = null;
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(mOutside.getAction())) {
			Uri output = mOutside.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			if (output != null) {
				String path = output.getPath();
				if ("content".equals(output.getScheme())) {
					android.database.Cursor c = top().getContentResolver().query(output, new String[] { "_data" }, null, null, null);
					path = c.moveToFirst() ? c.getString(0) : null;
					c.close();
				}
				Files.copy(mPhotos.get(n).toPath(), new File(path).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			} else {
				data = new Intent().putExtra("data", android.graphics.BitmapFactory.decodeStream(Files.newInputStream(mPhotos.get(n).toPath())));
			}
		} else {
			data = new Intent().setData(Host.DevicePhotos.uri(n));
		}
		mOutsideCaller.results.add(new Object[] { mOutsideCode, Activity.RESULT_OK, data });
		mOutside = null;
		if (mOutsideCaller == mStack.get(mStack.size() - 1)) resume(mOutsideCaller);
	}

	/** Runs the main thread for 100 ms of the app's time; frames come only as the clock moves. */
	private static void pump() {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	private Activity top() {
		return mStack.get(mStack.size() - 1).controller.get();
	}

	/** Starts the activity as Android does, CLEAR_TOP and single-top included. */
	private void start(Intent intent, int requestCode) throws Exception {
		ComponentName component = intent.getComponent();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
		boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
				|| RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		for (int i = mStack.size() - 1; i >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; i--) {
			if (mStack.get(i).controller.get().getClass() != cls) continue;
			while (mStack.size() > i + 1) pop();
			if (singleTop) {
				mStack.get(i).controller.newIntent(intent);
				resume(mStack.get(i));
				return;
			}
			pop();
			break;
		}
		if (!mStack.isEmpty() && singleTop && top().getClass() == cls) {
			mStack.get(mStack.size() - 1).controller.newIntent(intent);
			return;
		}
		if (!mStack.isEmpty()) {
			mStack.get(mStack.size() - 1).controller.pause().stop();
			mStack.get(mStack.size() - 1).stopped = true;
		}
		Entry entry = new Entry();
		entry.requestCode = requestCode;
		mStack.add(entry);
		entry.controller = Robolectric.buildActivity(cls, intent).setup();
	}

	private Entry pop() {
		Entry entry = mStack.remove(mStack.size() - 1);
		try {
			entry.controller.pause().stop().destroy();
		} catch (RuntimeException e) {
			System.out.println("(destroy: " + e + ")");
		}
		return entry;
	}

	/** Removes a finished activity; the one below it gets its result when it comes to the front. */
	private void finished(int index) {
		Entry entry = mStack.get(index);
		Activity activity = entry.controller.get();
		if (entry.requestCode >= 0 && index > 0) {
			mStack.get(index - 1).results.add(new Object[] { entry.requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent() });
		}
		if (index == mStack.size() - 1) {
			pop();
			resume(mStack.get(mStack.size() - 1));
		} else {
			mStack.remove(index);
			try {
				entry.controller.destroy();
			} catch (RuntimeException e) {
				System.out.println("(destroy: " + e + ")");
			}
		}
	}

	/** Brings the activity to the front: its results first, as Android hands them back. */
	private void resume(Entry entry) {
		Activity activity = entry.controller.get();
		if (entry.stopped) entry.controller.restart().start();
		for (Object[] r : entry.results) shadowOf(activity).callOnActivityResult((Integer) r[0], (Integer) r[1], (Intent) r[2]);
		entry.results.clear();
		if (entry.stopped) entry.controller.resume();
		entry.stopped = false;
	}

	/** Runs the app's pending work, then starts and finishes the activities it asked for. */
	private void settle() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (int round = 0; round < 50; round++) {
			pump();
			for (Entry e : new ArrayList<Entry>(mStack)) reportPageLoads(e.controller.get().getWindow().getDecorView());
			Host.runStartedServices(app);
			if (Host.completeDownloads(app) > 0) pump();
			Activity top = top();
			// Robolectric keeps every start in two queues: one with the request code, one without.
			Intent next = shadowOf(top).getNextStartedActivity();
			if (next != null) {
				org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
				int requestCode = forResult != null && forResult.intent == next ? shadowOf(top).getNextStartedActivityForResult().requestCode : -1;
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(top.getPackageName())) {
					start(next, requestCode);
				} else if (com.android.vending.billing.util.IabHelper.ACTION_PURCHASE.equals(next.getAction())) {
					System.out.println("--- the store's purchase screen answers unpaid (cancelled)");
					shadowOf(top).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
				} else {
					System.out.println("--- intent outside the app: " + next + (requestCode >= 0 ? " (pick:N answers it)" : ""));
					if (requestCode >= 0) {
						mOutside = next;
						mOutsideCode = requestCode;
						mOutsideCaller = mStack.get(mStack.size() - 1);
					}
				}
				continue;
			}
			int finishing = -1;
			for (int i = mStack.size() - 1; i > 0 && finishing < 0; i--) {
				if (mStack.get(i).controller.get().isFinishing()) finishing = i;
			}
			if (finishing > 0) {
				finished(finishing);
				continue;
			}
			if (top.isFinishing()) System.out.println("--- the last activity finished");
			return;
		}
	}

	/**
	 * Records each page that a WebView loads (a script run is none) and, as a device's web view
	 * does, tells its client: started, then finished. A load is a new address object of the view.
	 */
	private static void reportPageLoads(View v) {
		if (v instanceof WebView) {
			WebView web = (WebView) v;
			String url = shadowOf(web).getLastLoadedUrl();
			if (url != null && url != LOADS.put(web, url) && !url.startsWith("javascript:")) {
				PAGES.put(web, url);
				if (shadowOf(web).getWebViewClient() != null) {
					shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
					shadowOf(web).getWebViewClient().onPageFinished(web, url);
				}
			}
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) reportPageLoads(((ViewGroup) v).getChildAt(i));
	}

	private static final java.util.Map<WebView, String> LOADS = new java.util.WeakHashMap<WebView, String>();

	/** The newest dialog showing over the front activity. */
	private Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog dialog = shown.get(i);
			Context c = dialog.getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
			if (dialog.isShowing() && c == top()) return dialog;
		}
		return null;
	}

	/** The view that the step names, once it shows: the app (and its screens' starts and ends) keeps working for up to 5 s. */
	private View waitView(String key) throws Exception {
		View[] view = new View[1];
		Host.waitFor(5, () -> {
			settle();
			return (view[0] = find(key)) != null;
		});
		if (view[0] == null && dialog() != null && !matching(top().getWindow().getDecorView(), key.replaceAll("#\\d+$", "")).isEmpty()) {
			System.out.println("!!! covered by the dialog: " + key);
		} else if (view[0] == null) System.out.println("!!! no view: " + key);
		return view[0];
	}

	/**
	 * The view with that id name, else the one showing that text, in the dialog where one shows. ID#N is the
	 * N-th (from 0) of the views with that id where several show, else the N-th item of the list
	 * or grid, else the N-th child.
	 */
	private View find(String key) {
		int n = -1;
		Matcher m = Pattern.compile("(.*)#(\\d+)").matcher(key);
		if (m.matches()) {
			key = m.group(1);
			n = Integer.parseInt(m.group(2));
		}
		// While a dialog shows, touches go to its window alone.
		Dialog dialog = dialog();
		List<View> found = matching((dialog != null ? dialog.getWindow() : top().getWindow()).getDecorView(), key);
		if (found.isEmpty()) return null;
		if (n < 0) return found.get(0);
		if (found.size() > 1) return n < found.size() ? found.get(n) : null;
		View v = found.get(0);
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			if (n >= list.getCount()) return null;
			if (n < list.getFirstVisiblePosition() || n > list.getLastVisiblePosition()) {
				list.setSelection(n);
				pump();
			}
			return list.getChildAt(n - list.getFirstVisiblePosition());
		}
		return v instanceof ViewGroup && n < ((ViewGroup) v).getChildCount() ? ((ViewGroup) v).getChildAt(n) : null;
	}

	private List<View> matching(View root, String key) {
		List<View> found = new ArrayList<View>();
		int id = root.getResources().getIdentifier(key, "id", root.getContext().getPackageName());
		if (id == 0) id = root.getResources().getIdentifier(key, "id", "android");
		if (id != 0) collect(root, id, found);
		if (found.isEmpty()) {
			View v = Host.findByText(root, key);
			if (v != null) found.add(v);
		}
		return found;
	}

	private static void collect(View v, int id, List<View> found) {
		if (!v.isShown()) return;
		if (v.getId() == id) found.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> cls) {
		if (!v.isShown()) return null;
		if (cls.isInstance(v)) return (T) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), cls);
			if (found != null) return found;
		}
		return null;
	}

	private void show(String step) throws Exception {
		Activity top = top();
		Dialog dialog = dialog();
		System.out.println("=== " + top.getClass().getName() + (dialog != null ? " + dialog" : ""));
		if (dialog != null) print(dialog.getWindow().getDecorView(), "  [dialog] ");
		print(top.getWindow().getDecorView(), "  ");
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(mToast)) System.out.println("  [toast] " + toast);
		mToast = toast;
		// A device lays out what is pending before it draws: one frame.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		View decor = top.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		decor.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			canvas.drawColor(0x80000000);
			canvas.save();
			canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
			canvas.restore();
		}
		File dir = new File("target/screens");
		if (mShot == 0 && dir.listFiles() != null) {
			for (File old : dir.listFiles()) old.delete();
		}
		dir.mkdirs();
		File file = new File(dir, String.format("%02d-%s.png", mShot++, step.replaceAll("[^A-Za-z0-9]+", "_")));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("    screenshot: " + file);
	}

	private void print(View v, String indent) {
		if (!v.isShown()) return;
		String id = "";
		if (v.getId() > 0) {
			try {
				id = v.getResources().getResourceEntryName(v.getId());
			} catch (RuntimeException e) {
				id = "#" + v.getId();
			}
		}
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		if (v instanceof EditText) text = " [edit]" + text;
		if (!v.isEnabled()) text += " [disabled]";
		if (!id.isEmpty() && !(v instanceof TextView)) {
			int[] at = new int[2];
			v.getLocationInWindow(at);
			text += " @" + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight();
		}
		if (!id.isEmpty() || !text.isEmpty() || v instanceof AdapterView) {
			System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " id/" + id) + text);
		}
		if (v instanceof WebView) printPage((WebView) v, indent + "  ");
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
		}
	}

	/** The page's address and, for a page of the local server, its links as the page shows them. */
	private static void printPage(WebView web, String indent) {
		System.out.println(indent + "page: " + page(web));
		for (String[] a : links(web)) System.out.println(indent + "link \"" + a[1] + "\": " + a[0]);
	}

	/** The page that the WebView shows: its last load that was no script run in the page. */
	private static String page(WebView web) {
		return PAGES.get(web);
	}

	private static final java.util.Map<WebView, String> PAGES = new java.util.WeakHashMap<WebView, String>();

	/** The links (address, text) of the page that the WebView shows, where it comes from the local server. */
	private static List<String[]> links(WebView web) {
		List<String[]> links = new ArrayList<String[]>();
		String url = page(web);
		if (url == null || !url.startsWith(System.getProperty(com.obnorix.http.ServerUrl.SETTING, "-"))) return links;
		try (InputStream in = new URL(url).openStream()) {
			Matcher a = Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			while (a.find()) links.add(new String[] { java.net.URI.create(url).resolve(a.group(1)).toString(), a.group(2) });
		} catch (Exception e) {
			System.out.println("(page: " + e + ")");
		}
		return links;
	}

	/** The address of the page's link with that text, else the address given, relative to the page's. */
	private static String link(WebView web, String arg) throws Exception {
		for (String[] a : links(web)) {
			if (a[1].equals(arg)) return a[0];
		}
		String url = page(web);
		return url != null && arg.startsWith("/") ? java.net.URI.create(url).resolve(arg).toString() : arg;
	}
}
