/*
 * Shows two ranking lists, top paid and top free products. The constructor builds two list URLs
 * and fetches the first page of each in background tasks. Each JSON array is parsed and added to a
 * list of string maps, and the billing inventory is queried for the collected SKUs. A callback
 * then redraws a LinearLayout with up to five rows and a final more row. Tapping a row or the more
 * row passes the data, inventory and billing helper to another activity through its static
 * setters, then starts it.
 */
package com.obnorix.ui.buyproduct.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.util.Inventory;
import com.obnorix.R;
import com.obnorix.buyproduct.customview.PaidItemInfo;
import com.obnorix.custom.ALog;
import com.obnorix.http.HttpUtils;
import com.obnorix.sgtk.SGTKClient;
import com.obnorix.smps.SMPSClient;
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

class RankingScreen {

	/**
	 * Labels stored in the InventoryInfo handed to the next activity, one per ranking list.
	 */
	public static final String PAID_CATEGORY_INVENTORY = "paid_category_inventory";
	public static final String FREE_CATEGORY_INVENTORY = "free_category_inventory";

	/**
	 * Caps the rows drawn per list and is also the page-fullness threshold: a fetch returning at
	 * least this many items advances the page counter.
	 */
	private static final int MAX_SHOWN_CATEGORY = 5;

	/**
	 * Rebuilt from mPaidData or mFreeData on every inventory callback, in the same order, so a
	 * row's categoryIndex points at the same item in both.
	 */
	private final ArrayList<PaidItemInfo> mPaidList = new ArrayList<>();
	private final ArrayList<PaidItemInfo> mFreeList = new ArrayList<>();
	/**
	 * Set true in onPreExecute and back to false only when a fetch returns a non-null array; a
	 * failed fetch leaves the flag true.
	 */
	private boolean mIsPaidLoading;
	private boolean mIsFreeLoading;
	/**
	 * True when the last page held at least MAX_SHOWN_CATEGORY items.
	 */
	private boolean mIsPaidDataExist;
	private boolean mIsFreeDataExist;
	/**
	 * Next page to request, starting at 1; it advances after a full page and resets to 1 after a
	 * short one.
	 */
	private int mPaidPage = 1;
	private int mFreePage = 1;

	/**
	 * Runs after the inventory query for the paid list. It rebuilds mPaidList from every
	 * accumulated entry in mPaidData, not only the newest page, and redraws the container from
	 * scratch.
	 */
	private final Category.SetDataCallBack mSetPaidDataCallBack = new Category.SetDataCallBack() {

		@Override
		public void setDataToList(Inventory inv, Dialog dialog) {

			mPaidInventory = inv;
			mPaidList.clear();

			for (HashMap<String, String> entry : mPaidData) {
				PaidItemInfo paidItemInfo = new PaidItemInfo();
				paidItemInfo.setImageUrl(entry.get("image"));
				paidItemInfo.setProductName(entry.get("product_name"));
				String sellType = entry.get("sell_type");
				// Only sell and sell_forever entries look up a price; if the inventory is null or
				// lacks the SKU the price stays unset and getView shows the generic paid text.
				if (sellType != null && (sellType.equals("sell") || sellType.equals("sell_forever"))) {
					String sku = entry.get("product_identifier");
					if (inv != null && inv.getSkuDetails(sku) != null) {
						paidItemInfo.setPrice(inv.getSkuDetails(sku).getPrice());
					}
				}
				paidItemInfo.setOwner(entry.get("owner"));
				paidItemInfo.setExprirationDate(entry.get("duration"));
				paidItemInfo.setSellType(sellType);

				mPaidList.add(paidItemInfo);
			}

			LayoutInflater inflater = LayoutInflater.from(mFeaturedActivity);
			mLlPaidCategory.removeAllViews();
			// Example: 8 entries draw 5 rows, each followed by a divider, then the more row,
			// giving 11 children; 3 entries give 3 rows, 3 dividers and the more row.
			int size = Math.min(mPaidList.size(), MAX_SHOWN_CATEGORY);

			for (int idx = 0; idx < size; idx++) {
				PaidItemInfo rowItem = mPaidList.get(idx);
				View view = getView(rowItem);

				CategoryInfo info = new CategoryInfo();
				info.categoryIndex = idx;
				info.isPaidCategory = true;

				view.setTag(info);
				view.setOnClickListener(mItemCategoryClickListener);
				mLlPaidCategory.addView(view);

				View dividerView = inflater.inflate(R.layout.item_divider,
						null);
				mLlPaidCategory.addView(dividerView);

			}
			View moreItem = inflater.inflate(R.layout.more_row_item, null);
			moreItem.setOnClickListener(mMoreItemViewClickListener);
			// A Boolean tag tells mMoreItemViewClickListener which list this more row opens.
			moreItem.setTag(true);
			mLlPaidCategory.addView(moreItem);
			// GetPaidData passes its progress dialog through queryInventory so it closes only once
			// rows are drawn; other callers pass null. Any exception from dismissing is only
			// logged.
			if (dialog != null) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
		}
	};

	/**
	 * Same as the paid callback but for the free list, tagging rows as free and its more row with
	 * false; it has no dialog to dismiss.
	 */
	private final Category.SetDataCallBack mSetFreeDataCallBack = new Category.SetDataCallBack() {

		@Override
		public void setDataToList(Inventory inv, Dialog dialog) {

			mFreeInventory = inv;
			mFreeList.clear();

			for (HashMap<String, String> entry : mFreeData) {
				PaidItemInfo paidItemInfo = new PaidItemInfo();
				paidItemInfo.setImageUrl(entry.get("image"));
				paidItemInfo.setProductName(entry.get("product_name"));
				String sellType = entry.get("sell_type");
				if (sellType != null && (sellType.equals("sell") || sellType.equals("sell_forever"))) {
					String sku = entry.get("product_identifier");
					if (inv != null && inv.getSkuDetails(sku) != null) {
						paidItemInfo.setPrice(inv.getSkuDetails(sku).getPrice());
					}
				}
				paidItemInfo.setOwner(entry.get("owner"));
				paidItemInfo.setExprirationDate(entry.get("duration"));
				paidItemInfo.setSellType(sellType);

				mFreeList.add(paidItemInfo);
			}

			LayoutInflater inflater = LayoutInflater.from(mFeaturedActivity);
			mLlFreeCategory.removeAllViews();
			int size = Math.min(mFreeList.size(), MAX_SHOWN_CATEGORY);

			for (int idx = 0; idx < size; idx++) {
				PaidItemInfo rowItem = mFreeList.get(idx);
				View view = getView(rowItem);

				CategoryInfo info = new CategoryInfo();
				info.isPaidCategory = false;
				info.categoryIndex = idx;

				view.setTag(info);
				view.setOnClickListener(mItemCategoryClickListener);
				mLlFreeCategory.addView(view);

				View dividerView = inflater.inflate(R.layout.item_divider,
						null);
				mLlFreeCategory.addView(dividerView);

			}
			View moreItem = inflater.inflate(R.layout.more_row_item, null);
			moreItem.setOnClickListener(mMoreItemViewClickListener);
			moreItem.setTag(false);
			mLlFreeCategory.addView(moreItem);

		}
	};

	private final View.OnClickListener mMoreItemViewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			InventoryInfo inventoryInfo;
			// Unboxes the true or false tag set on the more row by the list callbacks.
			Boolean isPaidCategory = (Boolean) (v.getTag());
			if (isPaidCategory) {
				inventoryInfo = new InventoryInfo(PAID_CATEGORY_INVENTORY,
						mPaidData, mPaidInventory, mCategory.getIabHelper());
				ALog.d("RankingScreen.MoreItemViewClick", "mPaidData size = "
						+ mPaidData.size());
				// The list goes through a static setter before startActivity, so it is in place
				// before MoreFeatureActivity starts.
				MoreFeatureActivity.setCategoryList(inventoryInfo, mPaidList, true);

			} else {
				inventoryInfo = new InventoryInfo(FREE_CATEGORY_INVENTORY,
						mFreeData, mFreeInventory, mCategory.getIabHelper());
				ALog.d("RankingScreen.MoreItemViewClick", "mFreeData size = "
						+ mFreeData.size());
				MoreFeatureActivity.setCategoryList(inventoryInfo, mFreeList, false);
			}

			Intent intent = new Intent(mFeaturedActivity,
					MoreFeatureActivity.class);
			mFeaturedActivity.startActivity(intent);

		}
	};

	private final View.OnClickListener mItemCategoryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The CategoryInfo set when the row was built; its flag picks which data set and
			// inventory go along.
			CategoryInfo categoryInfo = (CategoryInfo) (v.getTag());
			if (categoryInfo.isPaidCategory) {
				InventoryInfo inventoryInfo = new InventoryInfo(PAID_CATEGORY_INVENTORY,
						mPaidData, mPaidInventory, mCategory.getIabHelper());
				DownloadCategoryActivity.setInventoryInfo(inventoryInfo);
			} else {
				InventoryInfo inventoryInfo = new InventoryInfo(FREE_CATEGORY_INVENTORY,
						mFreeData, mFreeInventory, mCategory.getIabHelper());
				DownloadCategoryActivity.setInventoryInfo(inventoryInfo);
			}

			// Static state is set before the intent is sent; the index picks the tapped product
			// within the passed data.
			DownloadCategoryActivity
					.setCurrentCategoryIndex(categoryInfo.categoryIndex);
			DownloadCategoryActivity
					.setSourceActivity(DownloadCategoryActivity.FEATURED_ACTIVITY_CODE);

			Intent intent = new Intent(mFeaturedActivity,
					DownloadCategoryActivity.class);
			mFeaturedActivity.startActivity(intent);

		}
	};

	/**
	 * Tag on each product row, telling the click listener which list and position it came from.
	 */
	private class CategoryInfo {

		boolean isPaidCategory = true;
		int categoryIndex = 0;
	}

	/**
	 * Field initializers run in declaration order, so the activity instance is fetched before the
	 * root view and containers are inflated from it; the listeners above use these fields only
	 * when invoked.
	 */
	private final FeaturedActivity mFeaturedActivity = FeaturedActivity.getInstance();
	private final View mRootView = LayoutInflater
			.from(mFeaturedActivity).inflate(R.layout.ranking_category, null);
	private final LinearLayout mLlPaidCategory = (LinearLayout) mRootView
			.findViewById(R.id.llPaidCategory);
	private final LinearLayout mLlFreeCategory = (LinearLayout) mRootView
			.findViewById(R.id.llFreeCategory);
	private TextView mTvPaidBar = (TextView)mRootView.findViewById(R.id.tv_paid_bar);

	public Category mCategory = new Category(mFeaturedActivity);
	/**
	 * SKUs of sold products gathered by parsingJSONData across both lists and every page, without
	 * duplicates; the whole list goes to each inventory query.
	 */
	private List<String> mSkuList;
	/**
	 * Accumulated entries for each ranking; parsingJSONData appends each new page, and the
	 * matching Inventory is stored by the callbacks.
	 */
	private ArrayList<HashMap<String, String>> mPaidData;
	private Inventory mPaidInventory;
	private ArrayList<HashMap<String, String>> mFreeData;
	private Inventory mFreeInventory;

	public RankingScreen() {
		// The field has no initializer, so this always creates the list.
		if (mSkuList == null) {
			mSkuList = new ArrayList<String>();
		}
		// TYPE_KEY and both URLs are static, so each new RankingScreen overwrites them for every
		// instance.
		TYPE_KEY = "type=" + SessionData.PRODUCT_TYPE;

		String country = null;
		TelephonyManager tm = (TelephonyManager) mFeaturedActivity.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			// This may be empty without a SIM, which the fallback below handles.
			country = tm.getSimCountryIso();
		}

		ALog.i("country", "tm: " + country + " local:" + Locale.getDefault().getCountry());

		// Fall back to the device locale when the SIM has no country
		if (country == null || country.equals("")) {
			country = Locale.getDefault().getCountry();
		}

		// Uppercased so a lowercase SIM code and an uppercase locale code give the same query
		// value.
		country = country.toUpperCase();

		// No page parameter here; each task appends PAGE_KEY and its current page number when
		// fetching.
		TOP_PAID_URL = "https://stamp.vendor.example/shop/api/get_list_product?client_type=2&" + TYPE_KEY
				+ "&limit=10&filter=top_paid&country=" + country
				+ SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
		TOP_FREE_URL = "https://stamp.vendor.example/shop/api/get_list_product?client_type=2&" + TYPE_KEY
				+ "&limit=10&filter=top_free&country=" + country
				+ SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();

		// Without a connection only the error dialog shows and nothing is fetched.
		if (!HttpUtils.internetAvailable(mFeaturedActivity)) {
			DialogUtil.showDialog(mFeaturedActivity,
					R.string.error, R.string.internet_error_message).show();
		} else {
			mTvPaidBar.setVisibility(View.VISIBLE);

			GetPaidData task1 = new GetPaidData();

			// From API 11 plain execute() runs tasks one at a time, so the thread pool lets the
			// paid and free fetches run in parallel.
			if (Build.VERSION.SDK_INT >= 11) {

				task1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			} else {

				task1.execute();
			}

			GetFreeData task2 = new GetFreeData();

			if (Build.VERSION.SDK_INT >= 11) {

				task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			} else {

				task2.execute();
			}

		}

	}

	/**
	 * Row view references; getView fills one per row and stores it as the row tag.
	 */
	private class ViewHolder {

		TextView ownerText;
		TextView productNameText;
		TextView expirationDateText;
		TextView priceText;
		ImageView imageView;
	}

	private static String TOP_PAID_URL;
	private static String TOP_FREE_URL;
	/**
	 * Joined with a page number to either base URL; for example page 2 adds the suffix &page=2.
	 */
	private static String PAGE_KEY = "&page=";
	private static String TYPE_KEY;
	public static String KEY_NULL = "null";

	/**
	 * First-page fetch for the paid list, with a non-cancelable progress dialog that the inventory
	 * callback or a failure branch dismisses.
	 */
	private class GetPaidData extends AsyncTask<Void, Void, Void> {

		private JSONArray jsArr;
		private ProgressDialog dialog;

		public GetPaidData() {
			// Replaced by the HTTP result in doInBackground; onPostExecute treats a null result as
			// failure.
			jsArr = new JSONArray();
		}

		@Override
		protected void onPreExecute() {

			mIsPaidLoading = true;

			dialog = new ProgressDialog(mFeaturedActivity);
			dialog.setMessage(mFeaturedActivity
					.getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Reads the page counter on the worker thread; it changes only in onPostExecute, after
			// this returns.
			String urlString = TOP_PAID_URL + PAGE_KEY + mPaidPage;
			ALog.i("NEW FRAGMENT", urlString);
			jsArr = HttpUtils.getJSONArrayFromUrl(urlString);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (jsArr != null) {
				mIsPaidLoading = false;
				ALog.i("GetRanking", jsArr.toString());
				// Appends rather than replaces, so repeated fetches grow mPaidData; parsing also
				// adds SKUs to mSkuList before the inventory query reads it.
				mPaidData = parsingJSONData(jsArr, mPaidData);
				mCategory.queryInventory(mSkuList, mSetPaidDataCallBack, dialog);
				ALog.i("Paid Size", "" + jsArr.length());
				// Example: 10 items make the next request page 2; 3 items mark the end and set the
				// page back to 1.
				if (jsArr.length() >= MAX_SHOWN_CATEGORY) {
					mIsPaidDataExist = true;
					mPaidPage += 1;
				} else {
					mIsPaidDataExist = false;
					mPaidPage = 1;
				}
			} else {
				mTvPaidBar.setVisibility(View.INVISIBLE);
				try {
					dialog.dismiss();
				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}

		}
	}

	/**
	 * First-page fetch for the free list; unlike GetPaidData it closes its dialog as soon as the
	 * network call returns, and a failure shows the connection error dialog.
	 */
	private class GetFreeData extends AsyncTask<Void, Void, Void> {

		private JSONArray jsArr;
		private ProgressDialog dialog;

		public GetFreeData() {
			jsArr = new JSONArray();
		}

		@Override
		protected void onPreExecute() {

			mIsFreeLoading = true;

			dialog = new ProgressDialog(mFeaturedActivity);
			dialog.setMessage(mFeaturedActivity
					.getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String urlString = TOP_FREE_URL + PAGE_KEY + mFreePage;
			ALog.i("NEW FRAGMENT", urlString);
			jsArr = HttpUtils.getJSONArrayFromUrl(urlString);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			if (jsArr != null) {
				mIsFreeLoading = false;
				ALog.i("GetRanking", jsArr.toString());
				mFreeData = parsingJSONData(jsArr, mFreeData);
				mCategory.queryInventory(mSkuList, mSetFreeDataCallBack, null);
				ALog.i("Free Size", "" + jsArr.length());
				if (jsArr.length() >= MAX_SHOWN_CATEGORY) {
					mIsFreeDataExist = true;
					mFreePage += 1;
				} else {
					mIsFreeDataExist = false;
					mFreePage = 1;
				}
			} else {
				DialogUtil.showDialog(mFeaturedActivity,
						R.string.error, R.string.internet_error_message).show();
			}

		}
	}

	/**
	 * Fetches the paid page held in mPaidPage, showing a toast instead of a dialog; the callback
	 * then redraws from the whole accumulated list.
	 */
	private class LoadMorePaidData extends AsyncTask<Void, Void, Void> {

		private JSONArray jsArr;

		public LoadMorePaidData() {
			jsArr = new JSONArray();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mIsPaidLoading = true;
			Toast.makeText(mFeaturedActivity,
					mFeaturedActivity.getString(R.string.loading), Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String urlString = TOP_PAID_URL + PAGE_KEY + mPaidPage;
			ALog.i("LOAD MORE PAID DATA", urlString);
			jsArr = HttpUtils.getJSONArrayFromUrl(urlString);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (jsArr != null) {
				mIsPaidLoading = false;
				ALog.i("Get More Paid Ranking", jsArr.toString());
				mPaidData = parsingJSONData(jsArr, mPaidData);
				mCategory.queryInventory(mSkuList, mSetPaidDataCallBack, null);
				ALog.i("Load paid Size", "" + jsArr.length());
				if (jsArr.length() >= MAX_SHOWN_CATEGORY) {
					mIsPaidDataExist = true;
					mPaidPage += 1;
				} else {
					mIsPaidDataExist = false;
					mPaidPage = 1;
				}
			} else {
				DialogUtil.showDialog(mFeaturedActivity,
						R.string.error, R.string.internet_error_message).show();
			}
		}

	}

	/**
	 * Free-list counterpart of LoadMorePaidData, with the same paging and redraw rules.
	 */
	private class LoadMoreFreeData extends AsyncTask<Void, Void, Void> {

		private JSONArray jsArr;

		public LoadMoreFreeData() {
			jsArr = new JSONArray();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mIsFreeLoading = true;
			Toast.makeText(mFeaturedActivity,
					mFeaturedActivity.getString(R.string.loading), Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String urlString = TOP_FREE_URL + PAGE_KEY + mFreePage;
			ALog.i("LOAD MORE FREE DATA", urlString);
			jsArr = HttpUtils.getJSONArrayFromUrl(urlString);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (jsArr != null) {
				mIsFreeLoading = false;
				ALog.i("Get More Paid Ranking", jsArr.toString());
				mFreeData = parsingJSONData(jsArr, mFreeData);
				mCategory.queryInventory(mSkuList, mSetFreeDataCallBack, null);
				ALog.i("Load free Size", "" + jsArr.length());
				if (jsArr.length() >= MAX_SHOWN_CATEGORY) {
					mIsFreeDataExist = true;
					mFreePage += 1;
				} else {
					mIsFreeDataExist = false;
					mFreePage = 1;
				}
			} else {
				DialogUtil.showDialog(mFeaturedActivity,
						R.string.error, R.string.internet_error_message).show();
			}
		}

	}

	/**
	 * Adds the root view only when it has no parent, clearing the container first so only this
	 * screen shows; a second call does nothing.
	 */
	public void attach() {
		if (mRootView.getParent() == null) {
			mFeaturedActivity.getContainerLayout().removeAllViews();
			mFeaturedActivity.getContainerLayout().addView(mRootView);
		}
	}

	/**
	 * Removes only this root view, leaving other children of the container in place.
	 */
	public void detach() {
		mFeaturedActivity.getContainerLayout().removeView(mRootView);
	}

	/**
	 * Turns each JSON object into a map of string fields and appends it to data, creating the list
	 * when null. A missing key throws JSONException, which stops the loop; entries added before it
	 * are kept and returned.
	 */
	private ArrayList<HashMap<String, String>> parsingJSONData(JSONArray jsArr, ArrayList<HashMap<String, String>> data) {
		if (data == null) {
			data = new ArrayList<HashMap<String,String>>();
		}
		try {
			for (int i = 0; i < jsArr.length(); i++) {
				JSONObject obj = jsArr.getJSONObject(i);

				HashMap<String, String> entry = new HashMap<String, String>();

				entry.put("categoryId", obj.getString("categoryId"));
				entry.put("product_name", obj.getString("product_name"));
				entry.put("owner", obj.getString("owner"));
				String urlString = obj.getString("image");
				// Removes every backslash, so an escaped path like a\/b becomes a/b.
				urlString = urlString.replace("\\", "");
				entry.put("image", urlString);			
			    urlString = obj.getString("image_hot");
			    urlString = urlString.replace("\\", "");
				entry.put("image_hot", urlString);
				entry.put("intro_imagr1_url", obj.getString("intro_imagr1_url"));
				entry.put("intro_imagr2_url", obj.getString("intro_imagr2_url"));
				entry.put("carousel_image_url", obj.getString("carousel_image_url"));
				
				entry.put("description_html", obj.getString("description_html"));

				entry.put("sell_type", obj.getString("sell_type"));
				entry.put("sell_from", obj.getString("sell_from"));
				entry.put("sell_to", obj.getString("sell_to"));
				entry.put("duration", obj.getString("duration"));
				// The map holds the URL-encoded identifier, while mSkuList below gets the raw
				// value read again from the JSON.
				String productID = obj.getString("product_identifier");
				try {
					// UTF-8 is a required charset in Java, so the catch only logs; were it
					// reached, the raw identifier would be kept.
					productID = URLEncoder.encode(productID, "utf-8");
				} catch (UnsupportedEncodingException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
				entry.put("product_identifier", productID);
				String sellType = obj.getString("sell_type");
				if (sellType != null
						&& (sellType.equals("sell") || sellType
						.equals("sell_forever"))) {
					String sku = obj.getString("product_identifier");
					// Keeps each SKU once even when it shows up in both lists or on several pages.
					if (!mSkuList.contains(sku)) {
						mSkuList.add(sku);
					}
				}
				entry.put("product_type", obj.getString("product_type"));

				data.add(entry);
			}
		} catch (JSONException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return data;
	}

	/**
	 * Builds one new row per call, using the font layout when the product type is font, and fills
	 * owner, name, expiration, price and image.
	 */
	private View getView(PaidItemInfo rowItem) {
		View convertView = null;

		LayoutInflater mInflater = LayoutInflater
				.from(mFeaturedActivity);

		if ("font".equals(SessionData.PRODUCT_TYPE)) {
			convertView = mInflater.inflate(R.layout.paid_item_info_font, null);
		} else {
			convertView = mInflater.inflate(R.layout.paid_item_info, null);
		}

		ViewHolder holder = new ViewHolder();
		holder.ownerText = (TextView) convertView.findViewById(R.id.ownerText);
		holder.productNameText = (TextView) convertView
				.findViewById(R.id.productNameText);
		holder.expirationDateText = (TextView) convertView
				.findViewById(R.id.expirationDateText);
		holder.priceText = (TextView) convertView
				.findViewById(R.id.priceTextView);
		holder.imageView = (ImageView) convertView.findViewById(R.id.icon);

		convertView.setTag(holder);

		String sellType = rowItem.getSellType();

		ALog.i("Adapter", sellType);

		holder.ownerText.setText(rowItem.getOwner());
		holder.productNameText.setText(rowItem.getProductName());

		String expirationDate = mFeaturedActivity.getResources()
				.getString(R.string.expiration_date);
		String forever = mFeaturedActivity.getResources().getString(
				R.string.forever);
		String days = mFeaturedActivity.getResources().getString(
				R.string.days);

		// free and sell show the label, a space, the duration, then the days text with no space
		// before it; the forever types show the label, a space and the forever text; any other
		// type keeps the layout's text.
		if (sellType.equals("free") || sellType.equals("sell")) {
			holder.expirationDateText
					.setText(expirationDate + " "
							+ rowItem.getExprirationDate() + days);
		} else if (sellType.equals("free_forever")
				|| sellType.equals("sell_forever")) {
			holder.expirationDateText
					.setText(expirationDate + " " + forever);
		}

		// Sold items show the store price when the inventory gave one, else the generic paid text;
		// every other type shows the free text.
		if (sellType != null
				&& (sellType.equals("sell") || sellType.equals("sell_forever"))) {
			if (rowItem.getPrice() != null) {
				holder.priceText.setText(rowItem.getPrice());
			} else {
				holder.priceText.setText(mFeaturedActivity.getResources()
						.getString(R.string.paid));
			}
		} else {
			holder.priceText.setText(mFeaturedActivity.getResources()
					.getString(R.string.free));
		}

		// Image loading goes to the activity's shared loader and display options.
		FeaturedActivity.getImageLoader().displayImage(
				rowItem.getImageUrl(), holder.imageView, FeaturedActivity.sOptions);

		return convertView;
	}

	/**
	 * Disposes the billing helper held by mCategory, which the click listeners otherwise pass on
	 * to the next activities.
	 */
	public void Destroy() {
		if (mCategory != null) {
			mCategory.disposeIabHelper();
		}

	}

}
