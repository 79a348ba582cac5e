/*
 * Runs the app's home screen, which starts the main flows and also handles reopening a saved
 * draft. On create it seeds the database, loads a banner ad, and sets up a WebView ad panel whose
 * links lead to the store or to a product download. It also asks the server for the newest
 * category ids to flag new content, reports expired categories, and registers for push messages.
 * Each resume reloads the font list into the static sFonts and reloads the ad panel. Reopening a
 * draft runs in stages: check the background, then the items and texts, then restore locally kept
 * categories, then download the rest one at a time through the shared
 * mDeletedCategoryListToDownload queue. The download chain is GetCategoryTask, then
 * ProgressDownload, then SaveDataToFile, which hands off to a polling task.
 */
package com.obnorix.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.vending.billing.util.Inventory;
import com.google.ads.mediation.amoad.AMoAdExtras;
import com.google.ads.mediation.imobile.IMobileExtras;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obnorix.ConnectionDetector;
import com.obnorix.R;
import com.obnorix.WakeLocker;
import com.obnorix.config.Define;
import com.obnorix.custom.ALog;
import com.obnorix.custom.CategoryFileObject;
import com.obnorix.custom.CheckDownloadedFile;
import com.obnorix.db.table.TableDraftFile;
import com.obnorix.db.table.TableItem;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.db.table.TableText;
import com.obnorix.http.HttpUtils;
import com.obnorix.http.ServerUrl;
import com.obnorix.sgtk.SGTKClient;
import com.obnorix.smps.SMPSClient;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.update.UpdateDatabase;
import com.obnorix.ui.buyproduct.activities.Category;
import com.obnorix.ui.buyproduct.activities.DownloadCategoryActivity;
import com.obnorix.ui.buyproduct.activities.FeaturedActivity;
import com.obnorix.ui.buyproduct.activities.InventoryInfo;
import com.obnorix.ui.buyproduct.web.WebStoreActivity;
import com.obnorix.ui.dialog.add_text.AddTextDialogFragment;
import com.obnorix.ui.newphotos.NewEditPhotoActivity;
import com.obnorix.ui.newphotos.TutorialScreenActivity;
import com.obnorix.ui.print.PrintTypeOptionsActivity;
import com.obnorix.utils.AnalyticUtils;
import com.obnorix.utils.ContextManager;
import com.obnorix.utils.DateUtils;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.DownloadUtil;
import com.obnorix.utils.EncodeImageUtil;
import com.obnorix.utils.NewXmlReader;
import com.obnorix.utils.ParcelableBundleArrayList;
import com.obnorix.utils.SessionData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Other screens reach this activity through the static fields below, so much of its state lives
 * beyond one instance.
 */
public class HomeScreenActivity extends BaseActivity {
	
	/**
	 * Set by ResumeTask on a background thread and cleared in onPause, so it is null whenever the
	 * screen is not in front. Callers of getInstance must check for null.
	 */
	public static HomeScreenActivity instance;
	
	public static HomeScreenActivity getInstance() {
		return instance;
	}	
	
    /**
     * GetMaxCategory sets these to true when the server's newest id differs from the count stored
     * in preferences. Nothing in this class sets them back to false.
     */
    public static Boolean sIsNewStamp = false;
    public static Boolean sIsNewBackground = false;
    public static Boolean sIsNewFont = false;
    public static Boolean sIsNewMask = false;
    
    /**
     * Key in the SessionData.PAPE_PREFS file. onCreate writes it for Japanese locales only: false
     * inside a fixed date window, true outside it.
     */
    public static final String NEW_YEAR_END_DAY = "new_year_end_day";
	
	public static final String FIRST_USE_KEY = "firstUse";
	public static final String PREFS_NAME = "HomeScreenActivity";
	/**
	 * Sentinel compared with mDownloadId in the cancel listener to tell whether a DownloadManager
	 * entry exists to remove.
	 */
	public static final long DOWNLOAD_ID_NONE = -1L;
	public static final String ENABLE_PUSHING_NOTIFICATION_KEY = "EnablePush";
	public static final String MAIN_CATEGORY_INVENTORY_NAME = "main_category_inventory";
	public static final String USE_DRAFT_KEY = "use_draft";
	
	/**
	 * Latest category ids per content type reported by the server, filled by GetMaxCategory and
	 * compared with the NUMBER_* preference values.
	 */
	public static int sNumberBackground;
	public static int sNumberFont;
	public static int sNumberStamp;
	public static int sNumberMask;
	
	public static final String NUMBER_BACKGROUND = "number_background";
	public static final String NUMBER_STAMP = "number_stamp";
	public static final String NUMBER_FONT = "number_font";
	public static final String NUMBER_MASK = "number_mask";
	
	/**
	 * Font list for the text dialog. LoadFontProduct replaces it and addFontToList appends to it.
	 * It stays null until the first load finishes.
	 */
	public static ArrayList<AddTextDialogFragment.FontItem> sFonts;
	
	private Inventory mInventoryAdv;
	private Category.SetDataCallBack mSetFeatureDataCallBackAdv = new Category.SetDataCallBack() {

		@Override
		public void setDataToList(Inventory inv, Dialog dialog) {
			try {
				mInventoryAdv = inv;
				toDownloadItem();
			} catch (Exception ex) {
				ex.printStackTrace();
				ALog.e("TAG", "ERROR = " + ex.getMessage());
			}
		}
	};
	private AdView mAdView;
	/**
	 * Operator string from TelephonyManager.getNetworkOperator, assigned only when non-empty. It
	 * is sent as the carrier parameter of the ad URL, where a null value becomes the text "null".
	 */
	private String mMobileCountryCode;
	private final String APP_NAME = "com.zeptolab.ctr.ads";
	private final String PAPE_WEB_PAGE = "http://www.store-site.example/";

	ConnectionDetector cd;
	
	/**
	 * Assigned in OnCreateTask from SessionData.getPrefs and read by GetMaxCategory for the stored
	 * per-type counts.
	 */
	SharedPreferences mPrefs;
	
	private Category mCategoryAdv;
	
	/**
	 * Progress dialog for the redownload chain. Each failure path dismisses it, and
	 * downloadProducts dismisses it when the queue runs out.
	 */
	private ProgressDialog mDialog;
	
	/**
	 * These references to the running download tasks exist so the progress dialog's cancel
	 * listener can stop the whole chain.
	 */
	private AsyncTask<Void, Void, Void> mSubAsync;
	private ProgressDownload mProgressDownload;
	private SaveDataToFile mSaveDataToFile;
	public WebView mWvAdv;
	
	/**
	 * Font categories read by LoadFontCategory and reused by LoadFontProduct and
	 * readFontFromSdcard.
	 */
	private ArrayList<TableItemCategory> mFontCategoryList = null;
	/**
	 * Product details of an item picked from the ad panel, filled by GetCategoryTaskAdv. The map
	 * is never cleared, so keys that are not overwritten keep earlier values.
	 */
	private HashMap<String, String> mCategoryMapAdv = new HashMap<String, String>();
	/**
	 * Product type picked from an ad link or the store button. goToTopStore copies it into
	 * SessionData.PRODUCT_TYPE when it is not null.
	 */
	private String mAdvProductType;
	/**
	 * DownloadManager id of the current redownload. It is -1 when HttpUtils.downloadFile could not
	 * start one.
	 */
	private long mDownloadId = -1L;
	/**
	 * Details of the category being redownloaded. GetCategoryTask clears and refills it, and
	 * SaveDataToFile reads it to build the saved metadata.
	 */
	private HashMap<String, String> mCateData = new HashMap<String, String>();
	/**
	 * FIFO queue of categories that must be downloaded again before a draft can open. The
	 * background and item checks add to it; checkDeletedItemToDownload and downloadProducts each
	 * remove the head.
	 */
	private ArrayList<TableItemCategory> mDeletedCategoryListToDownload = new ArrayList<TableItemCategory>();
    AsyncTask<Void, Void, Void> mRegisterTask;
	
	private SGTKClient mCheckSgtkUser = null;
    
    // Push Noti
    public static final String PUSH_NOTI_DISABLE = "unregister";
    public static final String PUSH_NOTI_ENABLE = "register";
    
    //--------------------------------------------------
    // Called when activity is first created
    //--------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_screen);
		
		RelativeLayout rlStoreBtn = (RelativeLayout) findViewById(R.id.rlStoreBtn);
		RelativeLayout rlStoreBtnNY = (RelativeLayout) findViewById(R.id.rlStoreBtnNY);
		RelativeLayout rlPrintBtn = (RelativeLayout) findViewById(R.id.rlPrintBtn);
		RelativeLayout rlPrintBtnNY = (RelativeLayout) findViewById(R.id.rlPrintBtnNY);

		// In non-Japanese locales only the plain store button is shown. In Japanese locales the
		// layout's own visibility is kept and only the preference flag is recorded.
		if(!Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())){
			rlStoreBtn.setVisibility(View.VISIBLE);
			rlStoreBtnNY.setVisibility(View.GONE);
			rlPrintBtn.setVisibility(View.GONE);
			rlPrintBtnNY.setVisibility(View.GONE);
		} else {
	    	SharedPreferences pref = getSharedPreferences(SessionData.PAPE_PREFS,
	    			Context.MODE_PRIVATE);
	    	Date nowDate = new Date();
	    	Date newYearBeginDate = DateUtils.stringToDate("2014/11/11 00:00:00", "yyyy/MM/dd HH:mm:ss");
	    	Date newYearEndDate = DateUtils.stringToDate("2016/01/05 11:30:00", "yyyy/MM/dd HH:mm:ss");
			// Both ends of the window are inclusive, so a time equal to the end still counts as
			// inside and stores false.
			if(nowDate.compareTo(newYearEndDate) <= 0 && nowDate.compareTo(newYearBeginDate) >= 0){
		    	pref.edit().putBoolean(NEW_YEAR_END_DAY, false).commit();
			} else {
				pref.edit().putBoolean(NEW_YEAR_END_DAY, true).commit();
			}
	    	
		}		
		
		// Default stamps, backgrounds, fonts and templates are seeded from the assets once.
		new UpdateDatabase(this, true, new ProgressDialog(this)).execute();
		// AsyncTask.execute runs onPreExecute right away on this UI thread, so mWvAdv is assigned
		// before onCreate returns and before ResumeTask reads it.
		new OnCreateTask().execute();
		
		// Locale equality is exact, so only the Taiwan locale skips the banner. mAdView then stays
		// null, which is why every lifecycle method checks it.
		if (!getResources().getConfiguration().locale.equals(Locale.TAIWAN)) {
			mAdView = (AdView) this.findViewById(R.id.adMobView);
			mAdView.setAdListener(mAdmobListener);
			Bundle bundle = new Bundle();
			bundle.putString("apiKey", getResources().getString(R.string.nend_id_top_screen_apikey));
			bundle.putString("spotId", getResources().getString(R.string.nend_id_top_screen_spotid));
			IMobileExtras iMobileExtras = new IMobileExtras();
			AMoAdExtras aMoAdExtras = new AMoAdExtras();
			// The request carries the two mediation network extras built above. The API key bundle
			// is not added to it.
			AdRequest adRequest = new AdRequest.Builder().addNetworkExtras(aMoAdExtras).addNetworkExtras(iMobileExtras).build();
			mAdView.loadAd(adRequest);
			// Logs the screen width next to 320 density-independent pixels; at density 2.0 that is
			// 640 pixels.
			ALog.i("adhome", "width:"+getResources().getDisplayMetrics().widthPixels+" | 320*density = "+320*getResources().getDisplayMetrics().density);
		}
	}
	
	public String getUrlWithOutBrowserParam(String urlStr) {
		String outUrl = urlStr;
		if (urlStr.contains("target=_browser&")) {
			outUrl = urlStr.replace("target=_browser&", "");
		} else if (urlStr.contains("&target=_browser")) {
			outUrl = urlStr.replace("&target=_browser", ""); 
		} else if (urlStr.contains("/?target=_browser")) {
			outUrl = urlStr.replace("/?target=_browser", ""); 
		} else if (urlStr.contains("?target=_browser")) {
			outUrl = urlStr.replace("?target=_browser", ""); 
		}
		
		return outUrl;
	}
	
	/**
	 * The banner listener only logs events; nothing in the UI reacts to load failures.
	 */
	private AdListener mAdmobListener = new AdListener() {
		@Override
		public void onAdLoaded() {
			// Code to be executed when an ad finishes loading.
			ALog.i("mAdListener", "onAdLoaded");
		}
		
		@Override
		public void onAdFailedToLoad(int errorCode) {
			// Code to be executed when an ad request fails.
			String error = "";
			// Maps the four known AdRequest error codes to labels. Any other code logs an empty
			// label.
			switch (errorCode) {
			 case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				 error = "Internal error";
				 break;
			 case AdRequest.ERROR_CODE_INVALID_REQUEST:
				 error = "Invalid request";	 
				 break;
			 case AdRequest.ERROR_CODE_NETWORK_ERROR:
				 error = "Network Error";	 
				 break;
			 case AdRequest.ERROR_CODE_NO_FILL:
				 error = "No fill";	 
				 break;
			}
			
			ALog.i("mAdListener", "onAdFailedToLoad: error:" + error);
		}
		
		@Override
		public void onAdOpened() {
			// Code to be executed when an ad opens an overlay that covers the screen.
			ALog.i("mAdListener", "onAdOpened");
		}
		
		@Override
		public void onAdClosed() {
			// Code to be executed when the user is about to return to the app after tapping on an ad.
			ALog.i("mAdListener", "onAdClosed");
		}
		
		@Override
		public void onAdLeftApplication() {
			// Code to be executed when the user has left the app.
			ALog.i("mAdListener", "onAdLeftApplication");
		}
	};
	
	/**
	 * Called on OnCreateTask's background thread. The device and manifest checks throw when they
	 * fail; the caller catches that, so registration is simply skipped.
	 */
	public void initGCM() {
        cd = new ConnectionDetector(getApplicationContext());
        cd.isConnectingToInternet();
 
        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(this);
 
        // Make sure the manifest was properly set
        GCMRegistrar.checkManifest(this);
 
       // onDestroy unregisters this receiver. If an earlier line here threw, the receiver was
       // never registered, and the IllegalArgumentException from unregistering is caught there.
       registerReceiver(mHandleMessageReceiver,
                new IntentFilter("com.androidhive.pushnotifications.DISPLAY_MESSAGE"));
 
        // Get GCM registration id
        final String regId = GCMRegistrar.getRegistrationId(this);
        ALog.e("", "GCMRegistrar ID: " + regId);
 
        // Check if regid already presents
        if (regId.equals("")) {
        	ALog.e("", "regId.equals(null)");
            // Registration is not present, register now with GCM
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        } else {
            // Device is already registered on GCM
            new UpdateDeviceInfo(regId).execute();
        }
    }

	/**
	 * Returns the manifest meta-data string stored under name. It returns null when the
	 * application has no meta-data bundle, the key is absent, or the package lookup fails.
	 */
	public static String getMetadata(Context context, String name) {
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				return ai.metaData.getString(name);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// if we can't find it in the manifest, just return null
		}

		return null;
	}
	/**
	 * Version code set by OnCreateTask. It stays 0 if the package lookup throws.
	 */
	public static int sVersionCode = 0;


	public static final int PREFERENCES_LAST_SHOWED_DATE_HOMESCREENACTIVITY_THRESH = 30;
	public static final String PREFERENCES_LAST_SHOWED_DATE_HOMESCREENACTIVITY = "last_showed_date_homescreenactivity";
	
	/**
	 * On each display-message broadcast it reads the message extra, then acquires and releases the
	 * shared wake lock at once.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        intent.getStringExtra("message");
            WakeLocker.acquire(getApplicationContext());            
             
            // Release CPU lock as soon as we're done
            WakeLocker.release();      
	    }
	};

    //--------------------------------------------------
    // onResume called when Activity on front
    //--------------------------------------------------

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onResume() {
		// The banner resumes first. ResumeTask then reloads fonts and the ad panel on every return
		// to the screen, not just the first.
		super.onResume();
		
		if (mAdView != null) {
			mAdView.resume();
		}
		
		new ResumeTask().execute();
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest intent, not the one
        // that launched the activity.
        setIntent(intent);
    }
	
	private final String getStoreName() {
		final String store;
		// The store type is fixed to Google Play in this build
		switch (2) {
			case 2: store = "GooglePlay"; break;
			case 3: store = "auMarket"; break;
			case 4: store = "Kii"; break;
			default: store = "Others"; break;
		}
		// The result becomes the store parameter of the ad panel URL built in ResumeTask.
		return store;
	}
	
	/**
	 * Its work runs off the UI thread. Every view change is posted back with runOnUiThread,
	 * because WebView calls must happen on the UI thread.
	 */
	class ResumeTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
            ContextManager.feedContext(getApplicationContext());
			
			// Tells listeners of this action that the home screen was opened; it is sent on every
			// resume.
			Intent myBroadcast = new Intent("com.obnorix.broadcastsender.HOME_SCREEN_ACTIVITY_OPENED");
			sendBroadcast(myBroadcast);
			
			instance = HomeScreenActivity.this;
			
			// Since Honeycomb, plain execute queues tasks on one serial executor. The thread pool
			// lets the font load start without waiting for tasks already queued.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new LoadFontCategory().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new LoadFontCategory().execute();
			}
			
			SessionData.setmFlagScreen(Define.BACK_TO_HOME_SCREEN);
			// Clears the editor's stored preferences each time the home screen comes back.
			NewEditPhotoActivity.clearPrivatePreferences(HomeScreenActivity.this);
			
			if (HttpUtils.internetAvailable(HomeScreenActivity.this)) {
				String version = null;
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					version = pInfo.versionName;
				} catch (Exception e) {
					e.printStackTrace();
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
				
				// If the package lookup failed, version is null and String.format writes "null"
				// into the URL; a null carrier code does the same.
				final String advUrl = String.format(
						"http://ad.store-api.example/api/1/girl/ad/app?device=%s&os=Android%s&locale=%s&version=%s&carrier=%s&store=%s",
						Build.MODEL,
						Build.VERSION.RELEASE,
						Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry(),
						version,
						mMobileCountryCode,
						getStoreName());
				ALog.d("HomeScreenActivity", "AdvUrl: " + advUrl);
				
				if (mWvAdv != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mWvAdv.loadUrl(ServerUrl.of(advUrl));
						}
					});
				}
			} else if (mWvAdv != null) {
				// With no connection, the panel is hidden instead of showing a load error.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mWvAdv.setVisibility(View.GONE);
					}
				});
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * onPreExecute runs on the caller's thread and sets the session product type to font before
	 * the query. onPostExecute starts LoadFontProduct, so that task reads mFontCategoryList only
	 * after it is filled.
	 */
	private class LoadFontCategory extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			SessionData.PRODUCT_TYPE = "font";
		}

		@Override
		protected Void doInBackground(Void... params) {
			mFontCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb(), "font");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			new LoadFontProduct().execute();
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Builds one FontItem per font category from the font file paths stored as product names. It
	 * then appends the fonts described in the bundled asset XML and publishes the whole list as
	 * sFonts.
	 */
	private class LoadFontProduct extends AsyncTask<Void, Void, ArrayList<AddTextDialogFragment.FontItem>> {
		
		private ArrayList<TableItemProduct> itemProductList;

		@Override
		protected ArrayList<AddTextDialogFragment.FontItem> doInBackground(Void... params) {
			ArrayList<AddTextDialogFragment.FontItem> fontsProduct = new ArrayList<AddTextDialogFragment.FontItem>();
			if (mFontCategoryList != null && mFontCategoryList.size() > 0) {
				// Walks the categories from last to first, so the last category returned by the
				// query comes first in the font list.
				for (int i = mFontCategoryList.size() - 1; i >= 0; i--) {
					AddTextDialogFragment.FontItem fontItem = null;
					TableItemCategory category = mFontCategoryList.get(i);
					int cateId = category.getId();
					itemProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(), cateId);
					List<String> dirList = new ArrayList<String>();
					for (int j = 0; j < itemProductList.size(); j++) {
						String dirFont = itemProductList.get(j).getName();
						dirList.add(dirFont);
						ALog.e("", j + " - dirFont: " + dirFont);
					}
					// Sorting puts identical paths next to each other, so the dirBefore check
					// below skips each repeated path after its first use.
					Collections.sort(dirList);
					String dirBefore = null;
					for (String dirFont : dirList) {
						if (!dirFont.equals(dirBefore)) {
							File rootDir = Environment.getExternalStorageDirectory();
				        	File fontDir = new File(rootDir.toString() + "/"
									+ "obnorix" + "/" + "papefont");
				        	
				        	String key = fontDir.toString() + "/";
				        	ALog.e("keySplit", "keySplit: " + key);
				        	// Removes the font folder prefix from the path; note that split reads
				        	// key as a regular expression. For example,
				        	// "<root>/obnorix/papefont/Sans_Bold.ttf" gives path[1] =
				        	// "Sans_Bold.ttf". A name without the prefix stays whole in path[0].
				        	String[] path =  dirFont.split(key);
				        	
				        	int pathSize = path.length;
				        	String fontName_Style = null;
				        	if(pathSize > 1) {
				        		fontName_Style = path[1];
				        	} else{
				        		fontName_Style = path[0];
				        	}
				        	
				        	// Only the first two underscore parts are used. "Sans_Bold.ttf" gives
				        	// name "Sans" and style "Bold", and "Sans.ttf" gives name "Sans" and
				        	// style "-". "My_Font_Bold.ttf" gives name "My" and style "Font".
				        	String[] fontName_Style_ = fontName_Style.split("_");
				        	String fontName = null;
				        	String fontStyle = null;
				        	if(fontName_Style_.length >= 2){
				        		fontName= fontName_Style_[0];
				        		fontStyle = fontName_Style_[1].split(".ttf|.TTF|.otf|.OTF")[0];
				        	} else {
				        		fontName = fontName_Style_[0].split(".ttf|.TTF|.otf|.OTF")[0];
				        		fontStyle = "-";
				        	}
				        	
				        	ALog.e("", " ******* Font dir: " + dirFont + " - Font name : " + fontName + "- Font style: " + fontStyle);
				        	
				        	// The first distinct file of a category creates the FontItem and each
				        	// later file adds a style, so a category yields at most one font.
				        	if (fontItem == null) {
				        		fontItem = getFontFromSdcard(fontName, fontStyle, dirFont);
				        	} else {
				        		fontItem.addStyle(getStyleFromSdcard(fontStyle, dirFont));
				        	}
				        	
						}
						dirBefore = dirFont;
					
					}
					
					// A category with no products adds nothing. The product identifier links the
					// font back to its store category.
					if (fontItem != null) {
						fontItem.setProductIdentifier(category.getProductIdentifier());
	                	fontsProduct.add(fontItem);
					}
				}
				return fontsProduct;
			}
			return fontsProduct;
		}

		@Override
		protected void onPostExecute(ArrayList<AddTextDialogFragment.FontItem> fonts) {
			super.onPostExecute(fonts);
			
			// A cancelled task leaves sFonts unchanged. Otherwise the bundled fonts are appended
			// after the downloaded ones.
			if (!isCancelled()) {
				
				try {
					InputStream input = getAssets().open(
							"fonts/fonts.xml");
					// The whole asset is read at once into a buffer sized by available(), then
					// parsed into a Bundle tree.
					int size = input.available();
					byte[] buffer = new byte[size];
					input.read(buffer);
					input.close();
	
					String text = new String(buffer);
					NewXmlReader handler = new NewXmlReader();
					Bundle fontXml = handler.getBundleFromXML(text);
					Parcelable fontListParcelable = fontXml.getBundle("font-list").getParcelable("font");
					// The XML reader gives a single Bundle when the list has one entry and a
					// ParcelableBundleArrayList when it has more, so both shapes are handled.
					if (!(fontListParcelable instanceof Bundle)) {
						ParcelableBundleArrayList list = (ParcelableBundleArrayList) fontListParcelable;
						for (int i = 0; i < list.size(); i++) {
				            fonts.add(parseFontBundle(list.get(i)));
						}
					} else {
						Bundle fontBundle = (Bundle) fontListParcelable;
						fonts.add(parseFontBundle(fontBundle));
					}
					
				} catch (IOException ex) {
					ex.printStackTrace();
					ALog.e("TAG", "ERROR = " + ex.getMessage());
				}
				
	            // The list is published even when the asset read fails; it then holds only the
	            // downloaded fonts.
	            sFonts = fonts;
			}
		}
	}
	
	/**
	 * Builds a font from one XML entry. The style list has the same single-Bundle-or-list shape as
	 * the font list.
	 */
	private AddTextDialogFragment.FontItem parseFontBundle(Bundle fontBundle) {
		AddTextDialogFragment.FontItem fontItem = new AddTextDialogFragment.FontItem(fontBundle.getString("name"));
		Parcelable styleListParcelable = fontBundle.getBundle("style-list").getParcelable("style");
		if (!(styleListParcelable instanceof Bundle)) {
			ParcelableBundleArrayList list = (ParcelableBundleArrayList) styleListParcelable;
			for (int i = 0; i < list.size(); i++) {
	            fontItem.addStyle(parseStyleBundle(list.get(i)));
			}
		} else {
			Bundle styleBundle = (Bundle) styleListParcelable;
	        fontItem.addStyle(parseStyleBundle(styleBundle));
		}
		return fontItem;
	}
	
	private AddTextDialogFragment.StyleItem parseStyleBundle(Bundle styleBundle) {
        AddTextDialogFragment.StyleItem styleItem = new AddTextDialogFragment.StyleItem(HomeScreenActivity.this, 
        		styleBundle.getString("name"),
                styleBundle.getString("res"));
        return styleItem;
	}
	
	/**
	 * Creates a font whose first style points at the file path in res.
	 */
	private AddTextDialogFragment.FontItem getFontFromSdcard(String fontName, String fontStyle, String res) {
		AddTextDialogFragment.FontItem fontItem = new AddTextDialogFragment.FontItem(fontName);
		fontItem.addStyle(getStyleFromSdcard(fontStyle, res));
		return fontItem;
	}
	
	private AddTextDialogFragment.StyleItem getStyleFromSdcard(String fontStyle, String res) {
        AddTextDialogFragment.StyleItem styleItem = new AddTextDialogFragment.StyleItem(HomeScreenActivity.this, fontStyle, res);
        return styleItem;
	}
		
	/**
	 * The positive button starts a new design. The negative button loads the saved draft and
	 * begins the checks that run before the editor opens with it.
	 */
	private AlertDialog createNewDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setMessage(R.string.tvStr_HomeNew_Message);
	
		builder.setPositiveButton(R.string.tvStr_HomeNew_New, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(HomeScreenActivity.this, TemplateScreenActivity.class);
				startActivity(i);
			}
		});
		builder.setNegativeButton(R.string.tvStr_HomeNew_UseDraft, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SQLiteDatabase db = SessionData.getWriteableDb();
				TableDraftFile draft = TableDraftFile.getDraftFile(db);
				checkExpireAndDeletedBackground(draft);
			}
		});	
		builder.setCancelable(true);
	
		return builder.create();
	}
	
	/**
	 * Resets the edit-photo flag both in SessionData and in the NewEditPhotoActivity preferences
	 * file before the template screen opens.
	 */
	public void onBtnNewClick(View v) {
		SessionData.IS_EDIT_PHOTO = false;
		SharedPreferences prefs = this.getSharedPreferences("NewEditPhotoActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("is_edit_photo", false);
		editor.commit();
		Intent i = new Intent(this, TemplateScreenActivity.class);
		startActivity(i);
	}
	
	public void onBtnAlbumClick(View v) {
		Intent i = new Intent(this, AlbumActivityNew.class);
		startActivity(i);
	}
	
	/**
	 * Tries the store app's market scheme first. ActivityNotFoundException means no app handles
	 * it, so the web page is opened instead.
	 */
	public void onBtnPageClick(View v) {
		try {
			 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_NAME)));
		} catch (ActivityNotFoundException anfe) {
			 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + APP_NAME)));
		}
	}
	
	public void onBtnObnoRixClick(View v) {
		Intent i = new Intent("android.intent.action.VIEW", 
				Uri.parse(PAPE_WEB_PAGE));
		startActivity(i);
	}
	
	public void onBtnContactClick(View v) {
		Intent i = new Intent(this, ContactUsActivity.class);
		startActivity(i);
	}

	/**
	 * Removes the head of the download queue. Categories already downloaded are skipped by calling
	 * this method again, so the recursion depth equals the run of already-downloaded entries. When
	 * the queue is empty, it dismisses the dialog and opens the editor with the draft.
	 */
	public void downloadProducts() {
		if (!mDeletedCategoryListToDownload.isEmpty()) {
			TableItemCategory firstCate = mDeletedCategoryListToDownload.get(0);
			mDeletedCategoryListToDownload.remove(0);
			String firstProIden = firstCate.getProductIdentifier();
			ALog.i("firstProIden", firstProIden);
			if(!TableItemCategory.isDownloaded(SessionData.getReadableDb(), firstProIden)){
				new GetCategoryTask().execute(firstProIden);
			} else {
				downloadProducts();
			}
		} else {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			Intent i = new Intent(this, NewEditPhotoActivity.class);
			i.putExtra("use_draft", true);
			startActivity(i);
		}
		
	}
	
	
	/**
	 * DownloadCategoryActivity reads its inventory, index and source from static setters, so they
	 * must be set before it starts. The ad product's map is its single category.
	 */
	private void toDownloadItem() {
		ArrayList<HashMap<String, String>> cateList = new ArrayList<HashMap<String, String>>();
		cateList.add(mCategoryMapAdv);
		InventoryInfo inventoryInfo = new InventoryInfo(MAIN_CATEGORY_INVENTORY_NAME, cateList,
							mInventoryAdv, mCategoryAdv.getIabHelper());
		DownloadCategoryActivity.setInventoryInfo(inventoryInfo);
		DownloadCategoryActivity.setCurrentCategoryIndex(0);
		DownloadCategoryActivity.setSourceActivity(-2);
		SessionData.PRODUCT_TYPE = mCategoryMapAdv.get("product_type");
		Intent i = new Intent(this, DownloadCategoryActivity.class);
		startActivity(i);
	}
	
	/**
	 * Opens the store only when online and when some account of type "com.google" exists; the loop
	 * does not stop early, but any match is enough. Without such an account, a dialog offers to
	 * open the store app's page, falling back to the web page.
	 */
	public void goToTopStore() {
		if (HttpUtils.internetAvailable(HomeScreenActivity.this)) {
			// CHECK GOOGLE ACCOUNT
			Boolean login = false;
			Account[] accounts = AccountManager.get(this).getAccounts();
			for (Account account : accounts) {
				if(account.type.equals("com.google")) {
					login = true;
				}
			}
			
			if (login) {
				if(mAdvProductType != null) {
					SessionData.PRODUCT_TYPE = mAdvProductType;
				}
				
				Intent i;
				// From Ice Cream Sandwich on, the web store is used; older versions get the native
				// featured list.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					i = new Intent(this, WebStoreActivity.class);	
				} else {
			        i = new Intent(HomeScreenActivity.this, FeaturedActivity.class);
				}
				startActivityWithoutAnimation(i);
				overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
			} else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(getString(R.string.error));
				dialog.setMessage(getString(R.string.setup_ggPlay));
				
				dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	try {
	                		 startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(String.format(getResources().getString(
											R.string.app_google_play_app, "")))));
						} catch (ActivityNotFoundException ex) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(String.format(getResources().getString(
											R.string.app_google_play_html, "")))));
						}
	                }
	            });
				
				dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
					}
				});
				
				AlertDialog alertDialog = dialog.create();
				alertDialog.show();
			}
		} else {
	    	DialogUtil.showDialog(this, R.string.error, R.string.internet_error_message).show();
		}
	}

	/**
	 * Runs off the UI thread. It compares the server's newest category ids with the counts saved
	 * in preferences to set the new-content flags.
	 */
	public class GetMaxCategory extends AsyncTask<Void, Void, Void>{
		String ID = "id";
		
		@Override
		protected Void doInBackground(Void... params) {
			String country = null;
			TelephonyManager tm = (TelephonyManager) HomeScreenActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				country = tm.getSimCountryIso();
			} 
			
			ALog.i("country", "tm: " + country + " local:" + Locale.getDefault().getCountry());
			// The SIM country is used when present; otherwise the locale country is used. Either
			// way it is uppercased, so "jp" becomes "JP".
			if (country == null || country.equals("")) {
				country = Locale.getDefault().getCountry();
			}
			
			country = country.toUpperCase();
						
			String url = 
					"http://stamp.store-api.example/app/api/get_max_category_id?client_type=2"
					+ "&country=" + country
					+ SMPSClient.getSMPSUserReq()
					+ SGTKClient.getSGTKUserReq();
			JSONObject json = HttpUtils.getJSONFromUrl(url);
			
			// A null response leaves the ids and flags as they were.
			if (json != null) {
				try {
					// Uses the id of the first element of each array. If one lookup throws, the
					// ids read before it are kept, the others keep their old values, and the
					// comparison still runs.
					sNumberBackground = json.getJSONArray("background").getJSONObject(0).getInt(ID);
					sNumberFont = json.getJSONArray("font").getJSONObject(0).getInt(ID);
					sNumberStamp = json.getJSONArray("stamp").getJSONObject(0).getInt(ID);
					sNumberMask = json.getJSONArray("mask").getJSONObject(0).getInt(ID);
				} catch (JSONException e) {
					e.printStackTrace();
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
				
				// Stored counts default to 0. So on a device that never saved them, any positive
				// server id turns the flag for that type on.
				int numberBackgroundClient = mPrefs.getInt(NUMBER_BACKGROUND, 0);
				int numberFontClient = mPrefs.getInt(NUMBER_FONT, 0);
				int numberStampClient = mPrefs.getInt(NUMBER_STAMP, 0);
				int numMaskClient = mPrefs.getInt(NUMBER_MASK, 0);
				
				if (numberBackgroundClient != sNumberBackground) {
					sIsNewBackground = true;
				} 
				
				if (numberFontClient != sNumberFont) {
					sIsNewFont = true;
				}
				
				if (numberStampClient != sNumberStamp) {
					sIsNewStamp = true;
				}
				
				if(numMaskClient != sNumberMask) {
					sIsNewMask = true;
				}
				
			}
			ALog.e("GetMaxCategory", "JSON: " +json + "\n" + "******GetMaxCategory: " + sNumberBackground + " - " + sNumberFont + " - " + sNumberStamp);
			
			return null;
		}
		
	} 

	/**
	 * Finishes setup begun in onCreate. It configures the ad panel, starts the category checks,
	 * records first-install settings and registers for push messages.
	 */
	class OnCreateTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread. JavaScript is enabled because the panel shows a web ad page.
			mWvAdv = (WebView) findViewById(R.id.wvAdv);
			mWvAdv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
	    	WebSettings ws = mWvAdv.getSettings();
	        ws.setJavaScriptEnabled(true);
	        super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
	        try {
	    		PackageInfo pInfo;
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				sVersionCode = pInfo.versionCode;
			} catch (Exception e) {
				e.printStackTrace();
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
	        
	        ContextManager.feedContext(getApplicationContext());
			TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// getNetworkOperator gives an empty string when the device is not registered on a
			// network, and mMobileCountryCode then stays null.
			String networkOperator = tel.getNetworkOperator();
			if (networkOperator != null && !networkOperator.equals("")) {
				mMobileCountryCode = networkOperator;
			}
			
	        // Both tasks are started here. CheckExpiredCategory shows its dialog from
	        // onPostExecute.
	        new GetMaxCategory().execute();
			new CheckExpiredCategory().execute();
	        
			mPrefs = SessionData.getPrefs();
			// A missing "first" key counts as first use.
			SessionData.setFirstUse(mPrefs.getBoolean("first", true));
			
			mWvAdv = (WebView) findViewById(R.id.wvAdv);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The client must be attached on the UI thread; it decides how the panel
					// reacts to errors, page loads and taps.
					mWvAdv.setWebViewClient(new WebViewClient() {

						@Override
						public void onReceivedError(WebView view, int errorCode,
								String description, String failingUrl) {
							ALog.e("homeadv", "onReceivedError");
							super.onReceivedError(view, errorCode, description, failingUrl);
							mWvAdv.setVisibility(View.GONE);
						}

						@SuppressLint("NewApi")
						@Override
						public void onPageFinished(WebView view, String url) {
							String title = mWvAdv.getTitle();						
							ALog.e("homeadv", "onPageFinished:" + title);
							// A null title, or one containing the localized "webpage not
							// available" text, is treated as an error page and hides the panel.
							// Any other page logs a showAd event and is shown over a transparent
							// background using a software layer.
							boolean isWebpageNotAvailable = false;
							
							String webpageNotAvailable = getResources().getString(R.string.webpage_not_available);
							if (title == null) {
								isWebpageNotAvailable = true;
							} else {
								if (title.contains(webpageNotAvailable)) {
									isWebpageNotAvailable = true;
								} else {
									isWebpageNotAvailable = false;
								}
							}
							
							if (isWebpageNotAvailable) {
								view.stopLoading();
								mWvAdv.setVisibility(View.GONE);
							} else {
								AnalyticUtils.sendEvent("HomeScreenActivity", "showAd", null, -1L);
								
								mWvAdv.setBackgroundColor(0x00000000);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									mWvAdv.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
								}
								mWvAdv.setVisibility(View.VISIBLE);
							}
							
						}

						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							ALog.e("ADV URL", url);
							// The product type is found by substring, checking "background" before
							// "font"; any other store link counts as stamp.
							if (url != null && url.startsWith("obnorix://?o=store")) {
								if (url.contains("background")) {
									mAdvProductType = "background"; 
								} else if (url.contains("font")) {
									mAdvProductType = "font"; 
								} else {
									mAdvProductType = "stamp"; 
								}
								
								String productId = "product_identifier=";
								if (url.contains(productId)) {
									// Takes everything after "product_identifier=", including any
									// later parameters, and URL-encodes it. For example, "a.b&x=1"
									// becomes "a.b%26x%3D1".
									String s = url.substring(url.indexOf(productId) + productId.length());
									String proId;
									try {
										proId = URLEncoder.encode(s, "utf-8");
										ALog.e("ADV product id", proId);
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
											SessionData.PRODUCT_TYPE = mAdvProductType;
											Intent i = new Intent(HomeScreenActivity.this, WebStoreActivity.class);
											// The extra key is the literal "product_identifier=",
											// including the equals sign, so the web store must
											// read that exact key.
											i.putExtra(productId, proId);
											startActivity(i);
										} else {
											new GetCategoryTaskAdv().execute(proId);
										}
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
										ALog.e("TAG", "ERROR = " + e.getMessage());
									}
								} else {
									// A store link without a product identifier opens the store
									// front.
									goToTopStore();
								}
							} else if(url != null && (url.startsWith("http://ads.store-api.example") || url.startsWith("https://ads.store-api.example"))) {
								return super.shouldOverrideUrlLoading(view, url);
							} else if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
								// Links marked target=_browser lose the marker and open in an
								// external browser. Other web links open in the app's own
								// WebViewActivity.
								if (url.contains("target=_browser")) {
									url = getUrlWithOutBrowserParam(url);
									view.getContext().startActivity(new 
								               Intent("android.intent.action.VIEW", Uri.parse(url)));
								} else {
									Intent intent = new Intent(HomeScreenActivity.this, WebViewActivity.class);
									intent.putExtra("url", url);
									startActivity(intent);
								}
								overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
							} else {
								return super.shouldOverrideUrlLoading(view, url);
							}
							
							return true;
						}
					});
				}
			});

			SharedPreferences sharePre = PreferenceManager.getDefaultSharedPreferences(HomeScreenActivity.this);
			boolean firstInstall = sharePre.getBoolean("FirstTimeInstall", false);
			SharedPreferences.Editor editor = sharePre.edit();
			
			// On the first run only, it records the install and turns on the same push preference
			// that UpdateDeviceInfo reads as ENABLE_PUSHING_NOTIFICATION_KEY.
			if (firstInstall != true) {
				editor.putBoolean("FirstTimeInstall", true);
				editor.commit();
				ALog.i("ANDROID!!!", "ANDROID!!!");
				
				editor.putBoolean("EnablePush", true);
				editor.commit();
			}
			
			// Any exception from push setup is logged so the rest of this task still completes.
			try {
				initGCM();
			} catch (Exception ex) {
				ex.printStackTrace();
				ALog.e("TAG", "ERROR = " + ex.getMessage());
			}
			
			return null;
		}
	}
	
	/**
	 * Sends the push token to the server along with the device id, language and app version.
	 */
	private class UpdateDeviceInfo extends AsyncTask<Void, Void, Void> {

		private JSONObject jsObj;
        String regId;
		
        UpdateDeviceInfo(String reg) {
            regId = reg;
        }
        
		@Override
		protected Void doInBackground(Void... params) {
			try {
				String do_device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				String do_version = pInfo.versionName;
				String do_language = Locale.getDefault().getLanguage();
				
				String type;
				SharedPreferences sharePre = PreferenceManager.getDefaultSharedPreferences(HomeScreenActivity.this);
				// The preference defaults to false, so a device that never stored it is reported
				// with the unregister type.
				Boolean enablePush = sharePre.getBoolean(ENABLE_PUSHING_NOTIFICATION_KEY, false);
			    if(enablePush == true) {
			    	type = PUSH_NOTI_ENABLE;
			    } else {
			    	type = PUSH_NOTI_DISABLE;
			    }
			    
				String updateDeviceInfoUrl = String.format("http://stamp.store-api.example/app/api/update_device_info?type=%s&device_id=%s&client_type=%s&language=%s&version=%s&token=%s", 
						type,
						do_device_id,
						Integer.valueOf(2),
						do_language,
						do_version,
						regId);
				
				ALog.e("postUpdateDevice", "postUpdateDevice url: " + updateDeviceInfoUrl);
				jsObj = HttpUtils.getJSONFromUrl(updateDeviceInfoUrl);
				ALog.e("postUpdateDevice", "postUpdateDevice jsObj: " + jsObj);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			
			return null;
		}
		
	}
	
	/**
	 * Given the buy response, it starts the pack download, saves the category metadata under the
	 * download id, and polls the download until it finishes. It then runs CheckDownloadedFile to
	 * handle the result.
	 */
	public class SaveDataToFile extends AsyncTask<Void, Integer, Void> {

		private final JSONObject jsObj;
		private boolean mSuccess = true;
	        
		public SaveDataToFile(JSONObject js) {
			jsObj = js;
		}

		@Override
		protected Void doInBackground(Void... params) {
			String url = "";
			try {
				url = jsObj.getString(DownloadCategoryActivity.PACK_URL_TAG);
			} catch (JSONException e) {
				// the error dialog is shown in onPostExecute
				mSuccess = false;
				e.printStackTrace();
				ALog.e("TAG", "ERROR = " + e.getMessage());
				return null;
			}
			
			ALog.i("ProgressDownload onPostExecute", "DOWNLOAD URL: " + url);
			
			int start = url.indexOf("=") + 1;
			String fileName = url.substring(start);
			ALog.d("ProgressDownload onPostExecute", "DOWNLOADED FILENAME: " + fileName);
			// HttpUtils.downloadFile receives the file name through this map.
			mCateData.put("fileName", fileName);
			   
			Uri uri = Uri.parse(url);

			mDownloadId = HttpUtils.downloadFile(HomeScreenActivity.this, uri, mCateData);
			ALog.d("DownloadCategoryActivity.doInBackground", "downloadId=" + mDownloadId);
			
			// -1 means no download was queued. The task is then marked failed, and onPostExecute
			// shows the error.
			if (mDownloadId != -1) {
				final CategoryFileObject categoryObj = new CategoryFileObject();
				
				categoryObj.setProductName(mCateData.get("product_name"));
				categoryObj.setOwner(mCateData.get("owner"));
				categoryObj.setDuration(mCateData.get("duration"));
				categoryObj.setSellType(mCateData.get("sell_type"));
				categoryObj.setSellFrom(mCateData.get("sell_from"));
				categoryObj.setSellTo(mCateData.get("sell_to"));
				categoryObj.setImage(mCateData.get("image"));
				categoryObj.setProductIdentifier(mCateData.get("product_identifier"));
				categoryObj.setProductType(mCateData.get("product_type"));
				categoryObj.setFileName(fileName);
				
				final String imgUrl = mCateData.get("image");
				// A cached preview is encoded and saved at once. Otherwise LoadImageTask fetches
				// it and saves the file in its callback, which may happen after this task has
				// ended.
				if (DownloadUtil.existImageCacheWithURL(HomeScreenActivity.this, imgUrl)) {
					ALog.i("URL Image", imgUrl + "  exist");
					categoryObj.setPreviewByte(EncodeImageUtil.encodeBitmap(DownloadUtil.getImageCacheFromURL(HomeScreenActivity.this, imgUrl)));
					categoryObj.setDownloadedTime(System.currentTimeMillis());
					saveCateObjToFile(mDownloadId, categoryObj);
				} else {
					ALog.i("DownloadUtil Image", " DownloadUtil LoadImageTask");
					
					new DownloadUtil.LoadImageTask(imgUrl, new DownloadUtil.LoadImageTaskCallback() {
						@Override
						public void onLoadImageComplete(Drawable drawable) {
							categoryObj.setPreviewByte(EncodeImageUtil.encodeDrawable(drawable));
							categoryObj.setDownloadedTime(System.currentTimeMillis());
							
							saveCateObjToFile(mDownloadId, categoryObj);
						}
					}).execute();
				}
			} else {
				mSuccess = false;
			}
			
			if (!isCancelled()) {
				// The polling task is started from inside this background method and kept in
				// mSubAsync so the dialog's cancel can stop it.
				mSubAsync = new AsyncTask<Void, Void, Void> (){
					
					@Override
					protected Void doInBackground(Void... arg0) {
						DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
						
						double progress = 0;
						// poll the download manager until the download is complete
						while (progress < 100 && !isCancelled()) {
							Log.e("AsyncTask<Void, Void, Void>", "doInBackground____");
							if (!HttpUtils.internetAvailable(HomeScreenActivity.this)) {
								break;
							}
							
							Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(mDownloadId));
							
							if (c == null || !c.moveToFirst()) {
								if (c != null) {
									c.close();
								}
								break;
							}
							
							int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
							int downloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
							
							long sz = c.getInt(sizeIndex);
							long downloaded = c.getInt(downloadedIndex);
							
							// Progress is downloaded * 100 / total, so 512000 of 2048000 bytes
							// gives 25.0. A total of -1 means the size is unknown; then a final
							// status, either success or failure, sets 100 to end the loop.
							if (sz != -1) {
								progress = (downloaded * 100.0 / sz);
							} else {
								int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
								if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
									progress = 100;
								}
							}
							
							ALog.e("", "progress: " + progress + "||size:" + sz + "||downloaded:"+ downloaded);
							
							if (!c.isClosed() || c != null) {
								c.close();
							}
							
							try {
								// Polls every 100 ms.
								Thread.sleep(100);
							} catch(InterruptedException ex) {
								ex.printStackTrace();
								ALog.e("TAG", "ERROR = " + ex.getMessage());
							}
						}
						
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						
						// A cancelled poll skips the downloaded-file check.
						if (isCancelled()) {
							return;
						}
						
						try {
							CheckDownloadedFile checkDownloadedFile = new CheckDownloadedFile(HomeScreenActivity.this, 21); 
							checkDownloadedFile.checkDownload();
						} catch (Exception ex) {
							ex.printStackTrace();
							ALog.e("TAG", "ERROR = " + ex.getMessage());
						}
					}
				};
				
				// This task is started while SaveDataToFile still occupies the serial executor.
				// The thread pool lets it start at once instead of waiting for that task to
				// finish.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mSubAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					mSubAsync.execute();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ALog.e("DownloadCategoryActivity.SaveDataToFile", "onPostExecute");
					
			// On failure the progress dialog is closed and a network error is shown; the download
			// queue is not processed further.
			if (!mSuccess) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				DialogUtil.showDialog(HomeScreenActivity.this, R.string.error, R.string.internet_error_message).show();
			}
		}
		
		/**
		 * Serializes the metadata into the private "papedata" directory, in a file named after the
		 * download id, replacing any file of that name. A cancelled task writes nothing. The
		 * stream is flushed and closed even after a write error.
		 */
		private void saveCateObjToFile(long downloadId, CategoryFileObject categoryObj) {
			if (isCancelled()) {
				return;
			}
			
			ObjectOutputStream oos = null;

			try {
				File folder = HomeScreenActivity.this.getDir("papedata", Context.MODE_PRIVATE);
				if (!folder.exists()) {
					folder.mkdirs();
				}
				
				File file = new File(folder, String.valueOf(downloadId));
				oos = new ObjectOutputStream(new FileOutputStream(file));
				oos.writeObject(categoryObj);

				ALog.e("SaveDataToFile onPostExecute", "SAVE FILENAME: " + downloadId);
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
				ALog.e("TAG", "ERROR = " + fnfe.getMessage());
			} catch (IOException ioe) {
				ioe.printStackTrace();
				ALog.e("TAG", "ERROR = " + ioe.getMessage());
			} finally {
				if (oos != null) {
					try {
						oos.flush();
						oos.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
		}
	}
	
	public static final String PREFERENCES_SMPSUSER_LAST_GET_DATE_ALML_NEED_VERSION_UP = "smpsuser_last_get_date_alml_need_version_up";
	public static final int PREFERENCES_SMPSUSER_LAST_GET_DATE_ALML_NEED_VERSION_UP_THRESH = 1;
	public static final String PREFERENCES_IS_SMPSUSER = "is_smpsuser";
	public static final String PREFERENCES_IS_SGTKUSER = "is_sgtkuser";
	private boolean sgtkIsHappenFailedToCheck = false;
	/**
	 * Loads the expired categories off the UI thread, then tells the user about them in one
	 * dialog.
	 */
	private class CheckExpiredCategory extends AsyncTask<Void, Void, Void> {
		private ArrayList<TableItemCategory> categories;
		
        @Override
		protected Void doInBackground(Void... params) {
			
			categories = TableItemCategory.getAllExpiredCategoriesWithoutBytes(SessionData.getReadableDb());
			return null;
		}
		
        @Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		
			if(categories != null && !categories.isEmpty()){
				ArrayList<String> cateName = new ArrayList<String>();
				for (TableItemCategory category : categories) {
					ALog.d("NAME", category.getName());
					ALog.d("SellFrom", category.getSellFrom());
					ALog.d("SellTo", category.getSellTo());
					ALog.d("ID", category.getId()+"");
					cateName.add(category.getName());
				}
				
				String title = getString(R.string.message);
				
				String message = getString(R.string.there_are_has_been_expired, categories.size()+"");
				message += " : ";
				// Joins the names with commas and ends with a period, so A, B and C give "A, B,
				// C.".
				for(int i=0; i<categories.size();i++){
					message += categories.get(i).getName();
					message += i < categories.size() - 1 ? ", " : ".";
				}
				Dialog dialog = DialogUtil.showDialog(HomeScreenActivity.this, title, message, new DialogUtil.DialogOnClickListener() {
					
					@Override
					public void onOKButtonOnClick() {
					}
				});
				// An exception from show is logged instead of crashing the screen.
				if (dialog != null) {
					try {
						dialog.show();
					} catch (Exception ex) {
						ex.printStackTrace();
						ALog.e("TAG", "ERROR = " + ex.getMessage());
					}
				}
			}
		}
	}
	
	/**
	 * Fetches the details of a product picked from the ad panel, on Android versions older than
	 * Ice Cream Sandwich. Paid products go through an inventory query first; free ones go straight
	 * to the download screen.
	 */
	private class GetCategoryTaskAdv extends AsyncTask<String, Void, Void> {
		private ProgressDialog mProgressDialog;
		JSONObject obj;
		
		@Override
		protected void onPreExecute() {
			mCategoryAdv = new Category(HomeScreenActivity.this);
			
			mProgressDialog = new ProgressDialog(HomeScreenActivity.this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
		
		@Override
		protected Void doInBackground(String... params) {

			String url = "http://stamp.store-api.example/app/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier="
					+ params[0]
					+ SMPSClient.getSMPSUserReq()
					+ SGTKClient.getSGTKUserReq();
			ALog.e("Url", "" + url);
			obj = HttpUtils.getJSONFromUrl(url);
			ALog.e("JSON", "" + obj);
			
			try {
				if (obj != null) {
					mCategoryMapAdv.put("categoryId", obj.getString("categoryId"));
					mCategoryMapAdv.put("product_name", obj.getString("product_name"));
					mCategoryMapAdv.put("owner", obj.getString("owner"));
					// Backslashes are stripped from the image URL before it is stored.
					mCategoryMapAdv.put("image", obj.getString("image").replace("\\", ""));
					mCategoryMapAdv.put("sell_type", obj.getString("sell_type"));
					mCategoryMapAdv.put("sell_from", obj.getString("sell_from"));
					mCategoryMapAdv.put("sell_to", obj.getString("sell_to"));
					mCategoryMapAdv.put("duration", obj.getString("duration"));
					String productIdentifier = obj.getString("product_identifier");
					try {
						// The identifier is stored URL-encoded and used as the SKU for the
						// inventory query.
						productIdentifier = URLEncoder.encode(productIdentifier, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
					mCategoryMapAdv.put("product_identifier", productIdentifier);
					mCategoryMapAdv.put("product_type", obj.getString("product_type"));

					mCategoryMapAdv.put("intro_imagr1_url", obj.getString("intro_imagr1_url"));
					mCategoryMapAdv.put("intro_imagr2_url", obj.getString("intro_imagr2_url"));
					
					mCategoryMapAdv.put("description_html", obj.getString("description_html"));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			mProgressDialog.dismiss();
			// If the request failed, nothing happens after the dialog closes.
			if (obj != null) {
				String sellType = mCategoryMapAdv.get("sell_type");
				// "sell" and "sell_forever" mean a paid product. It waits 500 ms, then queries the
				// inventory, and the callback opens the download screen.
				if (sellType != null && (sellType.equals("sell")
						|| sellType.equals("sell_forever"))) {
					try {
						ArrayList<String> skuList = new ArrayList<String> ();
						skuList.add(mCategoryMapAdv.get("product_identifier"));
						Thread.sleep(500);
						mCategoryAdv.queryInventory(skuList, mSetFeatureDataCallBackAdv, null);
						
					} catch (InterruptedException ex) {
						ex.printStackTrace();
						ALog.e("TAG", "ERROR = " + ex.getMessage());
					}
				} else {
					toDownloadItem();
				}
			}
		}
	}
	
	/**
	 * Called with the draft the user chose to reopen. It decides what happens to the draft's
	 * background, then passes the draft's items and texts to checkExpireAndDeletedItems; only a
	 * cancelled expiry dialog stops that.
	 */
	private void checkExpireAndDeletedBackground(final TableDraftFile currentDraft) {
		// 0: usable, 1: expired, 2: deleted but restorable, 3: deleted and has to be downloaded again
		int backgroundStatus = 0;
		int backgroundCateId = currentDraft.getBackgroundCategoryId();
		// An id of -1 or less means the draft has no store background, so only the items are
		// checked.
		if (backgroundCateId > -1) {
			final TableItemCategory cate = TableItemCategory.getCategoryById(SessionData.getWriteableDb(), backgroundCateId);
			if (cate != null) {
				int duration = cate.getDuration();
				// Whole days since download, truncated, so 3.7 days gives 3. With a duration of 3
				// the background expires at 4 days. A duration of 0 or less never expires.
				int date = (int) ((System.currentTimeMillis() - cate.getDownloadedTime()) / (1000.0 * 60 * 60 * 24));
				if (duration > 0 && duration < date) {
					backgroundStatus = 1;
					// An expired background that is not already deleted is removed from the draft,
					// and the draft is marked as deleted.
					if (cate.getIsDeleted() <= 0) {
						TableDraftFile.updateBackground(SessionData.getWriteableDb(), currentDraft.getId(), null);
						TableDraftFile.updateIsDeletedColumn(SessionData.getWriteableDb(), currentDraft.getId(), 1);
					}
				} else if (cate.getIsDeleted() > 0) {
					// A deleted category that still has preview bytes can be restored locally;
					// without them it must be downloaded again. Either way the draft loses its
					// background.
					if (cate.getPreview() != null) {
						backgroundStatus = 2;
					} else {
						backgroundStatus = 3;
					}
					TableDraftFile.updateBackground(SessionData.getWriteableDb(), currentDraft.getId(), null);
					TableDraftFile.updateIsDeletedColumn(SessionData.getWriteableDb(), currentDraft.getId(), 1);
				}
			}
			
			String title = getString(R.string.message);
			final SQLiteDatabase db = SessionData.getWriteableDb();
			// If the category is missing, the status stays 0 and the default branch continues
			// straight to the item check.
			switch (backgroundStatus) {
				case 1: {
					// cate is not null here, because status 1 is only set after the null check.
					String message = getString(R.string.background_is_expired, currentDraft.getBackgroundFileName(), cate.getName())
							.concat(".\n").concat(getString(R.string.are_you_want_to_delete));
					DialogUtil.showConfirmDialog(HomeScreenActivity.this, title, message, new DialogUtil.ConfirmDialogOnClickListener() {
						
						@Override
						public void onOKButtonOnClick() {
							checkExpireAndDeletedItems(TableItem.getAllItemsOfFile(db, currentDraft.getId()),
									TableText.getAllTextOfFile(db, currentDraft.getId()));
						}
						
						@Override
						public void onCancelButtonOnClick() {
						}
					}).show();
					break;
				}
				case 2: {
					// Clears the deleted flags on the category and all its products off the UI
					// thread, then continues with the items.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							TableItemCategory.updateIsDeleted(db, cate.getId(), 0);
							TableItemProduct.updateIsDeletedColumnForAllRows(db, cate.getId(), 0);
							return null;
						}
						
						@Override
						protected void onPostExecute(Void result) {
							checkExpireAndDeletedItems(TableItem.getAllItemsOfFile(db, currentDraft.getId()),
									TableText.getAllTextOfFile(db, currentDraft.getId()));
						}
					}.execute();
					break;
				}
				case 3: {
					// Only queues the category. The download starts once
					// checkDeletedItemToDownload runs at the end of the item check.
					mDeletedCategoryListToDownload.add(cate);
					checkExpireAndDeletedItems(TableItem.getAllItemsOfFile(db, currentDraft.getId()),
							TableText.getAllTextOfFile(db, currentDraft.getId()));
					break;
				}
				default:
					checkExpireAndDeletedItems(TableItem.getAllItemsOfFile(db, currentDraft.getId()),
							TableText.getAllTextOfFile(db, currentDraft.getId()));
					break;
			}
		} else {
			checkExpireAndDeletedItems(TableItem.getAllItemsOfFile(SessionData.getWriteableDb(), currentDraft.getId()),
					TableText.getAllTextOfFile(SessionData.getWriteableDb(), currentDraft.getId()));
		}
	}
	
	/**
	 * Finds the deleted store products used by the draft's items and texts and sorts their
	 * categories into expired, restorable and to-download. It then asks, restores or downloads in
	 * that order before opening the editor.
	 */
	private void checkExpireAndDeletedItems(ArrayList<TableItem> itemList, ArrayList<TableText> textList) {
		ArrayList<TableItemProduct> mDeletedItemList = new ArrayList<TableItemProduct>();
		for (TableItem item : itemList) {

			String path = item.getItemFilename();
			// Item file names with this prefix hold a product id, so "__ITEMDOWNLOADEDPREFIX42"
			// gives id 42. A non-numeric rest makes parseInt throw.
			if (path.contains("__ITEMDOWNLOADEDPREFIX")) {
				int id = Integer.parseInt(path.replace("__ITEMDOWNLOADEDPREFIX", ""));
				TableItemProduct product = TableItemProduct.getItemById(SessionData.getReadableDb(), id);
				if (product != null && product.getIsDeleted() > 0) {
					mDeletedItemList.add(product);
				}
			}
		}
		
		// Text fonts are matched by product name: the font folder path plus the font name plus
		// each extension, in the order shown. If none match, the style is appended after "_"
		// (unless it is empty) and the extensions are tried again. For "Sans" with style "Bold",
		// the last name tried is ".../Sans_Bold.OTF".
		String dirFont = Environment.getExternalStorageDirectory().toString() + "/" + "obnorix" + "/" + "papefont" + "/";
		for (TableText text : textList) {
			String fontBase = dirFont + text.getFont();
			String itemName = fontBase;
			TableItemProduct product = null;
			ALog.i("tExt font", itemName);
			String[] listTypeFont = new String[] {".ttf", ".TTF", ".otf", ".OTF"};
			for (int i = 0; i < listTypeFont.length && product == null; i++) {
				itemName = fontBase + listTypeFont[i];
				product = TableItemProduct.getItemByName(SessionData.getReadableDb(), itemName);
			}
			
			// -> font has style <-
			if (product == null) {
				if (!text.getStyle().equals("")) {
					fontBase += "_" + text.getStyle();
				}
				
				for (int i = 0; i < listTypeFont.length && product == null; i++) {
					itemName = fontBase + listTypeFont[i];
					product = TableItemProduct.getItemByName(SessionData.getReadableDb(), itemName);
				}
			}
			
			if (product != null && product.getIsDeleted() > 0) {
				mDeletedItemList.add(product);
			}
		}
		ArrayList<TableItemCategory> expiredCategoryList = new ArrayList<TableItemCategory>();
		final ArrayList<TableItemCategory> deletedCategoryListRestorable = new ArrayList<TableItemCategory>();
		
		// With no deleted products, the editor opens at once with the draft.
		if (mDeletedItemList == null || mDeletedItemList.isEmpty()) {

			ALog.i("k co deleted item", "");
			
			Intent intent = new Intent(HomeScreenActivity.this, NewEditPhotoActivity.class);
			intent.putExtra("use_draft", true);
			startActivity(intent);
			
		} else {
			// selectedMap makes each category be sorted once. Expiry is checked first, then
			// preview bytes, and any other category is queued for download.
			HashMap<Integer, Boolean> selectedMap = new HashMap<Integer, Boolean>();
			for (int i = 0; i < mDeletedItemList.size(); i++) {
				int cateId = mDeletedItemList.get(i).getCategoryId();
				Boolean b = selectedMap.get(cateId);
				if(b == null || !b){
					TableItemCategory cate = TableItemCategory.getCategoryById(SessionData.getWriteableDb(), cateId);
					
					int duration = cate.getDuration();
					long time = System.currentTimeMillis() - cate.getDownloadedTime();
					int date = (int) (time / (1000.0 * 60 * 60 * 24));
					if (duration > 0 && duration < date && !expiredCategoryList.contains(cate)) {
						expiredCategoryList.add(cate);
					} else if (cate.getPreview() != null && !deletedCategoryListRestorable.contains(cate)) {
						deletedCategoryListRestorable.add(cate);
					} else if (!mDeletedCategoryListToDownload.contains(cate)) {
						mDeletedCategoryListToDownload.add(cate);
					}
					
					selectedMap.put(cateId, true);
				}
			}
			
			ALog.i("Has deleted item", expiredCategoryList.size() + ":" + deletedCategoryListRestorable.size() + ":" + mDeletedCategoryListToDownload.size());

			// When categories are expired, the user must confirm before restore and download go
			// ahead; Cancel leaves the draft unopened.
			if(!expiredCategoryList.isEmpty()){
				
				String title = getString(R.string.message);
				String message = getString(R.string.there_are_has_been_expired, expiredCategoryList.size()) + ": ";
				for (int i = 0; i < expiredCategoryList.size() - 1; i++) {
					message = message.concat(expiredCategoryList.get(i).getName()).concat(", ");
				}
				// The last name is added without a trailing comma, so [A, B] gives "A, B".
				message = message.concat(expiredCategoryList.get(expiredCategoryList.size() - 1).getName());
				message = message.concat(".\n").concat(getString(R.string.are_you_want_to_delete));
							
				DialogUtil.showConfirmDialog(HomeScreenActivity.this, title, message, new DialogUtil.ConfirmDialogOnClickListener() {
					
					@Override
					public void onOKButtonOnClick() {
						// Restore runs before download. RestoreProduct ends by calling
						// checkDeletedItemToDownload, so both phases run.
						if (!deletedCategoryListRestorable.isEmpty()) {
							checkDeletedItemToRestore(deletedCategoryListRestorable);
						} else {
							checkDeletedItemToDownload();
						}
					}
					
					@Override
					public void onCancelButtonOnClick() {
					}
				}).show();
			} else {
				if (!deletedCategoryListRestorable.isEmpty()) {
					checkDeletedItemToRestore(deletedCategoryListRestorable);
				} else {
					checkDeletedItemToDownload();
				}
			}
		}
	}
	
	/**
	 * With an empty queue it opens the editor directly. Otherwise it shows a cancelable progress
	 * dialog and starts GetCategoryTask for the head of the queue; downloadProducts removes later
	 * entries the same way.
	 */
	private void checkDeletedItemToDownload() {
		if(!mDeletedCategoryListToDownload.isEmpty()) {	
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(getResources().getString(R.string.msg_download_again));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling the dialog triggers the cancel listener below, which does
							// the cleanup.
							dialog.cancel();
						}
					});
			// Stops every task of the chain and removes any queued DownloadManager entry, so a
			// cancelled download leaves no file in progress.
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
							
							if (mDownloadId != DOWNLOAD_ID_NONE) {
								DownloadManager downloadManager = (DownloadManager) HomeScreenActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
								downloadManager.remove(mDownloadId);
							}
							
							Log.e("ProgressDownload", "canceled click");
						}
					});
			
			mDialog.show();
			TableItemCategory firstCate = mDeletedCategoryListToDownload.get(0);
			mDeletedCategoryListToDownload.remove(0);
			
			String idProduct = firstCate.getProductIdentifier();
			new GetCategoryTask().execute(idProduct);
		} else {
			Intent i = new Intent(this, NewEditPhotoActivity.class);
			i.putExtra("use_draft", true);
			startActivity(i);
		}
	}
	
	/**
	 * Restores the given categories in a background task, which then moves on to the download
	 * phase.
	 */
	private void checkDeletedItemToRestore(ArrayList<TableItemCategory> deletedCategoryListRestorable) {

		RestoreProduct task = new RestoreProduct();
		task.execute(deletedCategoryListRestorable);
	}
	
	private class RestoreProduct extends AsyncTask<ArrayList<TableItemCategory>, Void, ArrayList<TableItemCategory>> {
		/**
		 * The dialog is created when the task is constructed, on the calling thread, so the task
		 * must be built on the UI thread.
		 */
		ProgressDialog proDialog = new ProgressDialog(HomeScreenActivity.this);
		
		protected void onPreExecute() {
			proDialog.setMessage(getResources().getString(R.string.restoring));
            proDialog.setCancelable(false);
            // The restore dialog is shown only when the download dialog is not already on screen,
            // so two progress dialogs are not stacked.
            if(mDialog == null || !mDialog.isShowing()){
            	proDialog.show();
            }
        }

		@Override
		protected ArrayList<TableItemCategory> doInBackground(ArrayList<TableItemCategory>... params) {
			
			ArrayList<TableItemCategory> restoredList = new ArrayList<TableItemCategory>();
			SQLiteDatabase db = SessionData.getWriteableDb();
			for (TableItemCategory category : params[0]) {
				// Only categories that still have preview bytes are restored. Restored font
				// categories are also added to sFonts, which requires sFonts to be loaded already.
				if (category.getPreview() != null) {
					TableItemCategory.updateIsDeleted(db, category.getId(), 0);
					TableItemProduct.updateIsDeletedColumnForAllRows(db, category.getId(), 0);
					restoredList.add(category);
					if(category.getProductType().equals("font"))
						addFontToList(category);
				}
				
			}
			return restoredList;
				
		}
		
		protected void onPostExecute(ArrayList<TableItemCategory> result) {
			proDialog.dismiss();
			// The download phase runs next whatever the restore result.
			checkDeletedItemToDownload();
		}
	}
	
	@Override
	protected void onPause() {
		// Clearing instance makes getInstance return null while the screen is paused.
		instance = null;
		
		if (mAdView != null) {
			mAdView.pause();
		}
		
		super.onPause();
	}
	
	@Override
	protected void onStop() { 
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		
        try {
            // Throws IllegalArgumentException when initGCM never registered the receiver; that is
            // caught and logged.
            unregisterReceiver(mHandleMessageReceiver);            
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            ALog.e("TAG", "ERROR = " + ex.getMessage());
        }
        
		super.onDestroy();
	}
	
	public void onClickStore(View v) {
		// The store button always opens the store with stamps as the product type.
		mAdvProductType = "stamp"; 
		goToTopStore();
	}
	
	/**
	 * Rebuilds sFonts from the cached font categories without querying them again. It does nothing
	 * if they are not loaded yet or are empty.
	 */
	public void readFontFromSdcard() {
		ALog.e("readFontFromSdcard", "readFontFromSdcard readFontFromSdcard");
		if (mFontCategoryList != null && mFontCategoryList.size() > 0) {
			new LoadFontProduct().execute();
		}
	}
	
	/**
	 * Parses the file paths of one category the same way LoadFontProduct does and appends the
	 * result to sFonts. The paths are not sorted here, so only repeated paths that sit next to
	 * each other in query order are skipped.
	 */
	public void addFontToList(TableItemCategory category) {
		AddTextDialogFragment.FontItem fontItem = null;
		ArrayList<TableItemProduct> itemProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(), category.getId());
		List<String> dirList = new ArrayList<String>();
		for (int j = 0; j < itemProductList.size(); j++) {
			String dirFont = itemProductList.get(j).getName();
			dirList.add(dirFont);
			ALog.e("", j + " - dirFont: " + dirFont);
		}
		String dirBefore = null;
		for (String dirFont : dirList) {
			if (!dirFont.equals(dirBefore)) {
				File rootDir = Environment.getExternalStorageDirectory();
            	File fontDir = new File(rootDir.toString() + "/"
    					+ "obnorix" + "/" + "papefont");
            	
            	String key = fontDir.toString() + "/";
            	ALog.e("keySplit", "keySplit: " + key);
            	String[] path =  dirFont.split(key);
            	
            	int pathSize = path.length;
            	String fontName_Style = null;
            	if(pathSize > 1) {
            		fontName_Style = path[1];
            	} else{
            		fontName_Style = path[0];
            	}
            	
            	String[] fontName_Style_ = fontName_Style.split("_");
            	String fontName = null;
            	String fontStyle = null;
            	if(fontName_Style_.length >= 2){
            		fontName= fontName_Style_[0];
            		fontStyle = fontName_Style_[1].split(".ttf|.TTF|.otf|.OTF")[0];
            	} else {
            		fontName = fontName_Style_[0].split(".ttf|.TTF|.otf|.OTF")[0];
            		fontStyle = "-";
            	}
            	
            	ALog.e("", " ******* Font dir: " + dirFont + " - Font name : " + fontName + "- Font style: " + fontStyle);
            	
            	if (fontItem == null) {
            		fontItem = getFontFromSdcard(fontName, fontStyle, dirFont);
            	} else {
            		fontItem.addStyle(getStyleFromSdcard(fontStyle, dirFont));
            	}
				
			}
			dirBefore = dirFont;
		
		}
		
		if (fontItem != null) {
			fontItem.setProductIdentifier(category.getProductIdentifier());
        	sFonts.add(fontItem);
		}
	}
	
	public void dismissDownloadingDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}
	
	/**
	 * Clears mCateData and fills it with the product details of one queued category. A null
	 * response dismisses the dialog, shows a toast that the item was removed from the server, and
	 * stops the chain; otherwise ProgressDownload starts.
	 */
	private class GetCategoryTask extends AsyncTask<String, Void, Void> {
		
		JSONObject obj;
		
		@Override
		protected Void doInBackground(String... params) {
			
			mCateData.clear();

			String url = "http://stamp.store-api.example/app/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier="
					+ params[0]
					+ SMPSClient.getSMPSUserReq()
					+ SGTKClient.getSGTKUserReq();
			ALog.e("Url", "" + url);
			this.obj = HttpUtils.getJSONFromUrl(url);
			ALog.e("JSON", "" + this.obj);
			JSONObject obj = this.obj;
			try {
				if (obj != null) {
					mCateData.put("categoryId", this.obj.getString("categoryId"));
					mCateData.put("product_name", this.obj.getString("product_name"));
					mCateData.put("owner", this.obj.getString("owner"));
					mCateData.put("image", this.obj.getString("image").replace("\\", ""));
					mCateData.put("sell_type", this.obj.getString("sell_type"));
					mCateData.put("sell_from", this.obj.getString("sell_from"));
					mCateData.put("sell_to", this.obj.getString("sell_to"));
					mCateData.put("duration", this.obj.getString("duration"));
					
					String productIdentifier = this.obj.getString("product_identifier");
					try {
						productIdentifier = URLEncoder.encode(productIdentifier, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
					mCateData.put("product_identifier", productIdentifier);
					
					mCateData.put("product_type", this.obj.getString("product_type"));
					mCateData.put("intro_imagr1_url", this.obj.getString("intro_imagr1_url"));
					mCateData.put("intro_imagr2_url", this.obj.getString("intro_imagr2_url"));
					mCateData.put("description_html", this.obj.getString("description_html"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(obj == null) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				Toast.makeText(HomeScreenActivity.this, getResources().getString(R.string.item_has_been_deleted_from_server), Toast.LENGTH_SHORT).show();
				return;
			}
			mProgressDownload = new ProgressDownload();
			mProgressDownload.execute(mCateData.get("product_identifier"));
		}
	}
	
	/**
	 * Sends the buy request for the encoded identifier. The chain continues to SaveDataToFile only
	 * if a response arrived and the device is still online; otherwise it ends with the dialog
	 * closed and an error shown.
	 */
	private class ProgressDownload extends AsyncTask<String, Void, Void> {

		private JSONObject jsObj;
		
		@Override
		protected Void doInBackground(String... params) {
			String product_identifier = params[0];
			String url = "http://stamp.store-api.example/app/api/buy?client_type=2"
					+ "&type=buy"
					+ "&product_identifier=" + product_identifier
					+ SMPSClient.getSMPSUserReq()
					+ SGTKClient.getSGTKUserReq();
			ALog.d("ProgressDownload inBackground", "BUY_PRODUCT_URL: " + url);

			jsObj = HttpUtils.getJSONFromUrl(url);
			ALog.d("ProgressDownload.doInbackground", "jsObj=" + jsObj);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (jsObj != null && HttpUtils.internetAvailable(HomeScreenActivity.this)) {
				mSaveDataToFile = new SaveDataToFile(jsObj);
				mSaveDataToFile.execute();
			} else {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				DialogUtil.showDialog(HomeScreenActivity.this, R.string.error, R.string.internet_error_message).show();
			}
		}
	}
	
	public void onClickMenuHome(View v) {
		Intent i = new Intent(this, HomeMenuActivity.class);
		startActivity(i);
	}
	
	public void onClickHomeTutorial(View v) {
		Intent i = new Intent(this, TutorialScreenActivity.class);
		// The from_home extra tells the tutorial screen it was opened from here.
		i.putExtra("from_home", true);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
	}
	
	public void onBtnPrintClick(View v) {
		Intent intent = new Intent(this, PrintTypeOptionsActivity.class);
		startActivity(intent);
	}
}
