package com.obnorix.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Decoding, resizing and temporary files for photos.
 */
public class BitmapUtil {

	/**
	 * Scales the image down so that its longer side is the photo required size. Returns null when
	 * it is no larger than that, or when it cannot be decoded.
	 */
	public static Bitmap resizeBitmap(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int longer = Math.max(options.outWidth, options.outHeight);
		int required = SizeUtil.getPhotoRequiredSize();
		if (longer <= required) {
			return null;
		}
		Bitmap decoded = DecodeImageUtil.decodeBlobToBitmap(data);
		if (decoded == null) {
			return null;
		}
		float scale = (float) required / Math.max(decoded.getWidth(), decoded.getHeight());
		if (scale >= 1) {
			return decoded;
		}
		return Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(decoded.getWidth() * scale)),
				Math.max(1, Math.round(decoded.getHeight() * scale)), true);
	}

	/** Decodes at about the preview size. */
	public static Bitmap resizePreviewByte(byte[] data) {
		int size = SessionData.getImagePreviewSize();
		return DecodeImageUtil.decodeBlobToBitmap(data, size, size, null);
	}

	/** Decodes at about the preview size, 2 bytes a pixel. */
	public static Bitmap resizePreviewByteBitmap565(byte[] data) {
		return DecodeImageUtil.decodeBlobToBitmap565(data, SessionData.getImagePreviewSize());
	}

	public static Bitmap getBitmapFromSdCard(String path, Resources res) {
		try {
			FileInputStream in = new FileInputStream(path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return DecodeImageUtil.decodeBlobToBitmap(bytes.toByteArray());
		} catch (IOException e) {
			return null;
		}
	}

	public static Drawable getDrawableFromSdCard(String path, Resources res) {
		Bitmap bitmap = getBitmapFromSdCard(path, res);
		return bitmap == null ? null : new BitmapDrawable(res, bitmap);
	}

	/** The folder obnorix/name on external storage, made if missing. */
	public static File createDirectory(String name) {
		File dir = new File(new File(Environment.getExternalStorageDirectory(), "obnorix"), name);
		dir.mkdirs();
		return dir;
	}

	public static File createImageFile(File dir) throws IOException {
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return File.createTempFile("IMG_" + stamp + "_", ".jpg", dir);
	}

	/** Deletes the files made in the temp folder. */
	public static void clearImageTemp(Context context) {
		File[] files = createDirectory("temp").listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	public static Bitmap loadBitmapFromView(View view, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
