/*
 * Each save method picks a folder under external storage, creates it when missing, names the file
 * from the current second, writes the bitmap, then broadcasts a media scan for it. The byte-array
 * savers decode first; the others take a bitmap, a drawable or a rendered view.
 * saveToCameraRollPath and saveToCameraRollToLot write into subfolders of obnorix, and
 * saveToCameraRollToLot and saveViewToCameraRoll add a suffix or prefix to the name. Failures
 * inside the try blocks are only logged.
 */
package com.obnorix.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.obnorix.custom.ALog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes JPEGs at quality 100 under a obnorix folder in external storage and asks the media
 * scanner to index them. Each save method returns the intended path whether or not the write
 * succeeded.
 */
public class CameraRollUtil {

	public static String saveToCameraRoll(Context context, byte[] data) {

		File path = Environment.getExternalStorageDirectory();
		File dir = new File(path, "obnorix");
		// The mkdirs result is not checked; if it fails, opening the stream below throws and is
		// logged.
		if (!dir.exists()) {
			dir.mkdirs();
		}

		Bitmap bitmap = null;
		// BitmapFactory returns null for bytes it cannot decode, and a null array throws here;
		// either way bitmap stays null and compress fails inside the logged try block below.
		try {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			ALog.e("TAG","ERROR = " + e.getMessage());
		}

		Date date = new Date();
		// HH is the 24-hour field, so 01:05:09 and 13:05:09 on the same day give different names. A
		// save with an existing name replaces that file.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US);
		String filename = dateFormat.format(date) + ".jpg";
		File imageFileName = new File(dir, filename);

		ALog.e("SaveToCameraRoll", "Dir: " + dir + ", Filename: " + filename);

		try {
			FileOutputStream out = new FileOutputStream(imageFileName);
			// The inner finally closes the stream even when compress throws, so the outer catch
			// sees the error with the file handle released.
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
			// Scanning happens only after the write and close succeed, since any earlier exception
			// jumps to the catch.
			scanPhoto(context, imageFileName.toString());
		} catch (Exception e) {
			ALog.e("TAG","ERROR = " + e.getMessage());
		}

		// Same location as imageFileName, joined by hand with a slash.
		String pathFileString = dir + "/" + filename;
		return pathFileString;
	}
	
	public static String saveBitmapToCameraRoll(Context context, Bitmap bitmap) {
		File path = Environment.getExternalStorageDirectory();
		File dir = new File(path, "obnorix");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US);
		String filename = dateFormat.format(date) + ".jpg";
		File imageFileName = new File(dir, filename);

		ALog.e("SaveToCameraRoll", "Dir: " + dir + ", Filename: " + filename);

		try {
			FileOutputStream out = new FileOutputStream(imageFileName);
			// No finally guards this stream, so close runs only when compress and flush both
			// succeed.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			scanPhoto(context, imageFileName.toString());
		} catch (Exception e) {
			ALog.e("TAG","ERROR = " + e.getMessage());
		}

		String pathFileString = dir + "/" + filename;
		return pathFileString;
	}
	
	/**
	 * Convert Drawable to bitmap image
	 * @param drawable
	 * @return Bitmap image, can be null if drawable would be null.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
	    
		// A BitmapDrawable hands back its own backing bitmap; any other drawable is rendered into
		// a new bitmap at its intrinsic size.
		if(drawable == null) {
			return null;
		} else if (drawable instanceof BitmapDrawable) {
	        return ((BitmapDrawable)drawable).getBitmap();
	    }

	    // A drawable with no intrinsic size reports -1, and createBitmap then throws
	    // IllegalArgumentException; saveDrawableToCameraRoll calls this outside its try block, so
	    // that exception reaches its caller.
	    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap); 
	    // Bounds must match the canvas because draw paints only within the drawable's bounds; with
	    // empty bounds nothing would appear.
	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    drawable.draw(canvas);

	    return bitmap;
	}

	public static String saveDrawableToCameraRoll(Context context, Drawable drawable) {
		// A null drawable yields a null bitmap, which fails at compress inside the logged try
		// block.
		Bitmap bitmap = drawableToBitmap(drawable);
		File path = Environment.getExternalStorageDirectory();
		File dir = new File(path, "obnorix");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US);
		String filename = dateFormat.format(date) + ".jpg";
		File imageFileName = new File(dir, filename);

		ALog.e("SaveToCameraRoll", "Dir: " + dir + ", Filename: " + filename);

		try {
			FileOutputStream out = new FileOutputStream(imageFileName);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
			scanPhoto(context, imageFileName.toString());
		} catch (Exception e) {
			ALog.e("TAG","ERROR = " + e.getMessage());
		}

		String pathFileString = dir + "/" + filename;
		return pathFileString;

	}

	public static String saveToCameraRollPath(Context context, byte[] data) {
		final String CAMERA_DIR_PARENT = "obnorix";
		final String CAMERA_DIR_CHILD = "path";
		File path = Environment.getExternalStorageDirectory();
		// Saves go to obnorix/path, apart from the top-level folder used by saveToCameraRoll.
		File dir = new File(path.toString() + "/" + CAMERA_DIR_PARENT + "/" + CAMERA_DIR_CHILD);
		// One mkdirs call creates both obnorix and path when neither exists.
		if (!dir.exists()) {
			dir.mkdirs();
		}

		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			ALog.e("TAG","ERROR = " + e.getMessage());
		}

		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US);
		String filename = dateFormat.format(date) + ".jpg";
		File imageFileName = new File(dir, filename);

		ALog.e("SaveToCameraRoll", "Dir: " + dir + ", Filename: " + filename);

		try {
			FileOutputStream out = new FileOutputStream(imageFileName);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
			scanPhoto(context, imageFileName.toString());
		} catch (Exception e) {
			ALog.e("TAG","ERROR = " + e.getMessage());
		}

		String pathFileString = dir + "/" + filename;
		return pathFileString;

	}
	
	public static String saveToCameraRollToLot(Context context, byte[] data, int idLook) {
		final String CAMERA_DIR_PARENT = "obnorix";
		final String CAMERA_DIR_CHILD = "obnorix_to_tolot";
		File path = Environment.getExternalStorageDirectory();
		File dir = new File(path.toString() + "/" + CAMERA_DIR_PARENT + "/" + CAMERA_DIR_CHILD);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			ALog.e("TAG","ERROR = " + e.getMessage());
		}

		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US);
		// idLook follows the timestamp, e.g. idLook 7 gives <stamp>_7.jpg, so saves in the same
		// second with different ids keep separate files.
		String filename = dateFormat.format(date) + "_" + idLook +".jpg";
		File imageFileName = new File(dir, filename);

		ALog.e("SaveToCameraRoll", "Dir: " + dir + ", Filename: " + filename);

		try {
			FileOutputStream out = new FileOutputStream(imageFileName);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
			scanPhoto(context, imageFileName.toString());
		} catch (Exception e) {
			ALog.e("TAG","ERROR = " + e.getMessage());
		}

		String pathFileString = dir + "/" + filename;
		return pathFileString;

	}
	
	public static String saveViewToCameraRoll(Context context, View view,int WIDTH, int HEIGHT) {
		// The view is rendered by BitmapUtil at the given WIDTH and HEIGHT before any folder work.
		Bitmap bitmap = BitmapUtil.loadBitmapFromView(view, WIDTH, HEIGHT);
		
		File path = Environment.getExternalStorageDirectory();
		File dir = new File(path, "obnorix");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US);
		// The print_ prefix stops a view save from overwriting a plain save made in the same
		// second in the shared obnorix folder.
		String filename = "print_" + dateFormat.format(date) + ".jpg";
		File imageFileName = new File(dir, filename);

		ALog.e("saveViewToCameraRoll", "Dir: " + dir + ", Filename: " + filename);

		try {
			FileOutputStream out = new FileOutputStream(imageFileName);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			scanPhoto(context, imageFileName.toString());
		} catch (Exception e) {
			ALog.e("TAG","ERROR = " + e.getMessage());
		}

		String pathFileString = dir + "/" + filename;
		return pathFileString;
	}
	
	private static void scanPhoto(Context context, String imageFileName) {
		// The broadcast asks the media scanner to index the file URI so the picture shows in
		// gallery apps; sendBroadcast returns before the scan runs.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(imageFileName);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		context.sendBroadcast(mediaScanIntent);
	}
	
}
