/*
 * Runs a web store inside a WebView and turns the page's custom action URLs into native work:
 * opening detail, exchanged and edit pages, soft-deleting, restoring and reordering downloaded
 * products in the local database, and starting downloads. doActionOverrideUrl is the hub; it
 * returns a URL to load, or null when it has handled the action itself. A download chains
 * GetCategoryTask (product detail into mCateData), checkSellTypeAndDownload (purchase or not),
 * ProgressDownload (buy API for a pack URL) and SaveDataToFile, which queues a DownloadManager
 * download and polls its progress back into the page. Prices flow through the JavaScript bridge
 * and a billing inventory query.
 */
package com.obnorix.ui.buyproduct.web;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.CategoryFileObject;
import com.obnorix.custom.CheckDownloadedFile;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.http.HttpUtils;
import com.obnorix.http.ServerUrl;
import com.obnorix.sgtk.SGTKClient;
import com.obnorix.smps.SMPSClient;
import com.obnorix.ui.HomeScreenActivity;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.buyproduct.activities.Category;
import com.obnorix.ui.buyproduct.activities.DownloadCategoryActivity;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.DownloadUtil;
import com.obnorix.utils.EncodeImageUtil;
import com.obnorix.utils.SessionData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the store WebView. onCreate stores itself in the static instance field, so
 * getInstance returns the most recently created one to code outside the activity.
 */
public class WebStoreActivity extends BaseActivity {
    
    public static final String TAG = "WebStoreActivity";
    
    public static final String PAPE_ACTION = "papeaction:/";
    /**
     * Action markers are matched with contains() in a fixed order in doActionOverrideUrl, and the
     * first match wins, so a URL holding two markers follows the earlier branch.
     */
    public static final String CAT_DETAIL_KEY = "papeaction://cat";
    public static final String DOWNLOAD_DETAIL_KEY = "papeaction://downloadDetail";
    public static final String FINISH_LOADING_ACTION = "papeaction://finishLoading";
    public static final String CLOSE_KEY = "papeaction://close";
    public static final String LOADING_ACTION = "papeaction://loading";
    public static final String DELETE_PRODUCT_KEY = "papeaction://deleteProduct";
    public static final String RESTORE_PRODUCT_KEY = "papeaction://restoreProduct";
    public static final String EXCHANGED_KEY = "papeaction://exchanged";
    public static final String FINISH_ORDER_KEY = "papeaction://finishOrder";
    
    /**
     * Each query key ends with "=", so the text after it up to the next "&" is the value.
     * "product_identifiers=" does not contain "product_identifier=", so a list URL never matches
     * this single key. The same string is also the intent extra name read in onCreate.
     */
    public static final String PRODUCT_IDEN_KEY = "product_identifier=";
    /**
     * Key of the page path to go back to; its value is kept still encoded in mReturnUrl and
     * decoded only in onBackPressed.
     */
    public static final String RETURN_URL_KEY = "return_url=";
    public static final String PRODUCT_IDENS_KEY = "product_identifiers=";
    
    /**
     * Any URL containing this page address sets mIsOnEditDownloadedItems, which makes the back key
     * do nothing while the edit page is shown.
     */
    public static final String EDIT_DOWNLOADED_ITEM_URL = "http://stamp.store.example/store/webview/edit";
    
    /**
     * JavaScript templates run by loading them into the WebView; they are filled with
     * String.format under Locale.US so digits stay ASCII whatever the device locale.
     */
    public static final String JS_DELETE_PRODUCT = "javascript:removeCategory('%s')";
    public static final String JS_START_DOWNLOAD = "javascript:startDownload()";
    /**
     * %d takes the rounded download percent, 0 to 100, wrapped in quotes as a string argument.
     */
    public static final String JS_UPDATE_PROGRESS = "javascript:updateDownloadProgress('%d')";
    /**
     * Name the page script uses to reach MyJavaScriptInterface.
     */
    public static final String JS_INTERFACE_NAME = "PapeInterface";
    public static final String JS_RESET_DOWNLOAD = "javascript:resetDownload()";
    /**
     * %s takes a JSON array text of objects with product_identifier and price keys.
     */
    public static final String JS_UPDATE_PRICE = "javascript:updatePrice('%s')";
    public static final String JS_GET_PRODUCTS_ORDER = "javascript:getCategoriesEdit()";
    
    /**
     * JSON key for a price in the objects sent to updatePrice.
     */
    public static final String PRICE_KEY = "price";
    
    private WebView mWvStore;
    /**
     * DownloadManager id of the running pack download, or DOWNLOAD_ID_NONE before one is queued.
     * Cancel paths remove this download, and saveCateObjToFile uses it as the file name.
     */
    private long mDownloadId;
    
    /**
     * Product detail for the current download, filled by GetCategoryTask and read by
     * checkSellTypeAndDownload, ProgressDownload and SaveDataToFile. SaveDataToFile adds a
     * fileName entry and passes the whole map to HttpUtils.downloadFile. A new detail fetch clears
     * it.
     */
    private HashMap<String, String> mCateData = new HashMap<String, String>();
    /**
     * Number of resources loaded since the last page start; the loading dialog is dismissed when
     * it reaches LOAD_RESOURCE_MAX_COUNT, even if the page has not finished.
     */
    private int mCountLoadResource;
    
    /**
     * mWebviewDialog covers page loads. mSavedDataDialog shows download progress and outlives a
     * single SaveDataToFile; while it is null, the next SaveDataToFile builds a new one.
     */
    private ProgressDialog mWebviewDialog, mSavedDataDialog;
    /**
     * mDetailIdentifier is the URL-encoded identifier of the detail or download page now shown,
     * and null after any other action. SaveDataToFile.doProgress compares against it. mReturnUrl
     * is the raw return_url value of the last page or action that carried one.
     */
    private String mDetailIdentifier,mReturnUrl;
    /**
     * Supplies the billing helper and runs inventory queries for prices.
     */
    private Category mCategory;
    private ProgressDownload mProgressDownload;
    private SaveDataToFile mSaveDataToFile;
    /**
     * Request code passed to the purchase flow; a handled result with this code resets the page's
     * download button.
     */
    public static final int PURCHASE_REQUEST_CODE = 54321;
    /**
     * Billing inventory from the last price query. While it is null, checkSellTypeAndDownload
     * cannot check ownership and treats the product through its free/purchase branch.
     */
    private Inventory mInventory;
    /**
     * DownloadManager ids are never negative, so -1 means no download queued.
     */
    private static final long DOWNLOAD_ID_NONE = -1;
    public static final int LOAD_RESOURCE_MAX_COUNT = 25;
    /**
     * Set when a finished page URL carried the matching type marker; finish() then writes the
     * current item count of that type to preferences.
     */
    private boolean mLoadStamp = false, mLoadBackground = false, mLoadFont =false;
    /**
     * Last created activity, assigned in onCreate and never cleared here.
     */
    public static WebStoreActivity instance;
    /**
     * Query markers naming the product type of a store page; both page callbacks test them in the
     * order stamp, font, background.
     */
    public static final String TYPE_STAMP = "type=stamp";
    public static final String TYPE_BACKGROUND = "type=background";
    public static final String TYPE_FONT = "type=font";
    /**
     * True while the edit page for downloaded items is shown; onBackPressed ignores the key then.
     * doActionOverrideUrl resets it on every call.
     */
    private boolean mIsOnEditDownloadedItems = false;
    /**
     * Poller started by SaveDataToFile that reads DownloadManager progress; kept so cancel and
     * redownload paths can stop it together with its parent task.
     */
    private AsyncTask<Void, Void, Void> mSubAsync;
    /**
     * Highest known ids per product type, read from preferences in onCreate and sent with every
     * store page request.
     */
    private int mMaxIdStamp , mMaxIdBackground, mMaxIdFont;
    /**
     * Starts with "&", so it is only appended to URLs that already have a query. With type stamp
     * and ids 3, 0, 7 it yields
     * "&client_type=2&type=stamp&max_stamp_id=3&max_background_id=0&max_font_id=7".
     */
    public static final String ADD_PARAMETERS_FOR_URL = "&client_type=%d&type=%s&max_stamp_id=%d&max_background_id=%d&max_font_id=%d";
    
    /**
     * Identifiers waiting for a billing price query. mIdentifiers and mPrices are parallel lists:
     * the price at index i belongs to the identifier at index i, so both must always be added to
     * together.
     */
    private ArrayList<String> mListIdentifiers = new ArrayList<String>();
    private ArrayList<String> mIdentifiers = new ArrayList<String>();
    private ArrayList<String> mPrices = new ArrayList<String>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_store);
        
        instance = this;
        
        mCategory = new Category(this);
        
        mWvStore = (WebView) findViewById(R.id.wvStore);
        // setLayerType exists from API 11, so older versions skip the call; software layers are
        // applied only on 11 through 15.
        if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 16) {
            mWvStore.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        // Set Dialog Loading
        mWebviewDialog = new ProgressDialog(this);
        mWebviewDialog.setMessage(getResources().getString(R.string.loading));
        mWebviewDialog.setCancelable(false);
        mWebviewDialog.setCanceledOnTouchOutside(false);
        
        String country = null;
        
        // Get Country
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            country = tm.getSimCountryIso();
        }
        
        ALog.i("country", "tm: " + country + " local:" + Locale.getDefault().getCountry());

        
        // A null or empty SIM country falls back to the default locale's country.
        if (country == null || country.equals("")) {
            country = Locale.getDefault().getCountry();
        }

        // Locale.US keeps the upper-casing free of locale-specific letter rules.
        country = country.toUpperCase(Locale.US);
        String language = Locale.getDefault().getLanguage();
        // The locale parameter uses the three-letter ISO 639-2 code, for example "eng", while
        // language carries the two-letter code.
        String locale = Locale.getDefault().getISO3Language();
        // Stored by finish() from the home screen counts of the types the user opened, so the next
        // store visit sends the counts seen last time.
        mMaxIdStamp = SessionData.getPrefs().getInt("number_stamp", 0);
        mMaxIdBackground = SessionData.getPrefs().getInt("number_background", 0);
        mMaxIdFont = SessionData.getPrefs().getInt("number_font", 0);
        // The user request strings are appended after String.format, so any "%" they contain is
        // never read as a format pattern.
        String webStoreUrl = String.format(Locale.US, "http://stamp.store.example/store/webview/recommended?client_type=2&locale=%s&country=%s&language=%s&max_stamp_id=%d&max_background_id=%d&max_font_id=%d&type=%s", locale, country, language, mMaxIdStamp, mMaxIdBackground, mMaxIdFont, SessionData.PRODUCT_TYPE)
                +SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
        ALog.i(TAG, "webStoreUrl:" + webStoreUrl);
        String identifier = getIntent().getStringExtra(PRODUCT_IDEN_KEY);
        // Starting with a product identifier opens its detail page at once. The initial store
        // path, without the host part and encoded with Uri.encode, becomes the return_url, so back
        // leads to the recommended page. Because the encoded value hides its "locale=",
        // doActionOverrideUrl also appends its own locale.
        if (identifier != null) {
            String detailAction = CAT_DETAIL_KEY + "?" + PRODUCT_IDEN_KEY + identifier
                    + "&" + RETURN_URL_KEY + Uri.encode(webStoreUrl.replace("http://stamp.store.example", ""));
            String overrideUrl =  doActionOverrideUrl(detailAction);
            // The category detail branch always returns a non-null URL, so webStoreUrl stays
            // loadable.
            webStoreUrl = overrideUrl;
        }
        
        // Before API 17 a page's script reaches every public method of the bridge by reflection,
        // so the bridge is only added from API 17 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mWvStore.addJavascriptInterface(new MyJavaScriptInterface(), JS_INTERFACE_NAME);
        }
        mWvStore.loadUrl(ServerUrl.of(webStoreUrl));
        mWvStore.setWebViewClient(new WebViewClient(){
            @Override
            public void onLoadResource(WebView view, String url) {
                // Compared with ==, so the dismiss happens once, at exactly the 25th resource of a
                // page; later resources leave the dialog alone.
                mCountLoadResource++;
                if (LOAD_RESOURCE_MAX_COUNT == mCountLoadResource) {
                    mWebviewDialog.dismiss();
                }
                super.onLoadResource(view, url);
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                // Load errors are only logged; the loading dialog is still closed by
                // onPageFinished or the resource count.
                ALog.i(TAG, "onReceivedError");
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
            
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ALog.i(TAG, "onPageStarted:"+url);
                // Each page start resets the resource count so the early dismiss applies to every
                // page, not only the first.
                mCountLoadResource = 0;
                mWebviewDialog.show();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                ALog.i(TAG, "onPageFinished");
                // Records that a page of this type was shown, so finish() stores its count. A URL
                // is counted for one type only, tested in the order stamp, font, background.
                if (url.contains(TYPE_STAMP)) {
                    mLoadStamp = true;
                } else if (url.contains(TYPE_FONT)) {
                    mLoadFont = true;
                } else if (url.contains(TYPE_BACKGROUND)) {
                    mLoadBackground = true;
                }
                
                // Refreshed on every finished page; a page without return_url sets it to null, so
                // back falls to the default behaviour there.
                mReturnUrl = getReturnUrlFromUrl(url);
                mWebviewDialog.dismiss();
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                ALog.i(TAG, "shouldOverrideUrl: " + url);
                
                // The shared product type is updated before doActionOverrideUrl, so the detail
                // branch and loadDownloadedProduct send the type of the page just chosen.
                if (url.contains(TYPE_STAMP)) {
                    SessionData.PRODUCT_TYPE = "stamp";
                } else if (url.contains(TYPE_FONT)) {
                    SessionData.PRODUCT_TYPE = "font";
                } else if (url.contains(TYPE_BACKGROUND)) {
                    SessionData.PRODUCT_TYPE = "background";
                }
                String overrideUrl = doActionOverrideUrl(url);
                ALog.i(TAG, "OverrideUrlLoading: " +overrideUrl);
                // A null result means the action was handled natively and nothing is loaded.
                if (overrideUrl != null) {
                    checkInternetAndLoadUrl(overrideUrl);
                }
                // Always true, so the WebView never navigates by itself; each navigation either is
                // reloaded through checkInternetAndLoadUrl with the rewritten URL or ends as a
                // native action.
                return true;
            }
        });
        
        mWvStore.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                    JsResult result) {
                // Alerts from the page are logged, then shown through the default handling.
                ALog.i("", "url:" + url + " ||message:" + message);
                return super.onJsAlert(view, url, message, result);
            }
        });
        
        WebSettings settings = mWvStore.getSettings();
        // Script must be on for the page's action links, the bridge and every javascript: call
        // this activity loads.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        
        mWvStore.getSettings().setSupportZoom(true);
    }
    
    @Override
    protected void onResume() {
        // Offline on each resume, the activity shows an error whose OK button closes it;
        // super.onResume runs in both cases.
        if (!HttpUtils.internetAvailable(this)) {
            DialogUtil.showDialogOkClick(this, R.string.error, R.string.internet_error_message,
                    R.string.ok, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            
        }
        super.onResume();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        ALog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The billing helper lives in Category, which may have none.
        IabHelper mHelper = null;
        if (mCategory != null) {
            mHelper = mCategory.getIabHelper();
        }
        try {
            // Pass on the activity result to the helper for handling
            if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled by the billing helper
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                ALog.d("DownloadCategoryActivity", "onActivityResult handled by IABUtil.");

                // When the helper is missing, the condition above is false and control also
                // reaches this branch, so the purchase request code resets the download button in
                // both cases.
                if (requestCode == PURCHASE_REQUEST_CODE) {
                    setDownloadButton();
                }
            }
        } catch (Exception e) {
            // Any failure while handing the result over is only logged.
            e.printStackTrace();
            ALog.e(TAG, "ERROR = " + e.getMessage());
        }
        
    }
    
    @Override
    public void onBackPressed() {
        ALog.i(TAG, "onBackPressed: return url:" + mReturnUrl);
        // On the edit page the back key is ignored completely.
        if (!mIsOnEditDownloadedItems) {
            if (mReturnUrl != null) {
                // Decoding repeats until no "%" remains, which unwraps values encoded several
                // times: "%252Fstore" becomes "%2Fstore", then "/store".
                while (mReturnUrl.contains("%")) {
                    try {
                        mReturnUrl = URLDecoder.decode(mReturnUrl, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        // If decoding is impossible, back falls to the default action and closes
                        // the activity.
                        super.onBackPressed();
                        return;
                    }
                }
                // The return value is a path without host, so the store host is put in front
                // before loading.
                checkInternetAndLoadUrl("http://stamp.store.example" + mReturnUrl);
            } else {
                super.onBackPressed();
            }
        }
    }
    
    @Override
    public void finish() {
        // Each flag covers one type; the count comes from the home screen's static field at the
        // moment of finishing. commit writes synchronously before the activity closes, and
        // CLOSE_KEY ends up here as well.
        if (mLoadStamp) {
            SharedPreferences.Editor editor = SessionData.getPrefs().edit();
            editor.putInt("number_stamp", HomeScreenActivity.sNumberStamp).commit();
        }
        if (mLoadFont) {
            SharedPreferences.Editor editor = SessionData.getPrefs().edit();
            editor.putInt("number_font", HomeScreenActivity.sNumberFont).commit();
        }
        if (mLoadBackground) {
            SharedPreferences.Editor editor = SessionData.getPrefs().edit();
            editor.putInt("number_background", HomeScreenActivity.sNumberBackground).commit();
        }
        super.finish();
    }
    
    /**
     * Used for page URLs and for javascript: calls alike, so while offline even script calls such
     * as removeCategory are not run and an error dialog is shown instead.
     */
    private void checkInternetAndLoadUrl(String url) {
        if (HttpUtils.internetAvailable(WebStoreActivity.this)) {
            mWvStore.loadUrl(ServerUrl.of(url));
        } else {
            DialogUtil.showDialog(this, R.string.error, R.string.internet_error_message).show();
        }
    }
    
    /**
     * Turns a page URL into the URL to load. It returns a rewritten URL for category detail, the
     * same URL for the edit page and for any URL without an action marker, and null for every
     * action handled natively here.
     */
    public String doActionOverrideUrl(String url) {
        // Cleared per call, so leaving the detail page stops SaveDataToFile from pushing progress
        // to the page through doProgress.
        mDetailIdentifier = null;
        mIsOnEditDownloadedItems = false;
        //set locale
        if (!url.contains("locale=")) {
            url = url + "&locale=" + Locale.getDefault().getISO3Language();
        }
        
        String identifier = null;
        // Takes the value between "product_identifier=" and the next "&":
        // "...?product_identifier=ab.c&x=1" gives "ab.c". The value is then URL-encoded, the same
        // form GetCategoryTask stores, so the later comparison in doProgress matches.
        if (url.contains(PRODUCT_IDEN_KEY)) {
            identifier = url.substring(url.indexOf(PRODUCT_IDEN_KEY));
            if (identifier.contains("&")) {
                identifier = identifier.substring(PRODUCT_IDEN_KEY.length(),
                        identifier.indexOf("&"));
            } else {
                identifier = identifier.substring(PRODUCT_IDEN_KEY.length());
            }

            try {
                identifier = URLEncoder.encode(identifier, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } 
        
        // Read up front for the database lookups in the detail and delete branches.
        SQLiteDatabase db = SessionData.getWriteableDb();
        String overrideUrl = url;
        if (url.contains(EXCHANGED_KEY)) {
            // The return URL is taken before loading, because loadDownloadedProduct appends it to
            // the exchanged page request.
            mReturnUrl = getReturnUrlFromUrl(url);
            loadDownloadedProduct(url);
        } else if (url.contains(CAT_DETAIL_KEY)) {
            mDetailIdentifier = identifier;
            Log.e(TAG, "CAT_DETAIL_KEY mDetailIdentifier:"+mDetailIdentifier);
            // Tells the detail page whether the product is already in the local database, as
            // downloaded=1 or downloaded=0.
            if (TableItemCategory.isDownloaded(db, identifier)) {
                overrideUrl = url + "&downloaded=1";
            } else {
                overrideUrl = url + "&downloaded=0";
            }

            // set papeaction value
            if (overrideUrl.contains(PAPE_ACTION)) {
                overrideUrl = overrideUrl.replace(PAPE_ACTION,
                        "http://stamp.store.example/store/webview");
            }
            // Appended after the papeaction rewrite, using the product type set in
            // shouldOverrideUrlLoading.
            overrideUrl = overrideUrl + String.format(Locale.US, ADD_PARAMETERS_FOR_URL, 2, SessionData.PRODUCT_TYPE, mMaxIdStamp, mMaxIdBackground, mMaxIdFont);
            return overrideUrl;
        } else if (url.contains(DOWNLOAD_DETAIL_KEY)) {
            mDetailIdentifier = identifier;
            // Fetches the product detail off the UI thread; its onPostExecute starts the purchase
            // or download decision.
            new GetCategoryTask().execute(identifier);
        } else if (url.contains(DELETE_PRODUCT_KEY)) {
            // The database lookup uses the encoded identifier; the decoded form is used only for
            // the dialog's JavaScript call.
            int cateId = TableItemCategory.getCateIdByIdentifier(db, identifier);
            try {
                identifier = URLDecoder.decode(identifier, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            showDialogConfirmDelete(cateId, identifier);
        } else if (url.contains(RESTORE_PRODUCT_KEY)) {
            mReturnUrl = getReturnUrlFromUrl(url);
            restoreDeletedProducts(url);
        } else if (url.contains(FINISH_ORDER_KEY)) {
            // Value between "product_identifiers=" and the next "&", split on commas:
            // "product_identifiers=a,b,c&x=1" gives a, b and c.
            String productIdens = url.substring(url.indexOf(PRODUCT_IDENS_KEY)+PRODUCT_IDENS_KEY.length());
            if (productIdens.contains("&")) {
                productIdens = productIdens.substring(0, productIdens.indexOf("&"));
            }
            String[] listIden = productIdens.split(",");
            orderListProducts(listIden, url);
        } else if (url.contains(CLOSE_KEY)) {
            // Closing goes through finish(), so the type counts are stored first.
            finish();
        } else if (url.contains(EDIT_DOWNLOADED_ITEM_URL)) {
            mIsOnEditDownloadedItems = true;
            return overrideUrl;
        } else if (url.contains(LOADING_ACTION)) {
            // The page can show and hide the native loading dialog with these two actions.
            mWebviewDialog.show();
        } else if (url.contains(FINISH_LOADING_ACTION)) {
            mWebviewDialog.dismiss();
        } else {
            return overrideUrl;
        }
        return null;
    }
    
    /**
     * Returns the text between "return_url=" and the next "&", still encoded, or null when the key
     * is absent: "?return_url=%2Fstore&x=1" gives "%2Fstore".
     */
    private String getReturnUrlFromUrl(String url) {
        String returnUrl = null;
        if (url.contains(RETURN_URL_KEY)) {
            returnUrl = url.substring(url.indexOf(RETURN_URL_KEY));
            if (returnUrl.contains("&")) {
                returnUrl = returnUrl.substring(RETURN_URL_KEY.length(),
                        returnUrl.indexOf("&"));
            } else {
                returnUrl = returnUrl.substring(RETURN_URL_KEY.length());
            }
        }
        return returnUrl;
    }
    
    /**
     * Writes the new order as update times: the list is walked from last to first with the current
     * clock, so the first identifier is written last and gets the newest or an equal time. The
     * exchanged page is then reloaded.
     */
    private void orderListProducts(final String[] listIden, final String overrideUrl){
        AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>(){
            ProgressDialog dialog;
            @Override
            protected void onPreExecute() {
                dialog = new ProgressDialog(WebStoreActivity.this);
                dialog.setCancelable(false);
                dialog.setMessage(getResources().getString(R.string.progressing));
                dialog.show();
            }
            @Override
            protected Void doInBackground(Void... params) {
                for (int i = listIden.length-1; i >= 0; i--) {
                    String identifier;
                    try {
                        // Encoded the same way as identifiers elsewhere before the database
                        // update; an encoding failure skips only that entry.
                        identifier = URLEncoder.encode(listIden[i], "utf-8");
                        TableItemCategory.updateUpdatedTime(SessionData.getWriteableDb(), identifier, System.currentTimeMillis());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
                // Dismissed before reloading, so the page load starts its own dialog.
                dialog.dismiss();
                loadDownloadedProduct(overrideUrl);
            }
        };
        async.execute();
    }
    
    /**
     * Builds the exchanged page request from every downloaded product except the defaults, joined
     * with commas, for example "a,b,c". An empty database sends an empty list. mReturnUrl is
     * appended still encoded so the page can pass it on.
     */
    private void loadDownloadedProduct(String overrideUrl) {
        String idenList = "";

        ArrayList<String> listIdentifier = TableItemCategory
                .getAllProductIdentifierWithoutDefault(SessionData.getWriteableDb());
        if (!listIdentifier.isEmpty()) {
            idenList = listIdentifier.get(0);
            for (int i = 1; i < listIdentifier.size(); i++) {
                idenList += "," + listIdentifier.get(i);
            }
        }
        String url = String.format(Locale.US,
                "http://stamp.store.example/store/webview/exchanged?client_type=2&locale=%s&type=%s&product_identifiers=%s&max_stamp_id=%d&max_background_id=%d&max_font_id=%d",
                Locale.getDefault().getISO3Language(), SessionData.PRODUCT_TYPE, idenList, mMaxIdStamp, mMaxIdBackground, mMaxIdFont);
      
        if (mReturnUrl != null) {
            url += "&return_url=" + mReturnUrl;
        }
        checkInternetAndLoadUrl(url);
    }
    
    /**
     * Asks before deleting. Deletion only flags the category and all its product rows as deleted
     * in a background task, then calls the page's removeCategory with the decoded identifier, for
     * example "javascript:removeCategory('abc')".
     */
    private void showDialogConfirmDelete(final int cateId, final String identifier) {
        AlertDialog.Builder builder = new AlertDialog.Builder(WebStoreActivity.this);
        builder.setMessage(getResources().getString(R.string.confirm_delete));
        builder.setPositiveButton(getResources().getString(R.string.delete_text), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                final ProgressDialog proDialog = new ProgressDialog(WebStoreActivity.this);
                AsyncTask<Void, Void, Void> deleteCate = new AsyncTask<Void, Void, Void>(){
                    @Override
                    protected void onPreExecute() {
                        proDialog.setMessage(getResources().getString(R.string.deleting));
                        proDialog.setCancelable(false);
                        proDialog.show();
                    }
                    
                    @Override
                    protected Void doInBackground(Void... params) {
                        SQLiteDatabase db = SessionData.getWriteableDb();
                        TableItemCategory.updateIsDeleted(db, cateId, 1);
                        TableItemProduct.updateIsDeletedColumnForAllRows(db, cateId, 1);
                        return null;
                    }
                    
                    @Override
                    protected void onPostExecute(Void result) {
                        proDialog.dismiss();
                        String jsRemove = String.format(Locale.US, JS_DELETE_PRODUCT, identifier);
                        ALog.i(TAG, "jsRemove:"+jsRemove);
                        checkInternetAndLoadUrl(jsRemove);
                    }
                };
                // From Honeycomb on, the thread pool lets the task run alongside other AsyncTasks
                // instead of waiting in the serial queue.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    deleteCate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    deleteCate.execute();
                }
            }
        });
        
        builder.setNegativeButton(getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Restores every deleted category: the deleted ids are read on the calling thread before the
     * task starts, each category and its product rows get the deleted flag cleared in the
     * background, and the exchanged page is reloaded afterwards.
     */
    private void restoreDeletedProducts(final String url) {
        final SQLiteDatabase db = SessionData.getWriteableDb();
        final ArrayList<Integer> listCateId = TableItemCategory.getAllDeletedCateIds(db);
        
        AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>(){
            ProgressDialog proDialog = new ProgressDialog(WebStoreActivity.this);
            @Override
            protected void onPreExecute() {
                proDialog.setMessage(getResources().getString(R.string.redownloading));
                proDialog.setCancelable(false);
                proDialog.show();
            }
            @Override
            protected Void doInBackground(Void... params) {
                ALog.i("Cate LIST", listCateId.size()+"");
                for (int cateId : listCateId) {
                    TableItemCategory.updateIsDeleted(db, cateId, 0);
                    TableItemProduct.updateIsDeletedColumnForAllRows(db, cateId, 0);
                }
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
                proDialog.dismiss();
                loadDownloadedProduct(url);
            }
        };
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            async.execute();
        }
    }
 
    /**
     * Loads one product's detail into mCateData from the detail API, then hands over to
     * checkSellTypeAndDownload; a null response shows that the item was removed from the server.
     */
    private class GetCategoryTask extends AsyncTask<String, Void, Void>
    {
        JSONObject obj;

        @Override
        protected Void doInBackground(String... params)
        {
            // Cleared on the worker thread before the request, so no keys from a previous product
            // survive.
            mCateData.clear();
            String url = "http://stamp.store.example/store/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier=" + params[0]
                            + SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
            ALog.e("Url", url + "");
            obj = HttpUtils.getJSONFromUrl(url);
            ALog.e("JSON", obj + "");
            try
            {
                if (obj != null)
                {
                    // getString throws on a missing key, so the keys after it stay absent while
                    // obj stays non-null, and onPostExecute still goes on to the sell-type check.
                    mCateData.put("categoryId", obj.getString("categoryId"));
                    mCateData.put("product_name", obj.getString("product_name"));
                    mCateData.put("owner", obj.getString("owner"));
                    // Removes escaping backslashes from the image URL: "a\/b" becomes "a/b".
                    mCateData.put("image", obj.getString("image").replace("\\", ""));
                    mCateData.put("sell_type", obj.getString("sell_type"));
                    mCateData.put("sell_from", obj.getString("sell_from"));
                    mCateData.put("sell_to", obj.getString("sell_to"));
                    mCateData.put("duration", obj.getString("duration"));
                    String identifier = obj.getString("product_identifier");
                    try
                    {
                        // Encoded so the stored identifier matches mDetailIdentifier, which
                        // doActionOverrideUrl encodes the same way.
                        identifier = URLEncoder.encode(identifier, "utf-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                        ALog.e("TAG", "ERROR = " + e.getMessage());
                    }
                    mCateData.put("product_identifier", identifier);
                    mCateData.put("product_type", obj.getString("product_type"));

                    mCateData.put("intro_imagr1_url", obj.getString("intro_imagr1_url"));
                    mCateData.put("intro_imagr2_url", obj.getString("intro_imagr2_url"));
                    mCateData.put("description_html", obj.getString("description_html"));
                }
            }
            catch (Exception ex)
            {
            	ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if (obj == null)
            {
                Toast.makeText(WebStoreActivity.this, getResources().getString(R.string.item_has_been_deleted_from_server),
                        Toast.LENGTH_SHORT).show();
            }
            else
            {
                checkSellTypeAndDownload();
            }
        }
    }
    
    /**
     * Decides how to get the product in mCateData: paid types with a loaded inventory start the
     * download if the SKU is already owned and the purchase flow if not; otherwise free types
     * download and any other type goes to purchase. Network and a mounted external storage are
     * required, and each call overwrites a text file in the storage root with the branch taken.
     */
    public void checkSellTypeAndDownload()
    {
        if (HttpUtils.internetAvailable(this))
        {
            Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (isSDPresent)
            {
                try
                {
                    File file = new File(Environment.getExternalStorageDirectory() + "/PapeERORRRR.txt");
                    // if file doesnt exists, then create it
                    if (!file.exists())
                    {
                        file.createNewFile();
                    }
                    FileWriter fw = new FileWriter(file.getAbsoluteFile());
                    BufferedWriter bw = new BufferedWriter(fw);
                    IabHelper mHelper = mCategory.getIabHelper();
                    final String sku = mCateData.get("product_identifier");
                    String sellType = mCateData.get("sell_type");
                    ALog.i("Item onClick", sku);
                    String lastString = "*****\n";
                    try
                    {
                        // Only "sell" and "sell_forever" count as paid here, and only once an
                        // inventory query has returned.
                        if (mInventory != null
                                && sellType != null
                                && (sellType.equals("sell") || sellType
                                        .equals("sell_forever")))
                        {
                            lastString += "SELL_FOREVER\n";
                            Purchase purchase = mInventory.getPurchase(sku);
                            lastString += "complete get purchase\n";
                            if (purchase == null)
                            {
                                ALog.d("OnClick", "Purchase is null.");
                                mHelper.launchPurchaseFlow(this, sku, PURCHASE_REQUEST_CODE,
                                        mPurchaseFinishedListener);
                            }
                            else
                            {
                                mProgressDownload = new ProgressDownload(false);
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                                {
                                    mProgressDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    
                                }
                                else
                                {
                                    mProgressDownload.execute();
                                }
                            }
                        }
                        else
                        {
                            lastString += "FREE_FOREVER\n";
                            // A null sell type reaches this equals call and ends in the generic
                            // catch below, so nothing starts and only the trace is written.
                            if (sellType.equals("free")
                                    || sellType.equals("free_forever"))
                            {
                                mProgressDownload = new ProgressDownload(false);
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                                {
                                    mProgressDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else
                                {
                                    mProgressDownload.execute();
                                }

                            }
                            else
                            {
                                mHelper.launchPurchaseFlow(this, sku, PURCHASE_REQUEST_CODE,
                                        mPurchaseFinishedListener);
                                lastString += "FREE_FOREVER PURCHASE_REQUEST_CODE\n";
                            }
                        }
                    }
                    catch (IllegalStateException e)
                    {
                        // flagEndAsync clears the helper's running-operation state so a later
                        // purchase flow can start.
                        try
                        {
                            mHelper.flagEndAsync();
                        }
                        catch (Exception e1)
                        {
                            e1.printStackTrace();
                        }
                        lastString += "e1 : " + e.toString();
                        DialogUtil.showDialog(this, R.string.error, R.string.billing_unavaiable).show();
                        ALog.e("TAG", "ERROR = " + e.getMessage());
                    }
                    catch (Exception e)
                    {
                        lastString += "e2 : " + e.toString();
                        ALog.e("TAG", "ERROR = " + e.getMessage());
                    }
                    bw.write(lastString);
                    bw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                DialogUtil.showDialog(this, R.string.error, R.string.insert_sdcard).show();
            }
        }
        else
        {
            DialogUtil.showDialog(this, R.string.error, R.string.internet_error_message)
                    .show();
        }
    }

    /**
     * Returns the activity last created, or null before any onCreate.
     */
    public static WebStoreActivity getInstance()
    {
        return instance;
    }
    
    public SaveDataToFile getSaveDataToFile()
    {
        return mSaveDataToFile;
    }
    
    /**
     * Dismisses the shared progress dialog and nulls it, so the next SaveDataToFile builds a fresh
     * one; failures while dismissing are only logged.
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
    
    /**
     * Same steps as dismissSavedDataDialog.
     */
    public void dismissSavedDataDialogWhenSuccess() {
        try {
            if (mSavedDataDialog != null && mSavedDataDialog.isShowing()) {
                mSavedDataDialog.dismiss();
                mSavedDataDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Tells the page to put its download button back to the idle state; used after cancels,
     * failures and purchase results.
     */
    public void setDownloadButton(){
        mWvStore.loadUrl(JS_RESET_DOWNLOAD);
    }
    /**
     * Restarts the current download: when the save task is running or finished, it and the poller
     * are cancelled and the queued download removed, then a ProgressDownload in silent mode asks
     * for the pack URL again with the same mCateData. Without a save task nothing happens.
     */
    public void redownloadWhenSpecialError() {
        ALog.e(TAG, "startSaveDataToFile mSaveDataToFile:" + mSaveDataToFile);
        if (mSaveDataToFile != null) {
            ALog.e("startSaveDataToFile", "status:" + mSaveDataToFile.getStatus());
            if (mSaveDataToFile.getStatus() == AsyncTask.Status.RUNNING || mSaveDataToFile.getStatus() == AsyncTask.Status.FINISHED) {
                mSaveDataToFile.cancel(true);
                if (mSubAsync != null) {
                    mSubAsync.cancel(true);
                }
                if (mDownloadId != DOWNLOAD_ID_NONE) {
                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    downloadManager.remove(mDownloadId);
                }
            }
            mProgressDownload = new ProgressDownload(true);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                mProgressDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                
            } else {
                mProgressDownload.execute();
            }
        }
    }
    
    /**
     * Requests the buy API for the product in mCateData and, when JSON comes back, hands it to a
     * new SaveDataToFile. With isDownloadAgain set, used for restarts, no dialog is shown and the
     * page is not told that a download began.
     */
    private class ProgressDownload extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog dialog;
        private JSONObject mJsonObj;
        private boolean isDownloadAgain = false;
        public ProgressDownload(boolean isDownloadAgain) {
            this.isDownloadAgain = isDownloadAgain;
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            ALog.e("ProgressDownload", "onPreExecute");
            if (!isDownloadAgain) {
                dialog = new ProgressDialog(WebStoreActivity.this);
                dialog.setMessage(getResources().getString(R.string.loading));
                dialog.setCanceledOnTouchOutside(false);
                // Cancelable, so the back key also cancels the task through the cancel listener
                // below.
                dialog.setCancelable(true);
                dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setDownloadButton();
                        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so no
                        // save task is started.
                        ProgressDownload.this.cancel(true);
                        Log.e("ProgressDownload", "canceled");
                    }
                });
                dialog.show();
                // Tells the page the download has begun so it can switch its button.
                mWvStore.loadUrl(JS_START_DOWNLOAD);
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            ALog.e("ProgressDownload", "doInBackground");
            String url = "http://stamp.store.example/store/api/buy?client_type=2&type=buy&product_identifier="
                    + mCateData.get("product_identifier") 
                    + SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
            ALog.d("ProgressDownload inBackground", "BUY_PRODUCT_URL: " + url);
            mJsonObj =  HttpUtils.getJSONFromUrl(url);
            ALog.d("ProgressDownload.doInbackground", "jsObj=" + mJsonObj);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            ALog.e("ProgressDownload", "onPostExecute");
            try
            {
                // In silent mode dialog is null, so this call throws and the catch absorbs it.
                dialog.dismiss();
            }
            catch (Exception e)
            {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
            if (!isCancelled()) {
                if (mJsonObj != null && HttpUtils.internetAvailable(WebStoreActivity.this)) {
                    mSaveDataToFile = new SaveDataToFile(mJsonObj);
                     // A dialog not on screen is dropped so SaveDataToFile builds a new one; a
                     // showing dialog, as during a restart, is reused.
                     if (mSavedDataDialog == null || !mSavedDataDialog.isShowing()) {
                         mSavedDataDialog = null;
                     }
                     
                     if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                     {
                         mSaveDataToFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                     }
                     else
                     {
                         mSaveDataToFile.execute();
                     }
                 } else {
                     DialogUtil.showDialog(WebStoreActivity.this, R.string.error, R.string.internet_error_message).show();
                     setDownloadButton();
                 }
            }
            
        }

    }
 
    /**
     * Turns the buy response into a DownloadManager download, stores the product's metadata and
     * preview beside it, and reports progress. Its doInBackground returns right after starting the
     * mSubAsync poller, which then feeds progress through doProgress until the download ends.
     */
    public class SaveDataToFile extends AsyncTask<Void, Integer, Void>
    {
        /**
         * Set to false only when the download could not be queued; onPostExecute then resets the
         * button and closes the dialog.
         */
        private boolean mSuccess = true;
        private int mPercent = 0;
        /**
         * Becomes true once a progress value of 100 arrives; later updates then retitle the dialog
         * instead of updating the page.
         */
        private boolean mDownloaded = false;
        Boolean faster = false;
        /**
         * Identifier captured at construction, so progress stays tied to this product even after
         * mCateData is refilled.
         */
        private String mDownloadingIden;
        private final JSONObject jsObj;
        
        public SaveDataToFile(JSONObject js) {
            jsObj = js;
            mDownloadingIden = mCateData.get("product_identifier");
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            ALog.e("SaveDataToFile onPreExecute", "SaveDataToFile onPreExecute");
            // Reset first, so a cancel before the download is queued removes nothing.
            mDownloadId = DOWNLOAD_ID_NONE;
            if (mSavedDataDialog == null) {
                mSavedDataDialog = new ProgressDialog(WebStoreActivity.this);
                mSavedDataDialog.setTitle(getResources().getString(R.string.downloading));
                mSavedDataDialog.setMessage("0%");
                mSavedDataDialog.setCancelable(true);
                mSavedDataDialog.setCanceledOnTouchOutside(false);
                mSavedDataDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                mSavedDataDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setDownloadButton();
                        // Cancels whichever save task the field holds when the dialog is
                        // cancelled, which is the latest one.
                        mSaveDataToFile.cancel(true);
                        if (mSubAsync !=null) {
                            mSubAsync.cancel(true);
                        }
                        if (mDownloadId != DOWNLOAD_ID_NONE) {
                            try {
                                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                downloadManager.remove(mDownloadId);
                            } catch (SQLiteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                try
                {
                    ALog.e("SaveDataToFile onPreExecute","mSavedDataDialog:"+mSavedDataDialog);
                    mSavedDataDialog.show();
                }
                catch (Exception e)
                {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            }
            mDownloaded = false;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
           String url;
            try
            {
                // The pack URL comes from the buy response; if it is missing, the error is shown
                // on the UI thread and the task ends.
                url = jsObj.getString(DownloadCategoryActivity.PACK_URL_TAG);
            }
            catch (JSONException e)
            {
                ALog.e("TAG", "ERROR = " + e.getMessage());
                // dialogs and the web view must be touched on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtil.showDialog(WebStoreActivity.this, R.string.error, R.string.internet_error_message)
                                .show();
                        setDownloadButton();
                    }
                });
                return null;
            }
            if (!isCancelled()) {
                ALog.i("ProgressDownload onPostExecute", "DOWNLOAD URL: " + url);
                // download pack file
                int start = url.indexOf("=") + 1;
                String fileName = url.substring(start);
                ALog.d("ProgressDownload onPostExecute", "DOWNLOADED FILENAME: " + fileName);
                mCateData.put("fileName", fileName);
                Uri uri = Uri.parse(url);
                // Returns the queued id or -1; mCateData, now with fileName, goes along with the
                // request.
                mDownloadId = HttpUtils.downloadFile(WebStoreActivity.this, uri, mCateData);
                if (!isCancelled()) {
                    ALog.d("DownloadCategoryActivity.doInBackground", "downloadId=" + mDownloadId);
                    if (mDownloadId != -1)
                    {
                        // save fileName to file to reload table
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

                        // save preview byte to file
                        String imgUrl = mCateData.get("image");
                        // The preview comes from the image cache when present, otherwise from an
                        // async image load; either way the encoded bytes are stored with the
                        // metadata.
                        if (imgUrl != null && DownloadUtil.existImageCacheWithURL(WebStoreActivity.this, imgUrl))
                        {
                            ALog.i("URL Image", imgUrl + "  exist");
                            Bitmap previewBmp = DownloadUtil.getImageCacheFromURL(WebStoreActivity.this, imgUrl);
                            byte[] previewByte = EncodeImageUtil.encodeBitmap(previewBmp);
                            // Encodings over 1,000,000 bytes are redone with the preview encoder.
                            if (previewByte != null && previewByte.length > 1000000)
                            {
                                previewByte = EncodeImageUtil.encodeBitmapPreview(previewBmp);
                            }
                            categoryObj.setPreviewByte(previewByte);
                            categoryObj.setDownloadedTime(System.currentTimeMillis());
                            
                            saveCateObjToFile(mDownloadId, categoryObj);
                            
                        } else {
                            ALog.i("DownloadUtil Image", " DownloadUtil LoadImageTask");
                            // The callback writes the file later, on the image task's completion,
                            // using mDownloadId as it is then.
                            DownloadUtil.LoadImageTask async = new DownloadUtil.LoadImageTask(imgUrl, new DownloadUtil.LoadImageTaskCallback()
                            {
                                
                                @Override
                                public void onLoadImageComplete(Drawable drawable)
                                {
                                    byte[] previewByte = EncodeImageUtil.encodeDrawable(drawable);
                                    if (previewByte != null && previewByte.length > 1000000)
                                    {
                                        previewByte = EncodeImageUtil.encodeDrawablePreview(drawable);
                                    }
                                    categoryObj.setPreviewByte(previewByte);
                                    categoryObj.setDownloadedTime(System.currentTimeMillis());
                                    saveCateObjToFile(mDownloadId, categoryObj);
                                }
                            });
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                            {
                                async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            else
                            {
                                async.execute();
                            }
                        }
                    }
                    else
                    {
                        // Queueing failed; the poller below still starts.
                        mSuccess = false;
                    }
                    
                    if (!isCancelled()) {
                        // get and publish progress
                        mSubAsync = new AsyncTask<Void, Void, Void>()
                        {
                            @Override
                            protected Void doInBackground(Void... params)
                            {
                                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                double progress = 0;
                                int statusPauseCount = 0;
                                // Polls about every 100 ms until progress reaches 100, the poller
                                // is cancelled, the network drops, or the download row is gone.
                                // isCancelled here refers to the poller itself, so cancelling
                                // mSubAsync stops the loop.
                                while (progress < 100)
                                {
                                    if (!isCancelled()) {
                                        ALog.e("AsyncTask<Void, Void, Void>", "doInBackground____");
                                        if (!HttpUtils.internetAvailable(WebStoreActivity.this)) {
                                            break;
                                        }
                                        Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(mDownloadId));
                                        if (c != null && c.moveToFirst()) {
                                            int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                                            
                                            // Counts consecutive paused reads; any other status
                                            // resets the count. On KitKat the fifth paused read in
                                            // a row restarts the download, once per streak because
                                            // the test is for exactly 5.
                                            if (status == DownloadManager.STATUS_PAUSED) {
                                                statusPauseCount++;
                                                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && statusPauseCount == 5) {
                                                    ALog.i("mSubAsync", "VERSION_CODES:" + Build.VERSION.SDK_INT);
                                                    redownloadWhenSpecialError();
                                                }
                                            } else {
                                                statusPauseCount = 0;
                                            }
                                            
                                            int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                                            int downloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

                                            long size = c.getInt(sizeIndex);
                                            long downloaded = c.getInt(downloadedIndex);

                                            // A size of -1 means the total is not known yet, so
                                            // progress keeps its last value. With 512000 of
                                            // 2048000 bytes, progress is 25.0 and 25 is published.
                                            if (size != -1)
                                                progress = downloaded * 100.0 / size;
                                            ALog.e("", "progress: " + progress + "||size:" + size + "||downloaded:" + downloaded);
                                            Integer percent = (int) Math.round(progress);
                                            // Goes through the enclosing SaveDataToFile, so the
                                            // value reaches its onProgressUpdate only while this
                                            // product's detail page is shown.
                                            doProgress(percent);
                                            try
                                            {
                                                Thread.sleep(100);
                                            }
                                            catch (InterruptedException e)
                                            {
                                                ALog.e("TAG", "ERROR = " + e.getMessage());
                                            }
                                            // The cursor is closed on every pass, including the
                                            // final one.
                                            if (c != null && !c.isClosed())
                                            {
                                                c.close();
                                            }
                                        }
                                        else
                                        {
                                            if (c != null && !c.isClosed())
                                            {
                                                c.close();
                                            }
                                            break;
                                        }
                                    }
                                    else
                                    {
                                        break;
                                    }
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result)
                            {
                                super.onPostExecute(result);
                                // When polling ends without a cancel, the downloaded files are
                                // checked.
                                if (!isCancelled())
                                {
                                    try
                                    {
                                        CheckDownloadedFile checkDownloadedFile = new CheckDownloadedFile(WebStoreActivity.this,
                                                27);
                                        checkDownloadedFile.checkDownload();
                                    }
                                    catch (Exception e)
                                    {
                                        ALog.e("TAG", "ERROR = " + e.getMessage());
                                    }
                                }
                                
                            }

                        };

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                        {
                            mSubAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        else
                        {
                            mSubAsync.execute();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            ALog.e("DownloadCategoryActivity.SaveDataToFile", "onPostExecute");

            // Only the queue failure is handled here; the download itself is still running in the
            // poller when this method runs.
            if (!mSuccess)
            {
                try
                {
                    setDownloadButton();
                    if (mSavedDataDialog.isShowing())
                    {
                        mSavedDataDialog.dismiss();
                        mSavedDataDialog = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
            ALog.e("SaveDataToFile onProgressUpdate", "mSavedDataDialog:"+mSavedDataDialog+" Downloaded:"+ mDownloaded);
            // Before 100 percent the page's progress bar is updated; the value 100 itself still
            // reaches the page because the flag is set only at the end of this call.
            if (mDownloaded) { 
                if (mSavedDataDialog != null) {
                    mSavedDataDialog.setTitle(getResources().getString(R.string.saving));
                }
            } else {
                ALog.i("", "values[0]:"+values[0]);
                mWvStore.loadUrl(String.format(Locale.US, JS_UPDATE_PROGRESS, values[0]));
            }
            if (mSavedDataDialog != null) {
                mSavedDataDialog.setMessage(values[0] + "%");
            }
            if (values[0] == 100) {
                mDownloaded = true;
            }
           
        }

        /**
         * Publishes only while the shown detail identifier equals this download's identifier;
         * leaving the page or showing another product makes updates stop reaching the page and
         * dialog.
         */
        public void doProgress(int value)
        {
            if (mDownloadingIden.equals(mDetailIdentifier)) {
                publishProgress(value);
            }
        }

        public int getPercent()
        {
            return mPercent;
        }
        
        /**
         * Serializes the product metadata into the app's private data folder under the download id
         * as file name, for example "1234", then checks the downloaded files. An existing file
         * with that id is overwritten.
         */
        private void saveCateObjToFile(long downloadId, CategoryFileObject categoryObj) {
            File file;
            FileOutputStream fos;
            ObjectOutputStream oos = null;
            try {
                File folder = getDir("papedata", MODE_PRIVATE);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
               
                file = new File(folder, downloadId + "");
                
                fos = new FileOutputStream(file);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(categoryObj);
                ALog.e("SaveDataToFile onPostExecute", "SAVE FILENAME: " + downloadId);
                try
                {
                    CheckDownloadedFile checkDownloadedFile = new CheckDownloadedFile(WebStoreActivity.this,
                            27);
                    checkDownloadedFile.checkDownload();
                }
                catch (Exception e)
                {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            } catch (FileNotFoundException e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            } catch (IOException e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            } finally {
                if (oos != null) {
                    try {
                        // Flushing and closing the object stream also closes the file stream under
                        // it.
                        oos.flush();
                        oos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        
       
    }
    
    /**
     * Classifies single-pointer flings into four directions and reports each recognised one as
     * consumed. A fling needs over 100 pixels of travel and over 800 pixels per second; other
     * flings are not consumed.
     */
    private class CustomeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * tan 30° is √3/3, about 0.577; a fling counts as horizontal only when its angle to the x
         * axis is at most 30°. Moving 300 across and 100 down gives 0.333, which passes.
         */
        private final float TAN_30 = FloatMath.sqrt(3)/3;

        /**
         * Right-to-left swipes count only while the page is scrolled less than 200 pixels and the
         * touch started above y 200.
         */
        final float ICON_AREA_HEIGHT = 200;
        
        private CustomeGestureDetector() {
         }
        
        @Override
        public boolean onDown(MotionEvent e) {
            ALog.i(TAG, "CustomeGestureDetector: onDown");
            return super.onDown(e);
        }
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean isConsumedTouch = false;
            ALog.i(TAG, "CustomeGestureDetector: onFling");
            if (e1 != null && e2 != null && e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1) {
                float dx = Math.abs(e2.getX() - e1.getX());
                float dy = Math.abs(e2.getY() - e1.getY());
                // A purely vertical fling divides by zero and gives infinity, which fails the
                // horizontal tests.
                float tanAlpha = dy / dx;
                try {
                    if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800 && TAN_30 >= tanAlpha
                            && (mWvStore.getScrollY()<ICON_AREA_HEIGHT && ICON_AREA_HEIGHT > e1.getY())) {
                        // right to left swipe
                        ALog.i(TAG, "CustomeGestureDetector: right to left swipe e1.Y:"+e1.getY()+"\n"
                        + "Scroll Y"+mWvStore.getScrollY()+" Scale:"+mWvStore.getScaleY()+"\nContentHeight()"+mWvStore.getContentHeight());
                        isConsumedTouch =  true;
                    } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800
                          && TAN_30 >= tanAlpha) {
                        // left to right swipe
                        ALog.i(TAG, "CustomeGestureDetector: left to right swipe");
                        isConsumedTouch =  true;
                    } else if (e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 800 &&
                            mWvStore.getScrollY()  >= mWvStore.getScale()*(mWvStore.getContentHeight() - mWvStore.getHeight())) {
                        // bottom to top
                        ALog.i(TAG, "CustomeGestureDetector: bottom to top");
                        isConsumedTouch =  true;
                    } else if (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 800) {
                        // top to bottom
                        ALog.i(TAG, "CustomeGestureDetector: top to bottom");
                        isConsumedTouch =  true;
                    }
                } catch (Exception e) {
                }
            }
            return isConsumedTouch;
        }
    }
    
    // This listener is used for the purchase's callback
    private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            ALog.d("mPurchaseFinishedListener", "Result=" + result.isSuccess());

            // On a successful purchase the download starts as for a free product; a failed
            // purchase starts nothing.
            if (result.isSuccess()) {
                if (HttpUtils.internetAvailable(WebStoreActivity.this))
                {
                    mProgressDownload = new ProgressDownload(false);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    {
                        mProgressDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else
                    {
                        mProgressDownload.execute();
                    }
                }
                else
                {
                    DialogUtil.showDialog(
                            WebStoreActivity.this,
                            R.string.error,
                            R.string.internet_error_message)
                            .show();
                }
            } else if (result.isFailure()) {
            }
        }
    };
    
    /**
     * Methods called by page script through the bridge. They run on a WebView thread, not the UI
     * thread, so each WebView call is posted with runOnUiThread.
     */
    class MyJavaScriptInterface {
        @JavascriptInterface
        public void showProductIdentifiers(String identifiers){
            ALog.i("MyJavaScriptInterface", "showProductIdentifiers:"+identifiers);
            JSONArray arrProducts = new JSONArray();
            String[] arrIden = identifiers.split(",");
            for (int i = 0; i < arrIden.length; i++) {
                if (mIdentifiers.contains(arrIden[i])) {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("product_identifier", arrIden[i]);
                        jsonObj.put(PRICE_KEY, mPrices.get(mIdentifiers.indexOf(arrIden[i])));
                        arrProducts.put(jsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    mListIdentifiers.add(arrIden[i]);
                }
            }
            final String urlUpdatePrice = String.format(Locale.US, JS_UPDATE_PRICE, arrProducts.toString());
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    mWvStore.loadUrl(urlUpdatePrice);
                }
            });
            
            if (!mListIdentifiers.isEmpty()) {
                // Starts a query only when some identifiers lack a cached price; the callback
                // below clears the queue.
                mCategory.queryInventory(mListIdentifiers, mSetFeatureDataCallBack, null);
            }
            
        }
        
    }
    
    
    
    /**
     * Receives the billing inventory: keeps it for ownership checks, caches each new identifier
     * and price pair, sends the prices to the page and empties the pending queue. Identifiers
     * without SKU details are dropped from the queue without a price. A null inventory changes
     * nothing.
     */
    private Category.SetDataCallBack mSetFeatureDataCallBack = new Category.SetDataCallBack()
    {
        @Override
        public void setDataToList(Inventory inv, Dialog dialog)
        {
            ALog.i(TAG, "inventory:" + inv);
            if (inv != null) {
                try
                {
                    mInventory = inv;
                    JSONArray arrProducts = new JSONArray();
                    Iterator<String> iterator = mListIdentifiers.iterator();
                    while (iterator.hasNext()) {
                        final String iden = iterator.next();
                        if (inv.getSkuDetails(iden) != null) {
                            final String price = inv.getSkuDetails(iden).getPrice();
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("product_identifier", iden);
                            jsonObj.put(PRICE_KEY, price);
                            arrProducts.put(jsonObj);
                            // Checked first so a price requested twice is not cached twice and the
                            // parallel lists stay aligned.
                            if (!mIdentifiers.contains(iden)) {
                                mIdentifiers.add(iden);
                                mPrices.add(price);
                            }
                        }
                    }
                    mListIdentifiers.clear();
                    ALog.i(TAG, arrProducts.toString());
                    final String urlUpdatePrice = String.format(Locale.US, JS_UPDATE_PRICE, arrProducts.toString());
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            mWvStore.loadUrl(urlUpdatePrice);
                        }
                    });
                    
                    // The dialog passed by the query is closed once the prices are sent.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    
                }
                catch (Exception e)
                {
                    ALog.e(TAG, "ERROR = " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    };
    
    
}
