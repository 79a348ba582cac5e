/*
 * Lets the user cut a region out of a static source bitmap, either by drawing an outline by finger
 * (done by ImagePainter) or by picking one of ten mask shapes from a strip of eleven thumbnails.
 * Callers hand in the source through setSourceBitmap before starting, then read the result from
 * getCroppedBitmap after the activity finishes with RESULT_OK. onCreate wires up the views, but
 * the painter and the mask helper are built only after the thumbnail strip's first layout, because
 * the paint area is worked out from the measured title and strip heights. Done runs CropImageTask,
 * which fills CROPPED_BITMAP, clears the source and finishes. The PNG helpers keep the source in
 * app-private storage across process death and read or write files under an "obnorix" folder on
 * external storage.
 */
package com.obnorix.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obnorix.R;
import com.obnorix.config.Define;
import com.obnorix.cropimage.CropImageMask;
import com.obnorix.cropimage.GlassLayout;
import com.obnorix.cropimage.ImagePainter;
import com.obnorix.custom.ALog;
import com.obnorix.ui.base.BaseActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CropImageActivity extends BaseActivity {

	/**
	 * Index 0 is the free-hand drawing entry and indices 1 to 10 select a mask through position -
	 * 1, so every per-thumbnail array below must hold exactly this many entries, and the mask
	 * arrays one fewer.
	 */
	private static final int THUMBNAIL_COUNT = 11;
	/**
	 * These strings are set as the buttons' content descriptions, and mButtonClickListener
	 * compares against them to tell the two buttons apart.
	 */
	private static final String CANCEL_BUTTON = "Cancel and Clear Button";
	private static final String DONE_BUTTON = "Done Button";

	private ImagePainter mImagePainter;
	private CropImageMask mImageMaskClip;
	private HorizontalScrollView mScrollView;
	private RelativeLayout mSwitchLayout;
	private GlassLayout mGlassLayout;
	private Button mCancelButton;
	private Button mDoneButton;
	public final static String IMAGE_FILE_NAME = "imageFileName";
	public final static String CROPPED_IMAGE_NAME = "croppedImage.png";
	private static final String TEMP_FOLDER_NAME = "temp";
	/**
	 * Filled by the strip's layout listener and zero until then; getImagePainterDimension
	 * subtracts it.
	 */
	private int mSvHeight;
	private ImageView[] mThumbnailImageViews = new ImageView[THUMBNAIL_COUNT];
	private TextView[] mThumbnailTextViews = new TextView[THUMBNAIL_COUNT];
	private RelativeLayout mTitleLayout;
	private ImageView mMaskImageView;
	private Bitmap maskBitmap;
	/**
	 * Mask drawable chosen by the last thumbnail click, read by crop when Done is pressed in mask
	 * mode; it stays 0 until a mask is picked.
	 */
	private int maskResId;

	public static final String SOURCE_BITMAP = "source_bitmap";
	public static final String END_DRAWING = "end_drawing";
	public static final String POINT_LIST = "point_list";
	/**
	 * Static so it survives activity recreation within one process; set by callers, reloaded from
	 * internal storage after process death, and set to null once cropping ends.
	 */
	private static Bitmap sSourceBitmap;

	private int mTitleHeight;

	/**
	 * Masks used for the actual cut, in thumbnail order 1 to 10.
	 */
	private static final int[] MASK_RES_IDS = { R.drawable.mask1, R.drawable.mask2, R.drawable.mask3, R.drawable.mask4,
			R.drawable.mask5, R.drawable.mask6, R.drawable.mask7, R.drawable.mask8, R.drawable.mask9, R.drawable.mask10 };

	private static final int[] MASK_IMAGES = { R.drawable.mask1, R.drawable.mask2, R.drawable.mask3, R.drawable.mask4,
			R.drawable.mask5, R.drawable.mask6, R.drawable.mask7, R.drawable.mask8, R.drawable.mask9, R.drawable.mask10 };

	/**
	 * Variants of the masks shown over the source while the user positions the image, in the same
	 * order as MASK_RES_IDS.
	 */
	private static final int[] MASK_IMAGE_BACKGROUND = { R.drawable.mask1_background, R.drawable.mask2_background,
			R.drawable.mask3_background, R.drawable.mask4_background, R.drawable.mask5_background,
			R.drawable.mask6_background, R.drawable.mask7_background, R.drawable.mask8_background,
			R.drawable.mask9_background, R.drawable.mask10_background };

	private static final int[] THUMBNAILS = { R.drawable.thumbnail0, R.drawable.thumbnail1, R.drawable.thumbnail2,
		R.drawable.thumbnail3, R.drawable.thumbnail4, R.drawable.thumbnail5, R.drawable.thumbnail6,
		R.drawable.thumbnail7, R.drawable.thumbnail8, R.drawable.thumbnail9, R.drawable.thumbnail10 };

	/**
	 * Shown for every thumbnail that is not selected; changeThumbnails swaps between these and
	 * THUMBNAILS.
	 */
	private static final int[] GRAY_THUMBNAILS = { R.drawable.thumbnail0_gray, R.drawable.thumbnail1_gray,
		R.drawable.thumbnail2_gray, R.drawable.thumbnail3_gray, R.drawable.thumbnail4_gray,
		R.drawable.thumbnail5_gray, R.drawable.thumbnail6_gray, R.drawable.thumbnail7_gray,
		R.drawable.thumbnail8_gray, R.drawable.thumbnail9_gray, R.drawable.thumbnail10_gray };

	private static final int[] THUMBNAIL_TITLES = { R.string.thumbnail0, R.string.thumbnail1, R.string.thumbnail2,
		R.string.thumbnail3, R.string.thumbnail4, R.string.thumbnail5, R.string.thumbnail6, R.string.thumbnail7,
		R.string.thumbnail8, R.string.thumbnail9, R.string.thumbnail10 };

	private static final int[] THUMBNAIL_IMAGE_VIEW_IDS = { R.id.thumbnailImageView0, R.id.thumbnailImageView1,
		R.id.thumbnailImageView2, R.id.thumbnailImageView3, R.id.thumbnailImageView4, R.id.thumbnailImageView5,
		R.id.thumbnailImageView6, R.id.thumbnailImageView7, R.id.thumbnailImageView8, R.id.thumbnailImageView9,
		R.id.thumbnailImageView10 };
	private static final int[] THUMBNAIL_TEXT_VIEW_IDS = { R.id.thumbnailTextView0, R.id.thumbnailTextView1,
		R.id.thumbnailTextView2, R.id.thumbnailTextView3, R.id.thumbnailTextView4, R.id.thumbnailTextView5,
		R.id.thumbnailTextView6, R.id.thumbnailTextView7, R.id.thumbnailTextView8, R.id.thumbnailTextView9,
		R.id.thumbnailTextView10 };

	/**
	 * Starts as DRAW to match thumbnail 0; thumbnail clicks switch it, and CropImageTask picks its
	 * crop path by it.
	 */
	private Mode mMode = Mode.DRAW;
	/**
	 * Result handed back to the caller; it stays set until clearCroppedBitmap is called.
	 */
	private static Bitmap CROPPED_BITMAP = null;

	private enum Mode {
		DRAW, IMAGE_MASK
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must come before setContentView, or the framework throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.clip_image);
		
		// Each thumbnail image and its label share one listener; changeThumbnails works out which
		// index was tapped by comparing view identity.
		for (int i = 0; i < THUMBNAIL_COUNT; i++) {
			mThumbnailImageViews[i] = (ImageView)findViewById(THUMBNAIL_IMAGE_VIEW_IDS[i]);
			mThumbnailTextViews[i] = (TextView)findViewById(THUMBNAIL_TEXT_VIEW_IDS[i]);
			mThumbnailImageViews[i].setOnClickListener(mThumbnailClickListener);
			mThumbnailTextViews[i].setOnClickListener(mThumbnailClickListener);
		}

		mTitleLayout = (RelativeLayout)findViewById(R.id.titleLayout);
		mSwitchLayout = (RelativeLayout)findViewById(R.id.rl_switch_crop);
		mScrollView = (HorizontalScrollView)findViewById(R.id.thumbnailScrollView);
		mCancelButton = (Button)findViewById(R.id.cancelButton);
		mCancelButton.setOnClickListener(mButtonClickListener);
		mCancelButton.setContentDescription(CANCEL_BUTTON);
		mDoneButton = (Button)findViewById(R.id.doneButton);
		mDoneButton.setOnClickListener(mButtonClickListener);
		mDoneButton.setContentDescription(DONE_BUTTON);

		ViewTreeObserver vto = mTitleLayout.getViewTreeObserver();
		// The title height is only known after layout; the listener removes itself so it records
		// the height once.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				mTitleHeight = mTitleLayout.getHeight();
				ViewTreeObserver obs = mTitleLayout.getViewTreeObserver();
				// removeOnGlobalLayoutListener exists from API 16; older devices use the
				// deprecated name.
				if (Build.VERSION.SDK_INT >= 16) {
					obs.removeOnGlobalLayoutListener(this);
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}
			}
		});

		vto = mScrollView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Everything that depends on measured sizes is set up here, so mImagePainter and
				// mImageMaskClip stay null until the first layout pass; onSaveInstanceState checks
				// for that.
				mSvHeight = mScrollView.getHeight();
				final ViewTreeObserver obs = mScrollView.getViewTreeObserver();

				mGlassLayout = (GlassLayout)findViewById(R.id.glassLayout);

				mImagePainter = (ImagePainter)findViewById(R.id.sourceImageView);
				mImagePainter.setClipImageActivity(CropImageActivity.this);
				// savedInstanceState is the one passed to onCreate; it restores the outline points
				// and the end-of-drawing flag written by onSaveInstanceState.
				if (savedInstanceState != null) {
					mImagePainter.setEndDrawing(savedInstanceState.getBoolean(END_DRAWING));
					mImagePainter.setPointList((ArrayList)savedInstanceState.getSerializable(POINT_LIST));
				}
				mMaskImageView = (ImageView)findViewById(R.id.maskImageView);
				mImageMaskClip = new CropImageMask(CropImageActivity.this);
				// On recreation onRestoreInstanceState has already run before the first layout
				// pass, so a source reloaded from storage is what is passed here.
				mImageMaskClip.setSourceBitmap(sSourceBitmap);
				ALog.e("SCALE IMAGe  :", "scale image :" + mImageMaskClip.getScale());
				if (Build.VERSION.SDK_INT >= 16) {
					obs.removeOnGlobalLayoutListener(this);
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}

				// A missing extra or 0 leaves the user free to choose; a value from 1 to 10
				// preselects that mask by a simulated click and hides the strip and Cancel, so
				// only that mask can be used.
				int maskId = getIntent().getIntExtra("mask_id", 0);
				if (maskId > 0) {
					mThumbnailImageViews[maskId].performClick();
					mScrollView.setVisibility(View.INVISIBLE);
					mCancelButton.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		ALog.i("crop acti", "on save instance state : " + sSourceBitmap);
		if (sSourceBitmap != null) {
			// The static source would be lost if the process dies, so it is also written to
			// internal storage, not the bundle, and read back in onRestoreInstanceState.
			saveBitmapToInternalStorage(sSourceBitmap, SOURCE_BITMAP);
		}
		// The painter is null if the state is saved before the first layout finished, and then no
		// drawing state is written.
		if (mImagePainter != null) {
			outState.putBoolean(END_DRAWING, mImagePainter.getEndDrawing());
			outState.putSerializable(POINT_LIST, mImagePainter.getPointList());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The static is only null here if the process was recreated; within the same process the
		// bitmap already in memory is kept.
		if (sSourceBitmap == null) {
			sSourceBitmap = loadBitmapFromInternalStorage(SOURCE_BITMAP);
		}
		ALog.i("crop acti", "on restore instance state" + sSourceBitmap);
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Renders the view's current drawing at its own size into a new ARGB_8888 bitmap; the view
	 * must have a non-zero size, or createBitmap throws. The layout call places the view at the
	 * origin with its current size before drawing.
	 */
	protected Bitmap loadBitmapFromView(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.layout(0, 0, view.getWidth(), view.getHeight());
		view.draw(canvas);
		return bitmap;
	}

	public GlassLayout getGlassLayout() {
		return mGlassLayout;
	}

	public ImagePainter getImagePainter() {
		return mImagePainter;
	}

	public ImageView getMaskImageView() {
		return mMaskImageView;
	}

	public void setMode(Mode pMode) {
		mMode = pMode;
	}

	public void setTextForCancelButton(String pText) {
		mCancelButton.setText(pText);
	}

	/**
	 * Returns the area left for the painter: the full screen width, and the screen height minus
	 * the title, the strip and the status bar, followed by the title height. For example 1920 -
	 * 150 - 200 - 75 gives a height of 1495. The values are only right after both layout listeners
	 * have run.
	 */
	public int[] getImagePainterDimension() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels - mTitleHeight - mSvHeight - getStatusBarHeight();
		int[] result = new int[]{
				width, height, mTitleHeight
		};
		return result;
	}

	/**
	 * Reads the platform's status_bar_height dimen and falls back to 0 when that resource is not
	 * found.
	 */
	public int getStatusBarHeight() { 
		int result = 0;
		int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		} 
		return result;
	} 

	/**
	 * mkdirs also creates the folder as a side effect, even when there is nothing to delete.
	 */
	public void deleteExternalTempFile() {
		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root + "/" + "obnorix" + "/" + TEMP_FOLDER_NAME);
		myDir.mkdirs();
		File file = new File(myDir, CROPPED_IMAGE_NAME);
		if (file.exists()) {
			file.delete();
		}
	}

	public void deleteInternalTempFile() {
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File myDir = cw.getDir(TEMP_FOLDER_NAME, Context.MODE_PRIVATE);
		File mFile = new File(myDir, CROPPED_IMAGE_NAME);
		if (mFile.exists()) {
			mFile.delete();
		}
	}

	public static Bitmap loadBitmapFromExternalStorage(String pFolderName, String pFileName) {
		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root + "/" + "obnorix" + "/" + pFolderName);
		myDir.mkdirs();
		File file = new File(myDir, pFileName);

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			Bitmap bitmap = BitmapFactory.decodeStream(fis);
			return bitmap;
		} catch (FileNotFoundException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
			return null;
		} finally {
			closeQuietly(fis);
		}
	}
	/**
	 * Same as the two-argument form with the folder fixed to the temp folder.
	 */
	public static Bitmap loadBitmapFromExternalStorage(String pFileName) {
		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root + "/" + "obnorix" + "/"
				+ TEMP_FOLDER_NAME);
		myDir.mkdirs();
		File file = new File(myDir, pFileName);

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			Bitmap bitmap = BitmapFactory.decodeStream(fis);
			return bitmap;
		} catch (FileNotFoundException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
			return null;
		} finally {
			closeQuietly(fis);
		}
	}

	/**
	 * Any old file is removed, then the bitmap is written as PNG; the quality value of 100 has no
	 * effect on PNG, which is lossless. The result is compress's result, or false when the file
	 * cannot be opened.
	 */
	public static boolean saveBitmapToExternalStorage(Bitmap pBitmap, String pFileName) {
		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root + "/" + "obnorix" + "/"
				+ TEMP_FOLDER_NAME);
		myDir.mkdirs();
		File file = new File(myDir, pFileName);
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return pBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (FileNotFoundException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * getDir returns, and creates if needed, a private app directory for the temp folder;
	 * onSaveInstanceState uses this to persist the source under SOURCE_BITMAP.
	 */
	public boolean saveBitmapToInternalStorage(Bitmap pBitmap, String pFileName) {
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File myDir = cw.getDir(TEMP_FOLDER_NAME, Context.MODE_PRIVATE);
		File mFile = new File(myDir, pFileName);
		if (mFile.exists()) {
			mFile.delete();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(mFile);
			return pBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (FileNotFoundException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		} finally {
			closeQuietly(fos);
		}
		return false;
	}
	
	/**
	 * Returns null when the file does not exist, which happens when no source was saved before the
	 * process died.
	 */
	public Bitmap loadBitmapFromInternalStorage(String pFileName) {
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File myDir = cw.getDir(TEMP_FOLDER_NAME, Context.MODE_PRIVATE);
		File mFile = new File(myDir, pFileName);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(mFile);
			Bitmap bitmap = BitmapFactory.decodeStream(fis);
			return bitmap;
		} catch (FileNotFoundException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		} finally {
			closeQuietly(fis);
		}
		return null;
	}

	/**
	 * Tolerates null because opening the stream may fail before it is assigned; close errors are
	 * only logged.
	 */
	private static void closeQuietly(Closeable pCloseable) {
		if (pCloseable == null) {
			return;
		}
		try {
			pCloseable.close();
		} catch (IOException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the strip's space, so the painter area from
	 * getImagePainterDimension stays the same.
	 */
	public void hideAllThumbnails() {
		if (Define.ENABLE_GLASS_CROP) {
			mSwitchLayout.setVisibility(View.VISIBLE);
		}
		for (int i = 0; i < THUMBNAIL_COUNT; i++) {
			mThumbnailImageViews[i].setVisibility(View.INVISIBLE);
			mThumbnailTextViews[i].setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Reverses hideAllThumbnails and also makes the strip visible again, since a preset mask_id
	 * hides it.
	 */
	public void showAllThumbnails() {
		mScrollView.setVisibility(View.VISIBLE);
		mSwitchLayout.setVisibility(View.GONE);
		for (int i = 0; i < THUMBNAIL_COUNT; i++) {
			mThumbnailImageViews[i].setVisibility(View.VISIBLE);
			mThumbnailTextViews[i].setVisibility(View.VISIBLE);
		}
	}
	
	public void showDoneBtn() {
		mDoneButton.setVisibility(View.VISIBLE);
	}
	
	public void hideDoneBtn() {
		mDoneButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Forwards the toggle's checked state to the glass layout.
	 */
	public void onToggleClicked(View view) {
	    // Is the toggle on?
	    boolean on = ((ToggleButton) view).isChecked();
	    if (on) {
	    	mGlassLayout.setTonggleStatus(true);
	    } else {
	    	mGlassLayout.setTonggleStatus(false);
	    }
	}
	
	/**
	 * The Cancel button's text acts as its state. While it reads cancel_text, pressing it leaves
	 * without a result; any other text clears the drawing, restores the text and returns to
	 * drawing with the thumbnails shown. Done marks the drawing as ended and starts the crop.
	 */
	private OnClickListener mButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Button button = (Button)v;
			if (button.getContentDescription().equals(CANCEL_BUTTON)) {
				if (button.getText().equals(getString(R.string.cancel_text))) {
					finish();
				} else {
					mImagePainter.clear();
					mCancelButton.setText(getString(R.string.cancel_text));
					mImagePainter.setFingerDrawingMode(true);
					showAllThumbnails();
					hideDoneBtn();
				}
			} else {
				mImagePainter.setEndDrawing(true);
				new CropImageTask().execute();
			}
		}
	};

	/**
	 * Colours the tapped entry (full image, white label), grays all others and returns the tapped
	 * index, or -1 if the view is not one of the thumbnails. Exceptions are logged, and the index
	 * found so far is returned.
	 */
	private int changeThumbnails(View view) {
		int index = -1;
		try {
			if (view instanceof ImageView) {
				for (int i = 0; i < THUMBNAIL_COUNT; i++) {
					if (mThumbnailImageViews[i] == view) {
						index = i;
						mThumbnailImageViews[i].setImageResource(THUMBNAILS[i]);
						mThumbnailTextViews[i].setTextColor(Color.WHITE);
					} else {
						mThumbnailImageViews[i].setImageResource(GRAY_THUMBNAILS[i]);
						mThumbnailTextViews[i].setTextColor(getResources().getColor(R.color.gray_thumbnail));
					}
				}
			} else if (view instanceof TextView) {
				for (int i = 0; i < THUMBNAIL_COUNT; i++) {
					if (mThumbnailTextViews[i] == view) {
						index = i;
						mThumbnailImageViews[i].setImageResource(THUMBNAILS[i]);
						mThumbnailTextViews[i].setTextColor(Color.WHITE);
					} else {
						mThumbnailImageViews[i].setImageResource(GRAY_THUMBNAILS[i]);
						mThumbnailTextViews[i].setTextColor(getResources().getColor(R.color.gray_thumbnail));
					}
				}
			} 
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return index;
	}

	/**
	 * Position 0 returns to free-hand drawing; the painter, the overlay and the matrix are reset
	 * only when coming from mask mode, so tapping it again keeps the current drawing. Any other
	 * position shows that mask's background scaled to the paint area, remembers the mask for
	 * cropping, and switches the layout only when entering mask mode.
	 */
	private OnClickListener mThumbnailClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			int position = changeThumbnails(view);
			if (position == 0) {
				hideDoneBtn();
				if (mMode != Mode.DRAW) {
					mMode = Mode.DRAW;
					mImagePainter.setFingerDrawingMode(true);
					mImagePainter.setImagePainterTouchListener();
					mMaskImageView.setImageBitmap(null);
					mImagePainter.setImageMatrix(new Matrix());
					mImageMaskClip.setWrappedContentLayout();
				}
			} else {
				showDoneBtn();
				mImagePainter.setFingerDrawingMode(false);
				mImageMaskClip.setImagePainterTouchListener();
				ALog.e("Position", "Position: " + position);
				int[] dimen = getImagePainterDimension();
				mMaskImageView.setImageBitmap(loadMaskImage(MASK_IMAGE_BACKGROUND[position - 1], dimen[0], dimen[1]));
				maskResId = MASK_RES_IDS[position - 1];
				if (mMode != Mode.IMAGE_MASK) {
					mImageMaskClip.setMatchParentLayout();
					mMode = Mode.IMAGE_MASK;
				}
			}
		}
	};

	/**
	 * Fits the drawable into width by height keeping its aspect ratio, centres it, and fills the
	 * margins with its top-left pixel colour. For example a 500x500 mask into 1080x1495 uses ratio
	 * min(2.16, 2.99) = 2.16, giving 1080x1080 with 207 px bands above and below. It returns null
	 * if decoding or allocation runs out of memory.
	 */
	@SuppressWarnings("deprecation")
	private Bitmap loadMaskImage(int pResourceId, int width, int height) {
		ALog.e("LoadImageMask", "width: " + width + ", height: " + height);
		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeResource(getResources(), pResourceId);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			finish();
		}
		if (bmp == null) {
			return null;
		}
		Bitmap bitmap;
		Bitmap resizeBmp;
		// The corner pixel is taken as the mask's surround colour, so the filled bands blend with
		// it.
		int color = bmp.getPixel(0, 0);
		float widthRatio = (float)width / bmp.getWidth();
		float heightRatio = (float)height / bmp.getHeight();
		float ratio = Math.min(widthRatio, heightRatio);
		int w = (int)(bmp.getWidth() * ratio);
		int h = (int)(bmp.getHeight() * ratio);
		try {
			resizeBmp = Bitmap.createScaledBitmap(bmp, w, h, true);
			bmp.recycle();
			bitmap =Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		Rect src = new Rect(0, 0, w, h);
		int widthFill = Math.abs((width - w) / 2);
		int heightFill = Math.abs((height - h) / 2);
		// The destination is derived from the integer fills, so an odd leftover stretches the
		// image by one pixel; here 207 to 1288 is 1081 rows for 1080 source rows.
		Rect dest = new Rect(widthFill, heightFill, width - widthFill, height - heightFill);
		canvas.drawBitmap(resizeBmp, src, dest, paint);
		resizeBmp.recycle();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);

		//top
	    dest.left = 0; 
	    dest.top = 0; 
	    dest.right = width; 
	    dest.bottom = heightFill; 
	    canvas.drawRect(dest, paint);
		//bottom
	    dest.left = 0; 
	    dest.top = height - heightFill; 
	    dest.right = width; 
	    dest.bottom = height; 
	    canvas.drawRect(dest, paint);
		//left
	    dest.left = 0; 
	    dest.top = 0; 
	    dest.right = widthFill; 
	    dest.bottom = height; 
	    canvas.drawRect(dest, paint);
		//right
	    dest.left = width - widthFill; 
	    dest.top = 0; 
	    dest.right = width; 
	    dest.bottom = height; 
	    canvas.drawRect(dest, paint);
		return bitmap;
	}

	/**
	 * Takes ownership of bmp and recycles it. The size is capped so three ARGB bitmaps (source,
	 * mask, result at 4 bytes per pixel) fit in the free heap at the same aspect ratio, since newW
	 * * newH = available / 12. With 48,000,000 bytes free and 1080x1495, maxNewH is about 2353 and
	 * maxNewW about 1700, so no downscale happens.
	 */
	private Bitmap crop(Bitmap bmp, int maskResId) {
		long embededMemory = Runtime.getRuntime().maxMemory();
		long usedMemory = Runtime.getRuntime().totalMemory();
		long availableMemory = embededMemory - usedMemory;
		double w = bmp.getWidth();
		double h = bmp.getHeight();
		double maxNewH = Math.sqrt(availableMemory * h / (12 * w)); //4 byte per pixel * 3 (3 bitmap: bmp, maskBmp, afterCropBmp);
		double maxNewW = w / h * maxNewH;
		ALog.e("Original", "w: " + w + ", h: " + h + ", availableMemory: " + availableMemory);
		ALog.e("Max", "maxNewW: " + maxNewW + ", maxNewH: " + maxNewH);
		if (w > maxNewW) {
			w = maxNewW;
			h = maxNewH;
		}

		Bitmap beforeCropBmp = Bitmap.createScaledBitmap(bmp, (int)w, (int)h, false);
		bmp.recycle();

		Canvas canvas = new Canvas();
		// Returns null without a result when the mask cannot be loaded, after freeing the scaled
		// source.
		Bitmap maskBmp = loadMaskImage(maskResId, (int)w, (int)h);
		if (maskBmp == null) {
			beforeCropBmp.recycle();
			return null;
		}
		Bitmap afterCropBmp = Bitmap.createBitmap((int)w, (int)h, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(afterCropBmp);

		Paint paint = new Paint();
		paint.setFilterBitmap(false);
		paint.setAntiAlias(true);
		// The source is drawn first, then the mask with DST_IN, which keeps the source only where
		// the mask is opaque, weighted by the mask's alpha.
		canvas.drawBitmap(beforeCropBmp, 0f, 0f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(maskBmp, 0f, 0f, paint);
		paint.setXfermode(null);
		beforeCropBmp.recycle();
		maskBmp.recycle();
		
		Bitmap rtBmp = CropImageMask.cleanBitmap(afterCropBmp);
		afterCropBmp.recycle();
		return rtBmp;
	}
	
	/**
	 * Holds the last crop until clearCroppedBitmap; it is null if a mask crop failed.
	 */
	public static Bitmap getCroppedBitmap() {
		return CROPPED_BITMAP;
	}
	
	public static void clearCroppedBitmap() {
		CROPPED_BITMAP = null;
	}
	
	/**
	 * Must be called before starting the activity; the crop task sets it back to null once it
	 * finishes.
	 */
	public static void setSourceBitmap(Bitmap pBitmap) {
		sSourceBitmap = pBitmap;
	}

	/**
	 * doInBackground does nothing, so all the cropping runs in onPostExecute on the main thread
	 * while the progress dialog from onPreExecute is showing.
	 */
	private class CropImageTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog mDialog = new ProgressDialog(CropImageActivity.this);
		@Override
		protected void onPreExecute() {
			mDialog.setMessage(getString(R.string.crop_image_message)); 
			mDialog.show();
			mDialog.setCancelable(false);
		}
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mMode.equals(Mode.DRAW)) {
				CROPPED_BITMAP = mImagePainter.cropImage();
				setResult(Activity.RESULT_OK);
			} else {
				// The mask overlay is released and a collection is requested before the snapshot,
				// so its memory can be reclaimed for the three bitmaps crop allocates.
				ImageView maskImageView = (ImageView)findViewById(R.id.maskImageView);
				maskImageView.setImageBitmap(null);
				maskImageView.invalidate();
				System.gc();
				long embededMemory = Runtime.getRuntime().maxMemory();
				long usedMemory = Runtime.getRuntime().totalMemory();
				long availableMemory = embededMemory - usedMemory;
				ALog.e("AvaliableMemory at i:", "AvaliableMemory: " + availableMemory);
				
				ImageView sourceImageView = (ImageView)findViewById(R.id.sourceImageView);
				float scale = mImageMaskClip.getScale();
				ALog.e("SCALE", "scale: " + mImageMaskClip.getScale());
				// When the mask helper reports a scale above 1, the snapshot is shrunk by that
				// factor first; for example a scale of 2 turns 1080x1495 into 540x747.
				if (scale > 1) {

					Bitmap bmp = loadBitmapFromView(sourceImageView);
					Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() / scale), (int)(bmp.getHeight() / scale),
							false);
					bmp.recycle();
					CROPPED_BITMAP = crop(scaledBmp, maskResId);
				} else {
					Bitmap bmp = loadBitmapFromView(sourceImageView);
					ALog.e("BItmap view", bmp.getHeight() + "__" + bmp.getWidth());
					CROPPED_BITMAP = crop(bmp, maskResId);
				}
				sourceImageView.setImageBitmap(null);
				sourceImageView.invalidate();
				System.gc();
				// RESULT_OK is set even when crop returned null, so callers should check
				// getCroppedBitmap for null.
				setResult(Activity.RESULT_OK);
			}
			// Guarded so that a failure while dismissing does not stop the source from being
			// cleared or the activity from finishing.
			try {
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			sSourceBitmap = null;
			finish();
		}
	}
}
