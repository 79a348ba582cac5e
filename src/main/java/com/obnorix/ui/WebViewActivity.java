package com.obnorix.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.android.vending.billing.util.Inventory;
import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.http.HttpUtils;
import com.obnorix.sgtk.SGTKClient;
import com.obnorix.smps.SMPSClient;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.buyproduct.activities.Category;
import com.obnorix.ui.buyproduct.activities.DownloadCategoryActivity;
import com.obnorix.ui.buyproduct.activities.FeaturedActivity;
import com.obnorix.ui.buyproduct.activities.InventoryInfo;
import com.obnorix.ui.buyproduct.web.WebStoreActivity;
import com.obnorix.utils.ContextManager;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.SessionData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

// WebView for advertisement pages; store links are routed to the product screens
public class WebViewActivity extends BaseActivity {

	public static final String WEBVIEW_INVENTORY_NAME = "webview_inventory";

	public static class WebViewExtraKey{
		public static final String URL = "url";
		/**
		 * Matched with indexOf in onCreate and with startsWith for clicked links, so the query
		 * must begin with product_id for a match.
		 */
		public static final String KEY_ANSWER = "obnorix://?product_id";
		/**
		 * Read with getQueryParameter in onCreate, but searched as plain text in clicked link
		 * URLs.
		 */
		public static final String KEY_PRODUCTID = "product_id";

	}

	private Context mContext;
	/**
	 * Set only by shouldOverrideUrlLoading from substrings of the clicked link ("background", then
	 * "font", else "stamp"). It stays null on the onCreate paths and is copied to
	 * SessionData.PRODUCT_TYPE.
	 */
	private String mAdvProductType;
	/**
	 * Index into mUrlStack of the page being shown. It is 0 both for the first entry and when the
	 * stack is empty.
	 */
	private int mCurrIndex;
	/**
	 * Browser-style history: entries after mCurrIndex are forward pages, and entries before it are
	 * back pages.
	 */
	private ArrayList<String> mUrlStack = new ArrayList<String>();
	/**
	 * Created in GetCategoryTask.onPreExecute and dismissed in onPostExecute and onStop.
	 */
	private ProgressDialog mProgressDialog;

	private Category mCategoryAdv;
	private Inventory mInventoryAdv;
	private HashMap<String, String> mCategoryMapAdv = new HashMap<String, String>();
	private WebView mWvContent;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		mContext = this;

		String url = null;
		String productId;

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		if(bundle != null)
		{
			if((url = bundle.getString(WebViewExtraKey.URL)) != null)
			{
				ALog.e("WebViewExtraKey", "url: " + url);
				// indexOf lets the marker appear anywhere in the extra, not only at its start.
				if(url.indexOf(WebViewExtraKey.KEY_ANSWER) != -1){
					ContextManager.feedContext(getApplicationContext());
					Uri uri = Uri.parse(url);
					productId = uri.getQueryParameter(WebViewExtraKey.KEY_PRODUCTID);
					// Replaces the start URL with the product detail API address, which becomes
					// the first history entry below.
					url = "http://stamp.example/app/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier=" + productId;
					try {
						// getQueryParameter returns a decoded value, so it is encoded again before
						// being sent to the store or the API.
						toWebStoreOrGetCategoryTask(URLEncoder.encode(productId, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
			else
			{
				// Extras exist but carry no url, so it falls back to the intent's data URI.
				Uri uri;
				if((uri = intent.getData()) != null)
				{
					ALog.e("WebViewActivity", "data: " + uri);
					// Only the obnorix scheme is handled here; any other URI leaves url null.
					if(uri.getScheme().equals("obnorix"))
					{
						ContextManager.feedContext(getApplicationContext());
						productId = uri.getQueryParameter(WebViewExtraKey.KEY_PRODUCTID);
						url = "http://stamp.example/app/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier=" + productId;
						try {
							toWebStoreOrGetCategoryTask(URLEncoder.encode(productId, "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
			ALog.e("WebViewExtraKey", "url 2: " + url);
			// Pushes the start URL as entry 0; it is null when neither the extra nor an obnorix
			// URI supplied one.
			mUrlStack.add(url);
			mCurrIndex = 0;
		}
		else
		{
			// With no extras, an entry is pushed only for an obnorix URI, so the stack can stay
			// empty; the isEmpty check further down covers this.
			Uri uri = intent.getData();
			if(uri != null)
			{
				ALog.e("WebViewActivity", "data: " + uri);
				if(uri.getScheme().equals("obnorix"))
				{
					ContextManager.feedContext(getApplicationContext());
					productId = uri.getQueryParameter(WebViewExtraKey.KEY_PRODUCTID);
					url = "http://stamp.example/app/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier="
							+ productId;
					mUrlStack.add(url);
					mCurrIndex = 0;
					try {
						toWebStoreOrGetCategoryTask(URLEncoder.encode(productId, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// enable hardware acceleration for this window
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		mWvContent = (WebView)findViewById(R.id.wvContent);
		final ImageButton ibtnReload = (ImageButton)findViewById(R.id.btnReload);
		final ProgressBar pgbProgressBar = (ProgressBar)findViewById(R.id.pgbProgressBar);
		// Progress bar is shown while a page loads, and the reload button returns once loading
		// finishes or fails.
		mWvContent.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				ibtnReload.setVisibility(View.INVISIBLE);
				pgbProgressBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				ibtnReload.setVisibility(View.VISIBLE);
				pgbProgressBar.setVisibility(View.INVISIBLE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				ibtnReload.setVisibility(View.VISIBLE);
				pgbProgressBar.setVisibility(View.INVISIBLE);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String pUrl) {
				ALog.e("ADV URL in Webview", pUrl);
				if(pUrl != null && pUrl.startsWith("obnorix://?o=store"))
				{
					if(pUrl.contains("background")){
						mAdvProductType = "background";
					}else if(pUrl.contains("font")){
						mAdvProductType = "font";
					}else{
						mAdvProductType = "stamp";
					}
					if(pUrl.contains("product_identifier="))
					{
						String productId = pUrl.substring(pUrl.indexOf("product_identifier=") + "product_identifier=".length()); 
						try {
							productId = URLEncoder.encode(productId, "utf-8");
							ALog.e("ADV product id", productId);
							toWebStoreOrGetCategoryTask(productId);
						} catch (UnsupportedEncodingException e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
					else{
						// Store links without an identifier open the store's top page.
						goToTopStore();
					}
				}
				else
				{
					ALog.e("WebViewExtraKey", "url 3: " + pUrl);
					if(pUrl != null && pUrl.startsWith(WebViewExtraKey.KEY_ANSWER)){
						if(pUrl.contains("background")){
							mAdvProductType = "background";
						}else if(pUrl.contains("font")){
							mAdvProductType = "font";
						}else{
							mAdvProductType = "stamp";
						}
						if(pUrl.contains(WebViewExtraKey.KEY_PRODUCTID))
						{
							// Cutting right after "product_id" leaves "=abc", so the next step
							// strips the separator.
							String productId = pUrl.substring(pUrl.indexOf(WebViewExtraKey.KEY_PRODUCTID) + WebViewExtraKey.KEY_PRODUCTID.length()); 
							// drop the '=' separating the key from its value
							if(productId.startsWith("=")){
								productId = productId.substring(1);
							}
							try {
								productId = URLEncoder.encode(productId, "utf-8");
								ALog.e("ADV product id", productId);
								toWebStoreOrGetCategoryTask(productId);
							} catch (UnsupportedEncodingException e) {
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
						}
						else{
							goToTopStore();
						}
					}
					// if has target=_browser in link -> open external browser
					else if (pUrl.contains("target=_browser")) {
						// The cleaned URL is opened by another app and is not added to mUrlStack.
						String urlOutBrowser = getUrlWithOutBrowserParam(pUrl);
						mContext.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(urlOutBrowser)));
					} 
					else
					{
						// Every other link loads inside this view through the history stack.
						goToUrl(pUrl);
					}
				}
				// Returning true stops the WebView from loading the URL itself, so every
				// navigation goes through the branches above.
				return true;
			}
		});

		if(!mUrlStack.isEmpty()){
			mWvContent.loadUrl(mUrlStack.get(0));
		}
		updateStateOfButtonBackAndFoward();
		// JavaScript, zoom and wide-viewport settings are applied to the same view that the first
		// page was loaded into.
		mWvContent.getSettings().setJavaScriptEnabled(true);
		mWvContent.getSettings().setBuiltInZoomControls(true);
		mWvContent.getSettings().setSupportZoom(true);
		mWvContent.getSettings().setUseWideViewPort(true);
		mWvContent.getSettings().setLoadWithOverviewMode(true);
	}

	public String getUrlWithOutBrowserParam(String pUrl) {
		String result = pUrl;
		if (pUrl.contains("target=_browser&")) {
			result = pUrl.replace("target=_browser&", "");			
		} else if (pUrl.contains("&target=_browser")) {
			result = pUrl.replace("&target=_browser", "");
		} else if (pUrl.contains("/?target=_browser")) {
			result = pUrl.replace("/?target=_browser", "");
		} else if (pUrl.contains("?target=_browser")) {
			result = pUrl.replace("?target=_browser", "");
		}
		return result;
	}

	/**
	 * Back is enabled when the current entry is not the first; forward is enabled when entries
	 * follow the current one.
	 */
	private void updateStateOfButtonBackAndFoward()
	{
		ImageButton ibtnGoBack = (ImageButton)findViewById(R.id.btnGoBack);
		ImageButton ibtnGoFoward = (ImageButton)findViewById(R.id.btnGoFoward);
		if(mCurrIndex == 0){
			ibtnGoBack.setEnabled(false);
		}
		else{
			ibtnGoBack.setEnabled(true);
		}
		if(mUrlStack.size() > mCurrIndex + 1){
			ibtnGoFoward.setEnabled(true);
		}
		else {
			ibtnGoFoward.setEnabled(false);
		}
	}

	/**
	 * Drops all forward entries, then appends and advances. With [A,B,C] at index 0, goToUrl(D)
	 * leaves [A,D] at index 1.
	 */
	private void goToUrl(String pUrl)
	{
		while(mUrlStack.size() > (mCurrIndex + 1))
		{
			mUrlStack.remove(mCurrIndex + 1);
		}
		++mCurrIndex;
		mUrlStack.add(pUrl);
		mWvContent.loadUrl(mUrlStack.get(mCurrIndex));
		updateStateOfButtonBackAndFoward();
	}

	private void goBack()
	{
		// Bounds check so that at the first entry the call only refreshes the buttons.
		if(mCurrIndex > 0 && mUrlStack.size() > mCurrIndex){
			--mCurrIndex;
			mWvContent.loadUrl(mUrlStack.get(mCurrIndex));
		}
		updateStateOfButtonBackAndFoward();
	}

	private void goFoward()
	{
		// Moves forward only while a later entry exists.
		if(mCurrIndex < mUrlStack.size() - 1){
			++mCurrIndex;
			mWvContent.loadUrl(mUrlStack.get(mCurrIndex));
		}
		updateStateOfButtonBackAndFoward();
	}

	/**
	 * Opens the store only when a network is available and at least one account of type com.google
	 * is on the device; otherwise it shows an error dialog.
	 */
	public void goToTopStore(){
		if (HttpUtils.internetAvailable(this)) {	
			Boolean checkAccount = false;
			Account[] accounts = AccountManager.get(this).getAccounts(); 
			for (Account account : accounts) { 
				if (account.type.equals("com.google")) { 
					checkAccount = true;
				} 
			}		
			if (checkAccount == true) {
				if (mAdvProductType != null) {
					// Keeps the previous SessionData type when no link has set one.
					SessionData.PRODUCT_TYPE = mAdvProductType;
				}
				Intent intent; 
				// Same API-level split as toWebStoreOrGetCategoryTask: a web store on Ice Cream
				// Sandwich or later, otherwise the native featured list.
				if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					intent = new Intent(this, WebStoreActivity.class);
				}else{
					intent = new Intent(this, FeaturedActivity.class);
				}
				startActivity(intent);
			} else {
				AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
				helpBuilder.setTitle(getString(R.string.error));
				helpBuilder.setMessage(getString(R.string.setup_ggPlay));
				helpBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the market URI, falling back to the http store page when no app
						// handles market links.
						try {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=")));
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id=")));
						}

					}

				});

				helpBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
				AlertDialog helpDialog = helpBuilder.create();
				helpDialog.show();
			}

		} else {
			DialogUtil.showDialog(this, R.string.error, R.string.internet_error_message).show();
		}
	}

	public void onBtnGoBackClick(View v)
	{
		ALog.d("WebViewActivity", "onBtnGoBackClick");
		goBack();
	}

	public void onBtnGoFowardClick(View v)
	{
		ALog.d("WebViewActivity", "onBtnGoFowardClick");
		goFoward();
	}

	public void onBtnReloadClick(View v)
	{
		ALog.d("WebViewActivity", "onBtnReloadClick");
		// Reloads the WebView's current page without changing mUrlStack or mCurrIndex.
		mWvContent.reload();
	}

	// Start Product display with ProductIdentifier
	private class GetCategoryTask extends AsyncTask<String, Void, Void>{

		/**
		 * Also serves as a success flag: it is null when the fetch failed or any expected key was
		 * missing.
		 */
		JSONObject obj;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the fetch; the non-cancelable dialog blocks the screen
			// until onPostExecute dismisses it.
			mCategoryAdv = new Category(mContext);
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(String... param) {
			// Adds the request strings returned by SMPSClient and SGTKClient after the encoded
			// identifier.
			String urlGetProductDetail= "http://stamp.example/app/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier="
					+ param[0]
					+SMPSClient.getSMPSUserReq()
					+ SGTKClient.getSGTKUserReq();

			ALog.e("Url", urlGetProductDetail + "");
			obj = HttpUtils.getJSONFromUrl(urlGetProductDetail);
			ALog.e("JSON", obj + "");
			try{
				// getString throws on a missing key, and the catch then nulls obj so onPostExecute
				// does nothing, even if the map is partly filled.
				if (obj != null) {
					mCategoryMapAdv.put("categoryId", obj.getString("categoryId"));
					mCategoryMapAdv.put("product_name", obj.getString("product_name"));
					mCategoryMapAdv.put("owner", obj.getString("owner"));
					// Removes every backslash from the image URL string.
					mCategoryMapAdv.put("image", obj.getString("image").replace("\\", ""));
					mCategoryMapAdv.put("sell_type", obj.getString("sell_type"));
					mCategoryMapAdv.put("sell_from", obj.getString("sell_from"));
					mCategoryMapAdv.put("sell_to", obj.getString("sell_to"));
					mCategoryMapAdv.put("duration", obj.getString("duration"));
					String productId = obj.getString("product_identifier");
					try {
						// The identifier is stored URL-encoded and later used as the billing item
						// id.
						productId = URLEncoder.encode(productId, "utf-8");
					} catch (UnsupportedEncodingException e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
					mCategoryMapAdv.put("product_identifier", productId);
					mCategoryMapAdv.put("product_type", obj.getString("product_type"));
					mCategoryMapAdv.put("intro_imagr1_url", obj.getString("intro_imagr1_url"));
					mCategoryMapAdv.put("intro_imagr2_url", obj.getString("intro_imagr2_url"));
					mCategoryMapAdv.put("description_html", obj.getString("description_html"));
				}		
			}catch(Exception ex){
				ex.printStackTrace();
				obj = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void pVoid){ 
			mProgressDialog.dismiss();
			if (obj != null) {
				String sellType = mCategoryMapAdv.get("sell_type");
				// Only "sell" and "sell_forever" items query billing inventory for that single id;
				// other sell types go straight to download.
				if (sellType != null && (sellType.equals("sell") || sellType.equals("sell_forever"))) {
					try {
						String iabItemId = mCategoryMapAdv.get("product_identifier");
						ArrayList<String> itemList = new ArrayList<String>();
						itemList.add(iabItemId);
						// Blocks the main thread for 500 ms before the inventory query starts.
						Thread.sleep(500);
						mCategoryAdv.queryInventory(itemList, mSetFeatureDataCallBackAdv, null);
					} catch (InterruptedException e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}						
				} else {
					toDownloadItem();

				}
			}			
		}

	}

	/**
	 * Billing result callback: stores the inventory and moves on to the download screen. The
	 * dialog argument is not used.
	 */
	private Category.SetDataCallBack mSetFeatureDataCallBackAdv = new Category.SetDataCallBack() {

		@Override
		public void setDataToList(Inventory inv, Dialog dialog) {
			try {
				mInventoryAdv = inv;					
				toDownloadItem();		
			}
			catch (Exception ex) {
				ALog.e("TAG", "ERROR = " + ex.getMessage());
			}
		}
	};

	/**
	 * Needs mCategoryMapAdv and mCategoryAdv set by GetCategoryTask. It wraps the one product map
	 * as a one-item list at index 0, publishes it through DownloadCategoryActivity's static
	 * setters, then finishes this activity.
	 */
	private void toDownloadItem() {

		ArrayList<HashMap<String, String>> cateList = new ArrayList<HashMap<String,String>>();
		cateList.add(mCategoryMapAdv);				
		InventoryInfo inventoryInfo = new InventoryInfo(WEBVIEW_INVENTORY_NAME,
				cateList, mInventoryAdv, mCategoryAdv.getIabHelper());

		DownloadCategoryActivity.setInventoryInfo(inventoryInfo);			
		DownloadCategoryActivity.setCurrentCategoryIndex(0);			
		DownloadCategoryActivity.setSourceActivity(-2);			
		SessionData.PRODUCT_TYPE = mCategoryMapAdv.get("product_type");			
		Intent i = new Intent(this, DownloadCategoryActivity.class);			
		startActivity(i);
		finish();			

	}

	/**
	 * pPdId arrives already URL-encoded. On Ice Cream Sandwich or later it only opens the web
	 * store, and mAdvProductType may still be null on the onCreate paths.
	 */
	private void toWebStoreOrGetCategoryTask(String pPdId) {
		if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {	
			SessionData.PRODUCT_TYPE = mAdvProductType;
			Intent i = new Intent(this, WebStoreActivity.class);
			// The extra key includes the trailing '=', so the receiver must read it with that
			// exact string.
			i.putExtra("product_identifier=", pPdId);
			startActivity(i);
			finish();	
		} else {	
			GetCategoryTask mTaskGetCategory = new GetCategoryTask();
			mTaskGetCategory.execute(pPdId);				
		}
	}

	protected void onPause() {
		super.onPause();
	}
	// End Product display with ProductIdentifier

	@Override
	protected void onStop() {
		// The dialog is dismissed when the activity stops, so it is not left showing after the
		// screen goes away.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onStop();
	}

}
