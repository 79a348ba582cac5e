package com.obnorix;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obnorix.http.ServerUrl;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import localserver.LocalServer;

/**
 * The host's part of a run: the local server for the app's servers, and the download service,
 * which Robolectric's DownloadManager does not play.
 */
public class Host {

	/** Starts the local server and points the app's server URLs at it. */
	public static LocalServer startServer() throws Exception {
		LocalServer server = new LocalServer(new File("stubs/server-data"), new File("target/server-store"));
		System.setProperty(ServerUrl.SETTING, server.url());
		return server;
	}

	/**
	 * Shows the standard status bar over the top of the screen, as a device does; Robolectric
	 * leaves it out unless asked. Its SystemUi is package-private, so it is reached by reflection.
	 */
	@SuppressWarnings("unchecked")
	public static void showStatusBar() throws Exception {
		Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
		Class<Object> behavior = (Class<Object>) Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior");
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(systemUi, "systemUiForDefaultDisplay"), "setStatusBarBehavior",
				ReflectionHelpers.ClassParameter.from(behavior, ReflectionHelpers.getStaticField(systemUi, "STANDARD_STATUS_BAR")));
	}

	/** Fetches every pending download request into its destination and reports it done. */
	public static int completeDownloads(Context context) throws Exception {
		DownloadManager dm = (DownloadManager) context.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager shadow = shadowOf(dm);
		int done = 0;
		// Ids count up from 0; removed requests leave gaps.
		for (long id = 0, seen = 0; seen < shadow.getRequestCount() && id < 10000; id++) {
			DownloadManager.Request request = shadow.getRequest(id);
			if (request == null) continue;
			seen++;
			ShadowDownloadManager.ShadowRequest r = shadowOf(request);
			if (r.getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
			File target = new File(r.getDestination().getPath());
			target.getParentFile().mkdirs();
			long size = 0;
			try (InputStream in = new URL(r.getUri().toString()).openStream(); FileOutputStream out = new FileOutputStream(target)) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; size += n) out.write(buf, 0, n);
				r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			} catch (Exception e) {
				r.setStatus(DownloadManager.STATUS_FAILED);
			}
			r.setTotalSize(size);
			r.setBytesSoFar(size);
			context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			done++;
		}
		return done;
	}

	/** Runs the main thread and the app's background work until done(), or 30 s (or the seconds given). */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		waitFor(30, done);
	}

	public static void waitFor(int seconds, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < seconds * 10 && !done.call(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** The next start of that activity that the app asks for, once it comes; other starts are passed over. */
	public static Intent started(Class<? extends Activity> cls) throws Exception {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent i; found[0] == null && (i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
			}
			return found[0] != null;
		});
		if (found[0] == null) throw new AssertionError("not started: " + cls.getName());
		return found[0];
	}

	/** Sends the view a touch event at its own pixels, for a finger that went down the given milliseconds before. */
	public static void touch(View view, int action, float x, float y, long time) {
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t - time, t, action, x, y, 0));
	}

	/** Clicks the shown view with this text in the activity, as a user taps it, once it shows. */
	public static void tap(Activity activity, String text) throws Exception {
		View[] view = new View[1];
		waitFor(10, () -> (view[0] = findByText(activity.getWindow().getDecorView(), text)) != null);
		if (view[0] == null) throw new AssertionError("no view shows \"" + text + "\"");
		View tapped = view[0];
		click(tapped);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The shown view under v whose text is text. */
	public static View findByText(View v, String text) {
		if (!v.isShown()) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text)) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = findByText(g.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Clicks the view; a row of a list is clicked as the list's item. */
	public static void click(View view) {
		// A label inside a clickable area clicks the area; a row of a list is clicked as the
		// list's item.
		View row = view;
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.isClickable() && !(v instanceof AdapterView)) {
				v.performClick();
				return;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		view.performClick();
	}


	/** Runs the app's services that were started, as the system does. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices(Application app) throws Exception {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
	}

	/**
	 * The device's photos, as its media store lists them: a row for each path (id = place + 1),
	 * one row for a URI that ends in an id, and the scan that adds a file and answers its URI.
	 */
	public static class DevicePhotos extends android.content.ContentProvider {
		public static final java.util.List<String> PATHS = new java.util.ArrayList<String>();

		/** Puts the image files of the folder into the device's media store, sorted by name. */
		public static java.util.List<File> load(File folder) {
			File[] files = folder.listFiles((dir, name) -> name.matches("(?i).*\\.(jpe?g|png)"));
			java.util.List<File> photos = new java.util.ArrayList<File>(files == null ? java.util.List.of() : java.util.Arrays.asList(files));
			java.util.Collections.sort(photos);
			PATHS.clear();
			for (File f : photos) PATHS.add(f.getAbsolutePath());
			Robolectric.setupContentProvider(DevicePhotos.class, "media");
			return photos;
		}

		public static android.net.Uri uri(int place) {
			return android.content.ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, place + 1);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] { "_data", "_id" });
			String last = uri.getLastPathSegment();
			for (int i = 0; i < PATHS.size(); i++) {
				if (last == null || !last.matches("\\d+") || Integer.parseInt(last) == i + 1) cursor.addRow(new Object[] { PATHS.get(i), i + 1 });
			}
			return cursor;
		}

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			if (!"scan_file".equals(method)) return null;
			if (!PATHS.contains(arg)) PATHS.add(arg);
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, uri(PATHS.indexOf(arg)));
			return out;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return "image/jpeg";
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
