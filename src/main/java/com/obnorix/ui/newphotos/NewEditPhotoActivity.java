package com.obnorix.ui.newphotos;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obnorix.R;
import com.obnorix.config.Define;
import com.obnorix.custom.ALog;
import com.obnorix.custom.view.PhotoView;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.db.table.TableDraftFile;
import com.obnorix.db.table.TableFile;
import com.obnorix.db.table.TableItem;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TablePhoto;
import com.obnorix.db.table.TableText;
import com.obnorix.memory.MemoryManager;
import com.obnorix.ui.HomeScreenActivity;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.dialog.add_text.AddTextDialogFragment;
import com.obnorix.ui.update.UpdateDatabase;
import com.obnorix.utils.ContextManager;
import com.obnorix.utils.SessionData;
import java.util.ArrayList;
import java.util.HashMap;
import org.lorlatix.multitouch.controller.MultiTouchEntity;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import com.obnorix.custom.CategoryFileObject;
import com.obnorix.custom.CheckDownloadedFile;
import com.obnorix.custom.CustomGalleryAlbumActivity;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.db.table.TablePrintHistoryData;
import com.obnorix.db.table.TableTemplateFile;
import com.obnorix.http.HttpUtils;
import com.obnorix.newcropimage.CropImageActivity2;
import com.obnorix.sgtk.SGTKClient;
import com.obnorix.smps.SMPSClient;
import com.obnorix.ui.AdvActivity;
import com.obnorix.ui.SavePhotoActivity;
import com.obnorix.ui.SavePhotoActivityNew;
import com.obnorix.ui.buyproduct.activities.DownloadCategoryActivity;
import com.obnorix.ui.buyproduct.activities.FeaturedActivity;
import com.obnorix.ui.buyproduct.web.WebStoreActivity;
import com.obnorix.ui.dialog.add_text.AddTextDialogFragment.FontItem;
import com.obnorix.ui.dialog.add_text.AddTextDialogFragment.OnFinishCallback;
import com.obnorix.ui.dialog.add_text.AddTextDialogFragment.StyleItem;
import com.obnorix.ui.dialog.add_text.TextDrawable;
import com.obnorix.ui.newphotos.newUI.CirclePageIndicator;
import com.obnorix.ui.newphotos.newUI.ScreenSlidePageFragment;
import com.obnorix.ui.print.PrintCombiniActivity;
import com.obnorix.utils.BitmapUtil;
import com.obnorix.utils.CameraRollUtil;
import com.obnorix.utils.DateUtils;
import com.obnorix.utils.DecodeImageUtil;
import com.obnorix.utils.DialogUtil.DialogOnClickListener;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.DownloadUtil;
import com.obnorix.utils.EncodeImageUtil;
import com.obnorix.utils.NewXmlReader;
import com.obnorix.utils.PapeUtils;
import com.obnorix.utils.ParcelableBundleArrayList;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;
import org.lorlatix.multitouch.controller.ImageEntity.ImageEntityType;
import org.lorlatix.multitouch.controller.ImageEntity;
import org.lorlatix.multitouch.controller.ImageItem;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {

	private class LoadBackgroundCategory extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// execute() runs onPreExecute on the calling thread at once. Because onCreate starts
			// LoadItemCategory first and this task second, PRODUCT_TYPE ends up as "background".
			SessionData.PRODUCT_TYPE = "background";
		}

		@Override
		protected Void doInBackground(Void... params) {
			// There is no onPostExecute, so mBackgroundCategoryList stays null until this
			// background call returns. Readers must allow for null.
			mBackgroundCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb(),
					"background");
			return null;
		}
	}

	private class LoadItemCategory extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			SessionData.PRODUCT_TYPE = "stamp";
		}

		@Override
		protected Void doInBackground(Void... params) {
			// mItemCategoryList stays null until this background call returns.
			mItemCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb(),
					"stamp");
			return null;
		}
	}

	// Waits briefly, then saves to the album unless the activity has finished or the task was cancelled
	private class SaveDraftToAlbum extends AsyncTask<TableAlbum, Void, Void> {
		@Override
		protected Void doInBackground(TableAlbum... params) {
			try {
				// Print-combini sessions never auto-save to the album.
				if (!mIsActivityFinish && !mFromPrintCombini) {
					ALog.e("sleep save", "begin sleep");
					Thread.sleep(2000L);
					// This is checked again after the sleep because the activity may finish, or
					// the task may be cancelled, during the two seconds. An interrupt skips the
					// save and only logs it.
					if (!mIsActivityFinish && !isCancelled()) {
						ALog.e("sleep save", "finish sleep:" + isCancelled());
						saveToAlbum(params[0], null);
						ALog.i("AsyncTask", "not cancel");
					}
				}
			} catch (InterruptedException e) {
				ALog.e("sleep save", "exception sleep");
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			return null;
		}
	}

	public static final String PREFS_NAME_NEW_EDIT = "NewEditPhotoActivity";
	public static final String PREFERENCES_IS_CAPTURE = "is_capture_photo";
	public static final String PREFERENCES_IS_EDIT_PHOTO = "is_edit_photo";
	public static final String PREFERENCES_IMAGE = "image_path";
	public static final String HAS_NOT_LOADED_DRAFT = "has_not_loaded_draft";
	public static final String LIST_PRODUCT_KEY = "list_product";
	public static final String FIRST_USE_PREF_NAME = "firstUsePrefName";
	public static final String FIRST_USE_KEY = "firstUse";
	public static final String FIRST_USE_PRINT_KEY = "firstUsePrint";
	public static final String DRAFT_EMPTY = "draft_empty";

	public static final String IS_FROM_GALLERY_KEY = "is_gallery";

	// ratio width/height of background
	public static final float BACKGROUND_ASPECT_RATIO = 1.37f;

	public static final String TEMPLATE_PHOTO_PRESS = "template_photo_press";
	public static final String PRE_OLD_STAMP_DEFAULT = "PRE_OLD_STAMP_DEFAULT";

	/**
	 * onActivityResult tells results apart only by these request codes, so every code must stay
	 * distinct. Because this is a support-library activity, each code must also fit in 16 bits,
	 * meaning at most 65535.
	 */
	public static final int VIEW_FEATURE_REQUEST_CODE = 9990;
	public static final int TUTORIAL_REQUEST_CODE = 9992;
	public static final int FIRST_TUTORIAL_REQUEST_CODE = 9991;
	public static final int CROP_PHOTO_REQUEST_CODE = 9993;
	public static final int WEBSTORE_REQUEST_CODE = 1010;
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 9998;
	/**
	 * This marks "no file being edited". It is replaced by the photo id only when the activity
	 * opens in edit mode.
	 */
	private static final int FILE_ID_NONE = 100000;

	// For backgrounds
	public static final int GET_BACKGROUND_GALLERY_REQUEST_CODE = 1000;
	public static final int VIEW_FEATURE_REQUEST_CODE_BACKGROUND = 1001;
	public static final String BACKGROUND_PATH_KEY = "path";
	public static final int BACKGROUND_REQUEST_CODE = 9999;
	// end backgrounds

	public static final int SAVE_PHOTO_REQUEST_CODE = 9994;
	public static final int FACEBOOK_ALBUMS_PICKER_REQUEST_CODE = 9995;
	public static final int GET_IMAGE_GALLERY_REQUEST_CODE = 9996;
	public static final int GET_IMAGE_GALLERY_DEVICE_REQUEST_CODE = 9997;
	// for add font
	public static final int GET_FONT_REQUEST_CODE = 255;

	public static final int TRANSLATE_STEP = 50;
	/**
	 * This marks "no download in progress" for mDownloadId.
	 */
	public static final long DOWNLOAD_ID_NONE = -1;

	public static final String PREFERENCES_SIZE_IMAGES_LIST = "size_images_list";
	public static final String MASK_ID = "mask_id";
	public static final String MASK_PRODUCT_ID = "mask_product_id";
	public static final String MASK_ROTATION = "mask_rotation";
	public static final String PHOTOVIEW_WIDTH = "phtotoview_width";
	public static final String PHOTOVIEW_HEIGHT = "photoview_height";

	private static NewEditPhotoActivity mActivity;

	public static Boolean sIsNotSave = true;
	public static Boolean sFromFacebook = false;
	public static boolean mIsTemplatePhotoPress = false;

	private SQLiteDatabase db;

	public static boolean sIsShowingTextDialog = false;

	public static float sPhotoviewAspect = 1.0f;

	private final String TAG = "NewPhotoScreenActivity";

	private int mBackgroundCategoryID = -1;

	// view
	private Button mBtnNewScreenOk;
	private RelativeLayout mRlTopBarPrint;

	private ViewPager mBackgroundPager, mItemPager;
	private RelativeLayout mRlBackgroundPager, mRlItemPager;
	private FrameLayout mFlPager;
	private PhotoView photoView;
	private Button mBtnCloseEditBar;

	private RelativeLayout mRlBarDelete;
	private RelativeLayout mRlBarOk;
	private RelativeLayout mRlBarText;
	private RelativeLayout mRlTitleBar;
	private RelativeLayout mRlHelpScreen;
	private LinearLayout mLlBarEdit;
	private RelativeLayout mRlBarTop;
	private RelativeLayout mRlBarBottom;
	private RelativeLayout mRlBarUndo;
	private RelativeLayout mRlBarUndoOn;
	private RelativeLayout mRlBarUndoOff;
	private RelativeLayout mRlBarCrop;
	// header
	private RelativeLayout mRlUndo;
	private RelativeLayout mRlUndoOn;
	private RelativeLayout mRlUndoOff;
	private LinearLayout llMenuLayout;
	public ImageView mImgvPin;

	// end view

	// data item category
	private ArrayList<TableItemCategory> mItemCategoryList = null;
	private ArrayList<TableItemCategory> mBackgroundCategoryList = null;
	private ArrayList<AddTextDialogFragment.FontItem> mFonts;
	private ArrayList<TableItemCategory> mFontCategoryList = null;
	private final String mItemFolder = "item/";
	private final String mBackgroundFolder = "background/";

	private String[] mBackgroundFileName;
	private String[] mFileNames;
	private String mPhotoDirPath = null;

	private TableDraftFile currentDraft = null;
	private int mDraftUsedId = 0;

	private int mCurrentFileId = FILE_ID_NONE;
	private boolean isGetPhoto = false;
	private boolean mPossibleDestroy = true;
	private int mTranslate = 0;
	private boolean mIsLoadingPhoto = false;
	private int mCurrentItemCategoryIndex = 0;

	private int mMaxZOrder = -1;

	public boolean mHasNotLoadedDraft = false;
	private String mBackgroundPath;
	private String mBackgroundName;
	private String mBackgroundProductIdentifier;
	private Drawable mBackgroundDrawable;
	public boolean mIsGalleryBackground = false;
	public Boolean isNewBackground = false;

	public String mPicturePath = "";
	private ArrayList<String> mListSelectPath = new ArrayList<String>();
	private String mCurrItemPath;

	// touch / selection state
	public MultiTouchEntity mCurrentSelectedImg;
	private float mAngleLine1;
	private double mD1;
	private double mD2;
	private int mDetaTouchX;
	private int mDetaTouchY;
	private float mSelectedAngle;
	private float mSelectedImgScale;

	private ProgressDownload mProgressDownload;
	private AsyncTask<Void, Void, Void> mLoadItemCategoryAsync;
	private AsyncTask<Void, Void, Void> mLoadBackgroundCategoryAsync;
	private AsyncTask<Void, Integer, Void> mSubAsync;
	private SaveDataToFile mSaveDataToFile;

	private SaveDraftToAlbum mSaveDraftAlbumAsync = null;
	private LoadDraftFromDatabase mLoadDraft;
	private LoadTemplateFromDatabase mLoadTemplate;
	private TableDraftFile mDraftNotChange;
	private TableFile mFileDraftBackup;

	private ArrayList<String> mListProductUsed = new ArrayList<String>();
	private ArrayList<Integer> mListProducrUsedCount = new ArrayList<Integer>();

	Intent dummydata;
	ProgressDialog mDialogUpdate;
	Boolean mIsRestore = false;
	private Boolean mOutHeapSize = false;
	private MotionEvent mHsvTouchEvent = null;
	String IF_IS_GET_IMAGE_FROM_WEB = "http";

	// FOR TEMPLATE:
	int mTemplateId;
	private int mMaskId = -1;
	private String mMaskProductId = "";
	private float mMaskRotation = 0.0f;
	public boolean mIsShowPhotoDialogTemplate = false;
	private ProgressDialog mDialog;
	private ArrayList<Bitmap> mBitmapDialog = new ArrayList<Bitmap>();
	public Boolean mIsTemplate;
	// END FOR TEMPLATE

	public byte[] mPreviewByteSave;
	private AddTextDialogFragment mTextDialog;
	private int mPrintType;

	boolean mIsActivityFinish = false;
	private int divideNum;
	private ArrayList<Integer> divideNumArr;
	private boolean useDraft;
	private boolean mFirstItemClick = true;

	private HashMap<String, String> mCateData = new HashMap<String, String>();
	private long mDownloadId = DOWNLOAD_ID_NONE;
	private Boolean TEST = false;
	public Boolean mDownloadOldStampDefault = false;

	private ArrayList<TableItem> itemListBackup = new ArrayList<TableItem>();
	private ArrayList<TablePhoto> photoListBackup = new ArrayList<TablePhoto>();
	private ArrayList<TableText> textListBackup = new ArrayList<TableText>();

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	private boolean mIsShowAllBackground = false;
	private boolean mFromPrintCombini = false;
	private boolean mIsClickDonePrint = false;
	private BroadcastReceiver mReceiver = null;

	// Hands an image shared to this activity over as if it had been picked from the device gallery
	private final Runnable receiveImg = new Runnable() {
		@Override
		public void run() {
			// This reuses the device-gallery result path, so a shared image goes through the same
			// handling as a picked one.
			onActivityResult(GET_IMAGE_GALLERY_DEVICE_REQUEST_CODE, RESULT_OK, dummydata);
			// dummydata is the activity's own Intent. Clearing its data stops the next onResume
			// from importing the same image again.
			dummydata.setData(null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ContextManager.feedContext(getApplicationContext());
		ALog.e("NewEditPhotoActivity", "NewEditPhotoActivity onCreate");
		setContentView(R.layout.activity_new_photo_screen);

		mDialogUpdate = new ProgressDialog(this);
		UpdateDatabase update = new UpdateDatabase(this, true, mDialogUpdate);
		update.execute();

		// These static flags outlive any one activity instance. Each new instance resets them
		// here.
		sFromFacebook = false;
		PhotoView.sIsSelectObject = true;
		sIsNotSave = true;
		MemoryManager.sStartAvaiMemory = 0;

		String country = getResources().getConfiguration().locale.getCountry();
		String matiacountry = getResources().getConfiguration().locale.getDisplayCountry();
		String iso3 = getResources().getConfiguration().locale.getISO3Country();

		ALog.d("Country", country + "_" + matiacountry + "_" + iso3);

		// Mode 0 is MODE_PRIVATE.
		SharedPreferences edit_prefs = getSharedPreferences(PREFS_NAME_NEW_EDIT, 0);// NewEditPhotoActivity
		SharedPreferences.Editor editor_is_edit = edit_prefs.edit();

		// IS_EDIT_PHOTO is a one-shot preference: it is read once and written back as false, so
		// only the launch right after it was set opens in edit mode.
		SessionData.IS_EDIT_PHOTO = edit_prefs.getBoolean(PREFERENCES_IS_EDIT_PHOTO, false);// false
		editor_is_edit.putBoolean(PREFERENCES_IS_EDIT_PHOTO, false);// false
		editor_is_edit.commit();

		mHasNotLoadedDraft = edit_prefs.getBoolean(HAS_NOT_LOADED_DRAFT, false);
		edit_prefs.edit().putBoolean(PREFERENCES_IS_CAPTURE, true).commit();
		String model = Build.MODEL;

		ALog.e("", "Run oncreateeee - mPhotoDirPath: " + mPhotoDirPath + " - MODEL: " + model);

		// get data
		useDraft = getIntent().getBooleanExtra("use_draft", false);
		mIsTemplate = getIntent().getBooleanExtra("use_template", false);
		mFromPrintCombini = getIntent().getBooleanExtra("from_print_combini", false);

		SharedPreferences settings1 = getSharedPreferences("obnorix prefs", 0);
		mPrintType = settings1.getInt("print_type_key", 0);
		ALog.i("onCreate", "mPrintType:" + mPrintType);

		initWidgets();
		new LoadItemCategory().execute();
		new LoadBackgroundCategory().execute();

		mFonts = HomeScreenActivity.sFonts;
		if (mFonts == null) {
			loadFontCategory();
		}
		mListSelectPath.clear();
		mPicturePath = "";
		String mime = getIntent().getType();
		if (mime != null) {
			// A shared JPEG always opens as a new photo, even if the edit flag was set.
			if (mime.equals("image/jpeg")) {
				SessionData.IS_EDIT_PHOTO = false;
			}
		}

		db = SessionData.getWriteableDb();

		if (mIsTemplate) {
			// When the "template_id" extra is missing, the id is -100.
			mTemplateId = getIntent().getIntExtra("template_id", -100);

			Log.e("mIsTemplate", "mTemplateId: " + mTemplateId);
		} else if (!SessionData.IS_EDIT_PHOTO) {
			ALog.e("ONCREATE", "!IS_EDIT_PHOTO: " + SessionData.IS_EDIT_PHOTO);
			ALog.e("USE DRAFT", useDraft + "");

			if (useDraft) {
				mDraftUsedId = getIntent().getIntExtra("draft_id", 0);
				ALog.e("mDraftUsedId", "_" + mDraftUsedId);
			} else {
				// The first-use screen appears only for a plain launch, meaning one with neither a
				// data Uri nor a shared stream. The flag is stored as false right after, so it
				// shows at most once.
				if (getIntent() == null
						|| (getIntent().getData() == null && (getIntent().getType() == null || getIntent()
								.getParcelableExtra(Intent.EXTRA_STREAM) == null))) {
					SharedPreferences preference = getSharedPreferences("firstUsePrefName", MODE_PRIVATE);
					boolean firstUse = preference.getBoolean("firstUse", true);

					if (firstUse) {
						showFirstUseScreen();

						preference.edit().putBoolean("firstUse", false).commit();
					}

				}
			}
		} else {
			final Bundle bundle = getIntent().getExtras();
			// When the "id" extra is missing, getInt returns 0.
			int photoId = bundle.getInt("id");
			mCurrentFileId = photoId;
			mHasNotLoadedDraft = edit_prefs.getBoolean(HAS_NOT_LOADED_DRAFT, false);
			editor_is_edit.commit();
			if (!mHasNotLoadedDraft) {
				ALog.e("ONCREATE", "IS_EDIT_PHOTO: " + SessionData.IS_EDIT_PHOTO);
				ALog.i("EDIT PHOTO", "ID :" + photoId);
			}

		}

		// The null check makes sure the receiver is registered only once per instance. Opening the
		// home screen finishes this activity.
		if (mReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obnorix.broadcastsender.HOME_SCREEN_ACTIVITY_OPENED");
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context arg0, Intent arg1) {
					finish();
				}
			};

			registerReceiver(mReceiver, filter);
		}

		divideNum = getIntent().getIntExtra("divide_num", 1);
		divideNumArr = getIntent().getIntegerArrayListExtra("list_divide");

		// An empty list stands in for a missing "list_divide" extra, so later code can iterate
		// without a null check.
		if(divideNumArr == null){
			divideNumArr = new ArrayList<Integer>();
			ALog.d(TAG, "HHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHH");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new Intent replaces the old one so that onResume, which reads getIntent(), acts on
		// the newly shared image.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		// SaveDraftToAlbum reads this flag. It is cleared before anything else so that a save
		// started after returning is not skipped.
		mIsActivityFinish = false;
		mFirstItemClick = true;
		super.onResume();
		ContextManager.feedContext(getApplicationContext());

		ALog.i("onResume",
				"onResume MemoryManager: " + MemoryManager.getAvaiMemory(this) + " ---- getCpuUsage: "
						+ MemoryManager.getCpuUsage());

		SessionData.setmFlagScreen(Define.BACK_TO_NEW_EDIT_PHOTO);
		SharedPreferences edit_prefs = getSharedPreferences(PREFS_NAME_NEW_EDIT, 0);// NewEditPhotoActivity
		Boolean isCapture = edit_prefs.getBoolean(PREFERENCES_IS_CAPTURE, false);
		// The draft is reloaded only on the first resume after onCreate, because onCreate sets
		// PREFERENCES_IS_CAPTURE to true and every resume sets it back to false at the end.
		// Clearing mHasNotLoadedDraft first keeps a later resume from loading the draft a second
		// time.
		if (mHasNotLoadedDraft && isCapture && !mIsTemplate) {
			mHasNotLoadedDraft = false;
			// A negative mDraftUsedId loads that draft id directly. Any other value falls back to
			// whatever draft TableDraftFile.getDraftFile returns, and nothing is loaded when that
			// is null.
			if (mDraftUsedId < 0) {
				new LoadDraftFromDatabase(true).execute(mDraftUsedId);
				ALog.e("onResume", "LoadDraftFromDatabase : draft id " + mDraftUsedId);
			} else {
				TableDraftFile draft = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
				if (draft != null) {
					new LoadDraftFromDatabase(true).execute(draft.getId());
					ALog.e("onResume", "LoadDraftFromDatabase");
				}
			}

		}

		edit_prefs.edit().putBoolean(PREFERENCES_IS_CAPTURE, false).commit();

		mBtnNewScreenOk.setEnabled(true);

		if (sIsShowingTextDialog) {
			ALog.e("onResume", "sIsShowingTextDialog: true");

			if (mTextDialog != null) {
				getSupportFragmentManager().executePendingTransactions();
				mTextDialog.onResumeFromActivity();
			}
		}

		dummydata = getIntent();

		/*
		 * data is uri */
		String action = dummydata.getType();
		// A shared image arrives with a MIME type and its Uri in EXTRA_STREAM. Copying that Uri
		// into the data field lets the check below handle shared images and direct data Uris the
		// same way.
		if (action != null) {
			Uri photoUri = dummydata.getParcelableExtra(Intent.EXTRA_STREAM);

			if(photoUri != null){
				dummydata.setData(photoUri);
				dummydata.removeExtra(Intent.EXTRA_STREAM);
			}
		}
		/*
		 * data is uri */
		if (dummydata.getData() != null) {

			// The import runs one second later, on the main thread, rather than inline in
			// onResume.
			new Handler().postDelayed(receiveImg, 1000L);
		}
	}

	@Override
	protected void onPause() {
		ALog.e("onPause", "onPause");
		super.onPause();
		if (mTextDialog != null) {
			mTextDialog.reloadPreviousHeight_mRlRoot();
			mTextDialog.onPauseFromActivity();
		}

		// The update dialog was created only in onCreate. After the first pause it is dismissed
		// and dropped, and it is never shown again for this instance.
		if (mDialogUpdate != null) {

			mDialogUpdate.dismiss();
		}
		mDialogUpdate = null;
	}

	@Override
	protected void onRestart() {
		ALog.e("onRestart", "onRestart");
		super.onRestart();
	}

	@Override
	protected void onStop() {
		ALog.e("onStop", "onStop");
		super.onStop();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Android calls this after onStart and before onResume, so mHasNotLoadedDraft is set in
		// time for onResume to reload the draft. The stored flag is then reset to false, so it
		// applies to one restore only.
		mIsRestore = true;
		SharedPreferences edit_prefs = getSharedPreferences(PREFS_NAME_NEW_EDIT, 0);// NewEditPhotoActivity
		mPhotoDirPath = edit_prefs.getString(PREFERENCES_IMAGE, null);
		SharedPreferences.Editor editor = edit_prefs.edit();
		mHasNotLoadedDraft = edit_prefs.getBoolean(HAS_NOT_LOADED_DRAFT, false);
		mIsTemplatePhotoPress = edit_prefs.getBoolean(TEMPLATE_PHOTO_PRESS, false);
		editor.putBoolean(HAS_NOT_LOADED_DRAFT, false);
		editor.commit();

		ALog.e("onRestoreInstanceState", "onRestoreInstanceState:" + mPhotoDirPath);

		super.onRestoreInstanceState(savedInstanceState);
	}


		@Override
		protected void onSaveInstanceState(Bundle outState) {
			
			// Saving state does not mean finishing; only finish() sets this to true.
			mPossibleDestroy = false;

			ALog.e("NewEditPhotoActivity onSaveInstanceState",
					"NewEditPhotoActivity onSaveInstanceState");
			SharedPreferences mPreference = getSharedPreferences("NewEditPhotoActivity", MODE_PRIVATE);
			SharedPreferences.Editor edit = mPreference.edit();
			if (currentDraft == null) {
				edit.putBoolean("has_not_loaded_draft", false);
			}else {
				edit.putBoolean("has_not_loaded_draft", true);
			}	
	
			
			if (isGetPhoto) {
				edit.putString("image_path", mPhotoDirPath);
				// Cleared after saving so the path is written only once per fetched photo.
				isGetPhoto = false;
			}

			edit.putInt("phtotoview_width", photoView.getWidth());
			edit.putInt("photoview_height", photoView.getHeight());

			edit.putBoolean("is_edit_photo", SessionData.IS_EDIT_PHOTO);
			// Writes back the value already stored under this key, so the edit leaves it
			// unchanged.
			edit.putBoolean("is_capture_photo",	mPreference.getBoolean("is_capture_photo", false));
			ArrayList<MultiTouchEntity> mImages = photoView.getmImages();
			ALog.e("images size", "" + mImages.size());
			// The draft counts as non-empty when it has background bytes or the photo view holds
			// at least one entity; either is enough.
			if ((currentDraft != null && currentDraft.getBackgroundBytes() != null) || (mImages != null && mImages.size()!=0)) {
				edit.putBoolean("draft_empty", false);
			} else {
				ALog.e("images size", "" + mImages.size()+ " Luu draft");
				edit.putBoolean("draft_empty", true);
			}

			edit.putBoolean("template_photo_press", mIsTemplatePhotoPress);
			// commit() writes synchronously, so the values are stored before the state save
			// continues.
			edit.commit();

			ALog.e("onSaveInstanceState", "onSaveInstanceState: "
					+ mPhotoDirPath);
			super.onSaveInstanceState(outState);
		}

	@Override
	public void finish() {
			ALog.e("finish", "finish finish finish");
			mIsActivityFinish = true;
			mPossibleDestroy = true;
			photoView.destroyDrawingCache();
			System.gc();
			super.finish();
		}



	private void initWidgets() {
		mRlBarBottom = (RelativeLayout) findViewById(R.id.bar_bottom);
		mRlBarCrop = (RelativeLayout) findViewById(R.id.bar_crop);
		mRlBarDelete = (RelativeLayout) findViewById(R.id.bar_delete);
		mRlBarOk = (RelativeLayout) findViewById(R.id.bar_ok);
		mRlBarTop = (RelativeLayout) findViewById(R.id.bar_top);
		mRlBarUndo = (RelativeLayout) findViewById(R.id.rl_undo);
		mRlBarText = (RelativeLayout) findViewById(R.id.bar_text);

		photoView = (PhotoView) findViewById(R.id.photoView);
		mLlBarEdit = (LinearLayout) findViewById(R.id.ll_bar_edit);
		llMenuLayout = (LinearLayout) findViewById(R.id.llMenuLayout);

		mBtnNewScreenOk = (Button) findViewById(R.id.btnNewScreenOk);

		mImgvPin = (ImageView) findViewById(R.id.imgvPin);

		mRlUndo = (RelativeLayout) findViewById(R.id.rl_undo);
		mRlUndoOff = (RelativeLayout) findViewById(R.id.rl_undo_off);
		mRlUndoOn = (RelativeLayout) findViewById(R.id.rl_undo_on);

		mRlBarUndoOff = (RelativeLayout) findViewById(R.id.bar_undo_off);
		mRlBarUndoOn = (RelativeLayout) findViewById(R.id.bar_undo_on);

		mBtnCloseEditBar = (Button) findViewById(R.id.btn_close_bar_edit);

		undoDisable();

		mFlPager = (FrameLayout) findViewById(R.id.fl_edit_area);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		mRlItemPager = (RelativeLayout) layoutInflater.inflate(
				R.layout.dialog_item_pick_new_ui, null);
		mItemPager = (ViewPager) mRlItemPager.findViewById(R.id.pager_item);
		mRlBackgroundPager = (RelativeLayout) layoutInflater.inflate(
				R.layout.dialog_background_pick_new_ui, null);
		mBackgroundPager = (ViewPager) mRlBackgroundPager
				.findViewById(R.id.pager_background);

		if (getResources().getConfiguration().locale.getLanguage().equals(
				Locale.JAPANESE.getLanguage())) {
			mBtnNewScreenOk.setText(R.string.done_text);
		} else {
			mBtnNewScreenOk.setText(R.string.ok);
		}

		mRlTitleBar = (RelativeLayout) findViewById(R.id.rl_top_bar);
		// In print mode the title bar is hidden but still takes its space, and the print top bar
		// is shown in its place.
		if (mFromPrintCombini) {
			mRlTopBarPrint = (RelativeLayout) findViewById(R.id.rlTopBarPrint);
			mRlTitleBar.setVisibility(View.INVISIBLE);
			mRlTopBarPrint.setVisibility(View.VISIBLE);
		}

		View.OnTouchListener touches = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every pin touch, whatever its action, calls cancelSaveDraftAsync first.
				cancelSaveDraftAsync();
				int[] offset = photoViewOffset();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ALog.e("ACTION", "DOWN");
					// Stores the finger's offset inside the pin, so during MOVE the pin follows
					// the finger without jumping its top-left corner under it.
					mDetaTouchX = (int) (event.getRawX() - mImgvPin.getLeft()) + offset[0];
					mDetaTouchY = (int) (event.getRawY() - mImgvPin.getTop()) + offset[1];
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					ALog.e("ACTION", "MOVE");
					RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) mImgvPin
							.getLayoutParams();
					int x = (int) (event.getRawX() - mDetaTouchX);
					int y = (int) (event.getRawY() - mDetaTouchY);
					int tempX = photoView.getMeasuredWidth()
							- mImgvPin.getWidth();
					int tempY = photoView.getMeasuredHeight()
							- mImgvPin.getHeight();
					// Clamps the pin inside photoView. With a width of 720 and a pin width of 60,
					// x stays in 0..660.
					if (x < 0) {
						x = 0;
					} else if (x > tempX) {
						x = tempX;
					}

					if (y < 0) {
						y = 0;
					} else if (y > tempY) {
						y = tempY;
					}
					if (lps != null && mImgvPin != null) {
						lps.leftMargin = x + offset[0];
						lps.topMargin = y + offset[1];
						mImgvPin.setLayoutParams(lps);
					}
					// The pin's new scale is the starting scale times the ratio of the current to
					// the starting pin-to-centre distance. With mD1 = 100, mD2 = 150 and
					// mSelectedImgScale = 1.0, the value is 1.5.
					float centerPinX = x + (mImgvPin.getWidth() / 2);
					float centerPinY = y + (mImgvPin.getHeight() / 2);

					mCurrentSelectedImg = photoView.getCurrentSelectedImg();
					double temp1 = Math.pow(
							mCurrentSelectedImg.getCenterX() - centerPinX, 2);
					double temp2 = Math.pow(
							mCurrentSelectedImg.getCenterY() - centerPinY, 2);
					mD2 = Math.sqrt(temp1 + temp2);
					float value = (float) (mD2 / mD1) * mSelectedImgScale;

					float centerImgX = mCurrentSelectedImg.getCenterX();
					float centerImgY = mCurrentSelectedImg.getCenterY();
					float val1 = centerImgY - centerPinY;
					float val2 = centerImgX - centerPinX;
					// Math.atan2 gives the pin's bearing around the image centre in radians. The
					// rotation applied is the saved angle plus the change in bearing since the
					// drag began. A bearing moving from 0 to π/2 adds π/2.
					float angleLine2 = (float) Math.atan2(val1, val2);

					float selectedAngle = mSelectedAngle
							+ (angleLine2 - mAngleLine1);

					photoView.setPinTransform(mCurrentSelectedImg, value,
							selectedAngle);
					ALog.e("SCALE", "SCALE: " + value);
					ALog.e("D1 D2", "D1 D2: " + mD1 + ", " + mD2);
					ALog.e("TOUCH_IN_ARROW", "XY: "
							+ mCurrentSelectedImg.getCenterX() + ", "
							+ mCurrentSelectedImg.getCenterY());
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// On release the selected item's final transform is written to the draft. The
					// current selection is cast to ImageItem.
					updateMetadataImageItemDraft((ImageItem) mCurrentSelectedImg);
				}
				// Consuming every event keeps the MOVE and UP events coming to this pin.
				return true;
			}
		};
		// set touch event to pin
		mImgvPin.setOnTouchListener(touches);

		SharedPreferences prefs = getSharedPreferences("NewEditPhotoActivity",
				MODE_PRIVATE);
		ALog.e("photoview size Prefs", prefs.getInt("phtotoview_width", 0)
				+ ":" + photoView.getHeight());
		final DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// The stored size is used only when a positive width was saved. The default of 0 leaves
		// sPhotoviewAspect unchanged.
		if (prefs.getInt("phtotoview_width", 0) > 0) {
			photoView.setWidth(prefs.getInt("phtotoview_width", 0));
			photoView.setHeight(prefs.getInt("photoview_height", 0));

			if (useDraft || SessionData.IS_EDIT_PHOTO) {
				sPhotoviewAspect = photoView.getmWidth()
						/ displaymetrics.widthPixels;
			} else {
				sPhotoviewAspect = 1;
			}
		}

		ViewTreeObserver vto = photoView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@SuppressLint({ "NewApi", "NewApi" })
			@Override
			public void onGlobalLayout() {
				// Ensure you call it only once :

				final ImageView imvPrintLayout = (ImageView) findViewById(R.id.ivPrintMaskLayout);
				int statusBarHeight = 0;
				// Status bar height comes from the system dimen and stays 0 if the resource is
				// absent.
				int resIdStatusBar = getResources().getIdentifier(
						"status_bar_height", "dimen", "android");
				if (resIdStatusBar > 0) {
					statusBarHeight = getResources().getDimensionPixelSize(
							resIdStatusBar);
				}
				// Height left for the photo is the screen height minus the title bar, the menu and
				// the status bar.
				int heightTotalViewForPhotoView = displaymetrics.heightPixels
						- mRlTitleBar.getHeight()
						- llMenuLayout.getHeight()
						- statusBarHeight;
				ALog.e("photoview size", photoView.getWidth() + ":"
						+ photoView.getHeight() + "||"
						+ heightTotalViewForPhotoView);

				// The height/width ratio is rounded to two decimals. Below 1.37, for example
				// 720x900 giving 1.25, the top bar is turned into a see-through overlay.
				if (PapeUtils.roundUp((float) photoView.getHeight()
						/ (float) photoView.getWidth(), 2) < 1.37F) {

					boolean rlBarTitleHasBackground = false;
					if (useDraft || SessionData.IS_EDIT_PHOTO) {
						SharedPreferences pref = getSharedPreferences(
								SessionData.PAPE_PREFS, MODE_PRIVATE);

						String createTime = null;
						if (useDraft) {
							createTime = TableDraftFile.getCreateTimeOfFile(db,
									mDraftUsedId);
						} else if (SessionData.IS_EDIT_PHOTO) {
							createTime = TableFile.getCreateTimeOfFile(db,
									mCurrentFileId);
						}

						if (createTime != null) {
							ALog.i("createTime", createTime + "");
							Date createDate = DateUtils.stringToDate(
									createTime, "yyyy/MM/dd HH:mm:ss");
							Date updateDate = DateUtils.stringToDate(pref
									.getString("update_time_v34", ""),
									"yyyy/MM/dd HH:mm:ss");

							// Records created before the stored "update_time_v34" time keep
							// sPhotoviewAspect at 1 and keep the title bar's own layout. Other
							// records get the title bar resized below.
							if (updateDate != null
									&& createDate.compareTo(updateDate) < 0) {
								sPhotoviewAspect = 1;
								rlBarTitleHasBackground = true;
							}
						}
					}

					RelativeLayout.LayoutParams flParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					flParams.addRule(RelativeLayout.ABOVE,
							llMenuLayout.getId());
					flParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					FrameLayout flPhotoView = (FrameLayout) findViewById(R.id.flPhotoView);
					flPhotoView.setLayoutParams(flParams);
					int rlTitleBarHeight = mRlTitleBar.getHeight();
					mRlTitleBar.setBackgroundColor(Color.TRANSPARENT);
					// The title bar is shrunk to the OK button's height unless the record predates
					// the update time.
					if (!rlBarTitleHasBackground) {
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								mBtnNewScreenOk.getHeight());
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

						mRlTitleBar.setLayoutParams(layoutParams);
					}

					Button btnNewScreenCancel = (Button) findViewById(R.id.btnNewScreenCancel);
					btnNewScreenCancel
							.setBackgroundResource(R.drawable.edit_btn_cancel_ios4_trans60);
					ImageButton btnHelp = (ImageButton) findViewById(R.id.btnHelp);
					btnHelp.setImageResource(R.drawable.edit_icon_help_trans_70);
					mBtnNewScreenOk
							.setBackgroundResource(R.drawable.edit_btn_save_trans_70);

					mBtnNewScreenOk.setTextColor(Color.WHITE);
					btnNewScreenCancel.setTextColor(Color.WHITE);

					if (mFromPrintCombini) {
						mRlTopBarPrint.setBackgroundColor(Color
								.parseColor("#66000000"));
					}
					// The title bar is now a transparent overlay, so its height is added back to
					// the area the photo may use.
					heightTotalViewForPhotoView += rlTitleBarHeight;
				}

				ALog.e("photoview size-again", photoView.getWidth() + ":"
						+ heightTotalViewForPhotoView);
				float maxAspect = 1.37F;
				float aspect = PapeUtils.roundUp((float) heightTotalViewForPhotoView
						/ photoView.getWidth(), 2);

				int marginBottom = 0;
				// When the available area is at least 1.37 times the width, the photo is capped at
				// width * 1.37. A width of 720 gives h = 986.
				if (aspect >= maxAspect) {

					int w = photoView.getWidth();
					int h = (int) (photoView.getWidth() * maxAspect);

					int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
					if (useDraft || SessionData.IS_EDIT_PHOTO) {
						SharedPreferences pref = getSharedPreferences(
								SessionData.PAPE_PREFS, MODE_PRIVATE);

						String createTime = null;
						if (useDraft) {
							createTime = TableDraftFile.getCreateTimeOfFile(db,
									mDraftUsedId);
						} else if (SessionData.IS_EDIT_PHOTO) {
							createTime = TableFile.getCreateTimeOfFile(db,
									mCurrentFileId);
						}

						if (createTime != null) {

							ALog.i("createTime", createTime + "");
							Date createDate = DateUtils.stringToDate(
									createTime, "yyyy/MM/dd HH:mm:ss");
							Date updateDate = DateUtils.stringToDate(pref
									.getString("update_time_v34", ""),
									"yyyy/MM/dd HH:mm:ss");
							if (updateDate != null
									&& createDate.compareTo(updateDate) >= 0) {
								sPhotoviewAspect = 1;
							} else if (heightTotalViewForPhotoView == photoView
									.getHeight()) {
								// This branch is reached only for records created before the
								// stored "update_time_v34" time, when the available height equals
								// the view height. Width is scaled so that w * 1.37 fits that
								// height. With w = 720 and a height of 900, the aspect is 986.4 /
								// 900 ≈ 1.096 and w becomes 789.
								sPhotoviewAspect = (float) ((w * maxAspect) / heightTotalViewForPhotoView);
								w = (int) (w * sPhotoviewAspect);
							} else if (heightTotalViewForPhotoView > photoView
									.getHeight()) {
								h = photoView.getHeight();
							}
						}
					} else {
						sPhotoviewAspect = 1;
					}

					FrameLayout.LayoutParams frameParams = null;
					// With spare height the photo sits bottom-centre and the aspect resets to 1.
					// Otherwise it is centred, and marginBottom holds half the leftover height,
					// which the mark position below relies on.
					if (heightTotalViewForPhotoView > photoView.getHeight()) {
						frameParams = new FrameLayout.LayoutParams(w, h, gravity);
						sPhotoviewAspect = 1;
					} else {
						frameParams = new FrameLayout.LayoutParams(w, h, Gravity.CENTER);
						marginBottom = (heightTotalViewForPhotoView - h) / 2;
					}
					photoView.setLayoutParams(frameParams);
					// The print mask gets the same params so the guide overlay covers exactly the
					// photo area.
					imvPrintLayout.setLayoutParams(frameParams);

					photoView.requestLayout();
					photoView.invalidate();

					mIsShowAllBackground = true;

					ALog.e("photoview size-aspect", photoView.getWidth() + ":"
							+ photoView.getHeight() + "||" + frameParams.height);

					// These record the new size directly, because getWidth and getHeight do not
					// reflect requestLayout until the next layout pass.
					photoView.setWidth(frameParams.width);
					photoView.setHeight(frameParams.height);

				} else {
					photoView.setWidth(photoView.getWidth());
					photoView.setHeight(photoView.getHeight());
				}

				// 印刷時ガイド枠を表示
				if (mFromPrintCombini) {
					imvPrintLayout.setVisibility(View.VISIBLE);

					if (mPrintType == 19) {
						imvPrintLayout
								.setImageResource(R.drawable.print_layout_on_edit_screen_year_card);
					} else if (mPrintType == 12) {
						imvPrintLayout
								.setImageResource(R.drawable.print_brother_control_size_lpan);
					} else if (mPrintType == 17) {
						imvPrintLayout
								.setImageResource(R.drawable.print_brother_control_size_hagaki);
					} else if (mPrintType == 18) {
						imvPrintLayout
								.setImageResource(R.drawable.musubi_crop);
						final float ratioMark2SWidth = 0.15841584F;
						final float ratioMarkWH = 1.8461539F;
						final float ratioMarkMarginB = 0.07795699F;
						final float ratioMarkMarginL = ratioMarkMarginB + 0.054455444F;
						final FrameLayout.LayoutParams fparSubMask;
						final ImageView ivMusubiMark = (ImageView) findViewById(R.id.iv_musubi_mark);
						final int ivMarkWidth;
						final int markMarginB;
						final int markMarginL;
						// The mark's size and margins are fixed fractions of the photo width. A
						// width of 720 gives a mark of 114 x 61.
						ivMarkWidth = (int) (photoView.getWidth() * ratioMark2SWidth);
						markMarginB = (int) (photoView.getWidth() * ratioMarkMarginB);
						markMarginL = (int) (photoView.getWidth() * ratioMarkMarginL);
						fparSubMask = new FrameLayout.LayoutParams(ivMarkWidth,
								(int) (ivMarkWidth / ratioMarkWH),
								Gravity.BOTTOM | Gravity.LEFT);
						// marginBottom is added so the mark keeps its place relative to a centred
						// photo.
						fparSubMask
								.setMargins(
										markMarginL, 0, 0, marginBottom
												+ markMarginB);
						ivMusubiMark.setLayoutParams(fparSubMask);

						ivMusubiMark.setVisibility(View.VISIBLE);

						SharedPreferences prefs = getSharedPreferences(
								"obnorix prefs", MODE_PRIVATE);
						int markRes = prefs.getInt("musubi_mark_res", 0);
						ivMusubiMark.setImageResource(markRes);

					} else if (mPrintType == 16) {
						if (divideNum == 1) {
							imvPrintLayout
									.setImageResource(R.drawable.print_layout_on_edit_screen_new1);
						} else if (divideNum == 2) {
							imvPrintLayout
									.setImageResource(R.drawable.print_layout_on_edit_screen_new2);
						} else if (divideNum == 4) {
							imvPrintLayout
									.setImageResource(R.drawable.print_layout_on_edit_screen_new3);
						} else {
							imvPrintLayout
									.setImageResource(R.drawable.print_layout_on_edit_screen_new4);
						}

					}

					FrameLayout flPhotoView = (FrameLayout) findViewById(R.id.flPhotoView);
					flPhotoView.setBackgroundColor(0xbf000000);

					SharedPreferences preferences = getSharedPreferences(
							"firstUsePrefName", MODE_PRIVATE);
					boolean firstUsePrint = preferences.getBoolean(
							"firstUsePrint", true);

					// The print size dialog appears only on first use. The flag is written with
					// commit, so it is stored before continuing.
					if (firstUsePrint) {
						// 初回起動時は、プリントのダイアログを表示する
						showDialogPrintSize();
						preferences.edit()
								.putBoolean("firstUsePrint", false).commit();
					} else {
						Button btnPrintDone = (Button) findViewById(R.id.btnPrintDone);
						btnPrintDone.setVisibility(View.VISIBLE);
					}
				}

				hideButton();

				ViewTreeObserver obs = photoView.getViewTreeObserver();
				// The listener removes itself because the changes above trigger further layout
				// passes. The removal method was renamed at API 16.
				if (Build.VERSION.SDK_INT >= 16) {
					obs.removeOnGlobalLayoutListener(this);
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}

				// Content loading starts only here, after the photoView size is set. A template
				// takes precedence. A draft loads only when not editing a photo. An edited file
				// loads unless mHasNotLoadedDraft is set.
				if (mIsTemplate) {
					checkTemplateHasDeletedItem(mTemplateId);
				} else if (!SessionData.IS_EDIT_PHOTO) {
					// 下書き機能
					if (useDraft) {
						mLoadDraft = new LoadDraftFromDatabase();
						mLoadDraft.execute(mDraftUsedId);
					}
				} else {
					if (!mHasNotLoadedDraft) {
						new LoadFileFromDatabase().execute(mCurrentFileId);
					}
				}
			}
		});

		// The static reference is set only after all setup in this method has run.
		mActivity = this;
	}



	/**
	 * Enable/disable button
	 * */
	public void undoEnable()
	{
		// Clickable is turned off when disabled, so taps on the undo area are ignored while the
		// off image shows.
		mRlUndo.setClickable(true);
		mRlUndoOff.setVisibility(View.INVISIBLE);
		mRlUndoOn.setVisibility(View.VISIBLE);
	}

	public void undoDisable()
	{
		mRlUndo.setClickable(false);
		mRlUndoOff.setVisibility(View.VISIBLE);
		mRlUndoOn.setVisibility(View.INVISIBLE);
	}

	/**
	 * Enable/disable button
	 * */
	private void undoBarEnable()
	{
		mRlBarUndo.setClickable(true);
		mRlBarUndoOff.setVisibility(View.INVISIBLE);
		mRlBarUndoOn.setVisibility(View.VISIBLE);
	}

	private void undoBarDisable()
	{
		mRlBarUndo.setClickable(false);
		mRlBarUndoOff.setVisibility(View.VISIBLE);
		mRlBarUndoOn.setVisibility(View.INVISIBLE);
	}

	private void showFirstUseScreen()
	{
		mRlHelpScreen = (RelativeLayout) findViewById(R.id.rl_help_screen);
		mRlHelpScreen.setVisibility(View.VISIBLE);
		final ImageView arrow = (ImageView) findViewById(R.id.iv_arrow);
		final Button closeBtn = (Button) findViewById(R.id.btn_help_close);

		final Animation animMove = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move);
		animMove.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation arg0)
			{
			}

			@Override
			public void onAnimationRepeat(Animation arg0)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Restarting on each end keeps the arrow animation looping.
				if (animation == animMove)
				{
					arrow.startAnimation(animMove);
				}
			}
		});
		arrow.startAnimation(animMove);

		closeBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mRlHelpScreen.setVisibility(View.GONE);
				// First use is stored as false under "first", and commit writes it at once.
				SharedPreferences.Editor editor = getSharedPreferences(SessionData.PAPE_PREFS, 0).edit();
				SessionData.setFirstUse(false);
				editor.putBoolean("first", SessionData.isFirstUse()).commit();
			}
		});
	}

	private void showDialogPrintSize()
	{
		final RelativeLayout rlPrintDialog = (RelativeLayout) findViewById(R.id.rlPrintSizeDialog);
		rlPrintDialog.setVisibility(RelativeLayout.VISIBLE);
		// Returning true swallows every touch, so views beneath the overlay get none while it is
		// shown.
		rlPrintDialog.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				rlPrintDialog.setVisibility(RelativeLayout.GONE);
				Button btnPrintDone = (Button) findViewById(R.id.btnPrintDone);
				btnPrintDone.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Show item picker dialog
	 * */
	@SuppressWarnings("deprecation")
	private void itemPickDialog()
	{
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.dialog_item_pick);
		final RelativeLayout rlOldStamp = (RelativeLayout) dialog.findViewById(R.id.rlOldStamp);
		rlOldStamp.setVisibility(View.GONE);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Every bitmap in mBitmapDialog is recycled on dismiss to free its memory, and
				// null entries are skipped. mBitmapDialog must not be null by now.
				mFirstItemClick = false;
				if (mBitmapDialog.size() > 0)
				{
					Iterator<Bitmap> iter = mBitmapDialog.iterator();
					while (iter.hasNext())
					{
						Bitmap bm = iter.next();
						if (bm != null)
						{
							bm.recycle();
						}
					}
				}
			}
		});

		RelativeLayout mRlRoot = (RelativeLayout) dialog.findViewById(R.id.rlRootOnTop);
		// A tap outside the show area reaches the root and closes the dialog.
		mRlRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		// Index 0 matches the last list category (size - (size - 1) - 1 = 0), which is preselected
		// and loaded below, so tapping it first does not reload it.
		mCurrentItemCategoryIndex = 0;
		View llShowArea = dialog.findViewById(R.id.llShowArea);
		// This empty listener makes the show area consume taps, so they do not reach the root and
		// close the dialog.
		llShowArea.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
			}
		});
		final ViewSwitcher vsher = (ViewSwitcher) dialog.findViewById(R.id.vscherItem);
		final HorizontalScrollView hsvItem = (HorizontalScrollView) dialog.findViewById(R.id.hsv_item);
		vsher.setDisplayedChild(0);
		final LinearLayout llCategory = (LinearLayout) dialog.findViewById(R.id.llItemCategory);
		final int width = getResources().getDimensionPixelSize(R.dimen.item_picker_width);
		final LinearLayout.LayoutParams llLps = new LinearLayout.LayoutParams(width, width);

		final ArrayList<ImageView> imv = new ArrayList<ImageView>();

		// Default category
		final TextView tvStampCategoryName = (TextView) dialog.findViewById(R.id.tvStampCategoryName);
		final ImageView defaultCateView = new ImageView(this);
		defaultCateView.setImageResource(R.drawable.item_category);
		defaultCateView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		defaultCateView.setLayoutParams(llLps);

		defaultCateView.setPadding(10, 10, 10, 10);
		// With no downloaded categories, the default category is shown as selected and titled
		// basic stamps.
		if (mItemCategoryList == null || mItemCategoryList.size() == 0)
		{
			defaultCateView.setBackgroundColor(Color.parseColor("#4C4C4C"));
			tvStampCategoryName.setText(getResources().getString(R.string.basic_stamps));
		}

		hsvItem.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// The event is copied with obtain because the system reuses the original after
				// dispatch. Returning false lets the scroll view handle the touch as usual.
				mHsvTouchEvent = MotionEvent.obtain(event);
				return false;
			}
		});

		defaultCateView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With a null list, taps on the default category do nothing.
				if (mItemCategoryList != null)
				{
					// The default category uses the list size as its index, which no normal
					// category (0 to size - 1) can produce, so it never collides with one. The
					// old-stamp view uses -1 for the same reason.
					int onClickedIndex = mItemCategoryList.size();
					ALog.e("NormalCategory", "onClick at index: " + onClickedIndex);
					if (mCurrentItemCategoryIndex != onClickedIndex)
					{
						ALog.e("DefaultCategory", "Load default category");
						mCurrentItemCategoryIndex = onClickedIndex;
						vsher.setDisplayedChild(0);
						v.setBackgroundColor(Color.parseColor("#4C4C4C"));
						if (imv.size() > 0)
						{
							for (int j = 0; j < imv.size(); j++)
							{
								imv.get(j).setBackgroundColor(Color.parseColor("#555555"));
							}
						}
						TableRow tableRow1 = (TableRow) dialog.findViewById(R.id.tableRow1);
						TableRow tableRow2 = (TableRow) dialog.findViewById(R.id.tableRow2);
						TableRow tableRow3 = (TableRow) dialog.findViewById(R.id.tableRow3);

						tableRow1.setVisibility(View.INVISIBLE);
						tableRow2.setVisibility(View.INVISIBLE);
						tableRow3.setVisibility(View.INVISIBLE);

						TextView tvStampCategoryName = (TextView) dialog.findViewById(R.id.tvStampCategoryName);
						tvStampCategoryName.setText(getResources().getString(R.string.basic_stamps));

						loadItemCategoryAsync(new LoadDefaultItem(dialog));
						if (mHsvTouchEvent != null)
						{
							// Replaying the saved event as ACTION_DOWN makes the scroll view stop
							// any fling still running, so the scrollTo below is not overridden.
							mHsvTouchEvent.setAction(MotionEvent.ACTION_DOWN);
							hsvItem.onTouchEvent(mHsvTouchEvent);
						}
						hsvItem.scrollTo(0, 0);
					}
				}
			}
		});

		Bitmap bm2 = EncodeImageUtil.drawableToBitmap(getResources().getDrawable(R.drawable.sns_null));
		ImageView im = new ImageView(this);
		LinearLayout.LayoutParams llLp = new LinearLayout.LayoutParams(width, width);
		im.setPadding(10, 10, 10, 10);
		im.setLayoutParams(llLp);
		im.setScaleType(ImageView.ScaleType.FIT_CENTER);
		im.setImageBitmap(bm2);
		// Every later view is also inserted at index 0, so this placeholder ends up at the far end
		// of the strip.
		llCategory.addView(im, 0);

		final SharedPreferences pref = getSharedPreferences(SessionData.PAPE_PREFS, 0);
		// The flag defaults to true and is cleared once the old stamp pack is among the downloaded
		// categories or the user deletes it. The identifier must match the one downloaded below.
		if (Boolean.valueOf(pref.getBoolean("PRE_OLD_STAMP_DEFAULT", true)))
		{
			boolean downloadOldStampDefault = false;
			if (mItemCategoryList != null)
			{
				for (int i = 0; i < mItemCategoryList.size(); i++)
				{
					String product = mItemCategoryList.get(i).getProductIdentifier();
					if (product.equals("%7B8107BF1C-E5B8-2773-4DAA-7AC6033AD49C%7D"))
					{
						downloadOldStampDefault = true;
					}
				}
			}

			if (downloadOldStampDefault)
			{
				pref.edit().putBoolean("PRE_OLD_STAMP_DEFAULT", false).commit();
			}
			else
			{
				Bitmap bmDefault = EncodeImageUtil.drawableToBitmap(getResources().getDrawable(R.drawable.stamp_default));
				ImageView imvDefault = new ImageView(this);
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(width, width);
				imvDefault.setPadding(10, 10, 10, 10);
				imvDefault.setLayoutParams(ll);
				imvDefault.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imvDefault.setImageBitmap(bmDefault);
				llCategory.addView(imvDefault, 0);

				imv.add(imvDefault);
				imvDefault.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						TextView tvStampCategoryName = (TextView) dialog.findViewById(R.id.tvStampCategoryName);
						tvStampCategoryName.setText("");
						rlOldStamp.setVisibility(View.VISIBLE);
						mCurrentItemCategoryIndex = -1;
						ALog.e("imvDefault.setOnClickListener", "imvDefault.setOnClickListener");
						for (int j = 0; j < imv.size(); j++)
						{
							imv.get(j).setBackgroundColor(Color.parseColor("#555555"));
						}
						v.setBackgroundColor(Color.parseColor("#4C4C4C"));

						TableRow tableRow1 = (TableRow) dialog.findViewById(R.id.tableRow1);
						TableRow tableRow2 = (TableRow) dialog.findViewById(R.id.tableRow2);
						TableRow tableRow3 = (TableRow) dialog.findViewById(R.id.tableRow3);

						// These rows are hidden with GONE and emptied here, while the default
						// category only makes them INVISIBLE.
						tableRow1.setVisibility(View.GONE);
						tableRow2.setVisibility(View.GONE);
						tableRow3.setVisibility(View.GONE);

						tableRow1.removeAllViews();
						tableRow2.removeAllViews();
						tableRow3.removeAllViews();

						Button download = (Button) dialog.findViewById(R.id.btnDownloadOldStamp);
						Button delete = (Button) dialog.findViewById(R.id.btnDeleteOldStamp);

						download.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								dialog.dismiss();
								new GetCategoryTask().execute("%7B8107BF1C-E5B8-2773-4DAA-7AC6033AD49C%7D");
							}
						});

						delete.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								pref.edit().putBoolean("PRE_OLD_STAMP_DEFAULT", false).commit();
								dialog.dismiss();
							}
						});
					}
				});
			}
		}

		// Categories of the downloaded products
		if (mItemCategoryList != null && mItemCategoryList.size() > 0)
		{
			for (int i = 0; i < mItemCategoryList.size(); i++)
			{

				final TableItemCategory category = mItemCategoryList.get(i);
				ALog.e("NAME NAME", "" + i + "  mItemCategoryList NAME: " + category.getName());
				final Bitmap bm;
				// A category with no products is deleted from the database and gets no icon.
				if (TableItemProduct.countItemsOfCategory(SessionData.getReadableDb(), category.getId()) == 0)
				{
					TableItemCategory.deleteCategory(SessionData.getWriteableDb(), category.getId());
				}
				else
				{
					bm = BitmapUtil.resizePreviewByte(TableItemCategory.getBytesOfCategoryById(SessionData.getDb(), category.getId()));
					// A missing icon is fetched in the background only when mFirstItemClick is
					// set.
					if (bm == null && mFirstItemClick)
					{
						// From Honeycomb, execute runs tasks one at a time, so the thread pool
						// lets several pack icons load in parallel.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						{
							new LoadIconOfPack(category.getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									category.getProductIdentifier());
						}
						else
						{
							new LoadIconOfPack(category.getId()).execute(category.getProductIdentifier());
						}
					}

					ImageView imgv = new ImageView(this);

					LinearLayout.LayoutParams llLps2 = new LinearLayout.LayoutParams(width, width);
					imgv.setPadding(10, 10, 10, 10);
					imgv.setLayoutParams(llLps2);
					imgv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imgv.setLayoutParams(llLps);

					imgv.setImageBitmap(bm);
					imv.add(i, imgv);

					final int position = i;
					imv.get(i).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							rlOldStamp.setVisibility(View.GONE);
							// Category views are added at index 0, so the strip shows them in
							// reverse list order, and this converts the list position back to the
							// view's place from the left. With 3 categories, list position 0 gives
							// 3 - 0 - 1 = 2, and the last one, position 2, gives 0.
							int onClickedIndex = mItemCategoryList.size() - position - 1;
							ALog.e("NormalCategory", "onClick at index: " + onClickedIndex);
							if (mCurrentItemCategoryIndex != onClickedIndex)
							{
								ALog.e("NormalCategory", "Load normal category");
								mCurrentItemCategoryIndex = onClickedIndex;
								vsher.setDisplayedChild(0);
								defaultCateView.setBackgroundColor(Color.parseColor("#555555"));
								v.setBackgroundColor(Color.parseColor("#4C4C4C"));
								for (int j = 0; j < imv.size(); j++)
								{
									if (j != position)
									{
										imv.get(j).setBackgroundColor(Color.parseColor("#555555"));
									}
								}

								// Fill name of category at title
								ALog.e("", "v.getId(): " + v.getId());
								TextView tvStampCategoryName = (TextView) dialog.findViewById(R.id.tvStampCategoryName);
								tvStampCategoryName.setText(category.getName());

								loadItemCategoryAsync(new LoadItemProduct(dialog, category.getId(), category.getProductIdentifier()));
								if (mHsvTouchEvent != null)
								{
									mHsvTouchEvent.setAction(MotionEvent.ACTION_DOWN);
									hsvItem.onTouchEvent(mHsvTouchEvent);
									ALog.e("TOUCH", " Touch:" + hsvItem.onTouchEvent(mHsvTouchEvent));
								}
							}
						}
					});
					llCategory.addView(imv.get(i), 0);

					// The last list category ends up leftmost and is the one loaded below, so it
					// gets the selected colour and its name goes in the title.
					if (i == mItemCategoryList.size() - 1)
					{
						imgv.setBackgroundColor(Color.parseColor("#4C4C4C"));
						tvStampCategoryName.setText(category.getName());
					}
				}
			}

			// Load the last category, if there is one
			int index = mItemCategoryList.size() - 1;
			if (index >= 0)
			{
				tvStampCategoryName.setText(mItemCategoryList.get(index).getName());
				loadItemCategoryAsync(new LoadItemProduct(dialog, mItemCategoryList.get(index).getId(), mItemCategoryList.get(index)
						.getProductIdentifier()));
			}
		}
		else
		{
			vsher.setDisplayedChild(0);

		}

		final TextView tvItemClose = (TextView) dialog.findViewById(R.id.tvItemClose);
		final ImageView imgvMoreItemProduct = (ImageView) dialog.findViewById(R.id.imgvMoreItemProduct);
		if (HomeScreenActivity.sIsNewStamp)
		{
			imgvMoreItemProduct.setImageResource(R.drawable.plus_btn_new);
		}

		tvItemClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					dialog.dismiss();
				}
				catch (Exception e)
				{
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
		});
		imgvMoreItemProduct.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// mOutHeapSize is a Boolean and is unboxed here, so it must be set before this tap
				// or a NullPointerException is thrown.
				if (mOutHeapSize)
				{
					DialogUtil.showDialog(
							NewEditPhotoActivity.this,
							getString(R.string.error),
							getString(R.string.out_heap_size),
							new DialogUtil.DialogOnClickListener()
							{
								@Override
								public void onOKButtonOnClick()
								{
								}
							});
				}
				else
				{
					if (HttpUtils.internetAvailable(NewEditPhotoActivity.this))
					{
						Boolean login = false;
						// The store is opened only when at least one Google account is on the
						// device. Otherwise the user is asked to install the store app.
						Account[] accounts = AccountManager.get(NewEditPhotoActivity.this).getAccounts();
						for (Account account : accounts)
						{
							if (account.type.equals("com.google"))
							{
								login = true;
							}
						}
						if (login)
						{
							// The new-stamp flag is cleared and the stamp count saved before the
							// store opens. The result comes back with request code 9990.
							HomeScreenActivity.sIsNewStamp = false;
							SharedPreferences.Editor editor = SessionData.getPrefs().edit();
							editor.putInt("number_stamp", HomeScreenActivity.sNumberStamp).commit();
							SessionData.PRODUCT_TYPE = "stamp";
							Intent i = new Intent(NewEditPhotoActivity.this, FeaturedActivity.class);
							startActivityForResult(i, 9990);
						}
						else
						{
							AlertDialog.Builder helpBuilder = new AlertDialog.Builder(NewEditPhotoActivity.this);
							helpBuilder.setTitle(getString(R.string.error));
							helpBuilder.setMessage(getString(R.string.setup_ggPlay));

							// "Yes" button.
							helpBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
							{

								public void onClick(DialogInterface dialog, int which)
								{
									try
									{
										startActivity(new Intent(Intent.ACTION_VIEW,
												Uri.parse("market://details?id=")));
									}
									catch (ActivityNotFoundException anfe)
									{
										// If no app handles market links, the same request goes to
										// the web store.
										startActivity(new Intent(Intent.ACTION_VIEW, Uri
												.parse("http://play.google.com/store/apps/details?id=")));
									}
								}
							});

							// "No" button.
							helpBuilder.setNegativeButton("No", new DialogInterface.OnClickListener()
							{

								public void onClick(DialogInterface dialog, int which)
								{
								}
							});

							// Remember, create doesn't show the dialog
							AlertDialog helpDialog = helpBuilder.create();
							helpDialog.show();
						}

					}
					else
					{
						DialogUtil
								.showDialog(NewEditPhotoActivity.this, R.string.error, R.string.internet_error_message)
								.show();
					}

				}

				// The picker closes after every branch, including the error ones.
				dialog.dismiss();

			}
		});
		// show can throw if the activity is already finishing, so a failure is logged instead of
		// crashing.
		try
		{
			dialog.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}



	@SuppressWarnings("deprecation")
	private void itemPickDialogNewUI() {
		mFlPager.setVisibility(View.VISIBLE);
		// Removing first keeps re-opening from adding mRlItemPager a second time, since addView
		// throws if the view already has a parent.
		mFlPager.removeAllViews();
		mFlPager.addView(mRlItemPager);

		mItemPager.removeAllViews();
		final RelativeLayout rlOldStamp = (RelativeLayout) mRlItemPager
				.findViewById(R.id.rlOldStamp);
		rlOldStamp.setVisibility(View.GONE);

		final CirclePageIndicator indicator = (CirclePageIndicator) mRlItemPager
				.findViewById(R.id.indicator);
		RelativeLayout mRlRoot = (RelativeLayout) mRlItemPager
				.findViewById(R.id.rlRootOnTop);
		mRlRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Closing the picker releases the bitmaps held for its pages.
				mFlPager.setVisibility(View.GONE);
				mFirstItemClick = false;
				if (mBitmapDialog.size() > 0) {
					Iterator<Bitmap> iter = mBitmapDialog.iterator();
					while (iter.hasNext()) {
						Bitmap bm = iter.next();
						if (bm != null) {
							bm.recycle();
						}
					}
				}
			}
		});

		// The selection index uses three forms: -1 for the old stamp tile, the category list size
		// for the default tile, and list size minus tile position for a normal category.
		mCurrentItemCategoryIndex = 0;
		View llShowArea = mRlItemPager.findViewById(R.id.llShowArea);
		// Ignore touch events on the show area
		llShowArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});
		final ViewSwitcher vsher = (ViewSwitcher) mRlItemPager
				.findViewById(R.id.vscherItem);
		vsher.setDisplayedChild(0);
		final LinearLayout llCategory = (LinearLayout) mRlItemPager
				.findViewById(R.id.llItemCategory);
		// The category strip is rebuilt from scratch each time the picker opens.
		llCategory.removeAllViews();
		final int width = getResources().getDimensionPixelSize(
				R.dimen.item_picker_width);
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		// 8 dp converted to pixels, e.g. density 2.0 gives 16 px of padding.
		int padding = (int) (8 * displaymetrics.density);

		LinearLayout.LayoutParams llLps;
		llLps = new LinearLayout.LayoutParams(width, width);

		// Holds the old stamp tile (if shown) and then the category tiles in list order, so their
		// backgrounds can be reset when the selection changes.
		final ArrayList<ImageView> imv = new ArrayList<ImageView>();

		// Load category default
		final TextView tvStampCategoryName = (TextView) mRlItemPager
				.findViewById(R.id.tvStampCategoryName);
		final ImageView defaultCateView = new ImageView(this);
		defaultCateView.setImageResource(R.drawable.item_category);
		defaultCateView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		defaultCateView.setLayoutParams(llLps);
		defaultCateView.setPadding(padding, padding, padding, padding);
		// With no categories, the default tile starts highlighted under the basic stamps name.
		if ((mItemCategoryList == null) || (mItemCategoryList.size() == 0)) {
			defaultCateView.setBackgroundColor(Color.parseColor("#4C4C4C"));
			tvStampCategoryName.setText(getResources().getString(
					R.string.basic_stamps));
		}
		defaultCateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clicks do nothing while the category list is null.
				if (mItemCategoryList != null) {
					int onClickedIndex = mItemCategoryList.size();
					ALog.e("NormalCategory", "onClick at index: "
							+ onClickedIndex);
					if (mCurrentItemCategoryIndex != onClickedIndex) {
						ALog.e("DefaultCategory", "Load default category");
						mCurrentItemCategoryIndex = onClickedIndex;
						vsher.setDisplayedChild(0);
						v.setBackgroundColor(Color.parseColor("#4C4C4C"));
						if (imv.size() > 0) {
							for (int j = 0; j < imv.size(); j++) {
								imv.get(j).setBackgroundColor(Color.TRANSPARENT);
							}
						}
						TextView tvStampCategoryName = (TextView) mRlItemPager
								.findViewById(R.id.tvStampCategoryName);
						tvStampCategoryName.setText(getResources().getString(
								R.string.basic_stamps));

						loadItemCategoryAsync(new LoadDefaultItemNew(
								mRlItemPager));
					}
				}
			}
		});

		// Load None category default
		Bitmap bm2 = EncodeImageUtil
				.drawableToBitmap(getResources().getDrawable(R.drawable.sns_null));

		ImageView im = new ImageView(this);
		LinearLayout.LayoutParams llLp = new LinearLayout.LayoutParams(width,
				width);
		im.setPadding(padding, padding, padding, padding);
		im.setLayoutParams(llLp);
		im.setScaleType(ImageView.ScaleType.FIT_CENTER);
		im.setImageBitmap(bm2);
		llCategory.addView(im, 0);

		// Load Old stamp default
		final SharedPreferences pref = getSharedPreferences(
				SessionData.PAPE_PREFS, MODE_PRIVATE);
		// The old stamp tile shows until its pack appears among the categories or the user deletes
		// the tile; either way the flag is stored false and the tile never returns.
		if (Boolean.valueOf(pref.getBoolean("PRE_OLD_STAMP_DEFAULT", true))) {
			boolean downloadOldStampDefault = false;
			if (mItemCategoryList != null) {
				for (int i = 0; i < mItemCategoryList.size(); i++) {
					String product = mItemCategoryList.get(i)
							.getProductIdentifier();
					if (product
							.equals("%7B8107BF1C-E5B8-2773-4DAA-7AC6033AD49C%7D")) {
						downloadOldStampDefault = true;
					}
				}
			}
			if (downloadOldStampDefault) {
				// Once the pack is present as a real category, its placeholder tile is no longer
				// offered.
				pref.edit().putBoolean("PRE_OLD_STAMP_DEFAULT", false).commit();
			} else {
				Bitmap bmDefault = EncodeImageUtil
						.drawableToBitmap(getResources().getDrawable(
								R.drawable.stamp_default));

				ImageView imvDefault = new ImageView(this);
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
						width, width);
				imvDefault.setPadding(10, 10, 10, 10);
				imvDefault.setLayoutParams(ll);
				imvDefault.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imvDefault.setImageBitmap(bmDefault);
				llCategory.addView(imvDefault, 0);
				// Added before any category tile, so it sits at position 0 in imv and shifts every
				// category's position by one.
				imv.add(imvDefault);

				imvDefault.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView tvStampCategoryName = (TextView) mRlItemPager
								.findViewById(R.id.tvStampCategoryName);
						tvStampCategoryName.setText("");
						indicator.setVisibility(View.INVISIBLE);
						mItemPager.setVisibility(View.INVISIBLE);
						mItemPager.removeAllViews();
						rlOldStamp.setVisibility(View.VISIBLE);
						// Mark the old stamp category as selected
						mCurrentItemCategoryIndex = -1;
						ALog.e("imvDefault.setOnClickListener",
								"imvDefault.setOnClickListener");

						// Change background for category
						for (int j = 0; j < imv.size(); j++) {
							imv.get(j).setBackgroundColor(Color.TRANSPARENT);
						}
						v.setBackgroundColor(Color.parseColor("#4C4C4C"));
						Button download = (Button) mRlItemPager
								.findViewById(R.id.btnDownloadOldStamp);
						Button delete = (Button) mRlItemPager
								.findViewById(R.id.btnDeleteOldStamp);
						download.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mFlPager.setVisibility(View.GONE);
								mFirstItemClick = false;
								if (mBitmapDialog.size() > 0) {
									Iterator<Bitmap> iter = mBitmapDialog
											.iterator();
									while (iter.hasNext()) {
										Bitmap bm = iter.next();
										if (bm != null) {
											bm.recycle();
										}
									}
								}
								// Fetches the old stamp pack by the same identifier matched in the
								// category list above.
								new GetCategoryTask()
										.execute("%7B8107BF1C-E5B8-2773-4DAA-7AC6033AD49C%7D");
							}
						});
						delete.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								pref.edit()
										.putBoolean("PRE_OLD_STAMP_DEFAULT",
												false).commit();
								mFlPager.setVisibility(View.GONE);
								if (mBitmapDialog.size() > 0) {
									Iterator<Bitmap> iter = mBitmapDialog
											.iterator();
									while (iter.hasNext()) {
										Bitmap bm = iter.next();
										if (bm != null) {
											bm.recycle();
										}
									}
								}
								mFirstItemClick = false;
							}
						});
					}
				});
			}
		}
		if ((mItemCategoryList != null) && (mItemCategoryList.size() > 0)) {

			for (int i = 0; i < mItemCategoryList.size(); i++) {

				final TableItemCategory category = mItemCategoryList.get(i);
				ALog.e("NAME NAME", i + "  mItemCategoryList NAME: " + category.getName());
				// Categories with no products are deleted from the database and get no tile. The
				// loop index still follows the full list.
				if (TableItemProduct.countItemsOfCategory(SessionData.getReadableDb(), category.getId()) == 0){
					TableItemCategory.deleteCategory(SessionData.getWriteableDb(), category.getId());
				} else {
					Bitmap bm = BitmapUtil.resizePreviewByte(
							TableItemCategory.getBytesOfCategoryById(SessionData
									.getDb(), category.getId()));
					// Icons are fetched only when no stored bytes decode to a bitmap and
					// mFirstItemClick is set.
					if (bm == null && mFirstItemClick) {
						// On Honeycomb and later, plain execute() runs tasks one after another, so
						// the thread pool lets several icon downloads run in parallel.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new LoadIconOfPack(category.getId())
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											category.getProductIdentifier());
						} else {
							new LoadIconOfPack(category.getId())
									.execute(category.getProductIdentifier());
						}
					}

					ImageView imgv = new ImageView(this);
					LinearLayout.LayoutParams llLps2 = new LinearLayout.LayoutParams(
							width, width);
					imgv.setPadding(padding, padding, padding, padding);
					imgv.setLayoutParams(llLps2);
					imgv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imgv.setLayoutParams(llLps);
					imgv.setImageBitmap(bm);
					imv.add(imgv);
					// Position in imv, not in the category list. Example with 3 categories and no
					// old stamp tile: the last category has position 2, so its click index is 3 -
					// 2 = 1.
					final int position = imv.indexOf(imgv);
					imgv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							indicator.setVisibility(View.VISIBLE);
							mItemPager.setVisibility(View.VISIBLE);
							rlOldStamp.setVisibility(View.GONE);
							int onClickedIndex = mItemCategoryList.size()
									- position;
							
							ALog.e("NormalCategory", "onClick at index: "
									+ onClickedIndex);
							// Clicking the already selected category does not reload its products.
							if (mCurrentItemCategoryIndex != onClickedIndex) {
								
								ALog.e("NormalCategory", "Load normal category");
								mCurrentItemCategoryIndex = onClickedIndex;
								vsher.setDisplayedChild(0);
								// Change background for category
								defaultCateView.setBackgroundColor(Color.TRANSPARENT);
								v.setBackgroundColor(Color.parseColor("#4C4C4C"));
								for (int j = 0; j < imv.size(); j++) {
									if (j != position) {
										imv.get(j).setBackgroundColor(Color.TRANSPARENT);
									}
								}
								ALog.e("",
										"v.getId(): " + v.getId());
								TextView tvStampCategoryName = (TextView) mRlItemPager
										.findViewById(R.id.tvStampCategoryName);
								tvStampCategoryName.setText(category.getName());
								
								loadItemCategoryAsync(new LoadItemProductNew(
										mRlItemPager, category.getId(), category
												.getProductIdentifier()));

								if (mHsvTouchEvent != null) {
									mHsvTouchEvent
											.setAction(MotionEvent.ACTION_DOWN);
								}
							}
						}
					});
					// Each tile is inserted at the front, so the last category in the list ends up
					// leftmost.
					llCategory.addView(imgv, 0);

					// The last category, now leftmost, starts highlighted, which matches the
					// scroll to the left edge and the product load below.
					if (i == (mItemCategoryList.size() - 1)) {
						imgv.setBackgroundColor(Color.parseColor("#4C4C4C"));
						tvStampCategoryName.setText(category.getName());
					}
				}
			}

			HorizontalScrollView hsvItem = (HorizontalScrollView) mRlItemPager
					.findViewById(R.id.hsv_item);

			hsvItem.scrollTo(0, 0);

			int index = mItemCategoryList.size() - 1;
			
			if (index >= 0) {
				((TextView) mRlItemPager.findViewById(R.id.tvStampCategoryName))
						.setText(mItemCategoryList.get(index).getName());
				// Shows the products of the last category, the one highlighted by default.
				loadItemCategoryAsync(new LoadItemProductNew(
						mRlItemPager, mItemCategoryList.get(index).getId(), mItemCategoryList
						.get(index).getProductIdentifier()));
			}

		} else {
			vsher.setDisplayedChild(0);
		}
		final TextView tvItemClose = (TextView) mRlItemPager
				.findViewById(R.id.tvItemClose);
		final ImageView imgvMoreItemProduct = (ImageView) mRlItemPager
				.findViewById(R.id.imgvMoreItemProduct);
		final ImageView ivMoreNew = (ImageView) mRlItemPager
				.findViewById(R.id.iv_more_item_new);
		ALog.i("itempickNewStamp", "isNewStamp:" + HomeScreenActivity.sIsNewStamp);
		if(HomeScreenActivity.sIsNewStamp){
			ivMoreNew.setVisibility(View.VISIBLE);
		}else{
			ivMoreNew.setVisibility(View.INVISIBLE);

		}
		tvItemClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Errors while closing are logged so the click does not crash the activity.
				try {
					mFlPager.setVisibility(View.GONE);
					mFirstItemClick = false;
					if (mBitmapDialog.size() > 0) {
						Iterator<Bitmap> iter = mBitmapDialog.iterator();
						while (iter.hasNext()) {
							Bitmap bm = iter.next();
							if (bm != null) {
								bm.recycle();
							}
						}
					}

				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
		});
		imgvMoreItemProduct.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The store is not opened while memory has been flagged as low.
				if (mOutHeapSize) {
					// Show out-of-heap-size dialog
					DialogUtil.showDialog(NewEditPhotoActivity.this,
							getString(R.string.error),
							getString(R.string.out_heap_size),
							new DialogUtil.DialogOnClickListener() {
								@Override
								public void onOKButtonOnClick() {

								}
							});

				} else if (HttpUtils.internetAvailable(NewEditPhotoActivity.this)) {
					// check login google play
					Boolean login = false;
					// Having any account of type "com.google" counts as being logged in to Google
					// Play.
					Account[] accounts = AccountManager.get(
							NewEditPhotoActivity.this).getAccounts();
					for (Account account : accounts) {
						if (account.type.equals("com.google")) {
							login = true;
						}
					}

					if (login) {
						// Opening the store clears the new stamp marker.
						HomeScreenActivity.sIsNewStamp = false;
						SessionData.PRODUCT_TYPE = "stamp";
						// Ice Cream Sandwich and later use the web store. Older versions use
						// FeaturedActivity, which comes back with request code 9990 and gets the
						// current stamp count saved first.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							
							Intent i = new Intent(NewEditPhotoActivity.this,
									WebStoreActivity.class);
							startActivityForResult(i, 1010);
						} else {
							SharedPreferences.Editor editor = SessionData
									.getPrefs().edit();
							editor.putInt("number_stamp",HomeScreenActivity.sNumberStamp).commit();
							Intent i = new Intent(NewEditPhotoActivity.this,
									FeaturedActivity.class);
							startActivityForResult(i, 9990);
						}
					} else {
						// User not logged in
						AlertDialog.Builder helpBuilder = new AlertDialog.Builder(
								NewEditPhotoActivity.this);
						helpBuilder.setTitle(getString(R.string.error));
						helpBuilder.setMessage(getString(R.string.setup_ggPlay));
						helpBuilder.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										try {
											// Tries the Play Store app first. If nothing handles
											// that URI, opens the web page instead.
											startActivity(new Intent(
													android.content.Intent.ACTION_VIEW,
													Uri.parse(String
															.format(getResources()
																	.getString(
																			R.string.app_google_play_app,
																			"")))));
										} catch (ActivityNotFoundException anfe) {
											startActivity(new Intent(
													android.content.Intent.ACTION_VIEW,
													Uri.parse(String
															.format(getResources()
																	.getString(
																			R.string.app_google_play_html,
																			"")))));

										}
									}
								});
						helpBuilder.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// User cancelled the dialog
									}
								});

						// Create the AlertDialog
						AlertDialog helpDialog = helpBuilder.create();
						helpDialog.show();
					}
				} else {
					DialogUtil.showDialog(NewEditPhotoActivity.this,
							R.string.error, R.string.internet_error_message)
							.show();
				}
				// The picker closes and its bitmaps are recycled on every path, including after
				// the error dialogs.
				mFlPager.setVisibility(View.GONE);
				mFirstItemClick = false;
				// Null entries are skipped. The list itself is not cleared here.
				if (mBitmapDialog.size() > 0) {
					Iterator<Bitmap> iter = mBitmapDialog.iterator();
					while (iter.hasNext()) {
						Bitmap bm = iter.next();
						if (bm != null) {
							bm.recycle();
						}
					}
				}
			}
		});
	}



	private void backgroundPickDialogNewUI() {
		
		mFlPager.setVisibility(View.VISIBLE);
		mFlPager.removeAllViews();
		mFlPager.addView(mRlBackgroundPager);
		mBackgroundPager.removeAllViews();
		
		ImageView ivNewBackground=(ImageView)findViewById(R.id.iv_new_background);
		// The badge follows HomeScreenActivity.sIsNewBackground, which is cleared when the store
		// is opened.
		if(HomeScreenActivity.sIsNewBackground) {
			ivNewBackground.setVisibility(View.VISIBLE);
		}
		else {
			ivNewBackground.setVisibility(View.INVISIBLE);
		}
		final CirclePageIndicator indicator=(CirclePageIndicator)mRlBackgroundPager.findViewById(R.id.indicator);
		// Set root click event
		RelativeLayout mRlRoot = (RelativeLayout)mRlBackgroundPager.findViewById(R.id.rlRootOnTop);
		mRlRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mFlPager.setVisibility(View.GONE);
			}
		});
		// not close when click on pager
		View llShowArea=mRlBackgroundPager.findViewById(R.id.llShowArea);
		// Consumes clicks so they do not reach rlRootOnTop, whose listener closes the panel.
		llShowArea.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			}
		});
		// close when click on close button
		TextView tvBackgroundClose=(TextView)mRlBackgroundPager.findViewById(R.id.tvBackgroundClose);
		tvBackgroundClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					mFlPager.setVisibility(View.GONE);
				} catch(Exception e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
		});
		
		// The click handler never produces 0, so this reset forces a reload on the first thumbnail
		// click.
		mCurrentItemCategoryIndex=0;
		
		final ViewSwitcher vsher=(ViewSwitcher)mRlBackgroundPager.findViewById(R.id.vscherBackground);
		vsher.setDisplayedChild(0);
		
		// Load
		final LinearLayout llCategory = (LinearLayout) mRlBackgroundPager.findViewById(R.id.llBackgroundCategory);
		llCategory.removeAllViews();
		int width = getResources().getDimensionPixelSize(R.dimen.item_picker_width); 
		
		// 8 dp in pixels, e.g. 16 px at density 2.0.
		int pad=(int)(8 * getResources().getDisplayMetrics().density);
		
		
		LinearLayout.LayoutParams llLps = new LinearLayout.LayoutParams(width, width);
		final ArrayList<ImageView> imv = new ArrayList<ImageView>();
		
		final TextView tvBackgroundName=(TextView)mRlBackgroundPager.findViewById(R.id.tvBackgroundName);
		// Load from downloaded background
		if (mBackgroundCategoryList == null || mBackgroundCategoryList.size()<=0) {
		} else {
			for (int i = 0; i < mBackgroundCategoryList.size(); i++) {
                final TableItemCategory category = mBackgroundCategoryList.get(i);
				// check if item category no longer used, removed from db
				if (TableItemProduct.countItemsOfCategory(SessionData.getReadableDb(), category.getId()) == 0) {
					TableItemCategory.deleteCategory(SessionData.getWriteableDb(), category.getId());
				} else {
					Bitmap bm = BitmapUtil.resizePreviewByte(TableItemCategory.getBytesOfCategoryById(SessionData.getDb(), category.getId()));
					
					// crop the preview to a square
					if(bm!=null) {
						// Crops a square from the top-left corner with side min(width, height): a
						// 120x200 preview becomes 120x120.
						if(bm.getWidth()<bm.getHeight()) {
							bm=Bitmap.createBitmap(bm, 0, 0,bm.getWidth(), bm.getWidth());
						}
						else {
							bm=Bitmap.createBitmap(bm, 0, 0,bm.getHeight(), bm.getHeight());
						}
					}
					// With no stored preview the thumbnail stays empty. The icon is fetched only
					// when mFirstItemClick is set.
					if(bm==null) {
						if(mFirstItemClick) {
							// From API 11 a plain execute() runs tasks one at a time, so the
							// thread pool lets icon loads run in parallel.
							if (android.os.Build.VERSION.SDK_INT >= 11) {
								new LoadIconOfPack(category.getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, category.getProductIdentifier());
							}
							else {
								new LoadIconOfPack(category.getId()).execute(category.getProductIdentifier());
							}
						}
					}
					
					// Usable
					ImageView imgv = new ImageView(this);
					LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(width, width);
					imgv.setPadding(pad, pad, pad, pad);
					imgv.setLayoutParams(imgLayoutParams);
					imgv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					// The shared llLps replaces the params set two lines up. Both are width by
					// width.
					imgv.setLayoutParams(llLps);
					imgv.setImageBitmap(bm);
					imv.add(imgv);
					// add index
					final int position = imv.indexOf(imgv);
					
					View.OnClickListener listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							indicator.setVisibility(View.VISIBLE);
							mBackgroundPager.setVisibility(View.VISIBLE);
							//Reset
							ScreenSlidePageFragment.sLastIvChecked=null;
							
							
							
							// Turns the list position back into a number that is never 0: with 3
							// thumbnails, positions 0, 1, 2 give 3, 2, 1. Because the index is
							// reset to 0 each time the panel opens, the first click always loads,
							// even on the preselected last category.
							int onClickedIndex = mBackgroundCategoryList.size() - position; 
							
							ALog.e("NormalCategory", "onClick at index: "+onClickedIndex);
							if (mCurrentItemCategoryIndex!=onClickedIndex) {
								ALog.e("NormalCategory", "Load normal category");
								mCurrentItemCategoryIndex = onClickedIndex;
								vsher.setDisplayedChild(0);
								
								v.setBackgroundColor(Color.parseColor("#4C4C4C"));
								for (int i = 0; i < imv.size(); i++) {
									if (i != position) {
										imv.get(i).setBackgroundColor(0);
									}
								}
								
								ALog.e("", "v.getId(): "+v.getId());
								tvBackgroundName.setText(category.getName());
								loadBackgroundCategoryAsync(new LoadBackgroundProductNew(mRlBackgroundPager, category.getId(), category.getProductIdentifier()));
							}
						}
					};
					imgv.setOnClickListener(listener);
					
					// Inserting at 0 reverses the order, so the last category in the list appears
					// leftmost.
					llCategory.addView(imgv, 0);
					
					// Only the last list entry is preselected. If that category was removed above,
					// no thumbnail is highlighted.
					if (i == mBackgroundCategoryList.size() - 1) {
						imgv.setBackgroundColor(Color.parseColor("#4C4C4C"));
						tvBackgroundName.setText(category.getName());
					}
					
				}
				HorizontalScrollView hsvBackground=(HorizontalScrollView)mRlBackgroundPager.findViewById(R.id.hsv_background);
				hsvBackground.scrollTo(0, 0);
			}
			
			// Loads the last list entry up front, matching the leftmost thumbnail.
			int index = mBackgroundCategoryList.size() - 1;
			loadBackgroundCategoryAsync(new LoadBackgroundProductNew(mRlBackgroundPager, mBackgroundCategoryList.get(index).getId(), 
						mBackgroundCategoryList.get(index).getProductIdentifier()));
		}
	}

	public void onBtnMoreBackgroundClick(View v) {
		if (HttpUtils.internetAvailable(this)) {
			Boolean login = false;
			AccountManager manager = AccountManager.get(this);
			Account[] accounts = manager.getAccounts();
			for (Account account : accounts) {
				// Any account of type "com.google" counts as logged in. Without one, a dialog
				// offers to open Google Play instead of the store.
				if (account.type.equals("com.google")) {
					login = true;
				}
			}	
			if(login) {
				HomeScreenActivity.sIsNewBackground=false;
				SessionData.PRODUCT_TYPE = "background";
				// The two store screens use different request codes, 1010 and 1001. On the older
				// path, sNumberBackground is saved to prefs before leaving.
				if (android.os.Build.VERSION.SDK_INT >= 14){
					Intent i=new Intent(this, WebStoreActivity.class);
					startActivityForResult(i, 1010);
				}
				else {
					         
					SharedPreferences.Editor editor=SessionData.getPrefs().edit();
					editor.putInt("number_background", HomeScreenActivity.sNumberBackground).commit();
					Intent i = new Intent(this, FeaturedActivity.class);
					startActivityForResult(i, 1001);
				}
			}
			else {
				//dialog suggest open google play
				AlertDialog.Builder helpBuilder = new AlertDialog.Builder(
						this);
				helpBuilder.setTitle(getString(R.string.error));
				helpBuilder
						.setMessage(getString(R.string.setup_ggPlay));
				helpBuilder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse(String
													.format(getResources()
															.getString(
																	R.string.app_google_play_app,
																	""))))
													);
								} catch (ActivityNotFoundException ex) {
									// Falls back to the web link when no app handles the first
									// URI.
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse(String
													.format(getResources()
															.getString(
																	R.string.app_google_play_html,
																	""))))
													);
								}
							}
						});
				helpBuilder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				// Remember, create doesn't show the dialog

				AlertDialog helpDialog = helpBuilder.create();

				helpDialog.show();
			}
		} else {
			DialogUtil.showDialog(this, R.string.error, R.string.internet_error_message).show();
		}
		// The picker panel is closed on every branch, including errors.
		mFlPager.setVisibility(View.GONE);
	}

	public void onBtnBackgroundGalleryClick(View v) {
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Request code 1000 marks a gallery pick.
		startActivityForResult(i, 1000);
	}

	private synchronized void loadItemCategoryAsync(AsyncTask<Void, Void, Void> async) {
		// At most one item category load is active: the previous task is cancelled before the new
		// one replaces it.
		if (mLoadItemCategoryAsync != null && !mLoadItemCategoryAsync.isCancelled()) {
			mLoadItemCategoryAsync.cancel(true);
		}
		mLoadItemCategoryAsync = async;
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			mLoadItemCategoryAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mLoadItemCategoryAsync.execute();
		}
	}

	private void loadBackgroundCategoryAsync(AsyncTask<Void, Void, Void> async) {
		// Same single-task rule as the item loader, but this one uses the serial execute(), so on
		// API 11+ it queues behind other tasks started that way.
		if (mLoadBackgroundCategoryAsync != null && !mLoadBackgroundCategoryAsync.isCancelled()) {
			mLoadBackgroundCategoryAsync.cancel(true);
		}	
		mLoadBackgroundCategoryAsync = async;
		mLoadBackgroundCategoryAsync.execute();
	}

	private void loadFontCategory() {
		// Sets the shared product type as a side effect.
		SessionData.PRODUCT_TYPE = "font";
		mFontCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb(), "font");
		ArrayList<AddTextDialogFragment.FontItem> fontsProduct = new ArrayList<AddTextDialogFragment.FontItem>();
		if(mFontCategoryList!=null && mFontCategoryList.size()>0) {
			// Categories are visited from last to first, and each category yields at most one
			// FontItem.
			for (int i=mFontCategoryList.size() - 1; i>=0; i--) {
				AddTextDialogFragment.FontItem fontItem = null; 
                TableItemCategory category = mFontCategoryList.get(i);
                int cateId = category.getId();
				ArrayList<TableItemProduct> itemProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(), cateId);
				List<String> dirList = new ArrayList<String>();
				for (int j=0; j<itemProductList.size(); j++) {
					//Get dir path
					String dirFont = itemProductList.get(j).getName();
					dirList.add(dirFont);

                    ALog.e("", j + " - dirFont: " + dirFont);
				}
				// Sorting puts identical paths next to each other so the dirBefore check drops
				// duplicates.
				Collections.sort(dirList);
				
				// Get style and font
				String dirBefore = null;

				for (String dirFont : dirList) {
					// skip duplicate entries
					if (!dirFont.equals(dirBefore)) {
						File rootDir = Environment.getExternalStorageDirectory();
	                    File fontDir = new File(rootDir.toString()+"/"+"obnorix"+"/"+"papefont");
	                    String keySplit = fontDir.toString() +"/";
	                    ALog.e("keySplit", "keySplit: "+keySplit);
						// Keeps the part after "<external storage>/obnorix/papefont/", or the
						// whole name if that prefix is absent.
						String[] fontNameFull = dirFont.split(keySplit);
						String fontNameSimple;
						if (fontNameFull.length > 1) {
							fontNameSimple = fontNameFull[1];
						}
						else {
							fontNameSimple = fontNameFull[0];
						}
						// "Roboto_Bold.ttf" gives name "Roboto" and style "Bold", and "Roboto.ttf"
						// gives style "-". Only the first two parts are used, so "A_B_C.ttf" gives
						// style "B".
						String[] fontComponent = fontNameSimple.split("_");
						String fontName;
						String fontStyle;
						if (fontComponent.length >= 2) { // Has style
							fontName = fontComponent[0];
							fontStyle = fontComponent[1].split(".ttf|.TTF|.otf|.OTF")[0];
						}
						else {
							fontName = fontComponent[0].split(".ttf|.TTF|.otf|.OTF")[0];
							fontStyle = "-";
						}

                        ALog.e("", " ******* Font dir: " + dirFont + " - Font name : " + fontName + "- Font style: " + fontStyle);
						// The first file of a category builds the FontItem and later files only
						// add styles to it. A category with no products adds nothing.
						if (fontItem == null) {
							fontItem = getFontFromSdcard(fontName, fontStyle, dirFont);
						}
						else {
							fontItem.addStyle(getStyleFromSdcard(fontStyle, dirFont));
						}
						dirBefore = dirFont;
					}
				}
				// Add item at category to list;
				if (fontItem!=null) {
					fontItem.setProductIdentifier(category.getProductIdentifier());
					fontsProduct.add(fontItem);
				}
			}
		}

		try {
		   AssetManager assetManager = getAssets();
		   InputStream input;
		   input = assetManager.open("fonts/fonts.xml");
		   int size = input.available();
		   byte[] buffer = new byte[size];
		   input.read(buffer);
		   input.close();
		   String text = new String(buffer);
		   NewXmlReader xmlReader = new NewXmlReader(); 
		   Bundle bundle = xmlReader.getBundleFromXML(text);
		   Parcelable fontListParcelable = bundle.getBundle("font-list").getParcelable("font");
		   
			// The XML reader gives a single Bundle when there is one font entry and a list when
			// there are several.
			if (!(fontListParcelable instanceof Bundle)) {
				ParcelableBundleArrayList list = (ParcelableBundleArrayList) fontListParcelable;
				for (int i = 0; i < list.size(); i++) {
					fontsProduct.add(parseFontBundle(list.get(i)));
				}
			}
			else {
				Bundle fontBundle = (Bundle) fontListParcelable;
				fontsProduct.add(parseFontBundle(fontBundle));
			}
	   }
	   catch(IOException e)
	   {
           ALog.e("TAG", "ERROR = " + e.getMessage());
	   }
				
		
		// update data
		mFonts = fontsProduct;
	}

	public void itemProductOnClick(TableItemProduct product) {
		TableItemCategory cate=TableItemCategory.getCategoryById(SessionData.getDb(), product.getCategoryId());
		String cateProductIdentifier=cate.getProductIdentifier();
		Drawable d = null;
		try {
            d = DecodeImageUtil.decodeBlobToDrawble(TableItemProduct.getBytesOfItemById(SessionData.getDb(), product.getId()), getResources());
        } catch(Exception e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		
		if (d != null) {
			// Add on listProduct
			if (!mListProductUsed.contains(cateProductIdentifier)) {
				mListProductUsed.add(cateProductIdentifier);
				mListProducrUsedCount.add(1);
			} else {
				int index = mListProductUsed.indexOf(cateProductIdentifier);
				int count = mListProducrUsedCount.get(index);
				mListProducrUsedCount.set(index, count + 1);
			}
			
			// backgroundProductOnClick parses the id back from text after this prefix.
			String name="__ITEMDOWNLOADEDPREFIX"+product.getId();
			ALog.i("item name",name);
			photoView.addImage(d, ImageEntity.ImageEntityType.ITEM, name);
			
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					saveImageItemDraft();
				}
			};
			// The draft is saved off the UI thread.
			Thread t = new Thread(runner);
			t.start();
		}
	}

	public void backgroundProductOnClick(int positision,TableItemProduct product) {
        // save state when change background
        photoView.pushChangeBackgroundToStack(mBackgroundDrawable);
		isNewBackground=true;
		String name=mBackgroundFileName[positision];
		// A null name clears the background to white and resets every background field.
		if(name==null) {
			isNewBackground=false;
			mBackgroundPath=null;
			mBackgroundCategoryID=-1;
			mBackgroundDrawable=null;
			mBackgroundProductIdentifier=null;
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					updateBackgroundDraft();
				}
			};
			Thread t = new Thread(runner);
			t.start();
			photoView.setBackgroundColor(Color.WHITE);
		}
		else {
			float screenW=photoView.getWidth();
			float screenH=photoView.getHeight();
			if(name.contains("__ITEMDOWNLOADEDPREFIX")) {
				mBackgroundPath=name;
				TableItemProduct itemById=TableItemProduct.getItemById(SessionData.getReadableDb(), 
						Integer.parseInt(mBackgroundPath.replace("__ITEMDOWNLOADEDPREFIX","")));
				// Cropped to the view size unless all backgrounds are shown, in which case the
				// image is decoded uncropped.
				if(!mIsShowAllBackground) {
					mBackgroundDrawable=DecodeImageUtil.decodeAndCropBackground(itemById.getItemBytes(), (int)screenW, (int)screenH, getResources());
				}
				else {
					mBackgroundDrawable=DecodeImageUtil.decodeBlobToDrawable(itemById.getItemBytes(), (int)screenW,(int) screenH, getResources());
				}
				mBackgroundCategoryID=itemById.getCategoryId();
				mBackgroundName=itemById.getName();
				try {
                    TableItemCategory cate = TableItemCategory.getCategoryById(SessionData.getReadableDb(), itemById.getCategoryId());
                    String productIdentifier = cate.getProductIdentifier();

                    ALog.e("PRODUCT IDENTIFIER", productIdentifier + "___");
                    mBackgroundProductIdentifier = productIdentifier;
                    Runnable runner = new Runnable() {
                        @Override
                        public void run() {
                            updateBackgroundDraft();
                        }
                    };
                    Thread t = new Thread(runner);
                    t.start();
                } catch(IllegalArgumentException e) {
                    ALog.i("Failure delivering result ResultInfo", "Failure delivering result ResultInfo");
				}
			}
			else {
				mBackgroundPath="background/"+name;
				AssetManager manager = getAssets();
		        InputStream is;
				try {
					is = manager.open(mBackgroundPath);
					mBackgroundDrawable=DecodeImageUtil.decodeStreamToDrawable(is, (int)screenW, (int)screenH, getResources());
					// A category id of -1 marks a background that does not come from a downloaded
					// category.
					mBackgroundCategoryID=-1;
					mBackgroundName="";
					Runnable runner = new Runnable() {
						@Override
						public void run() {
							updateBackgroundDraft();
						}
					};
					Thread t = new Thread(runner);
					t.start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(mBackgroundDrawable!=null) {
				// setBackground exists from API 16. Older versions need setBackgroundDrawable.
				if(android.os.Build.VERSION.SDK_INT >= 16) {
					photoView.setBackground(mBackgroundDrawable);
				}
				else {
					photoView.setBackgroundDrawable(mBackgroundDrawable);
				}
			}
			else {
				photoView.setBackgroundColor(Color.WHITE);
			}
		}
	}

	public void showBackgroundFromGallery(final String path) {
		mBackgroundPath=path;
		mBackgroundCategoryID=-1;
		mBackgroundName="";
		// The flag is cleared first so a pending draft loads only once. The draft load replaces
		// adding the background directly.
		if(mHasNotLoadedDraft) {
			mHasNotLoadedDraft=false;
			if(mDraftUsedId<0) {
				(new LoadDraftFromDatabase(true)).execute(mDraftUsedId);
				ALog.e("onActivityResult", "mRunDraft true "+mDraftUsedId);
			}
			else {
				// If no draft row exists, nothing is put on screen for this pick.
				TableDraftFile tdf=TableDraftFile.getDraftFile(SessionData.getWriteableDb());
				if(tdf!=null) {
					(new LoadDraftFromDatabase(true)).execute(tdf.getId());
					ALog.e("onActivityResult", "mRunDraft true");
				}
			}
		}
		else {
			addBackgroundToScreen();
		}
	}



	/**
	 * Show a dialog to choose what to do with the current photo
	 */
	private void showCancelDialog()
	{

		if (!SessionData.IS_EDIT_PHOTO)
		{
			if (!useDraft)
			{
				ALog.i("Current Draft", "ID: " + currentDraft);
				ArrayList<MultiTouchEntity> mImages = photoView.getmImages();
				// Nothing worth keeping: no new background, no images, and either no draft row or
				// no background drawable. The draft is discarded and the activity closes without
				// asking.
				if (!isNewBackground && (currentDraft == null || mBackgroundDrawable == null)
						&& (mImages == null || mImages.size() == 0))
				{
					if (currentDraft != null)
					{
						cancelSaveDraftAsync();
						TableDraftFile draft = TableDraftFile.getDraftFile(db);
						if (draft != null)
						{
							int fileID;
							int draftFileId = draft.getId();
							fileID = TableFile.getFileIdByDraftId(db, draftFileId);
							// A negative id means no file row is linked to the draft, so only the
							// draft itself is removed.
							if (fileID >= 0)
							{
								int res = TableFile.deleteFile(db, fileID);
								// If no file row was deleted, this returns early: the draft stays
								// and the activity stays open.
								if (res == 0)
								{
									return;
								}
							}
						}

						deleteDraft();
					}

					finish();
					return;
				}
			}

			// Show a dialog to make sure we cancel this photo
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.draft_album_name);

			// In draft mode, choices come from arrDraftDialog. When useDraft is set, they come
			// from arrEditPhotoDialog.
			int resArrayDialog = R.array.arrDraftDialog;
			if (useDraft) resArrayDialog = R.array.arrEditPhotoDialog;

			builder.setItems(resArrayDialog, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The 'which' argument contains the index position
					// of the selected item
					ALog.i("PHOTO DIALOG", "ID: " + which);
					doCancelDialogAction(which);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			// Show a dialog to make sure we cancel this photo
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.draft_album_name);

			builder.setItems(R.array.arrEditPhotoDialog, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The 'which' argument contains the index position
					// of the selected item
					ALog.i("PHOTO DIALOG", "ID: " + which);
					doCancelDialogAction(which);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Perfom the selected action from the cancel dialog
	 * 
	 * @param which contains the index position of the selected item
	 */
	private void doCancelDialogAction(int which)
	{
		// Stops any delayed album write first, so it cannot run after the chosen save or delete.
		cancelSaveDraftAsync();

		ALog.e("CANCEL ACTION", which + "");
		if (!SessionData.IS_EDIT_PHOTO)
		{
			// Index 0 saves and index 1 deletes. Any other index only cancels the delayed write.
			switch (which)
			{
			case 0:
				// save the layout to Draft Album
				(new SaveDraftToDatabase()).execute();
				break;

			case 1:
				new DeleteFromDatabase().execute();
				break;
			}
		}
		else
		{
			// When editing a photo, the working draft is removed before either choice runs.
			deleteDraft();

			switch (which)
			{
			case 0:
				(new SaveFileToDatabase()).execute();
				break;

			case 1:
				new DeleteFromDatabase().execute();
				break;
			}
		}

	}

	/**
	 * Update the background of the photo to draftFile
	 */
	private synchronized void updateBackgroundDraft()
	{
		// Checked again after each encode below, so a finish that happens while the background is
		// being encoded skips the database write.
		if(mIsActivityFinish) return;
		
		ALog.e("updateBackgroundDraft", "updateBackgroundDraft");
		
		db = SessionData.getWriteableDb();
		if (currentDraft != null)
		{
			currentDraft.setBackgroundBytes(EncodeImageUtil.encodeDrawable(mBackgroundDrawable));
			currentDraft.setBackgroundCategoryId(mBackgroundCategoryID);
			currentDraft.setBackgroundFileName(mBackgroundName);
			
			if (mIsActivityFinish) return;
			
			try
			{
				TableDraftFile.updateDraftFile(db, currentDraft);
			}
			catch (SQLiteFullException e)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showDialogDiskIsFull();
					}
				});
			}
		}
		else
		{
			// First change on a new photo: the draft row is created here, holding the background,
			// and later items attach to its id.
			currentDraft = new TableDraftFile();
			currentDraft.setId(TableDraftFile.getNextDraftFileId(db));
			Calendar calendar = Calendar.getInstance(); // creates calendar
			currentDraft.setCreatedTime(calendar.getTime().toString());
			currentDraft.setLastUpdateTime(calendar.getTime().toString());
			currentDraft.setBackgroundBytes(EncodeImageUtil.encodeDrawable(mBackgroundDrawable));
			currentDraft.setBackgroundCategoryId(mBackgroundCategoryID);
			currentDraft.setBackgroundFileName(mBackgroundName);
			
			if (mIsActivityFinish) return;
			
			TableDraftFile.insertFile(db, currentDraft);
		}

		// The undo button follows photoView.redoable(). This is posted to the UI thread so it can
		// be called from any thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (photoView.redoable())
				{
					undoEnable();
				}
				else
				{
					undoDisable();
				}
			}

		});

		// Insert the draft File to the table Album
		TableAlbum draftAlbum = TableAlbum.getDraftAlbum(db);
		// Cancelling and recreating the task restarts the 2-second delay.
		cancelSaveDraftAsync();

		mSaveDraftAlbumAsync = new SaveDraftToAlbum();
		mSaveDraftAlbumAsync.execute(draftAlbum);

		ALog.e("save draft to album", "updateBackgroundDraft");
	}

	/**
	 * Saves only the last entity in the view, which must be the one just added, and it must be an
	 * ImageItem. The draft row is created first if needed, because the item rows reference its id.
	 */
	public void saveImageItemDraft()
	{
		if (mIsActivityFinish) return;

		ArrayList<MultiTouchEntity> mImages = photoView.getmImages();

		if (mImages == null || mImages.isEmpty()) return;

		db = SessionData.getWriteableDb();

		// Create the draft File for working
		if (currentDraft == null)
		{
			currentDraft = new TableDraftFile();
			currentDraft.setId(TableDraftFile.getNextDraftFileId(db));
			Calendar calendar = Calendar.getInstance(); // creates calendar
			currentDraft.setCreatedTime(calendar.getTime().toString());
			currentDraft.setLastUpdateTime(calendar.getTime().toString());
			TableDraftFile.insertFile(db, currentDraft);
		}

		ALog.d("saveImageItemDraft", "id = " + currentDraft.getId());

		// get the last one (newly inserted)
		ImageItem entity = (ImageItem) mImages.get(mImages.size() - 1);

		// update ZOrder
		entity.setZOrder(++mMaxZOrder);

		// insert to database
		insertImageItem(entity);

		// We will not save Draft if is loading the photo
		// It reduces the loading time of progress bar
		if (mIsLoadingPhoto) return;

		// Insert the draft File to the table Album
		TableAlbum draftAlbum = TableAlbum.getDraftAlbum(db);

		cancelSaveDraftAsync();

		// An existing task object is replaced and run once it has been started.
		if (mSaveDraftAlbumAsync != null)
		{
			if (mSaveDraftAlbumAsync.getStatus() != AsyncTask.Status.PENDING)
			{
				mSaveDraftAlbumAsync = new SaveDraftToAlbum();
				if (mSaveDraftAlbumAsync.getStatus() == AsyncTask.Status.PENDING)
				{
					mSaveDraftAlbumAsync = new SaveDraftToAlbum();
					mSaveDraftAlbumAsync.execute(draftAlbum);
				}
			}
		}
		else
		{
			mSaveDraftAlbumAsync = new SaveDraftToAlbum();
			// If execute throws IllegalStateException, the album write is simply skipped.
			try
			{
				mSaveDraftAlbumAsync.execute(draftAlbum);
			}
			catch (IllegalStateException e)
			{

			}
		}

		ALog.e("save draft to album", "saveImageItemDraft");
	}

	/**
	 * Insert a {@link ImageItem} using given id to the draft
	 */
	public long insertImageItemWithId(ImageItem entity)
	{

		db = SessionData.getWriteableDb();

		long result = -1;

		if (entity.getmType() == ImageEntityType.ITEM)
		{
			TableItem item = new TableItem();
			item.setId((int) entity.getId());
			item.setFileId(currentDraft.getId());
			item.setItemFilename(entity.getmFileName());
			ALog.e("SAVE ITEM", "PATH: " + entity.getmFileName());
			item.setPosX(entity.getCenterX());
			item.setPosY(entity.getCenterY());
			item.setZoomLevel(entity.getScaleX());
			item.setRotation(entity.getAngle());
			item.setZOrder(entity.getZOrder());

			result = TableItem.insertItemWithId(db, item);
		}
		else if (entity.getmType() == ImageEntityType.PHOTO)
		{
			TablePhoto photo = new TablePhoto();
			Drawable drawable = entity.getmDrawable();
			byte[] bytes = EncodeImageUtil.encodeDrawable(drawable);
			photo.setId((int) entity.getId());
			photo.setFileId(currentDraft.getId());
			photo.setBytes(bytes);
			photo.setPosX(entity.getCenterX());
			photo.setPosY(entity.getCenterY());
			photo.setZoomLevel(entity.getScaleX());
			photo.setRotation(entity.getAngle());
			photo.setZOrder(entity.getZOrder());
			
			ALog.e("PHOTO SCALE 1 ", "SCALEX 1: " + entity.getScaleX());

			result = TablePhoto.insertPhotoWithId(db, photo);
		}
		else if (entity.getmType() == ImageEntityType.TEXT)
		{
			TableText text = new TableText();
			TextDrawable textDrawable = (TextDrawable) entity.getmDrawable();
			text.setId((int) entity.getId());
			text.setFileId(currentDraft.getId());
			text.setColor(textDrawable.getTextColor());
			text.setFont(textDrawable.getFontName());
			String fontStyle = textDrawable.getFontStyle();
			text.setStyle(fontStyle);
			text.setText(textDrawable.getText());
			text.setFontSize(textDrawable.getTextSize());
			text.setPosX(entity.getCenterX());
			text.setPosY(entity.getCenterY());
			text.setZoomLevel(entity.getScaleX());
			text.setRotation(entity.getAngle());
			text.setZOrder(entity.getZOrder());
			text.setProductIdentifier(entity.getProductIdentifier());
			
			ALog.v("TEXT FONT SIZE", textDrawable.getTextSize() + "");
			ALog.v("TEXT SCALE", entity.getScaleX() + "");

			result = TableText.insertTextWithId(db, text);

			// restore Id
			entity.setId(result);
		}

		return result;
	}

	/**
	 * Insert a {@link ImageItem} to the draft
	 */
	public long insertImageItem(ImageItem entity)
	{

		db = SessionData.getWriteableDb();

		long result = -1;

		if (entity.getmType() == ImageEntityType.ITEM)
		{
			TableItem item = new TableItem();
			item.setFileId(currentDraft.getId());
			item.setItemFilename(entity.getmFileName());
			ALog.e("SAVE ITEM", "PATH: " + entity.getmFileName());
			item.setPosX(entity.getCenterX());
			item.setPosY(entity.getCenterY());
			item.setZoomLevel(entity.getScaleX());
			item.setRotation(entity.getAngle());
			item.setZOrder(entity.getZOrder());

			result = TableItem.insertItem(db, item);

			// restore the Id
			entity.setId(result);
		}
		else if (entity.getmType() == ImageEntityType.PHOTO)
		{
			TablePhoto photo = new TablePhoto();
			Drawable drawable = entity.getmDrawable();
			byte[] bytes = EncodeImageUtil.encodeDrawable(drawable);
			if (bytes == null)
			{
				// fall back to the preview encoding
				bytes = EncodeImageUtil.encodeDrawablePreview(drawable);
			}
			photo.setFileId(currentDraft.getId());
			photo.setBytes(bytes);
			photo.setPosX(entity.getCenterX());
			photo.setPosY(entity.getCenterY());
			photo.setZoomLevel(entity.getScaleX());
			photo.setRotation(entity.getAngle());
			photo.setZOrder(entity.getZOrder());
			
			// Template photos are flagged 1 and keep their mask ids.
			if (entity.isTemplate())
			{
				ALog.e("entity.isTemplate", "AAAA");
				
				photo.setIsTempPhoto(1);				
				
				photo.setMaskId(entity.getMaskId());
				photo.setMaskProductId(entity.getMaskProductId());				
			}
			
			ALog.e("PHOTO SCALE 2 ", "SCALEX 2: " + entity.getScaleX());

			result = TablePhoto.insertPhoto(db, photo);

			// restore Id
			entity.setId(result);
		}
		else if (entity.getmType() == ImageEntityType.TEXT)
		{
			TableText text = new TableText();
			TextDrawable textDrawable = (TextDrawable) entity.getmDrawable();
			text.setFileId(currentDraft.getId());
			text.setColor(textDrawable.getTextColor());
			text.setFont(textDrawable.getFontName());
			String fontStyle = textDrawable.getFontStyle();
			text.setStyle(fontStyle);
			text.setText(textDrawable.getText());
			text.setFontSize(textDrawable.getTextSize());
			text.setPosX(entity.getCenterX());
			text.setPosY(entity.getCenterY());
			text.setZoomLevel(entity.getScaleX());
			text.setRotation(entity.getAngle());
			text.setZOrder(entity.getZOrder());
			text.setProductIdentifier(entity.getProductIdentifier());
			
			ALog.v("TEXT FONT SIZE", textDrawable.getTextSize() + "");
			ALog.v("TEXT SCALE", entity.getScaleX() + "");

			result = TableText.insertText(db, text);

			// restore Id
			entity.setId(result);
		}

		return result;
	}

	/**
	 * Deletes by the entity's id, so the entity must have gone through an insert first. The
	 * delayed album write is then restarted.
	 */
	public void deleteImageItemDraft(ImageItem entity)
	{
		db = SessionData.getWriteableDb();
		if (entity.getmType() == ImageEntityType.ITEM)
		{
			TableItem.deleteItem(db, entity.getId());
		}
		else if (entity.getmType() == ImageEntityType.PHOTO)
		{
			TablePhoto.deletePhoto(db, entity.getId());
		}
		else if (entity.getmType() == ImageEntityType.TEXT)
		{
			TableText.deleteText(db, entity.getId());
		}

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (photoView.redoable())
				{
					undoEnable();
				}
				else
				{
					undoDisable();
				}
			}

		});

		// Insert the draft File to the table Album
		TableAlbum draftAlbum = TableAlbum.getDraftAlbum(db);

		cancelSaveDraftAsync();

		mSaveDraftAlbumAsync = new SaveDraftToAlbum();
		mSaveDraftAlbumAsync.execute(draftAlbum);

		ALog.e("save draft to album", "deleteImageItemDraft");
	}

	/**
	 * update metadata of all item photo to database. Call this method to save
	 * the current layout
	 */
	public void updateAllMetadataImageItemDraft()
	{
		ArrayList<MultiTouchEntity> mImages = photoView.getmImages();

		if (mImages == null || mImages.isEmpty()) return;

		for (MultiTouchEntity entity : mImages)
		{
			updateMetadataImageItemDraft((ImageItem) entity);
		}
	}

	/**
	 * Update metadata of a {@link ImageItem} to database. Call this method to
	 * save the current layout
	 */
	public void updateMetadataImageItemDraft(ImageItem entity)
	{
		
		ArrayList<MultiTouchEntity> mImages = photoView.getmImages();

		// Returns without writing when the view holds no entities, even if an entity is given.
		if (mImages == null || mImages.isEmpty() || entity == null) return;

		// ITEM and PHOTO rows get only position, zoom and rotation. Z-order and file id are not
		// written. Uses the db field as set by an earlier call; this method does not fetch it.
		if (entity.getmType() == ImageEntityType.ITEM)
		{
			TableItem item = new TableItem();
			item.setId((int) entity.getId());
			item.setPosX(entity.getCenterX());
			item.setPosY(entity.getCenterY());
			item.setZoomLevel(entity.getScaleX());
			item.setRotation(entity.getAngle());

			TableItem.updateItemStatus(db, item);
			ALog.d("updateMetadataImageItemDraft", "ITEM id = " + entity.getId());
		}
		else if (entity.getmType() == ImageEntityType.PHOTO)
		{
			TablePhoto photo = new TablePhoto();
			photo.setId((int) entity.getId());
			photo.setPosX(entity.getCenterX());
			photo.setPosY(entity.getCenterY());
			photo.setZoomLevel(entity.getScaleX());
			photo.setRotation(entity.getAngle());
			
			ALog.e("PHOTO SCALE 3", "SCALEX 3 : " + entity.getScaleX());

			// Save Rotation Image
			SessionData.setRotationImage(photo.getRotation());
			
			try
			{
			TablePhoto.updateMetadataOfPhoto(db, photo);
			}
			catch (SQLiteFullException e)
			{
				showDialogDiskIsFull();
			}
			ALog.d("updateMetadataImageItemDraft", "PHOTO id = " + entity.getId());
		}
		else if (entity.getmType() == ImageEntityType.TEXT)
		{
			// Text rows also get their content and styling, since these can change after
			// insertion.
			TableText text = new TableText();
			TextDrawable textDrawable = (TextDrawable) entity.getmDrawable();
			text.setId((int) entity.getId());
			text.setColor(textDrawable.getTextColor());
			text.setFont(textDrawable.getFontName());
			String fontStyle = textDrawable.getFontStyle();
			text.setStyle(fontStyle);
			text.setText(textDrawable.getText());
			text.setFontSize(textDrawable.getTextSize());
			text.setPosX(entity.getCenterX());
			text.setPosY(entity.getCenterY());
			text.setZoomLevel(entity.getScaleX());
			text.setRotation(entity.getAngle());
			text.setProductIdentifier(entity.getProductIdentifier());

			TableText.updateText(db, text);
			ALog.d("updateMetadataImageItemDraft", "TEXT id = " + entity.getId());
		}

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (photoView.redoable())
				{
					undoEnable();
				}
				else
				{
					undoDisable();
				}
			}
		});

		// Insert the draft File to the table Album
		TableAlbum draftAlbum = TableAlbum.getDraftAlbum(db);
		cancelSaveDraftAsync();

		mSaveDraftAlbumAsync = new SaveDraftToAlbum();
		mSaveDraftAlbumAsync.execute(draftAlbum);

		ALog.e("save draft to album", "updateMetadataImageItemDraft");
	}

	/**
	 * Must be called on the UI thread because it builds and shows a dialog.
	 */
	public void showDialogDiskIsFull()
	{
		AlertDialog builder = new AlertDialog.Builder(this).create();
		builder.setMessage(this.getResources().getString(R.string.dialog_disk_is_full));
		builder.setButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.show();
	}



	/***********************************************************************************************
	 * PRIVATE METHOD
	 **********************************************************************************************/
	private void saveToDraft()
	{
		// Writes the canvas as a draft: the draft row first, then one item, photo or text row per
		// entity keyed by the draft id.
		db = SessionData.getWriteableDb();
		ArrayList <MultiTouchEntity> mImages = photoView.getmImages();
		TableDraftFile newDraft = new TableDraftFile();
		if(useDraft && currentDraft != null)
		{
			newDraft = currentDraft;
			Calendar c = Calendar.getInstance();

			newDraft.setLastUpdateTime(c.getTime().toString());
			newDraft.setBackgroundBytes(EncodeImageUtil.encodeDrawable(mBackgroundDrawable));
			newDraft.setBackgroundCategoryId(mBackgroundCategoryID);
			newDraft.setBackgroundFileName(mBackgroundName);

            // A background category id of -2 or lower marks the saved record as deleted, and -1
            // and above keeps it live. The same rule is applied below and in both saveToFile
            // methods.
            if(mBackgroundCategoryID > -2)
            {
                newDraft.setIsDeleted(0);
            }
            else
            {
                newDraft.setIsDeleted(1);
            }

			// newDraft is the same object as currentDraft, so this delete followed by the insert
			// replaces the row and keeps its id. Both log lines after the insert print that same
			// id.
			TableDraftFile.deleteDraftFile(db, currentDraft.getId());

			TableDraftFile.insertFile(db, newDraft);
			//update current draft
			currentDraft = newDraft;
			ALog.e("DRAFT OLD useDraft","ID: " + currentDraft.getId());
			ALog.e("DRAFT NEW useDraft","ID: " + newDraft.getId());
			ALog.e("DRAFT","UPDATE OLD");
		}
		else
		{
			//minID = 0 if = no draft >> create new with ID = -2
			//if = ID != 0 _> create new with ID = minID - 1
			int minId = TableDraftFile.getMinIdOfDraftFiles(db);
			// Draft ids are negative and count down. With no draft the minimum is 0, so the first
			// draft gets -2. Otherwise the new id is one below the current minimum, e.g. a minimum
			// of -4 gives -5.
			if(minId == 0)
			{
				newDraft.setId(-2);
				Calendar c = Calendar.getInstance();

				newDraft.setCreatedTime(c.getTime().toString());
				newDraft.setLastUpdateTime(c.getTime().toString());
				newDraft.setBackgroundBytes(EncodeImageUtil.encodeDrawable(mBackgroundDrawable));
				newDraft.setBackgroundCategoryId(mBackgroundCategoryID);
				newDraft.setBackgroundFileName(mBackgroundName);

                if(mBackgroundCategoryID > -2)
                {
                    newDraft.setIsDeleted(0);
                }
                else
                {
                    newDraft.setIsDeleted(1);
                }
				
				TableDraftFile.insertFile(db, newDraft);
				
				ALog.e("DRAFT NEW !useDraft","ID: " + newDraft.getId());
				ALog.e("DRAFT !useDraft","INSERT NEW");
			}
			else
			{
				newDraft.setId(minId - 1);
				Calendar c = Calendar.getInstance();

				newDraft.setCreatedTime(c.getTime().toString());
				newDraft.setLastUpdateTime(c.getTime().toString());
				newDraft.setBackgroundBytes(EncodeImageUtil.encodeDrawable(mBackgroundDrawable));
				newDraft.setBackgroundCategoryId(mBackgroundCategoryID);
				newDraft.setBackgroundFileName(mBackgroundName);

                if(mBackgroundCategoryID > -2)
                {
                    newDraft.setIsDeleted(0);
                }
                else
                {
                    newDraft.setIsDeleted(1);
                }

				TableDraftFile.insertFile(db, newDraft);
				
				ALog.e("DRAFT NEWWW !temp","ID: " + newDraft.getId());
				ALog.e("DRAFT !temp","INSERT NEW");
			}
		}
		
		//save item images
		for(int i = 0; i < mImages.size(); i ++)
		{
			MultiTouchEntity entity = mImages.get(i);
			// Every entity in the list is assumed to be an ImageItem, and any other class throws
			// ClassCastException. Entities whose type is none of ITEM, PHOTO or TEXT are not
			// saved.
			if(((ImageItem)entity).getmType() == ImageEntity.ImageEntityType.ITEM)
			{
				TableItem item = new TableItem();
				item.setFileId(newDraft.getId());
				item.setItemFilename(((ImageItem)entity).getmFileName());
				ALog.e("SAVE ITEM", "PATH: " +((ImageItem)entity).getmFileName());
				item.setPosX(entity.getCenterX());
				item.setPosY(entity.getCenterY());
				item.setZoomLevel(entity.getScaleX());
				item.setRotation(entity.getAngle());
				// The list index becomes the z-order, so stacking on reload follows the order of
				// photoView's image list.
				item.setZOrder(i);
				TableItem.insertItem(db, item);
			}
			else if(((ImageItem)entity).getmType() == ImageEntity.ImageEntityType.PHOTO)
			{
				TablePhoto photo = new TablePhoto();
				
				byte[] photoData = EncodeImageUtil.encodeDrawable(((ImageItem)entity).getmDrawable());
				photo.setFileId(newDraft.getId());
				photo.setBytes(photoData);
				photo.setPosX(entity.getCenterX());
				photo.setPosY(entity.getCenterY());
				// Draft photos store the zoom multiplied by the drawable-to-bitmap scale, while
				// saveToFile stores the raw scaleX. For example, scaleX 0.5 with a scale of 2 is
				// stored as 1.0.
				photo.setZoomLevel(entity.getScaleX()*SessionData.getScaleDrawableToBitmap());
				photo.setRotation(entity.getAngle());
				photo.setZOrder(i);
				ALog.e("PHOTO SCALE 4 ", "SCALEX 4: " + photo.getZoomLevel()+ "||"+SessionData.getScaleDrawableToBitmap());
				TablePhoto.insertPhoto(db, photo);
			}
			else if(((ImageItem)entity).getmType() == ImageEntity.ImageEntityType.TEXT)
			{
				TableText text = new TableText();
				// TEXT entities must carry a TextDrawable, or this cast throws.
				TextDrawable textDrawable = (TextDrawable)((ImageItem) entity).getmDrawable();
				text.setFileId(newDraft.getId());
				text.setColor(textDrawable.getTextColor());
				text.setFont(textDrawable.getFontName());
				String style = textDrawable.getFontStyle();
				text.setStyle(style);
				text.setText(textDrawable.getText());
				text.setFontSize(textDrawable.getTextSize());
				text.setPosX(entity.getCenterX());
				text.setPosY(entity.getCenterY());
				text.setZoomLevel(entity.getScaleX());
				text.setRotation(entity.getAngle());
				text.setZOrder(i);
				// Draft texts are always stored with version 1, whereas file saves copy the
				// drawable's own version.
				text.setNewVersion(1);
                text.setProductIdentifier(((ImageItem) entity).getProductIdentifier());
				ALog.v("TEXT FONT SIZE", "" + textDrawable.getTextSize());
				ALog.v("TEXT SCALE", "" + entity.getScaleX());
				TableText.insertText(db, text);
			}
		}
		ALog.e("finish", "finish save DRAFT");
	}

    /**
     * Overwrites file mCurrentFileId with the current canvas and reports progress to asyncTask,
     * ending at 100.
     */
    private void saveToFile(SaveFileToDatabase asyncTask)
    {
        db = SessionData.getWriteableDb();
        ArrayList <MultiTouchEntity> mImages = photoView.getmImages();
        int numberImage = mImages.size() + 1;
        // Integer division, so the steps can fall short of 100. For example, 2 entities give 3
        // parts of 33 (33, 66), so the last entity reports 100 directly. With no entities the step
        // is 100 and only the call after the deletes runs.
        int percentAdd = 100 / numberImage;
        int percent = percentAdd;

        Calendar c = Calendar.getInstance();

        //file to save
        TableFile currentFile = TableFile.getFileByID(db, mCurrentFileId);
        currentFile.setLastUpdateTime(c.getTime().toString());
        // A background that was not replaced reuses mPreviewByteSave instead of re-encoding the
        // drawable. isNewBackground is a boxed Boolean, so null here would throw on unboxing.
        if(isNewBackground)
        {
            ALog.e("mBackgroundDrawable", "mBackgroundDrawable NEWWWWWW");
            currentFile.setBackgroundBytes(EncodeImageUtil.encodeDrawable(mBackgroundDrawable));
        }
        else
        {
            ALog.e("mBackgroundDrawable", "mBackgroundDrawable SAVEEEEEEEEEE");
            currentFile.setBackgroundBytes(mPreviewByteSave);
        }
        currentFile.setPreviewBytes(createPreviewBytes());

        currentFile.setBackgroundCategoryId(mBackgroundCategoryID);
        currentFile.setBackgroundFileName(mBackgroundName);

        if(mBackgroundCategoryID > -2)
        {
            currentFile.setIsDeleted(0);
        }
        else
        {
            currentFile.setIsDeleted(1);
        }

        // The header is updated first, then all child rows are deleted and rewritten from the
        // canvas. Entities removed from the canvas therefore do not survive the save.
        TableFile.updateFile(db, currentFile);

        //delete all old items
        TableItem.deleteAllItemsOfFile(db, currentFile.getId());

        //delete all old photos
        TablePhoto.deleteAllPhotosOfFile(db, currentFile.getId());

        //delete all old texts
        TableText.deleteAllTextsOfFile(db, currentFile.getId());

        // The first step covers the header update and the deletes, and each entity then adds one
        // more step.
        asyncTask.doProgress(percent);

        //save item images
        for(int i = 0; i < mImages.size(); i ++)
        {
            MultiTouchEntity entity = mImages.get(i);
            if(((ImageItem)entity).getmType() == ImageEntity.ImageEntityType.ITEM)
            {
                TableItem item = new TableItem();
                item.setFileId(currentFile.getId());
                item.setItemFilename(((ImageItem)entity).getmFileName());
                ALog.e("SAVE ITEM", "PATH: " +((ImageItem)entity).getmFileName());
                item.setPosX(entity.getCenterX());
                item.setPosY(entity.getCenterY());
                item.setZoomLevel(entity.getScaleX());
                item.setRotation(entity.getAngle());
                item.setZOrder(i);
                TableItem.insertItem(db, item);
            }
            else if(((ImageItem)entity).getmType() == ImageEntity.ImageEntityType.PHOTO)
            {
                TablePhoto photo = new TablePhoto();
                byte[] photoData = EncodeImageUtil.encodeDrawable(((ImageItem)entity).getmDrawable());
                photo.setFileId(currentFile.getId());
                photo.setBytes(photoData);
                photo.setPosX(entity.getCenterX());
                photo.setPosY(entity.getCenterY());
                photo.setZoomLevel(entity.getScaleX());
                photo.setRotation(entity.getAngle());
                photo.setZOrder(i);
                ALog.e("PHOTO SCALE 5 ", "SCALEX 5: " + entity.getScaleX());
                TablePhoto.insertPhoto(db, photo);
            }
            else if(((ImageItem)entity).getmType() == ImageEntity.ImageEntityType.TEXT)
            {
                TableText text = new TableText();
                TextDrawable textDrawable = (TextDrawable)((ImageItem) entity).getmDrawable();
                text.setFileId(currentFile.getId());
                text.setColor(textDrawable.getTextColor());
                text.setFont(textDrawable.getFontName());
                String style = textDrawable.getFontStyle();
                text.setStyle(style);
                text.setText(textDrawable.getText());
                text.setFontSize(textDrawable.getTextSize());
                text.setPosX(entity.getCenterX());
                text.setPosY(entity.getCenterY());
                text.setZoomLevel(entity.getScaleX());
                text.setRotation(entity.getAngle());
                text.setZOrder(i);
                text.setNewVersion(textDrawable.getNewVersion());
                text.setProductIdentifier(((ImageItem) entity).getProductIdentifier());
                ALog.v("TEXT FONT SIZE", "" + textDrawable.getTextSize());
                ALog.v("TEXT SCALE", "" + entity.getScaleX());
                TableText.insertText(db, text);
            }

            percent += percentAdd;
            if(i != mImages.size() - 1)
            {
                asyncTask.doProgress(percent);
            }
            else
            {
                asyncTask.doProgress(100);
            }
        }
    }

	/**
	 * Same save as the overload above, without progress callbacks.
	 */
	private void saveToFile()
	{
		db = SessionData.getWriteableDb();
		ArrayList <MultiTouchEntity> mImages = photoView.getmImages();
        int numberImage = mImages.size() + 1;
		int percentAdd = 100 / numberImage;
		
		Calendar c = Calendar.getInstance();

		
		//file to save
		TableFile currentFile = TableFile.getFileByID(db, mCurrentFileId);
        currentFile.setLastUpdateTime(c.getTime().toString());
        if(isNewBackground)
        {
        	ALog.e("mBackgroundDrawable", "mBackgroundDrawable NEWWWWWW");
        	currentFile.setBackgroundBytes(EncodeImageUtil.encodeDrawable(mBackgroundDrawable));
        }
        else
        {
        	ALog.e("mBackgroundDrawable", "mBackgroundDrawable SAVEEEEEEEEEE");
        	currentFile.setBackgroundBytes(mPreviewByteSave);
        }
        currentFile.setPreviewBytes(createPreviewBytes());

    	currentFile.setBackgroundCategoryId(mBackgroundCategoryID);
		currentFile.setBackgroundFileName(mBackgroundName);

		if(mBackgroundCategoryID > -2)
        {
            currentFile.setIsDeleted(0);
        }
        else
        {
            currentFile.setIsDeleted(1);
        }
		TableFile.updateFile(db, currentFile);
		
		//delete all old items
		TableItem.deleteAllItemsOfFile(db, currentFile.getId());
		
		//delete all old photos
		TablePhoto.deleteAllPhotosOfFile(db, currentFile.getId());
		
		//delete all old texts
		TableText.deleteAllTextsOfFile(db, currentFile.getId());
		
		//save item images
		for(int i = 0; i < mImages.size(); i ++)
		{
			MultiTouchEntity entity = mImages.get(i);
			if(((ImageItem)entity).getmType() == ImageEntity.ImageEntityType.ITEM)
			{
				TableItem item = new TableItem();
				item.setFileId(currentFile.getId());
				item.setItemFilename(((ImageItem)entity).getmFileName());
				ALog.e("SAVE ITEM", "PATH: " +((ImageItem)entity).getmFileName());
				item.setPosX(entity.getCenterX());
				item.setPosY(entity.getCenterY());
				item.setZoomLevel(entity.getScaleX());
				item.setRotation(entity.getAngle());
				item.setZOrder(i);
				TableItem.insertItem(db, item);
			}
			else if(((ImageItem)entity).getmType() == ImageEntity.ImageEntityType.PHOTO)
			{
				TablePhoto photo = new TablePhoto();
				byte[] photoData = EncodeImageUtil.encodeDrawable(((ImageItem)entity).getmDrawable());
				photo.setFileId(currentFile.getId());
				photo.setBytes(photoData);
				photo.setPosX(entity.getCenterX());
				photo.setPosY(entity.getCenterY());
				photo.setZoomLevel(entity.getScaleX());
				photo.setRotation(entity.getAngle());
				photo.setZOrder(i);
				ALog.e("PHOTO SCALE 5 ", "SCALEX 5: " + entity.getScaleX());
				TablePhoto.insertPhoto(db, photo);
			}
			else if(((ImageItem)entity).getmType() == ImageEntity.ImageEntityType.TEXT)
			{
				TableText text = new TableText();
				TextDrawable textDrawable = (TextDrawable)((ImageItem) entity).getmDrawable();
				text.setFileId(currentFile.getId());
				text.setColor(textDrawable.getTextColor());
				text.setFont(textDrawable.getFontName());
				String style = textDrawable.getFontStyle();
				text.setStyle(style);
				text.setText(textDrawable.getText());
				text.setFontSize(textDrawable.getTextSize());
				text.setPosX(entity.getCenterX());
				text.setPosY(entity.getCenterY());
				text.setZoomLevel(entity.getScaleX());
				text.setRotation(entity.getAngle());
				text.setZOrder(i);
				text.setNewVersion(textDrawable.getNewVersion());
				text.setProductIdentifier(((ImageItem) entity).getProductIdentifier());
				ALog.v("TEXT FONT SIZE", "" + textDrawable.getTextSize());
				ALog.v("TEXT SCALE", "" + entity.getScaleX());
				TableText.insertText(db, text);
			}
		}
	}

	/***********************************************************************************************
	 * PUBLIC METHOD
	 **********************************************************************************************/
	public void deleteDraft()
	{
		// Only acts when mDraftUsedId is 0. Any other value leaves the stored draft in place.
		if(mDraftUsedId == 0)
		{
			//delete draft after save
			TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
			if(tdf != null)
			{
				db = SessionData.getWriteableDb();
				
				ALog.e("DRAFT OLD DELETE","ID: " + tdf.getId());
				int id = tdf.getId();
				try
				{
					TableDraftFile.deleteDraftFile(db, id);
				}
				catch (SQLiteFullException e) 
				{
					// A full disk during the delete shows a dialog instead of propagating the
					// exception.
					showDialogDiskIsFull();
				}
			}
		}
	}

    /**
     * Reads through the db field, so it must already be assigned. Each deleted category referenced
     * by a text's product identifier is collected once. If any exist, the download dialog is shown
     * instead of loading the file; otherwise loading starts with fileId.
     */
    private void checkHasDeletedFont(int fileId)
    {
        ArrayList<TableText> textList = TableText.getAllTextOfFile(db, fileId);
        ArrayList<TableItemCategory> cateDeletedList = new ArrayList<>();
        ArrayList<Integer> cateIdDeletedList = new ArrayList<>();
        for(TableText text : textList)
        {
            ALog.i("checkHasDeletedFont", "identifier:" + text.getProductIdentifier());
            if(text.getProductIdentifier() != null)
            {
                TableItemCategory cate = TableItemCategory.getCategoryById(db,TableItemCategory.getCateIdByIdentifier(db,text.getProductIdentifier()));
                // cateIdDeletedList keeps each category once even when several texts share it.
                if(cate != null && cate.getIsDeleted() > 0 && !cateIdDeletedList.contains(cate.getId()))
                {
                    cateDeletedList.add(cate);
                    cateIdDeletedList.add(cate.getId());
                    ALog.i("new edit","cate text:" + cate.getName() + "||" + text.getProductIdentifier());
                }
            }
        }
        if(!cateDeletedList.isEmpty())
        {
            showDialogDownloadDeletedItem(cateDeletedList);
        }
        else
        {
            new LoadFileFromDatabase().execute(fileId);
        }
    }

    /**
     * Gathers deleted categories referenced by the template's items, texts, photo masks and
     * background. Any hit shows the download dialog instead of loading. Texts and photos are read
     * through the db field, so it must be set.
     */
    private void checkTemplateHasDeletedItem(int templateId)
    {
        ArrayList<TableItem> itemList = TableItem.getAllItemsOfTemplate(db, templateId);
        ArrayList<TableText> textList = TableText.getAllTextOfTemplate(db, templateId);
        ArrayList<TablePhoto> photoList = TablePhoto.getAllPhotosOfTemplate(db, templateId);
        ArrayList<TableItemCategory> cateDeletedList = new ArrayList<>();
        ArrayList<Integer> cateIdDeletedList = new ArrayList<>();
        for(TableItem item :itemList)
        {
            String path = item.getItemFilename();
            if(path != null && path.contains("__ITEMDOWNLOADEDPREFIX"))
            {
                // The rest of the file name must be an integer, e.g. "__ITEMDOWNLOADEDPREFIX42"
                // gives 42. Anything else throws NumberFormatException.
                int itemProductId = Integer.parseInt(path.replace("__ITEMDOWNLOADEDPREFIX",""));
                TableItemProduct product = TableItemProduct.getItemById(SessionData.getReadableDb(),itemProductId);
                if(product != null)
                {
                    TableItemCategory cate = TableItemCategory.getCategoryById(SessionData.getReadableDb(), product.getCategoryId());
                    if(cate != null && cate.getIsDeleted() > 0 && !cateIdDeletedList.contains(cate.getId()))
                    {
                        ALog.i("checkTemplateHasDeletedItem","stamp:" + cate + "||"+cate.getProductIdentifier());
                        cateDeletedList.add(cate);
                        cateIdDeletedList.add(cate.getId());
                    }
                }
            }
        }
        for(TableText text : textList)
        {
            if(text.getProductIdentifier() != null)
            {
                TableItemCategory cate = TableItemCategory.getCategoryById(db,TableItemCategory.getCateIdByIdentifier(db,text.getProductIdentifier()));
                if(cate != null && cate.getIsDeleted() > 0 && !cateIdDeletedList.contains(cate.getId()))
                {
                    cateDeletedList.add(cate);
                    cateIdDeletedList.add(cate.getId());
                    ALog.i("new edit","cate text:" + cate.getId() + "||" + text.getProductIdentifier());
                }
            }
        }
        for(TablePhoto photo : photoList)
        {
            // Photos whose mask product id is null or empty are skipped.
            if(photo.getMaskProductId() != null && !photo.getMaskProductId().isEmpty())
            {
                TableItemCategory cate = TableItemCategory.getCategoryById(db,TableItemCategory.getCateIdByIdentifier(db, photo.getMaskProductId()));
                if(cate != null && cate.getIsDeleted() > 0 && !cateIdDeletedList.contains(cate.getId()))
                {
                    cateDeletedList.add(cate);
                    cateIdDeletedList.add(cate.getId());
                }
            }
        }


        // The background category is looked up through the mTemplateId field, not the templateId
        // argument.
        TableItemCategory bgCate = TableItemCategory.getCategoryById(db, TableTemplateFile.getBackgroundCategoryIdById(db, mTemplateId));
        if(bgCate != null && bgCate.getIsDeleted() > 0)
        {
            cateDeletedList.add(bgCate);
        }

        if(!cateDeletedList.isEmpty())
        {
            showDialogDownloadDeletedItem(cateDeletedList);
        }
        else
        {
            // With mHasNotLoadedDraft false the template is loaded. Otherwise the stored draft is
            // loaded, and if there is none nothing is loaded.
            if(! mHasNotLoadedDraft)
            {
                mLoadTemplate = new LoadTemplateFromDatabase();
                mLoadTemplate.execute(mTemplateId);
            }
            else
            {
                TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
                if(tdf != null)
                {
                    mLoadDraft = new LoadDraftFromDatabase(true);
                    mLoadDraft.execute(tdf.getId());
                    ALog.e("LoadDraftFromDatabase","template");
                }
            }
        }
    }



	/**
	 * Download list of deleted items again
	 */
	public void showDialogDownloadDeletedItem(final ArrayList<TableItemCategory> cateDeletedList)
	{
		AlertDialog.Builder mDialogDisk = new AlertDialog.Builder(this);
		mDialogDisk.setMessage(R.string.msg_need_download_deleted_item);
		mDialogDisk.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					dialog.dismiss();
				}
				catch (Exception ex)
				{
					ALog.e("TAG", "ERROR = " + ex.getMessage());
				}
				finish();
			}
		});
		mDialogDisk.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>()
				{
					ProgressDialog proDialog = new ProgressDialog(NewEditPhotoActivity.this);
					@Override
					protected void onPreExecute()
					{
						proDialog.setMessage(getResources().getString(R.string.redownloading));
						proDialog.setCancelable(false);
						proDialog.show();
					}
					
					@Override
					protected Void doInBackground(Void... params)
					{
						ALog.i("CAte LIST", cateDeletedList.size() +"");
						boolean hasFontCate = false;
						for(TableItemCategory cate : cateDeletedList)
						{
							// The category and all of its product rows are marked not deleted
							// before they are re-added, so the lists and the database agree.
							TableItemCategory.updateIsDeleted(db, cate.getId(), 0);
							int isDelete = 0;
							TableItemProduct.updateIsDeletedColumnForAllRows(db, cate.getId(), isDelete);
							String type = cate.getProductType();
							if (type.equals("stamp"))
							{
								mItemCategoryList.add(cate);
							}
							else if (type.equals("background"))
							{
								mBackgroundCategoryList.add(cate);
							}
							else if (type.equals("font"))
							{
								hasFontCate = true;
							}
						}
						
						// Fonts are reloaded once, after the loop, however many font categories
						// were restored.
						if (hasFontCate)
						{
							loadFontCategory();
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result)
					{
						proDialog.dismiss();
						
						// After restoring, the screen content is loaded again: a template, or the
						// stored draft when mHasNotLoadedDraft is set, or the edited file when
						// IS_EDIT_PHOTO is set.
						if (mIsTemplate)
						{
							if (!mHasNotLoadedDraft)
							{
								mLoadTemplate = new LoadTemplateFromDatabase();
								mLoadTemplate.execute(mTemplateId);
							}
							else
							{
								TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
								if (tdf != null)
								{
									mLoadDraft = new LoadDraftFromDatabase(true);
									mLoadDraft.execute(tdf.getId());
									ALog.e("LoadDraftFromDatabase", "template");
								}
							}
						}
						else
						{
							if ((SessionData.IS_EDIT_PHOTO) || (!useDraft))
							{
								if (SessionData.IS_EDIT_PHOTO)
								{
									new LoadFileFromDatabase().execute(mCurrentFileId);
								}
								
							}
							
						}
					}
				};
				
				// From Honeycomb on, execute() runs tasks one at a time. The thread pool lets this
				// task start without waiting behind other AsyncTasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				{
					async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} 
				else 
				{
					async.execute();
				}
			}
		});
		
		AlertDialog dialogError = mDialogDisk.create();
		dialogError.show();
	}

	/**
	 * cancel(true) only sets the flag and may interrupt. The save loops poll isCancelled and stop
	 * between steps.
	 */
	public void cancelSaveDraftAsync()
	{
		if (mSaveDraftAlbumAsync != null)
		{
			mSaveDraftAlbumAsync.cancel(true);
			ALog.i("cancelSaveDraftAsync", "mSaveDraftAlbumAsync iscancel:" + mSaveDraftAlbumAsync.isCancelled());
		}
	}

	public void setNullSaveDraftAsync()
	{
		mSaveDraftAlbumAsync = null;
	}

	/**
	 * Create a byte array of preview image
	 */
	public byte[] createPreviewBytes()
	{
		Bitmap bmPhoto = getBitmapScreen();
		byte[] preview = EncodeImageUtil.encodeBitmap(bmPhoto);		
		if (preview == null)
		{
			photoView.setDrawingCacheEnabled(true);
			preview = EncodeImageUtil.encodeBitmapPreview(photoView.getDrawingCache());
			photoView.setDrawingCacheEnabled(false);
		}
		
		return preview;
	}

	public void saveToAlbum(final TableAlbum album, final SavePhotoActivity.SaveToAlbum asyncTask)	
	{
		ALog.e("NewEditPhotoActivity", "Save Draft ------ ");
		// While an existing photo is being edited, nothing is written here.
		if (!SessionData.IS_EDIT_PHOTO)
		{
			if (mSaveDraftAlbumAsync != null && mSaveDraftAlbumAsync.isCancelled()&& asyncTask == null) // This code when cancel button in action.
			{
				return; // Do nothing!!
			}
			
			// Open a database for reading and writing
			db = SessionData.getWriteableDb();
			ArrayList<MultiTouchEntity> list = photoView.getmImages();
			
			// install progressive bar
			final int numberImage = list.size() + 1;
			// Integer division leaves a remainder, so the last entity forces progress to 100. For
			// example, 6 entities give numberImage 7 and percentAdd 14: the steps are 14, 28, ...
			// 84, and then 100 instead of 98. With an empty list the only step is 100 / 1 = 100.
			final int percentAdd = 100 / numberImage;
			int percent = percentAdd;
			
			
			// Check DraftFile exist or not?
			int draftFileId = mDraftUsedId;
			if (draftFileId == 0)
			{
				TableDraftFile draftFile = TableDraftFile.getDraftFile(db);
				if (draftFile != null)
					draftFileId = draftFile.getId();
			}
				
			try
			{
				TableFile file = new TableFile();
				int fileIdDraft = TableFile.getFileIdByDraftId(db, draftFileId);
				// A draft save reuses the stored file row of the draft. A save driven by asyncTask
				// removes that row and starts a fresh one, so the album copy does not share the
				// draft's row.
				if(fileIdDraft >= 0 && asyncTask == null)
				{
					file = TableFile.getFileByID(db, fileIdDraft);
				}
				else
				{
					// Otherwise drop the file stored for the draft
					TableFile.deleteFile(db, fileIdDraft);
				}
						
				// save Draft Id to connect with db by some table
				ALog.i("draftFile.getId()", "_" + draftFileId);
				if (album != null){ file.setAlbumId(album.getId()); }
				// Only draft saves carry the draft id. Album saves must not be linked back to the
				// draft.
				if (draftFileId != 0 && asyncTask == null)
				{
					file.setDraftId(draftFileId);					
				}
				
				file.setBackgroundBytes(EncodeImageUtil.encodeDrawablePreview(mBackgroundDrawable));
				ALog.i("SAVETOALBUM", "BACKGROUND PATH: " + mBackgroundPath);
				
				Calendar c = Calendar.getInstance();
				file.setCreatedTime(c.getTime().toString());
				file.setLastUpdateTime(c.getTime().toString());
				
				// create a preview byte for file
				Bitmap preView = null;
				// Before layout the view width is 0, so the view's own mWidth and mHeight are used
				// instead. If both are 0, preView stays null and the encoded bytes fall back
				// below.
				if(photoView.getWidth() > 0)
				{
					preView = photoView.getBitmap(photoView.getWidth(), photoView.getHeight(), mBackgroundDrawable);
				}
				else if (photoView.getmHeight() > 0)
				{
					preView = photoView.getBitmap(photoView.getmWidth(), photoView.getmHeight(), mBackgroundDrawable);
				}
				byte[] previewBytes = EncodeImageUtil.encodeBitmapPreview(preView);
				// Falls back to a screen capture, and then to the drawing cache, when encoding the
				// rendered preview gives nothing.
				if(previewBytes == null)
				{
					previewBytes = createPreviewBytes();
				}
				file.setPreviewBytes(previewBytes);
				
				file.setBackgroundCategoryId(mBackgroundCategoryID);
				file.setBackgroundFileName(mBackgroundName);
				file.setIsDeleted(0);
				
				int fileId;
				// The cancel flag is honoured only for draft saves (asyncTask == null). This check
				// runs before any file row is written, so a cancelled draft save leaves the
				// database untouched.
				if (mSaveDraftAlbumAsync != null && mSaveDraftAlbumAsync.isCancelled() && asyncTask == null)
				{
					return;
				}
					
				// This needs fileIdDraft > 0, while the load above accepts >= 0. An id of 0 is
				// therefore read but then saved as a new row.
				if(fileIdDraft > 0 && asyncTask == null) // Exist the draft 
				{
					TableFile.updateFile(db, file); // Only update the data without delete it.
					fileId = fileIdDraft;
				}
				else
				{
					TableFile.insertFile(db, file);
					
					// This takes the newest file id in the database as the id of the row just
					// inserted. No other file insert may run between the two calls.
					fileId = TableFile.getLastFileIdInDb(SessionData.getWriteableDb());
				}
				
				ALog.e("NEW FILE", "ID: " + fileId);

	        	// progressive bar
	        	if (asyncTask != null)
	        		asyncTask.doProgress(percent);
	        	
				for(int i = 0; i < list.size(); i++)
				{
	        		// Breaking here leaves the file row and the entities already inserted in
	        		// place. A cancelled draft can end up with only part of its items.
	        		if (mSaveDraftAlbumAsync != null && mSaveDraftAlbumAsync.isCancelled() && asyncTask == null)
					{
						break;
					}
	        		
					MultiTouchEntity entity = list.get(i);
					if(((ImageItem) entity).getmType() == ImageEntity.ImageEntityType.ITEM)
					{
						TableItem item = new TableItem();
						item.setFileId(fileId);
						item.setItemFilename(((ImageItem) entity).getmFileName());
						ALog.e("SAVE ITEM", "PATH: " + ((ImageItem) entity).getmFileName());
						item.setPosX(entity.getCenterX());
						item.setPosY(entity.getCenterY());
						item.setZoomLevel(entity.getScaleX()); 
						item.setRotation(entity.getAngle());
						// The list index is stored as z-order, so reloading in ascending zOrder
						// restores the stacking order on screen.
						item.setZOrder(i);
						TableItem.insertItem(db, item);
					}
					else if(((ImageItem) entity).getmType() == ImageEntity.ImageEntityType.PHOTO)
					{
						TablePhoto photo = new TablePhoto();
						byte[] bytes = null; 
						bytes = (EncodeImageUtil.encodeDrawable(((ImageItem) entity).getmDrawable()));
						photo.setFileId(fileId);
						photo.setBytes(bytes);
						photo.setPosX(entity.getCenterX());
						photo.setPosY(entity.getCenterY());
						
						// Facebook photos are stored with the drawable-to-bitmap scale taken out
						if (entity.getIsFacebook())
						{
							float scale = SessionData.getScaleDrawableToBitmap();
							photo.setZoomLevel(entity.getScaleX()/scale);
						}
						else
						{
							photo.setZoomLevel(entity.getScaleX());
						}
						
						photo.setRotation(entity.getAngle());
						photo.setZOrder(i);
						ALog.e("PHOTO SCALE 6 ", entity.getScaleX() + " --------- " + photo.getZoomLevel());
						TablePhoto.insertPhoto(db, photo);
					}
					else if ( ((ImageItem) entity).getmType() == ImageEntity.ImageEntityType.TEXT)
					{
						TableText text = new TableText();
						TextDrawable drawable = (TextDrawable) ((ImageItem) entity).getmDrawable();
						
						text.setFileId(fileId);
						text.setColor(drawable.getTextColor());
						text.setFont(drawable.getFontName());
						String insert = drawable.getFontStyle();
						text.setStyle(insert);
						text.setText(drawable.getText());
						text.setFontSize(drawable.getTextSize());
						text.setPosX(entity.getCenterX());
						text.setPosY(entity.getCenterY());
						text.setZoomLevel(entity.getScaleX());
						text.setRotation(entity.getAngle());
						text.setZOrder(i);
						text.setNewVersion(1);
						ALog.v("TEXT FONT SIZE", drawable.getTextSize() + "");
						ALog.v("TEXT SCALE", entity.getScaleX() + "");
						TableText.insertText(db, text);
					}
					
					percent += percentAdd;
		        	if (asyncTask != null)
		        	{
			        	if (i != list.size() - 1)
			        		asyncTask.doProgress(percent);
			        	else
			        		asyncTask.doProgress(100);
		        	}
		        	
				}
			}
			catch (SQLiteFullException e)
			{
				showDialogDiskIsFull();
			}
		}
	}

	public void saveToAlbumNew(final TableAlbum album, final AdvActivity.SaveToAlbum asyncTask, String comment)	
	{
		ALog.e("NewEditPhotoActivity", "Save Draft ------ ");
		if (!SessionData.IS_EDIT_PHOTO)
		{
			// A cancelled draft save returns before any database work. Album saves with a task
			// ignore the cancel flag.
			if (mSaveDraftAlbumAsync != null && mSaveDraftAlbumAsync.isCancelled()&& asyncTask == null) // This code when cancel button in action.
			{
				return; // Do nothing!!
			}
			
			// Open a database for reading and writing
			db = SessionData.getWriteableDb();
			ArrayList<MultiTouchEntity> list = photoView.getmImages();
			
			// install progressive bar
			final int numberImage = list.size() + 1;
			final int percentAdd = 100 / numberImage;
			int percent = percentAdd;
			
			
			// Check DraftFile exist or not?
			int draftFileId = mDraftUsedId;
			if (draftFileId == 0)
			{
				TableDraftFile draftFile = TableDraftFile.getDraftFile(db);
				if (draftFile != null)
					draftFileId = draftFile.getId();
			}
				
			try
			{
				TableFile file = new TableFile();
				int fileIdDraft = TableFile.getFileIdByDraftId(db, draftFileId);
				if(fileIdDraft >= 0 && asyncTask == null)
				{
					file = TableFile.getFileByID(db, fileIdDraft);
				}
				else
				{
					// Otherwise drop the file stored for the draft
					TableFile.deleteFile(db, fileIdDraft);
				}
						
				// save Draft Id to connect with db by some table
				ALog.i("draftFile.getId()", "_" + draftFileId);
				file.setComment(comment);
				// album must not be null here, since its id is read without a check.
				file.setAlbumId(album.getId());
				if (draftFileId != 0 && asyncTask == null)
				{
					file.setDraftId(draftFileId);
				}				
				
				file.setBackgroundBytes(EncodeImageUtil.encodeDrawablePreview(mBackgroundDrawable));
				ALog.i("SAVETOALBUM", "BACKGROUND PATH: " + mBackgroundPath);
				
				Calendar c = Calendar.getInstance();
				file.setCreatedTime(c.getTime().toString());
				file.setLastUpdateTime(c.getTime().toString());
				ALog.i("SAVETOALBUM", "setCreatedTime: " + c.getTime().toString());
				
				
				// create a preview byte for file
				Bitmap preView = null;
				if(photoView.getWidth() > 0)
				{
					preView = photoView.getBitmap(photoView.getWidth(), photoView.getHeight(), mBackgroundDrawable);
				}
				else if (photoView.getmHeight() > 0)
				{
					preView = photoView.getBitmap(photoView.getmWidth(), photoView.getmHeight(), mBackgroundDrawable);
				}
				// Unlike saveToAlbum, there is no fallback to createPreviewBytes, so a null
				// preview is stored as is.
				byte[] previewBytes = EncodeImageUtil.encodeBitmapPreview(preView);
				file.setPreviewBytes(previewBytes);
				
				file.setBackgroundCategoryId(mBackgroundCategoryID);
				file.setBackgroundFileName(mBackgroundName);
				file.setIsDeleted(0);
				
				int fileId;
				if (mSaveDraftAlbumAsync != null && mSaveDraftAlbumAsync.isCancelled() && asyncTask == null)
				{
					return;
				}
					
				if(fileIdDraft > 0 && asyncTask == null) // Exist the draft 
				{
					TableFile.updateFile(db, file); // Only update the data without delete it.
					fileId = fileIdDraft;
				}
				else
				{
					TableFile.insertFile(db, file);
					
					fileId = TableFile.getLastFileIdInDb(SessionData.getWriteableDb());
				}
				
				ALog.e("NEW FILE", "ID: " + fileId);

	        	// progressive bar
	        	if (asyncTask != null)
	        		asyncTask.doProgress(percent);
	        	
				for(int i = 0; i < list.size(); i++)
				{
	        		if (mSaveDraftAlbumAsync != null && mSaveDraftAlbumAsync.isCancelled() && asyncTask == null)
					{
						break;
					}
	        		
					MultiTouchEntity entity = list.get(i);
					if(((ImageItem) entity).getmType() == ImageEntity.ImageEntityType.ITEM)
					{
						TableItem item = new TableItem();
						item.setFileId(fileId);
						item.setItemFilename(((ImageItem) entity).getmFileName());
						ALog.e("SAVE ITEM", "PATH: " + ((ImageItem) entity).getmFileName());
						item.setPosX(entity.getCenterX());
						item.setPosY(entity.getCenterY());
						item.setZoomLevel(entity.getScaleX());
						item.setRotation(entity.getAngle());
						item.setZOrder(i);
						TableItem.insertItem(db, item);
					}
					else if(((ImageItem) entity).getmType() == ImageEntity.ImageEntityType.PHOTO)
					{
						TablePhoto photo = new TablePhoto();
						byte[] bytes = null; 
						bytes = (EncodeImageUtil.encodeDrawable(((ImageItem) entity).getmDrawable()));
						photo.setFileId(fileId);
						photo.setBytes(bytes);
						photo.setPosX(entity.getCenterX());
						photo.setPosY(entity.getCenterY());
						
						// Facebook photos are stored with the drawable-to-bitmap scale taken out
						if (entity.getIsFacebook())
						{
							float scale = SessionData.getScaleDrawableToBitmap();
							photo.setZoomLevel(entity.getScaleX()/scale);
						}
						else
						{
							photo.setZoomLevel(entity.getScaleX());
						}
						
						photo.setRotation(entity.getAngle());
						photo.setZOrder(i);
						ALog.e("PHOTO SCALE 6 ", entity.getScaleX() + " --------- " + photo.getZoomLevel());
						TablePhoto.insertPhoto(db, photo);
					}
					else if ( ((ImageItem) entity).getmType() == ImageEntity.ImageEntityType.TEXT)
					{
						TableText text = new TableText();
						TextDrawable drawable = (TextDrawable) ((ImageItem) entity).getmDrawable();
						
						text.setFileId(fileId);
						text.setColor(drawable.getTextColor());
						text.setFont(drawable.getFontName());
						String insert = drawable.getFontStyle();
						text.setStyle(insert);
						text.setText(drawable.getText());
						text.setFontSize(drawable.getTextSize());
						text.setPosX(entity.getCenterX());
						text.setPosY(entity.getCenterY());
						text.setZoomLevel(entity.getScaleX());
						text.setRotation(entity.getAngle());
						text.setZOrder(i);
						text.setNewVersion(1);
						ALog.v("TEXT FONT SIZE", drawable.getTextSize() + "");
						ALog.v("TEXT SCALE", entity.getScaleX() + "");
						TableText.insertText(db, text);
					}
					
					percent += percentAdd;
		        	if (asyncTask != null)
		        	{
			        	if (i != list.size() - 1)
			        		asyncTask.doProgress(percent);
			        	else
			        		asyncTask.doProgress(100);
		        	}
		        	
				}
			}
			catch (SQLiteFullException e)
			{
				showDialogDiskIsFull();
			}
		}
	}

	public void showPhotoDialog()
	{
		AlertDialog.Builder mDialogAlert = new AlertDialog.Builder(this);
		mDialogAlert.setTitle(R.string.title_add_picture);
		int resourceId = R.array.arrPhotoDialog;
		mDialogAlert.setItems(resourceId, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				ALog.i("PHOTO DIALOG", "ID: " + which);
				doPhotoDialogAction(which);
			}
		});

		mDialogAlert.create().show();
	}

	/**
	 * The ids follow the order of R.array.arrPhotoDialog: 0 is the camera, 1 is the custom gallery
	 * and 2 is the system picker. The request codes 9998, 9996 and 9997 must match those handled
	 * in the result callback.
	 */
	private void doPhotoDialogAction(int id)
	{
		switch (id)
		{
			case 0: // take photo
				Intent mCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File photo = null;
				
				try
				{
					// create dir temp
					File dir = BitmapUtil.createDirectory("temp");
					photo = BitmapUtil.createImageFile(dir);
					// The path is kept so the captured file can be found when the camera returns.
					// If file creation fails it is null, and the camera is still started without
					// EXTRA_OUTPUT.
					mPhotoDirPath = photo.getAbsolutePath();
					mCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
				}
				catch (IOException e)
				{
					ALog.e("TAG", "ERROR = " + e.getMessage());
					mPhotoDirPath = null;
				}
				// Marks that a photo request is in progress. The same flag is set for all three
				// sources.
				isGetPhoto = true;
				SharedPreferences prefs = getSharedPreferences("NewEditPhotoActivity", 0);
				// The current image count is written to preferences before leaving for the camera,
				// so it can be read back after the result arrives.
				prefs.edit().putInt("size_images_list", photoView.getSizeImagesList()).commit();
				startActivityForResult(mCaptureIntent, 9998);
				break;
			case 1: // custom gallery
				Intent mGalleryIntent = new Intent(this, CustomGalleryAlbumActivity.class);
				isGetPhoto = true;
				startActivityForResult(mGalleryIntent, 9996);
				break;
			case 2: // system image picker
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				isGetPhoto = true;
				i.setType("image/*");
				startActivityForResult(i, 9997);
				break;
		}
	}



	public void displayButton(int x, ImageEntityType type, final MultiTouchEntity img) {
		mCurrentSelectedImg = photoView.getCurrentSelectedImg();
		ALog.i("", "type current: " + mCurrentSelectedImg);
		if (mCurrentSelectedImg != null) {
			ImageItem image = (ImageItem) mCurrentSelectedImg;
			ImageEntityType type1 = image.getmType();
			mLlBarEdit.setVisibility(View.VISIBLE);
			mBtnCloseEditBar.setVisibility(View.VISIBLE);
			// The undo bar state follows redoable(), not an undo check.
			if (photoView.redoable()) {
				undoBarEnable();
			} else {
				undoBarDisable();
			}
			ALog.i("", "type: " + type1);
			// ITEM shows neither the text nor the crop bar, PHOTO shows only crop, and every other
			// type (text) shows only the text bar.
			if (type1 == ImageEntityType.ITEM) {
				mRlBarText.setVisibility(View.INVISIBLE);
				mRlBarCrop.setVisibility(View.INVISIBLE);
			} else if (type1 == ImageEntityType.PHOTO) {
				mRlBarText.setVisibility(View.INVISIBLE);
				mRlBarCrop.setVisibility(View.VISIBLE);
			} else {
				mRlBarText.setVisibility(View.VISIBLE);
				mRlBarCrop.setVisibility(View.INVISIBLE);
			}
			// The main menu and the edit bar are never visible together; hideButton() restores the
			// menu.
			llMenuLayout.setVisibility(View.INVISIBLE);
		}
	}

	public void hideButton() {
		llMenuLayout.setVisibility(View.VISIBLE);
		mLlBarEdit.setVisibility(View.INVISIBLE);
		mBtnCloseEditBar.setVisibility(View.INVISIBLE);
		mImgvPin.setVisibility(View.INVISIBLE);
		mCurrentSelectedImg = null;
	}

	/** photoView's place in the screen's layout, where the pin lies: the pin's margins are a point of photoView plus this. */
	private int[] photoViewOffset() {
		View frame = (View) photoView.getParent();
		return new int[] { frame.getLeft() + photoView.getLeft(), frame.getTop() + photoView.getTop() };
	}

	public void displayPin(int x, int y, ImageEntityType type, MultiTouchEntity img) {
		if(img!=null){
			mCurrentSelectedImg = img;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Centre the pin on the touch point, then clamp it so it stays fully inside the photo
			// view. With a 40 px pin and x = 10, pinX becomes -10 and is clamped to 0.
			int pinX = x - mImgvPin.getWidth() / 2;
			int pinY = y - mImgvPin.getHeight() / 2;
			final int minX = 0;
			final int minY = 0;
			final int maxX = photoView.getMeasuredWidth() - mImgvPin.getWidth();
			final int maxY = photoView.getMeasuredHeight() - mImgvPin.getHeight();
			if (pinX < minX) {
				pinX = minX;
			} else if (pinX > maxX) {
				pinX = maxX;
			}
			if (pinY < minY) {
				pinY = minY;
			} else if (pinY > maxY) {
				pinY = maxY;
			}
			int[] offset = photoViewOffset();
			if (type == ImageEntityType.ITEM) {
				lp.setMargins(pinX + offset[0], pinY + offset[1], 0, 0);
			} else if (type == ImageEntityType.PHOTO) {
				lp.setMargins(pinX + offset[0], pinY + offset[1], 0, 0);
			} else {
				lp.setMargins(pinX + offset[0], pinY + offset[1], 0, 0);
			}
			mImgvPin.setLayoutParams(lp);
			mImgvPin.setVisibility(View.VISIBLE);
			// Pin centre after clamping, which can differ from the touch point near the edges
			// (pinX 0 gives ex 20 for a 40 px pin).
			float ex = pinX + mImgvPin.getWidth() / 2;
			float ey = pinY + mImgvPin.getHeight() / 2;
			// distance between pin and center
			mD1 = Math.sqrt(Math.pow(img.getCenterX() - ex, 2) + Math.pow(img.getCenterY() - ey, 2));
			mSelectedImgScale = img.getScaleX();
			// angle between pin and center, and current angle of the image
			mAngleLine1 = (float) Math.atan2(img.getCenterY() - ey, img.getCenterX() - ex);
			mSelectedAngle = img.getAngle();
		}
	}

	@Override
	protected void onDestroy() {
		// Temporary images are cleared only when the activity is allowed to be destroyed for good.
		if (mPossibleDestroy) {
			BitmapUtil.clearImageTemp(this);
		}
		if(mReceiver!=null){
			// Set to null after unregistering so a second pass does not unregister the same
			// receiver again.
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		// Drops the static reference so the finished activity can be collected.
		mActivity = null;
		ALog.e("onDestroy", "onDestroy onDestroy onDestroy: " + mPossibleDestroy);
		super.onDestroy();
	}

	public void readFontFromSdcard() {
		ALog.e("readFontFromSdcard", "readFontFromSdcard readFontFromSdcard");
		if (mFontCategoryList != null && mFontCategoryList.size() > 0) {
			new LoadFontProduct().execute();
		}
	}

	private ArrayList<FontItem> readFontsList() {
		// Starts the asynchronous load of downloaded fonts, and only when font categories exist;
		// the asset fonts below are read meanwhile.
		readFontFromSdcard();
		ArrayList<FontItem> fonts = new ArrayList<AddTextDialogFragment.FontItem>();
		try {
			InputStream input = getAssets().open("fonts/fonts.xml");
			int size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close();

			// text conversion to string
			String text = new String(buffer);

			//xml to the bundle
			NewXmlReader xmlReader = new NewXmlReader();
			Bundle b = xmlReader.getBundleFromXML(text);

			// The XML reader yields a single Bundle when there is one font element and a
			// ParcelableBundleArrayList when there are several, so both shapes are handled.
			Parcelable res = b.getBundle("font-list").getParcelable("font");
			if (!(res instanceof Bundle)) {
				ParcelableBundleArrayList fontList = (ParcelableBundleArrayList) res;
				for (int i = 0; i < fontList.size(); i++) {
					fonts.add(parseFontBundle(fontList.get(i)));
				}
			} else {
				Bundle fontBundle = (Bundle) res;
				fonts.add(parseFontBundle(fontBundle));
			}
		} catch (IOException e) {
			// On a read failure the method still returns, with whatever fonts were parsed before
			// the error.
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return fonts;
	}

	private FontItem getFontFromSdcard(String name, String type, String typeFace) {
		FontItem font = new FontItem(name);
		font.addStyle(getStyleFromSdcard(type, typeFace));
		return font;

	}

	private StyleItem getStyleFromSdcard(String type, String typeFace) {
		return new StyleItem(this, type, typeFace);
	}

	private FontItem parseFontBundle(Bundle b) {
		FontItem font = new FontItem(b.getString("name"));

		// The same single-versus-list handling as for fonts applies to the styles of one font.
		Parcelable res = b.getBundle("style-list").getParcelable("style");
		if (res instanceof Bundle) {
			Bundle styleBundle = (Bundle) res;
			font.addStyle(parseStyleBundle(styleBundle));
		} else {
			ParcelableBundleArrayList styleList = (ParcelableBundleArrayList) res;
			for (int i = 0; i < styleList.size(); i++) {
				font.addStyle(parseStyleBundle(styleList.get(i)));
			}
		}

		return font;
	}

	private StyleItem parseStyleBundle(Bundle b) {
		StyleItem s;

		s = new StyleItem(this, b.getString("name"), b.getString("res"));

		return s;
	}

	public void onBtnMenuItemClick(View v) {
		ALog.d("NewPhotoScreenActivity", "onBtnMenuItemClick");
		if (mRlHelpScreen != null) {
			mRlHelpScreen.setVisibility(View.GONE);
			mRlHelpScreen = null;
		}
		SessionData.PRODUCT_TYPE = "stamp";
		hideButton();
		itemPickDialogNewUI();

	}

	public void onBtnMenuAddPictureClick(View v) {
		if (mRlHelpScreen != null) {
			mRlHelpScreen.setVisibility(View.GONE);
			mRlHelpScreen = null;
		}
		// Clear the current selection before a new picture is added.
		photoView.setPositionImageSelected(-1);
		ALog.d("NewPhotoScreenActivity", "onBtnMenuAddPictureClick");
		// Once the flag is set, later taps show the warning without checking memory again.
		if (MemoryManager.gonnaOutOfHeapSize()) {
			mOutHeapSize = true;
		}
		if (mOutHeapSize) {
			DialogUtil.showDialog(this, getString(R.string.error), getString(R.string.out_heap_size),
					new DialogOnClickListener() {
						@Override
						public void onOKButtonOnClick() {
						}
					});
		} else {
			// NOT_LIMIT_IMAGE turns the picture cap off completely.
			if (photoView.getNumberPhoto() >= Define.NUMBER_IMAGE_ADD_MAX && !Define.NOT_LIMIT_IMAGE) {
				DialogUtil.showDialog(this, getString(R.string.error),
						String.format(getString(R.string.larger_than_max), Define.NUMBER_IMAGE_ADD_MAX),
						new DialogOnClickListener() {
							@Override
							public void onOKButtonOnClick() {

							}
						});
			} else {
				hideButton();
				showPhotoDialog();
			}
		}
	}

	public void onBtnMenuBackgroundClick(View v) {
		ALog.d("NewPhotoScreenActivity", "onBtnMenuBackgroundClick");
		if (mRlHelpScreen != null) {
			mRlHelpScreen.setVisibility(View.GONE);
			mRlHelpScreen = null;
		}
		if (MemoryManager.gonnaOutOfHeapSize()) {
			mOutHeapSize = true;
		}
		if (mOutHeapSize) {
			DialogUtil.showDialog(this, getString(R.string.error), getString(R.string.out_heap_size_background),
					new DialogOnClickListener() {
						@Override
						public void onOKButtonOnClick() {
						}
					});
		} else {
			SessionData.PRODUCT_TYPE = "background";
			hideButton();
			backgroundPickDialogNewUI();
		}
	}

	@SuppressWarnings("deprecation")
	public void onBtnMenuAddTextClick(View v) {
		ALog.d("NewPhotoScreenActivity", "onBtnAddTextClick");
		if (mRlHelpScreen != null) {
			mRlHelpScreen.setVisibility(View.GONE);
			mRlHelpScreen = null;
		}
		// Fonts may still be loading; the text dialog needs at least one font with one style.
		if (mFonts == null || mFonts.size() == 0) {
			DialogUtil.showDialog(this, R.string.loading, R.string.loading_font).show();
		} else {
			sIsShowingTextDialog = true;
			hideButton();
			TextDrawable.isOldText = false;
			FontItem firstFont = mFonts.get(0);
			// The first style of the first font is the default typeface for new text.
			TextDrawable textDraw = new TextDrawable("", TextDrawable.DEFAULT_TEXT_COLOR,
					TextDrawable.DEFAULT_TEXT_SIZE, ((StyleItem) firstFont.getStyles().get(0)).getTf(),
					firstFont.getName(), "-", 1);

			mTextDialog = new AddTextDialogFragment(this, textDraw, this.mFonts, new OnFinishCallback() {
				public void onFinished(TextDrawable d, String object) {
					ALog.e("font product identifier", object + "_");
					photoView.addImage(d, object, ImageEntityType.TEXT);
					// mListProductUsed and mListProducrUsedCount are parallel lists sharing
					// indexes. A new identifier gets count 1; a repeat increments its count, so
					// identifiers stay unique. Text without an identifier is not counted.
					if (object != null) {
						if (!mListProductUsed.contains(object)) {
							mListProductUsed.add(object);
							mListProducrUsedCount.add(new Integer(1));
						} else {
							int index = mListProductUsed.indexOf(object);
							int count = mListProducrUsedCount.get(index);
							mListProducrUsedCount.set(index, count + 1);
						}
					}
					Runnable runner = new Runnable() {

						@Override
						public void run() {
							saveImageItemDraft();

						}
					};
					// The draft is saved off the UI thread so the dialog callback returns at once.
					Thread t = new Thread(runner);
					t.start();
				}
			});
			mTextDialog.show(this.getSupportFragmentManager(), "");
			// Attach the dialog fragment now rather than on a later pass of the main loop.
			this.getSupportFragmentManager().executePendingTransactions();
		}
	}

	public void onBtnFontPlusClick() {
		if (MemoryManager.gonnaOutOfHeapSize()) {
			mOutHeapSize = true;
		}
		if (mOutHeapSize) {
			DialogUtil.showDialog(this, getString(R.string.error), getString(R.string.out_heap_size),
					new DialogOnClickListener() {
						@Override
						public void onOKButtonOnClick() {
						}
					});
		} else {
			if (HttpUtils.internetAvailable(this)) {
				Boolean login = false;
				AccountManager accountManager = AccountManager.get(this);
				Account account[] = accountManager.getAccounts();
				// The font store is opened only when a Google account exists on the device.
				for (Account a : account) {
					if (a.type.equals("com.google")) {
						login = true;
					}
				}
				if (login) {
					HomeScreenActivity.sIsNewFont = false;
					SessionData.PRODUCT_TYPE = "font";
					// API 14 and up use the web store with request 1010. Older versions save the
					// current font count first, open the featured screen with request 255, and
					// close the text dialog.
					if (Build.VERSION.SDK_INT >= 14) {
						Intent intentFeatured = new Intent(this, WebStoreActivity.class);
						startActivityForResult(intentFeatured, 1010);
					} else {
						SharedPreferences.Editor editor = SessionData.getPrefs().edit();
						editor.putInt("number_font", HomeScreenActivity.sNumberFont).commit();
						Intent intentFeatured = new Intent(this, FeaturedActivity.class);
						startActivityForResult(intentFeatured, 255);
						mTextDialog.dismiss();
					}
				} else {
					AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
					// Set Dialog Title
					helpBuilder.setTitle(getString(R.string.error));
					helpBuilder.setMessage(getString(R.string.setup_ggPlay));
					helpBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(getResources()
										.getString(R.string.app_google_play_app, "")))));
							} catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(getResources()
										.getString(R.string.app_google_play_html, "")))));
							}
						}
					});

					helpBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing
						}
					});
					// Remember, create doesn't show the dialog
					AlertDialog helpDialog = helpBuilder.create();
					helpDialog.show();
				}
			} else {
				DialogUtil.showDialog(this, R.string.error, R.string.internet_error_message).show();
			}
		}
	}

	public void onBtnMenuRedoClick(View v) {
		ALog.d("NewPhotoScreenActivity", "onBtnMenuRedoClick");
		try {
			photoView.redo();
		} catch (IndexOutOfBoundsException e) {
			ALog.e("Redo: index out of bound exception",
					"Redo button: index out of bound exception");
			e.printStackTrace();
		}
	}

	public void onBtnNewScreenCancel(View v) {
		sIsNotSave = false;
		cancelSaveDraftAsync();
		showCancelDialog();
	}

	public void onBtnNewScreenTutorial(View v) {
		Intent intentFeatured = new Intent(this, TutorialScreenActivity.class);
		startActivityForResult(intentFeatured, 9992);
	}

	public void onBtnNewScreenOk(View v) {
		ALog.i("NEW SCREEN OK BUTTON", "onBtnNewScreenOk");
		cancelSaveDraftAsync();
		ArrayList<String> listProductIdFinal = new ArrayList<String>();
		// Products whose count has dropped to 0 have all their items deleted and are left out. The
		// background identifier is counted separately and added once.
		for (String productId : mListProductUsed) {
			int index = mListProductUsed.indexOf(productId);
			ALog.e("item product count", String.valueOf(mListProducrUsedCount.get(index)) + " _");
			if (mListProducrUsedCount.get(index) > 0) {
				listProductIdFinal.add(productId);
			}
		}
		if (mBackgroundProductIdentifier != null) {
			listProductIdFinal.add(mBackgroundProductIdentifier);
		}
		ALog.e("item product length", mListProductUsed.size() + " _");
		mBtnNewScreenOk = (Button) findViewById(R.id.btnNewScreenOk);
		// Disabled so a second tap cannot start another save.
		mBtnNewScreenOk.setEnabled(false);
		sIsNotSave = false;
		// Clear the selection and redraw before the picture is saved.
		PhotoView.sSelected = false;
		photoView.invalidate();

		// A new photo is passed to the save screen with its product list. An edited photo drops
		// its draft and is written straight to the database.
		if (!SessionData.IS_EDIT_PHOTO) {
			ALog.i("NEW SCREEN OK BUTTON", "NEW PHOTO");
			Intent intent = new Intent(this, SavePhotoActivityNew.class);
			intent.putStringArrayListExtra("list_product", listProductIdFinal);
			startActivityForResult(intent, 9994);
		} else {
			ALog.i("NEW SCREEN OK BUTTON", "EDIT PHOTO");
			deleteDraft();
			new SaveFileToDatabase().execute();
		}
	}

	public void onBtnBackPrintClick(View v) {
		sIsNotSave = false;
		cancelSaveDraftAsync();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The draft is deleted on a background thread and finish() runs without waiting
				// for it.
				deleteDraft();
			}
		}).start();
		finish();
	}

	public void onBtnDonePrintClick(View v) {
		ALog.i("NEW SCREEN DONE BUTTON", "onBtnDonePrintClick");
		mIsClickDonePrint = true;
		// Here the draft is deleted on the UI thread, before the print save starts.
		deleteDraft();
		new SavePrintPhotoTempToDatabase().execute();
	}

	public void onClickMoveToTrash(View v) {
		if (mCurrentSelectedImg != null) {
			String productIdentifier = null;
			String path = ((ImageItem) mCurrentSelectedImg).getmFileName();
			if (path != null) {
				// Downloaded item paths are the prefix followed by the numeric item id, so
				// "__ITEMDOWNLOADEDPREFIX42" gives id 42. The identifier comes from that item's
				// category, and a non-numeric rest makes parseInt throw.
				if (path.contains("__ITEMDOWNLOADEDPREFIX")) {
					int id = Integer.parseInt(path.replace("__ITEMDOWNLOADEDPREFIX", ""));
					TableItemProduct product = TableItemProduct.getItemById(SessionData.getReadableDb(),
							id);
					TableItemCategory cate = TableItemCategory.getCategoryById(SessionData.getReadableDb(),
							product.getCategoryId());
					productIdentifier = cate.getProductIdentifier();
				}
			}
			// Text items carry their own product identifier, which overrides the path lookup.
			if (((ImageItem) mCurrentSelectedImg).getmType().equals(ImageEntityType.TEXT)) {
				productIdentifier = ((ImageItem) mCurrentSelectedImg).getProductIdentifier();
			}
			ALog.e("PRODUCT IDENTIFIER", productIdentifier + "___");
			// Only the count goes down; the entry stays, and a count of 0 is filtered out when
			// saving. Photos have no identifier and change no count.
			if (mListProductUsed.contains(productIdentifier)) {
				int index = mListProductUsed.indexOf(productIdentifier);
				int count = mListProducrUsedCount.get(index);
				mListProducrUsedCount.set(index, count - 1);
			}
			photoView.delete(mCurrentSelectedImg);
			// Removed from the view first, then from the saved draft.
			deleteImageItemDraft((ImageItem) mCurrentSelectedImg);
		}
		hideButton();
	}

	public void onClickMoveToFront(View v) {
		if (mCurrentSelectedImg != null) {
			photoView.moveToFront(mCurrentSelectedImg);
		}
	}

	public void onClickMoveToBottom(View v) {
		if (mCurrentSelectedImg != null) {
			photoView.moveToBottom(mCurrentSelectedImg);
		}
	}



	public void onClickEditText(View view) {
		// While the fonts are still loading, only a loading dialog is shown.
		if (mFonts == null) {
			DialogUtil.showDialog(this,
					R.string.loading,
					R.string.loading_font).show();
		} else {
			sIsShowingTextDialog = true;

			if (mCurrentSelectedImg != null) {
				ImageItem item = (ImageItem) mCurrentSelectedImg;
				String oldProductIdentifier = item.getProductIdentifier();

				ALog.e("old text prouct", oldProductIdentifier + "_");
				// update number text used
				if (mListProductUsed.contains(oldProductIdentifier)) {
					// mListProductUsed and mListProducrUsedCount are parallel lists, and the same
					// index refers to one product in both. The old text's count drops by one here,
					// for example from 2 to 1. Its entry keeps its slot even when the count
					// reaches 0.
					int index = mListProductUsed.indexOf(oldProductIdentifier);
					int count = mListProducrUsedCount.get(index);
					mListProducrUsedCount.set(index, count - 1);
				}

				Drawable drawable = item.getmDrawable();

				if (drawable instanceof TextDrawable) {
					final TextDrawable oldText = new TextDrawable(
							(TextDrawable) drawable);

					mTextDialog = new AddTextDialogFragment(this,
							(TextDrawable) drawable, mFonts,
							new AddTextDialogFragment.OnFinishCallback() {

								@Override
								public void onFinished(
										final TextDrawable textDrawable,
										final String productIdentifier) {
									ALog.e("new text prouct", productIdentifier
											+ "_");

									// replace with old
									photoView.editText(mCurrentSelectedImg,
											oldText, productIdentifier);

									// hide buttons
									hideButton();

									// update number text used
									if (!mListProductUsed
											.contains(productIdentifier)) {
										// A new identifier is appended to both lists together so
										// the indices stay aligned, starting with a count of 1.
										mListProductUsed.add(productIdentifier);
										mListProducrUsedCount.add(1);
									} else {
										int index = mListProductUsed
												.indexOf(productIdentifier);
										int count = mListProducrUsedCount
												.get(index);
										mListProducrUsedCount.set(index,
												count + 1);
									}

									Runnable runnable = new Runnable() {
										@Override
										public void run() {
											updateMetadataImageItemDraft(item);
										}
									};
									// The draft metadata is written on a separate thread, off the
									// UI thread.
									Thread t = new Thread(runnable);
									t.start();
								} // end onFinished addtextdialog
							}); // end AddTextDialogFragment

					mTextDialog.show(getSupportFragmentManager(), "");

					// Runs the show() commit now instead of on a later main-loop pass, so the
					// dialog fragment is attached before this method returns.
					getSupportFragmentManager().executePendingTransactions();
				}
			}
		}
	}

	public void onClickPhotoClip(View view) {
		// This check only ever sets the flag to true. Once set, every later clip request shows the
		// error dialog.
		if (MemoryManager.gonnaOutOfHeapSize()) {
			mOutHeapSize = true;
		}

		if (mOutHeapSize) {
			DialogUtil.showDialog(this, getString(R.string.error),
					getString(R.string.out_heap_size_clip),
					new DialogUtil.DialogOnClickListener() {

						@Override
						public void onOKButtonOnClick() {

						}
					});
		} else {

			if (mCurrentSelectedImg != null) {

				ImageItem imageItem = (ImageItem) mCurrentSelectedImg;
				Drawable drawable = imageItem.getmDrawable();

				// Pass the Source bitmap to next page crop image portion
				CropImageActivity2.setSourceBitmap(EncodeImageUtil
						.drawableToBitmap(drawable));

				Intent i = new Intent(NewEditPhotoActivity.this,
						CropImageActivity2.class);

				// The crop result comes back under request code 9993.
				startActivityForResult(i, 9993);

				overridePendingTransition(R.anim.slide_in_bottom,
						R.anim.slide_out_to_top);
			}
		}
	}

	public void onClickBarOk(View v) {
		hideButton();
		photoView.mIsMultitouch = true;
		PhotoView.sIsSelectObject = false;
		photoView.invalidate();
	}

	@Override
	public void onBackPressed() {
		// When opened from the print flow, back only deletes the draft on a background thread. No
		// cancel dialog is shown.
		if (mFromPrintCombini) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					deleteDraft();
				}
			}).start();

		} else {
			cancelSaveDraftAsync();
			showCancelDialog();
		}
	}

	// set background to photoView
	public void addBackgroundToScreen() {
		ALog.i("", "addBackgroundToScreen mBackgroundPath: "
				+ mBackgroundPath);

		try {
			// A path containing the IF_IS_GET_IMAGE_FROM_WEB marker is loaded from the web, and
			// any other path is read as a local file. A null path or marker throws here, and the
			// catch below only logs it.
			if (mBackgroundPath.indexOf(IF_IS_GET_IMAGE_FROM_WEB) != -1) { // if
																			// download
																			// online
																			// background
				if (HttpUtils.internetAvailable(this)) {
					new LoadingBackgroundFromWeb().execute(mBackgroundPath);

				} else {
					DialogUtil.showDialog(this,
							R.string.error,
							R.string.internet_error_message).show();
				}

			} else { // if select background from sdcard

				Bitmap bm = BitmapUtil.getBitmapFromSdCard(mBackgroundPath,
						getResources());

				// save it to suitable location for background draft
				File f = BitmapUtil
						.createImageFile(BitmapUtil.createDirectory("temp"));
				FileOutputStream fOut = new FileOutputStream(f);
				try {
					bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				} catch (RuntimeException e) {
					fOut.close();
					throw e;
				}

				// The draft now points at the temp PNG copy, and the drawable below is decoded
				// from that copy.
				mBackgroundPath = f.getAbsolutePath();

				fOut.flush();
				fOut.close();

				bm.recycle();

				float screenW = photoView.getWidth();
				float screenH = photoView.getHeight();

				mBackgroundDrawable = DecodeImageUtil.decodeFileToDrawable(this,
						mBackgroundPath, screenW, screenH);

				if (mBackgroundDrawable != null) {
					// setBackground exists from API 16. Older versions use setBackgroundDrawable.
					if (Build.VERSION.SDK_INT >= 16) {
						photoView.setBackground(mBackgroundDrawable);
					} else {
						photoView.setBackgroundDrawable(mBackgroundDrawable);
					}
				} else {
					// If decoding fails, the view falls back to a plain white background.
					photoView.setBackgroundColor(Color.WHITE);
				}
			}

		} catch (IOException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());

		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
	}

	public void setBackgroundFromStack(Drawable oldDrawable) {
		// A null drawable means no background: the view turns white and the draft background
		// fields are reset.
		if (oldDrawable == null) {
			isNewBackground = false;
		}
		mBackgroundDrawable = oldDrawable;
		Runnable runner = new Runnable() {

			@Override
			public void run() {
				updateBackgroundDraft();
			}
		};
		Thread t = new Thread(runner);
		t.start();

		if (mBackgroundDrawable != null) {
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				photoView.setBackground(mBackgroundDrawable);
			} else {
				photoView.setBackgroundDrawable(mBackgroundDrawable);
			}
		} else {
			photoView.setBackgroundColor(Color.WHITE);

			// clear the background draft data
			mBackgroundPath = null;
			mBackgroundCategoryID = -1;
			mBackgroundProductIdentifier = null;
		}
	}



    private class LoadFontCategory extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SessionData.PRODUCT_TYPE = "font";
        }

        @Override
        protected Void doInBackground(Void... params) {
            mFontCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(
                    SessionData.getReadableDb(), "font");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Font products are loaded only after the font categories are available.
            new LoadFontProduct().execute();
            super.onPostExecute(result);
        }
    }

    /**
     * Dispatches results from the pickers, camera, crop, background, save and tutorial screens by
     * request code. Most branches also trigger the pending draft load first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        ALog.e("onActivityResult", "onActivityResultttttttttttttt !" + mHasNotLoadedDraft);

        // Every result clears the "is_capture_photo" flag before dispatching, whatever the request
        // code.
        SharedPreferences pref = getSharedPreferences("NewEditPhotoActivity", 0);
        pref.edit().putBoolean("is_capture_photo", false).commit();

        switch (requestCode) {

            case 1010:

                ALog.e("onActivityResult", "VIEW_FEATURE_REQUEST_CODE");

                AsyncTask<Void, Void, Void> loadItemCategory = new LoadItemCategory();
                AsyncTask<Void, Void, Void> loadBackgroundCategory = new LoadBackgroundCategory();
                AsyncTask<Void, Void, Void> loadFontCategory = new LoadFontCategory();

                // On API 11 and later the three loaders run in parallel on the thread pool, since
                // execute() would run them one after another there. Each onPreExecute overwrites
                // SessionData.PRODUCT_TYPE on this thread as it is started, so "font" is the value
                // left afterwards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    loadItemCategory.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    loadBackgroundCategory.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    loadFontCategory.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    loadItemCategory.execute();
                    loadBackgroundCategory.execute();
                    loadFontCategory.execute();
                }

                break;

            case 9990:
                ALog.e("onActivityResult", "VIEW_FEATURE_REQUEST_CODE");
                new LoadItemCategory().execute();
                break;

            case 1001:
                ALog.e("onActivityResult", "VIEW_FEATURE_REQUEST_CODE_BACKGROUND");
                new LoadBackgroundCategory().execute();
                break;

            case 9995:

                ALog.e("onActivityResult", "FACEBOOK_ALBUMS_PICKER_REQUEST_CODE");

                break;

            case 9997:

                ALog.e("onActivityResult", "GET_IMAGE_GALLERY_DEVICE_REQUEST_CODE- data: ");

                if (resultCode == RESULT_OK && data != null) {

                    String picturePath = null;
                    Uri selectedImage = data.getData();
                    // Content URIs are resolved to a file path through the MediaStore DATA column.
                    // Other schemes use the URI path directly. If the query yields no cursor, the
                    // NullPointerException is caught and picturePath stays null, so nothing is
                    // added.
                    if (selectedImage.getScheme().startsWith("content")) {
                        String[] filePathColumn = {
                            MediaStore.Images.Media.DATA
                        };
                        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn,
                                null, null, null);
                        try {
                            cursor.moveToFirst();
                        } catch (NullPointerException npe) {
                            ALog.e("TAG", "ERROR = " + npe.getMessage());
                        }
                        ALog.e("onActivityResult", "cursor.moveToFirst()");
                        if (cursor != null && cursor.getCount() > 0) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            picturePath = cursor.getString(columnIndex);
                            cursor.close();
                        }
                    } else {
                        picturePath = selectedImage.getPath();
                    }

                    if (picturePath != null) {

                        // Any draft load still in progress is dismissed and cancelled, so it
                        // cannot overwrite the newly picked image.
                        if (mLoadDraft != null) {
                            mLoadDraft.dialog.dismiss();
                            mLoadDraft.cancel(true);
                        }

                        // While a draft is still waiting to load, the picked image is not placed
                        // on the canvas. The draft is reloaded instead, and the path is kept in
                        // mPicturePath unless a template was pressed, which gets an error dialog.
                        if (mHasNotLoadedDraft) {
                            mHasNotLoadedDraft = false;

                            if (mIsTemplatePhotoPress) {
                                mIsTemplatePhotoPress = false;
                                DialogUtil.showDialog(NewEditPhotoActivity.this,
                                        R.string.error,
                                        R.string.get_image_error_message)
                                        .show();
                            } else {
                                mPicturePath = picturePath;
                            }

                            // A negative mDraftUsedId is passed to the loader as is. Otherwise
                            // mDraftUsedId is ignored and the stored draft file's id is used, and
                            // nothing loads if there is none. The same rule repeats in every
                            // branch below.
                            if (mDraftUsedId < 0) {
                                new LoadDraftFromDatabase(true).execute(mDraftUsedId);
                                ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
                            } else {
                                TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData
                                        .getWriteableDb());
                                if (tdf != null) {
                                    new LoadDraftFromDatabase(true).execute(tdf.getId());
                                    ALog.e("onActivityResult", "mRunDraft true");
                                }
                            }

                        } else {

                            if (picturePath != null) {

                                // Paths containing the IF_IS_GET_IMAGE_FROM_WEB marker are
                                // downloaded by LoadingPhotoFb, and only when a connection is
                                // available. All others are read from storage.
                                if (picturePath.indexOf(IF_IS_GET_IMAGE_FROM_WEB) == -1) {

                                    ImageItem image = (ImageItem) photoView.getCurrentSelectedImg();

                                    if (image != null) {

                                        // When the selected item is a template slot, the picked
                                        // image goes to the crop dialog to fill that slot instead
                                        // of being added as a new photo.
                                        if (image.isTemplate()) {

                                            openCropDialog(BitmapUtil.getBitmapFromSdCard(
                                                    picturePath, getResources()));

                                        } else {

                                            photoView.addImage(BitmapUtil.getDrawableFromSdCard(
                                                    picturePath, getResources()),
                                                    ImageEntityType.PHOTO);
                                        }

                                    } else {
                                        photoView.addImage(BitmapUtil.getDrawableFromSdCard(
                                                picturePath, getResources()),
                                                ImageEntityType.PHOTO);
                                    }

                                    // The draft is saved off the UI thread after the canvas
                                    // change. The same pattern follows every add below.
                                    Runnable runner = new Runnable() {

                                        @Override
                                        public void run() {
                                            saveImageItemDraft();

                                        }
                                    };
                                    Thread t = new Thread(runner);
                                    t.start();

                                } else {
                                    // load image from the web
                                    if (HttpUtils.internetAvailable(NewEditPhotoActivity.this)) {
                                        new LoadingPhotoFb().execute(picturePath);
                                    } else {
                                        DialogUtil.showDialog(NewEditPhotoActivity.this,
                                                R.string.error,
                                                R.string.internet_error_message).show();
                                    }
                                }
                            }
                        }

                        ALog.e("onActivityResult", "photoView.toString(): " + picturePath);
                    }

                } else {
                    if (mHasNotLoadedDraft) {
                        mHasNotLoadedDraft = false;

                        if (mDraftUsedId < 0) {
                            new LoadDraftFromDatabase(true).execute(mDraftUsedId);

                            ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
                        } else {
                            TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData
                                    .getWriteableDb());
                            if (tdf != null) {
                                new LoadDraftFromDatabase(true).execute(tdf.getId());
                                ALog.e("onActivityResult", "mRunDraft true");
                            }
                        }
                    }
                }

                mIsTemplatePhotoPress = false;
                break;

            case 9998:

                ALog.e("onActivityResult", "CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, mPhotoDirPath: "
                        + mPhotoDirPath);
                // Any result other than RESULT_CANCELED is treated as a captured photo.
                if (resultCode != RESULT_CANCELED) {
                    ALog.e("RESULT_CANCELED", "RESULT_CANCELED false");
                    // mPhotoDirPath is null when the activity was recreated while the camera was
                    // open. The capture path is then restored from the "image_path" preference.
                    if (mPhotoDirPath == null) {
                        SharedPreferences prefs = getSharedPreferences("NewEditPhotoActivity", 0);
                        mPhotoDirPath = prefs.getString("image_path", "");
                    }
                    if (mHasNotLoadedDraft) {
                        mHasNotLoadedDraft = false;
                        if (mLoadDraft != null) {
                            mLoadDraft.dialog.dismiss();
                            mLoadDraft.cancel(true);
                        }
                        if (mIsTemplatePhotoPress) {
                            mIsTemplatePhotoPress = false;
                            DialogUtil.showDialog(NewEditPhotoActivity.this,
                                    R.string.error,
                                    R.string.get_image_error_message)
                                    .show();
                        } else {
                            mPhotoDirPath = null;
                        }
                        if (mDraftUsedId < 0) {
                            new LoadDraftFromDatabase(true).execute(mDraftUsedId);
                            ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
                        } else {
                            TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData
                                    .getWriteableDb());
                            if (tdf != null) {
                                new LoadDraftFromDatabase(true).execute(tdf.getId());
                                ALog.e("onActivityResult", "mRunDraft true");
                            }
                        }

                    } else {
                        // Decoding or adding the captured file can fail. The exception is logged
                        // and the canvas is left unchanged.
                        try {
                            ImageItem image = (ImageItem) photoView.getCurrentSelectedImg();

                            if (image != null) {

                                if (image.isTemplate()) {

                                    openCropDialog(BitmapUtil.getBitmapFromSdCard(mPhotoDirPath,
                                            getResources()));

                                } else {
                                    photoView.addImage(BitmapUtil.getDrawableFromSdCard(
                                            mPhotoDirPath, getResources()), ImageEntityType.PHOTO);
                                }

                            } else {
                                photoView.addImage(BitmapUtil.getDrawableFromSdCard(mPhotoDirPath,
                                        getResources()), ImageEntityType.PHOTO);
                            }

                            Runnable runner = new Runnable() {

                                @Override
                                public void run() {
                                    saveImageItemDraft();

                                }
                            };
                            Thread t = new Thread(runner);
                            t.start();
                        } catch (Exception e) {
                            ALog.e("TAG", "ERROR = " + e.getMessage());
                        }
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    if (mHasNotLoadedDraft) {
                        mHasNotLoadedDraft = false;

                        if (mDraftUsedId < 0) {
                            new LoadDraftFromDatabase(true).execute(mDraftUsedId);
                            ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
                        } else {
                            TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData
                                    .getWriteableDb());
                            if (tdf != null) {
                                new LoadDraftFromDatabase(true).execute(tdf.getId());
                                ALog.e("onActivityResult", "mRunDraft true");
                            }
                        }
                    }
                    ALog.e("RESULT_CANCELED", "RESULT_CANCELED false");
                }
                mIsTemplatePhotoPress = false;

                break;

            case 9999:
                ALog.e("onActivityResult", "BACKGROUND_REQUEST_CODE");
                if (resultCode == RESULT_OK && data != null) {

                    // The current background is pushed before being replaced, so the change can be
                    // undone. The same push happens for gallery backgrounds under request 1000.
                    photoView.pushChangeBackgroundToStack(mBackgroundDrawable);
                    isNewBackground = true;

                    String name = data.getStringExtra("path");

                    mIsGalleryBackground = data.getBooleanExtra("is_gallery", false);

                    // Gallery backgrounds have no category or name: the category id is -1 and the
                    // name is empty, and the path is kept as returned.
                    if (mIsGalleryBackground) {
                        mBackgroundPath = name;
                        mBackgroundCategoryID = -1;
                        mBackgroundName = "";

                        if (mHasNotLoadedDraft) {
                            mHasNotLoadedDraft = false;

                            if (mDraftUsedId < 0) {
                                new LoadDraftFromDatabase(true).execute(mDraftUsedId);
                                ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
                            } else {
                                TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData
                                        .getWriteableDb());
                                if (tdf != null) {
                                    new LoadDraftFromDatabase(true).execute(tdf.getId());
                                    ALog.e("onActivityResult", "mRunDraft true");
                                }
                            }

                        } else {

                            addBackgroundToScreen();

                        }

                        ALog.e("onActivityResult", "BACKGROUND_REQUEST_CODE mIsGalleryBackground");
                    } else {
                        ALog.e("onActivityResult", "BACKGROUND_REQUEST_CODE NOT NOT mIsGalleryBackground");
                        float screenWidth = photoView.getWidth();
                        float screenHeight = photoView.getHeight();

                        // Downloaded backgrounds arrive as "__ITEMDOWNLOADEDPREFIX" followed by
                        // the numeric product id. The image bytes, category and name come from the
                        // product row, and the product identifier comes from its category.
                        if (name.contains("__ITEMDOWNLOADEDPREFIX")) {
                            mBackgroundPath = name;
                            TableItemProduct toSaveItemObject = TableItemProduct.getItemById(
                                    SessionData.getReadableDb(),
                                    Integer.parseInt(mBackgroundPath.replace(
                                            "__ITEMDOWNLOADEDPREFIX", "")));

                            byte[] imgbg = toSaveItemObject.getItemBytes();
                            // The background is decoded at the size of photoView, not the device
                            // screen.
                            mBackgroundDrawable = DecodeImageUtil.decodeBlobToDrawable(imgbg,
                                    (int) screenWidth, (int) screenHeight, getResources());
                            mBackgroundCategoryID = toSaveItemObject.getCategoryId();
                            mBackgroundName = toSaveItemObject.getName();
                            try {
                                TableItemCategory cate = TableItemCategory.getCategoryById(SessionData.getReadableDb(),
                                        toSaveItemObject.getCategoryId());
                                final String productIdentifier = cate.getProductIdentifier();
                                ALog.e("PRODUCT IDENTIFIER", productIdentifier + "___");

                                mBackgroundProductIdentifier = productIdentifier;
                                Runnable runner = new Runnable() {

                                    @Override
                                    public void run() {
                                        updateBackgroundDraft();

                                    }
                                };
                                Thread t = new Thread(runner);
                                t.start();
                            } catch (java.lang.IllegalArgumentException e) {
                                ALog.i("Failure delivering result ResultInfo",
                                        "Failure delivering result ResultInfo");
                            }
                        } else {
                            // Any other name is a bundled asset under "background/". Like gallery
                            // backgrounds, it has category -1 and an empty name.
                            mBackgroundPath = "background/" + name;
                            AssetManager assests = getAssets();
                            InputStream stream;
                            try {
                                stream = assests.open(mBackgroundPath);
                                mBackgroundDrawable = DecodeImageUtil.decodeStreamToDrawable(stream,
                                        (int) screenWidth, (int) screenHeight, getResources());
                                mBackgroundCategoryID = -1;
                                mBackgroundName = "";

                                Runnable runner = new Runnable() {

                                    @Override
                                    public void run() {
                                        updateBackgroundDraft();

                                    }
                                };
                                Thread t = new Thread(runner);
                                t.start();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }

                        // A failed decode leaves a plain white background. setBackground needs API
                        // 16, so older devices use the deprecated setter.
                        if (mBackgroundDrawable != null) {
                            if (Build.VERSION.SDK_INT >= 16) {
                                photoView.setBackground(mBackgroundDrawable);
                            } else {
                                photoView.setBackgroundDrawable(mBackgroundDrawable);
                            }
                        } else {
                            photoView.setBackgroundColor(Color.WHITE);
                        }
                    }

                } else if (resultCode == RESULT_CANCELED) {
                    if (mHasNotLoadedDraft) {
                        mHasNotLoadedDraft = false;

                        if (mDraftUsedId < 0) {
                            new LoadDraftFromDatabase(true).execute(mDraftUsedId);
                            ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
                        } else {
                            TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData
                                    .getWriteableDb());
                            if (tdf != null) {
                                new LoadDraftFromDatabase(true).execute(tdf.getId());
                                ALog.e("onActivityResult", "mRunDraft true");
                            }
                        }
                    }
                    ALog.e("RESULT_CANCELED", "RESULT_CANCELED false");
                }
                // Whatever the result, the product type goes back to "stamp" and the stamp
                // categories are reloaded.
                SessionData.PRODUCT_TYPE = "stamp";
                new LoadItemCategory().execute();
                break;

            case 1000:
                ALog.e("onActivityResult", "GET_BACKGROUND_GALLERY_REQUEST_CODE");
                if (resultCode == RESULT_OK && data != null) {

                    String picturePath;
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {
                        MediaStore.Images.Media.DATA
                    };
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null,
                            null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    photoView.pushChangeBackgroundToStack(mBackgroundDrawable);
                    isNewBackground = true;
                    showBackgroundFromGallery(picturePath);
                } else if (resultCode == RESULT_CANCELED && mHasNotLoadedDraft) {
                    mHasNotLoadedDraft = false;

                    if (mDraftUsedId < 0) {
                        new LoadDraftFromDatabase(true).execute(mDraftUsedId);
                        ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
                    } else {
                        TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData
                                .getWriteableDb());
                        if (tdf != null) {
                            new LoadDraftFromDatabase(true).execute(tdf.getId());
                            ALog.e("onActivityResult", "mRunDraft true");
                        }
                    }
                }
                break;

            case 9994:
                ALog.e("onActivityResult", "SAVE_PHOTO_REQUEST_CODE");
                // A successful save ends editing. The draft is deleted, and HomeScreenActivity is
                // brought back with CLEAR_TOP | SINGLE_TOP so the editor leaves the back stack.
                if (resultCode == RESULT_OK) {
                    ALog.i("SAVE_PHOTO_REQUEST_CODE", "RESULT_OK");
                    deleteDraft();
                    Intent i = new Intent(NewEditPhotoActivity.this, HomeScreenActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    finish();
                } else {
                    ALog.i("SAVE_PHOTO_REQUEST_CODE", "RESULT_CANCEL");
                }

                // Reset whether the save succeeded or was cancelled.
                sIsNotSave = true;
                break;

            case 9993:
                // The crop target is the item selected now. If nothing is selected, an OK result
                // only shows an error.
                mCurrentSelectedImg = photoView.getCurrentSelectedImg();
                ALog.e("onActivityResult", "CROP_PHOTO_REQUEST_CODE \n" + SessionData.getScaleImage()
                        + "\n" + SessionData.getRotationImage());
                // The draft is reloaded here for any crop result, unless the "draft_empty"
                // preference is set.
                if (mHasNotLoadedDraft) {
                    mHasNotLoadedDraft = false;
                    SharedPreferences prefs = getSharedPreferences("NewEditPhotoActivity", 0);
                    ALog.e("draft_empty", prefs.getBoolean("draft_empty", false) + "");
                    if (!prefs.getBoolean("draft_empty", false)) {
                        if (mDraftUsedId < 0) {
                            new LoadDraftFromDatabase(true).execute(mDraftUsedId);
                            ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);

                        } else {
                            TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData
                                    .getWriteableDb());
                            if (tdf != null) {
                                new LoadDraftFromDatabase(true).execute(tdf.getId());
                                ALog.e("onActivityResult", "mRunDraft true");
                            }
                        }
                    }
                }
                Bitmap bitmap;
                if (resultCode == RESULT_OK) {
                    ALog.i("ON RESULT", "CROP_PHOTO_REQUEST_CODE OK");
                    if (mCurrentSelectedImg == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        builder.setTitle("Error")
                                .setMessage(R.string.msg_error_crop)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                    }
                                });
                        AlertDialog alert = builder.create();

                        alert.show();

                    } else {

                        try {

                            bitmap = CropImageActivity2.getCroppedBitmap();

                            // A template slot keeps its own width and height, so the crop is
                            // resized to fit the slot.
                            if (((ImageItem) mCurrentSelectedImg).isTemplate()) {
                                ALog.i("newedit", "photo temp drawable:" + mCurrentSelectedImg.getHeight());
                                bitmap = resizeBitMapTemplate(bitmap, mCurrentSelectedImg.getWidth(),
                                        mCurrentSelectedImg.getHeight());
                                ALog.i("newedit", "photo temp bitmap:" + bitmap.getHeight());
                            } else {
                                // A free photo is scaled back by the inverse of the scale used for
                                // cropping. Example: a scale of 2.0 gives a factor of 0.5.
                                bitmap = resizeBitMap(bitmap, 1.0f / SessionData.getScaleImage());
                            }
                            if (bitmap != null) {
                                // The shared cropped bitmap is cleared only after a usable result
                                // exists.
                                CropImageActivity2.clearCroppedBitmap();
                                Drawable result = new BitmapDrawable(getResources(), bitmap);
                                final long id = ((ImageItem) mCurrentSelectedImg).getId();
                                // The index is taken before setCroppedImaged. The drawable is then
                                // read back from that slot, so the bytes written to TablePhoto are
                                // the ones the view actually holds, not the local result.
                                int index = photoView.getmImages().indexOf(mCurrentSelectedImg);
                                photoView.setCroppedImaged(mCurrentSelectedImg, result);
                                Drawable d = ((ImageItem) photoView.getmImages().get(index))
                                        .getmDrawable();
                                ALog.i("crop result", "drawable :" + result.getIntrinsicHeight() + " d:"
                                        + d.getIntrinsicHeight());

                                final byte[] photoData = EncodeImageUtil.encodeDrawable(d);

                                Runnable runner = new Runnable() {

                                    @Override
                                    public void run() {
                                        // The stored photo gets the cropped bytes and stops being
                                        // a template. A delayed draft save then replaces any save
                                        // still pending.
                                        TablePhoto.updatePhotoBytes(db, (int) id, photoData);
                                        TablePhoto.updateIsTemplate(db, (int) id, false);

                                        TableAlbum draftAlbum = TableAlbum.getDraftAlbum(db);
                                        cancelSaveDraftAsync();

                                        mSaveDraftAlbumAsync = new SaveDraftToAlbum();
                                        mSaveDraftAlbumAsync.execute(draftAlbum);
                                        ALog.e("save draft to album", "updatePhotoBytes CROP");

                                    }
                                };
                                Thread t = new Thread(runner);
                                t.start();

                                displayBar();

                            }
                        } catch (java.lang.IllegalArgumentException e) {
                            ALog.i("Failure delivering result ResultInfo",
                                    "Failure delivering result ResultInfo");
                        }
                    }
                } else {
                    ALog.i("ON RESULT", "CROP_PHOTO_REQUEST_CODE CANCEL");
                }
                break;
            case 9996:

                ALog.e("onActivityResult", "GET_IMAGE_GALLERY_REQUEST_CODE- data: ");

                if (resultCode == RESULT_OK && data != null) {
                    // Cancel any running draft load before the multi-select result is handled.
                    if (mLoadDraft != null) {
                        mLoadDraft.dialog.dismiss();
                        mLoadDraft.cancel(true);
                    }
                    mListSelectPath = data.getStringArrayListExtra("gallery_list_path");

                    // As with a single pick, a pending draft takes priority. The selected paths
                    // are kept in mListSelectPath but are not added here.
                    if (mHasNotLoadedDraft) {
                        mHasNotLoadedDraft = false;

                        if (mIsTemplatePhotoPress) {
                            mIsTemplatePhotoPress = false;
                            DialogUtil.showDialog(NewEditPhotoActivity.this,
                                    R.string.error,
                                    R.string.get_image_error_message)
                                    .show();
                        }

                        if (mDraftUsedId < 0) {
                            new LoadDraftFromDatabase(true).execute(mDraftUsedId);
                            ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
                        } else {
                            TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData
                                    .getWriteableDb());
                            if (tdf != null) {
                                new LoadDraftFromDatabase(true).execute(tdf.getId());
                                ALog.e("onActivityResult", "mRunDraft true");
                            }
                        }

                    } else {

                        mTranslate = 0;

                        new AsyncTask<Void, Drawable, Void>() {

                            private ProgressDialog dialog;

                            private Boolean outMaxImage = false;

                            private int count = 0;

                            @Override
                            protected void onPreExecute() {
                                dialog = new ProgressDialog(NewEditPhotoActivity.this);
                                dialog.setMessage(getResources().getString(R.string.loading));
                                dialog.setCancelable(false);
                                dialog.show();

                            }

                            @Override
                            protected Void doInBackground(Void... params) {
                                mIsLoadingPhoto = true;
                                int numberPhoto = photoView.getNumberPhoto();

                                for (int i = 0; i < mListSelectPath.size(); i++) {
                                    String path = mListSelectPath.get(i);
                                    // This counts the photos already on the canvas plus the one
                                    // about to be added. Example: max 10, 8 photos present, 3
                                    // selected: i=0 gives 9, i=1 gives 10, i=2 gives 11 and stops,
                                    // so only two are added and the limit dialog shows afterwards.
                                    // NOT_LIMIT_IMAGE disables the check.
                                    if ((i + numberPhoto + 1) > Define.NUMBER_IMAGE_ADD_MAX
                                            && !Define.NOT_LIMIT_IMAGE) {
                                        outMaxImage = true;
                                        mIsLoadingPhoto = false;
                                        break;
                                    }
                                    // mIsLoadingPhoto is cleared either on the last path or when
                                    // the limit is hit. onPostExecute clears it again in case the
                                    // list was empty.
                                    if (i == mListSelectPath.size() - 1) {
                                        mIsLoadingPhoto = false;
                                    }
                                    // Each file is decoded on the worker thread and handed to
                                    // onProgressUpdate, which adds it on the UI thread.
                                    publishProgress(BitmapUtil.getDrawableFromSdCard(path,
                                            getResources()));
                                }
                                return null;
                            }

                            @Override
                            protected void onProgressUpdate(Drawable... values) {

                                // When mOutHeapSize is set, decoded images are dropped. The error
                                // dialog appears only for the first one, because count gates it.
                                if (mOutHeapSize) {
                                    if (count == 0) {

                                        DialogUtil.showDialog(NewEditPhotoActivity.this,
                                                getString(R.string.error),
                                                getString(R.string.out_heap_size),
                                                new DialogUtil.DialogOnClickListener() {

                                                    @Override
                                                    public void onOKButtonOnClick() {

                                                    }
                                                });
                                    }
                                    count++;
                                } else {
                                    // Each added photo is shifted 50 further than the previous one
                                    // in this batch, so they don't stack exactly: the first lands
                                    // at 50, the second at 100. mTranslate is reset to 0 before
                                    // the task starts.
                                    mTranslate += 50;
                                    ImageItem image = (ImageItem) photoView
                                            .getCurrentSelectedImg();
                                    if (image != null) {
                                        // With a template slot selected, each image is offered to
                                        // the crop dialog rather than added.
                                        if (image.isTemplate()) {
                                            openCropDialog(EncodeImageUtil.drawableToBitmap(
                                                    values[0]));
                                        } else {
                                            photoView.addImage(values[0], ImageEntityType.PHOTO,
                                                    mTranslate);
                                        }
                                    } else {
                                        photoView.addImage(values[0], ImageEntityType.PHOTO,
                                                mTranslate);
                                    }

                                    Runnable runner = new Runnable() {

                                        @Override
                                        public void run() {
                                            saveImageItemDraft();

                                        }
                                    };
                                    Thread t = new Thread(runner);
                                    t.start();

                                }

                                super.onProgressUpdate(values);
                            }

                            @Override
                            protected void onPostExecute(Void result) {

                                dialog.dismiss();

                                mIsLoadingPhoto = false;
                                // The limit dialog reports the maximum number of images, not how
                                // many were skipped.
                                if (outMaxImage && !Define.NOT_LIMIT_IMAGE) {
                                    DialogUtil
                                            .showDialog(
                                                    NewEditPhotoActivity.this,
                                                    getString(R.string.error),
                                                    String.format(
                                                            getString(R.string.larger_than_max),
                                                            Define.NUMBER_IMAGE_ADD_MAX),
                                                    new DialogUtil.DialogOnClickListener() {

                                                        @Override
                                                        public void onOKButtonOnClick() {

                                                        }
                                                    });

                                }
                                super.onPostExecute(result);
                            }
                        }.execute();

                    }

                } else {

                    // A failed or empty multi-select shows an error and still triggers any pending
                    // draft load.
                    DialogUtil.alert(getApplicationContext(), getString(R.string.get_image_error));

                    if (mHasNotLoadedDraft) {
                        mHasNotLoadedDraft = false;

                        if (mDraftUsedId < 0) {
                            new LoadDraftFromDatabase(true).execute(mDraftUsedId);
                            ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
                        } else {
                            TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData
                                    .getWriteableDb());
                            if (tdf != null) {
                                new LoadDraftFromDatabase(true).execute(tdf.getId());
                                ALog.e("onActivityResult", "mRunDraft true");
                            }
                        }
                    }

                }

                // The template-press flag is cleared after every gallery result, so it applies to
                // one pick only.
                mIsTemplatePhotoPress = false;

                break;

            case 255:
                ALog.e("onActivityResult", "GET_FONT_REQUEST_CODE");
                AsyncTask<Void, Void, Void> loadFont = new LoadFontCategory();
                loadFont.execute();
                break;

            case 9991:

                ALog.e("onActivityResult", "FIRST_TUTORIAL_REQUEST_CODE");
                // After the first tutorial, first use is turned off and persisted under "first" in
                // the PAPE_PREFS file.
                SharedPreferences preferences = getSharedPreferences(SessionData.PAPE_PREFS, 0);
                SharedPreferences.Editor editor = preferences.edit();
                SessionData.setFirstUse(false);
                editor.putBoolean("first", SessionData.isFirstUse());
                editor.commit();
                // Window animations are turned off when returning from the tutorial screens.
                getWindow().setWindowAnimations(0);

                break;

            case 9992:
                ALog.e("onActivityResult", "RESULT CANCEL");
                getWindow().setWindowAnimations(0);
                break;

            default:
                break;

        }

    }



	/**
	 * Returns the most recently stored instance, which may be null.
	 */
	public static NewEditPhotoActivity getInstance() {
		return NewEditPhotoActivity.mActivity;
	}

	public ArrayList<AddTextDialogFragment.FontItem> getmFonts() {
		return mFonts;
	}

	private class GetCategoryTask extends AsyncTask<String, Void, Void> {

		JSONObject obj;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(NewEditPhotoActivity.this);
			String percent = getResources().getString(R.string.msg_download_again) + "\n" + "Downloading 0%";
			mDialog.setMessage(percent);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			// Cancelling the dialog stops whichever of the download, save and sub tasks exist. It
			// also removes the DownloadManager entry when a download id is set.
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mProgressDownload != null) {
						mProgressDownload.cancel(true);
					}
					if (mSaveDataToFile != null) {
						mSaveDataToFile.cancel(true);
					}
					if (mSubAsync != null) {
						mSubAsync.cancel(true);
					}
					// -1 means no DownloadManager request is recorded.
					if (mDownloadId != -1) {
						DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
						downloadManager.remove(mDownloadId);
					}
					
					Log.e("ProgressDownload", "canceled click");
				}
			});

			mDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			// Cleared on every run so fields from an earlier product never carry over. If the
			// request returns null the map stays empty.
			mCateData.clear();
			if (params[0].equals("%7B8107BF1C-E5B8-2773-4DAA-7AC6033AD49C%7D")) {
				mDownloadOldStampDefault = true;
			}

			String url = "https://stamp.shop.example/app/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier=" + params[0] + SMPSClient.getSMPSUserReq()+SGTKClient.getSGTKUserReq();
			ALog.e("Url",""+url);
			obj = HttpUtils.getJSONFromUrl(url);
			ALog.e("JSON",""+obj);
			try {
				if (obj == null)
					return null;
				// A missing key throws at that field, which leaves the map filled only up to that
				// point. The exception is only logged.
				mCateData.put("categoryId", obj.getString("categoryId"));
				mCateData.put("product_name", obj.getString("product_name"));
				mCateData.put("owner", obj.getString("owner"));
				mCateData.put("image", obj.getString("image").replace("\\", ""));
				mCateData.put("sell_type", obj.getString("sell_type"));
				mCateData.put("sell_from", obj.getString("sell_from"));
				mCateData.put("sell_to", obj.getString("sell_to"));
				mCateData.put("duration", obj.getString("duration"));

				String identifier = obj.getString("product_identifier");
				try {
					// The identifier is stored already URL-encoded, and that is the value handed
					// to ProgressDownload. If encoding fails, the raw identifier is kept.
					identifier = URLEncoder.encode(identifier, "utf-8");
				} catch (UnsupportedEncodingException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
				mCateData.put("product_identifier", identifier);
				mCateData.put("product_type", obj.getString("product_type"));
				mCateData.put("intro_imagr1_url", obj.getString("intro_imagr1_url"));
				mCateData.put("intro_imagr2_url", obj.getString("intro_imagr2_url"));
				mCateData.put("description_html", obj.getString("description_html"));
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A null response is reported as the item having been deleted from the server, and no
			// download starts.
			if (obj == null) {
				if(mDialog != null)
					mDialog.dismiss();
				Toast.makeText(NewEditPhotoActivity.this, getResources().getString(R.string.item_has_been_deleted_from_server), Toast.LENGTH_SHORT).show();
			}
			else{
				mProgressDownload = new ProgressDownload();
				mProgressDownload.execute(mCateData.get("product_identifier"));
			}
		}
	}

	public String getBackgroundPath() {
		return mBackgroundPath;
	}

	private Bitmap resizeBitMap(Bitmap bitmap, float scale) {
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		// Both sides are scaled by the same factor, so the aspect ratio is kept.
		width = width * scale / SessionData.getScaleDrawableToBitmap();
		height = height * scale / SessionData.getScaleDrawableToBitmap();
		Bitmap bitmapResize = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
		// The source bitmap is recycled, so callers must not use the bitmap they passed in after
		// this returns.
		bitmap.recycle();
		return bitmapResize;
	}

	private Bitmap resizeBitMapTemplate(Bitmap bitmap, int w, int h) {
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		float scale;
		// Take the smaller of the two ratios so the whole image fits inside w x h with its aspect
		// kept. For example, 2000x1000 into 500x500 gives ratios 0.25 and 0.5, so it scales by
		// 0.25 to 500x250 before the drawable-to-bitmap division.
		if ((float) w / width < (float) h / height)
			scale = (float) w / width;
		else
			scale = (float) h / height;
		ALog.i("newedit", "photo resizeBitMapTemplate:" +
				"h-w:" + height + "||" + width + "|| scale:" + scale);

		// && binds tighter than ||, so any non-zero mask id qualifies on its own. When a mask
		// applies and the crop screen is not using another mask, the bitmap is stretched to
		// exactly w x h and its aspect ratio is ignored.
		if ((mMaskId != 0 || mMaskProductId != null && !mMaskProductId.isEmpty())
				&& !CropImageActivity2.sUseOtherMask) {
			width = w / SessionData.getScaleDrawableToBitmap();
			height = h / SessionData.getScaleDrawableToBitmap();
		} else {
			width = width * scale / SessionData.getScaleDrawableToBitmap();
			height = height * scale / SessionData.getScaleDrawableToBitmap();
		}
		ALog.i("newedit", "photo resizeBitMap:h-w:" + height + "||" + width);
		Bitmap bitmapResize = Bitmap.createScaledBitmap(bitmap, (int) width,
				(int) height, true);
		bitmap.recycle();
		return bitmapResize;
	}

	private class DeleteFromDatabase extends AsyncTask<Void, Void, Void> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(NewEditPhotoActivity.this);
			dialog.setMessage(getResources().getString(R.string.deleting));
			dialog.setCancelable(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// restore the used draft, otherwise delete the file of the current draft
			if (mDraftUsedId != 0) {
				backupDraftFile();
				// The backed-up file row is restored only after the draft's rows are restored.
				TableFile.backupFile(db, mFileDraftBackup);
			} else {
				// With no draft in use, only the file linked to the current draft is removed, and
				// only when that id is positive.
				TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
				if (tdf != null) {
					int fileIdDraft = TableFile.getFileIdByDraftId(SessionData.getWriteableDb(), tdf.getId());
					ALog.e("file draft id", "delete : " + fileIdDraft + " : draftid" + tdf.getId());
					if (fileIdDraft > 0)
						TableFile.deleteFile(SessionData.getWriteableDb(), fileIdDraft);
				}
			}

			deleteDraft();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}

			// The activity closes once the delete or restore has finished, whether or not the
			// dialog dismissed cleanly.
			finish();
		}

		public void backupDraftFile() {
			ALog.e("DeleteFromDatabase", "backupDraftFile");
			// Old rows of the draft are deleted before the backups are inserted with their
			// original ids.
			TableDraftFile.backupDraftFile(db, mDraftNotChange);
			TableItem.deleteAllItemsOfFile(db, mDraftNotChange.getId());
			TablePhoto.deleteAllPhotosOfFile(db, mDraftNotChange.getId());
			TableText.deleteAllTextsOfFile(db, mDraftNotChange.getId());
			for (TableItem item : itemListBackup) {
				TableItem.insertItemWithId(db, item);
			}
			for (TablePhoto photo : photoListBackup) {
				TablePhoto.insertPhotoWithId(db, photo);
			}
			for (TableText text : textListBackup) {
				TableText.insertTextWithId(db, text);
			}
		}
	}

	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
		private ArrayList<TableItemProduct> products;

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public ScreenSlidePagerAdapter(FragmentManager fm,
				ArrayList<TableItemProduct> itemProductList) {
			super(fm);
			products = itemProductList;
			ALog.e("ScreenSlidePagerAdapter", "size :" + products.size());
			getItem(0);
		}

		@Override
		public Fragment getItem(int position) {
			return ScreenSlidePageFragment.create(position, products);
		}

		@Override
		public int getCount() {
			// Background pages hold four products and other pages eight, and adding one less than
			// the page size before dividing rounds up. For example, 10 backgrounds give (10+3)/4 =
			// 3 pages, and 0 products give no page.
			if (SessionData.PRODUCT_TYPE == "background")
				return (products.size() + 3) / 4;
			else
				return (products.size() + 7) / 8;
		}

	}

	public static void clearPrivatePreferences(Context context) {
		ALog.e("______________CLEAR_PRIVATE_DATA______________", "______________CLEAR_PRIVATE_DATA______________");
		SharedPreferences prefs = context.getSharedPreferences("NewEditPhotoActivity", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Sets the flag to false rather than removing the key.
		editor.putBoolean("has_not_loaded_draft", false);
		editor.commit();
	}

	public void displayBar() {
		photoView.displayBar();
	}

	public void showPhotoDialogTemplate() {
		hideButton();
		// Prevents a second picker from opening while one is showing. The flag is reset on cancel
		// and on any choice.
		if (!mIsShowPhotoDialogTemplate) {
			mIsShowPhotoDialogTemplate = true;

			// The selected image's mask settings are captured now so they can be passed to the
			// crop screen later.
			ImageItem image = (ImageItem) photoView.getCurrentSelectedImg();
			mMaskId = image.getMaskId();
			mMaskProductId = image.getMaskProductId();
			mMaskRotation = image.getMaskRotation();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_add_picture);
			int resourceId = R.array.arrPhotoDialogTemplate;
			builder.setItems(resourceId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ALog.i("PHOTO DIALOG", "ID: " + which);
					doPhotoDialogActionTemplate(which);
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mIsShowPhotoDialogTemplate = false;
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private void doPhotoDialogActionTemplate(int id) {
		// Every choice, including the last "none" option, re-allows the picker.
		mIsShowPhotoDialogTemplate = false;
		mIsTemplatePhotoPress = true;
		switch (id) {
		case 0: {
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			try {
				// If the temp file cannot be created, the camera starts without EXTRA_OUTPUT and
				// mPhotoDirPath is null.
				File f = BitmapUtil.createImageFile(BitmapUtil.createDirectory("temp"));
				mPhotoDirPath = f.getAbsolutePath();
				i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
			} catch (IOException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
				mPhotoDirPath = null;
			}
			isGetPhoto = true;
			SharedPreferences prefs = getSharedPreferences("NewEditPhotoActivity", MODE_PRIVATE);
			// The current image count is written to preferences before leaving for the camera.
			prefs.edit().putInt("size_images_list", photoView.getSizeImagesList()).commit();
			// Each source uses its own request code: 9998 camera, 9996 album screen, 9997 content
			// picker, and 9993 for the crop screen.
			startActivityForResult(i, 9998);
			break;
		}
		case 1: {
			Intent i = new Intent(NewEditPhotoActivity.this, CustomGalleryAlbumActivity.class);
			isGetPhoto = true;
			startActivityForResult(i, 9996);
			break;
		}
		case 2:
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			isGetPhoto = true;
			i.setType("image/*");
			startActivityForResult(i, 9997);
			break;
		case 3:
			// Clears the selection and the template-press flag instead of picking a photo.
			mIsTemplatePhotoPress = false;
			photoView.setPositionImageSelected(-1);
			break;
		default:
			break;
		}
	}

	private void openCropDialog(Bitmap bmp) {
		// OK stays disabled while the crop screen is launched. When bmp is null it is never
		// re-enabled here.
		mBtnNewScreenOk.setEnabled(false);

		if (bmp == null) {
			Toast.makeText(this, "Can't get this photo!", Toast.LENGTH_SHORT).show();
		} else {
			// The bitmap is handed over through a static setter rather than the intent extras.
			CropImageActivity2.setSourceBitmap(bmp);
			Intent i = new Intent(this, CropImageActivity2.class);
			i.putExtra("mask_id", mMaskId);
			i.putExtra("mask_product_id", mMaskProductId);
			i.putExtra("mask_rotation", mMaskRotation);
			ALog.e("NewEdit", "photo mask rotation = " + mMaskRotation);
			startActivityForResult(i, 9993);

			mBtnNewScreenOk.setEnabled(true);
		}

	}

	public Boolean isTemplate() {
		ImageItem item = (ImageItem) photoView.getCurrentSelectedImg();
		if (item == null)
			return false;
		return item.isTemplate();
	}

	public Bitmap getBitmapScreen() {
		return photoView.getBitmap(photoView.getmWidth(), photoView.getmHeight(), mBackgroundDrawable);
	}

	public SaveDataToFile getSaveDataToFile() {
		return mSaveDataToFile;
	}

	public void dismissDownloadingDialog() {
		if (mDialog != null)
			mDialog.dismiss();
		
		// Runs only when the product fetched was the default stamp identifier checked in
		// GetCategoryTask. It marks the old default stamp as done and reloads the stamp
		// categories.
		if (!TEST && mDownloadOldStampDefault) {
			SharedPreferences pref = getSharedPreferences(SessionData.PAPE_PREFS, MODE_PRIVATE);
			pref.edit().putBoolean("PRE_OLD_STAMP_DEFAULT", false).commit();
			new LoadItemCategory().execute();
		}
	}

	private class LoadBackgroundProductNew extends AsyncTask<Void, Void, Void> {
		private ArrayList<TableItemProduct> backgroundProductList;
		private final int cateId;
		private String cateProductIdentifier;
		private final View view;
		LoadItemImages loadBackgroundImagesAsync;


		public LoadBackgroundProductNew(View v, int id, String cateProductId) {
			view = v;
			cateId = id;
			cateProductIdentifier = cateProductId;
		}

		@Override
		protected void onCancelled() {
			// Cancelling this task also cancels the image loader it may have started.
			if (loadBackgroundImagesAsync != null)
				loadBackgroundImagesAsync.cancel(true);
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... params) {
			backgroundProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(), cateId);
			// drop thumbnail entries
			ArrayList<String> fileNameTemp = new ArrayList<String>();
			// Walk backwards so that remove(i) only shifts entries already visited. add(0, ...)
			// keeps the names in the list's original order.
			for(int i = backgroundProductList.size()-1; i >= 0; i--) {
				TableItemProduct product = backgroundProductList.get(i);
				if(product != null && !product.getName().contains("thumbnails")) {
					fileNameTemp.add(0, "__ITEMDOWNLOADEDPREFIX" + product.getId());
				}else {
					backgroundProductList.remove(i);
				}
			}
			for(int i = 0; i < backgroundProductList.size(); i++) {
				TableItemProduct product = backgroundProductList.get(i);
				fileNameTemp.add("__ITEMDOWNLOADEDPREFIX" + product.getId());
			}

			// A null entry goes first in both the product list and the name array. With 3 kept
			// products the list holds 4 entries.
			backgroundProductList.add(0, null);

			fileNameTemp.add(0, null);

			mBackgroundFileName = fileNameTemp.toArray(new String[fileNameTemp.size()]);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A cancelled load leaves the pager and switcher untouched.
			if (!isCancelled()) {
				ViewSwitcher vscherBackground = (ViewSwitcher) view.findViewById(R.id.vscherBackground);

				ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(
						getSupportFragmentManager(), backgroundProductList);
				mBackgroundPager.setAdapter(pagerAdapter);

				CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
				indicator.invalidate();
				indicator.setViewPager(mBackgroundPager, 0);
				indicator.setOnPageChangeListener(pageChangeListener);

				int width = getResources().getDimensionPixelSize(R.dimen.item_picker_width);

				TableRow.LayoutParams lps = new TableRow.LayoutParams(width, width);
				lps.setMargins(10, 10, 10, 10);

				// Child 1 of the switcher is shown once the pager has its adapter.
				vscherBackground.setDisplayedChild(1);
			}
		}
	}



	// Lists the item images in assets and fills the item picker dialog with clickable thumbnails.
	private class LoadDefaultItem extends AsyncTask<Void, Void, Void> {

		LoadItemImages loadItemImagesAsync;
		public Dialog dialog;
		
		public LoadDefaultItem(Dialog d) {
			this.dialog = d;
		}
		
		@Override
		protected void onCancelled() {
			// Cancelling this loader also stops the thumbnail task it started. The field is still
			// null if cancellation comes before onPostExecute.
			if(loadItemImagesAsync != null){
				loadItemImagesAsync.cancel(true);
			}
			super.onCancelled();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			AssetManager am = getAssets();
			try {
				// If listing fails, mFileNames keeps whatever value it held before.
				mFileNames = am.list("item");
			} catch (IOException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A cancelled task builds no grid and never starts the thumbnail loader.
			if(!isCancelled()){
				ViewSwitcher vscherItem = (ViewSwitcher) dialog.findViewById(R.id.vscherItem);
				HorizontalScrollView hsvItem = (HorizontalScrollView) dialog.findViewById(R.id.hsv_item);
				TableRow tableRow1 = (TableRow) dialog.findViewById(R.id.tableRow1);
				TableRow tableRow2 = (TableRow) dialog.findViewById(R.id.tableRow2);
				TableRow tableRow3 = (TableRow) dialog.findViewById(R.id.tableRow3);
				tableRow1.setVisibility(View.VISIBLE);
				tableRow2.setVisibility(View.VISIBLE);
				tableRow3.setVisibility(View.VISIBLE);
				
				// Clear the rows first, because the same dialog can be filled again. Otherwise a
				// second load would append a second set of thumbnails.
				tableRow1.removeAllViews();
				tableRow2.removeAllViews();
				tableRow3.removeAllViews();
				
				TextView tvItemClose = (TextView) dialog.findViewById(R.id.tvItemClose);
				tvItemClose.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							dialog.dismiss();
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
				});
				
				// One square size is shared by every thumbnail. The margins are in raw pixels.
				TableRow.LayoutParams lps = new TableRow.LayoutParams(
						getResources().getDimensionPixelSize(R.dimen.item_picker_width), 
						getResources().getDimensionPixelSize(R.dimen.item_picker_width));
				lps.setMargins(10, 10, 10, 10);
				
				// Slot k holds the thumbnail for mFileNames[k], so LoadItemImages gets two
				// parallel arrays of equal length. Slots past the last file are never filled,
				// because the column is cut short.
				ImageView[] imageViews = new ImageView[mFileNames.length];
				
				// Items are laid out in columns of three, one per table row
				for(int i=0; i < mFileNames.length; i=i+3){
					
					// Worked example with 7 files: row 1 gets items 0, 3 and 6, row 2 gets 1 and
					// 4, row 3 gets 2 and 5. The grid fills column by column.
					ImageView imgv1 = new ImageView(NewEditPhotoActivity.this);
					// This is the column's first index. The listeners below add 0, 1 or 2 to it,
					// so each one opens the file in its own row.
					final int pos = i;
					imageViews[i] = imgv1;
					imgv1.setLayoutParams(lps);
					imgv1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							// The handler reads mFileNames when the click happens, not the array
							// that was current when the grid was built. Both loader tasks write
							// this same field.
							mCurrItemPath = "item/" + mFileNames[pos];
							
							InputStream is = null;
							try {
								is = getResources().getAssets().open(mCurrItemPath);
							} catch (IOException e) {
								e.printStackTrace();
							}
							Drawable d = DecodeImageUtil.decodeStreamToDrawble(is, getResources());
							if(d != null){
								ALog.e("Drawable Old", "Height: " + d.getIntrinsicHeight() + " ,Width: " + d.getIntrinsicWidth()); 
								photoView.addImage(d, ImageEntity.ImageEntityType.ITEM, mCurrItemPath);
								Runnable runner = new Runnable() {
									
									@Override
									public void run() {
										saveImageItemDraft();
									}
								};
								// The draft is saved off the UI thread, so the click returns as
								// soon as the image is on the PhotoView.
								Thread t = new Thread(runner);
								t.start();
							}
							// If dismissing throws, the error is only logged. The image has
							// already been added by then.
							try {
								dialog.dismiss();
							} catch (Exception e) {
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
						}
						
					});
					
					tableRow1.addView(imgv1);
						
					ImageView imgv2 = new ImageView(NewEditPhotoActivity.this);
					if(i+1 < mFileNames.length){
						imageViews[i+1] = imgv2;
						imgv2.setLayoutParams(lps);
						tableRow2.addView(imgv2);
					}

					imgv2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mCurrItemPath = "item/" + mFileNames[pos +1];
							InputStream is = null;
							try {
								is = getResources().getAssets().open(mCurrItemPath);
							} catch (IOException e) {
								e.printStackTrace();
							}
							Drawable d = DecodeImageUtil.decodeStreamToDrawble(is, getResources());
							if(d != null){
								photoView.addImage(d, ImageEntity.ImageEntityType.ITEM, mCurrItemPath);
								Runnable runner = new Runnable() {
									
									@Override
									public void run() {
										saveImageItemDraft();
									}
								};
								Thread t = new Thread(runner);
								t.start();
							}
							try {
								dialog.dismiss();
							} catch (Exception e) {
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
						}
					});
					
					ImageView imgv3 = new ImageView(NewEditPhotoActivity.this);
					if(i+2 < mFileNames.length){
						imageViews[i+2] = imgv3;
						imgv3.setLayoutParams(lps);
						tableRow3.addView(imgv3);
					}
					
					imgv3.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mCurrItemPath = "item/" + mFileNames[pos +2];
							
							InputStream is = null;
							try {
								is = getResources().getAssets().open(mCurrItemPath);
							} catch (IOException e) {
								e.printStackTrace();
							}
							Drawable d = DecodeImageUtil.decodeStreamToDrawble(is, getResources());
							if(d != null){
								photoView.addImage(d, ImageEntity.ImageEntityType.ITEM, mCurrItemPath);
								Runnable runner = new Runnable() {
									
									@Override
									public void run() {
										saveImageItemDraft();
									}
								};
								Thread t = new Thread(runner);
								t.start();
							}
							try {
								dialog.dismiss();
							} catch (Exception e) {
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
						}
					});
					
				}
				
				// Each load starts the strip at its first column, even if it was scrolled before.
				hsvItem.scrollTo(0, 0);
				
				// Switches to the second child only after every row is built.
				vscherItem.setDisplayedChild(1);
				
				// Thumbnails are decoded later by this child task, which receives the same array
				// references.
				loadItemImagesAsync = new LoadItemImages(imageViews, mFileNames);
				// From Honeycomb on, execute() runs tasks one at a time. The thread pool lets this
				// loader run alongside other AsyncTasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					loadItemImagesAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					loadItemImagesAsync.execute();
			}
		}
	}

	// Lists the item images in assets and builds clickable thumbnails for the item picker view.
	private class LoadDefaultItemNew extends AsyncTask<Void, Void, Void> {

		LoadItemImages loadItemImagesAsync;
		public View view;
		
		public LoadDefaultItemNew(View v) {
			this.view = v;
		}
		
		@Override
		protected void onCancelled() {
			if(loadItemImagesAsync != null){
				loadItemImagesAsync.cancel(true);
			}
			super.onCancelled();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			AssetManager am = getAssets();
			try {
				mFileNames = am.list("item");
			} catch (IOException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(!isCancelled()){
				ViewSwitcher vscherItem = (ViewSwitcher) view.findViewById(R.id.vscherItem);
				TextView tvItemClose = (TextView) view.findViewById(R.id.tvItemClose);
				tvItemClose.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							view.setVisibility(View.GONE);
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
				});
				
				TableRow.LayoutParams lps = new TableRow.LayoutParams(getResources().getDimensionPixelSize(R.dimen.item_picker_width), 
						getResources().getDimensionPixelSize(R.dimen.item_picker_width));
				lps.setMargins(10, 10, 10, 10);
				
				ImageView[] imageViews = new ImageView[mFileNames.length];
				
				// Same column-of-three indexing as LoadDefaultItem. Slot k of imageViews matches
				// mFileNames[k].
				for(int i=0; i < mFileNames.length; i=i+3){
					
					ImageView imgv1 = new ImageView(NewEditPhotoActivity.this);
					// This is the column's first index. The second and third listeners use pos + 1
					// and pos + 2.
					final int pos = i;
					imageViews[i] = imgv1;
					imgv1.setLayoutParams(lps);
					imgv1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							mCurrItemPath = "item/" + mFileNames[pos];
							
							InputStream is = null;
							try {
								is = getResources().getAssets().open(mCurrItemPath);
							} catch (IOException e) {
								e.printStackTrace();
							}
							Drawable d = DecodeImageUtil.decodeStreamToDrawble(is, getResources());
							if(d != null){
								ALog.e("Drawable Old", "Height: " + d.getIntrinsicHeight() + " ,Width: " + d.getIntrinsicWidth()); 
								photoView.addImage(d, ImageEntity.ImageEntityType.ITEM, mCurrItemPath);
								Runnable runner = new Runnable() {
									
									@Override
									public void run() {
										saveImageItemDraft();
									}
								};
								Thread t = new Thread(runner);
								t.start();
							}
							try {
								// Closing hides the picker view instead of dismissing a dialog.
								// Errors are logged and the added image stays.
								view.setVisibility(View.GONE);
							} catch (Exception e) {
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
						}
						
					});
					
						
					ImageView imgv2 = new ImageView(NewEditPhotoActivity.this);
					if(i+1 < mFileNames.length){
						imageViews[i+1] = imgv2;
						imgv2.setLayoutParams(lps);
					}

					imgv2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mCurrItemPath = "item/" + mFileNames[pos +1];
							InputStream is = null;
							try {
								is = getResources().getAssets().open(mCurrItemPath);
							} catch (IOException e) {
								e.printStackTrace();
							}
							Drawable d = DecodeImageUtil.decodeStreamToDrawble(is, getResources());
							if(d != null){
								photoView.addImage(d, ImageEntity.ImageEntityType.ITEM, mCurrItemPath);
								Runnable runner = new Runnable() {
									
									@Override
									public void run() {
										saveImageItemDraft();
									}
								};
								Thread t = new Thread(runner);
								t.start();
							}
							try {
								view.setVisibility(View.GONE);
							} catch (Exception e) {
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
						}
					});
					
					ImageView imgv3 = new ImageView(NewEditPhotoActivity.this);
					if(i+2 < mFileNames.length){
						imageViews[i+2] = imgv3;
						imgv3.setLayoutParams(lps);
					}
					
					imgv3.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mCurrItemPath = "item/" + mFileNames[pos +2];
							
							InputStream is = null;
							try {
								is = getResources().getAssets().open(mCurrItemPath);
							} catch (IOException e) {
								e.printStackTrace();
							}
							Drawable d = DecodeImageUtil.decodeStreamToDrawble(is, getResources());
							if(d != null){
								photoView.addImage(d, ImageEntity.ImageEntityType.ITEM, mCurrItemPath);
								Runnable runner = new Runnable() {
									
									@Override
									public void run() {
										saveImageItemDraft();
									}
								};
								Thread t = new Thread(runner);
								t.start();
							}
							try {
								view.setVisibility(View.GONE);
							} catch (Exception e) {
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
						}
					});
					
				}
				
				vscherItem.setDisplayedChild(1);
				
				// The thumbnail task is kept so onCancelled can cancel it too.
				loadItemImagesAsync = new LoadItemImages(imageViews, mFileNames);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					loadItemImagesAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					loadItemImagesAsync.execute();
			}
		}
	}



    @SuppressLint("NewApi")
    private class LoadDraftFromDatabase extends AsyncTask<Integer, Void, Void> {
        ProgressDialog dialog;
        ArrayList<TableItem> itemList = new ArrayList<TableItem>();
        ArrayList<TablePhoto> photoList = new ArrayList<TablePhoto>();
        ArrayList<TableText> textList = new ArrayList<TableText>();
        String categoryName;
        int backgroundStatus = 0;
        public Boolean mHasNotLoad;

        public LoadDraftFromDatabase() {
            mHasNotLoad = false;
        }

        public LoadDraftFromDatabase(Boolean hasNotLoad) {
            mHasNotLoad = hasNotLoad;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(NewEditPhotoActivity.this);
            dialog.setMessage(getString(R.string.loading));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Only a negative id is looked up directly; zero or any positive id ignores the value
            // and loads whatever getDraftFile returns.
            int draftUseId = Integer.valueOf(params[0]);
            db = SessionData.getWriteableDb();
            if (draftUseId < 0) {
                currentDraft = TableDraftFile.getFileByID(db, draftUseId);
                if (currentDraft != null) {
                    // Snapshot of the draft's background fields, taken before the checks below can
                    // clear the background or mark it deleted.
                    mDraftNotChange = new TableDraftFile();
                    mDraftNotChange.setBackgroundBytes(currentDraft.getBackgroundBytes());
                    mDraftNotChange.setId(currentDraft.getId());
                    mDraftNotChange.setLastUpdateTime(currentDraft.getLastUpdateTime());
                    mDraftNotChange.setBackgroundCategoryId(currentDraft.getBackgroundCategoryId());
                    mDraftNotChange.setBackgroundFileName(currentDraft.getBackgroundFileName());
                    mDraftNotChange.setIsDeleted(currentDraft.getIsDeleted());
                    mFileDraftBackup = TableFile.getFileByID(db, TableFile.getFileIdByDraftId(db, draftUseId));

                } else {
                    // Stops with nothing loaded, but onPostExecute still runs and falls back to a
                    // white background.
                    return null;
                }
            } else {
                currentDraft = TableDraftFile.getDraftFile(db);
            }

            if (currentDraft != null) {
                mBackgroundCategoryID = currentDraft.getBackgroundCategoryId();
                mBackgroundName = currentDraft.getBackgroundFileName();
                if (mBackgroundCategoryID > -1) {// background local
                    TableItemCategory cate = TableItemCategory.getCategoryById(SessionData.getWriteableDb(), mBackgroundCategoryID);
                    if (cate != null) {
                        categoryName = cate.getName();
                        int duration = cate.getDuration();
                        // Whole days since the category was downloaded; integer division
                        // truncates, so 36 hours gives 1.
                        int date = (int) ((System.currentTimeMillis() - cate
                                .getDownloadedTime()) / (1000 * 60 * 60 * 24));
                        // A duration of zero or less never expires. With a duration of 30, 31 days
                        // expires the background but exactly 30 does not.
                        if (duration > 0 && duration < date) {

                            // Status 1 means an expired background and 2 means a deleted category.
                            backgroundStatus = 1;
                            mBackgroundDrawable = null;
                            // -2 marks a background that has been dropped. It differs from -1,
                            // which the check above treats as a non-local background.
                            mBackgroundCategoryID = -2;
                            // The draft row is only cleared while the category is not yet flagged
                            // deleted.
                            if (cate.getIsDeleted() <= 0) {
                                TableDraftFile.updateBackground(SessionData
                                        .getWriteableDb(), currentDraft.getId(),
                                        null);
                                TableDraftFile.updateIsDeletedColumn(SessionData
                                        .getWriteableDb(), currentDraft.getId(),
                                        1);
                            }
                        } else if (cate.getIsDeleted() > 0) {
                            mBackgroundDrawable = null;
                            backgroundStatus = 2;
                            mBackgroundCategoryID = -2;
                            TableDraftFile.updateBackground(SessionData
                                    .getWriteableDb(), currentDraft.getId(),
                                    null);
                            TableDraftFile.updateIsDeletedColumn(SessionData
                                    .getWriteableDb(), currentDraft.getId(), 1);

                        } else {
                            TableItemProduct backgroundItem = TableItemProduct
                                    .getItemProduct(db, cate.getId(),
                                            mBackgroundName);
                            // If no product matches, mPreviewByteSave keeps whatever value it
                            // already held.
                            if (backgroundItem != null) {
                                mPreviewByteSave = backgroundItem
                                        .getItemBytes();
                            }

                            mBackgroundDrawable = DecodeImageUtil
                                    .decodeBlobToDrawable(mPreviewByteSave, -1,
                                            -1, getResources());
                        }
                    } else {
                        // The category row is gone, so the bytes saved in the draft itself are
                        // used instead.
                        mPreviewByteSave = currentDraft
                                .getBackgroundBytes();
                        mBackgroundDrawable = DecodeImageUtil
                                .decodeBlobToDrawable(mPreviewByteSave, -1,
                                        -1, getResources());
                    }
                } else { // background not local
                    mPreviewByteSave = currentDraft
                            .getBackgroundBytes();
                    mBackgroundDrawable = DecodeImageUtil
                            .decodeBlobToDrawable(mPreviewByteSave, -1,
                                    -1, getResources());
                }
                int currentDraftId = currentDraft.getId();
                ALog.e("CURRENT DRAFT ID", "ID: " + currentDraftId);
                itemList = TableItem.getAllItemsOfFile(db,
                        currentDraftId);
                photoList = TablePhoto.getAllPhotosOfFile(db,
                        currentDraftId);
                textList = TableText.getAllTextOfFile(db, currentDraftId);

                // Appended to the existing contents; the backup lists are not cleared first.
                itemListBackup.addAll(itemList);
                photoListBackup.addAll(photoList);
                textListBackup.addAll(textList);

                // These two lists run in parallel: the count at index i belongs to the identifier
                // at index i. They must always be cleared and grown together.
                mListProducrUsedCount.clear();
                mListProductUsed.clear();

                // mMaxZOrder is not reset here. It ends up as the highest z-order across items,
                // photos and texts, or its earlier value if that is higher.
                for (TableItem item : itemList) {
                    if (item.getZOrder() > mMaxZOrder) {
                        mMaxZOrder = item.getZOrder();
                    }
                    // Product usage is counted only outside edit-photo mode.
                    if (!SessionData.IS_EDIT_PHOTO) {
                        String path = item.getItemFilename();
                        // The prefix must be followed only by digits, so
                        // "__ITEMDOWNLOADEDPREFIX12" gives 12. Any other remainder makes parseInt
                        // throw NumberFormatException.
                        if (path.contains("__ITEMDOWNLOADEDPREFIX")) {
                            int itemProductId = Integer.parseInt(path.replace(
                                    "__ITEMDOWNLOADEDPREFIX", ""));
                            TableItemProduct product = TableItemProduct
                                    .getItemById(SessionData.getReadableDb(), itemProductId);

                            if (product != null) {
                                TableItemCategory cate = TableItemCategory
                                        .getCategoryById(SessionData.getReadableDb(), product.getCategoryId());
                                if (cate != null) {
                                    String productIdentifier = cate.getProductIdentifier();
                                    ALog.e("PRODUCT IDENTIFIER", productIdentifier + "___");
                                    // Each product identifier is counted once per item that uses
                                    // it. Two items from one category give a count of 2.
                                    if (!mListProductUsed.contains(productIdentifier)) {
                                        mListProductUsed.add(productIdentifier);
                                        mListProducrUsedCount.add(1);
                                    } else {
                                        int index = mListProductUsed.indexOf(productIdentifier);
                                        int count = mListProducrUsedCount.get(index);
                                        mListProducrUsedCount.set(index, count + 1);
                                    }
                                }

                            }
                        }
                    }
                }
                for (TablePhoto photo : photoList) {
                    if (photo.getZOrder() > mMaxZOrder) {
                        mMaxZOrder = photo.getZOrder();
                    }
                }
                for (TableText text : textList) {
                    if (text.getZOrder() > mMaxZOrder) {
                        mMaxZOrder = text.getZOrder();
                    }
                }
                ALog.d("LOAD LIST SIZE from draft database", "ITEM: "
                        + itemList.size() + " PHOTO: " + photoList.size()
                        + "TEXT: " + textList.size() + ", max order = "
                        + mMaxZOrder);
                photoView.loadFromDb(itemList, photoList, textList);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // A failed dismiss is only logged, so the rest of the setup still runs.
                dialog.dismiss();
            } catch (Exception e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
            ALog.e("LOAD BACKGROUND", "PATH: " + mBackgroundPath);

            if (mBackgroundDrawable != null) {
                // setBackground needs API 16; older versions use setBackgroundDrawable.
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    photoView.setBackground(mBackgroundDrawable);
                } else {
                    photoView.setBackgroundDrawable(mBackgroundDrawable);
                }
            } else {
                photoView.setBackgroundColor(Color.WHITE);
            }
            photoView.invalidate();
            // mPicturePath must not be null here. An empty string means there is no picture to
            // add.
            if (!mPicturePath.equals("")) {
                photoView.addImage(BitmapUtil.getDrawableFromSdCard(mPicturePath, getResources()),
                        ImageEntity.ImageEntityType.PHOTO);
                // After each added image the draft is saved on its own new thread, which ends
                // before the next image is added.
                Runnable runner = new Runnable() {

                    @Override
                    public void run() {
                        saveImageItemDraft();
                    }

                };
                Thread t = new Thread(runner);
                t.start();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            }
            // The offset is increased before each image, so the first selected image lands at 100,
            // the second at 150, and so on.
            mTranslate = 50;

            for (String path : mListSelectPath) {
                mTranslate += 50;
                photoView.addImage(BitmapUtil.getDrawableFromSdCard(path, getResources()),
                        ImageEntity.ImageEntityType.PHOTO, mTranslate);
                Runnable runner = new Runnable() {

                    @Override
                    public void run() {
                        saveImageItemDraft();
                    }

                };
                Thread t = new Thread(runner);
                t.start();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            }
            if (mHasNotLoad) {
                // Mode 0 is MODE_PRIVATE; "image_path" defaults to empty when it was never stored.
                SharedPreferences preferences = getSharedPreferences(
                        "NewEditPhotoActivity", 0);
                String picturePath = preferences.getString("image_path", "");
                // The drawable is decoded before the empty-path check, so it is built even when it
                // goes unused.
                Drawable newImageDrawable = BitmapUtil.getDrawableFromSdCard(picturePath, getResources());
                ALog.e("LoadDraftFromDatabase", "picturePath Camera: "
                        + picturePath);
                if (!picturePath.equals("")) {
                    photoView.addImage(newImageDrawable, ImageEntity.ImageEntityType.PHOTO);
                    Runnable runner = new Runnable() {

                        @Override
                        public void run() {
                            saveImageItemDraft();
                        }

                    };
                    Thread t = new Thread(runner);
                    t.start();
                }
                ALog.e("LoadDraftFromDatabase", "photoView.getSizeImagesList(): "
                        + photoView.getSizeImagesList());

            }
            ALog.e("LoadDraftFromDatabase", "mIsGalleryBackground = " + mIsGalleryBackground + " === mBackgroundPath: " + mBackgroundPath);
            // Runs last, so a gallery background replaces the drawable or white color set above.
            if (mIsGalleryBackground) {
                addBackgroundToScreen();
            }

        }
    }

    /**
     * First load file from database, create a draft and call background task to
     * load this draft to design
     */
    @SuppressLint("NewApi")
    private class LoadFileFromDatabase extends AsyncTask<Integer, Void, Void> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(NewEditPhotoActivity.this);
            dialog.setMessage(getString(R.string.loading));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                int photoId = params[0];
                db = SessionData.getWriteableDb();
                // Copies the stored file into a new draft. Any failure is only logged, and
                // onPostExecute still runs.
                currentDraft = TableDraftFile.newDraftFileFromFile(db,
                        photoId);
                ALog.i("edit create draft id", currentDraft.getId() + "_");
            } catch (Exception e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                dialog.dismiss();
            } catch (Exception e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
            // This reads the current draft from the database again rather than using currentDraft.
            // If the copy failed, it picks up whatever draft already exists.
            TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
            if (tdf != null) {
                ALog.i("edit end draft", tdf.getId() + "_");
                // Chains the draft load only after the copy has finished; mHasNotLoad is false on
                // this path.
                new LoadDraftFromDatabase().execute(tdf.getId());
            }

        }
    }



    /**
     * Builds one FontItem per font category from the font files listed in the database, then
     * appends the fonts described by the bundled fonts.xml asset.
     */
    private class LoadFontProduct extends AsyncTask<Void, Void, ArrayList<AddTextDialogFragment.FontItem>> {

        private ArrayList<TableItemProduct> itemProductList;
        LoadItemImages loadItemImagesAsync;

        @Override
        protected void onCancelled() {
            if(loadItemImagesAsync != null)
            {
                loadItemImagesAsync.cancel(true);
            }
            super.onCancelled();
        }

        @Override 
        protected ArrayList<AddTextDialogFragment.FontItem> doInBackground(Void... params) {
            // Create the fonts list
            final ArrayList<AddTextDialogFragment.FontItem> fontsProduct = new ArrayList<AddTextDialogFragment.FontItem>();
            if(mFontCategoryList != null && mFontCategoryList.size() > 0)
            {
                // Walks categories from last to first, so the resulting list is in reverse
                // category order.
                for(int ii = mFontCategoryList.size()-1;ii>=0;ii--){
                    AddTextDialogFragment.FontItem fontProduct = null;
                    String dirFont, dirBefore = null;
                    TableItemCategory fontCategory = mFontCategoryList.get(ii); // Get Category
                    int cateId = fontCategory.getId();
                    itemProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(
                            SessionData.getReadableDb(), cateId);
                    List<String> arrayName = new ArrayList<String>();
                    for (int i = 0; i < itemProductList.size(); i++) {
                        dirFont = itemProductList.get(i).getName();
                        arrayName.add(dirFont);
                        ALog.e("", i + " - dirFont: " + dirFont);
                    }
                    // Sorting puts equal names next to each other, so comparing each name with
                    // dirBefore is enough to skip duplicates.
                    Collections.sort(arrayName);
                    for (String name : arrayName) {
                        dirFont = name;
                        if (!dirFont.equals(dirBefore)) {
                            String fontName, fontStyle;
                            String keySplit;
                            File sdcard = Environment.getExternalStorageDirectory();
                            File folderDir = new File(sdcard.toString() + "/" + "obnorix" + "/" + "papefont");
                            keySplit = folderDir.toString() + "/";
                            ALog.e("keySplit", "keySplit: " + keySplit);
                            // split() treats keySplit as a regex. For
                            // "/sdcard/obnorix/papefont/Roboto_Bold.ttf" the part after the
                            // folder prefix, "Roboto_Bold.ttf", ends up in temp[0]; a bare name
                            // without the prefix is kept as it is.
                            String temp[] = dirFont.split(keySplit);
                            if (temp.length > 1) {
                                temp[0] = temp[1];
                            }
                            // Only the first two underscore parts are used: "Roboto_Bold.ttf"
                            // gives name "Roboto" and style "Bold". Any third part is dropped.
                            temp = temp[0].split("_");
                            String hello;
                            if (temp.length >= 2) {
                                fontName = temp[0];
                                fontStyle = temp[1].split(".ttf|.TTF|.otf|.OTF")[0];
                            } else {
                                hello = temp[0];
                                temp = hello.split(".ttf|.TTF|.otf|.OTF");
                                fontName = temp[0];
                                fontStyle = "-";
                            }
                            ALog.e("", " ******* Font dir: " + dirFont + " - Font name : "
                                    + fontName + "- Font style: " + fontStyle);
                            // The first file in sorted order creates the FontItem and fixes its
                            // name. Later files in the same category only add styles, and their
                            // own font names are ignored.
                            if (fontProduct == null) {
                                fontProduct = getFontFromSdcard(fontName, fontStyle, dirFont);
                            } else {
                                fontProduct.addStyle(getStyleFromSdcard(fontStyle, dirFont));
                            }
                            dirBefore = dirFont;
                        }
                    }
                    // A category with no products leaves fontProduct null and adds nothing.
                    if(fontProduct != null)
                    {
                        fontProduct.setProductIdentifier(fontCategory.getProductIdentifier());
                        fontsProduct.add(fontProduct);
                    }
                }
                return fontsProduct;
            }else {
                return fontsProduct;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<AddTextDialogFragment.FontItem> fonts) {
            super.onPostExecute(fonts);

            if (!isCancelled()) {
                try {
                    // Bundled fonts from the asset are appended after the fonts found in the
                    // database, so they come last in the list.
                    InputStream ims = getAssets().open("fonts/fonts.xml");
                    int size = ims.available();
                    byte[] buffer = new byte[size];
                    ims.read(buffer);
                    ims.close();
                    String xml = new String(buffer);
                    NewXmlReader xmlReader = new NewXmlReader();
                    Bundle bundleXml = xmlReader.getBundleFromXML(xml);
                    Bundle fontListBundle = bundleXml.getBundle("font-list");
                    Parcelable fontBundle = fontListBundle.getParcelable("font");
                    // The parsed XML holds a single Bundle when there is one <font> entry and a
                    // ParcelableBundleArrayList when there are several.
                    if (!(fontBundle instanceof Bundle)) {
                        ParcelableBundleArrayList fontsList = (ParcelableBundleArrayList) fontBundle;

                        for (int i = 0; i < fontsList.size(); i++) {
                            fonts.add(parseFontBundle(fontsList.get(i)));
                        }
                    } else {
                        fonts.add(parseFontBundle((Bundle) fontBundle));
                    }

                } catch (IOException e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }

                mFonts = fonts;
                // Shared through a static field so other screens can read the same list.
                HomeScreenActivity.sFonts = mFonts;

                if (sIsShowingTextDialog) {
                    ALog.e("loadfontproduct", "sIsShowingTextDialog: true");
                    if(mTextDialog != null)
                    {
                        mTextDialog.updateFontList(mFonts);
                    }
                }
            }
        }
    }

    private class LoadItemProduct extends AsyncTask<Void, Void, Void> {

        private ArrayList<TableItemProduct> itemProductList;
        private final Dialog dialog;
        private final int cateId;
        private String cateProductIdentifier;

        public LoadItemProduct(Dialog d, int cateId, String cateProductId) {
            dialog = d;
            this.cateId = cateId;
            this.cateProductIdentifier = cateProductId;
        }

        LoadItemImages loadItemImagesAsync;

        @Override
        protected void onCancelled() {
            if(loadItemImagesAsync != null)
                loadItemImagesAsync.cancel(true);
            super.onCancelled();
        }

        @Override protected Void doInBackground(Void... params) {
            ALog.e("LoadItemProduct", "start_doInBackground");
            itemProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(
                    SessionData.getReadableDb(), cateId);
            ALog.e("LoadItemProduct", "end_doInBackground");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isCancelled()) {
                // Views are looked up on the dialog passed in, not on the activity layout.
                final ViewSwitcher vscherItem = (ViewSwitcher) dialog.findViewById(R.id.vscherItem);
                final HorizontalScrollView hsvItem = (HorizontalScrollView) dialog.findViewById(R.id.hsv_item);
                TableRow tableRow1 = (TableRow) dialog.findViewById(R.id.tableRow1);
                TableRow tableRow2 = (TableRow) dialog.findViewById(R.id.tableRow2);
                TableRow tableRow3 = (TableRow) dialog.findViewById(R.id.tableRow3);

                tableRow1.setVisibility(View.VISIBLE);
                tableRow2.setVisibility(View.VISIBLE);
                tableRow3.setVisibility(View.VISIBLE);

                tableRow1.removeAllViews();
                tableRow2.removeAllViews();
                tableRow3.removeAllViews();

                int width = getResources().getDimensionPixelSize(R.dimen.item_picker_width);
                // One LayoutParams instance is shared by every item view, so changing it later
                // would affect all of them. Margins are raw pixels.
                TableRow.LayoutParams lps = new TableRow.LayoutParams(width, width);
                lps.setMargins(10, 10, 10, 10);

                // Both arrays are indexed by position in itemProductList, not by row, so
                // LoadItemImages pairs view i with product i.
                final ImageView[] imageViews = new ImageView[itemProductList.size()];
                final int[] productIds = new int[itemProductList.size()];

                // Each pass takes up to three products. i is advanced inside the body and again by
                // the loop, so products are dealt across the rows in turn. With 7 products, row 1
                // gets 0, 3 and 6, row 2 gets 1 and 4, and row 3 gets 2 and 5. An empty list adds
                // no views.
                for (int i = 0; i < itemProductList.size(); i++) {
                    ImageView imgv1 = new ImageView(NewEditPhotoActivity.this);
                    imgv1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ImageView imgv2 = new ImageView(NewEditPhotoActivity.this);
                    imgv2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ImageView imgv3 = new ImageView(NewEditPhotoActivity.this);
                    imgv3.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    final TableItemProduct product1 = itemProductList.get(i);
                    imageViews[i] = imgv1;
                    productIds[i] = product1.getId();
                    imgv1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Drawable d = null;

                            try {
                                // Full image bytes are read from the database only on tap; the
                                // grid itself shows resized previews.
                                d = DecodeImageUtil.decodeBlobToDrawble(
                                        TableItemProduct.getBytesOfItemById(SessionData.getDb(),
                                                product1.getId()),
                                        getResources());
                            }
                            catch (Exception e) {
                                // A failed decode leaves d null. Nothing is added or counted, but
                                // the dialog is still dismissed.
                                ALog.e("TAG", "ERROR = "+e.getMessage());
                            }

                            if (d != null) {

                                // Usage is counted per category product identifier, not per item,
                                // so picking two items from one pack gives that identifier a count
                                // of 2.
                                if(mListProductUsed.contains(cateProductIdentifier) == false) {
                                    mListProductUsed.add(cateProductIdentifier);
                                    mListProducrUsedCount.add(1);
                                } else {
                                    int index = mListProductUsed.indexOf(cateProductIdentifier);
                                    int count = mListProducrUsedCount.get(index);
                                    mListProducrUsedCount.set(index, count+1);
                                }

                                // For product id 42 this gives "__ITEMDOWNLOADEDPREFIX42".
                                String name = "__ITEMDOWNLOADEDPREFIX" + product1.getId();
                                ALog.i("item name", name);

                                photoView.addImage(d, ImageEntity.ImageEntityType.ITEM, name);


                                Runnable runner = new Runnable() {
                                    public void run() {
                                        saveImageItemDraft();
                                    }
                                };
                                // Runs on a new thread so the tap handler returns without waiting
                                // for it.
                                Thread t = new Thread(runner);
                                t.start();
                            }
                            try {
                                // Any exception from dismiss() is caught and logged so it does not
                                // escape the click handler.
                                dialog.dismiss();
                            }
                            catch (Exception e) {
                                ALog.e("TAG", "ERROR = "+e.getMessage());
                            }
                        }
                    });

                    imgv1.setLayoutParams(lps);
                    tableRow1.addView(imgv1);

                    // Stops once the list is used up; otherwise this pass goes on to the next row.
                    if (++i >= itemProductList.size()) {
                        break;
                    }
                    final TableItemProduct product2 = itemProductList.get(i);
                    imageViews[i] = imgv2;
                    productIds[i] = product2.getId();
                    imgv2.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Drawable d = null;

                            try {
                                d = DecodeImageUtil.decodeBlobToDrawble(
                                        TableItemProduct.getBytesOfItemById(SessionData.getDb(),
                                                product2.getId()),
                                        getResources());
                            }
                            catch (Exception e) {
                                ALog.e("TAG", "ERROR = "+e.getMessage());
                            }

                            if (d != null) {

                                if(mListProductUsed.contains(cateProductIdentifier) == false) {
                                    mListProductUsed.add(cateProductIdentifier);
                                    mListProducrUsedCount.add(1);
                                } else {
                                    int index = mListProductUsed.indexOf(cateProductIdentifier);
                                    int count = mListProducrUsedCount.get(index);
                                    mListProducrUsedCount.set(index, count+1);
                                }

                                String name = "__ITEMDOWNLOADEDPREFIX" + product2.getId();
                                photoView.addImage(d, ImageEntity.ImageEntityType.ITEM, name);

                                Runnable runner = new Runnable() {
                                    public void run() {
                                        saveImageItemDraft();
                                    }
                                };
                                Thread t = new Thread(runner);
                                t.start();
                            }
                            try {
                                dialog.dismiss();
                            }
                            catch (Exception e) {
                                ALog.e("TAG", "ERROR = "+e.getMessage());
                            }
                        }
                    });

                    imgv2.setLayoutParams(lps);
                    tableRow2.addView(imgv2);

                    // Same stop check as above, before the third row.
                    if ((++i) >= itemProductList.size()) {
                        break;
                    }

                    final TableItemProduct product3 = itemProductList.get(i);
                    imageViews[i] = imgv3;
                    productIds[i] = product3.getId();
                    imgv3.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Drawable d = null;

                            try {
                                d = DecodeImageUtil.decodeBlobToDrawble(
                                        TableItemProduct.getBytesOfItemById(SessionData.getDb(),
                                                product3.getId()),
                                        getResources());
                            }
                            catch (Exception e) {
                                ALog.e("TAG", "ERROR = "+e.getMessage());
                            }

                            if (d != null) {

                                if(mListProductUsed.contains(cateProductIdentifier) == false) {
                                    mListProductUsed.add(cateProductIdentifier);
                                    mListProducrUsedCount.add(1);
                                } else {
                                    int index = mListProductUsed.indexOf(cateProductIdentifier);
                                    int count = mListProducrUsedCount.get(index);
                                    mListProducrUsedCount.set(index, count+1);
                                }

                                String name = "__ITEMDOWNLOADEDPREFIX" + product3.getId();
                                photoView.addImage(d, ImageEntity.ImageEntityType.ITEM, name);


                                Runnable runner = new Runnable() {
                                    public void run() {
                                        saveImageItemDraft();
                                    }
                                };
                                Thread t = new Thread(runner);
                                t.start();
                            }
                            try {
                                dialog.dismiss();
                            }
                            catch (Exception e) {
                                ALog.e("TAG", "ERROR = "+e.getMessage());
                            }
                        }
                    });

                    imgv3.setLayoutParams(lps);
                    tableRow3.addView(imgv3);
                }

                hsvItem.scrollTo(0, 0);
                // Shows the second child of the switcher once the grid is filled.
                vscherItem.setDisplayedChild(1);

                // Views are already in place with no image; their previews are filled in as
                // LoadItemImages publishes them.
                loadItemImagesAsync = new LoadItemImages(imageViews, productIds);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // From Honeycomb on, execute() runs tasks one at a time on a shared serial
                    // executor; the thread pool lets preview loading run alongside other tasks.
                    loadItemImagesAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    loadItemImagesAsync.execute();
                }
            }
        }
    }

    /**
     * Loads preview bitmaps for the given views, either from database rows by product id or from
     * files under the "item/" asset folder. Exactly one of the two sources is set.
     */
    private class LoadItemImages extends AsyncTask<Void, Object, Void> {

        ImageView[] imageViews;
        String[] filenames;
        int[] productIds;

        private LoadItemImages(ImageView[] imageViews, String[] filenames) {
            this.imageViews = imageViews;
            this.filenames = filenames;
            productIds = null;
        }

        private LoadItemImages(ImageView[] imageViews, int[] productIds) {
            this.imageViews = imageViews;
            filenames = null;
            this.productIds = productIds;
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (productIds != null) {
                // Cancellation is checked before each item, so a cancelled task stops between
                // images rather than within one.
                for (int i = 0; i < productIds.length && isCancelled() == false; i++) {
                    try {
                        Boolean isSame = false;
                        byte[] buffer = TableItemProduct.getBytesOfItemById(SessionData.getDb(), productIds[i]);

                        Bitmap bmp = BitmapUtil.resizePreviewByte(buffer);
                        int j;
                        for (j = 0; j < mBitmapDialog.size(); j++) {
                            if(mBitmapDialog.get(j) != null && mBitmapDialog.get(j).sameAs(bmp)){
                                isSame = true;
                                break;
                            }
                        }
                        if(isSame == false){
                            mBitmapDialog.add(bmp);
                            publishProgress(imageViews[i], bmp);
                        }else{
                            // The new copy is recycled and the cached bitmap is shown instead, so
                            // identical previews share one Bitmap.
                            bmp.recycle();
                            publishProgress(imageViews[i], mBitmapDialog.get(j));
                        }
                    }
                    catch (Exception e) {
                        ALog.e("TAG", "ERROR = "+e.getMessage());
                    }
                }
            }
            else if (filenames != null) {
                AssetManager am = getAssets();

                for (int i = 0; i < filenames.length && isCancelled() == false; i++) {
                    try {
                        InputStream ims = am.open("item/" + filenames[i]);
                        int size = ims.available();
                        byte[] buffer = new byte[size];
                        ims.read(buffer);
                        ims.close();

                        Bitmap bmp = BitmapUtil.resizePreviewByte(buffer);
                        // Asset previews are not checked for duplicates; each one is added.
                        mBitmapDialog.add(bmp);
                        publishProgress(imageViews[i], bmp);
                    }
                    catch  (IOException e) {
                        ALog.e("TAG", "ERROR = "+e.getMessage());
                    }
                    catch (Exception e) {
                        ALog.e("TAG", "ERROR = "+e.getMessage());
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            // Expects exactly [ImageView, Bitmap], as published by doInBackground.
            if (values.length == 2) {
                try {
                    ImageView iv = (ImageView) values[0];
                    Bitmap bmp = (Bitmap) values[1];
                    iv.setImageBitmap(bmp);
                }
                catch (Exception e) {
                    ALog.e("TAG", "ERROR = "+e.getMessage());
                }
            }
        }
    }

    /**
     * Fetches a pack's icon URL from the product detail API and stores its encoded bytes as the
     * preview of category cateId.
     */
    private class LoadIconOfPack extends AsyncTask<String, Void, Void> {

        private int cateId;

        public LoadIconOfPack(int cateId) {
            this.cateId = cateId;
        }

        @Override
        protected Void doInBackground(String... params) {
            String productIdentify = params[0];
            String url = "http://stamp.app.example/app/api/get_product_detail_v2?client_type=2&with_bg_color=1"
                    + "&product_identifier=" + productIdentify;
            ALog.d("LoadIconOfPark", "url=" + url);
            JSONObject jsObj = HttpUtils.getJSONFromUrl(url);
            // Stays empty when the request returns null or the JSON has no "image" key, and then
            // nothing is stored.
            String urlIcon = "";
            if (jsObj != null) {
                try {
                    urlIcon = jsObj.getString("image");
                    // Removes every backslash from the URL string.
                    urlIcon = urlIcon.replace("\\", "");

                } catch (JSONException e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            }

            if (urlIcon.length() != 0) {
                if (DownloadUtil.existImageCacheWithURL(NewEditPhotoActivity.this, urlIcon)) {
                    ALog.i("URL Image", urlIcon + "  exist");
                    Bitmap previewBmp = DownloadUtil.getImageCacheFromURL(NewEditPhotoActivity.this, urlIcon);
                    byte[] previewByte = EncodeImageUtil.encodeBitmap(previewBmp);
                    // An encoding over 1,000,000 bytes is replaced by the smaller preview encoding
                    // before it is written.
                    if(previewByte != null && previewByte.length > 1000000)
                    {
                        previewByte = EncodeImageUtil.encodeBitmapPreview(previewBmp);
                    }
                    TableItemCategory.updatePreviewBytes(SessionData.getWriteableDb(), cateId, previewByte);
                }
                else {
                        ALog.i("DownloadUtil Image", " DownloadUtil LoadImageTask");
                        // When the image is not cached, it is downloaded and stored from the
                        // callback. That happens after this task has already returned.
                        DownloadUtil.LoadImageTask async = new DownloadUtil.LoadImageTask(urlIcon,
                        new DownloadUtil.LoadImageTaskCallback() {
        
                            @Override
                            public void onLoadImageComplete(Drawable drawable) {
                                byte[] previewByte = EncodeImageUtil.encodeDrawable(drawable);
                                if(previewByte != null && previewByte.length > 1000000)
                                {
                                    previewByte = EncodeImageUtil.encodeDrawablePreview(drawable);
                                }
                                TableItemCategory.updatePreviewBytes(SessionData.getWriteableDb(), cateId, previewByte);
                            }
                        });
        
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        else {
                            async.execute();
                        }
                }
            }

            return null;
        }
    }



    /**
     * Loads a saved template by id, restores its background and layers into photoView, and then
     * starts a fresh draft based on it.
     */
    @SuppressLint("NewApi")
    private class LoadTemplateFromDatabase extends AsyncTask<Integer, Void, Void> {
        ArrayList<TableItem> itemList;
        ArrayList<TablePhoto> photoList;
        ArrayList<TableText> textList;
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(NewEditPhotoActivity.this);
            dialog.setMessage(getString(R.string.loading));
            // The dialog cannot be cancelled, so the user cannot interact with photoView until the
            // template has finished loading.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            int tempUseId = params[0];

            // db is kept in the field because onPostExecute and the insert thread below reuse it.
            db = SessionData.getWriteableDb();
            TableTemplateFile currentTemplate = TableTemplateFile.getTemplateByID(db,
                    tempUseId);

            Log.e("currentTemplate", tempUseId + " - currentTemplate: " + currentTemplate);
            if (currentTemplate != null) {
                TableTemplateFile.updateLastUseTime(db, tempUseId);
                mBackgroundCategoryID = currentTemplate.getBackgroundCategoryId();
                mBackgroundName = currentTemplate.getBackgroundFileName();
                mPreviewByteSave = currentTemplate.getBackgroundBytes();
                mBackgroundDrawable = DecodeImageUtil.decodeBlobToDrawable(
                        mPreviewByteSave, photoView.getWidth(), photoView.getHeight(),
                        getResources());

                Log.e("CURRENT TEMPLATE ID", "ID: " + mTemplateId);
                itemList = TableItem.getAllItemsOfTemplate(db, mTemplateId);
                photoList = TablePhoto.getAllPhotosOfTemplate(db, mTemplateId);
                textList = TableText.getAllTextOfTemplate(db, mTemplateId);

                // Usage counts are rebuilt from the template's items. Clearing first stops a
                // second load from adding onto the previous totals.
                mListProducrUsedCount.clear();
                mListProductUsed.clear();

                // mMaxZOrder ends up as the highest z-order across items, photos and texts. It is
                // never reset here, so it can only grow across loads.
                for (TableItem item : itemList) {
                    if (item.getZOrder() > mMaxZOrder) {
                        mMaxZOrder = item.getZOrder();
                    }
                    // Product usage is only counted when not editing an existing photo. The
                    // z-order scan above runs either way.
                    if (!SessionData.IS_EDIT_PHOTO) {
                        String path = item.getItemFilename();
                        // Downloaded items are stored under "__ITEMDOWNLOADEDPREFIX" followed by
                        // the product id, the same name built in the click handlers below.
                        // Stripping the prefix must leave only digits, or parseInt throws
                        // NumberFormatException and aborts the whole load.
                        if(path != null && path.contains("__ITEMDOWNLOADEDPREFIX")){
                            path = path.replace("__ITEMDOWNLOADEDPREFIX", "");
                            int intPath = Integer.parseInt(path);
                            TableItemProduct product = TableItemProduct.getItemById(
                                    SessionData.getReadableDb(), intPath);
                            // Items whose product or category no longer exists in the database are
                            // left out of the usage counts rather than failing the load.
                            if(product != null){
                                TableItemCategory cate = TableItemCategory.getCategoryById(
                                        SessionData.getReadableDb(),
                                        product.getCategoryId());
                                if(cate != null){
                                    String productIdentifier = cate.getProductIdentifier();
                                    ALog.e("PRODUCT IDENTIFIER", productIdentifier + "___");
                                    if (!mListProductUsed.contains(productIdentifier)) {
                                        mListProductUsed.add(productIdentifier);
                                        mListProducrUsedCount.add(1);
                                    } else {
                                        int index = mListProductUsed.indexOf(productIdentifier);
                                        int count = mListProducrUsedCount.get(index);
                                        mListProducrUsedCount.set(index, count + 1);
                                    }
                                }
                            }
                        }
                    }
                }
                for (TablePhoto photo : photoList) {
                    if (photo.getZOrder() > mMaxZOrder) {
                        mMaxZOrder = photo.getZOrder();
                    }
                }
                for (TableText text : textList) {
                    if (text.getZOrder() > mMaxZOrder) {
                        mMaxZOrder = text.getZOrder();
                    }
                }
                ALog.d("LOAD LIST SIZE from draft database", "ITEM: " + itemList.size()
                        + " PHOTO: " + photoList.size() + "TEXT: " + textList.size()
                        + ", max order = " + mMaxZOrder);
                photoView.loadTemplateFromDb(itemList, photoList, textList);

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissing can throw if the activity window is already gone by the time the task
            // finishes. That must not stop the background from being applied.
            try{
                dialog.dismiss();
            }
            catch(Exception ex){
                ALog.e("TAG", "ERROR = " + ex.getMessage());
            }

            if (mBackgroundDrawable != null) {
                // View.setBackground exists only from API 16. Older versions need the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= 16) {
                    photoView.setBackground(mBackgroundDrawable);
                } else {
                    photoView.setBackgroundDrawable(mBackgroundDrawable);
                }
            } else {
                // White is the fallback when no template was found or its background did not
                // decode.
                photoView.setBackgroundColor(Color.WHITE);
            }
            photoView.invalidate();

            // Each load creates a new draft with the next free id instead of overwriting an
            // existing draft.
            currentDraft = new TableDraftFile();
            currentDraft.setId(TableDraftFile.getNextDraftFileId(db));
            Calendar c = Calendar.getInstance();
            currentDraft.setCreatedTime(c.getTime().toString());
            currentDraft.setLastUpdateTime(c.getTime().toString());
            currentDraft.setBackgroundBytes(mPreviewByteSave);
            currentDraft.setBackgroundCategoryId(mBackgroundCategoryID);
            currentDraft.setBackgroundFileName(mBackgroundName);

            // Database writes run on a separate thread. The draft row is inserted before its image
            // items, and the album save is only scheduled afterwards.
            Runnable runner = new Runnable() {

                @Override
                public void run() {
                    TableDraftFile.insertFile(db, currentDraft);
                    ArrayList<MultiTouchEntity> mImages = photoView.getmImages();
                    // Every entity in photoView is cast to ImageItem. Any other MultiTouchEntity
                    // type here would throw ClassCastException.
                    if (mImages != null && !mImages.isEmpty()) {
                        for (MultiTouchEntity entity : mImages) {
                            insertImageItem((ImageItem) entity);
                        }
                    }
                    // No album save is scheduled while mIsLoadingPhoto is set.
                    if (!mIsLoadingPhoto) {
                        TableAlbum draftAlbum = TableAlbum.getDraftAlbum(db);
                        cancelSaveDraftAsync();
                        // Reassigning the field drops the only reference to the earlier task, so
                        // cancelSaveDraftAsync has to run first.
                        mSaveDraftAlbumAsync = new SaveDraftToAlbum();
                        mSaveDraftAlbumAsync.execute(draftAlbum);
                        ALog.e("save draft to album", "load template");

                    }
                }
            };
            Thread t = new Thread(runner);
            t.start();
        }
    }

    /**
     * Downloads a background image, writes it to the camera roll, and decodes it back from that
     * file scaled to photoView's size.
     */
    private class LoadingBackgroundFromWeb extends AsyncTask<String, Void, Drawable> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(NewEditPhotoActivity.this);
            dialog.setMessage(getResources().getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.show();

        }

        @Override
        protected Drawable doInBackground(String... params) {
            String url = params[0];
            ALog.e("", "LoadingBackgroundFromWeb url: " + url);
            Drawable drawable = DownloadUtil.loadImageFromWebOperations(url, true);

            String path = CameraRollUtil.saveDrawableToCameraRoll(
                    NewEditPhotoActivity.this, drawable);

            float screenW = photoView.getWidth();
            float screenH = photoView.getHeight();

            return DecodeImageUtil.decodeFileToDrawable(NewEditPhotoActivity.this,
                    path, screenW, screenH);

        }

        @Override
        protected void onPostExecute(Drawable result) {
            try{
                dialog.dismiss();
            }
            catch(Exception ex){
                ALog.e("TAG", "ERROR = " + ex.getMessage());
            }

            // A null result leaves the current background and mBackgroundDrawable unchanged.
            if (result != null) {

                mBackgroundDrawable = result;
                if (Build.VERSION.SDK_INT >= 16) {
                    photoView.setBackground(mBackgroundDrawable);
                } else {
                    photoView.setBackgroundDrawable(mBackgroundDrawable);
                }

            }
        }
    }

    /**
     * Loads the products of one category without their image bytes and fills the item pager and
     * picker views. The bytes are fetched only when a product is tapped.
     */
    private class LoadItemProductNew extends AsyncTask<Void, Void, Void> {
        private final View view;
        private final int cateId;
        LoadItemImages loadItemImagesAsync;
        private String cateProductIdentifier;
        private ArrayList<TableItemProduct> itemProductList;

        public LoadItemProductNew(View v, int cateId,
                String cateProductId) {
            this.view = v;
            this.cateId = cateId;
            this.cateProductIdentifier = cateProductId;
        }

        @Override
        protected void onCancelled() {
            if (loadItemImagesAsync != null) {
                loadItemImagesAsync.cancel(true);
            }
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ALog.e("LoadItemProduct", "start_doInBackground");
            // Only metadata is loaded here. Image bytes are read per product in the click
            // handlers, which keeps this query small for large categories.
            itemProductList = TableItemProduct
                    .getAllItemsOfCategoryWithoutBytes(
                            SessionData.getReadableDb(), cateId);
            ALog.e("LoadItemProduct", "end_doInBackground");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            if (!this.isCancelled()) {
                final ViewSwitcher vscherItem = (ViewSwitcher) view
                        .findViewById(R.id.vscherItem);
                ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(),
                        itemProductList);
                mItemPager.setAdapter(pagerAdapter);

                CirclePageIndicator indicator =
                        (CirclePageIndicator) view.findViewById(R.id.indicator);
                indicator.invalidate();
                indicator.setViewPager(mItemPager, 0);
                indicator.setOnPageChangeListener(pageChangeListener);

                int width = getResources().getDimensionPixelSize(R.dimen.item_picker_width);

                // One square LayoutParams instance of item_picker_width pixels, with 10px margins,
                // is shared by every picker view.
                TableRow.LayoutParams lps = new TableRow.LayoutParams(
                        width, width);
                lps.setMargins(10, 10, 10, 10);

                // Both arrays are sized to the full list and filled one slot per product,
                // independent of the groups of three.
                final ImageView[] imageViews = new ImageView[itemProductList
                        .size()];
                final int[] productIds = new int[itemProductList.size()];
                // each pass lays out up to three products
                for (int i = 0; i < itemProductList.size(); i++) {
                    final ImageView imgv1 = new ImageView(NewEditPhotoActivity.this);
                    imgv1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    final ImageView imgv2 = new ImageView(NewEditPhotoActivity.this);
                    imgv2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    final ImageView imgv3 = new ImageView(NewEditPhotoActivity.this);
                    imgv3.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    final TableItemProduct product1 = itemProductList.get(i);
                    imageViews[i] = imgv1;
                    productIds[i] = product1.getId();

                    // Tapping a product decodes its stored bytes, counts one use for this
                    // category's identifier, and adds the image under a name that encodes the
                    // product id. That name lets a reloaded template recover the product. The
                    // draft is then saved off the UI thread.
                    imgv1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Drawable d = null;
                            try {
                                d = DecodeImageUtil
                                        .decodeBlobToDrawble(
                                                TableItemProduct
                                                        .getBytesOfItemById(
                                                                SessionData
                                                                        .getDb(),
                                                                product1.getId()),
                                                getResources());
                            } catch (Exception ex) {
                                ALog.e("TAG", "ERROR = " + ex.getMessage());
                            }
                            if (d != null) {
                                if (!mListProductUsed
                                        .contains(cateProductIdentifier)) {
                                    mListProductUsed.add(cateProductIdentifier);
                                    mListProducrUsedCount.add(1);
                                } else {
                                    int index = mListProductUsed
                                            .indexOf(cateProductIdentifier);
                                    int count = mListProducrUsedCount
                                            .get(index);
                                    mListProducrUsedCount.set(index,
                                            count + 1);
                                }
                                String name = "__ITEMDOWNLOADEDPREFIX"
                                        + product1.getId();
                                ALog.i("item name", name);
                                photoView.addImage(d,
                                        ImageEntity.ImageEntityType.ITEM, name);
                                Runnable runner = new Runnable() {

                                    @Override
                                    public void run() {
                                        saveImageItemDraft();
                                    }
                                };
                                Thread t = new Thread(runner);
                                t.start();

                            }
                            // The picker is hidden even when decoding failed and nothing was
                            // added.
                            try {
                                view.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                ALog.e("TAG", "ERROR = " + ex.getMessage());
                            }
                        }
                    });

                    imgv1.setLayoutParams(lps);
                    // The loop advances i by hand between the three views, and the for header's
                    // i++ then moves to the first product of the next group. With 7 products,
                    // passes start at 0, 3 and 6. The last pass breaks right after product 6, so
                    // imgv2 and imgv3 of that pass get no product.
                    i = i + 1;
                    if (i >= itemProductList.size()) {
                        break;
                    }

                    final TableItemProduct product2 = itemProductList.get(i);
                    imageViews[i] = imgv2;
                    productIds[i] = product2.getId();

                    imgv2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Drawable d = null;
                            try {
                                d = DecodeImageUtil
                                        .decodeBlobToDrawble(
                                                TableItemProduct
                                                        .getBytesOfItemById(
                                                                SessionData
                                                                        .getDb(),
                                                                product2.getId()),
                                                getResources());
                            } catch (Exception ex) {
                                ALog.e("TAG", "ERROR = " + ex.getMessage());
                            }
                            if (d != null) {
                                if (!mListProductUsed
                                        .contains(cateProductIdentifier)) {
                                    mListProductUsed.add(cateProductIdentifier);
                                    mListProducrUsedCount.add(1);
                                } else {
                                    int index = mListProductUsed
                                            .indexOf(cateProductIdentifier);
                                    int count = mListProducrUsedCount
                                            .get(index);
                                    mListProducrUsedCount.set(index,
                                            count + 1);
                                }
                                String name = "__ITEMDOWNLOADEDPREFIX"
                                        + product2.getId();
                                photoView.addImage(d,
                                        ImageEntity.ImageEntityType.ITEM, name);
                                Runnable runner = new Runnable() {

                                    @Override
                                    public void run() {
                                        saveImageItemDraft();
                                    }
                                };
                                Thread t = new Thread(runner);
                                t.start();
                            }
                            try {
                                view.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                ALog.e("TAG", "ERROR = " + ex.getMessage());
                            }
                        }
                    });

                    imgv2.setLayoutParams(lps);
                    i = i + 1;
                    if (i >= itemProductList.size()) {
                        break;
                    }

                    final TableItemProduct product3 = itemProductList.get(i);
                    imageViews[i] = imgv3;
                    productIds[i] = product3.getId();

                    imgv3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Drawable d = null;
                            try {
                                d = DecodeImageUtil
                                        .decodeBlobToDrawble(
                                                TableItemProduct
                                                        .getBytesOfItemById(
                                                                SessionData
                                                                        .getDb(),
                                                                product3.getId()),
                                                getResources());
                            } catch (Exception ex) {
                                ALog.e("TAG", "ERROR = " + ex.getMessage());
                            }
                            if (d != null) {
                                if (!mListProductUsed
                                        .contains(cateProductIdentifier)) {
                                    mListProductUsed.add(cateProductIdentifier);
                                    mListProducrUsedCount.add(1);
                                } else {
                                    int index = mListProductUsed
                                            .indexOf(cateProductIdentifier);
                                    int count = mListProducrUsedCount
                                            .get(index);
                                    mListProducrUsedCount.set(index,
                                            count + 1);
                                }
                                String name = "__ITEMDOWNLOADEDPREFIX"
                                        + product3.getId();
                                photoView.addImage(d,
                                        ImageEntity.ImageEntityType.ITEM, name);
                                Runnable runner = new Runnable() {

                                    @Override
                                    public void run() {
                                        saveImageItemDraft();
                                    }
                                };
                                Thread t = new Thread(runner);
                                t.start();
                            }
                            try {
                                view.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                ALog.e("TAG", "ERROR = " + ex.getMessage());
                            }
                        }
                    });

                    imgv3.setLayoutParams(lps);
                }

                // The second child of the switcher is shown only after the pager and indicator are
                // set up.
                vscherItem.setDisplayedChild(1);
            }

        }
    }



	private class LoadingPhotoFb extends AsyncTask<String, Void, Drawable>{
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(NewEditPhotoActivity.this);
			dialog.setMessage(getResources().getString(R.string.please_wait));
			dialog.setCancelable(false);
			dialog.show();
		}
		@Override
		protected Drawable doInBackground(String... params) {
			Drawable drawable = DownloadUtil.loadImageFromWebOperations(params[0], true);
			return drawable;
		}
		
		@Override
		protected void onPostExecute(Drawable result) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}			
			ImageItem img = (ImageItem)photoView.getCurrentSelectedImg();
			if(img!=null){
				if(img.isTemplate() && result!=null){
					openCropDialog(((BitmapDrawable)result).getBitmap());
				}else{
					if(result!=null){
						photoView.addImage(result, ImageEntity.ImageEntityType.PHOTO);
					}
					else {
						Toast.makeText(getApplicationContext(), 
								getResources().getString(R.string.message_fb_error), 
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else{
				if(result!=null){
					photoView.addImage(result, ImageEntity.ImageEntityType.PHOTO);
				}
				else {
					Toast.makeText(getApplicationContext(), 
							getResources().getString(R.string.message_fb_error), 
							Toast.LENGTH_LONG).show();
				}
			}
			
			if (result == null) {
				return;
			}
			//do save photo
			Runnable runner = new Runnable(){

				@Override
				public void run() {
					saveImageItemDraft();
				}
				
			};
			
			Thread t = new Thread(runner);
			t.start();
			
		}
		
	}

	public class SaveDataToFile extends AsyncTask<Void, Integer, Void> {
		private final JSONObject jsObj;
		private boolean mSuccess = true;

		public SaveDataToFile(JSONObject js) {
			jsObj = js;
		}

		@Override
		protected Void doInBackground(Void... params) {
			String url = null;
			try {
				url = jsObj.getString(DownloadCategoryActivity.PACK_URL_TAG);
			} catch (JSONException e) {
				mSuccess = false;
				ALog.e("TAG", "ERROR = " + e.getMessage());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogUtil.showDialog(
								NewEditPhotoActivity.this,
								R.string.error,
								R.string.internet_error_message)
								.show();
					}
				});
				return null;
			}

			ALog.i("ProgressDownload onPostExecute",
					"DOWNLOAD URL: " + url);

			int start = url.indexOf("=") + 1;
			String fileName = new File(url.substring(start)).getName();
			if (fileName.length() == 0 || fileName.equals(".")
					|| fileName.equals("..")) {
				mSuccess = false;
				return null;
			}
			ALog.d("ProgressDownload onPostExecute", "DOWNLOADED FILENAME: "
					+ fileName);
			mCateData.put("fileName", fileName);

			Uri uri = Uri.parse(url);
			mDownloadId = HttpUtils.downloadFile(
					NewEditPhotoActivity.this, uri, mCateData);
			ALog.d("DownloadCategoryActivity.doInBackground",
					"downloadId=" + mDownloadId);
			if (mDownloadId != -1) {
				final CategoryFileObject categoryObj = new CategoryFileObject();
				categoryObj
						.setProductName(mCateData.get("product_name"));
				categoryObj.setOwner(mCateData.get("owner"));
				categoryObj.setDuration(mCateData.get("duration"));
				categoryObj.setSellType(mCateData.get("sell_type"));
				categoryObj.setSellFrom(mCateData.get("sell_from"));
				categoryObj.setSellTo(mCateData.get("sell_to"));
				categoryObj.setImage(mCateData.get("image"));
				categoryObj.setProductIdentifier(mCateData
						.get("product_identifier"));
				categoryObj.setProductType(mCateData.get("product_type"));
				categoryObj.setFileName(fileName);

				final String imgUrl = mCateData.get("image");
				boolean isExist = DownloadUtil
						.existImageCacheWithURL(NewEditPhotoActivity.this, imgUrl);
				if (isExist) {
					ALog.i("URL Image", imgUrl + "  exist");
					Bitmap bm = DownloadUtil.getImageCacheFromURL(
							NewEditPhotoActivity.this, imgUrl);
					categoryObj.setPreviewByte(EncodeImageUtil
							.encodeBitmap(bm));
					categoryObj.setDownloadedTime(System
							.currentTimeMillis());
					saveCateObjToFile(mDownloadId, categoryObj);
				} else {
					ALog.i("DownloadUtil Image", " DownloadUtil LoadImageTask");
					new DownloadUtil.LoadImageTask(imgUrl,
							new DownloadUtil.LoadImageTaskCallback() {

								@Override
								public void onLoadImageComplete(
										Drawable drawable) {
									categoryObj
											.setPreviewByte(EncodeImageUtil
													.encodeDrawable(drawable));
									categoryObj
											.setDownloadedTime(System
													.currentTimeMillis());
									saveCateObjToFile(mDownloadId,
											categoryObj);
								}

							}).execute();
				}
			} else {
				mSuccess = false;
			}

			if (!isCancelled()) {
				mSubAsync = new AsyncTask<Void, Integer, Void>() {
					@Override
					protected Void doInBackground(Void... aparams) {
						double progress = 0;
						DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
						while (progress < 100 && !isCancelled()) {
							Log.e("AsyncTask<Void, Void, Void>",
									"doInBackground____");
							if (!HttpUtils
									.internetAvailable(NewEditPhotoActivity.this))
								break;
							Cursor c = downloadManager
									.query(new DownloadManager.Query()
											.setFilterById(mDownloadId));
							if (c != null && c.moveToFirst()) {
								int sizeIndex = c
										.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
								int downloadedIndex = c
										.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
								long size = c.getInt(sizeIndex);
								long downloaded = c.getInt(downloadedIndex);
								if (size != -1)
									progress = downloaded * 100.0 / size;
								else {
									int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
									if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
										progress = 100;
									}
								}
								ALog.e("", "progress: " + progress
										+ "||size:" + size
										+ "||downloaded:" + downloaded);
								
								if(!c.isClosed() || c!=null){
									c.close();
								}
								Integer percent = (int) Math.round(progress);
								publishProgress(percent);
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									ALog.e("TAG",
											"ERROR = "
													+ e.getMessage());
								}
							} else {
								break;
							}
						}

						return null;
					}

					@Override
					protected void onProgressUpdate(Integer... values) {
						String msg = getResources().getString(
								R.string.msg_download_again)
								+ "\n" + "Downloading " + values[0] + "%";
						mDialog.setMessage(msg);
						super.onProgressUpdate(values);
					}

					@Override
					protected void onPostExecute(Void aresult) {
						super.onPostExecute(aresult);

						if (!isCancelled()) {
							try {
								CheckDownloadedFile checkDownloadedFile = new CheckDownloadedFile(
										NewEditPhotoActivity.this, 25);
								checkDownloadedFile.checkDownload();
							} catch (Exception e) {
								ALog.e("TAG",
										"ERROR = " + e.getMessage());
							}
						}
					}

				};
				if (Build.VERSION.SDK_INT >= 11) {
					mSubAsync.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				} else {
					mSubAsync.execute(new Void[0]);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ALog.e("DownloadCategoryActivity.SaveDataToFile",
					"onPostExecute");
			if (!mSuccess) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				DialogUtil.showDialog(
						NewEditPhotoActivity.this,
						R.string.error,
						R.string.internet_error_message)
						.show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			String msg = getResources().getString(
					R.string.msg_download_again)
					+ "\n"
					+ "Unzipping " + values[0] + "%";
			mDialog.setMessage(msg);
			super.onProgressUpdate(values);
		}

		public void doProgress(int value) {
			publishProgress(value);
		}

		private void saveCateObjToFile(long filename,
				CategoryFileObject categoryObj) {
			if (!isCancelled()) {
				ObjectOutputStream oos = null;
				try {
					File folder = getDir("papedata", Context.MODE_PRIVATE);
					if (!folder.exists()) {
						folder.mkdirs();
					}

					File out = new File(folder, filename + "");

					oos = new ObjectOutputStream(new FileOutputStream(out));
					oos.writeObject(categoryObj);

					ALog.e("SaveDataToFile onPostExecute",
							"SAVE FILENAME: " + filename);

				} catch (FileNotFoundException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				} catch (IOException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				} finally {
					if (oos != null) {
						try {
							oos.flush();
							oos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	private class ProgressDownload extends AsyncTask<String, Void, Void> {
		private JSONObject jsObj;
		@Override
		protected Void doInBackground(String... params) {
			final String product_identifier = params[0]; 
			String BUY_PRODUCT_URL = "http://stamp.example/store/api/buy"
					+ "?client_type=2"
					+ "&type=buy"
					+ "&product_identifier=" + product_identifier 
					+ SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
				
			ALog.d("ProgressDownload inBackground", "BUY_PRODUCT_URL: "
					+ BUY_PRODUCT_URL);

			jsObj = HttpUtils.getJSONFromUrl(BUY_PRODUCT_URL);
			ALog.d("ProgressDownload.doInbackground", "jsObj=" + jsObj);
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (jsObj == null || !HttpUtils.internetAvailable(NewEditPhotoActivity.this)) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				DialogUtil.showDialog(NewEditPhotoActivity.this, R.string.error,
						R.string.internet_error_message).show();
			} else {
				mSaveDataToFile = new SaveDataToFile(jsObj);
				mSaveDataToFile.execute();
			}
		}
	}	

	protected class SaveDraftToDatabase extends AsyncTask<Void, Void, Void>{
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(NewEditPhotoActivity.this);
			dialog.setMessage(getResources().getString(R.string.saving));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			db = SessionData.getReadableDb();
			TableAlbum totalDraftAlbum = TableAlbum.getDraftAlbum(db);			
			cancelSaveDraftAsync();
			mSaveDraftAlbumAsync = null;
			saveToAlbum(totalDraftAlbum, null);
			ALog.e("save draft to album", "save draft click");
			deleteDraft();
			saveToDraft();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			
			if(useDraft){
				SharedPreferences prefs = getSharedPreferences(SessionData.PAPE_PREFS, MODE_PRIVATE);
				Editor e = prefs.edit();
				e.putBoolean("editedPhoto", true);//set editedPhoto = true;
				e.commit();
			}
			
			NewEditPhotoActivity.this.finish();
		}
	}

	private class SaveFileToDatabase extends AsyncTask<Void, Integer, Void>{
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(NewEditPhotoActivity.this);
			dialog.setTitle(getResources().getString(R.string.saving));
			dialog.setMessage("0%");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Bitmap bmp = getBitmapScreen();
			CameraRollUtil.saveBitmapToCameraRoll(NewEditPhotoActivity.this, bmp);
			deleteDraft();
			saveToFile(this);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			SessionData.IS_EDIT_PHOTO = false;
			SharedPreferences prefs = getSharedPreferences(SessionData.PAPE_PREFS, MODE_PRIVATE);
			Editor e = prefs.edit();
			e.putBoolean("editedPhoto", true);//set editedPhoto = true;
			e.commit();
			
			NewEditPhotoActivity.this.finish();
		}
		
		public void doProgress(int value){
			publishProgress(value);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			dialog.setMessage(values[0] + "%");
			ALog.e("onProgressUpdate", "onProgressUpdate===== "+values[0]);
		}
	}



    /**
     * Renders the edited photo at the size the selected print type needs and encodes it. When
     * opened from the print flow, it also stores the result as print history. The draft is then
     * removed.
     */
    private class SavePrintPhotoTempToDatabase extends AsyncTask<Void, Integer, Void> {
        private static final float COMBINI_WIDTH = 1076.0F;
        private static final float COMBINI_HEIGHT = 1525.0F;
        private static final float NYC_WIDTH = 1228.0F;
        private static final float NYC_HEIGHT = 1748.0F;
        private static final float BROTHER_HAGAKI_WIDTH = 1252.0F;
        private static final float BROTHER_HAGAKI_HEIGHT = 1819.0F;
        private static final float BROTHER_LPAN_WIDTH = 1121.0F;
        private static final float BROTHER_LPAN_HEIGHT = 1571.0F;
        private static final float SEAL_WIDTH = 1205.0F;
        private static final float SEAL_HEIGHT = 1772.0F;
        private int printHisDataId;
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(NewEditPhotoActivity.this);
            dialog.setMessage(getResources().getString(R.string.saving));
            // Not cancelable, so the user cannot dismiss it while the save is still running in the
            // background.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            byte[] previewBytes;
            Bitmap bmp = getBitmapScreen();

            // Fall back to the view's drawing cache
            if (bmp == null) {
                photoView.setDrawingCacheEnabled(true);
                bmp = photoView.getDrawingCache();
                photoView.setDrawingCacheEnabled(false);
            }

            if (mPrintType == 15) { //combi
                float scale = (float) COMBINI_HEIGHT / bmp.getHeight();
                ALog.e("NewPhotoScreenActivity", "print scale:" + scale + " || " + (float) 1113 / bmp.getWidth());
                // This centres a crop that is COMBINI_WIDTH / scale source pixels wide, so after
                // scaling it becomes about 1076 x 1525. For example, with a 1000 x 1000 capture,
                // scale = 1.525, crop width ≈ 705 and offset = 147. The crop only fits when the
                // source is at least that wide relative to its height.
                int offsetXDistance = (int) ((bmp.getWidth() - COMBINI_WIDTH / scale) / 2);
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                Bitmap resizedBitmap = Bitmap.createBitmap(bmp, offsetXDistance, 0, (int) (COMBINI_WIDTH / scale), bmp.getHeight(), matrix, true);

                previewBytes = EncodeImageUtil.encodeBitmapPrint(resizedBitmap);

            } else if (mPrintType == 19) {
                float scale = (float) NYC_HEIGHT / bmp.getHeight();
                ALog.e("NewPhotoScreenActivity", "print scale:" + scale + " || " + (float) 1228 / bmp.getWidth());
                int offsetXDistance = (int) ((bmp.getWidth() - NYC_WIDTH / scale) / 2);
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                Bitmap resizedBitmap = Bitmap.createBitmap(bmp, offsetXDistance, 0, (int) (NYC_WIDTH / scale), bmp.getHeight(), matrix, true);
                ALog.i("NewPhotoScreenActivity", "nyc bitmap:" + resizedBitmap.getWidth());
                previewBytes = EncodeImageUtil.encodeBitmapPrint(resizedBitmap);
            } else if (mPrintType == 12) {
                //brother L-pan: width=1121 height=1571
                float scale = (float) BROTHER_LPAN_HEIGHT / bmp.getHeight();
                ALog.e("NewPhotoScreenActivity", "print scale:" + scale + " || " + (float) 1121 / bmp.getWidth());
                int offsetXDistance = (int) ((bmp.getWidth() - BROTHER_LPAN_WIDTH / scale) / 2);
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                Bitmap resizedBitmap = Bitmap.createBitmap(bmp, offsetXDistance, 0, (int) (BROTHER_LPAN_WIDTH / scale), bmp.getHeight(), matrix, true);
                ALog.i("NewPhotoScreenActivity", "BROTHER_LPAN_WIDTH bitmap:" + resizedBitmap.getWidth());
                previewBytes = EncodeImageUtil.encodeBitmapPrint(resizedBitmap);
            } else if (mPrintType == 17) {
                //brother HAGAKI: width=1252 height=1819
                float scale = (float) BROTHER_HAGAKI_HEIGHT / bmp.getHeight();
                ALog.e("NewPhotoScreenActivity", "print scale:" + scale + " || " + (float) 1252 / bmp.getWidth());
                int offsetXDistance = (int) ((bmp.getWidth() - BROTHER_HAGAKI_WIDTH / scale) / 2);
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                Bitmap resizedBitmap = Bitmap.createBitmap(bmp, offsetXDistance, 0, (int) (BROTHER_HAGAKI_WIDTH / scale), bmp.getHeight(), matrix, true);
                ALog.i("NewPhotoScreenActivity", "BROTHER_HAGAKI_WIDTH bitmap:" + resizedBitmap.getWidth());
                previewBytes = EncodeImageUtil.encodeBitmapPrint(resizedBitmap);
            } else if (mPrintType == 16) {
                //Seal: WIDTH = 1205 HEIGHT = 1772
                int offsetYDistance = (int) (bmp.getHeight() * 0.020547945F);
                float scale = (float) SEAL_HEIGHT / (bmp.getHeight() - (offsetYDistance * 2));
                int offsetXDistance = (int) ((bmp.getWidth() - SEAL_WIDTH / scale) / 2);
                ALog.e("NewPhotoScreenActivity", "print scale:" + scale + " || " + (float) 1205 / bmp.getWidth() + "\nOffsetX-Y:" + offsetXDistance + " - " + offsetYDistance);
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);

                int NEW_WIDTH = (int) SEAL_WIDTH;
                int NEW_HEIGHT = (int) SEAL_HEIGHT;
                Bitmap tempBMP = Bitmap.createBitmap(bmp, offsetXDistance, offsetYDistance, (int) (SEAL_WIDTH / scale), (int) (SEAL_HEIGHT / scale));
                // Truncating SEAL_WIDTH / scale and SEAL_HEIGHT / scale can leave the crop a pixel
                // short, so the result is forced to exactly 1205 x 1772.
                tempBMP = Bitmap.createScaledBitmap(tempBMP, NEW_WIDTH, NEW_HEIGHT, false);
                ALog.i("NewPhotoScreenActivity", "NEW_WIDTH bitmap:" + tempBMP.getWidth() + "NEW_HEIGHT bitmap:" + tempBMP.getHeight());
                previewBytes = EncodeImageUtil.encodeBitmapPrint(tempBMP);
            } else if (mPrintType == 18) { //Print Musubi
                int W = 744;
                int H = 1144;
                // This value is height / width. If it is below H / W, the capture is relatively
                // wider than 744 x 1144, so the height is fitted and the sides are cropped.
                // Otherwise the width is fitted and the top and bottom are cropped. For example,
                // 1080 x 1080 scales to 1144 x 1144, and 200 px is dropped from each side.
                float bmpRatioWH = (float) bmp.getHeight() / bmp.getWidth();
                if (bmpRatioWH < (float) H / W) {
                    // fix chieu cao
                    int newHeight = H;
                    float ratioScale = (float) newHeight / bmp.getHeight();
                    int newWidth = (int) (bmp.getWidth() * ratioScale);
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false);
                    int distance = (newWidth - W) / 2;

                    bmp = Bitmap.createBitmap(resizedBitmap, distance, 0, W, H);
                    ALog.i("NewPhotoScreenActivity", "Musubi size :" + bmp.getWidth() + " - " + bmp.getHeight());
                } else {
                    // fix chieu ngang
                    int newWidth = W;
                    float ratioScale = (float) newWidth / bmp.getWidth();
                    int newHeight = (int) (bmp.getHeight() * ratioScale);
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false);
                    int distance = (newHeight - H) / 2;

                    bmp = Bitmap.createBitmap(resizedBitmap, 0, distance, W, H);
                }

                SharedPreferences prefs = getSharedPreferences("obnorix prefs", Context.MODE_PRIVATE);
                int markRes = prefs.getInt("musubi_mark_res", 0);
                Bitmap markBM = BitmapFactory.decodeResource(NewEditPhotoActivity.this.getResources(), markRes);

                // Canvas needs a mutable bitmap, so the cropped image is first copied into a new
                // ARGB_8888 bitmap before the mark is drawn on it.
                Bitmap composedBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(composedBitmap);
                Paint paint = new Paint();
                c.drawBitmap(bmp, 0, 0, paint);

                //draw mark
                float bitmapRatioWH2 = (float) markBM.getWidth() / markBM.getHeight();

                float ratioMark2Width = 0.17777778F;
                // The mark is 744 * 0.17777778 ≈ 132 px wide, and its height keeps the mark's own
                // aspect ratio.
                int MARK_WIDTH = (int) (W * ratioMark2Width);
                int MARK_HEIGHT = (int) (MARK_WIDTH / bitmapRatioWH2);

                // The same 58 px is used as the left margin and the bottom margin. Despite its
                // name, the mark sits at the bottom left.
                int xRightMargin = 58;

                int xLeft = xRightMargin;
                int yTop = H - MARK_HEIGHT - xRightMargin;
                int xRight = xLeft + MARK_WIDTH;
                int yBottom = H - xRightMargin;


                Rect src = new Rect(0, 0, markBM.getWidth(), markBM.getHeight());
                Rect dst = new Rect(xLeft, yTop, xRight, yBottom); //draw mark on bottom left, margin 58px

                paint = new Paint();
                c.drawBitmap(markBM, src, dst, paint);

                previewBytes = EncodeImageUtil.encodeBitmapPrint(composedBitmap);

            } else {
                previewBytes = EncodeImageUtil.encodeBitmapPrint(bmp);
            }
            // A history row is only written in the print flow. Otherwise printHisDataId stays 0,
            // but it is also only read under this same condition.
            if (mFromPrintCombini) {
                TablePrintHistoryData printData = new TablePrintHistoryData();
                printData.setPreviewBytes(previewBytes);
                printHisDataId = (int) TablePrintHistoryData
                        .insertPrintHistoryData(SessionData.getWriteableDb(),
                                printData);
            }
            // Runs for every print type, after the image has been encoded.
            deleteDraft();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissing can throw if the dialog's window is already gone, so this is caught to
            // let navigation still continue.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
            SessionData.IS_EDIT_PHOTO = false;
            if (mFromPrintCombini && mIsClickDonePrint) {
                // The current photo's divide number is appended before the list is passed on.
                divideNumArr.add(divideNum);
                Intent intent = new Intent(NewEditPhotoActivity.this,
                        PrintCombiniActivity.class);
                intent.putExtra("photo_id", printHisDataId);
                intent.putExtra("divide_num", divideNum);
                ALog.e("TAG", "DiviceNum = " + divideNum);
                intent.putIntegerArrayListExtra("list_divide", divideNumArr);
                ALog.e("TAG", "ListDiviceNum = " + divideNumArr.toString());
                intent.putIntegerArrayListExtra("list_photo_id", getIntent()
                        .getIntegerArrayListExtra("list_photo_id"));

                // The front resource list is only forwarded for print type 18, the same type that
                // draws the mark.
                if (mPrintType == 18) {
                    intent.putIntegerArrayListExtra("list_front_res", getIntent()
                            .getIntegerArrayListExtra("list_front_res"));
                }
                // CLEAR_TOP returns to an existing PrintCombiniActivity instead of stacking a new
                // one. This screen then finishes.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }

    }

}
