package com.obnorix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its launcher does, under Robolectric, and follows the steps given in the
 * system property "steps", separated by ";": "click:NAME" clicks the view with that id name, or
 * else the view showing that text (a dialog's views first); "type:NAME=TEXT" types into a view;
 * "back" presses back; "wait" lets the app's background work finish. After the start and after each
 * step it prints the front activity (or dialog) and its visible views, and saves a screenshot
 * under target/screens/. It does the host's part only: it starts the local server for the app's
 * servers, starts the activities the app asks for, hands results back to the activities that
 * asked, and completes download requests (Host).
 *
 *     mvn -B test -Dtest=StartDriver -Dsurefire.failIfNoSpecifiedTests=false -Dsteps='click:Album'
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartDriver {
	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> mRequestCodes = new ArrayList<Integer>();
	private int mShot;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		System.out.println("local server: " + Host.startServer().url());
		// The device's storage, and its Google account, which the store asks for.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		shadowOf(android.accounts.AccountManager.get(app)).addAccount(new android.accounts.Account("user@example.com", "com.google"));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(launcher, -1);
		settle();
		show("start");
		String steps = System.getProperty("steps", "");
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.isEmpty()) continue;
			System.out.println("\n>>> " + step);
			if (step.equals("back")) {
				Dialog dialog = dialog();
				if (dialog != null) dialog.dismiss();
				else {
					top().onBackPressed();
				}
			} else if (step.equals("wait")) {
				for (int i = 0; i < 100; i++) {
					Thread.sleep(100);
					pump();
				}
			} else if (step.startsWith("click:")) {
				View view = find(step.substring(6));
				if (view == null) {
					System.out.println("!!! no view: " + step.substring(6));
				} else {
					Host.click(view);
				}
			} else if (step.startsWith("type:")) {
				String[] kv = step.substring(5).split("=", 2);
				View view = find(kv[0]);
				if (view instanceof TextView) ((TextView) view).setText(kv.length > 1 ? kv[1] : "");
				else System.out.println("!!! no text view: " + kv[0]);
			}
			settle();
			show(step);
		}
	}

	/**
	 * Runs the main thread for 100 ms of the app's time. Frames come only as the clock moves, so
	 * an endless animation does not keep the main thread busy forever.
	 */
	private static void pump() {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	private Activity top() {
		return mStack.get(mStack.size() - 1).get();
	}

	private void start(Intent intent, int requestCode) throws Exception {
		ComponentName component = intent.getComponent();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = mStack.size() - 1; i >= 0; i--) {
				if (mStack.get(i).get().getClass() == cls) {
					while (mStack.size() > i + 1) pop();
					mStack.get(i).newIntent(intent).resume();
					return;
				}
			}
		}
		if (!mStack.isEmpty()) mStack.get(mStack.size() - 1).pause().stop();
		mStack.add(Robolectric.buildActivity(cls, intent).setup());
		mRequestCodes.add(requestCode);
	}

	private void pop() {
		ActivityController<? extends Activity> c = mStack.remove(mStack.size() - 1);
		mRequestCodes.remove(mRequestCodes.size() - 1);
		try {
			c.pause().stop().destroy();
		} catch (RuntimeException e) {
			System.out.println("(destroy: " + e + ")");
		}
	}

	/** Runs the app's pending work, then starts and finishes the activities it asked for. */
	private void settle() throws Exception {
		for (int round = 0; round < 20; round++) {
			pump();
			if (Host.completeDownloads(RuntimeEnvironment.getApplication()) > 0) {
				pump();
			}
			Activity top = top();
			// Robolectric keeps every start in two queues: one with the request code, one without.
			org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
			Intent next = shadowOf(top).getNextStartedActivity();
			if (next != null) {
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(top.getPackageName())) {
					start(next, forResult != null && forResult.intent == next ? forResult.requestCode : -1);
				} else {
					System.out.println("--- intent outside the app: " + next);
				}
				continue;
			}
			if (top.isFinishing() && mStack.size() > 1) {
				int requestCode = mRequestCodes.get(mRequestCodes.size() - 1);
				int resultCode = shadowOf(top).getResultCode();
				Intent data = shadowOf(top).getResultIntent();
				pop();
				ActivityController<? extends Activity> below = mStack.get(mStack.size() - 1);
				if (requestCode >= 0) shadowOf(below.get()).receiveResult(new Intent(), resultCode, data);
				below.restart().start().resume();
				continue;
			}
			if (top.isFinishing()) {
				System.out.println("--- the last activity finished");
				return;
			}
			return;
		}
	}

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

	private View find(String key) {
		Dialog dialog = dialog();
		if (dialog != null) {
			View v = find(dialog.getWindow().getDecorView(), key);
			if (v != null) return v;
		}
		return find(top().getWindow().getDecorView(), key);
	}

	private View find(View root, String key) {
		int id = root.getResources().getIdentifier(key, "id", root.getContext().getPackageName());
		if (id == 0) id = root.getResources().getIdentifier(key, "id", "android");
		if (id != 0) {
			View v = root.findViewById(id);
			if (v != null && v.isShown()) return v;
		}
		return Host.findByText(root, key);
	}

	private void show(String step) throws Exception {
		Activity top = top();
		Dialog dialog = dialog();
		System.out.println("=== " + top.getClass().getName() + (dialog != null ? " + dialog" : ""));
		if (dialog != null) print(dialog.getWindow().getDecorView(), "  [dialog] ");
		print(top.getWindow().getDecorView(), "  ");
		View decor = top.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		decor.draw(canvas);
		if (dialog != null) {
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
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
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
		if (!id.isEmpty() || !text.isEmpty() || v instanceof AdapterView) {
			System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " id/" + id) + text);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
		}
	}
}
