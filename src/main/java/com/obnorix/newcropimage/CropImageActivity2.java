/*
 * Runs a crop screen for a static source bitmap, which callers supply through setSourceBitmap and
 * which onRestoreInstanceState reloads from internal storage when it is gone. The user either
 * draws a free outline (thumbnail 0) or picks a mask shape: built-in masks come from thumbnails 1
 * to 13, and downloaded masks come from database categories that LoadMaskCategory turns into extra
 * rows. A mask preview is letterboxed to the painter area, and a draggable pin scales and rotates
 * it through the mask clip's matrix. Done starts CropImageTask. In draw mode the painter crops; in
 * mask mode a snapshot of the painter is fitted into the mask frame and cut with a DST_IN blend.
 * The result is left in the static CROPPED_BITMAP for getCroppedBitmap, the static source is
 * cleared, and the activity finishes with RESULT_OK.
 */
package com.obnorix.newcropimage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obnorix.R;
import com.obnorix.config.Define;
import com.obnorix.cropimage.CropImageMask;
import com.obnorix.cropimage.GlassLayout;
import com.obnorix.custom.ALog;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.http.HttpUtils;
import com.obnorix.ui.HomeScreenActivity;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.buyproduct.activities.FeaturedActivity;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.SessionData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CropImageActivity2 extends BaseActivity implements
		OnTouchListener {
	/**
	 * Bundle keys for the painter state; SOURCE_BITMAP is also the file name under which the
	 * static source is saved in internal storage.
	 */
	public static final String END_DRAWING = "end_drawing";
	public static final String POINT_LIST = "point_list";
	public static final String SOURCE_BITMAP = "source_bitmap";
	/**
	 * File name that the two delete methods remove from the external and internal temp folders.
	 */
	public static final String CROPPED_IMAGE_NAME = "croppedImage.png";
	private static final String TEMP_FOLDER_NAME = "temp";
	/**
	 * One listener serves both buttons, so these content descriptions are what
	 * mButtonClickListener compares to tell Cancel from Done.
	 */
	private static final String CANCEL_BUTTON = "Cancel and Clear Button";
	private static final String DONE_BUTTON = "Done Button";

	/**
	 * Shared across instances: setSourceBitmap fills it, onSaveInstanceState writes it to disk,
	 * onRestoreInstanceState reloads it if null, and CropImageTask nulls it after cropping.
	 */
	private static Bitmap sSourceBitmap;
	/**
	 * Result of the last crop, read by getCroppedBitmap; it is left unchanged when mask mode has
	 * no view snapshot.
	 */
	private static Bitmap CROPPED_BITMAP = null;

	/**
	 * Slot 0 is the free-draw option; slots 1 to 13 map to the 13-entry mask arrays at position -
	 * 1.
	 */
	private static final int THUMBNAIL_COUNT = 14;

	/**
	 * Masks actually applied in crop; the chosen entry is copied into maskResId when a built-in
	 * thumbnail is tapped.
	 */
	private static final int[] MASK_RES_IDS = { R.drawable.mask1,
			R.drawable.mask2, R.drawable.mask3, R.drawable.mask4,
			R.drawable.mask5, R.drawable.mask6, R.drawable.mask7,
			R.drawable.mask8, R.drawable.mask9, R.drawable.mask10,
			R.drawable.mask11, R.drawable.mask12, R.drawable.mask13 };

	/**
	 * Mask images shown as the on-screen preview, indexed like MASK_RES_IDS.
	 */
	private static final int[] MASK_IMAGE_BACKGROUND = {
			R.drawable.mask1_background, R.drawable.mask2_background,
			R.drawable.mask3_background, R.drawable.mask4_background,
			R.drawable.mask5_background, R.drawable.mask6_background,
			R.drawable.mask7_background, R.drawable.mask8_background,
			R.drawable.mask9_background, R.drawable.mask10_background,
			R.drawable.mask11_background, R.drawable.mask12_background,
			R.drawable.mask13_background };

	/**
	 * Coloured images mark the selected thumbnail; the gray set in GRAY_THUMBNAILS marks all
	 * others, index for index.
	 */
	private static final int[] THUMBNAILS = { R.drawable.thumbnail0,
			R.drawable.thumbnail1, R.drawable.thumbnail2, R.drawable.thumbnail3,
			R.drawable.thumbnail4, R.drawable.thumbnail5, R.drawable.thumbnail6,
			R.drawable.thumbnail7, R.drawable.thumbnail8, R.drawable.thumbnail9,
			R.drawable.thumbnail10, R.drawable.thumbnail11,
			R.drawable.thumbnail12, R.drawable.thumbnail13 };

	private static final int[] GRAY_THUMBNAILS = { R.drawable.thumbnail0_gray,
			R.drawable.thumbnail1_gray, R.drawable.thumbnail2_gray,
			R.drawable.thumbnail3_gray, R.drawable.thumbnail4_gray,
			R.drawable.thumbnail5_gray, R.drawable.thumbnail6_gray,
			R.drawable.thumbnail7_gray, R.drawable.thumbnail8_gray,
			R.drawable.thumbnail9_gray, R.drawable.thumbnail10_gray,
			R.drawable.thumbnail11_gray, R.drawable.thumbnail12_gray,
			R.drawable.thumbnail13_gray };

	/**
	 * Parallel to THUMBNAIL_TEXT_VIEW_IDS; changeThumbnails finds the tapped slot by comparing
	 * view identity against the views loaded from these ids.
	 */
	private static final int[] THUMBNAIL_IMAGE_VIEW_IDS = {
			R.id.thumbnailImageView0, R.id.thumbnailImageView1,
			R.id.thumbnailImageView2, R.id.thumbnailImageView3,
			R.id.thumbnailImageView4, R.id.thumbnailImageView5,
			R.id.thumbnailImageView6, R.id.thumbnailImageView7,
			R.id.thumbnailImageView8, R.id.thumbnailImageView9,
			R.id.thumbnailImageView10, R.id.thumbnailImageView11,
			R.id.thumbnailImageView12, R.id.thumbnailImageView13 };
	private static final int[] THUMBNAIL_TEXT_VIEW_IDS = {
			R.id.thumbnailTextView0, R.id.thumbnailTextView1,
			R.id.thumbnailTextView2, R.id.thumbnailTextView3,
			R.id.thumbnailTextView4, R.id.thumbnailTextView5,
			R.id.thumbnailTextView6, R.id.thumbnailTextView7,
			R.id.thumbnailTextView8, R.id.thumbnailTextView9,
			R.id.thumbnailTextView10, R.id.thumbnailTextView11,
			R.id.thumbnailTextView12, R.id.thumbnailTextView13 };

	public static final String IMAGE_FILE_NAME = "imageFileName";
	public static final int VIEW_FEATURE_REQUEST_CODE = 1111;
	/**
	 * Set by both thumbnail click paths: true when the tapped mask differs from the one passed in
	 * the intent, false when it matches.
	 */
	public static boolean sUseOtherMask = false;
	/**
	 * Read and reset by LoadMaskCategory, which then scrolls the thumbnail strip to its right end.
	 */
	public static boolean sIsDownloadMask = false;

	private enum Mode {
		DRAW, IMAGE_MASK
	}

	private ImageView[] mThumbnailImageViews;
	private TextView[] mThumbnailTextViews;
	private LinearLayout mLlThumbnailList;
	private ImagePainter2 mImagePainter;
	private GlassLayout mGlassLayout;

	private ImageView mMaskImageView;
	private ImageView mImvMore;
	/**
	 * Starts in free-draw mode; the thumbnail listeners switch to IMAGE_MASK the first time a mask
	 * is chosen.
	 */
	private Mode mMode = Mode.DRAW;
	/**
	 * Padding that centres the scaled source inside the mask frame; getBeforeBitmap writes it and
	 * crop reads it.
	 */
	public int mPaddingW = 0;
	public int mPaddingH = 0;
	/**
	 * Size of the last bitmap built by loadMaskImage, which always equals the width and height
	 * that were asked for.
	 */
	public int mWidthMask, mHeightMask;

	private CropImageMask2 mImageMaskClip;
	/**
	 * Offset of the mask frame, computed in CropImageTask.doInBackground and negated in crop to
	 * place the source.
	 */
	float mSubCenterX, mSubCenterY;

	private RelativeLayout mTitleLayout;
	private RelativeLayout mSwitchLayout;
	private HorizontalScrollView mScrollView;
	private Button mCancelButton;
	private Button mDoneButton;

	/**
	 * Measured once by the global layout listeners and subtracted in getImagePainterDimension.
	 */
	private int mTitleHeight;
	private int mSvHeight;

	/**
	 * Built-in mask resource for crop; set to -1 when a downloaded "white" product is picked, so
	 * that crop falls back to mMaskProduct.
	 */
	private int maskResId;

	/**
	 * Taken from intent extras once layout is done; a positive mMaskId preselects that built-in
	 * thumbnail, and mMaskProductId preselects a downloaded row and can be null when the extra is
	 * absent.
	 */
	private int mMaskId = 0;
	private String mMaskProductId = "";

	/**
	 * Stored in radians: crop turns it into degrees before rotating.
	 */
	private float mMaskRotation = 0;
	private ArrayList<TableItemCategory> mMaskCategoryList;
	private TableItemProduct mMaskProduct;
	/**
	 * These three lists share the index of mMaskCategoryList; a thumbnail that fails to load is
	 * stored as null to keep them aligned.
	 */
	private ArrayList<Bitmap> mGrayThumbList;
	private ArrayList<String> mMaskNameList;
	private ArrayList<Bitmap> mThumbList;
	/**
	 * Rows added to the thumbnail strip for downloaded masks; onActivityResult removes them before
	 * reloading.
	 */
	private ArrayList<LinearLayout> mMaskLlList = new ArrayList<LinearLayout>();
	private ImageView mImgvPin;
	/**
	 * mD1 is the mask-centre-to-pin distance when a drag starts and mD2 is that distance now;
	 * their ratio is the drag scale.
	 */
	private double mD1, mD2;
	private float mSelectedImgScale = 1;
	private float mSelectedAngle;
	private float mAngleLine1;
	private float mLastScale;
	private boolean mIsPinTouching = false;
	/**
	 * Snapshot of the mask matrix at ACTION_DOWN, so each move is applied to the starting state
	 * instead of compounding.
	 */
	private Matrix mSaveMatrix = new Matrix();
	/**
	 * Offset between the finger's raw position and the pin's top-left, kept so that the pin does
	 * not jump under the finger.
	 */
	private int mDetaTouchX;
	private int mDetaTouchY;
	private Matrix mMaskMatrix;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ALog.e("CropImageActivity2",
				"==================================================================================");
		// Reset so a drag before any ACTION_DOWN starts from unit scale.
		mLastScale = 1;
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.clip_image);

		mThumbnailImageViews = new ImageView[THUMBNAIL_COUNT];
		mThumbnailTextViews = new TextView[THUMBNAIL_COUNT];

		// Image and label of each slot share one listener; changeThumbnails works out which slot
		// was hit.
		for (int r = 0; r < THUMBNAIL_COUNT; r++) {
			mThumbnailImageViews[r] = (ImageView) findViewById(THUMBNAIL_IMAGE_VIEW_IDS[r]);
			mThumbnailTextViews[r] = (TextView) findViewById(THUMBNAIL_TEXT_VIEW_IDS[r]);

			mThumbnailImageViews[r]
					.setOnClickListener(mThumbnailClickListener);
			mThumbnailTextViews[r].setOnClickListener(mThumbnailClickListener);
		}
		mLlThumbnailList = (LinearLayout) findViewById(R.id.llThumbnailList);

		mTitleLayout = (RelativeLayout) findViewById(R.id.titleLayout);

		mSwitchLayout = (RelativeLayout) findViewById(R.id.rl_switch_crop);

		mScrollView = (HorizontalScrollView) findViewById(R.id.thumbnailScrollView);

		mCancelButton = (Button) findViewById(R.id.cancelButton);
		mCancelButton.setOnClickListener(mButtonClickListener);
		mCancelButton.setContentDescription(CANCEL_BUTTON);

		mDoneButton = (Button) findViewById(R.id.doneButton);
		mDoneButton.setOnClickListener(mButtonClickListener);
		mDoneButton.setContentDescription(DONE_BUTTON);

		mImvMore = (ImageView) findViewById(R.id.imgvMoreMaskProduct);
		mImvMore.setVisibility(View.VISIBLE);

		// Loads downloaded mask categories in the background and appends one row per category when
		// it finishes.
		new LoadMaskCategory().execute();

		if (HomeScreenActivity.sIsNewMask) {
			ImageView ivMoreNew = (ImageView) findViewById(R.id.iv_more_mask_new);
			ivMoreNew.setVisibility(View.VISIBLE);
		}

		mImgvPin = (ImageView) findViewById(R.id.imgvPin);
		mImgvPin.setOnTouchListener(this);

		// Records the title height after the first layout, then unregisters itself so it runs only
		// once.
		ViewTreeObserver vto = mTitleLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mTitleHeight = mTitleLayout.getHeight();
				ViewTreeObserver obs = mTitleLayout.getViewTreeObserver();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeOnGlobalLayoutListener(this);
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}
			}
		});

		// The painter and mask clip are set up here, not earlier, because getImagePainterDimension
		// needs mSvHeight, which is known only after layout.
		vto = mScrollView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mSvHeight = mScrollView.getHeight();
				ViewTreeObserver obs = mScrollView.getViewTreeObserver();

				mGlassLayout = (GlassLayout) findViewById(R.id.glassLayout);

				mImagePainter = (ImagePainter2) findViewById(R.id.sourceImageView);
				mImagePainter.setClipImageActivity(CropImageActivity2.this);
				// Puts back the drawn outline saved by onSaveInstanceState.
				if (savedInstanceState != null) {
					mImagePainter.setEndDrawing(savedInstanceState
							.getBoolean(END_DRAWING));
					mImagePainter
							.setPointList((ArrayList) savedInstanceState
									.getSerializable(POINT_LIST));
				}
				mMaskImageView = (ImageView) findViewById(R.id.maskImageView);
				mImageMaskClip = new CropImageMask2(
						CropImageActivity2.this);
				mImageMaskClip.setSourceBitmap(sSourceBitmap, true);
				ALog.e("SCALE IMAGe  :",
						"scale image :" + mImageMaskClip.getScale());

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeOnGlobalLayoutListener(this);
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}
				mMaskRotation = getIntent().getFloatExtra("mask_rotation", 0);
				mMaskId = getIntent().getIntExtra("mask_id", 0);
				mMaskProductId = getIntent().getStringExtra("mask_product_id");
				// Tapping the thumbnail programmatically runs mThumbnailClickListener, so a mask
				// passed in the intent is shown exactly as if the user had picked it.
				if (mMaskId > 0) {
					mThumbnailImageViews[mMaskId].performClick();
					mImvMore.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * The source bitmap is static, so it is written to internal storage to survive the activity
	 * being recreated.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		ALog.i("crop acti", "on save instance state : " + sSourceBitmap);
		if (sSourceBitmap != null) {
			saveBitmapToInternalStorage(sSourceBitmap, SOURCE_BITMAP);
		}
		// The painter is only looked up in the layout listener, so it can still be null if state
		// is saved before the first layout.
		if (mImagePainter != null) {
			outState.putBoolean(END_DRAWING, mImagePainter.getEndDrawing());
			outState.putSerializable(POINT_LIST, mImagePainter.getPointList());
		}
		super.onSaveInstanceState(outState);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only reads the disk copy when the static bitmap was lost, for example after the process
		// was killed.
		if (sSourceBitmap == null) {
			sSourceBitmap = loadBitmapFromInternalStorage(SOURCE_BITMAP);
		}
		ALog.i("crop acti", "on restore instance state" + sSourceBitmap);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back OK from the featured screen means masks may have been added, so old rows are
		// removed first to avoid duplicates, then the list is rebuilt and the "new" badge hidden.
		if (requestCode == VIEW_FEATURE_REQUEST_CODE && resultCode == RESULT_OK) {
			for (LinearLayout ll : mMaskLlList) {
				mLlThumbnailList.removeView(ll);
			}
			mMaskLlList.clear();
			new LoadMaskCategory().execute();
			ImageView ivMoreNew = (ImageView) findViewById(R.id.iv_more_mask_new);
			ivMoreNew.setVisibility(View.GONE);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Draws the view into a new ARGB_8888 bitmap of the same size; returns null if that allocation
	 * runs out of memory.
	 */
	protected Bitmap loadBitmapFromView(View v) {
		Bitmap b = null;
		try {
			b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
			v.draw(c);
		} catch (OutOfMemoryError e) {

		}
		return b;
	}

	public GlassLayout getGlassLayout() {
		return mGlassLayout;
	}

	public ImagePainter2 getImagePainter() {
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
	 * Returns {screen width, height left for the painter, title height}; for example a 1080x1920
	 * screen with title 144, strip 192 and status bar 72 gives height 1920 - 144 - 192 - 72 =
	 * 1512.
	 */
	public int[] getImagePainterDimension() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels - mTitleHeight - mSvHeight
				- getStatusBarHeight();

		int[] result = { width, height, mTitleHeight };

		return result;
	}

	/**
	 * Reads the platform dimension by name and returns 0 when the resource does not exist.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * The folder is created as a side effect even when there is nothing to delete.
	 */
	public void deleteExternalTempFile() {
		String root = Environment.getExternalStorageDirectory().toString();
		File dir = new File(root + "/" + "obnorix" + "/"
				+ TEMP_FOLDER_NAME);
		dir.mkdirs();
		File file = new File(dir, CROPPED_IMAGE_NAME);
		if (file.exists()) {
			file.delete();
		}
	}

	public void deleteInternalTempFile() {
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File dir = cw.getDir(TEMP_FOLDER_NAME, Context.MODE_PRIVATE);
		File file = new File(dir, CROPPED_IMAGE_NAME);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * A missing file raises FileNotFoundException, which is logged, and undecodable data makes
	 * decodeStream return null, so either way the caller gets null.
	 */
	public static Bitmap loadBitmapFromExternalStorage(String pFolderName,
			String pFileName) {
		Bitmap bitmap = null;
		String root = Environment.getExternalStorageDirectory().toString();
		File dir = new File(root + "/" + "obnorix" + "/"
				+ pFolderName);
		dir.mkdirs();
		File file = new File(dir, pFileName);
		try {
			FileInputStream fis = new FileInputStream(file);
			try {
				bitmap = BitmapFactory.decodeStream(fis);
			} finally {
				fis.close();
			}
		} catch (IOException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}

		return bitmap;
	}

	/**
	 * Same as the two-argument overload, with the folder fixed to the temp folder.
	 */
	public static Bitmap loadBitmapFromExternalStorage(String pFileName) {
		Bitmap bitmap = null;
		String root = Environment.getExternalStorageDirectory().toString();
		File dir = new File(root + "/" + "obnorix" + "/"
				+ TEMP_FOLDER_NAME);
		dir.mkdirs();
		File file = new File(dir, pFileName);
		try {
			FileInputStream fis = new FileInputStream(file);
			try {
				bitmap = BitmapFactory.decodeStream(fis);
			} finally {
				fis.close();
			}
		} catch (IOException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}

		return bitmap;
	}

	/**
	 * Any old file is deleted before writing; the result is the outcome of compress and is false
	 * on an IOException. The quality value is ignored because PNG is lossless.
	 */
	public static boolean saveBitmapToExternalStorage(Bitmap pBitmap,
			String pFileName) {
		boolean result = false;
		String root = Environment.getExternalStorageDirectory().toString();
		File dir = new File(root + "/" + "obnorix" + "/"
				+ TEMP_FOLDER_NAME);
		dir.mkdirs();
		File file = new File(dir, pFileName);
		if (file.exists()) {
			file.delete();
		}
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				result = pBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}

		return result;
	}

	/**
	 * Writes into the app-private temp folder; onSaveInstanceState uses this to keep the source
	 * across recreation.
	 */
	public boolean saveBitmapToInternalStorage(Bitmap pBitmap, String pFileName) {
		boolean result = false;
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File dir = cw.getDir(TEMP_FOLDER_NAME, Context.MODE_PRIVATE);
		File file = new File(dir, pFileName);
		if (file.exists()) {
			file.delete();
		}
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				result = pBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}

		return result;
	}

	/**
	 * Counterpart of saveBitmapToInternalStorage; returns null when the file is missing or cannot
	 * be decoded.
	 */
	public Bitmap loadBitmapFromInternalStorage(String pFileName) {
		Bitmap bitmap = null;
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File dir = cw.getDir(TEMP_FOLDER_NAME, Context.MODE_PRIVATE);
		File file = new File(dir, pFileName);
		try {
			FileInputStream fis = new FileInputStream(file);
			try {
				bitmap = BitmapFactory.decodeStream(fis);
			} finally {
				fis.close();
			}
		} catch (IOException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}

		return bitmap;
	}

	/**
	 * INVISIBLE keeps the strip's space, so the painter area and the heights used by
	 * getImagePainterDimension do not change.
	 */
	public void hideAllThumbnails() {
		if (Define.ENABLE_GLASS_CROP) {
			mSwitchLayout.setVisibility(View.VISIBLE);
		}

		for (int r = 0; r < THUMBNAIL_COUNT; r++) {
			mThumbnailImageViews[r].setVisibility(View.INVISIBLE);
			mThumbnailTextViews[r].setVisibility(View.INVISIBLE);
		}

		mImvMore.setVisibility(View.GONE);
	}

	/**
	 * Reverses hideAllThumbnails, except that the switch layout is hidden whether or not glass
	 * crop is enabled.
	 */
	public void showAllThumbnails() {
		mScrollView.setVisibility(View.VISIBLE);
		mSwitchLayout.setVisibility(View.GONE);

		for (int r = 0; r < THUMBNAIL_COUNT; r++) {
			mThumbnailImageViews[r].setVisibility(View.VISIBLE);
			mThumbnailTextViews[r].setVisibility(View.VISIBLE);
		}

		mImvMore.setVisibility(View.VISIBLE);
	}

	public void showDoneBtn() {
		mDoneButton.setVisibility(View.VISIBLE);
	}

	public void hideDoneBtn() {
		mDoneButton.setVisibility(View.INVISIBLE);
	}

	public void onToggleClicked(View view) {
		boolean on = ((ToggleButton) view).isChecked();
		if (on) {
			mGlassLayout.setTonggleStatus(true);
		} else {
			mGlassLayout.setTonggleStatus(false);
		}
	}

	/**
	 * Cancel finishes only while its label is the plain cancel text. Any other label means
	 * setTextForCancelButton changed it, so the click clears the drawing and goes back to
	 * thumbnail selection. Done marks the drawing finished and starts CropImageTask.
	 */
	private OnClickListener mButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Button button = (Button) v;
			if (button.getContentDescription().equals(CANCEL_BUTTON)) {
				if (button.getText().equals(getString(R.string.cancel_text))) {
					finish();
				} else {
					mImagePainter.clear();
					mCancelButton
							.setText(getString(R.string.cancel_text));
					mImagePainter.setFingerDrawingMode(true);
					showAllThumbnails();

					hideDoneBtn();
				}
			} else {
				mImagePainter.setEndDrawing(true);

				(new CropImageTask()).execute();

			}
		}
	};

	/**
	 * Slot 0 goes back to free drawing, and only resets the painter when leaving mask mode, so a
	 * repeated tap does nothing. Slots 1 to 13 show that mask's preview and place the pin. This
	 * listener is only attached to slot views, so position is always 0 to 13 here.
	 */
	private OnClickListener mThumbnailClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			int position = changeThumbnails(view);
			if (position == 0) {
				hideDoneBtn();
				if (mMode != Mode.DRAW) {
					mMode = Mode.DRAW;
					hidePin();
					mImageMaskClip.setSourceBitmap(sSourceBitmap, false);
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
				// A product id from the intent always counts as a different mask, and a built-in
				// id from the intent is compared with the tapped slot. With neither extra the flag
				// keeps its old value.
				if (mMaskProductId != null && !mMaskProductId.isEmpty()) {
					sUseOtherMask = true;
				} else if (mMaskId > 0 && position != mMaskId) {
					sUseOtherMask = true;
				} else if (mMaskId > 0 && position == mMaskId) {
					sUseOtherMask = false;
				}
				// The preview is letterboxed to the painter area so that the mask clip and
				// getBeforeBitmap later share one frame size.
				int[] dimen = getImagePainterDimension();

				mMaskImageView.setImageBitmap(sSourceBitmap);

				Bitmap maskBmp = loadMaskImage(
						MASK_IMAGE_BACKGROUND[position - 1], dimen[0],
						dimen[1]);
				
				mImageMaskClip.setSourceBitmap(maskBmp, false);
				
				// The pin starts at the mask centre offset by getMaxX and getMaxY times the scale:
				// centre (540, 756), getMaxX 200 and scale 1.5 give pinX = 540 + 300 = 840.
				int pinX = (int) (mImageMaskClip.getMaskCenterX() + mImageMaskClip
						.getMaxX() * mImageMaskClip.getScale());
				int pinY = (int) (mImageMaskClip.getMaskCenterY() + mImageMaskClip
						.getMaxY() * mImageMaskClip.getScale());
				ALog.i("", "getMaskCenterY():"+ mImageMaskClip.getMaskCenterY() +" || getMaxY:"+mImageMaskClip.getMaxY());
				displayPin(pinX, pinY);
				// The preview comes from MASK_IMAGE_BACKGROUND, but crop needs the matching entry
				// from MASK_RES_IDS.
				maskResId = MASK_RES_IDS[position - 1];

				// The layout switch happens only on entering mask mode, not on every mask change.
				if (mMode != Mode.IMAGE_MASK) {
					mImageMaskClip.setMatchParentLayout();
					mMode = Mode.IMAGE_MASK;
				}
			}
		}
	};

	/**
	 * Colours the touched item and grays the rest, in both the built-in slots and the downloaded
	 * rows. It returns the built-in slot index, or -1 for a downloaded row or no match. Rows are
	 * read as child 0 image and child 1 label, matching createLinearLayout. Any exception is
	 * logged and the index found so far is returned.
	 */
	private int changeThumbnails(View view) {
		int index = -1;
		try {
			if (view instanceof ImageView) {
				for (int r = 0; r < THUMBNAIL_COUNT; r++) {
					if (mThumbnailImageViews[r] == view) {
						index = r;
						mThumbnailImageViews[r]
								.setImageResource(THUMBNAILS[r]);
						mThumbnailTextViews[r].setTextColor(Color.WHITE);
					} else {
						mThumbnailImageViews[r]
								.setImageResource(GRAY_THUMBNAILS[r]);
						mThumbnailTextViews[r].setTextColor(getResources()
								.getColor(R.color.gray_thumbnail));
					}
				}
				for (LinearLayout ll : mMaskLlList) {
					ImageView imv = (ImageView) ll.getChildAt(0);
					if (imv == view) {
						imv.setImageBitmap(mThumbList.get(mMaskLlList
								.indexOf(ll)));
					} else {
						imv.setImageBitmap(mGrayThumbList.get(mMaskLlList
								.indexOf(ll)));

						((TextView) ll.getChildAt(1)).setTextColor(getResources()
								.getColor(R.color.gray_thumbnail));
					}
				}
			} else if (view instanceof TextView) {
				for (int r = 0; r < THUMBNAIL_COUNT; r++) {
					if (mThumbnailTextViews[r] == view) {
						index = r;
						mThumbnailImageViews[r]
								.setImageResource(THUMBNAILS[r]);
						mThumbnailTextViews[r].setTextColor(Color.WHITE);
					} else {
						mThumbnailImageViews[r]
								.setImageResource(GRAY_THUMBNAILS[r]);
						mThumbnailTextViews[r].setTextColor(getResources()
								.getColor(R.color.gray_thumbnail));
					}
				}
				// A built-in label was tapped, so every downloaded row goes gray.
				for (LinearLayout ll : mMaskLlList) {
						((ImageView) ll.getChildAt(0)).setImageBitmap(mGrayThumbList
								.get(mMaskLlList.indexOf(ll)));
						((TextView) ll.getChildAt(1)).setTextColor(getResources()
								.getColor(R.color.gray_thumbnail));
				}
			} else if (view instanceof LinearLayout) {
				for (int r = 0; r < THUMBNAIL_COUNT; r++) {
					mThumbnailImageViews[r]
							.setImageResource(GRAY_THUMBNAILS[r]);
					mThumbnailTextViews[r].setTextColor(getResources().getColor(
							R.color.gray_thumbnail));
				}
				for (LinearLayout ll : mMaskLlList) {
					ImageView imv = (ImageView) ll.getChildAt(0);
					TextView tv = (TextView) ll.getChildAt(1);
					if (ll == view) {
						imv.setImageBitmap(mThumbList.get(mMaskLlList
								.indexOf(ll)));
						tv.setTextColor(Color.WHITE);
					} else {
						imv.setImageBitmap(mGrayThumbList.get(mMaskLlList
								.indexOf(ll)));
						tv.setTextColor(getResources().getColor(
								R.color.gray_thumbnail));
					}
				}
			}
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		
		return index;
	}

	/**
	 * Decodes the resource and scales it to fit width x height with its aspect kept. It centres
	 * the result and fills the leftover bands with the colour of pixel (0, 0), so the bars blend
	 * with the mask background. Example: a 600x800 mask into 1080x1512 uses min(1.8, 1.89) = 1.8,
	 * giving 1080x1440 at top 36, with 36-pixel bands filled above and below.
	 */
	private Bitmap loadMaskImage(int pResourceId, int width, int height) {
		Bitmap bitmap = null;
		ALog.e("LoadImageMask", "width: " + width + ", height: " + height);
		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeResource(getResources(), pResourceId);
			ALog.e("pResourceId", "width: " + bmp.getWidth() + ", height: "
					+ bmp.getHeight());
		} catch (OutOfMemoryError e) {
			// Running out of memory while decoding ends the activity; the null bitmap then makes
			// this method return null.
			e.printStackTrace();
			this.finish();
		}
		if (bmp == null) {
			return null;
		}

		int color = bmp.getPixel(0, 0);

		float widthRatio = (float) width / (bmp.getWidth());
		float heightRatio = (float) height / (bmp.getHeight());
		float ratio = Math.min(widthRatio, heightRatio);
		int bitmapWidth = (int) (bmp.getWidth() * ratio);
		int bitmapHeight = (int) (bmp.getHeight() * ratio);

		Bitmap temp;
		try {
			temp = Bitmap.createScaledBitmap(bmp, bitmapWidth, bitmapHeight,
					true);
			bmp.recycle();

			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);
		// Math.abs makes the offsets half of the unused space on each axis, so the image sits in
		// the middle.
		int left = Math.abs((width - bitmapWidth) / 2);
		int top = Math.abs((height - bitmapHeight) / 2);
		int right = width - left;
		int bottom = height - top;
		Rect dst = new Rect(left, top, right, bottom);
		canvas.drawBitmap(temp, src, dst, paint);
		temp.recycle();

		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);

		// Fills the four bands around the image: above, below, left and right; bands with zero
		// size draw nothing.
		dst.left = 0;
		dst.top = 0;
		dst.right = width;
		dst.bottom = top;
		canvas.drawRect(dst, paint);

		dst.left = 0;
		dst.top = bottom;
		dst.right = width;
		dst.bottom = height;
		canvas.drawRect(dst, paint);

		dst.left = 0;
		dst.top = 0;
		dst.right = left;
		dst.bottom = height;
		canvas.drawRect(dst, paint);

		dst.left = right;
		dst.top = 0;
		dst.right = width;
		dst.bottom = height;
		canvas.drawRect(dst, paint);

		ALog.e("LoadImageMask AFTER", "width: " + bitmap.getWidth() + ", height: "
				+ bitmap.getHeight());
		// crop and getBeforeBitmap rely on these being the size of the last mask built.
		mWidthMask = bitmap.getWidth();
		mHeightMask = bitmap.getHeight();
		return bitmap;

	}
	/**
	 * Same letterboxing as the resource overload, but the image bytes come from the product's
	 * database row.
	 */
	private Bitmap loadMaskImage(TableItemProduct product, int width, int height) {
		Bitmap bitmap = null;
		ALog.e("LoadImageMask", "width: " + width + ", height: " + height);
		byte[] buffer = TableItemProduct.getBytesOfItemById(
				SessionData.getDb(), product.getId());
		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			this.finish();
		}
		if (bmp == null) {
			return null;
		}

		int color = bmp.getPixel(0, 0);

		float widthRatio = (float) width / (bmp.getWidth());
		float heightRatio = (float) height / (bmp.getHeight());
		float ratio = Math.min(widthRatio, heightRatio);
		int bitmapWidth = (int) (bmp.getWidth() * ratio);
		int bitmapHeight = (int) (bmp.getHeight() * ratio);

		Bitmap temp;
		try {
			temp = Bitmap.createScaledBitmap(bmp, bitmapWidth, bitmapHeight,
					true);
			bmp.recycle();

			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);
		int left = Math.abs((width - bitmapWidth) / 2);
		int top = Math.abs((height - bitmapHeight) / 2);
		int right = width - left;
		int bottom = height - top;
		Rect dst = new Rect(left, top, right, bottom);
		canvas.drawBitmap(temp, src, dst, paint);
		temp.recycle();

		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);

		dst.left = 0;
		dst.top = 0;
		dst.right = width;
		dst.bottom = top;
		canvas.drawRect(dst, paint);

		dst.left = 0;
		dst.top = bottom;
		dst.right = width;
		dst.bottom = height;
		canvas.drawRect(dst, paint);

		dst.left = 0;
		dst.top = 0;
		dst.right = left;
		dst.bottom = height;
		canvas.drawRect(dst, paint);

		dst.left = right;
		dst.top = 0;
		dst.right = width;
		dst.bottom = height;
		canvas.drawRect(dst, paint);

		ALog.e("LoadImageMask AFTER", "width: " + bitmap.getWidth() + ", height: "
				+ bitmap.getHeight());
		mWidthMask = bitmap.getWidth();
		mHeightMask = bitmap.getHeight();

		return bitmap;
	}

	/**
	 * Cuts the chosen mask out of the view snapshot. The frame is capped by free heap, the source
	 * is fitted into the preview frame, the mask is transformed by the clip matrix, and the source
	 * is drawn under it with DST_IN. When a mask came from the intent, the clip transform is
	 * undone and the intent rotation applied. Returns null when no mask bitmap can be built.
	 */
	private Bitmap crop(Bitmap bmp, int maskResId) {

		long maxMemory = Runtime.getRuntime().maxMemory();
		long totalMemory = Runtime.getRuntime().totalMemory();
		long availableMemory = maxMemory - totalMemory;

		double w = bmp.getWidth();
		double h = bmp.getHeight();

		// largest size with the same aspect ratio that fits into the free heap
		double maxNewH = Math.sqrt((availableMemory * h) / (12 * w));
		double maxNewW = w / h * maxNewH;

		ALog.e("Original", "w: " + w + ", h: " + h + ", availableMemory: "
				+ availableMemory);
		ALog.e("Max", "maxNewW: " + maxNewW + ", maxNewH: " + maxNewH);

		// Only width is compared, but both sides are replaced together, so the aspect ratio is
		// kept.
		if (w > maxNewW) {
			w = maxNewW;
			h = maxNewH;
		}

		float left = -mSubCenterX;
		float top = -mSubCenterY;

		ALog.e("Bitmap crop", "subCenterX: " + mSubCenterX + " - subCenterY: "
				+ mSubCenterY);
		ALog.e("Bitmap crop", "left: " + left + " - top: " + top);

		// The untouched static source is preferred to the screen snapshot; the snapshot is used
		// only when the source is missing or cannot be scaled.
		Bitmap beforeCropBmp = null;
		if (sSourceBitmap != null) {
			// getBeforeBitmap must run before loadMaskImage below, because it reads mWidthMask and
			// mHeightMask from the preview and loadMaskImage then overwrites them with w and h.
			beforeCropBmp = getBeforeBitmap(sSourceBitmap);
		}

		if(beforeCropBmp == null) {
			beforeCropBmp = getBeforeBitmap(bmp);
		}
		

		// The snapshot is recycled here, so the caller must not use bmp after this call.
		bmp.recycle();

		Canvas canvas = new Canvas();
		Bitmap maskBmp = null;
		if (maskResId > 0) {
			maskBmp = loadMaskImage(maskResId, (int) w, (int) h);
		} else if (mMaskProduct != null) {
			maskBmp = loadMaskImage(mMaskProduct, (int) w, (int) h);
		}
		
		if(maskBmp == null)
			return null;
		
		// Applies the pin's scale and rotation to the mask, so the cut matches what the user saw;
		// rotation can make the result larger than w x h.
		maskBmp = Bitmap.createBitmap(maskBmp, 0, 0, maskBmp.getWidth(),
				maskBmp.getHeight(), mImageMaskClip.getMatrix(), false);

		int wMask = maskBmp.getWidth();
		int hMask = maskBmp.getHeight();

		Bitmap afterCropBmp = null;
		// An ARGB_8888 buffer is tried first, then RGB_565 at half the memory; if both fail,
		// afterCropBmp stays null.
		try {
			afterCropBmp = Bitmap.createBitmap(wMask, hMask,
					Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			try {
				afterCropBmp = Bitmap
						.createBitmap(wMask, hMask, Bitmap.Config.RGB_565);
			} catch (OutOfMemoryError e2) {
			}
		}
		canvas.setBitmap(afterCropBmp);

		Paint paint = new Paint();
		paint.setFilterBitmap(false);
		paint.setAntiAlias(true);
		
		ALog.e("", "mPaddingW: " + mPaddingW + " - mPaddingH: " + mPaddingH);
		ALog.e("", "w: " + w + " - h: " + h);
		ALog.e("", "wMask: " + wMask + " - hMask: " + hMask);
		ALog.e("", "((float) w - (float) wMask) / 2: " + ((float) w - wMask)
				/ 2f + " ***** " + "((float) h - (float) hMask) / 2: "
				+ ((float) h - hMask) / 2f);
		
		// Offsets are padding plus the frame offset minus half the size change caused by the
		// matrix: paddingH 36, top -10, h 1512 and hMask 1700 give y = 36 - 10 + 94 = 120. DST_IN
		// then keeps source pixels only where the mask has alpha.
		if(beforeCropBmp != null && maskBmp != null) {
			canvas.drawBitmap(beforeCropBmp, mPaddingW + left
					- ((float) w - wMask) / 2f, mPaddingH + top - ((float) h - hMask) / 2f, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawBitmap(maskBmp, 0, 0, paint);
			paint.setXfermode(null);
		}

		if (beforeCropBmp != null)
			beforeCropBmp.recycle();
		maskBmp.recycle();

		// Only masks preselected through the intent are mapped back through the inverse clip
		// matrix and turned by mMaskRotation.
		if (mMaskId > 0
				|| (mMaskProductId != null && mMaskProductId.isEmpty() == false)) {
			Matrix reverseMatrix = new Matrix();
			mImageMaskClip.getMatrix().invert(reverseMatrix);

			reverseMatrix.postRotate((float) Math.toDegrees(mMaskRotation));
			afterCropBmp = Bitmap.createBitmap(afterCropBmp, 0, 0,
					afterCropBmp.getWidth(), afterCropBmp.getHeight(),
					reverseMatrix, true);
		}
		// The intermediate bitmap is recycled once CropImageMask.cleanBitmap has produced the
		// returned one.
		Bitmap result = CropImageMask.cleanBitmap(afterCropBmp);
		afterCropBmp.recycle();
		return result;
	}

	/**
	 * Scales bm to fill the mask frame along its tighter side and centres it on the other side
	 * through mPaddingW or mPaddingH. Example: 2000x2000 into 1080x1512 gives ratios 1.85 and
	 * 1.32, so the width branch yields 1080x1080 with mPaddingH = 216. Before any mask is loaded
	 * the ratios are infinite, a scaled side of 0 makes createScaledBitmap throw
	 * IllegalArgumentException, and null is returned.
	 */
	public Bitmap getBeforeBitmap(Bitmap bm) {
		Bitmap bitmap = null;
		int w = bm.getWidth();
		int h = bm.getHeight();
		try {
			float widthRatio = (float) w / mWidthMask;
			float heightRatio = (float) h / mHeightMask;

			ALog.e("", "mWidthMask: " + mWidthMask + " - mHeightMask: "
					+ mHeightMask + " || w: " + w + " - h: " + h);

			if (widthRatio > heightRatio) {
				mPaddingW = 0;
				mPaddingH = (int) ((float) (mHeightMask - h / widthRatio) / 2);
				bitmap = Bitmap.createScaledBitmap(bm, mWidthMask,
						(int) (h / widthRatio), false);
			} else {
				mPaddingW = (int) ((float) (mWidthMask - w / heightRatio) / 2);
				mPaddingH = 0;
				bitmap = Bitmap.createScaledBitmap(bm,
						(int) (w / heightRatio), mHeightMask, false);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	public static Bitmap getCroppedBitmap() {
		return CROPPED_BITMAP;
	}

	/**
	 * Only drops the static reference; the bitmap itself is not recycled.
	 */
	public static void clearCroppedBitmap() {
		CROPPED_BITMAP = null;
	}

	public static void setSourceBitmap(Bitmap pBitmap) {
		sSourceBitmap = pBitmap;
	}

	/**
	 * Shows a blocking progress dialog, crops off the UI thread and always finishes the activity
	 * with RESULT_OK, so callers check getCroppedBitmap for null.
	 */
	private class CropImageTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mDialog;
		private Bitmap mViewBitmap;

		public CropImageTask() {
			mDialog = new ProgressDialog(CropImageActivity2.this);
		}

		@Override
		protected void onPreExecute() {
			mDialog.setMessage(getString(R.string.crop_image_message));
			mDialog.show();
			mDialog.setCancelable(false);
			if (mMode.equals(Mode.IMAGE_MASK)) {
				// The snapshot is taken in onPreExecute because drawing a view belongs on the UI
				// thread.
				mViewBitmap = loadBitmapFromView(mImagePainter);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			mImageMaskClip.setToGet();
			double alpha = -mImageMaskClip.getAngle();
			float xM = mImageMaskClip.getGlobalX();
			float yM = mImageMaskClip.getGlobalY();
			float scaleMask = mImageMaskClip.getScaleMask();
			float scale = mImageMaskClip.getScale();
			ALog.e("doInBackground", "scale: " + scale + " - scaleMask: "
					+ scaleMask);

			// With d the mask diagonal and gamma its angle, the sine and cosine sums equal
			// cos(alpha + gamma) and sin(alpha + gamma). x0, y0 is therefore the point half a
			// scaled diagonal from (xM, yM). Example: alpha 0, scale 1 and mask 1080x1512 give x0
			// = xM + 540 and y0 = yM + 756, so the sub-centre is just (xM, yM).
			double d = Math.sqrt(mHeightMask * mHeightMask + mWidthMask
					* mWidthMask);
			double sinGamma = mHeightMask / d;
			double cosGamma = mWidthMask / d;
			double sinAlpha = Math.sin(alpha);
			double cosAlpha = Math.cos(alpha);
			double sinBeta = cosAlpha * cosGamma - sinAlpha * sinGamma;
			double cosBeta = sinAlpha * cosGamma + cosAlpha * sinGamma;
			double x0 = xM + scale * sinBeta * d / 2;
			double y0 = yM + scale * cosBeta * d / 2;
			mSubCenterX = (float) (x0 - mWidthMask / 2);
			mSubCenterY = (float) (y0 - mHeightMask / 2);
			if (mMode.equals(Mode.DRAW)) {
				CROPPED_BITMAP = mImagePainter.cropImage();
			} else {
				long maxMemory = Runtime.getRuntime().maxMemory();
				long totalMemory = Runtime.getRuntime().totalMemory();
				ALog.e("AvaliableMemory at i:", "AvaliableMemory: "
						+ (maxMemory - totalMemory));
				Bitmap bmp = mViewBitmap;
				// Without a snapshot, CROPPED_BITMAP keeps its previous value.
				if (bmp != null) {
					ALog.e("BItmap view", bmp.getHeight() + "__"
							+ bmp.getWidth());
					CROPPED_BITMAP = crop(bmp, maskResId);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mMode.equals(Mode.IMAGE_MASK)) {

			}

			// Dismissing can throw if the window is already gone, so the error is only logged.
			try {
				if (mDialog.isShowing())
					mDialog.dismiss();
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			// The static source is dropped once the crop is done; a new crop needs setSourceBitmap
			// again.
			sSourceBitmap = null;
			CropImageActivity2.this.setResult(Activity.RESULT_OK);
			CropImageActivity2.this.finish();
		}
	}

	/**
	 * Offline, an error dialog is shown. Online, the user needs an account of type "com.google":
	 * with one, the badge count is saved and the featured screen opens for a result that
	 * onActivityResult handles. Without one, a dialog offers to open the store.
	 */
	public void onBtnMoreClick(View v) {
		if (HttpUtils.internetAvailable(this) == false) {
			// Show pop up when have no internet
			AlertDialog alertDialog = DialogUtil.showDialog(this,
					R.string.error, R.string.internet_error_message);
			alertDialog.show();
		} else {// Check the Google Account and jump to google play if not
			Boolean login = false;
			AccountManager manager = AccountManager.get(this);
			Account[] accounts = manager.getAccounts();
			for (Account account : accounts) {
				if (account.type.equals("com.google")) {
					login = true;
				}
			}
			if (login) {
				HomeScreenActivity.sIsNewMask = false;
				SharedPreferences.Editor editor = SessionData
						.getPrefs()
						.edit();
				editor.putInt("number_mask", HomeScreenActivity.sNumberMask)
						.commit();
				SessionData.PRODUCT_TYPE = "mask";
				Intent intent = new Intent(this, FeaturedActivity.class);
				intent.putExtra("from_crop_screen", true);
				startActivityForResult(intent, VIEW_FEATURE_REQUEST_CODE);
			} else {
				AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
				helpBuilder.setTitle(getString(R.string.error));
				helpBuilder.setMessage(getString(R.string.setup_ggPlay));
				helpBuilder.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The market scheme is tried first; if no app handles it, the web
								// store page is opened instead.
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=")));
								} catch (ActivityNotFoundException e) {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://play.google.com/store/apps/details?id=")));
								}
							}
						});

				helpBuilder.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				AlertDialog helpDialog = helpBuilder.create();
				helpDialog.show();
			}
		}
	}

	/**
	 * Builds a downloaded-mask row 48dp wide with the image as child 0 and the label as child 1;
	 * changeThumbnails depends on this order. At density 2 the row is 96 px wide, with 16 px side
	 * margins and an 8 px top margin.
	 */
	private LinearLayout createLinearLayout(Bitmap bmp, String text) {
		float density = getResources().getDisplayMetrics().density;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) (48 * density), LinearLayout.LayoutParams.MATCH_PARENT);
		int padding = (int) (8 * density);
		params.setMargins(padding, padding / 2, padding, 0);
		params.gravity = Gravity.CENTER;

		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(params);
		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams imvParams = new LinearLayout.LayoutParams(
				(int) (48 * density), (int) (25 * density));
		ImageView imv = new ImageView(this);
		imv.setLayoutParams(imvParams);
		imv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imv.setImageBitmap(bmp);
		TextView tv = new TextView(this);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setSingleLine(true);
		tv.setTextColor(getResources().getColor(R.color.gray_thumbnail));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		tv.setText(text);
		tv.setGravity(Gravity.CENTER);
		ll.addView(imv);
		ll.addView(tv);
		return ll;
	}

	/**
	 * Centres the pin on (x, y) and clamps it to the painter area. Upper bounds apply only once
	 * the pin has a positive measured size: painter width 1080, pin 60 and x 1070 give pinLeft
	 * 1040, clamped to 1020. It then stores the distance and angle from mask centre to pin as the
	 * baseline for the next drag.
	 */
	public void displayPin(int x, int y) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		int[] imagePainterDimen = getImagePainterDimension();
		int screenX = imagePainterDimen[0] - mImgvPin.getWidth();
		int screenY = imagePainterDimen[1] - mImgvPin.getHeight();

		ALog.i("CropImageActi", "screen:" + screenX + "-" + screenY + " pin:"
				+ x + "-" + y);
		int pinLeft = x - mImgvPin.getWidth() / 2;
		int pinTop = y - mImgvPin.getHeight() / 2;

		if (pinLeft < 0)
			pinLeft = 0;
		else if (pinLeft > screenX && screenX > 0)
			pinLeft = screenX;
		if (pinTop < 0)
			pinTop = 0;
		else if (pinTop > screenY && screenY > 0)
			pinTop = screenY;
		params.setMargins(pinLeft, pinTop, 0, 0);
		mImgvPin.setLayoutParams(params);
		mImgvPin.setVisibility(View.VISIBLE);

		float[] matrixValues = new float[9];
		mImageMaskClip.getMatrix().getValues(matrixValues);
		ALog.e(
				"",
				"matrixValues:\nSCALE_X:" + matrixValues[Matrix.MSCALE_X]
						+ "SCALE_Y:" + matrixValues[Matrix.MSCALE_Y]
						+ "\nTRANS_X:" + matrixValues[Matrix.MTRANS_X]
						+ "\nTRANS_Y:" + matrixValues[Matrix.MTRANS_Y]);

		mImageMaskClip.setToGet();
		float pinCenterX = mImgvPin.getWidth() / 2 + pinLeft;
		float pinCenterY = mImgvPin.getHeight() / 2 + pinTop;
		double tempX = Math.pow(
				mImageMaskClip.getMaskCenterX() - pinCenterX, 2);
		double tempY = Math.pow(
				mImageMaskClip.getMaskCenterY() - pinCenterY, 2);
		mD1 = Math.sqrt(tempX + tempY);

		mAngleLine1 = (float) Math.toDegrees(Math.atan2(
				mImageMaskClip.getMaskCenterY() - pinCenterY,
				mImageMaskClip.getMaskCenterX() - pinCenterX));

		ALog.i("displaypin", "mAngleLine1:" + mAngleLine1 + " mSelectedAngle:"
				+ mSelectedAngle + " \nmD1:" + mD1);
	}

	public void hidePin() {
		mImgvPin.setVisibility(View.INVISIBLE);
	}

	/**
	 * The background step queries "mask" categories and decodes gray and coloured thumbnails into
	 * lists that stay index-aligned, using null for failures. The UI step turns each category into
	 * a row, wires its click and preselects the row whose product identifier matches the intent.
	 */
	private class LoadMaskCategory extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			SessionData.PRODUCT_TYPE = "mask";
			dialog = new ProgressDialog(CropImageActivity2.this);
			dialog.setMessage(getResources().getString(R.string.please_wait));
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// New lists each run, so a reload after onActivityResult does not keep stale entries.
			mGrayThumbList = new ArrayList<Bitmap>();
			mThumbList = new ArrayList<Bitmap>();
			mMaskNameList = new ArrayList<String>();
			mMaskCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(
					SessionData.getReadableDb(),
					"mask");
			ALog.i("LoadMaskCategory", "mMaskProductId:" + mMaskProductId);

			for (TableItemCategory maskCate : mMaskCategoryList) {
				
					ALog.i("LoadMaskCategory",
							"maskCate:" + maskCate.getProductIdentifier()
									+ " || name:" + maskCate.getName());

					mMaskNameList.add(maskCate.getName());
					try {
						byte[] thumbsByte = TableItemProduct
								.getMaskGrayThumbnail(
										SessionData.getReadableDb(),
										maskCate.getId());
						Bitmap grayThumb = BitmapFactory.decodeByteArray(
								thumbsByte, 0, thumbsByte.length);

						mGrayThumbList.add(grayThumb);
					} catch (Exception e) {
						e.printStackTrace();
						mGrayThumbList.add(null);
					}
					
					try {
						byte[] thumbsByte = TableItemProduct.getMaskThumbnail(
								SessionData.getReadableDb(),
								maskCate.getId());
						Bitmap thumb = BitmapFactory.decodeByteArray(
								thumbsByte, 0, thumbsByte.length);
						mThumbList.add(thumb);
					} catch (Exception e) {
						e.printStackTrace();
						mThumbList.add(null);
					}
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			for (int i = 0; i < mGrayThumbList.size(); i++) {
				final Bitmap bmp = mGrayThumbList.get(i);
				final int index = i;

				float density = getResources().getDisplayMetrics().density;

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						(int) (58 * density),
						LinearLayout.LayoutParams.MATCH_PARENT);

				int padding = (int) (18 * density);
				ImageView imThumb = new ImageView(CropImageActivity2.this);
				imThumb.setLayoutParams(params);
				imThumb.setPadding(padding, 0, padding, 0);
				imThumb.setImageBitmap(bmp);
				LinearLayout llMask = createLinearLayout(bmp,
						mMaskNameList.get(index));
				// Loads the category's products. Names containing "thumbnail" are skipped, a
				// "white" product becomes the mask used by crop through maskResId -1, and any
				// other product becomes the preview and positions the pin.
				llMask.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ALog.i("LoadMaskCate", "llMask onClick");
						changeThumbnails(v);
						
						ArrayList<TableItemProduct> maskProducts = TableItemProduct.getAllItemsOfCategoryWithoutBytes(
								SessionData.getReadableDb(),
								mMaskCategoryList.get(index).getId());

						showDoneBtn();
						
						mImagePainter.setFingerDrawingMode(false);
						mImageMaskClip.setImagePainterTouchListener();
						// A built-in mask from the intent always makes a downloaded mask "other";
						// otherwise the category's product identifier is compared with the
						// intent's, and a null intent id leaves the flag unchanged.
						if (mMaskId > 0) {
							sUseOtherMask = true;
						} else {
							String maskProductId = mMaskCategoryList.get(
									index)
									.getProductIdentifier();
							if (mMaskProductId != null
									&& !mMaskProductId.equals(maskProductId)) {
								sUseOtherMask = true;
							} else if (mMaskProductId != null
									&& mMaskProductId.equals(maskProductId)) {
								sUseOtherMask = false;
							}
						}
						int[] dimen = getImagePainterDimension();

						mMaskImageView.setImageBitmap(sSourceBitmap);

						for (TableItemProduct product : maskProducts) {
							if (product.getName().contains("thumbnail")) {
								continue;
							}
							if (product.getName().contains("white")) {
								maskResId = -1;
								mMaskProduct = product;
							} else {
								mImageMaskClip.setSourceBitmap(
										loadMaskImage(product, dimen[0],
												dimen[1]), false);
								int pinX = (int) (mImageMaskClip
										.getMaskCenterX() + mImageMaskClip
										.getMaxX() * mImageMaskClip.getScale());
								int pinY = (int) (mImageMaskClip
										.getMaskCenterY() + mImageMaskClip
										.getMaxY() * mImageMaskClip.getScale());

								ALog.i("", "getMaskCenterY():"+ mImageMaskClip.getMaskCenterY() +" || getMaxY:"+mImageMaskClip.getMaxY());
								
								displayPin(pinX, pinY);
							}

						}

						if (mMode != Mode.IMAGE_MASK) {
							mImageMaskClip.setMatchParentLayout();
							mMode = Mode.IMAGE_MASK;
						}
					}
				});
				ALog.i("LoadMaskCategory", "imThumb: add imageview:"
						+ mMaskCategoryList.get(index)
								.getProductIdentifier() + "\n" + mMaskProductId);
				mLlThumbnailList.addView(llMask);
				mMaskLlList.add(llMask);
				// Preselection runs through performClick, so it follows the same path as a user
				// tap and also hides the "more" button.
				if (mMaskProductId != null
						&& !mMaskProductId.isEmpty()
						&& mMaskProductId.equals(mMaskCategoryList.get(
								index)
								.getProductIdentifier())) {
					llMask.performClick();
					ALog.i("LoadMaskCategory", "llMask.performClick");
					mImvMore.setVisibility(View.GONE);
				}
			}

			if (sIsDownloadMask) {
				sIsDownloadMask = false;
				// Posted so the scroll happens after the new rows are laid out and the strip has
				// its full width.
				mScrollView.post(new Runnable() {

					@Override
					public void run() {
						mScrollView.fullScroll(View.FOCUS_RIGHT);

					}
				});
			}
			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.onPostExecute(result);

		}
	}

	/**
	 * DOWN saves the current scale and matrix and takes a baseline distance and angle from the
	 * mask centre to the pin. MOVE moves the pin within the painter, then scales by mD2 / mD1 and
	 * rotates by the change in angle, both about the mask centre. Returning true keeps the whole
	 * gesture on the pin.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			ALog.e("ACTION", "DOWN PIN");
			mIsPinTouching = true;
			mLastScale = mImageMaskClip.getScale();
			mSaveMatrix.set(mImageMaskClip.getMatrix());
			mDetaTouchX = (int) (event.getRawX() - mImgvPin.getLeft());
			mDetaTouchY = (int) (event.getRawY() - mImgvPin.getTop());
			
			int newX = (int) (event.getRawX() - mDetaTouchX);
			int newY = (int) (event.getRawY() - mDetaTouchY);
			
			int tempX = mImagePainter.getMeasuredWidth() - mImgvPin.getWidth();
			int tempY = mImagePainter.getMeasuredHeight() - mImgvPin.getHeight();

			if (newX < 0)
				newX = 0;
			else if (newX > tempX)
				newX = tempX;
			
			if (newY < 0)
				newY = 0;
			else if (newY > tempY)
				newY = tempY;
			
			float pinCenterX = mImgvPin.getWidth() / 2 + newX;
			float pinCenterY = mImgvPin.getHeight() / 2 + newY;
			double temp1X = Math.pow(mImageMaskClip.getMaskCenterX()
					- pinCenterX, 2);
			double temp1Y = Math.pow(mImageMaskClip.getMaskCenterY()
					- pinCenterY, 2);
			mD1 = Math.sqrt(temp1X + temp1Y);

			mAngleLine1 = (float) Math.toDegrees(Math.atan2(
					mImageMaskClip.getMaskCenterY() - pinCenterY,
					mImageMaskClip.getMaskCenterX() - pinCenterX));
			ALog.e("ACTION", "DOWN PIN pinCenterX:" + pinCenterX + " pinCenterY:"+pinCenterY);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			ALog.e("ACTION", "MOVE PIN");
			RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) mImgvPin
					.getLayoutParams();
			int newX = (int) (event.getRawX() - mDetaTouchX);
			int newY = (int) (event.getRawY() - mDetaTouchY);
			int tempX = mImagePainter.getMeasuredWidth() - mImgvPin.getWidth();
			int tempY = mImagePainter.getMeasuredHeight() - mImgvPin.getHeight();

			if (newX < 0)
				newX = 0;
			else if (newX > tempX)
				newX = tempX;

			if (newY < 0)
				newY = 0;
			else if (newY > tempY)
				newY = tempY;

			if (lps != null && mImgvPin != null) {
				lps.leftMargin = newX;
				lps.topMargin = newY;
				mImgvPin.setLayoutParams(lps);
			}

			float pinCenterX = mImgvPin.getWidth() / 2 + newX;
			float pinCenterY = mImgvPin.getHeight() / 2 + newY;

			mImageMaskClip.setToGet();
			double temp1 = Math.pow(mImageMaskClip.getMaskCenterX()
					- pinCenterX, 2);
			double temp2 = Math.pow(mImageMaskClip.getMaskCenterY()
					- pinCenterY, 2);
			mD2 = Math.sqrt(temp1 + temp2);

			ALog.e("ACTION", "MOVE PIN pinCenterX:" + pinCenterX + " pinCenterY:"+pinCenterY);
			// mSelectedImgScale and mSelectedAngle stay at 1 and 0 in this class. So D1 200 and D2
			// 300 give scale 1.5, and angles 45 and 75 give a 30 degree rotation.
			float scale = (float) (mD2 / mD1) * mSelectedImgScale;
			float angleLine2 = (float) Math.toDegrees(Math.atan2(
					mImageMaskClip.getMaskCenterY() - pinCenterY,
					mImageMaskClip.getMaskCenterX() - pinCenterX));

			float angle = mSelectedAngle + (angleLine2 - mAngleLine1);

			mMaskMatrix = mImageMaskClip.getMatrix();
			// Starting again from the saved matrix makes each move absolute to the drag start, not
			// cumulative.
			mMaskMatrix.set(mSaveMatrix);
			mMaskMatrix.postScale(scale, scale, mImageMaskClip.getMaskCenterX(),
					mImageMaskClip.getMaskCenterY());
			mMaskMatrix.postRotate(angle, mImageMaskClip.getMaskCenterX(),
					mImageMaskClip.getMaskCenterY());
			
			// The clip's scale tracks the total: the scale at drag start times this drag's factor.
			mImageMaskClip.setScale(mLastScale * scale);
			
			mImageMaskClip.setMatrix(mMaskMatrix);
			mImagePainter.setImageMatrix(mMaskMatrix);
			ALog.e("SCALE", "SCALE: " + scale + " mSelectedImgScale:"
					+ mSelectedImgScale + "\nAngle:" + angle + " angleline2:"
					+ angleLine2);
			ALog.e("D1 D2", "D1 D2: " + mD1 + ", " + mD2);
			ALog.e("TOUCH_IN_ARROW", "XY: "
					+ mImageMaskClip.getMaskCenterX() + ", "
					+ mImageMaskClip.getMaskCenterY());
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			mIsPinTouching = false;
		}
		return true;
	}

	public boolean getIsPinTouching() {
		return mIsPinTouching;
	}

	/**
	 * Scans columns from the right and rows from the bottom for the first non-transparent pixel
	 * and maps it to screen space around the mask centre. Column 400 wide, last opaque column 349,
	 * centre 540 and scale 1.5 give 540 + 149 * 1.5 = 763. Index 0 is never scanned, and 0 marks
	 * "not found", so an edge that maps exactly to 0 keeps the scan going.
	 */
	public int[] getMaxXYPotision(Bitmap bmp) {
		int[] potisions = new int[2];
		mImageMaskClip.setToGet();
		for (int i = bmp.getWidth() - 1; i > 0; i--) {
			for (int j = 0; j < bmp.getHeight(); j++) {
				if (bmp.getPixel(i, j) != Color.TRANSPARENT) {
					potisions[0] = (int) (mImageMaskClip.getMaskCenterX() + (i - bmp
							.getWidth() / 2) * mImageMaskClip.getScale());
					break;
				}
			}
			if (potisions[0] != 0)
				break;
		}

		for (int i = bmp.getHeight() - 1; i > 0; i--) {
			for (int j = 0; j < bmp.getWidth(); j++) {
				if (bmp.getPixel(j, i) != Color.TRANSPARENT) {
					potisions[1] = (int) (mImageMaskClip.getMaskCenterY() + (i - bmp
							.getHeight() / 2) * mImageMaskClip.getScale());
					break;
				}
			}
			if (potisions[1] != 0)
				break;

		}

		ALog.i("getMaxXYPotision", "maxX:" + potisions[0] + " - maxY:"
				+ potisions[1]);
		return potisions;
	}

}
