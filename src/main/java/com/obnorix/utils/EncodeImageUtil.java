/*
 * Turns drawables and bitmaps into compressed byte arrays, PNG for the plain encoders and JPEG for
 * the preview and print ones. Drawables are first converted by drawableToBitmap, which also
 * records a width scale in SessionData. Each encoder returns null for null input and, on
 * OutOfMemoryError, retries at lower quality before giving up with null.
 */
package com.obnorix.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.obnorix.custom.ALog;

import java.io.ByteArrayOutputStream;

public class EncodeImageUtil {
	public static byte[] encodeDrawable(Drawable drawable) {
		byte[] imageData = null;
		if (drawable != null) {
			Bitmap bitmap = drawableToBitmap(drawable);
			// A recycled bitmap can no longer be compressed, so here it yields null.
			if (bitmap != null && !bitmap.isRecycled())
				imageData = encodeBitmap(bitmap);
		}
		return imageData;
	}
	
	public static byte[] encodeBitmap(Bitmap bitmap) {
		byte[] imageData = null;
		if (bitmap != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				// On OutOfMemoryError the buffer is reset so that bytes from the failed attempt
				// are not mixed into the next one, and then quality 70 and 50 are tried in turn.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				imageData = baos.toByteArray();
			}catch (OutOfMemoryError e) {
				e.printStackTrace();
				try {
					baos.reset();
					bitmap.compress(Bitmap.CompressFormat.PNG, 70, baos);
					imageData = baos.toByteArray();
				}catch (OutOfMemoryError e1) {
					e1.printStackTrace();
					try {
						baos.reset();
						bitmap.compress(Bitmap.CompressFormat.PNG, 50, baos);
						imageData = baos.toByteArray();
					}catch (OutOfMemoryError e2) {
						e2.printStackTrace();
					}
				}
				
			}
		}
		return imageData;
	}
	
	public static byte[] encodeBitmapPreview(Bitmap bitmap) {
		byte[] imageData = null;
		if (bitmap != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
				imageData = baos.toByteArray();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				try {
					baos.reset();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
					imageData = baos.toByteArray();
				}catch (OutOfMemoryError e1) {
					e1.printStackTrace();
				}
				
			}
		}
		return imageData;
	}
	
	public static byte[] encodeBitmapPrint(Bitmap bitmap) {
		byte[] imageData = null;
		if (bitmap != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				imageData = baos.toByteArray();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				 // Falls back to the preview encoder, which tries JPEG 85 and then 60.
				 imageData = encodeBitmapPreview(bitmap);
				
			}
		}
		return imageData;
	}
	
	public static byte[] encodeDrawablePreview(Drawable drawable) {
		byte[] imageData = null;
		if (drawable != null) {
			Bitmap bitmap = drawableToBitmap(drawable);
			if (bitmap != null)
				imageData = encodeBitmapPreview(bitmap);
		}
		return imageData;
	}
	
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;
		if (drawable != null) {
			if (drawable instanceof BitmapDrawable) {
				// Returns the drawable's own bitmap rather than a copy, so recycling it affects
				// the drawable too.
				bitmap = ((BitmapDrawable)drawable).getBitmap();
				if (bitmap != null) {
					// Ratio of bitmap pixels to the drawable's intrinsic width: a 400-pixel bitmap
					// whose drawable reports 200 gives 2.0.
					SessionData.setScaleDrawableToBitmap((float) bitmap.getWidth() / drawable.getIntrinsicWidth());
					ALog.e("drawableToBitmap", "setScaleDrawableToBitmap " + (float) bitmap.getWidth() / drawable.getIntrinsicWidth());

				}
			}else {
				// Other drawables are drawn into a new ARGB_8888 bitmap at their intrinsic size, or at
				// 50x50 when they have none, as the text dialog draws them.
				int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 50;
				int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 50;
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);   
				Canvas canvas = new Canvas(bitmap);   
				// draw paints within the drawable's bounds, so they are set to the canvas; this
				// also changes the drawable's own bounds.
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());   
				drawable.draw(canvas);
				
			}
			
		}
		
		return bitmap;
	}
}
