/*
 * Shows a shop screen with an auto-sliding carousel of featured products above a list of hot and
 * recommended products, loaded from one JSON request. onCreate either reuses cached lists or
 * starts GetFeatureData, which builds a country-specific URL, parses three arrays into lists of
 * string maps and collects paid identifiers into mSkuList. The Category inventory query then calls
 * mSetFeatureDataCallBack, which fills the rows and sets up the ViewPager. Static fields carry the
 * inventory, lists, image loader and options to the static SlidePageFragment and stay set until
 * onDestroy clears them. A tapped item is passed to DownloadCategoryActivity through its static
 * setters before that activity starts.
 */
package com.obnorix.ui.buyproduct.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Inventory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnorix.R;
import com.obnorix.config.Define;
import com.obnorix.custom.ALog;
import com.obnorix.http.HttpUtils;
import com.obnorix.sgtk.SGTKClient;
import com.obnorix.smps.SMPSClient;
import com.obnorix.ui.HomeScreenActivity;
import com.obnorix.ui.newphotos.NewEditPhotoActivity;
import com.obnorix.utils.ContextManager;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.SessionData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedActivity extends FragmentActivity {
	/**
	 * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null before the
	 * first create and after cleanup.
	 */
	private static FeaturedActivity instance;

	public static FeaturedActivity getInstance() {
		return instance;
	}

	/**
	 * Creates the loader on first use, because onDestroy sets sImageLoader to null.
	 */
	public static ImageLoader getImageLoader() {
		if (sImageLoader == null) {
			sImageLoader = ImageLoader.getInstance();
		}
		return sImageLoader;
	}

	/**
	 * Built at the end of onCreate and read by displayCategories and SlidePageFragment for every
	 * image they show.
	 */
	public static DisplayImageOptions sOptions;
	private ViewPager mPager;
	private ScreenSlidePagerAdapter mPagerAdapter;
	private static ImageLoader sImageLoader;
	/**
	 * Static so that SlidePageFragment, a static nested class, can reach the billing helper and
	 * inventory when an image is tapped.
	 */
	static Category sCategory;
	static Inventory sInventory;

	private Handler handler;
	private Runnable runnable;

	/**
	 * Static because SlidePageFragment's click handler reads it directly. onCreate replaces it
	 * with a new empty list and onDestroy sets it to null.
	 */
	static ArrayList<HashMap<String, String>> sFeaturedCategoryList = new ArrayList<HashMap<String, String>>();
	/**
	 * Raw, unencoded product identifiers of the paid items in all three arrays, with no
	 * duplicates. This is the SKU list passed to queryInventory.
	 */
	private List<String> mSkuList = new ArrayList<String>();
	private ArrayList<HashMap<String, String>> mHotCategoryList = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> mRecommendedCategoryList = new ArrayList<HashMap<String, String>>();

	/**
	 * Last adapter position chosen in the carousel. -1 means no page has been selected yet, so
	 * initHorizontalFeature starts in the middle of the range.
	 */
	private int mPositionSave = -1;
	/**
	 * Number of real featured items. The adapter multiplies it to get its virtual page count.
	 */
	public int mNumPages;
	/**
	 * Cleared in onPause and set in onResume. It gates the auto-slide timer and the cleanup in
	 * onDestroy.
	 */
	private boolean mIsActive = true;
	/**
	 * Set by parsingFeatureJSON on a JSONException and read in onPostExecute to show the error
	 * dialog.
	 */
	private boolean mParseFailed = false;

	public final static int HOME_ACTIVITY_CODE = 0;
	public final static int NEW_EDIT_PHOTO_ACTIVITY_CODE = 1;
	/**
	 * Taken from the FROM_CROP_KEY extra. When true, closing returns RESULT_OK, and recommended
	 * items are opened for a result so the crop flow can be finished.
	 */
	private boolean mFromCropScreen = false;
	public final static String FROM_CROP_KEY = "from_crop_screen";
	public final static int FROM_CROP_SCREEN_REQUEST_CODE = 123;
	public final static String FEATURED_INVENTORY_NAME = "featured_inventory__name";
	public final static String RECOMMENDED_INVENTORY_NAME = "recommended_inventory_name";
	public final static String HOT_INVENTORY_NAME = "hot_inventory_name";
	public final static String ARG_PAGE_NUM = "page_num";
	public final static String ARG_ORIGINAL_TOTAL_PAGE_NUM = "original_total_page_num";
	public final static String PRODUCT_TYPE = "product_type";
	public final static String SOURCE_SCREEN = "source_screen";
	
	/**
	 * Holds either mRecommendLayout or the ranking content. recommendButtonClick swaps the content
	 * back.
	 */
	private FrameLayout mContainerLayout;
	private View mRecommendLayout;
	private Button mRecommenedButton, mRankingButton;
	
	private RankingScreen mRankingScreen;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.featured_category);
		// The inflate gets no parent, so the recommend layout is only shown once it is added to
		// mContainerLayout below. recommendButtonClick can re-add the same view later.
		mRecommendLayout = LayoutInflater.from(this).inflate(R.layout.recommend_feature, null);
		// A null application context means session state was lost, for example after a process
		// restart, so it is rebuilt from this activity.
		if (SessionData.getApplicationContext() == null) {
			SessionData.clearAllSessionData();
			SessionData.initAllSessionData(this);
		}
		if (ContextManager.getContext() == null) {
			ContextManager.feedContext(getApplicationContext());
		}

		// A new Category is made on each create; it owns the billing helper that later activities
		// get through getIabHelper.
		sCategory = new Category(this);
		sImageLoader = ImageLoader.getInstance();
		sFeaturedCategoryList = new ArrayList<HashMap<String, String>>();

		mContainerLayout = (FrameLayout) findViewById(R.id.flContainer);
		mPager = (ViewPager) mRecommendLayout.findViewById(R.id.pager);
		mRecommendedCategoryLayout = (LinearLayout) mRecommendLayout.findViewById(R.id.llRecommendedCategory);
		
		mContainerLayout.addView(mRecommendLayout);
		mRecommenedButton = (Button) findViewById(R.id.btnRecommend);
		mRankingButton = (Button) findViewById(R.id.btnRanking);
		mRecommenedButton.setTextColor(Color.WHITE);
		mRankingButton.setTextColor(Color.GRAY);
		
		// Cached data is reused only if all three lists are non-empty and an inventory exists.
		// Otherwise the data is fetched again, or an error dialog is shown when offline.
		if (!sFeaturedCategoryList.isEmpty() && !mHotCategoryList.isEmpty()
				&& !mRecommendedCategoryList.isEmpty() && sInventory != null) {
			try {
				mSetFeatureDataCallBack.setDataToList(sInventory, null);
				initHorizontalFeature();
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		} else {
			if(HttpUtils.internetAvailable(this)){
				GetFeatureData async = new GetFeatureData();
				// From API 11 on, execute() runs tasks one at a time on a shared serial executor.
				// The thread pool executor lets this fetch run next to other AsyncTasks.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else{
					async.execute();
				}
			}
			else{
				DialogUtil.showDialog(this, R.string.error, R.string.internet_error_message).show();
			}			
		}

		Intent intent = getIntent();
		mFromCropScreen = intent.getBooleanExtra(FROM_CROP_KEY, false);

		instance = this;

		// Uses the same placeholder drawable while loading, for an empty URI and on failure.
		// Images are cached on disk only, and RGB_565 uses two bytes per pixel instead of four.
		sOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.sns_null)
				.showImageForEmptyUri(R.drawable.sns_null)
				.showImageOnFail(R.drawable.sns_null).cacheInMemory(false)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public FrameLayout getContainerLayout() {
		return mContainerLayout;
	}

	private void resetAllStaticValuesWhenFinish() {
	}

	/**
	 * Builds the looping carousel. The adapter exposes mNumPages * PAGE_NUM_MUL_PARAM * 2 virtual
	 * pages, and each fragment maps its position back to a real item with a modulo.
	 */
	private void initHorizontalFeature() {
		ALog.e("initHorizontalFeature",
				"initHorizontalFeature mPager mPositionSave: " + mPositionSave);
		mNumPages = sFeaturedCategoryList.size();
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

		// Each page selection cancels the pending timer and posts a new one that calls startSlide
		// after 2000 ms. The carousel then advances every two seconds, and a manual swipe restarts
		// the wait. No timer is posted while the activity is inactive, so sliding stops after the
		// one already pending.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (mIsActive) {
					mPositionSave = position;
					if (handler != null) {
						handler.removeCallbacks(runnable);
					} else {
						handler = new Handler();
					}
					runnable = new Runnable() {
						public void run() {
							startSlide();
						}
					};
					handler.postDelayed(runnable, 2000);
					mPager.invalidate();
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

		});

		mPager.setAdapter(mPagerAdapter);
		// A saved position is applied 100 ms later, after the adapter has been set. For example,
		// with 5 pages and a saved position of 3, item 8 is selected.
		if (mPositionSave >= 0) {
			ALog.e("SetCurrentPage: ", "SAVE: " + mPositionSave);
			Handler invalidateHandler = new Handler();
			invalidateHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mPager.setCurrentItem(mPositionSave + mNumPages, false);
				}
			}, 100);
		} else {
			// For example, with 5 featured items the adapter has 1,000,000 pages and starts at
			// 500,000. Since 500,000 % 5 = 0, the first featured item is shown.
			ALog.e("SetCurrentPage: ", "INIT: " + mNumPages);
			// start in the middle of the virtual page range so the carousel can loop both ways
			mPager.setCurrentItem(mNumPages * PAGE_NUM_MUL_PARAM);
		}
	}

	/**
	 * Moves one page forward with animation. On the last virtual page, n * 200,000 - 1, it jumps
	 * back to the middle page n * 100,000. With 0 items the bound is -1, so it sets item 0. Any
	 * exception is logged and ignored.
	 */
	public void startSlide() {
		if (mPager != null)
			try {
				if (mPager.getCurrentItem() >= mNumPages
						* PAGE_NUM_MUL_PARAM * 2 - 1)
					mPager.setCurrentItem(mNumPages * PAGE_NUM_MUL_PARAM);
				else {
					mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
				}
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
	}

	/**
	 * Creates a fragment per virtual position from the shared featured list. Returning
	 * POSITION_NONE makes every page be rebuilt whenever the adapter reports a data change.
	 */
	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return create(position, mNumPages, sFeaturedCategoryList);
		}

		@Override
		public int getCount() {
			return mNumPages * PAGE_NUM_MUL_PARAM * 2;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	public Category getCategory() {
		return sCategory;
	}

	/**
	 * onPreExecute shows a non-cancelable progress dialog. doInBackground downloads and parses on
	 * a worker thread. onPostExecute either shows the error or starts the inventory query, which
	 * takes over the open dialog.
	 */
	private class GetFeatureData extends AsyncTask<Void, Void, Void> {
		public ProgressDialog	dialog;
		private JSONObject	jsObj	= new JSONObject();

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(FeaturedActivity.this);
			dialog.setMessage(FeaturedActivity.this.getResources().getString(
					R.string.loading));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Uses the SIM country when the telephony service gives a non-empty value, and
			// otherwise the default locale's country. The result is upper-cased before it goes
			// into the query string.
			String country = null;
			TelephonyManager tm = (TelephonyManager) FeaturedActivity.this
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				country = tm.getSimCountryIso();
			}
			ALog.i("country", "tm: " + country + " local:" + Locale.getDefault().getCountry());
			if (country == null || country.equals("")) {
				country = Locale.getDefault().getCountry();
			}
			country = country.toUpperCase();
			// The query sends the client type, SessionData.PRODUCT_TYPE and the country. The
			// strings returned by SMPSClient.getSMPSUserReq and SGTKClient.getSGTKUserReq are
			// appended as they are.
			final String url = "https://stamp.vendor.example/shop/api/get_recommended_list?client_type=2&type="
					+ SessionData.PRODUCT_TYPE
					+ "&country=" + country + SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
			ALog.e("NEW FRAGMENT", url);
			jsObj = HttpUtils.getJSONFromUrl(url);

			// Parsing stays on the worker thread. The lists it fills are read on the main thread
			// only after onPostExecute runs.
			if (jsObj != null) {
				ALog.e("GetFeatureData", jsObj.toString());
				parsingFeatureJSON(jsObj);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog stays open during the inventory query. Back closes it and ends the
			// activity with RESULT_CANCELED, so the user can leave while billing loads.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean eventConsumed = false;
					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK: {
							onDismiss();
							finish();
							setResult(RESULT_CANCELED);
							eventConsumed = true;
							break;
						}
					}
					return eventConsumed;
				}
			});
			// A null response means the request failed, and a parse failure means the response was
			// incomplete; the progress dialog is closed before the error is shown.
			if (jsObj == null || mParseFailed) {
				onDismiss();
				DialogUtil.showDialog(FeaturedActivity.this, R.string.error,
						R.string.internet_error_message).show();
			} else {
				try {
					// Blocks the main thread for 500 ms before starting the query.
					Thread.sleep(500);
					// The dialog is passed to the query so that setDataToList can dismiss it once
					// the inventory arrives.
					sCategory.queryInventory(mSkuList, mSetFeatureDataCallBack, dialog);
				} catch (InterruptedException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
		}
		private void onDismiss() {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		}
	}

	/**
	 * Stores the inventory first, because displayCategories reads sInventory to show prices, and
	 * then builds the carousel. If any step throws, the error is logged and the dialog is not
	 * dismissed. onCreate calls this with a null dialog when it reuses cached data.
	 */
	private Category.SetDataCallBack	mSetFeatureDataCallBack	= new Category.SetDataCallBack() {
														@Override
														public void setDataToList(Inventory inv,
																Dialog dialog) {
															try {
																sInventory = inv;
																displayCategories();
																initHorizontalFeature();
																if (dialog != null) {
																	dialog.dismiss();
																}
															} catch (Exception e) {
																ALog.e("TAG",
																		"ERROR = " + e.getMessage());
															}
														}
													};

	/**
	 * Only the featured list is cleared. The hot list, recommended list and mSkuList keep earlier
	 * entries and are appended to. A missing key anywhere throws JSONException, which sets
	 * mParseFailed and leaves the lists partly filled.
	 */
	private void parsingFeatureJSON(JSONObject jsObj) {
		mParseFailed = false;
		if (sFeaturedCategoryList != null) {
			sFeaturedCategoryList.clear();
		}
		try {
			// All three arrays are looked up before any row is added, so a missing array fails
			// with no rows added.
			JSONArray jsFeatureArray = jsObj.getJSONArray("featured");
			JSONArray jsRecommendedArray = jsObj.getJSONArray("recommended");
			JSONArray jsHotArray = jsObj.getJSONArray("hot");

			for (int i = 0; i < jsFeatureArray.length(); i++) {
				JSONObject obj = jsFeatureArray.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("categoryId", obj.getString("categoryId"));
				map.put("product_name", obj.getString("product_name"));
				map.put("owner", obj.getString("owner"));
				// Removes every backslash from the image URLs before they are stored.
				map.put("image", obj.getString("image").replace("\\", ""));
				map.put("image_hot",
						obj.getString("image_hot").replace("\\", ""));
				map.put("intro_imagr1_url", obj.getString("intro_imagr1_url"));
				map.put("intro_imagr2_url", obj.getString("intro_imagr2_url"));
				map.put("carousel_image_url",
						obj.getString("carousel_image_url"));
				map.put("description_html", obj.getString("description_html"));
				map.put("sell_type", obj.getString("sell_type"));
				map.put("sell_from", obj.getString("sell_from"));
				map.put("sell_to", obj.getString("sell_to"));
				map.put("duration", obj.getString("duration"));
				// The map stores the URL-encoded identifier, while mSkuList gets the raw value.
				// The two are equal only when encoding changes nothing, for example for letters,
				// digits, '.' and '_'. displayCategories looks up prices with the map value.
				String identifier = obj.getString("product_identifier");
				try {
					identifier = URLEncoder.encode(identifier, "utf-8");
				} catch (UnsupportedEncodingException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
				map.put("product_identifier", identifier);
				// Only "sell" and "sell_forever" items count as paid. Their identifiers are added
				// once, even when the same product appears in several arrays.
				String sellType = obj.getString("sell_type");
				if (sellType != null
						&& (sellType.equals("sell") || sellType
								.equals("sell_forever"))) {
					String productIdentifier = obj
							.getString("product_identifier");
					if (!mSkuList.contains(productIdentifier))
						mSkuList.add(productIdentifier);
				}
				map.put("product_type", obj.getString("product_type"));
				// onDestroy can set the static list to null, so it is recreated here before
				// adding.
				if (sFeaturedCategoryList == null) {
					sFeaturedCategoryList = new ArrayList<HashMap<String, String>>();
				}
				sFeaturedCategoryList.add(map);
			}

			// Same fields and SKU handling as the featured loop, but the rows go into the hot
			// list.
			for (int i = 0; i < jsHotArray.length(); i++) {
				JSONObject obj = jsHotArray.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("categoryId", obj.getString("categoryId"));
				map.put("product_name", obj.getString("product_name"));
				map.put("owner", obj.getString("owner"));
				map.put("image", obj.getString("image").replace("\\", ""));
				map.put("image_hot",
						obj.getString("image_hot").replace("\\", ""));
				map.put("intro_imagr1_url", obj.getString("intro_imagr1_url"));
				map.put("intro_imagr2_url", obj.getString("intro_imagr2_url"));
				map.put("carousel_image_url",
						obj.getString("carousel_image_url"));
				map.put("description_html", obj.getString("description_html"));
				map.put("sell_type", obj.getString("sell_type"));
				map.put("sell_from", obj.getString("sell_from"));
				map.put("sell_to", obj.getString("sell_to"));
				map.put("duration", obj.getString("duration"));
				String identifier = obj.getString("product_identifier");
				try {
					identifier = URLEncoder.encode(identifier, "utf-8");
				} catch (UnsupportedEncodingException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
				map.put("product_identifier", identifier);
				String sellType = obj.getString("sell_type");
				if (sellType != null
						&& (sellType.equals("sell") || sellType
								.equals("sell_forever"))) {
					String productIdentifier = obj
							.getString("product_identifier");
					if (!mSkuList.contains(productIdentifier)) {
						mSkuList.add(productIdentifier);
					}
				}
				map.put("product_type", obj.getString("product_type"));
				mHotCategoryList.add(map);
			}

			// Same fields and SKU handling again, with the rows added to the recommended list.
			for (int i = 0; i < jsRecommendedArray.length(); i++) {
				JSONObject obj = jsRecommendedArray.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("categoryId", obj.getString("categoryId"));
				map.put("product_name", obj.getString("product_name"));
				map.put("owner", obj.getString("owner"));
				map.put("image", obj.getString("image").replace("\\", ""));
				map.put("image_hot",
						obj.getString("image_hot").replace("\\", ""));
				map.put("intro_imagr1_url", obj.getString("intro_imagr1_url"));
				map.put("intro_imagr2_url", obj.getString("intro_imagr2_url"));
				map.put("carousel_image_url",
						obj.getString("carousel_image_url"));
				map.put("description_html", obj.getString("description_html"));
				map.put("sell_type", obj.getString("sell_type"));
				map.put("sell_from", obj.getString("sell_from"));
				map.put("sell_to", obj.getString("sell_to"));
				map.put("duration", obj.getString("duration"));
				String identifier = obj.getString("product_identifier");
				try {
					identifier = URLEncoder.encode(identifier, "utf-8");
				} catch (UnsupportedEncodingException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
				map.put("product_identifier", identifier);
				String sellType = obj.getString("sell_type");
				if (sellType != null
						&& (sellType.equals("sell") || sellType
								.equals("sell_forever"))) {
					String productIdentifier = obj
							.getString("product_identifier");
					if (!mSkuList.contains(productIdentifier))
						mSkuList.add(productIdentifier);
				}
				map.put("product_type", obj.getString("product_type"));
				mRecommendedCategoryList.add(map);
			}

			ALog.d("GetFeaturedData", "featuredList size = "
					+ sFeaturedCategoryList.size() + ", hotList size = "
					+ mHotCategoryList.size() + ", recommendedList size = "
					+ mRecommendedCategoryList.size() + ", skuList size = "
					+ mSkuList.size());
		} catch (JSONException e) {
			mParseFailed = true;
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
	}

	/**
	 * When opened from the crop screen, this only returns RESULT_OK. Otherwise it brings back the
	 * screen named by the session flag. CLEAR_TOP with SINGLE_TOP reuses an existing instance of
	 * that screen and closes the ones above it.
	 */
	public void buttonCloseClickListener(View v) {
		if (mFromCropScreen) {
			setResult(RESULT_OK);
			finish();
		} else {
			Intent intent = new Intent();
			if (SessionData.getmFlagScreen().equals(
					Define.BACK_TO_HOME_SCREEN)) {
				intent.setClass(this, HomeScreenActivity.class);
			} else if (SessionData.getmFlagScreen().equals(
					Define.BACK_TO_NEW_EDIT_PHOTO)) {
				intent.setClass(this, NewEditPhotoActivity.class);
			}

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slice_in_right,
					R.anim.slice_out_left);
			finish();
		}
	}

	public void buttonDownloadedClickListener(View v) {
		Intent intent = new Intent(this, ListDownloadedCategoryActivity.class);
		startActivity(intent);
	}

	/**
	 * Created fresh for every recommended row and never reused. It only groups the three views
	 * while the row is filled in.
	 */
	private class ViewHolder {
		TextView	productNameText;
		TextView	priceText;
		ImageView	imageView;
	}

	private LinearLayout							mRecommendedCategoryLayout;
	/**
	 * Reads the tapped index from the view tag set in displayCategories and passes the hot list,
	 * the inventory and the billing helper through DownloadCategoryActivity's static setters. All
	 * setters run before the activity starts.
	 */
	private View.OnClickListener	mHotCategoryClickListener	= new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																InventoryInfo inventoryInfo = new InventoryInfo(
																		FEATURED_INVENTORY_NAME,
																		mHotCategoryList,
																		sInventory,
																		sCategory.getIabHelper());
																DownloadCategoryActivity
																		.setInventoryInfo(inventoryInfo);
																Integer index = (Integer) v.getTag();
																DownloadCategoryActivity
																		.setCurrentCategoryIndex(index);
																DownloadCategoryActivity
																		.setSourceActivity(DownloadCategoryActivity.FEATURED_ACTIVITY_CODE);
																Intent i = new Intent(
																		FeaturedActivity.this,
																		DownloadCategoryActivity.class);

																startActivity(i);
															}
														};

	/**
	 * Rebuilds the list area from scratch each time it is called. Hot items come first, two per
	 * row, then a divider if there are any, then one row per recommended item, each followed by a
	 * divider.
	 */
	private void displayCategories() {
		mRecommendedCategoryLayout.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// hot categories are shown two per row
		for (int i = 0; i < mHotCategoryList.size(); i += 2) {

			// For example, 5 hot items give rows at i = 0, 2 and 4. The last row fills only
			// image1, and image2 stays empty with no tag or listener, so it cannot be clicked.
			View convertView = inflater.inflate(R.layout.hot_category_row,
					null);
			ImageView image1 = (ImageView) convertView
					.findViewById(R.id.imageView1);
			ImageView image2 = (ImageView) convertView
					.findViewById(R.id.imageView2);

			image1.setImageBitmap(null);
			image1.setTag(Integer.valueOf(i));
			image1.setOnClickListener(mHotCategoryClickListener);
			image2.setImageBitmap(null);

			HashMap<String, String> cate1 = (HashMap<String, String>) mHotCategoryList
					.get(i);
			// Prefers the hot-specific image and falls back to the general image when that value
			// is null or empty.
			if (cate1.get("image_hot") != null
					&& !cate1.get("image_hot").equals("")) {
				sImageLoader.displayImage(cate1.get("image_hot"), image1,
						sOptions);
			} else {
				sImageLoader.displayImage(cate1.get("image"), image1, sOptions);
			}

			if (i + 1 < mHotCategoryList.size()) {
				HashMap<String, String> cate2 = (HashMap<String, String>) mHotCategoryList
						.get(i + 1);

				image2.setTag(Integer.valueOf(i + 1));
				image2.setOnClickListener(mHotCategoryClickListener);

				if (cate2.get("image_hot") != null
						&& !cate2.get("image_hot").equals("")) {
					sImageLoader.displayImage(cate2.get("image_hot"), image2,
							sOptions);
				} else {
					sImageLoader
							.displayImage(cate2.get("image"), image2, sOptions);
				}
			}
			mRecommendedCategoryLayout.addView(convertView);
		}

		if (mHotCategoryList.size() > 0) {
			View convertView = inflater.inflate(R.layout.item_divider, null);
			mRecommendedCategoryLayout.addView(convertView);
		}
		for (int i = 0; i < mRecommendedCategoryList.size(); i++) {
			HashMap<String, String> map = mRecommendedCategoryList.get(i);

			View convertView;
			// Font products use their own row layout; all other product types share
			// paid_item_info.
			if ("font".equals(SessionData.PRODUCT_TYPE)) {
				convertView = inflater.inflate(R.layout.paid_item_info_font,
						null);
			} else {
				convertView = inflater.inflate(R.layout.paid_item_info, null);
			}
			ViewHolder viewHolder = new ViewHolder();

			viewHolder.productNameText = (TextView) convertView
					.findViewById(R.id.productNameText);
			viewHolder.priceText = (TextView) convertView
					.findViewById(R.id.priceTextView);
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.icon);
			String sellType = map.get("sell_type");
			ALog.e("Adapter", sellType);

			viewHolder.productNameText.setText(map.get("product_name"));

			// A paid item shows its store price when the inventory has details for the stored
			// identifier. Otherwise it shows the generic paid label, and non-paid items show the
			// free label.
			if (sellType != null
					&& (sellType.equals("sell") || sellType
							.equals("sell_forever"))) {
				String sku = map.get("product_identifier");

				if (sInventory != null
						&& sInventory.getSkuDetails(sku) != null) {
					viewHolder.priceText.setText(sInventory.getSkuDetails(sku)
							.getPrice());
				} else {
					viewHolder.priceText.setText(getResources().getString(
							R.string.paid));
				}
			} else {
				viewHolder.priceText.setText(getResources().getString(
						R.string.free));
			}

			sImageLoader.displayImage(map.get("image"), viewHolder.imageView,
					sOptions);

			// Copied into a final local so the click listener keeps this row's position.
			final Integer index = i;

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					InventoryInfo inventoryInfo = new InventoryInfo(
							RECOMMENDED_INVENTORY_NAME,
							mRecommendedCategoryList, sInventory,
							sCategory.getIabHelper());
					DownloadCategoryActivity.setInventoryInfo(inventoryInfo);
					DownloadCategoryActivity.setCurrentCategoryIndex(index);
					DownloadCategoryActivity
							.setSourceActivity(DownloadCategoryActivity.FEATURED_ACTIVITY_CODE);
					Intent i = new Intent(FeaturedActivity.this,
							DownloadCategoryActivity.class);

					// In the crop flow the child is started for a result, so onActivityResult can
					// close this screen with RESULT_OK.
					if (mFromCropScreen) {
						i.putExtra(FROM_CROP_KEY, mFromCropScreen);
						startActivityForResult(i, FROM_CROP_SCREEN_REQUEST_CODE);
					} else {
						startActivity(i);
					}
				}
			});
			mRecommendedCategoryLayout.addView(convertView);
			View convertView1 = inflater.inflate(R.layout.item_divider, null);
			mRecommendedCategoryLayout.addView(convertView1);
		}
	}

	public Inventory getInventory() {
		return sInventory;
	}

	public IabHelper getIabHelper() {
		return sCategory.getIabHelper();
	}

	/**
	 * After the base finish, the exit animation slides in from the left and out to the right, the
	 * reverse of the close-to-home transition.
	 */
	@Override
	public void finish() {
		resetAllStaticValuesWhenFinish();
		super.finish();
		overridePendingTransition(R.anim.slice_in_left,
				R.anim.slice_out_right);
	}

	/**
	 * Marks the screen active and advances one page right away. The resulting onPageSelected posts
	 * the next timer, which restarts the two-second cycle.
	 */
	@Override
	protected void onResume() {
		ALog.i("CONTINUE :", "CONTINUOUS ");
		mIsActive = true;
		startSlide();
		super.onResume();

	}

	@Override
	protected void onPause() {
		// onPageSelected stops posting timers after this. A timer already pending still fires
		// startSlide once.
		mIsActive = false;
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * The list is handed over through the constructor, while the page number and real item count
	 * go into the arguments bundle.
	 */
	private SlidePageFragment create(int i, int size,
			List<HashMap<String, String>> featureData) {
		SlidePageFragment fragment = new SlidePageFragment(featureData);
		Bundle args = new Bundle();
		args.putInt(SlidePageFragment.ARG_PAGE_NUM, i);
		args.putInt(SlidePageFragment.ARG_ORIGINAL_TOTAL_PAGE_NUM, size);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Cleanup and the base call only happen when onPause has cleared mIsActive. The billing helper
	 * is disposed and every static field is set to null, so getImageLoader and parsingFeatureJSON
	 * must recreate what they use.
	 */
	@Override
	public void onDestroy() {
		if (!mIsActive){
			Log.e("FeaturedActivity", "FeaturedActivity onDestroy onDestroy");
			if (sCategory != null) {
				sCategory.disposeIabHelper();
			}
			if (sFeaturedCategoryList != null) {
				sFeaturedCategoryList = null;
			}
			if (sCategory != null)
				sCategory = null;
			if (instance != null)
				instance = null;
			if (sInventory != null) {
				sInventory = null;
			}
			if (sOptions != null) {
				sOptions = null;
			}
			if (sImageLoader != null) {
				sImageLoader = null;
			}
			
			
			if (mRankingScreen != null) {
				mRankingScreen.Destroy();
			}
			
			
			// Only asks the VM for a collection; the VM may ignore the request.
			System.gc();
			super.onDestroy();
		}
	}

	/**
	 * Static so the framework can recreate it without an outer instance. It reaches the shared
	 * data through the outer class's static fields.
	 */
	static public class SlidePageFragment extends Fragment {
		public static final String	ARG_PAGE_NUM					= "page_num";
		public static final String	ARG_ORIGINAL_TOTAL_PAGE_NUM		= "original_total_page_num";

		private int					mPageNumber;
		private int					mOriginalTotalPageNum;

		private List<HashMap<String, String>>	mFeatureData	= new ArrayList<HashMap<String, String>>();

		public SlidePageFragment(List<HashMap<String, String>> featureData) {
			this.mFeatureData = featureData;
		}

		/**
		 * A fragment recreated through this constructor keeps an empty mFeatureData, so its index
		 * check fails and it shows no image.
		 */
		public SlidePageFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle args = getArguments();
			mPageNumber = args.getInt(ARG_PAGE_NUM);
			mOriginalTotalPageNum = args
					.getInt(ARG_ORIGINAL_TOTAL_PAGE_NUM);

			// Prevents a division by zero in the modulo in onCreateView when the featured list is
			// empty.
			if (mOriginalTotalPageNum <= 0)
				mOriginalTotalPageNum = 1;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);

			// Maps the virtual page to a real item. For example, page 500,003 with 5 items gives
			// index 3.
			final int index = mPageNumber % mOriginalTotalPageNum;
			ALog.d("SlidePageFragment.onCreateView", "index=" + index);
			
			
			ViewGroup rootView = (ViewGroup) inflater.inflate(
					R.layout.fragment_screen_slide_page, container, false);
			ProgressBar progress = (ProgressBar) rootView
					.findViewById(R.id.progressBar1);
			
            ImageView imv = (ImageView)rootView.findViewById(R.id.imv);
            imv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the static featured list rather than mFeatureData, so the click stays
					// valid even if this fragment was given an empty list.
					InventoryInfo inventoryInfo = new InventoryInfo(
							FEATURED_INVENTORY_NAME, sFeaturedCategoryList,
							sInventory, sCategory.getIabHelper());
					DownloadCategoryActivity.setInventoryInfo(inventoryInfo);
					DownloadCategoryActivity.setCurrentCategoryIndex(index);
					DownloadCategoryActivity
							.setSourceActivity(DownloadCategoryActivity.FEATURED_ACTIVITY_CODE);
					Intent i = new Intent(getActivity(),
							DownloadCategoryActivity.class);
					getActivity().startActivity(i);
				}
			});
            try{          	
           	// Checks the index against this fragment's own list. The progress bar is hidden only
           	// once an image request has started.
           	if(index < mFeatureData.size()){
           		String imgUrl = mFeatureData.get(index).get("carousel_image_url");
           		// Prefers the carousel image and falls back to the general image when the carousel
           		// URL is null or empty.
           		if(imgUrl == null || imgUrl.equals(""))
           			imgUrl = (String)mFeatureData.get(index).get("image");
           		sImageLoader.displayImage(imgUrl, imv, sOptions);
           		progress.setVisibility(View.GONE);
           	}
            }
            catch (Exception ex) {
			   ex.printStackTrace();
		   }
			return rootView;
		}
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Static session values are lost when the process is killed, so the product type and
    	// return screen are saved here and put back in onRestoreInstanceState.
    	outState.putString(PRODUCT_TYPE, SessionData.PRODUCT_TYPE);
    	outState.putString(SOURCE_SCREEN, SessionData.getmFlagScreen());
    	// call superclass to save any view hierarchy
    	super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
       SessionData.PRODUCT_TYPE = savedInstanceState.getString(PRODUCT_TYPE);
       SessionData.setmFlagScreen(savedInstanceState.getString(SOURCE_SCREEN));
       // call superclass to restore the view hierarchy
       super.onRestoreInstanceState(savedInstanceState);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child opened in the crop flow that returns RESULT_OK is passed up, and this screen
		// closes as well.
		if(requestCode == FROM_CROP_SCREEN_REQUEST_CODE){
			if(resultCode == RESULT_OK){
				setResult(resultCode);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Creates the ranking screen once and keeps it, then swaps the button styles and calls attach
	 * on it.
	 */
	public void rankingButtonClick(View view){
		if(mRankingScreen == null){
			mRankingScreen = new RankingScreen();
		}
		mRecommenedButton.setBackgroundResource(R.drawable.recommend_gray_button);
		mRankingButton.setBackgroundResource(R.drawable.ranking_blue_button);
		mRecommenedButton.setTextColor(Color.GRAY);
		mRankingButton.setTextColor(Color.WHITE);		
		mRankingScreen.attach();
	}
	
	/**
	 * Puts the same recommend view back into the container, so the carousel and list keep their
	 * state.
	 */
	public void recommendButtonClick(View view){
		mRecommenedButton.setBackgroundResource(R.drawable.recommend_blue_button);
		mRankingButton.setBackgroundResource(R.drawable.ranking_grey_button);
		mRecommenedButton.setTextColor(Color.WHITE);
		mRankingButton.setTextColor(Color.GRAY);		
		mContainerLayout.removeAllViews();
		mContainerLayout.addView(mRecommendLayout);
	}

	/**
	 * Multiplier for the virtual carousel. The adapter counts n * 2 * 100,000 pages and starts at
	 * n * 100,000, so looping in either direction rarely reaches an end.
	 */
	public static final int	PAGE_NUM_MUL_PARAM	= 100000;
}
