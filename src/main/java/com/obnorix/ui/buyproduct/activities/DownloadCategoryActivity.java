/*
 * Shows a swipeable set of item packs, either from the store inventory or from packs already
 * downloaded, renders each pack's item thumbnails, and runs the buy-and-download flow for the
 * selected pack. Callers configure the screen before it opens through static setters such as the
 * inventory, start index, source screen and downloaded list. onCreate, the pager adapters and the
 * page fragments all read those statics, and finish() resets them. In store mode a page change
 * loads the pack's metadata, fetches thumbnails from the product-detail endpoint and lays them out
 * as a grid or a horizontal strip; in downloaded mode the items come from the local database as
 * image blobs. A download click either starts the billing purchase flow or goes straight to
 * ProgressDownload, which calls the buy endpoint; SaveDataToFile then enqueues the pack with
 * DownloadManager, saves a serialized record under the download id, and a nested task polls
 * progress into a dialog.
 */
package com.obnorix.ui.buyproduct.activities;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.obnorix.R;
import com.obnorix.config.Define;
import com.obnorix.custom.ALog;
import com.obnorix.custom.CategoryFileObject;
import com.obnorix.custom.CheckDownloadedFile;
import com.obnorix.custom.view.VerticalScrollView;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.http.HttpUtils;
import com.obnorix.newcropimage.CropImageActivity2;
import com.obnorix.sgtk.SGTKClient;
import com.obnorix.smps.SMPSClient;
import com.obnorix.ui.HomeScreenActivity;
import com.obnorix.ui.WebViewActivity;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.newphotos.NewEditPhotoActivity;
import com.obnorix.utils.DecodeImageUtil;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.DownloadUtil;
import com.obnorix.utils.EncodeImageUtil;
import com.obnorix.utils.JSONUtil;
import com.obnorix.utils.SessionData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the click listener of both download buttons, so onClick serves the top and bottom
 * button alike.
 */
public class DownloadCategoryActivity extends BaseActivity implements View.OnClickListener {
	private TextView mTitleText;
	private ViewSwitcher mVsherDownloadItemFragment;
	private LinearLayout mLlHsvDownloadItemFramgent;
	private TableLayout mTblDownloadItem;
	private Button mBtnDownloadBottom;
	private Button mBtnDownloadTop;
	/**
	 * Map for the store page currently shown, taken from the inventory's category list. Keys read
	 * here include product_identifier, sell_type, product_name and duration, and SaveDataToFile
	 * adds a "fileName" entry to it before enqueuing the download.
	 */
	private HashMap<String, String> mCateData;
	/**
	 * Response of the buy endpoint. ProgressDownload writes it on its background thread and reads
	 * it back in its onPostExecute.
	 */
	private JSONObject mJsonObj;
	/**
	 * Progress dialog shared by the save and poll stages. ProgressDownload does not show its own
	 * dialog while this one is showing, and SaveDataToFile creates a new one only when this field
	 * is null.
	 */
	private ProgressDialog mSavedDataDialog;
	private SaveDataToFile mSaveDataToFile;	
	private ViewPager mPager;
	
	/**
	 * Compared by exact string equality with each item's bg_color value, so only that exact
	 * spelling puts the framed background behind a thumbnail cell.
	 */
	public static String BG_COLOR = "#000000";
	
	/**
	 * These three values are stored as the top button's content description, which marks its state
	 * alongside the visible text.
	 */
	private static final String DOWNLOADING_STATE = "downloading";
	private static final String DOWNLOADED_STATE = "downloaded";
	private static final String DOWNLOAD_STATE = "download";

	/**
	 * When the source screen equals this code, a successful save closes this screen. Because the
	 * value is negative, it also takes the sSourceActivity < 0 branches: the plain green back
	 * button and the feature button opening FeaturedActivity.
	 */
	public static int PREVIEW_PHOTO_ACTIVITY_CODE = -3;
	
	public static int MORE_FEATURE_ACTIVITY_CODE = 0;
	public static int FEATURED_ACTIVITY_CODE = 1;
	/**
	 * Source code that switches the whole screen into downloaded mode, with a different pager
	 * adapter and products read from the database.
	 */
	public static int LIST_DOWNLOADED_CATEGORY_ACTIVITY = 2;
	/**
	 * Static so the caller can choose the start page before launch. Page changes update it, and it
	 * also indexes mDownloadedCategory through setDownloadedCategory(boolean).
	 */
	private static int sCurrentCategoryIndex = 0;
	// keeps the download button enabled even if the category was already downloaded
	private static boolean sForceEnableDownload = false;	
	/**
	 * Default -1 means no source screen was set; finish() puts it back to -1.
	 */
	private static int sSourceActivity = -1;
	/**
	 * Downloaded packs shown in downloaded mode. It is both the pager's data and the source of the
	 * title and the database category id.
	 */
	private static ArrayList<TableItemCategory> sDownloadedCategoryList;
	/**
	 * One flag per store page, allocated only in store mode when inventory is present.
	 * onPageSelected reads the flag to choose between the disabled and the enabled download
	 * button.
	 */
	private boolean[] mDownloadedCategory;
	public static int PURCHASE_REQUEST_CODE = 50001;
	public static final String KEY_CATEGORY_DATA = "category_list";
	public static final String KEY_INVENTORY = "inventory";
	public static String PACK_URL_TAG = "pack_url";

	/**
	 * In downloaded mode the grid with more items than this is built in batches. The first 128
	 * items are built at once and the rest follow as decode tasks finish.
	 */
	private static final int MAX_POOL_ASYNC = 128;
	/**
	 * Batch-loading counters: the total item count, the tasks finished since the last batch, and
	 * how many items have had rows built so far.
	 */
	private int mTotalAsyn;
	private int mCountAsynFinished;
	private int mCountAsynCalled;
	/**
	 * Marks that no DownloadManager entry is active, so the cancel and retry paths skip dm.remove.
	 */
	private static final long DOWNLOAD_ID_NONE = -1;
	private long mDownloadId;
	
	/**
	 * Static so that setInventoryInfo can refresh the pager when new inventory arrives.
	 */
	private static DownloadCategorySlidePagerAdapter sSlideAdapter;
	/**
	 * A fresh instance starts true, so the saved index is applied to the pager only once per
	 * instance.
	 */
	private boolean mFirstCreate = true;
	public static final int TABLE_VIEW = 0; //use for font, sticker
	public static final int HORIZONTAL_VIEW = 1; //use for other type
	public static final String ARG_PAGE_NUM = "page_num";
	/**
	 * Written by DisplayDownloadedCategoryTask on a background thread and read by the layout
	 * builders on the UI thread after it completes.
	 */
	ArrayList<TableItemProduct> downloadedProducts = null;
	
	public static int width;
	
	private static InventoryInfo sInventoryInfo;
	private static DownloadCategoryActivity instance;
	
	/**
	 * Stores the inventory and asks the pager adapter to recount, since getCount reads the
	 * category list size from this field. Any exception from the refresh is logged and not
	 * rethrown.
	 */
	public static void setInventoryInfo(InventoryInfo inventoryInfo) {
		sInventoryInfo = inventoryInfo;
		try {
			if(sSlideAdapter != null) {
				sSlideAdapter.notifyDataSetChanged();
			}			
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
	}
	
	public static void setCurrentCategoryIndex(int currentIndex) {
		sCurrentCategoryIndex = currentIndex;
	}
	
	public static void setForceEnableDownload(boolean enableDownload) {
		sForceEnableDownload = enableDownload;
	}
	
	public static void setSourceActivity(int code) {
		sSourceActivity = code;
	}
	
	/**
	 * Static overload that sets the downloaded-pack list. The boolean overload below instead flags
	 * the current store page.
	 */
	public static void setDownloadedCategory(ArrayList<TableItemCategory> categoryList) {
		sDownloadedCategoryList = categoryList;
	}
	
	/**
	 * Returns the live instance, or null once onDestroy has run.
	 */
	public static DownloadCategoryActivity getInstance(){
		return instance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ALog.i("DOWNLOAD Activity : ", "dbnjickndcidcndicui");
		overridePendingTransition(R.anim.slice_in_right, R.anim.slice_out_left);		
		this.setContentView(R.layout.download_category);
		// Later decides whether closing returns RESULT_OK and whether a successful save sets the
		// crop screen's mask flag.
		mFromCropScreen = getIntent().getBooleanExtra("from_crop_screen", false);
		
		instance = this;
		
		// No flag array is made in downloaded mode or without inventory;
		// setDownloadedCategory(boolean) catches the resulting exception.
		if (sSourceActivity != LIST_DOWNLOADED_CATEGORY_ACTIVITY 
				&& sInventoryInfo != null) {
			mDownloadedCategory = new boolean[sInventoryInfo.getCategoryList().size()];
			Arrays.fill(mDownloadedCategory, false);
		}
		
		Button btnBack = (Button) findViewById(R.id.backButton);

		// A negative source code gets the normal button; any set source gets the back style, and
		// the downloaded-list source also gets the tab label.
		if(sSourceActivity < 0) {
			btnBack.setBackgroundResource(R.drawable.btn_normal_green);
		} else {
			btnBack.setBackgroundResource(R.drawable.btn_back_green);
			if (sSourceActivity == LIST_DOWNLOADED_CATEGORY_ACTIVITY) {
				btnBack.setText(getString(R.string.downloaded_tab));
			}			
		}
		
		mTitleText = (TextView) findViewById(R.id.titleTextView);
		mVsherDownloadItemFragment = (ViewSwitcher) findViewById(R.id.vsherDownloadItemFragment);
		mLlHsvDownloadItemFramgent = (LinearLayout) findViewById(R.id.llHsvDownloadItemFragment);
		mTblDownloadItem = (TableLayout) findViewById(R.id.tblDownloadItem);
		mBtnDownloadBottom = (Button) findViewById(R.id.btnDownloadBottom);
		mBtnDownloadBottom.setOnClickListener(this);
		mBtnDownloadBottom.setVisibility(View.INVISIBLE);
		mBtnDownloadTop = (Button) findViewById(R.id.btnDownloadTop);
		mBtnDownloadTop.setOnClickListener(this);
		VerticalScrollView sv = (VerticalScrollView) findViewById(R.id.scrollView1); 
		// Tints the download buttons while a finger drags over them inside the scroll view; see
		// onTouch below.
		sv.setOnTouchListener(new onTouch());
	    mPager = (ViewPager) findViewById(R.id.pager);	    	    
	    // Store mode: pages come from sInventoryInfo and each one fetches its product details from
	    // the network.
	    if (sSourceActivity != LIST_DOWNLOADED_CATEGORY_ACTIVITY) {
	    	try {
	    		sSlideAdapter = new DownloadCategorySlidePagerAdapter(
			    		getSupportFragmentManager());
			    sSlideAdapter.notifyDataSetChanged();
			    mPager.setAdapter(sSlideAdapter);			    
		    	// setCurrentItem runs before the page listener is attached, so this jump does not
		    	// fire onPageSelected.
		    	if (mFirstCreate) {			    	
			    	mPager.setCurrentItem(sCurrentCategoryIndex);
			    	mFirstCreate = false;
			    }			    
			    // On each swipe the bottom button is hidden until GetProductDetails shows it. The
			    // top button then takes the state stored for that page, the page is rendered, and
			    // only after that the index is saved.
			    mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {		    		
			    	@Override
			    	public void onPageSelected(int position) {
			    		sSlideAdapter.notifyDataSetChanged();
			    		mBtnDownloadBottom.setVisibility(View.INVISIBLE);
			    		// A flag is set only through setDownloadedCategory(true) in
			    		// displayCategoryTable, so pages not yet shown read false and get an
			    		// enabled button first.
			    		if (mDownloadedCategory[position]) {
			    			ALog.i("Disable Button Download", "Disable Button Download");
			    			disableDownloadButton();
			    		} else {
			    			setDownloadButton();
			    		}
			    		displayCategoryTable(position);
			    		sCurrentCategoryIndex = position;
			    	}
			    });
	    	} catch (Exception e) {
	    		ALog.e("TAG", "ERROR = " + e.getMessage());
	    	}
    	    
		    // The first page is rendered here directly, because no page-change event fires for the
		    // start page.
		    displayCategoryTable(sCurrentCategoryIndex);
	    } else {
	    	// Downloaded mode: pages come from sDownloadedCategoryList and the item thumbnails
	    	// come from local blobs.
	    	final ListDownloadedCategorySlidePagerAdapter adapter = new ListDownloadedCategorySlidePagerAdapter(
		    		getSupportFragmentManager());
	    	adapter.notifyDataSetChanged();
		    mPager.setAdapter(adapter);		    
	    	if (mFirstCreate) {			    	
		    	mPager.setCurrentItem(sCurrentCategoryIndex);
		    	mFirstCreate = false;
		    }		    
		    mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {	    		
		    	@Override
		    	public void onPageSelected(int position) {
		    		adapter.notifyDataSetChanged();
		    		sCurrentCategoryIndex = position;
		    		// Each page change starts a new load of the page's products from the database
		    		// and renders them when it finishes.
		    		DisplayDownloadedCategoryTask async = new DisplayDownloadedCategoryTask(sCurrentCategoryIndex);
		    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    			async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    		} else {
		    			async.execute();
		    		}
		    	}
		    });	    
		    // The start page is loaded here as well, since the listener was attached after the
		    // initial setCurrentItem.
		    DisplayDownloadedCategoryTask async = new DisplayDownloadedCategoryTask(sCurrentCategoryIndex);
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    			async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    		} else {
    			async.execute();
    		}
	    }	    	
	}
	
	/**
	 * Loads the products of one downloaded pack off the UI thread and renders them. The
	 * constructor runs on the UI thread and sets the title from sCurrentCategoryIndex, which
	 * equals the position at both call sites.
	 */
	class DisplayDownloadedCategoryTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;
		int pos;
		
		DisplayDownloadedCategoryTask(int position) {
			this.pos = position;
			TableItemCategory cate = sDownloadedCategoryList.get(sCurrentCategoryIndex);
			mTitleText.setText(cate.getName());
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
        	// Modal loading dialog. Failures to show it, for example while the activity is going
        	// away, are only printed.
        	dialog = new ProgressDialog(DownloadCategoryActivity.this);
        	dialog.setMessage(getString(R.string.loading));
        	dialog.setCanceledOnTouchOutside(false);
        	
        	try {
        		dialog.show();
        	} catch(Exception ex) {
        		ex.printStackTrace();
        	}
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Results go into the shared downloadedProducts field instead of the task result. A
			// later task overwrites the list of an earlier one.
			if (sDownloadedCategoryList != null) {				
				TableItemCategory cate = sDownloadedCategoryList.get(sCurrentCategoryIndex);				
				downloadedProducts = TableItemProduct.getAllItemsOfCategory(
						SessionData.getWriteableDb(), cate.getId());
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result){
			// Renders the list that doInBackground loaded, then dismisses the dialog, swallowing
			// errors from a window that is already gone.
			displayDownloadedCategoryTable(pos);	
			try {
				if (dialog.isShowing()) {
        			dialog.dismiss();
        		} 	
        	} catch(Exception ex) {
        		ex.printStackTrace();
        	}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		// Drops the save dialog when the screen stops. SaveDataToFile creates a new one on its
		// next run because the field is nulled.
		if(mSavedDataDialog != null && mSavedDataDialog.isShowing()) {
			mSavedDataDialog.dismiss();
			mSavedDataDialog = null;
		}
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		// Clears the statics and billing references tied to this instance so that the next launch
		// starts from the values its caller sets.
		if (sInventoryInfo != null) {
			sInventoryInfo = null;
		}
		if (instance != null){
			instance = null;
		}
		if (sDownloadedCategoryList != null) {
			sDownloadedCategoryList = null;
		}
		if (mInventory != null) {
			mInventory = null;
		}
		super.onDestroy();
	}

	/**
	 * Everything shown here is already downloaded, so both buttons are set to the downloaded
	 * state. Stamp, font and mask packs use the grid and other types use the strip; position is
	 * only logged.
	 */
	private void displayDownloadedCategoryTable(int position) {
		ALog.d("DownloadCategoryActivity.displayDownloadedCategory", "position=" + position);
		disableDownloadButton();
		if (SessionData.PRODUCT_TYPE.equals("stamp") || SessionData.PRODUCT_TYPE.equals("font") ||
				SessionData.PRODUCT_TYPE.equals("mask")) {			
			setImageTableLayout();
		} else {			
			setImageHorizontalScrollView();
		}
	}
	
	/**
	 * Renders one store page: title, downloaded state, item-thumbnail fetch, intro images and HTML
	 * description. Positions at or past the category count are ignored.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void displayCategoryTable(int position) {
		ALog.e("Inventory", sInventoryInfo + "_");
		if (sInventoryInfo != null) {
			List<HashMap<String, String>> categoryList = sInventoryInfo.getCategoryList();
			if (position < categoryList.size()) {
				mCateData = categoryList.get(position);
				mTitleText.setText(mCateData.get("product_name"));
				boolean downloaded = isDownloaded();
				ALog.d("DownloadCategoryActivity.displayCategoryTable", 
						"position=" + position + ", isDownloaded=" + downloaded);
				// A pack found in the database is flagged and its buttons disabled unless the
				// force flag is set. Nothing here re-enables the buttons; onPageSelected does that
				// from the flags.
				if (downloaded && sForceEnableDownload == false) {
					sCurrentCategoryIndex = position;
					setDownloadedCategory(true);	
					disableDownloadButton();
				}				
				// Here only stamp and font use the grid view, while mask packs use the horizontal
				// strip, unlike the downloaded mode.
				if (SessionData.PRODUCT_TYPE.equals("stamp") || SessionData.PRODUCT_TYPE.equals("font")) {			
					mVsherDownloadItemFragment.setDisplayedChild(TABLE_VIEW);
				} else {			
					mVsherDownloadItemFragment.setDisplayedChild(HORIZONTAL_VIEW);
				}
				mTblDownloadItem.removeAllViews();
				String productIdentify = mCateData.get("product_identifier");
				
				// Fresh lists before each fetch, so GetProductDetails appends to empty lists and
				// thumbnails from the previous page cannot mix in.
				mThumbUrlList = new ArrayList<String>();
				mImageUrlList = new ArrayList<String>();
				mColor = new ArrayList<String>();				
				if (HttpUtils.internetAvailable(this)) {
					new GetProductDetails().execute(productIdentify);
				} else {
					DialogUtil.showDialog(DownloadCategoryActivity.this, R.string.error, R.string.internet_error_message).show();
				}
				
				//Load intro images
				String intro1 = mCateData.get("intro_imagr1_url");
				String intro2 = mCateData.get("intro_imagr2_url");
				ImageView ivIntro1 = (ImageView) findViewById(R.id.ivIntro1);
				ImageView ivIntro2 = (ImageView) findViewById(R.id.ivIntro2);
				// Cleared first so the previous page's intro images are not shown while the new
				// ones load or when a URL is absent.
				ivIntro1.setImageDrawable(null);
				ivIntro2.setImageDrawable(null);
				
				ALog.e("intro url", "intro1: " + intro1);
				ALog.e("intro url", "intro2: " + intro2);
				if (intro1 != null && !intro1.equals("")) {
					FeaturedActivity.getImageLoader().displayImage(intro1, ivIntro1, FeaturedActivity.sOptions);
					ivIntro1.setVisibility(View.VISIBLE);
				} else {
					ivIntro1.setVisibility(View.GONE);
				}

				if (intro2 != null && !intro2.equals("")) {
					FeaturedActivity.getImageLoader().displayImage(intro2, ivIntro2, FeaturedActivity.sOptions);
					ivIntro2.setVisibility(View.VISIBLE);
				} else {
					ivIntro2.setVisibility(View.GONE);
				}
				
				//Description
				WebView wvDescription = (WebView) findViewById(R.id.wvDescription);
				String html = mCateData.get("description_html");
				if (html != null && !html.equals("")) {
					ALog.e("DESCRIPTION: ", html);
					// An XML declaration is prefixed to the HTML fragment from the category data,
					// and loadData is given an explicit UTF-8 charset in the mime type.
					String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
					wvDescription.loadData(header + html, "text/html; charset=UTF-8", null);	
				    wvDescription.setBackgroundColor(Color.TRANSPARENT);
				    // Software rendering is set only on API 11 and later, where setLayerType
				    // exists, after the background is made transparent.
				    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				    	wvDescription.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				    }
				    wvDescription.setVisibility(View.VISIBLE);
				    // http and https links open in WebViewActivity, and returning true stops the
				    // description view from navigating away. Any other scheme gets the default
				    // WebViewClient handling.
				    wvDescription.setWebViewClient(new WebViewClient() {
				      @Override
				      public boolean shouldOverrideUrlLoading(WebView view, String url) {
				    	  boolean res = false;
				    	  if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
				    		  Intent intent = new Intent(DownloadCategoryActivity.this, WebViewActivity.class);
				    		  intent.putExtra("url", url);
				    		  startActivity(intent);	
				    		  res = true;
				    	  } else {
				    		  res = super.shouldOverrideUrlLoading(view, url);
				    	  }				    		  
				    	  return res; 
				      }
				    });
				} else {
					wvDescription.setVisibility(View.GONE);
				}
			}			
		}		
	}
	
	/**
	 * Reads every stored category without its blobs and scans for the current product identifier.
	 * The result is true on the first match and false for a null or empty list; mCateData must
	 * already be set.
	 */
	private boolean isDownloaded() {		
		String identifier = mCateData.get("product_identifier");
		boolean isDownload = false;
		ArrayList<TableItemCategory> cateList = TableItemCategory.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb());
		if (cateList != null) {
			for (TableItemCategory _cate : cateList) {
				if (identifier.equals(_cate.getProductIdentifier())) {
					isDownload = true;
					break;
				}
			}			
		}		
		return isDownload;
	}
	
	/**
	 * The adapter refresh and its release are posted to the UI thread together, so the adapter is
	 * refreshed before the reference is dropped. The other statics are reset at once.
	 */
	private void resetAllStaticValuesWhenFinish() {
		sInventoryInfo = null;
		if(sSlideAdapter != null) {
			runOnUiThread(new Runnable() {
				
				public void run() {
					sSlideAdapter.notifyDataSetChanged();
					sSlideAdapter = null;	
				}
			});    		
		}
		sCurrentCategoryIndex = 0;
		sForceEnableDownload = false;	
		sSourceActivity = -1;
		sDownloadedCategoryList = null;
	}
	
	/**
	 * Flags the current store page. An exception from a null array (downloaded mode) or an index
	 * out of range is printed and ignored.
	 */
	public void setDownloadedCategory(boolean downloaded) {
		try {
			mDownloadedCategory[sCurrentCategoryIndex] = downloaded;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Fetches the item list of one store pack and fills the image, thumbnail and background-color
	 * lists, then builds the layout and shows the bottom download button.
	 */
	private class GetProductDetails extends AsyncTask<String, Void, Void> {
		
		private ProgressDialog dialog;
		private JSONArray jsArray = new JSONArray();

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(DownloadCategoryActivity.this);
			dialog.setMessage(getResources().getString(R.string.loading));
			// Not cancelable, so the user cannot dismiss the dialog while the fetch runs.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			String productIdentify = params[0];
			ALog.i("SMP User Request", "" + SMPSClient.getSMPSUserReq());
			ALog.i("SGTK Client", "" + SGTKClient.getSGTKUserReq());
			// The query carries the product identifier followed by the request suffixes from
			// SMPSClient and SGTKClient.
			String productDetailUrl = "http://stamp.shop.example/app/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier="
					+ productIdentify + SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
			ALog.d("GetProductDetails", "url=" + productDetailUrl);
			JSONObject json = HttpUtils.getJSONFromUrl(productDetailUrl);			
			// A null response sets jsArray to null, which leads to the network-error dialog. A
			// response with no "items" key keeps the empty array, so no thumbnails are added but
			// the bottom button is still shown.
			if (json != null) {
				try {
					jsArray = json.getJSONArray("items");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				jsArray = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				dialog.dismiss();
			} catch(Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			
			if (jsArray != null) {
				ALog.i("GetFeatureData", jsArray.toString());
				try {
					// Three parallel lists are filled in the same order, so index i in each refers
					// to the same item. The grid builders rely on this when they read
					// mColor.get(i).
					for (int i = 0; i < jsArray.length(); i++) {
						JSONObject jsObj = jsArray.getJSONObject(i);
						mImageUrlList.add(JSONUtil.getStringFromJSON(jsObj, ProductDetailTag.TAG_IMAGE));
						mThumbUrlList.add(JSONUtil.getStringFromJSON(jsObj, ProductDetailTag.TAG_THUMB));
						mColor.add(JSONUtil.getStringFromJSON(jsObj, ProductDetailTag.TAG_BG_COLOR));
					}
					if (SessionData.PRODUCT_TYPE.equals("stamp") || SessionData.PRODUCT_TYPE.equals("font")) {			
						setImageTableLayout();
					} else {
						setImageHorizontalScrollView();
					}
					mBtnDownloadBottom.setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			} else {
				try {
					DialogUtil.showDialog(DownloadCategoryActivity.this, R.string.error, R.string.internet_error_message).show();
				} catch(Exception ex) {
					ex.printStackTrace();
				}							
			}
		}
	}
	
	private class ProductDetailTag {
		public static final String TAG_IMAGE = "image";
		public static final String TAG_THUMB = "thumb";
		public static final String TAG_BG_COLOR = "bg_color";
	}
	
	private ArrayList<String> mImageUrlList;
	private ArrayList<String> mThumbUrlList;
	private ArrayList<String> mColor;
	
	/**
	 * Builds the grid. Fonts get one full-width image per row and other types get four square
	 * cells per row. With six items, row one holds items 0 to 3 and row two holds items 4 and 5
	 * plus two empty ImageViews as padding.
	 */
	private void setImageTableLayout() {
		mTblDownloadItem.removeAllViews();
		int size =  0;
		boolean listDownloadedCategories = false;
		// Downloaded mode takes its size from downloadedProducts, so that list must be loaded
		// before this call.
		if (sSourceActivity == LIST_DOWNLOADED_CATEGORY_ACTIVITY) {
			size = downloadedProducts.size();
			listDownloadedCategories = true;
		} else {
			size = mThumbUrlList.size();
		}
		ALog.e("", listDownloadedCategories + " :listDownloadedCategories *** size: "+size);
		
		// Store mode always builds every row here. Downloaded mode does the same up to 128 items;
		// larger lists go to the batch loader.
		if(!listDownloadedCategories || size <= MAX_POOL_ASYNC) {
			for(int i = 0; i < size; i++) {
				TableRow row = new TableRow(DownloadCategoryActivity.this);
				row.setLayoutParams(new TableLayout.LayoutParams(
						TableLayout.LayoutParams.FILL_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT));
				row.setGravity(Gravity.CENTER);
		
				// Font previews fill the row width with wrap-content height, so each row holds a
				// single item.
				if(SessionData.PRODUCT_TYPE.equals("font")) {
					int imageHeight = 2 * getResources().getDimensionPixelSize(R.dimen.item_preview_height);
					int previewImageHeight = getResources().getDimensionPixelSize(R.dimen.font_preview_height);
					TableRow.LayoutParams lps = new TableRow.LayoutParams(
							TableRow.LayoutParams.FILL_PARENT,
							TableRow.LayoutParams.WRAP_CONTENT);
					ImageView imgv1 = new ImageView(this);
					imgv1.setLayoutParams(lps);
					imgv1.setScaleType(ScaleType.FIT_CENTER);
					row.addView(imgv1);
					
					//Load images
					if (!listDownloadedCategories) {
						// Store thumbnails load by URL through the shared image loader, while
						// downloaded items decode their stored bytes in SetDownloadedCategoryTask.
						FeaturedActivity.getImageLoader().displayImage(
								mThumbUrlList.get(i), 
								imgv1, FeaturedActivity.sOptions);
					} else {
						SetDownloadedCategoryTask async = new SetDownloadedCategoryTask(
								imgv1, downloadedProducts.get(i).getItemBytes());
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				    	} else {
				    		async.execute();
				    	}
					}
				} else {
					// Square cells twice item_preview_height on a side, with an 8px margin on each
					// side.
					int imageHeight = 2 * getResources().getDimensionPixelSize(R.dimen.item_preview_height);				
					TableRow.LayoutParams lps = new TableRow.LayoutParams(
							imageHeight,
							imageHeight);
					lps.setMargins(8, 8, 8, 8);	// set for each side
					ImageView imgv1 = new ImageView(this);
					imgv1.setLayoutParams(lps);
					// Cells whose background color matches BG_COLOR get the framed background
					// drawable.
					if(mColor != null) {
						if(mColor.get(i) != null && mColor.get(i).equals(BG_COLOR)) {
							imgv1.setBackgroundResource(R.drawable.bg_image_item);
						}
					}
					row.addView(imgv1);			
					//Load images
					if (!listDownloadedCategories) {
						FeaturedActivity.getImageLoader().displayImage(
								mThumbUrlList.get(i), 
								imgv1, FeaturedActivity.sOptions);
					} else {
						SetDownloadedCategoryTask async = new SetDownloadedCategoryTask(
								imgv1, downloadedProducts.get(i).getItemBytes());
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				    	} else {
				    		async.execute();
				    	}
					}
					
					// The index moves forward inside the row for each cell. When items run out,
					// empty ImageViews pad the row to four cells so the columns stay aligned, and
					// the break leaves the loop after adding that row.
					i++;
					if(i >= size) {
						row.addView(new ImageView(this));
						row.addView(new ImageView(this));
						row.addView(new ImageView(this));				
						
						mTblDownloadItem.addView(row);
						break;
					}
					ImageView imgv2 = new ImageView(this);
					imgv2.setLayoutParams(lps);
					if(mColor != null) {
						if(mColor.get(i) != null && mColor.get(i).equals(BG_COLOR)) {
							imgv2.setBackgroundResource(R.drawable.bg_image_item);
						}
					}
					imgv2.setScaleType(ScaleType.FIT_CENTER);
					row.addView(imgv2);
					//Load images
					if (!listDownloadedCategories) {
						FeaturedActivity.getImageLoader().displayImage(
								mThumbUrlList.get(i), 
								imgv2, FeaturedActivity.sOptions);
					} else {
						SetDownloadedCategoryTask async = new SetDownloadedCategoryTask(
								imgv2, downloadedProducts.get(i).getItemBytes());
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				    	} else {
				    		async.execute();
				    	}
					}				
					// Second padding point: two cells are filled, so two empty cells are added.
					i++;
					if (i >= size) {
						row.addView(new ImageView(this));
						row.addView(new ImageView(this));
						
						mTblDownloadItem.addView(row);
						break;
					}
					ImageView imgv3 = new ImageView(this);
					imgv3.setLayoutParams(lps);
					if(mColor != null) {
						if(mColor.get(i) != null && mColor.get(i).equals(BG_COLOR)) {
							imgv3.setBackgroundResource(R.drawable.bg_image_item);
						}
					}
					imgv3.setScaleType(ScaleType.FIT_CENTER);
					row.addView(imgv3);
					//Load images
					if (!listDownloadedCategories) {
						FeaturedActivity.getImageLoader().displayImage(
								mThumbUrlList.get(i), 
								imgv3, FeaturedActivity.sOptions);
					} else {
						SetDownloadedCategoryTask async = new SetDownloadedCategoryTask(
								imgv3, downloadedProducts.get(i).getItemBytes());
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				    	} else {
				    		async.execute();
				    	}
					}				
					// Third padding point: three cells are filled, so one empty cell is added.
					i++;
					if (i >= size) {
						row.addView(new ImageView(this));
						
						mTblDownloadItem.addView(row);
						break;
					}
					ImageView imgv4 = new ImageView(this);
					imgv4.setLayoutParams(lps);
					if(mColor != null) {
						if(mColor.get(i) != null && mColor.get(i).equals(BG_COLOR)) {
							imgv4.setBackgroundResource(R.drawable.bg_image_item);
						}
					}
					imgv4.setScaleType(ScaleType.FIT_CENTER);
					row.addView(imgv4);
					//Load images
					if (!listDownloadedCategories) {
						FeaturedActivity.getImageLoader().displayImage(
								mThumbUrlList.get(i), 
								imgv4, FeaturedActivity.sOptions);
					} else {
						SetDownloadedCategoryTask async = new SetDownloadedCategoryTask(
								imgv4, downloadedProducts.get(i).getItemBytes());
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				    	} else {
				    		async.execute();
				    	}
					}				
				}
				// The row is added here. The loop's own increment then moves past the last item of
				// the row: the fourth cell, or the only cell for fonts.
				mTblDownloadItem.addView(row);
			}
		} else {
			// Batch mode: the first 128 items are built now.
			// SetDownloadedCategoryTask.onPostExecute builds the rest as decodes finish, using
			// these counters.
			mTotalAsyn = size;
			mCountAsynCalled = MAX_POOL_ASYNC;
			loadImageItem(0, mCountAsynCalled);
		}		
	}
	
	/**
	 * Builds downloaded-item rows for indices from beginIndex up to endIndex, excluded, with the
	 * same row layout as the grid builder but always from blobs. For example, (0, 128) makes 32
	 * full rows of four.
	 */
	private void loadImageItem(int beginIndex, int endIndex) {
		int size = endIndex;
		int i = beginIndex;
		while (i < size) {
        	TableRow row = new TableRow(DownloadCategoryActivity.this);
			row.setLayoutParams(new TableLayout.LayoutParams(
					TableLayout.LayoutParams.FILL_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT));
			row.setGravity(Gravity.CENTER);
	
			if(SessionData.PRODUCT_TYPE.equals("font")) {
				int imageHeight = 2 * getResources().getDimensionPixelSize(R.dimen.item_preview_height);
				int previewImageHeight = getResources().getDimensionPixelSize(R.dimen.font_preview_height);
				TableRow.LayoutParams lps = new TableRow.LayoutParams(
						TableRow.LayoutParams.FILL_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT);
				ImageView imgv1 = new ImageView(this);
				imgv1.setLayoutParams(lps);
				imgv1.setScaleType(ScaleType.FIT_CENTER);
				row.addView(imgv1);
				
				//Load images
				SetDownloadedCategoryTask async = new SetDownloadedCategoryTask(
						imgv1, downloadedProducts.get(i).getItemBytes());
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    	} else {
		    		async.execute();
		    	}
			} else {
				int imageHeight = 2 * getResources().getDimensionPixelSize(R.dimen.item_preview_height);				
				TableRow.LayoutParams lps = new TableRow.LayoutParams(
						imageHeight,
						imageHeight);
				lps.setMargins(8, 8, 8, 8);	// set for each side
				ImageView imgv1 = new ImageView(this);
				imgv1.setLayoutParams(lps);
				row.addView(imgv1);			
				//Load images
				SetDownloadedCategoryTask async = new SetDownloadedCategoryTask(
						imgv1, downloadedProducts.get(i).getItemBytes());
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    	} else {
		    		async.execute();
		    	}
				
				i++;
				if(i >= size) {
					row.addView(new ImageView(this));
					row.addView(new ImageView(this));
					row.addView(new ImageView(this));				
					
					mTblDownloadItem.addView(row);
					break;
				}
				ImageView imgv2 = new ImageView(this);
				imgv2.setLayoutParams(lps);
				imgv2.setScaleType(ScaleType.FIT_CENTER);
				row.addView(imgv2);
				//Load images
				async = new SetDownloadedCategoryTask(imgv2, 
						downloadedProducts.get(i).getItemBytes());
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    	} else {
		    		async.execute();
		    	}
			
				i++;
				if (i >= size) {
					row.addView(new ImageView(this));
					row.addView(new ImageView(this));
					
					mTblDownloadItem.addView(row);
					break;
				}
				ImageView imgv3 = new ImageView(this);
				imgv3.setLayoutParams(lps);
				imgv3.setScaleType(ScaleType.FIT_CENTER);
				row.addView(imgv3);
				//Load images
				async = new SetDownloadedCategoryTask(imgv3, 
						downloadedProducts.get(i).getItemBytes());
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    	} else {
		    		async.execute();
		    	}
				i++;
				if (i >= size) {
					row.addView(new ImageView(this));
					
					mTblDownloadItem.addView(row);
					break;
				}
				ImageView imgv4 = new ImageView(this);
				imgv4.setLayoutParams(lps);
				imgv4.setScaleType(ScaleType.FIT_CENTER);
				row.addView(imgv4);
				//Load images
				async = new SetDownloadedCategoryTask(imgv4, 
						downloadedProducts.get(i).getItemBytes());
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    	} else {
		    		async.execute();
		    	}
			}
			// The increment for the last cell of the row (the fourth cell, or the only cell for
			// fonts) happens here, before the row is added.
			i++;
			mTblDownloadItem.addView(row);
    	}
	}
	
	/**
	 * Decodes a stored image blob on a background thread into an RGB565 bitmap sized to
	 * REQUIRED_SIZE dp, then sets it on its view.
	 */
	private class SetDownloadedCategoryTask extends AsyncTask<Void, Void, Void> {
		ImageView imageView;
		byte[] data;
		Bitmap bitmap = null;
		
		public SetDownloadedCategoryTask(ImageView img, byte[] d) {
			imageView = img;
			data = d;
		}
		
		public static final int REQUIRED_SIZE = 50;
	    @Override
        protected Void doInBackground(Void... params){
	    	final float scale = getResources().getDisplayMetrics().density;
	    	// Converts 50 dp to pixels; at density 2.0 this gives 100px.
	    	final int requiredSize = (int) (REQUIRED_SIZE * scale);
	    	bitmap = DecodeImageUtil.decodeBlobToBitmap565(data, requiredSize);
	    	return null;
        }
	    @Override
        protected void onPostExecute(Void result){
	    	imageView.setImageBitmap(bitmap);
	    	// loads the remaining items in small batches once earlier tasks have finished
	    	if (mTotalAsyn > MAX_POOL_ASYNC && mCountAsynCalled < mTotalAsyn) {
	    		mCountAsynFinished++;
	    		if (mCountAsynFinished == 4 
	    				&& (mCountAsynCalled + mCountAsynFinished < mTotalAsyn)) {
	    			
	    			loadImageItem(mCountAsynCalled, mCountAsynCalled + mCountAsynFinished);
	    			mCountAsynCalled = mCountAsynCalled + mCountAsynFinished;
	    			mCountAsynFinished = 0;
	    		} else if (mCountAsynCalled + mCountAsynFinished >= mTotalAsyn) {
	    			loadImageItem(mCountAsynCalled, mTotalAsyn);
	    			mCountAsynCalled = mCountAsynCalled + mCountAsynFinished;
	    		}
	    		cancel(true);
	    	}
	    }
	}
	
	/**
	 * Restarts a download stuck in the paused state. The current save task, poller and
	 * DownloadManager entry are cancelled and removed, then ProgressDownload runs again in retry
	 * mode. The polling loop calls this on Android 4.4 after five consecutive paused polls.
	 */
	public void redownloadWhenSpecialError() {
		ALog.e("DlCateActi", "startSaveDataToFile mSaveDataToFile:" + mSaveDataToFile);
		if (mSaveDataToFile != null) {
			ALog.e("startSaveDataToFile", "status:" + mSaveDataToFile.getStatus());
			if (mSaveDataToFile.getStatus() == AsyncTask.Status.RUNNING 
					|| mSaveDataToFile.getStatus() == AsyncTask.Status.FINISHED) {
				mSaveDataToFile.cancel(true);
				if (mSubAsync != null) {
					mSubAsync.cancel(true);
				}
				if (mDownloadId != DOWNLOAD_ID_NONE) {
					DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
					dm.remove(mDownloadId);
				}
			}
			// Retry mode shows no loading dialog. Its onPostExecute call to dismiss on the null
			// dialog throws and is caught there.
			mAsyncDownload = new ProgressDownload(true);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mAsyncDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    	} else {
	    		mAsyncDownload.execute();
	    	}
			
		}
	}
	
	public SaveDataToFile getSaveDataToFile() {
		return mSaveDataToFile;
	}
	
	/**
	 * Public so it can be called from outside this class; it swallows errors from a window that is
	 * already gone.
	 */
	public void dismissSavedDataDialog() {
		try {
			if (mSavedDataDialog != null && mSavedDataDialog.isShowing()) {
				mSavedDataDialog.dismiss();
				mSavedDataDialog = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	// true when this screen was opened from the crop screen
	private boolean mFromCropScreen = false;
	/**
	 * Closes the save dialog after a successful save. A screen opened from the crop screen sets
	 * the crop activity's mask flag, and a screen opened from the photo preview also closes
	 * itself.
	 */
	public void dismissSavedDataDialogWhenSuccess() {
		try {
			if (mSavedDataDialog != null && mSavedDataDialog.isShowing()) {
				mSavedDataDialog.dismiss();
				mSavedDataDialog = null;
			}
			if(mFromCropScreen) {
				CropImageActivity2.sIsDownloadMask = true;
			}
			if (sSourceActivity == PREVIEW_PHOTO_ACTIVITY_CODE) {
				finish();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Three button states follow. Downloaded and downloading disable both buttons, and the
	 * download state enables them. Only the top button gets the state tag as its content
	 * description.
	 */
	public void disableDownloadButton() {
		mBtnDownloadTop.setText(getString(R.string.already_downloaded));
		mBtnDownloadTop.setContentDescription(DOWNLOADED_STATE);
		mBtnDownloadTop.setEnabled(false);
		mBtnDownloadBottom.setText(getString(R.string.already_downloaded));
		mBtnDownloadBottom.setEnabled(false);
	}
	
	public void setDownloadingButton() {
		mBtnDownloadTop.setText(getString(R.string.downloading));
		mBtnDownloadTop.setContentDescription(DOWNLOADING_STATE);
		mBtnDownloadTop.setEnabled(false);
		mBtnDownloadBottom.setText(getString(R.string.downloading));
		mBtnDownloadBottom.setEnabled(false);
	}
	
	public void setDownloadButton() {
		mBtnDownloadTop.setText(getString(R.string.download));
		mBtnDownloadTop.setContentDescription(DOWNLOAD_STATE);
		mBtnDownloadTop.setEnabled(true);
		mBtnDownloadBottom.setText(getString(R.string.download));
		mBtnDownloadBottom.setEnabled(true);
	}
	
	/**
	 * Builds the horizontal strip, with each cell three quarters as wide as it is tall; a height
	 * of 200px gives 150px. Downloaded mode is used only when the product list is non-empty;
	 * otherwise the store thumbnail list is used.
	 */
	private void setImageHorizontalScrollView() {		
		mVsherDownloadItemFragment.setDisplayedChild(HORIZONTAL_VIEW);
		mLlHsvDownloadItemFramgent.removeAllViews();	
		int size = 0;
		boolean listDownloadedCategories = false;
		if (sSourceActivity == LIST_DOWNLOADED_CATEGORY_ACTIVITY
				&& downloadedProducts != null && !downloadedProducts.isEmpty()) {
			size = downloadedProducts.size();
			listDownloadedCategories = true;
		} else {
			size = mThumbUrlList.size();
		}
		ALog.d("DownloadCategoryActivity.setImageTableLayout",
				"size = " + size + ", listDownloadedCategories=" + listDownloadedCategories);
		int imageHeight = getResources().getDimensionPixelSize(R.dimen.background_preview_height);
		int imageWidth = (int) ((imageHeight * 3) / 4.0);
		for (int i = 0; i < size; i++) {
			// In downloaded mode only even indices are shown, so five stored products give three
			// images: 0, 2 and 4.
			if (sSourceActivity == LIST_DOWNLOADED_CATEGORY_ACTIVITY) {
				if (i % 2 == 1) {
					continue;
				}
			}
			
			LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
					imageWidth,
					imageHeight);
			ImageView imgv = new ImageView(this);
			imgv.setLayoutParams(lps);
		
			imgv.setScaleType(ScaleType.CENTER_INSIDE);
			imgv.setAdjustViewBounds(true);
			
			if (!listDownloadedCategories) {
				FeaturedActivity.getImageLoader().displayImage(
						mThumbUrlList.get(i), 
						imgv, FeaturedActivity.sOptions);
			} else {
				SetDownloadedCategoryTask async = new SetDownloadedCategoryTask(
						imgv, downloadedProducts.get(i).getItemBytes());
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    	} else {
		    		async.execute();
		    	}
			}
			
			mLlHsvDownloadItemFramgent.addView(imgv);
		}
	}	
	@Override
	public void onClick(View v) {
		// Requires network access and mounted external storage. It opens a text file at the
		// storage root and, after the purchase or download decision, writes a trace of the branch
		// taken; FileWriter without append replaces the file on each click.
		if(HttpUtils.internetAvailable(this)) {
			Boolean isSDPresent = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if(isSDPresent) {
				try {							
					File sdCard = new File(Environment.getExternalStorageDirectory() + "/PapeERORRRR.txt");
					if (!sdCard.exists()) {
						sdCard.createNewFile();						
					}
					FileWriter fw = new FileWriter(sdCard.getAbsoluteFile());
					BufferedWriter bw = new BufferedWriter(fw);
					try {
					if (mCateData != null) {	
						// The billing objects are reloaded from sInventoryInfo on every click, so
						// a billing state replaced since the last click is picked up.
						mInventory = null;
						mHelper = null;
						if (sInventoryInfo != null) {
							mInventory = sInventoryInfo.getInventory();
							mHelper = sInventoryInfo.getIabHelper();
						}				
						String sku = mCateData.get("product_identifier");
						String sellType = mCateData.get("sell_type");
						ALog.i("Item onClick", sku);
						String lastString = "*****\n";				
						try {
							// Paid pack with inventory: an owned SKU downloads at once, and an
							// unowned one starts the purchase flow, whose listener starts the
							// download on success.
							if (mInventory != null && (sellType != null && (sellType.equals("sell") || sellType.equals("sell_forever")))) {
								setDownloadingButton();
								lastString = lastString + "SELL_FOREVER\n";
								Purchase purchase = mInventory.getPurchase(sku);
								lastString = lastString + "complete get purchase\n";
								if (purchase == null) {
									ALog.d("OnClick", "Purchase is null.");
									mHelper.launchPurchaseFlow(DownloadCategoryActivity.this, sku, PURCHASE_REQUEST_CODE, mPurchaseFinishedListener);
								} else {							
									mAsyncDownload = new ProgressDownload(false);
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										mAsyncDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							    	} else {
							    		mAsyncDownload.execute();
							    	}
								}
							} else {
								lastString = lastString + "FREE_FOREVER\n";
								// Free packs download at once. Any other sell type, including a
								// paid pack when no inventory is loaded, goes to the purchase
								// flow.
								if (sellType.equals("free") || sellType.equals("free_forever")) {
									setDownloadingButton();
									mAsyncDownload = new ProgressDownload(false);
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										mAsyncDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							    	} else {
							    		mAsyncDownload.execute();
							    	}				
								} else {
									mHelper.launchPurchaseFlow(DownloadCategoryActivity.this, sku, PURCHASE_REQUEST_CODE, mPurchaseFinishedListener);
									lastString = lastString + "FREE_FOREVER PURCHASE_REQUEST_CODE\n";
								}
							}
						}
						catch (IllegalStateException e) {
							try {
								mHelper.flagEndAsync();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
				        	lastString = lastString + "e1 : " + e.toString();
				        	
				        	DialogUtil.showDialog(DownloadCategoryActivity.this, R.string.error, R.string.billing_unavaiable).show();
				        	ALog.e("TAG", "ERROR = " + e.getMessage());
				        }
						catch (Exception e) {
							lastString = lastString + "e2 : " + e.toString();
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
						// The trace is written whether the billing code succeeded or threw, since
						// both exception handlers fall through to this write; the finally block
						// closes the writer.
						bw.write(lastString);
					}
					} finally {
						bw.close();
					}
				}
				catch (Exception e) {	
					ALog.e("TAG", "ERROR = " + e.getMessage());
					DialogUtil.showDialog(DownloadCategoryActivity.this, R.string.error, R.string.insert_sdcard).show();
				}
			} else {
				DialogUtil.showDialog(DownloadCategoryActivity.this, R.string.error, R.string.insert_sdcard).show();
			}
		} else {		
			DialogUtil.showDialog(DownloadCategoryActivity.this, R.string.error, R.string.internet_error_message).show();
		}
	}
	
	/**
	 * Pager page for one downloaded pack, showing its preview, owner, name and duration from the
	 * local record. The index is the page number modulo the list size, with the size floored at 1
	 * so the modulo never divides by zero; page 5 of 3 shows index 2.
	 */
	public static class ListDownloadedCategorySlidePageFragment extends Fragment {
        private int mPageNumber;
        private int mOriginalTotalPageNum;
        private ImageView mImgvCateDownloadItem;
        private TextView mTvProductNameDownloadItem;
        private TextView mTvOwnerDownloadItem;
        private TextView mTvExpirationDateDownloadItem;
        
        public ListDownloadedCategorySlidePageFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mPageNumber = getArguments().getInt(ARG_PAGE_NUM);
            mOriginalTotalPageNum = sDownloadedCategoryList.size(); 
            if (mOriginalTotalPageNum <= 0) {
            	mOriginalTotalPageNum = 1;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        	int index = mPageNumber % mOriginalTotalPageNum;
            ViewGroup rootView;
            if (SessionData.PRODUCT_TYPE == "font") {
            	rootView = (ViewGroup) inflater
                        .inflate(R.layout.top_download_category_font, container, false);
			} else {
				rootView = (ViewGroup) inflater
                        .inflate(R.layout.top_download_category, container, false);
			}
            TableItemCategory cate = sDownloadedCategoryList.get(index);
            
			mImgvCateDownloadItem = (ImageView) rootView.findViewById(R.id.imgvCateDownloadItem);
			mImgvCateDownloadItem.setImageBitmap(
					DecodeImageUtil.decodeBlobToBitmap(cate.getPreview()));
			
			mTvOwnerDownloadItem = (TextView) rootView.findViewById(R.id.tvOwnerDownloadItem);
			mTvOwnerDownloadItem.setText(cate.getOwner());
			mTvProductNameDownloadItem = (TextView) rootView.findViewById(R.id.tvProductNameDownloadItem);
			mTvProductNameDownloadItem.setText(cate.getName());
			mTvExpirationDateDownloadItem = (TextView) rootView.findViewById(R.id.tvExpirationDateDownloadItem);
			String expireDate = cate.getDuration() + "";
			String sellType = cate.getSellType();
			
			String expirationDate = this.getResources().getString(R.string.expiration_date);
			String forever = this.getResources().getString(R.string.forever);
			String days = this.getResources().getString(R.string.days);

			// Time-limited types show the duration followed by the days label, and the forever
			// types show the forever label. Any other type keeps the layout's text; the price is
			// always blank here.
			if (sellType.equals("free") || sellType.equals("sell")) {
				mTvExpirationDateDownloadItem.setText(expirationDate + " " + expireDate + days);
			} else if (sellType.equals("free_forever") || sellType.equals("sell_forever")) {
				mTvExpirationDateDownloadItem.setText(expirationDate + " " + forever);
			} 
			TextView tvPriceDownloadItem = (TextView) rootView.findViewById(R.id.tvPriceDownloadItem);
			tvPriceDownloadItem.setText("");
			return rootView;
        }
    }
	
	/**
	 * Page count follows the static downloaded list and is 0 while that list is null.
	 */
	public static class ListDownloadedCategorySlidePagerAdapter extends FragmentPagerAdapter {
		
		public ListDownloadedCategorySlidePagerAdapter(FragmentManager fm) {
				super(fm);			
		}
		
		@Override
		public Fragment getItem(int pos) {
			return createListDownloadedCategorySlide(pos);
		}
		
		@Override
		public int getCount() {
			if (sDownloadedCategoryList != null) {
				return sDownloadedCategoryList.size();
			}
			return 0;
		}
	}
	/**
	 * The page number travels in the fragment arguments, so a fragment recreated by the framework
	 * still finds its page.
	 */
	public static ListDownloadedCategorySlidePageFragment createListDownloadedCategorySlide(int currPageNumber) {
		ListDownloadedCategorySlidePageFragment f = new ListDownloadedCategorySlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_NUM, currPageNumber);
        f.setArguments(args);
        return f;
	}
	
	/**
	 * Pager page for one store pack, filled from its inventory map: banner image, owner, name,
	 * duration and price.
	 */
	public static class DownloadCategorySlidePageFragment extends Fragment {
        private int mPageNumber;
        private int mOriginalTotalPageNum;
        private ImageView mImgvCateDownloadItem;
        private TextView mTvProductNameDownloadItem;
        private TextView mTvOwnerDownloadItem;
        private TextView mTvExpirationDateDownloadItem;
        
        public DownloadCategorySlidePageFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mPageNumber = getArguments().getInt(ARG_PAGE_NUM);
            // Without inventory the count stays 0 and is floored to 1, and onCreateView leaves the
            // views from the layout as they are.
            if (sInventoryInfo != null) {
            	mOriginalTotalPageNum = sInventoryInfo.getCategoryList().size();
            }  
            if (mOriginalTotalPageNum <= 0) {
            	mOriginalTotalPageNum = 1;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        	int index = mPageNumber % mOriginalTotalPageNum;
            ViewGroup rootView;
            if (SessionData.PRODUCT_TYPE == "font") {
            	rootView = (ViewGroup) inflater
                        .inflate(R.layout.top_download_category_font, container, false);
			} else {
				rootView = (ViewGroup) inflater
                        .inflate(R.layout.top_download_category, container, false);
			}
            
            if(sInventoryInfo != null) {
            	HashMap<String, String> cate = sInventoryInfo.getCategoryList().get(index);
            	
    			mImgvCateDownloadItem = (ImageView) rootView.findViewById(R.id.imgvCateDownloadItem);
    			
    			String imgUrl = (String) cate.get("image");
				ALog.i("URL Slide", imgUrl);
				// Both branches load the banner through the image loader. For a URL already
				// cached, the cached branch first recycles the view's drawing-cache bitmap if one
				// exists.
				if (!DownloadUtil.existImageCacheWithURL(getActivity(), imgUrl)) {
					FeaturedActivity.getImageLoader().displayImage(imgUrl, 
    					mImgvCateDownloadItem, FeaturedActivity.sOptions);
				} else {
					if(mImgvCateDownloadItem.getDrawingCache() != null) {
						mImgvCateDownloadItem.getDrawingCache().recycle();
					}
					
					FeaturedActivity.getImageLoader().displayImage(imgUrl, 
    					mImgvCateDownloadItem, FeaturedActivity.sOptions);
				}
    	        
    			mTvOwnerDownloadItem = (TextView) rootView.findViewById(R.id.tvOwnerDownloadItem);
    			mTvOwnerDownloadItem.setText(cate.get("owner"));
    			mTvProductNameDownloadItem = (TextView) rootView.findViewById(R.id.tvProductNameDownloadItem);
    			mTvProductNameDownloadItem.setText(cate.get("product_name"));
    			mTvExpirationDateDownloadItem = (TextView) rootView.findViewById(R.id.tvExpirationDateDownloadItem);
    			String expireDate = cate.get("duration");
    			String sellType = cate.get("sell_type");
    			
    			String expirationDate = this.getResources().getString(R.string.expiration_date);
    			String forever = this.getResources().getString(R.string.forever);
    			String days = this.getResources().getString(R.string.days);
    			
    			if (sellType.equals("sell") || sellType.equals("free")) {
    				mTvExpirationDateDownloadItem.setText(expirationDate + " " + expireDate + days);
    			} else if (sellType.equals("free_forever") || sellType.equals("sell_forever")) {
    				mTvExpirationDateDownloadItem.setText(expirationDate + " " + forever);
    			}
    			TextView tvPriceDownloadItem = (TextView) rootView.findViewById(R.id.tvPriceDownloadItem);
    			// The price defaults to the free label. Paid types replace it with the SKU price
    			// from the inventory, or with the paid label when no SKU details are found.
    			tvPriceDownloadItem.setText(getActivity().getString(R.string.free));
                
    			Inventory inventory = sInventoryInfo.getInventory();
    			if (sellType != null && (sellType.equals("sell") || sellType.equals("sell_forever"))) {
    				String sku = (String) cate.get("product_identifier");
    				if(inventory != null) {
    					ALog.i("download category acty", "inventory info:" + inventory.getSkuDetails(sku));
    				}
    				if(inventory != null && inventory.getSkuDetails(sku) != null) {
    					tvPriceDownloadItem.setText(inventory.getSkuDetails(sku).getPrice());
    				} else {
    					tvPriceDownloadItem.setText(getResources().getString(R.string.paid));
    				}        			
    			}
            }

            return rootView;
        }
    }
	
	/**
	 * Page count follows the static inventory and is 0 until setInventoryInfo has supplied one.
	 */
	public static class DownloadCategorySlidePagerAdapter extends FragmentPagerAdapter {
		public DownloadCategorySlidePagerAdapter(FragmentManager fm) {
				super(fm);			
		}
		
		@Override
		public Fragment getItem(int pos) {
			return createSlidepageFragment(pos);
		}
		
		@Override
		public int getCount() {
			if (sInventoryInfo != null) {
				return sInventoryInfo.getCategoryList().size();
			}
			return 0;
		}
	}

	public static DownloadCategorySlidePageFragment createSlidepageFragment(int currPageNumber) {
		DownloadCategorySlidePageFragment f = new DownloadCategorySlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_NUM, currPageNumber);
        f.setArguments(args);
        return f;
	}
	
	/**
	 * Calls the buy endpoint for the current pack and hands the response to SaveDataToFile. With
	 * isDownloadAgain set, as in the retry path, no loading dialog is created.
	 */
	private class ProgressDownload extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;
		private boolean isDownloadAgain;
		public ProgressDownload(boolean isDownAgain) {
			isDownloadAgain = isDownAgain;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.e("ProgressDownload", "onPreExecute");
			if(!isDownloadAgain) {
				dialog = new ProgressDialog(DownloadCategoryActivity.this);
				dialog.setMessage(getResources().getString(R.string.loading));
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(true);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				// Cancelling the dialog with its button or the back key re-enables the download
				// button and cancels this task.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						setDownloadButton();
						ProgressDownload.this.cancel(true);
						Log.e("ProgressDownload", "canceled");
					}
				});
				
				// Stays hidden while the save dialog from an earlier run is showing, so two
				// progress dialogs never appear together.
				if(mSavedDataDialog == null || !mSavedDataDialog.isShowing()) {
					dialog.show();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.e("ProgressDownload", "doInBackground");
			// The buy request uses the product identifier plus the same client suffixes as the
			// detail request. The JSON result goes into the shared mJsonObj.
			String BUY_PRODUCT_URL = "http://stamp.shop.example/app/api/buy?client_type=2&type=buy&product_identifier="
									+ mCateData.get("product_identifier")+SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
			
			ALog.d("ProgressDownload inBackground", "BUY_PRODUCT_URL: " + BUY_PRODUCT_URL);
			mJsonObj = HttpUtils.getJSONFromUrl(BUY_PRODUCT_URL);
			ALog.d("ProgressDownload.doInbackground", "jsObj=" + mJsonObj);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);	
			Log.e("ProgressDownload", "onPostExecute");
			try {
				dialog.dismiss();
			} catch(Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			
			if(!isCancelled()) {
				// A null response, or a network lost by now, shows the error and re-enables the
				// button.
				if(mJsonObj == null || !HttpUtils.internetAvailable(DownloadCategoryActivity.this)) {
					DialogUtil.showDialog(DownloadCategoryActivity.this, 
							R.string.error, R.string.internet_error_message).show();	
					setDownloadButton();
				} else {
					// A save dialog that is not showing is discarded here so that
					// SaveDataToFile.onPreExecute builds a new one; a showing dialog is reused.
					mSaveDataToFile = new SaveDataToFile(mJsonObj);
					if(mSavedDataDialog == null || !mSavedDataDialog.isShowing()) {
						mSavedDataDialog = null;
					}
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						mSaveDataToFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			    	} else {
			    		mSaveDataToFile.execute();
			    	}
				}
			}
		}
	}
		
	ProgressDownload mAsyncDownload ;	
	IabHelper mHelper;
	Inventory mInventory;
	
	/**
	 * A successful purchase starts the download when the network is available. A failure does
	 * nothing here, and onActivityResult resets the button after the purchase request.
	 */
	private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			ALog.d("mPurchaseFinishedListener", "Result=" + result.isSuccess());
			
			if (result.isSuccess()) {
				if (HttpUtils.internetAvailable(DownloadCategoryActivity.this))
        		{           				
					mAsyncDownload = new ProgressDownload(false);
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						mAsyncDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			    	} else {
			    		mAsyncDownload.execute();
			    	}
        			
        		} else {
        			DialogUtil.showDialog(DownloadCategoryActivity.this, 
            				R.string.error, R.string.internet_error_message).show();
        		}
            } else if (result.isFailure()){ 
            }
		}
	};
	
	/**
	 * Progress-polling task started by SaveDataToFile. The cancel path and the retry path cancel
	 * it too.
	 */
	AsyncTask<Void, Void, Void> mSubAsync;
	
	/**
	 * Enqueues the pack file with DownloadManager, saves the pack record under the download id,
	 * and starts the poller that feeds the shared progress dialog. mSuccess becomes false only
	 * when no download id comes back.
	 */
	public class SaveDataToFile extends AsyncTask<Void, Integer, Void> {
		private final JSONObject jsObj;
		private boolean mSuccess = true;		
		private int mPercent = 0;
		Boolean mDownloaded = false;
		Boolean faster = false;
		public SaveDataToFile(JSONObject js) {
			this.jsObj = js;
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			ALog.e("SaveDataToFile onPreExecute", "SaveDataToFile onPreExecute");
			// Reset first so the cancel handler does not remove an earlier run's download before
			// this run has enqueued one.
			mDownloadId = DOWNLOAD_ID_NONE;
			if(mSavedDataDialog == null) {				
				mSavedDataDialog = new ProgressDialog(DownloadCategoryActivity.this);
				mSavedDataDialog.setTitle(getResources().getString(R.string.downloading));
				mSavedDataDialog.setMessage("0%");
				mSavedDataDialog.setCancelable(true);
				mSavedDataDialog.setCanceledOnTouchOutside(false);
				mSavedDataDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				
				mSavedDataDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
					// Cancelling stops this task and the poller and removes the enqueued download.
					// An SQLiteException from the DownloadManager removal is caught.
					@Override
					public void onCancel(DialogInterface dialog) {
						setDownloadButton();
						mSaveDataToFile.cancel(true);
						if (mSubAsync != null) {
							mSubAsync.cancel(true);
						}
						if (mDownloadId != DOWNLOAD_ID_NONE) {
							DownloadManager dm = null;
							
							try {
								dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
								dm.remove(mDownloadId);
							} catch (SQLiteException e) {
								e.printStackTrace();
							}
						}
					}
				});
				try {
					ALog.e("SaveDataToFile onPreExecute", "mSavedDataDialog:" + mSavedDataDialog);
					mSavedDataDialog.show();
				}catch(Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
			
			mDownloaded = false;
		}
		
		protected Void doInBackground(Void... params) {
			String downloadUrl;
			
			try {
				// The buy response must contain pack_url. Without it the error dialog and the
				// button reset run on the UI thread and nothing is enqueued.
				downloadUrl = (String) jsObj.getString(PACK_URL_TAG);
			} catch (JSONException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
				runOnUiThread(new Runnable() {
					public void run() {
						DialogUtil.showDialog(DownloadCategoryActivity.this, 
			            		R.string.error, R.string.internet_error_message).show();
			    		setDownloadButton();
					}
				});
				return null;
			}
			if(!isCancelled()) {
				ALog.i("ProgressDownload onPostExecute", "DOWNLOAD URL: " + downloadUrl);
				
				// The saved file name is the text after the first '='. For a URL ending
				// "?f=pack.zip" it is "pack.zip"; with no '=' indexOf returns -1, so the whole URL
				// is used.
				int idx = downloadUrl.indexOf("=") + 1;
				final String fileName = downloadUrl.substring(idx);
				ALog.d("ProgressDownload onPostExecute", "DOWNLOADED FILENAME: " + fileName);
				mCateData.put("fileName", fileName);
				Uri packageUri = Uri.parse(downloadUrl);
				// A return value equal to DOWNLOAD_ID_NONE counts as failure: no record is written
				// and onPostExecute resets the button. The poller is still started afterwards.
				mDownloadId = HttpUtils.downloadFile(DownloadCategoryActivity.this, packageUri, mCateData);
				if (isCancelled()) return null;
				ALog.d("DownloadCategoryActivity.doInBackground", "downloadId=" + mDownloadId);
				if (mDownloadId != DOWNLOAD_ID_NONE) {					
					// The pack's metadata is copied into a serializable record that is saved under
					// the download id.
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
					final String imgUrl = (String) mCateData.get("image");
					// The preview comes from the image cache when the banner URL is cached, and
					// otherwise from a new image load. The record is saved from this thread in the
					// first case and from the load callback in the second.
					if (DownloadUtil.existImageCacheWithURL(DownloadCategoryActivity.this, imgUrl)) {
						ALog.i("URL Image", imgUrl + "  exist");
						Bitmap previewBmp = DownloadUtil.getImageCacheFromURL(DownloadCategoryActivity.this, imgUrl);
    	    			byte[] previewByte = EncodeImageUtil.encodeBitmap(previewBmp);
    	    			// Previews over 1,000,000 encoded bytes are re-encoded with the preview
    	    			// encoder.
    	    			if (previewByte != null && previewByte.length > 1000000) {
    	    				previewByte = EncodeImageUtil.encodeBitmapPreview(previewBmp);
    	    			}
    	    			categoryObj.setPreviewByte(previewByte);
    	    			categoryObj.setDownloadedTime(System.currentTimeMillis());
    					saveCateObjToFile(mDownloadId, categoryObj);
					} else {
						ALog.i("DownloadUtil Image", " DownloadUtil LoadImageTask");
						DownloadUtil.LoadImageTask async = new DownloadUtil.LoadImageTask(imgUrl, new DownloadUtil.LoadImageTaskCallback() {			
							public void onLoadImageComplete(Drawable drawable) {
			    				byte[] previewByte = EncodeImageUtil.encodeDrawable(drawable);
			    				if (previewByte != null && previewByte.length > 1000000) {
			    					previewByte = EncodeImageUtil.encodeDrawablePreview(drawable);
			    				}
			    				categoryObj.setPreviewByte(previewByte);
			    				categoryObj.setDownloadedTime(System.currentTimeMillis());
			    				saveCateObjToFile(mDownloadId, categoryObj);
							}
	    		    	});
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				    	} else {
				    		async.execute();
				    	}
					}					
				} else {
					mSuccess = false;					
				}
				
				if(isCancelled()) return null;
				// polls the DownloadManager and reports the progress until the download completes
				mSubAsync = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						double progress = 0;
						final DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
						int pause = 0;
						while (progress < 100 && !isCancelled()) {	
							ALog.e("AsyncTask<Void, Void, Void>", "doInBackground____");
							if (!HttpUtils.internetAvailable(DownloadCategoryActivity.this)) {break;}
							Cursor c = dm.query(new DownloadManager.Query().setFilterById(mDownloadId));
						    if (c != null && c.moveToFirst()) {
						    	int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
						    	if (status == DownloadManager.STATUS_FAILED) {
						    		c.close();
						    		break;
						    	}
						    	// Counts consecutive paused polls. On Android 4.4 the fifth one
						    	// triggers redownloadWhenSpecialError.
						    	if (status == DownloadManager.STATUS_PAUSED) {
						    		pause++;
						    		ALog.i("mSubAsync", "VERSION_CODES:" + Build.VERSION.SDK_INT + " pause:" + pause);
						    		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && pause == 5) {
						    			ALog.i("mSubAsync", "VERSION_CODES:" + Build.VERSION.SDK_INT);
						    			redownloadWhenSpecialError();
						    		}
						    	} else {
						    		pause = 0;
						    	}
						    	
						        int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
						        int downloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
						        long size = c.getInt(sizeIndex);
						        long downloaded = c.getInt(downloadedIndex);
						        // A total size of -1 means the size is not known yet, and the
						        // previous progress value is kept.
						        if (size != -1) progress = downloaded * 100.0 / size;
						        ALog.e("", "progress: " + progress + "||size:" + size + 
						        		"||downloaded:" + downloaded);
						        
						        Integer percent = (int) Math.round(progress);
								// Progress goes through the outer task's publishProgress, so
								// updates reach the dialog through
								// SaveDataToFile.onProgressUpdate.
								doProgress(percent);
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									ALog.e("TAG", "ERROR = " + e.getMessage());
								}
						    } else {
						    	if (c != null && !c.isClosed()) {
						    		c.close();
						    	}
						    	break;
						    }
						    if (c != null && !c.isClosed()) {
						    	c.close();
						    }
						}				
						return null;
					}
	
					// After polling ends without cancellation, whether by completion, failure or
					// lost network, the downloaded-file check runs and any exception is logged.
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						if(!isCancelled()) {
							try {
								CheckDownloadedFile checkDownloadedFile = new CheckDownloadedFile(DownloadCategoryActivity.this, 
										23);
								checkDownloadedFile.checkDownload();
							} catch(Exception e) {
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
						}
					}
				};
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mSubAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    	} else {
		    		mSubAsync.execute();
		    	}			
			}
			
			return null;
		}
		
		/**
		 * Only the failure case is handled here: button reset and dialog dismissal. On success the
		 * dialog stays until dismissSavedDataDialogWhenSuccess or a cancel closes it.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			ALog.e("DownloadCategoryActivity.SaveDataToFile", "onPostExecute");
			if (!mSuccess) {
				try {
					setDownloadButton();
					if(mSavedDataDialog.isShowing()){
						mSavedDataDialog.dismiss();
						mSavedDataDialog = null;
					}				
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		/**
		 * The title switches to saving on the first update after a value of 100 has been seen,
		 * because the flag is checked before it is set.
		 */
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			ALog.e("SaveDataToFile onProgressUpdate", "mSavedDataDialog:" + mSavedDataDialog);
			if(mDownloaded && mSavedDataDialog != null) {
				mSavedDataDialog.setTitle(getResources().getString(R.string.saving));
			}
			if(mSavedDataDialog != null) {
				mSavedDataDialog.setMessage(values[0] + "%");
			}
			if(values[0] == 100) {
				mDownloaded = true;
			}
		}
		
		public void doProgress(int value) {
			publishProgress(value);
		}
		
		public int getPercent() {
			return mPercent;
		}
		
		/**
		 * Serializes the record into the app-private "papedata" directory under a file named by
		 * the download id, so id 42 is saved as "42", then runs the downloaded-file check. IO
		 * errors are logged, and the stream is flushed and closed in finally.
		 */
		private void saveCateObjToFile(long downloadId, CategoryFileObject categoryObj) {
			ObjectOutputStream oos = null;
        	try {						
				File folder = getDir("papedata", MODE_PRIVATE);
		        if(!folder.exists()) {
		        	folder.mkdirs();
		        }
		        File file = new File(folder, downloadId + "");
				oos = new ObjectOutputStream(
				new FileOutputStream(file));
				oos.writeObject(categoryObj);
				ALog.e("SaveDataToFile onPostExecute", "SAVE FILENAME: " + downloadId);
				try {
					CheckDownloadedFile checkDownloadedFile = new CheckDownloadedFile(DownloadCategoryActivity.this, 
							23);
					checkDownloadedFile.checkDownload();
				} catch(Exception ex) {
					ALog.e("TAG", "ERROR = " + ex.getMessage());
				}
		    }catch (FileNotFoundException fnfe) {
				ALog.e("TAG", "ERROR = " + fnfe.getMessage());
		    }catch (IOException ioe) {
				ALog.e("TAG", "ERROR = " + ioe.getMessage());
		    }finally {
		    	if(oos != null) {
		    		try {
						oos.flush();
						oos.close();
			    	} catch (IOException e) {
						e.printStackTrace();
					} 
					oos = null;
		    	}
		    }
		}
	}
	
	/**
	 * The billing helper gets the result first. When it declines, the default handling runs. When
	 * it handles the result, or when no helper exists, a purchase request resets the download
	 * button.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ALog.d("DownloadCategoryActivity", 
				"onActivityResult(" + requestCode + "," + resultCode + "," + data);
		IabHelper helper = null;
		if (sInventoryInfo != null) {			
			helper = sInventoryInfo.getIabHelper();
		}
		try {
			if (helper != null && !helper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				ALog.d("DownloadCategoryActivity", 
						"onActivityResult handled by IABUtil.");
				if (requestCode == PURCHASE_REQUEST_CODE) {
					setDownloadButton();
				}
			}
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
	}
	
	/**
	 * Reused by onTouch so no new arrays are made for each move event.
	 */
	int[] mLocation = new int[2];
	int[] mLocation2 = new int[2];

    /**
     * While a drag moves, each download button is tinted when the raw touch point lies inside its
     * on-screen bounds, edges included, and cleared otherwise. Lifting the finger clears both
     * tints. Returning false lets the scroll view go on scrolling.
     */
    public class onTouch implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:

				mBtnDownloadBottom.getLocationOnScreen(mLocation);
				Point mBtnDownLocation = new Point(mLocation[0], mLocation[1]);
				int mBtnDownWidth = mBtnDownloadBottom.getWidth();
				int mBtnDownHeight = mBtnDownloadBottom.getHeight();
				Point e1 = new Point((int)event.getRawX(), (int)event.getRawY());
				if (mBtnDownLocation.x <= e1.x && e1.x <= mBtnDownLocation.x + mBtnDownWidth && mBtnDownLocation.y <= e1.y && e1.y <= mBtnDownLocation.y + mBtnDownHeight) {
					mBtnDownloadBottom.getBackground().setColorFilter(Color.parseColor("#B7B2B0"), PorterDuff.Mode.MULTIPLY);
				} else {
					mBtnDownloadBottom.getBackground().clearColorFilter();
				}
				mBtnDownloadTop.getLocationOnScreen(mLocation2);
				Point mBtnDownLocation2 = new Point(mLocation2[0], mLocation2[1]);
				int mBtnDownWidth2 = mBtnDownloadTop.getWidth();
				int mBtnDownHeight2 = mBtnDownloadTop.getHeight();
				if (mBtnDownLocation2.x <= e1.x && e1.x <= mBtnDownLocation2.x + mBtnDownWidth2 && mBtnDownLocation2.y <= e1.y && e1.y <= mBtnDownLocation2.y + mBtnDownHeight2) {
					mBtnDownloadTop.getBackground().setColorFilter(Color.parseColor("#B7B2B0"), PorterDuff.Mode.MULTIPLY);
				} else {
					mBtnDownloadTop.getBackground().clearColorFilter();
				}
				break;
				
			case MotionEvent.ACTION_UP:
				mBtnDownloadBottom.getBackground().clearColorFilter();
				mBtnDownloadTop.getBackground().clearColorFilter();
			}
			return false;
		}
    }
	
	/**
	 * Opened from the crop screen, the screen returns RESULT_OK. Otherwise it goes to the screen
	 * chosen by the session flag, clearing the activities above it, and closes itself.
	 */
	public void buttonCloseClickListener(View v) {
		if(mFromCropScreen) {
			setResult(RESULT_OK);
			finish();
		} else {
			Intent intent = new Intent();
	    	if(SessionData.getmFlagScreen().equals(Define.BACK_TO_HOME_SCREEN)) {
	    		intent.setClass(this, HomeScreenActivity.class);
	    	} else if (SessionData.getmFlagScreen().equals(Define.BACK_TO_NEW_EDIT_PHOTO)) {
	    		intent.setClass(this, NewEditPhotoActivity.class);
	    	}
	    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	startActivity(intent);
	    	overridePendingTransition(R.anim.slice_in_right, R.anim.slice_out_left);
	    	finish();
		}		
	}
	
	public void buttonFeatureClickListener(View v) {
		ALog.i("buttonFeatureClickListener", "sSourceActivity:" + sSourceActivity);
		// With no source screen set, FeaturedActivity is brought to the front and this screen
		// stays open; any set source simply closes it.
		if(sSourceActivity < 0) {
			Intent i = new Intent(this, FeaturedActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		} else {
			finish();
		}
	}
	
	@Override
	public void finish() {
		// Statics are reset before the screen finishes, so the next launch uses only the values
		// its caller sets.
		resetAllStaticValuesWhenFinish();
		super.finish();
		overridePendingTransition(R.anim.slice_in_left, R.anim.slice_out_right);
	}
}
