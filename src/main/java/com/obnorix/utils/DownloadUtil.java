/*
 * Loads images from URLs into views on a background AsyncTask and can keep them in two caches: an
 * in-memory list of recent drawables and PNG files under the app cache directory. Each load helper
 * builds a LoadImageTask with a callback. The task picks the full-size or preview decoder in
 * doInBackground, and onPostExecute hands the drawable to the callback on the UI thread, which
 * puts it on the view. The file cache is keyed by a folder name and a file name, taken by default
 * from the URL's last path segment. The exist, get and delete helpers find a file written by
 * loadImageViewAndCache only when given the same folder and name.
 */
package com.obnorix.utils;

import com.obnorix.http.ServerUrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obnorix.custom.ALog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class DownloadUtil {
	/**
	 * Default subfolder of Context.getCacheDir() used by every overload that takes no folder name.
	 */
	public static final String CACHE_IMAGE_FOLDER_PATH = "cache_images";
	public static void removeAllCache() {
	}
	/**
	 * Starts a preview-sized load (isGetPreview true) and returns the running task so the caller
	 * can hold on to it; isCache decides whether the in-memory cache is read and filled.
	 */
	public static LoadImageTask loadPreviewImageForImageView(final ImageView imageView, String url, boolean isCache) {
		LoadImageTask task = new LoadImageTask(url, new LoadImageTaskCallback() {
			
			@Override
			public void onLoadImageComplete(Drawable drawable) {
				imageView.setImageDrawable(drawable);
			}
		}, true, isCache);
		task.execute();
		
		// The listener only logs touch coordinates and returns false, so the touch is not consumed
		// and the view's normal handling still runs; it replaces any touch listener set on the
		// view before.
		imageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ALog.e("", "X: " + event.getX() + "Y: " + event.getY());
				return false;
			}
		});
		
		return task;
		
	}
	
	
		
	/**
	 * Full-size load with the memory cache on (two-argument LoadImageTask); the progress bar is
	 * hidden as soon as the callback runs, even when the load failed and the drawable is null.
	 */
	public static void loadImageView(final ImageView imageView, final ProgressBar progress, String url) {
		LoadImageTask task = new LoadImageTask(url, new LoadImageTaskCallback() {
			
			@Override
			public void onLoadImageComplete(Drawable drawable) {
				imageView.setImageDrawable(drawable);
				progress.setVisibility(View.GONE);
			}
		});
		task.execute();
		
		// Same logging listener as in loadPreviewImageForImageView.
		imageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ALog.e("", "X: " + event.getX() + "Y: " + event.getY());
				return false;
			}
		});
		
	}
	
	
	/**
	 * Copies the string one character at a time, so a null path throws NullPointerException and an
	 * empty one returns empty; URLs pass through it before splitting so that both separators yield
	 * the same last segment.
	 */
	public static String normalUnixPath(String path) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < path.length(); i++) {
			char now = path.charAt(i);
			if (now == '\\') now = '/'; // change \ to /
			builder.append(now);
		}
		return builder.toString();
	}
	
	public static void deleteImageCache(Context context) {
		deleteImageCache(context, CACHE_IMAGE_FOLDER_PATH);
	}
	/**
	 * Deletes only the direct children of the folder; listFiles returns null when the folder is
	 * missing or not a directory, and then nothing is removed. The folder itself is kept, and a
	 * File.delete that fails, such as on a non-empty subfolder, is ignored.
	 */
	public static void deleteImageCache(Context context, String folderCacheName) {
		File dir = new File(context.getCacheDir(), folderCacheName);
		File files[] = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		ALog.d("DeleteImageCache", "deleted.");
	}
	
	/**
	 * The result of delete is ignored, so a missing file is not reported.
	 */
	public static void deleteImageCacheFile(Context context, String folderCacheName, String fileName) {
		File dir = new File(context.getCacheDir(), folderCacheName);
		File f = new File(dir, fileName);
		f.delete();
	}
	
	public static void deleteImageCacheFile(Context context, String fileName) {
		deleteImageCacheFile(context, CACHE_IMAGE_FOLDER_PATH, fileName);
	}
	
	public static boolean existImageCacheWithURL(Context context, String url) {
		String tokens[] = normalUnixPath(url).split("/");
		String fileName = tokens[tokens.length - 1];
		ALog.d("LoadImageViewAndCache", "fileName=" + fileName);
		return existImageCache(context, fileName);
	}
	public static boolean existImageCache(Context context, String fileName) {
		return existImageCache(context, CACHE_IMAGE_FOLDER_PATH, fileName);
	}
	public static boolean existImageCache(Context context, String folderCacheName, String fileName) {
		File dir = new File(context.getCacheDir(), folderCacheName);
		File f = new File(dir, fileName);
		return f.exists();
	}
	
	/**
	 * Uses the same last-segment rule as existImageCacheWithURL, so it finds files written by the
	 * four-argument loadImageViewAndCache.
	 */
	public static Bitmap getImageCacheFromURL(Context context, String url) {
		String tokens[] = normalUnixPath(url).split("/");
		String fileName = tokens[tokens.length - 1];
		ALog.d("LoadImageViewAndCache", "fileName=" + fileName);
		return getImageCache(context, fileName);
	}
	public static Bitmap getImageCache(Context context, String fileName) {
		return getImageCache(context, CACHE_IMAGE_FOLDER_PATH, fileName);
	}
	/**
	 * Returns null when the file is missing or cannot be opened; a file that exists but does not
	 * decode also gives null from BitmapFactory.
	 */
	public static Bitmap getImageCache(Context context, String folderCacheName, String fileName) {
		File dir = new File(context.getCacheDir(), folderCacheName);
		File f = new File(dir, fileName);
		if (f.exists()) {
			try {
				FileInputStream fis = new FileInputStream(f);
				return BitmapFactory.decodeStream(fis);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Derives the cache file name from the URL the same way as existImageCacheWithURL, then
	 * delegates.
	 */
	public static void loadImageViewAndCache(final ImageView imageView, final ProgressBar progress, String url, Context context) {
		String tokens[] = normalUnixPath(url).split("/");
		String fileName = tokens[tokens.length - 1];
		ALog.d("LoadImageViewAndCache", "fileName=" + fileName);
		loadImageViewAndCache(imageView, progress, url, context, fileName);
	}
	
	public static void loadImageViewAndCache(final ImageView imageView, final ProgressBar progress, String url, Context context, String fileName) {
		loadImageViewAndCache(imageView, progress, url, context, CACHE_IMAGE_FOLDER_PATH, fileName);
	}
	
	public static void loadImageViewAndCache(final ImageView imageView, final ProgressBar progress, String url, Context context, String folderCacheName, String fileName) {
		
		ALog.d("LoadImageViewAndCache", "url=" + url + ", fileName=" + fileName);
		// The folder is created first so that the FileOutputStream in the callback can create the
		// file inside it.
		File dir = new File(context.getCacheDir(), folderCacheName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		final File imageFile = new File(dir, fileName);
		
		// Both flags are false: a full-size decode with no memory cache, since the copy kept is
		// the file.
		LoadImageTask task = new LoadImageTask(url, new LoadImageTaskCallback() {
			
			@Override
			public void onLoadImageComplete(final Drawable drawable) {
				imageView.setImageDrawable(drawable);
				progress.setVisibility(View.GONE);
				// Write the downloaded image to the cache file off the UI thread
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						try {
							FileOutputStream os = new FileOutputStream(imageFile);
							// The cast relies on the loaders returning a BitmapDrawable; a null
							// drawable throws NullPointerException on getBitmap, which the generic
							// catch below handles.
							Bitmap bmp = ((BitmapDrawable)drawable).getBitmap();
							// PNG is lossless, so the cached file keeps the decoded pixels
							// exactly.
							bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
							os.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}


				};
				task.execute();
				
			}
		}, false, false);
		task.execute();
				
		imageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ALog.e("", "X: " + event.getX() + "Y: " + event.getY());
				return false;
			}
		});
		
	}
	
	/**
	 * Variant without a progress bar; unlike the six-argument form it writes the file inside the
	 * callback itself, which runs on the UI thread from onPostExecute.
	 */
	public static void loadImageViewAndCache(final ImageView imageView, String url, Context context, String folderCacheName, String fileName) {
		
		ALog.d("LoadImageViewAndCache", "url=" + url + "folder=" + folderCacheName + ", fileName=" + fileName);
		File dir = new File(context.getCacheDir(), folderCacheName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		final File imageFile = new File(dir, fileName);
		
		LoadImageTask task = new LoadImageTask(url, new LoadImageTaskCallback() {
			
			@Override
			public void onLoadImageComplete(final Drawable drawable) {
				imageView.setImageDrawable(drawable);
 
				try {
					FileOutputStream os = new FileOutputStream(imageFile);
					// A failed load gives a null drawable, which ends in the catch of Exception below.
					Bitmap bmp = ((BitmapDrawable)drawable).getBitmap();
					bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
					os.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, false, false);
		task.execute();
				
		imageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ALog.e("", "X: " + event.getX() + "Y: " + event.getY());
				return false;
			}
		});
		
	}
	
	/**
	 * The two-argument task loads the full-size image with the memory cache on.
	 */
	public static void loadImageForImageView(final ImageView view, String url) {
		LoadImageTask task = new LoadImageTask(url, new LoadImageTaskCallback() {
			
			@Override
			public void onLoadImageComplete(Drawable drawable) {
				view.setImageDrawable(drawable);
				
			}
		});
		task.execute();
	}
	
	/**
	 * Passes both flags through, so a caller can ask for a preview-sized or an uncached load.
	 */
	public static void loadImageForImageView(final ImageView view, String url, boolean isPreview, boolean isCache) {
		LoadImageTask task = new LoadImageTask(url, new LoadImageTaskCallback() {
			
			@Override
			public void onLoadImageComplete(Drawable drawable) {
				view.setImageDrawable(drawable);
				
			}
		}, isPreview, isCache);
		task.execute();
	}
	
	/**
	 * Sets the result as the view's background instead of an image; a null drawable removes the
	 * background.
	 */
	public static void loadImageForView(final View view, String url) {
		LoadImageTask task = new LoadImageTask(url, new LoadImageTaskCallback() {
			
			@Override
			public void onLoadImageComplete(Drawable drawable) {
				view.setBackgroundDrawable(drawable);
				
			}
		});
		task.execute();
	}
	
	
	/**
	 * Most-recently-used memory cache kept as two parallel lists, where index i of each list
	 * belongs to the same entry; index 0 is newest and the end is evicted first. The lists are
	 * static, so one cache is shared by every task in the process.
	 */
	private static class ImageCache {
		private static final int MAX_URL_CACHE_NUM = 30;
		
		private static ArrayList<String> mImageURLList = new ArrayList<String>(); 
		private static ArrayList<Drawable> mImageDrawableList = new ArrayList<Drawable>(); 
		
		public static boolean containsImage(String url) {
			return mImageURLList.contains(url);
		}
		public static synchronized void putImage(String url, Drawable drawable) {
			
			
			// Null keys or values and URLs already present are ignored, so an existing entry keeps
			// its drawable and its position.
			if (url == null || drawable == null || mImageURLList.contains(url)) return;
			// The oldest entry is evicted only when the size exceeds 30, and before the add, so
			// the lists hold at most 31: at 31 one is removed and the new entry brings it back to
			// 31.
			if (mImageURLList.size() > MAX_URL_CACHE_NUM) {
				int removeIndex = mImageURLList.size() - 1;
				mImageURLList.remove(removeIndex);
				mImageDrawableList.remove(removeIndex);
			}
			mImageURLList.add(0, url);
			mImageDrawableList.add(0, drawable);
		}
		
		public static synchronized Drawable getImage(String url) {
			Drawable drawable = null;
			// Returns null for a URL not held; on a hit the stored drawable is returned after the
			// entry is reordered.
			if (url == null || !mImageURLList.contains(url)) return null;
			try {
				int index = mImageURLList.indexOf(url);
				drawable = mImageDrawableList.get(index);
				// Move the entry to the front (most recently used)
				mImageURLList.remove(index);
				mImageDrawableList.remove(index);
				
				mImageURLList.add(0, url);
				mImageDrawableList.add(0, drawable);
			} catch (Exception e) {
				ALog.v("index", "Out of index");
			} 
			return drawable;
			
		}  
		
	}

	
	
	
	/**
	 * Receives the decoded drawable, or null when the URL was empty or the load failed;
	 * LoadImageTask calls it on the UI thread.
	 */
	public interface LoadImageTaskCallback {
		void onLoadImageComplete(Drawable drawable);
			
	}
	
	/**
	 * Returns null for a null or empty URL and on OutOfMemoryError or any other exception, both of
	 * which are logged. Spaces become %20 before the cache lookup, so the cache key is the encoded
	 * URL.
	 */
	public static Drawable loadImageFromWebOperations(String url, boolean isCache) {
		if (isCache) {
			ALog.v("SVTEUtils", "loadImageFromWebOperations. URL: " + url);
		}
		Drawable d = null;
		
		if (url == null || url.length() == 0) return d;
		url = url.replace(" ", "%20");
		if (isCache) {
			if (ImageCache.containsImage(url)) {
				d = ImageCache.getImage(url);
				return d;
			} 
		}
		try {
			// The URL is opened twice: the first stream is read only for bounds
			// (inJustDecodeBounds) and then closed, and a fresh stream is opened for the real
			// decode because the first has been consumed.
			InputStream is = (InputStream) new URL(ServerUrl.of(url)).openStream();
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is,null,options);
			is.close();
			is = (InputStream) new URL(ServerUrl.of(url)).openStream();
			
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			d = new BitmapDrawable(bitmap);
			if (isCache) {
				ImageCache.putImage(url, d); 
			}
		} catch (OutOfMemoryError e) {
			ALog.v("memory", "Out of mem");
		} catch (Exception e) {
			ALog.e("memory", "Exc=" + e);
		} 
		return d;
	}
	
	/**
	 * Same flow as loadImageFromWebOperations, except that the bounds pass sets inSampleSize so
	 * the second decode is scaled down toward the preview size; memory cache entries are keyed by
	 * URL alone, whichever decoder stored them.
	 */
	public static Drawable loadPreviewImageFromWebOperations(String url, boolean isCache) {
		if (isCache) {
			ALog.v("SVTEUtils", "loadPreviewImageFromWebOperations. URL: " + url);
		}
		Drawable d = null;
		
		if (url == null || url.length() == 0) return d;
		url = url.replace(" ", "%20");
		if (isCache) {
			if (ImageCache.containsImage(url)) {
				d = ImageCache.getImage(url);
				return d;
			} 
		}
		try {
			InputStream is = (InputStream) new URL(ServerUrl.of(url)).openStream();
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true; // just decode to find Width & Height
			BitmapFactory.decodeStream(is,null,options);
			// SessionData.getImagePreviewSize supplies both the width and the height limit.
			options.inSampleSize = calculateInSampleSize(options, SessionData.getImagePreviewSize(), SessionData.getImagePreviewSize());
			is.close();
			is = (InputStream) new URL(ServerUrl.of(url)).openStream();
			
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			d = new BitmapDrawable(bitmap);
			if (isCache) {
				ImageCache.putImage(url, d); 
			}
		} catch (OutOfMemoryError e) {
			ALog.v("memory", "Out of mem");
		} catch (Exception e) {
			ALog.e("memory", "Exc=" + e);
		} 
		return d;
	}
	
	/**
	 * Chooses a BitmapFactory subsampling factor from outWidth and outHeight of a bounds-only
	 * decode, returning 1 when the image already fits both limits. Otherwise each ratio is rounded
	 * and the smaller one wins: 1000x600 with a 200x200 limit gives round(5.0)=5 and round(3.0)=3,
	 * so 3 is returned.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Vars
		int inSampleSizeValue = 1;
		
		// Get real size
		int realHeight = options.outHeight;
		int realWidth = options.outWidth;
		
		// Check if real size is bigger than required
		if (realHeight > reqHeight || realWidth > reqWidth) {
			// Calculate resizing factors
			int resizeFactorHeight = Math.round((float) realHeight
			        / reqHeight);
			int resizeFactorWidth = Math.round((float) realWidth / reqWidth);
			// Append resizing factor
			if (resizeFactorHeight < resizeFactorWidth) {
				inSampleSizeValue = resizeFactorHeight;
			} else {
				inSampleSizeValue = resizeFactorWidth;
			}
		}
		return inSampleSizeValue;
	}
	
	/**
	 * Runs one load off the UI thread: doInBackground stores the drawable in a field, and
	 * onPostExecute, which AsyncTask runs on the UI thread afterwards, reads it. An AsyncTask
	 * instance can be executed only once.
	 */
	public static class LoadImageTask extends AsyncTask<Void, Integer, Void> {

		private String imgUrl;
		private Drawable drawable;
		private LoadImageTaskCallback callback;
		private boolean isGetPreview = false;
		private boolean isCache = true;

		/**
		 * Defaults to a full-size load with the memory cache on.
		 */
		public LoadImageTask(String url, LoadImageTaskCallback callback) {
			this.imgUrl = url;
			this.callback = callback;
			isGetPreview = false;
			isCache = true;
		}
		
		public LoadImageTask(String url, LoadImageTaskCallback callback, boolean isGetPreview, boolean isCache) {
			this.imgUrl = url;
			this.callback = callback;
			this.isGetPreview = isGetPreview;
			this.isCache = isCache;
		}
		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (isGetPreview) {
				drawable =  loadPreviewImageFromWebOperations(imgUrl, isCache);
			}else {
				drawable = loadImageFromWebOperations(imgUrl, isCache);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (callback != null)
				callback.onLoadImageComplete(drawable);
		}
	}
}
