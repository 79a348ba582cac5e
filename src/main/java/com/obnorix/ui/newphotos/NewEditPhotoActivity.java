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
}
