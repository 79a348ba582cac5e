/*
 * Shows a paged ranking list of store products, either top paid or top free, and loads the next
 * page when the user pulls at the end of the list. The paid/free choice, the displayed rows and
 * the inventory holder live in static fields that setCategoryList fills before launch and that a
 * saved bundle can restore. onCreate builds the two request URLs, then loadFirstData starts a
 * background task. Each task fetches one JSON page, parses it into row maps and asks Category to
 * query billing details for the collected SKUs. The callback then turns the rows into PaidItemInfo
 * entries for the adapter, and tapping a row hands the inventory and row index to
 * DownloadCategoryActivity.
 */
package com.obnorix.ui.buyproduct.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.util.Inventory;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obnorix.R;
import com.obnorix.buyproduct.customview.PaidItemInfo;
import com.obnorix.buyproduct.customview.PaidItemListViewAdapter;
import com.obnorix.config.Define;
import com.obnorix.custom.ALog;
import com.obnorix.http.HttpUtils;
import com.obnorix.sgtk.SGTKClient;
import com.obnorix.smps.SMPSClient;
import com.obnorix.ui.HomeScreenActivity;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.buyproduct.activities.Category.SetDataCallBack;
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

public class MoreFeatureActivity extends BaseActivity {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate and
     * onRestoreInstanceState.
     */
    private static final String FLAG_SESSION_DATA_SAVE = "SessionDataSave";
    private static final String FLAG_SMP_USER_REQUEST = "smpUserRequest";
    private static final String FLAG_SGT_USER_REQUEST = "sgtUserRequest";
    private static final String FLAG_CATEGORY_INFO_LIST = "sCategoryInfoList";
    private static final String FLAG_IS_PAID_CATEGORIES = "isPaidCategories";
    private static final String FLAG_INVENTORY_INFO = "InventoryInfo";
    private static final String FLAG_KEY_TYPE_SAVE = "type_key";
    // flag for screen
    public static final String FLAG_SCREEN = "flag_screen";
    private TextView mTvTitle;

    /**
     * Created in onCreate before the inventory fallback, because its billing helper goes into a
     * new InventoryInfo; both load tasks also use it to query prices.
     */
    public Category mCategory;
    private PaidItemListViewAdapter mAdapter;
    private PullToRefreshListView mPullRefreshListView;
    /**
     * Number of the last page requested. 0 means nothing has been requested yet, and only then do
     * the tasks show a progress dialog; the first request sends page=1.
     */
    private int mPage = 0;
    /**
     * Rows passed to the adapter; the query callback adds to this list and then calls
     * notifyDataSetChanged.
     */
    private static ArrayList<PaidItemInfo> sCategoryInfoList = new ArrayList<PaidItemInfo>();
    private static InventoryInfo sInventoryInfo;
    /**
     * Rows parsed from the most recent page only; the callback converts these, and a price failure
     * removes exactly these from mListData.
     */
    private ArrayList<HashMap<String, String>> mMoreData;
    /**
     * Parsed rows of every loaded page; each row click sets this list on the inventory before
     * opening the detail screen.
     */
    private ArrayList<HashMap<String, String>> mListData;
    /**
     * Built once in onCreate; each request appends PAGE_KEY and the page number.
     */
    private static String TOP_PAID_URL, TOP_FREE_URL, TYPE_KEY;

    /**
     * For example, TOP_FREE_URL + "&page=" + 2 requests the second page.
     */
    private static String PAGE_KEY = "&page=";
    // Because sIsPaidCategories, sCategoryInfoList and sInventoryInfo are
    // static variables, they have to be reset to their default values for the
    // next launch of MoreFeatureActivity.
    private static boolean sIsPaidCategories = true;
    /**
     * SKUs of rows whose sell_type is "sell" or "sell_forever", gathered over all pages without
     * duplicates; the whole list is sent with every inventory query.
     */
    private List<String> mSkuList;

    /**
     * Must be called before this screen is started without saved state, since onCreate reads these
     * statics; the paid flag picks the title, the URL and the task type.
     */
    public static void setCategoryList(InventoryInfo inventoryInfo, ArrayList<PaidItemInfo> categoryInfoList,
            boolean isPaidCategories) {
        MoreFeatureActivity.sInventoryInfo = inventoryInfo;
        MoreFeatureActivity.sIsPaidCategories = isPaidCategories;
        MoreFeatureActivity.sCategoryInfoList = categoryInfoList;
    }

    public static String KEY_NULL = "null";

    @Override
    protected void onDestroy() {
        // Only the inventory and the list are cleared here; the paid flag is reset in finish.
        if (MoreFeatureActivity.sInventoryInfo != null) {
            MoreFeatureActivity.sInventoryInfo = null;
        }
        if (MoreFeatureActivity.sCategoryInfoList != null) {
            MoreFeatureActivity.sCategoryInfoList = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved bundle is not passed up to the superclass; this method reads the saved values
        // itself below.
        super.onCreate(null);
        this.overridePendingTransition(R.anim.slice_in_right, R.anim.slice_out_left);
        setContentView(R.layout.more_feature);
        // Uses the SIM country when the telephony service gives a non-empty one, else the default
        // locale's country, upper-cased; for example "us" becomes "US".
        String countryCode = null;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            countryCode = tm.getSimCountryIso();
        ALog.i("country", "tm: " + countryCode + " local:" + Locale.getDefault().getCountry());
        if (countryCode == null || countryCode.equals("")) {
            countryCode = Locale.getDefault().getCountry();
        }
        countryCode = countryCode.toUpperCase();
        // On recreation the URLs are rebuilt from the saved type key and the saved user request
        // strings rather than from the clients' current values.
        if (savedInstanceState != null) {
            MoreFeatureActivity.sIsPaidCategories = savedInstanceState.getBoolean(FLAG_IS_PAID_CATEGORIES);
            MoreFeatureActivity.sCategoryInfoList = savedInstanceState.getParcelableArrayList(FLAG_CATEGORY_INFO_LIST);

            TYPE_KEY = savedInstanceState.getString(FLAG_KEY_TYPE_SAVE);

            Gson gSon = new Gson();
            // A paid list saves no inventory JSON, so getString returns null, Gson returns null,
            // and the fallback below creates a new inventory.
            MoreFeatureActivity.sInventoryInfo = gSon.fromJson(savedInstanceState.getString(FLAG_INVENTORY_INFO),
                    InventoryInfo.class);

            SessionData.PRODUCT_TYPE = savedInstanceState.getString(FLAG_SESSION_DATA_SAVE);
            // For example: "...client_type=2&type=X&limit=10&filter=top_paid&country=US" followed
            // by the two user request strings. limit=10 is why the code treats fewer than 10 items
            // as the last page.
            MoreFeatureActivity.TOP_PAID_URL = "https://stamp.sticker-store.example/store/api/get_list_product?client_type=2&"
                    + TYPE_KEY + "&limit=10&filter=top_paid&country=" + countryCode
                    + savedInstanceState.getString(FLAG_SMP_USER_REQUEST)
                    + savedInstanceState.getString(FLAG_SGT_USER_REQUEST);
            MoreFeatureActivity.TOP_FREE_URL = "https://stamp.sticker-store.example/store/api/get_list_product?client_type=2&"
                    + TYPE_KEY + "&limit=10&filter=top_free&country=" + countryCode
                    + savedInstanceState.getString(FLAG_SMP_USER_REQUEST)
                    + savedInstanceState.getString(FLAG_SGT_USER_REQUEST);
            // After recreation the shared context holder may be empty, so it is fed the
            // application context.
            if (ContextManager.getContext() == null) {
                ContextManager.feedContext(getApplicationContext());
            }
        } else {
            // A fresh launch takes the product type from the current session data.
            TYPE_KEY = "type=" + SessionData.PRODUCT_TYPE;
            mMoreData = new ArrayList<HashMap<String, String>>();
            MoreFeatureActivity.TOP_PAID_URL = "https://stamp.sticker-store.example/store/api/get_list_product?client_type=2&"
                    + TYPE_KEY + "&limit=10&filter=top_paid&country=" + countryCode + SMPSClient.getSMPSUserReq()
                    + SGTKClient.getSGTKUserReq();
            MoreFeatureActivity.TOP_FREE_URL = "https://stamp.sticker-store.example/store/api/get_list_product?client_type=2&"
                    + TYPE_KEY + "&limit=10&filter=top_free&country=" + countryCode + SMPSClient.getSMPSUserReq()
                    + SGTKClient.getSGTKUserReq();

        }
        initViews();
        ALog.d("MoreFeatureActivity", "categoryInfoList size = " + ", isPaidCategories = "
                + MoreFeatureActivity.sIsPaidCategories);
        mCategory = new Category(this);
        if (MoreFeatureActivity.sInventoryInfo != null) {
            // Reuses the category list already held by the inventory.
            mListData = (ArrayList<HashMap<String, String>>) MoreFeatureActivity.sInventoryInfo.getCategoryList();
        } else {
            // A paid list's inventory is not saved, so a recreated paid list starts a new one, with
            // this screen's billing helper, for the item clicks to fill.
            mListData = new ArrayList<HashMap<String, String>>();
            MoreFeatureActivity.sInventoryInfo = new InventoryInfo(RankingScreen.PAID_CATEGORY_INVENTORY,
                    mListData, null, mCategory.getIabHelper());
        }
        if (mSkuList == null) {
            mSkuList = new ArrayList<String>();
        }
        // The task's result arrives in onPostExecute on the main thread, which runs only after
        // onCreate returns, so the adapter created below exists by then.
        loadFirstData();
        mAdapter = new PaidItemListViewAdapter(this, MoreFeatureActivity.sCategoryInfoList);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listView1);
        mPullRefreshListView.setAdapter(mAdapter);
        // Only a pull at the bottom of the list fires a refresh, which loads the next page.
        mPullRefreshListView.setMode(Mode.PULL_FROM_END);
        mPullRefreshListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Hands the detail screen all loaded rows and the clicked index through static
                // setters before starting it; list position 1 maps to index 0.
                MoreFeatureActivity.sInventoryInfo.setCategoryList(mListData);
                DownloadCategoryActivity.setInventoryInfo(MoreFeatureActivity.sInventoryInfo);
                DownloadCategoryActivity.setCurrentCategoryIndex(pos - 1);
                DownloadCategoryActivity.setSourceActivity(DownloadCategoryActivity.MORE_FEATURE_ACTIVITY_CODE);

                Intent intent = new Intent(MoreFeatureActivity.this, DownloadCategoryActivity.class);
                startActivity(intent);
            }

        });
        mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                Mode mode = refreshView.getCurrentMode();
                switch (mode) {
                case PULL_FROM_END: {
                    // Nothing is loaded while the list is empty, and offline pulls show an error
                    // dialog instead.
                    if (MoreFeatureActivity.sCategoryInfoList == null
                            || MoreFeatureActivity.sCategoryInfoList.isEmpty())
                        break;
                    if (!HttpUtils.internetAvailable(MoreFeatureActivity.this)) {
                        DialogUtil.showDialog(MoreFeatureActivity.this, R.string.error, R.string.internet_error_message)
                                .show();
                        break;
                    }
                    if (MoreFeatureActivity.sIsPaidCategories) {
                        LoadMorePaidData async = new LoadMorePaidData();
                        // From API 11 the thread pool executor is used so this task need not wait
                        // behind other tasks on the serial default; older versions use plain
                        // execute.
                        if (Build.VERSION.SDK_INT >= 11) {
                            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            async.execute();
                        }
                    } else {
                        LoadMoreFreeData async = new LoadMoreFreeData();
                        if (Build.VERSION.SDK_INT >= 11) {
                            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            async.execute();
                        }
                    }
                    break;
                }
                default:
                    break;
                }
            }

        });
        // This checks the rows given by setCategoryList or the bundle, because the first page has
        // not arrived yet. Fewer than 10 rows means there is no further page, so pulling is turned
        // off.
        if (MoreFeatureActivity.sCategoryInfoList == null || MoreFeatureActivity.sCategoryInfoList.size() < 10)
            mPullRefreshListView.setMode(Mode.DISABLED);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(FLAG_IS_PAID_CATEGORIES, MoreFeatureActivity.sIsPaidCategories);
		outState.putParcelableArrayList(FLAG_CATEGORY_INFO_LIST, MoreFeatureActivity.sCategoryInfoList);
		outState.putString(FLAG_KEY_TYPE_SAVE, TYPE_KEY);
		outState.putString(FLAG_SCREEN, SessionData.getmFlagScreen());
		outState.putString(FLAG_SESSION_DATA_SAVE, SessionData.PRODUCT_TYPE);
		// The inventory is serialized only for a free list, so only a free list gets it back from
		// the bundle.
		if (!MoreFeatureActivity.sIsPaidCategories) {
			/**
			 * There are some variables that need to be set to null to save bundle data.
			 * 
			 * <br/> Note: must reinit them when re-use.
			 */
			Gson gSon = new Gson();
			MoreFeatureActivity.sInventoryInfo.setInventory(null);
			MoreFeatureActivity.sInventoryInfo.setIabHelper(null);
			String convertToJson = gSon.toJson(MoreFeatureActivity.sInventoryInfo);
			outState.putString(FLAG_INVENTORY_INFO, convertToJson);
		}
		// The user request strings are saved so that the rebuilt URLs match the ones used before
		// recreation.
		outState.putString(FLAG_SMP_USER_REQUEST, SMPSClient.getSMPSUserReq());
		outState.putString(FLAG_SGT_USER_REQUEST, SGTKClient.getSGTKUserReq());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		ALog.e("ListDownloadedCategoryActivity", "onRestoreInstanceState");
		// onCreate normally has set the inventory already; this reads the saved JSON only when it
		// is still null.
		if (MoreFeatureActivity.sInventoryInfo == null) {
			Gson gSon = new Gson();
			MoreFeatureActivity.sInventoryInfo = gSon.fromJson(savedInstanceState.getString(FLAG_INVENTORY_INFO),
					InventoryInfo.class);
		}
		SessionData.setmFlagScreen(savedInstanceState.getString(FLAG_SCREEN));
		// Turns pulling from the end back on, overriding a DISABLED mode set in onCreate.
		mPullRefreshListView.setMode(Mode.PULL_FROM_END);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Sets the closing animation and resets the static values before
	 * finishing.
	 */
	@Override
	public void finish() {
		this.overridePendingTransition(R.anim.slice_in_left, R.anim.slice_out_right);
		resetAllStaticValuesWhenFinish();
		ALog.d("MoreFeatureActivity.Finish", "finish");
		super.finish();
	}

	/**
	 * Converts each array element into a map of string fields. A missing key throws JSONException,
	 * which ends the loop, and the rows parsed before it are still returned.
	 */
	private ArrayList<HashMap<String, String>> parsingJSONData(JSONArray jsArr) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		try {
			for (int i = 0; i < jsArr.length(); i++) {
				JSONObject obj = jsArr.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();

				map.put("categoryId", obj.getString("categoryId"));

				map.put("product_name", obj.getString("product_name"));
				map.put("owner", obj.getString("owner"));
				// Backslashes are stripped from image URLs, so "a\/b.png" becomes "a/b.png".
				map.put("image", obj.getString("image").replace("\\", ""));
				map.put("image_hot", obj.getString("image_hot").replace("\\", ""));

				map.put("intro_imagr1_url", obj.getString("intro_imagr1_url"));
				map.put("intro_imagr2_url", obj.getString("intro_imagr2_url"));
				map.put("carousel_image_url", obj.getString("carousel_image_url"));

				map.put("description_html", obj.getString("description_html"));
				map.put("sell_type", obj.getString("sell_type"));
				map.put("sell_from", obj.getString("sell_from"));
				map.put("sell_to", obj.getString("sell_to"));
				map.put("duration", obj.getString("duration"));
				// The map stores the URL-encoded identifier ("a b" becomes "a+b"), while mSkuList
				// below gets the raw one.
				String productIdentifier = obj.getString("product_identifier");
				try {
					productIdentifier = URLEncoder.encode(productIdentifier, "utf-8");
				}
				catch (UnsupportedEncodingException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
				map.put("product_identifier", productIdentifier);
				String sellType = obj.getString("sell_type");
				if (sellType != null) {
					if (sellType.equals("sell") || sellType.equals("sell_forever")) {
						String sku = obj.getString("product_identifier");
						// Skips an SKU that is already listed, so repeated identifiers across
						// pages are queried once.
						if (!mSkuList.contains(sku))
							mSkuList.add(sku);
					}
				}
				map.put("product_type", obj.getString("product_type"));
				list.add(map);
			}
		}
		catch (JSONException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return list;
	}

    /**
     * Restores the static fields to their initial values: no lists and paid mode.
     */
    private void resetAllStaticValuesWhenFinish() {
        MoreFeatureActivity.sInventoryInfo = null;
        MoreFeatureActivity.sCategoryInfoList = null;
        MoreFeatureActivity.sIsPaidCategories = true;
    }

    private void initViews() {
        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        if (MoreFeatureActivity.sIsPaidCategories)
            mTvTitle.setText(getString(R.string.paid));
        else
            mTvTitle.setText(getString(R.string.free));
    }

    /**
     * When offline, shows a dialog and returns without starting a task or clearing mListData.
     * Otherwise the clear at the end runs before the task adds any rows, because rows are added in
     * onPostExecute on the main thread.
     */
    private void loadFirstData() {
        if (!HttpUtils.internetAvailable(this)) {
            DialogUtil.showDialog(MoreFeatureActivity.this, R.string.error, R.string.internet_error_message)
                    .show();
            return;
        }
        if (MoreFeatureActivity.sIsPaidCategories) {
            LoadMorePaidData async = new LoadMorePaidData();
            if (Build.VERSION.SDK_INT >= 11) {
                async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                async.execute();
            }
        } else {
            LoadMoreFreeData async = new LoadMoreFreeData();
            if (Build.VERSION.SDK_INT >= 11) {
                async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                async.execute();
            }
        }
        mListData.clear();
    }

    /**
     * Loads the next page of the top-free list; on a null result it shows the error dialog only
     * when the device is offline.
     */
    private class LoadMoreFreeData extends AsyncTask<Void, Void, Void> {
        private JSONArray jsArr = new JSONArray();
        public ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // Only the first load shows a blocking progress dialog; later loads rely on the pull
            // indicator.
            if (MoreFeatureActivity.this.mPage == 0) {
                dialog = new ProgressDialog(MoreFeatureActivity.this);
                dialog.setMessage(getResources().getString(R.string.loading));
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // mPage is incremented on the background thread before the URL is built, so the first
            // run requests page 1.
            mPage++;
            String url = TOP_FREE_URL + PAGE_KEY + mPage;
            ALog.i("LOAD MORE FREE DATA", url);
            // A null result is treated as a failed request in onPostExecute.
            jsArr = HttpUtils.getJSONArrayFromUrl(url);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mPullRefreshListView.onRefreshComplete();
            if (dialog != null)
                dialog.dismiss();
            if (jsArr != null) {
                ALog.i("Get More Free Ranking", jsArr.toString());
                // Rows are appended to mListData right away but reach the visible list only in the
                // query callback, once prices are known.
                mMoreData = parsingJSONData(jsArr);
                mListData.addAll(mMoreData);
                mCategory.queryInventory(mSkuList, mSetDataCallBack, null);
                ALog.i("Load free Size", "" + jsArr.length());
                // A short page, for example 7 items against a limit of 10, is taken as the last
                // one and pulling is turned off.
                if (jsArr.length() < 10) {
                    mPullRefreshListView.setMode(Mode.DISABLED);
                }
            } else {
                if (!HttpUtils.internetAvailable(MoreFeatureActivity.this)) {
                    DialogUtil.showDialog(MoreFeatureActivity.this, R.string.error, R.string.internet_error_message)
                            .show();
                }
            }
        }

    }

    /**
     * Loads the next page of the top-paid list; unlike the free task, it shows the error dialog on
     * any null result.
     */
    private class LoadMorePaidData extends AsyncTask<Void, Void, Void> {
        private JSONArray jsArr = new JSONArray();
        public ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            if (MoreFeatureActivity.this.mPage == 0) {
                dialog = new ProgressDialog(MoreFeatureActivity.this);
                dialog.setMessage(getResources().getString(R.string.loading));
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            mPage++;
            String url = TOP_PAID_URL + PAGE_KEY + mPage;
            ALog.i("LOAD MORE PAID DATA", url);
            jsArr = HttpUtils.getJSONArrayFromUrl(url);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mPullRefreshListView.onRefreshComplete();
            if (dialog != null)
                dialog.dismiss();
            if (jsArr != null) {

                ALog.i("Get More Paid Ranking", jsArr.toString());
                mMoreData = parsingJSONData(jsArr);
                mListData.addAll(mMoreData);
                mCategory.queryInventory(mSkuList, mSetDataCallBack, null);
                ALog.i("Load paid Size", "" + jsArr.length());
                if (jsArr.length() < 10)
                    mPullRefreshListView.setMode(Mode.DISABLED);
            } else {
                DialogUtil.showDialog(MoreFeatureActivity.this, R.string.error, R.string.internet_error_message)
                        .show();
            }
        }

    }

    /**
     * Returns to the home screen or to the photo editor, chosen by the session's screen flag.
     * SINGLE_TOP with CLEAR_TOP reuses that activity and closes the activities above it.
     */
    public void buttonCloseClickListener(View v) {
        Intent intent = new Intent();
        if (SessionData.getmFlagScreen().equals(Define.BACK_TO_HOME_SCREEN)) {
            intent.setClass(this, HomeScreenActivity.class);
        } else if (SessionData.getmFlagScreen().equals(Define.BACK_TO_NEW_EDIT_PHOTO)) {
            intent.setClass(this, NewEditPhotoActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * finish also resets the static fields.
     */
    public void buttonFeatureClickListener(View v) {
        this.finish();
    }

    /**
     * Runs after an inventory query. It stores the inventory, replaces the list on page 1, and
     * converts the latest page's rows into PaidItemInfo entries, taking prices from the SKU
     * details.
     */
    private SetDataCallBack mSetDataCallBack = new SetDataCallBack() {

        @Override
        public void setDataToList(Inventory inv, Dialog dialog) {
            if (inv != null) {
                if (MoreFeatureActivity.sInventoryInfo != null)
                    MoreFeatureActivity.sInventoryInfo.setInventory(inv);
            }
            // On page 1 the first loaded page replaces the rows that were passed in through
            // setCategoryList.
            if (mPage == 1) {
                if (MoreFeatureActivity.sCategoryInfoList != null)
                    MoreFeatureActivity.sCategoryInfoList.clear();
            }
            for (HashMap<String, String> map : mMoreData) {
                PaidItemInfo paidItemInfo = new PaidItemInfo();
                paidItemInfo.setImageUrl(map.get("image"));
                paidItemInfo.setProductName(map.get("product_name"));
                String sellType = map.get("sell_type");
                if (sellType != null) {
                    if (sellType.equals("sell") || sellType.equals("sell_forever")) {
                        String sku = map.get("product_identifier");
                        // The SKU looked up here is the map's URL-encoded identifier.
                        if (inv != null && inv.getSkuDetails(sku) != null) {
                            String price = inv.getSkuDetails(sku).getPrice();
                            paidItemInfo.setPrice(price);
                        } else {
                            /**
                             * No price for this item: show a toast, roll back
                             * the page just loaded and allow loading it again.
                             */
                            Toast.makeText(MoreFeatureActivity.this, "Get price error", Toast.LENGTH_SHORT).show();
                            mPage--;
                            mListData.removeAll(mMoreData);
                            mPullRefreshListView.setMode(Mode.PULL_FROM_END);
                            return;
                        }

                    }
                }
                paidItemInfo.setOwner(map.get("owner"));
                paidItemInfo.setExprirationDate(map.get("duration"));
                paidItemInfo.setSellType(sellType);
                // Skips an entry that the list's contains check already finds.
                if (sCategoryInfoList != null && !sCategoryInfoList.contains(paidItemInfo)) {
                    sCategoryInfoList.add(paidItemInfo);
                }
            }
            // Called once after all rows of the page have been added.
            mAdapter.notifyDataSetChanged();
        }

    };

}
