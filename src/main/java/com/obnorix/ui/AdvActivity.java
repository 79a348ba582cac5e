/*
 * Saves the current photo edit to an album in the background, then picks one advertisement and
 * shows it, or sends the user back to the home screen. The ad data comes from a JSON string in the
 * intent, or, when that extra is absent, from a server query built from the product list and
 * country. showMainFromJson chooses the ad: first an ad never shown before, earliest end time
 * first; otherwise the least recently shown one, gated by a frequency rule. That choice uses local
 * product and menu tables plus two counters in shared preferences. showMain then picks the display
 * type by rotating away from the type stored for that ad. onCreate must start SaveToAlbum, whose
 * completion triggers the selection, and toHomeScreen is the common exit.
 */
package com.obnorix.ui;

import com.obnorix.http.ServerUrl;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnorix.R;
import com.obnorix.config.Define;
import com.obnorix.custom.ALog;
import com.obnorix.db.table.TableAdvMenuC;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.db.table.TableFile;
import com.obnorix.db.table.TablePhoto;
import com.obnorix.db.table.TableProductAdv;
import com.obnorix.http.HttpUtils;
import com.obnorix.sgtk.SGTKClient;
import com.obnorix.smps.SMPSClient;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.highlight.HightlightImageButton;
import com.obnorix.ui.newphotos.NewEditPhotoActivity;
import com.obnorix.utils.AnalyticUtils;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.EncodeImageUtil;
import com.obnorix.utils.PapeUtils;
import com.obnorix.utils.SessionData;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as a dialog dismiss listener; onDismiss routes to toHomeScreen like the close
 * button.
 */
public class AdvActivity extends BaseActivity implements DialogInterface.OnDismissListener {

	/**
	 * MyWebClient uses PLAY_APP and PLAY_HTML to rewrite Play Store web links into the market
	 * scheme.
	 */
	public static final String PLAY_APP = "market://";
	public static final String PLAY_HTML = "https://play.google.com/store/apps/";
	/**
	 * Top-level keys of the ad response. When "B" is present it takes precedence over the "C"
	 * array.
	 */
	public static final String MENU_TYPE_B = "B";
	public static final String MENU_TYPE_C = "C";

	public static final String LAST_TYPE = "last_type";

	/**
	 * Holds the intent's ad JSON once SaveToAlbum.onPostExecute has parsed it.
	 */
	private JSONObject json;
	/**
	 * Replaced in onCreate by the intent's list extra. Entries are kept in their URL-encoded form:
	 * they are sent to the server, stored in the product table and decoded only for lookups in the
	 * B menu.
	 */
	private ArrayList<String> mListProduct = new ArrayList<String>();
	/**
	 * Set by showMain for the ad being shown; SaveImageCoupon reports the coupon save against this
	 * id.
	 */
	public int mAdvId;
	/**
	 * Image URL of the current coupon, set by showCoupon and downloaded by saveCouponToDatabase.
	 */
	public String mCouponImage = "";
	/**
	 * Set on the first coupon tap so later taps start no second save.
	 */
	public Boolean mCouponSaved = false;

	private SharedPreferences mSharedPreference;
	/**
	 * Read from the intent. When toHomeScreen runs while the activity is not in the foreground and
	 * this is true, the flag is written to preferences instead of navigating; onResume clears
	 * both.
	 */
	private boolean mUseAppNoApi = false;

	/**
	 * True from onResume until onPause; decides whether toHomeScreen navigates right away.
	 */
	private boolean mActiRunning;
	private String mAlbumName;
	/**
	 * Set by onPageFinished, then read and cleared inside the progress loop of onPageStarted.
	 */
	private boolean isPageFinished;
	/**
	 * Loaded once in onCreate. updateShowedCount and updateNotShowCount write preferences from
	 * these fields without changing them, so repeated calls within one instance write the same
	 * value.
	 */
	private int mAdvShowedCount;
	private int mAdvNotShowCount;

	public static final String ADV_NOT_SHOW_COUNT = "not_show_count";
	public static final String ADV_SHOWED_COUNT = "showed_count";

	private static final String TAG = "AdvActivity";

	/**
	 * Non-cancelable loading dialog shown while the interstitial loads.
	 */
	private ProgressDialog mAdDialog;

	/**
	 * Loading dialog shown by SaveToAlbum for the duration of the save.
	 */
	private Dialog pDialog;

	private WebView mWebviewAdv;
	private ScrollView mSvNormalAdv;
	private HightlightImageButton btnWebBack;
	private HightlightImageButton btnWebForward;
	private HightlightImageButton btnClose;
	private TextView savingTitle;
	private TextView advTitle;
	/**
	 * Used as a progress indicator: 20 at start, album-save progress above 20, page-load steps
	 * from 105 to 195, and 200 just before it is hidden.
	 */
	private SeekBar mSeekBar;

	public static final String ID_KEY = "id";
	public static final String FREQUENCE_KEY = "frequence";

	/**
	 * Each ad object holds its display blocks under this key, as "normal", "webview", "kiip",
	 * "coupon" and "admob"; showMain reads whichever are present.
	 */
	public static final String DISPLAY_KEY = "display_content";
	public static final String URL_KEY = "url";
	public static final String KIIP_INFO_KEY = "kiip_info";
	public static final String KIIP_IMAGE_KEY = "kiip_image";
	/**
	 * The normal block keeps image URLs under "images", their sizes under "thumbs_size" and click
	 * targets under "URLs", each keyed "1" to "3".
	 */
	public static final String IMAGES_KEY = "images";
	public static final String THUMB_SIZE_KEY = "thumbs_size";
	public static final String IMAGES_URL_KEY = "URLs";
	public static final String WIDTH_KEY = "width";
	public static final String HEIGHT_KEY = "height";

	/**
	 * A coupon block carries the page URL under "URL" and the saveable image under "image".
	 */
	public static final String URL_COUPON_KEY = "URL";
	public static final String URL_COUPON_IMAGE = "image";

	/**
	 * Parsed by timeToMilliseconds; JSON_ADV_KEY is the intent extra that carries a ready ad
	 * response and skips the server fetch.
	 */
	public static final String END_TIME_KEY = "end_time";
	public static final String JSON_ADV_KEY = "json_adv";

	public static final String USE_APP_NO_API_ADV = "use_no_app_api_adv";

	/**
	 * Name of the album that saved coupons go into; getCouponAlbum matches albums by this exact
	 * name.
	 */
	public static final String COUPON_ALBUM = "Coupon Album";
	public static final String LIST_PRODUCT_KEY = "list_product";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adv);

		// Permit-all turns off StrictMode thread checks, so the database calls the ad selection
		// makes on the UI thread are not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// setWebviewAdv attaches the client before any page is loaded, so every load drives the
		// progress and button callbacks.
		mWebviewAdv = ((WebView) findViewById(R.id.adv_webview));
		setWebviewAdv();
		// execute runs onPreExecute at once, but onPostExecute and progress updates arrive on the
		// UI thread after onCreate returns. By then the views and mListProduct assigned below are
		// set.
		new SaveToAlbum().execute(SavePhotoActivityNew.getTableAlbum());
		mSvNormalAdv = (ScrollView) findViewById(R.id.svAdvNormal);
		btnWebBack = (HightlightImageButton) findViewById(R.id.btn_web_back);
		btnWebForward = (HightlightImageButton) findViewById(R.id.btn_web_forward);
		btnClose = (HightlightImageButton) findViewById(R.id.btnClose);
		savingTitle = ((TextView) findViewById(R.id.saving_title));
		advTitle = ((TextView) findViewById(R.id.adv_title));
		// Initial state while saving: navigation and close hidden, saving title shown. Page
		// callbacks and the display methods reveal the buttons later.
		btnWebBack.setVisibility(View.INVISIBLE);
		btnWebForward.setVisibility(View.INVISIBLE);
		btnClose.setVisibility(View.INVISIBLE);
		savingTitle.setVisibility(View.VISIBLE);
		advTitle.setVisibility(View.INVISIBLE);
		mSeekBar = ((SeekBar) findViewById(R.id.activity_adv_seekbar));
		mSeekBar.setVisibility(View.VISIBLE);
		mSeekBar.setProgress(20);
		// Mode 0 is MODE_PRIVATE; the two counters drive the frequency gate in showMainFromJson.
		mSharedPreference = getSharedPreferences(SessionData.PAPE_PREFS, 0);
		mAdvShowedCount = mSharedPreference.getInt(ADV_SHOWED_COUNT, 0);
		mAdvNotShowCount = mSharedPreference.getInt(ADV_NOT_SHOW_COUNT, 0);
		mUseAppNoApi = getIntent().getBooleanExtra("use_app_no_api", false);
		mAlbumName = getIntent().getStringExtra("AlbumName");
		mListProduct = getIntent().getStringArrayListExtra(LIST_PRODUCT_KEY);
	}

	@Override
	protected void onStop() {
		// Dismisses the interstitial loading dialog so it does not stay attached once the activity
		// is no longer visible.
		if (mAdDialog != null && mAdDialog.isShowing()) {
			mAdDialog.dismiss();
		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Marks the activity as foreground, which lets toHomeScreen navigate directly again.
		mActiRunning = true;
		if (mSharedPreference == null) {
			mSharedPreference = getSharedPreferences(SessionData.PAPE_PREFS, 0);
		}
		// A stored flag means toHomeScreen ran in the background with mUseAppNoApi set. Clearing
		// the field and the key makes the next toHomeScreen navigate; this method does not
		// navigate itself.
		boolean useAppNoApi = mSharedPreference.getBoolean(
				USE_APP_NO_API_ADV, false);
		ALog.i("onresume", "useAppNoApi:" + useAppNoApi);
		if (useAppNoApi) {
			mUseAppNoApi = false;
			mSharedPreference.edit().remove(USE_APP_NO_API_ADV).commit();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Ends the foreground state and finishes the progress bar; after 500 ms the bar is hidden
		// and close is shown.
		mActiRunning = false;
		mSeekBar.setProgress(200);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mSeekBar.setVisibility(View.GONE);
				btnClose.setVisibility(View.VISIBLE);
				savingTitle.setVisibility(View.INVISIBLE);
			}
		}, 500L);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// After the default back handling, puts the toolbar into the same state as onPageFinished:
		// buttons shown, on or off icons from the WebView history, progress completed, then
		// hidden.
		super.onBackPressed();
		btnWebBack.setVisibility(View.VISIBLE);
		btnWebForward.setVisibility(View.VISIBLE);
		btnClose.setVisibility(View.VISIBLE);
		savingTitle.setVisibility(View.INVISIBLE);
		advTitle.setVisibility(View.VISIBLE);
		if (mWebviewAdv.canGoBack()) {
			btnWebBack.setImageDrawable(getResources().getDrawable(
					R.drawable.web_back_on));
		} else {
			btnWebBack.setImageDrawable(getResources().getDrawable(
					R.drawable.web_back_off));
		}
		if (mWebviewAdv.canGoForward()) {
			btnWebForward.setImageDrawable(getResources().getDrawable(
					R.drawable.web_next_on));
		} else {
			btnWebForward.setImageDrawable(getResources().getDrawable(
					R.drawable.web_next_off));
		}
		mSeekBar.setProgress(200);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mSeekBar.setVisibility(View.GONE);
				btnClose.setVisibility(View.VISIBLE);
			}
		}, 500L);
	}

	/**
	 * Removes the browser marker from a link; only the first matching form is stripped, in all its
	 * occurrences. Example: "p?k=1&target=_browser" becomes "p?k=1", "p?target=_browser&k=1"
	 * becomes "p?k=1", and "p/?target=_browser" becomes "p".
	 */
	public String getUrlWithOutBrowserParam(String url) {
		String newUrl;
		if (url.contains("target=_browser&")) {
			newUrl = url.replace("target=_browser&", "");
		} else if (url.contains("&target=_browser")) {
			newUrl = url.replace("&target=_browser", "");
		} else if (url.contains("/?target=_browser")) {
			newUrl = url.replace("/?target=_browser", "");
		} else {
			newUrl = url.replace("?target=_browser", "");
		}
		ALog.i(TAG, "getUrlWithOutBrowserParam: new Url:" + newUrl);
		return newUrl;

	}

	/**
	 * Picks one ad from the response and shows it, recording the result in the product table (B)
	 * or the menu table (C). Never-shown ads win, chosen by earliest end time. Otherwise the least
	 * recently shown ad is used if the frequency rule allows it; if not, a skip is counted and the
	 * user goes home.
	 */
	public void showMainFromJson(JSONObject jsObj) {
		JSONArray cMenu = null;
		JSONObject bMenu = null;
		String lastType = null;
		try {
			// Each lookup failure is only logged and leaves its variable null; the branch taken
			// depends on which key was found.
			cMenu = jsObj.getJSONArray(MENU_TYPE_C);
		} catch (JSONException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		try {
			bMenu = jsObj.getJSONObject(MENU_TYPE_B);
		} catch (JSONException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		if (bMenu != null) {
			// Menu B
			ArrayList<String> listProductDb = TableProductAdv
					.getAllProductId(SessionData.getReadableDb());

			// Parallel lists: listProductHasAdv.get(i) is the encoded product of listJsObj.get(i).
			// A product with three ads appears three times, so sizes count ads, not products.
			ArrayList<String> listProductHasAdv = new ArrayList<String>();
			ArrayList<JSONObject> listJsObj = new ArrayList<JSONObject>();

			// get products that have adv
			for (String productId : mListProduct) {
				String productIdDecode;
				try {
					// Decoding is only for the key lookup. A product with no entry gets an empty
					// array from getJsonArrayFromJSONObject and adds nothing.
					productIdDecode = URLDecoder.decode(productId, "utf-8");
					JSONArray jsArr = getJsonArrayFromJSONObject(bMenu,
							productIdDecode);
					for (int i = 0; i < jsArr.length(); i++) {
						try {
							listJsObj.add(jsArr.getJSONObject(i));
							listProductHasAdv.add(productId);
						} catch (JSONException e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
				} catch (UnsupportedEncodingException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}

			// get product never show
			ArrayList<String> listProductNeverShow = new ArrayList<String>();
			ArrayList<JSONObject> listJsObjNeverShow = new ArrayList<JSONObject>();

			// Membership is tested by product. An ad whose product is already in the table has its
			// row, found by ad id, counted one more time; an ad of an unknown product becomes a
			// never-shown candidate.
			for (int i = 0; i < listProductHasAdv.size(); i++) {
				String productId = listProductHasAdv.get(i);
				ALog.e("advactivity", "productId:" + productId);
				if (!listProductDb.contains(productId)) {
					listProductNeverShow.add(productId);
					listJsObjNeverShow.add(listJsObj.get(i));
				} else {
					try {
						int advId = listJsObj.get(i).getInt(ID_KEY);
						TableProductAdv productAdv = TableProductAdv
								.getProductAdvById(
										SessionData.getReadableDb(), advId);
						productAdv.setCount(productAdv.getCount() + 1);
						TableProductAdv.updateProductAdv(
								SessionData.getWriteableDb(), productAdv);
						ALog.e("update product", productId + " ID:" + advId);
					} catch (JSONException e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
				}
			}

			// check if exist product not show
			if (listProductNeverShow.size() != 0) {

				// End times are collected per candidate, with -1 when end_time is missing;
				// getMinValueInList skips non-positive values except in first place.
				ArrayList<Long> listEndDate = new ArrayList<Long>();

				for (int i = 0; i < listProductNeverShow.size(); i++) {

					String endTime = getStringFromJSONObject(
							listJsObjNeverShow.get(i), END_TIME_KEY);
					if (endTime != null) {
						listEndDate.add(timeToMilliseconds(endTime));
					} else {
						listEndDate.add((long) -1);
					}

				}
				// get adv that will end first
				int index = listEndDate
						.indexOf(getMinValueInList(listEndDate));
				// indexOf returns the first position of the minimum, so ties go to the earlier
				// candidate.
				String productShow = listProductNeverShow.get(index);
				JSONObject jsObjShow = listJsObjNeverShow.get(index);
				try {
					int advId = jsObjShow.getInt(ID_KEY);
					// The row is inserted before showing, so the product counts as shown from now
					// on. Type and time are filled in only when showMain returns a type.
					TableProductAdv productAdv = new TableProductAdv(advId,
							productShow, System.currentTimeMillis(), null);
					TableProductAdv.insertProductAdv(
							SessionData.getWriteableDb(), productAdv);
					ALog.e("product show encode", productShow);
					lastType = showMain(jsObjShow, null);
					if (lastType != null) {
						productAdv.setLastType(lastType);
						productAdv.setLastShowTime(System.currentTimeMillis());
						TableProductAdv.updateProductAdv(
								SessionData.getWriteableDb(), productAdv);
					}
				} catch (JSONException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}

			} else {
				// get frequence adv
				int frequence = 0;
				// Takes the largest frequence of all candidate ads. Each ad must carry the key as
				// an integer or numeric string, because the value is passed straight to parseInt.
				for (JSONObject json : listJsObj) {
					int frequenceJson = Integer.parseInt(getStringFromJSONObject(
							json, FREQUENCE_KEY));
					if (frequence < frequenceJson) {
						frequence = frequenceJson;
					}
				}
				ALog.i("frequence", frequence + "__");
				// With no ad for any listed product, a skip is counted and the user goes home.
				if (listProductHasAdv.size() > 0) {

					// The first loop seeds lastShowTime with the first positive show time. The
					// second finds the smallest positive one, defaulting to the first entry when
					// none is positive. Example: times [0, 500, 300] give seed 500, then 300, so
					// product index 2 is chosen. Errors for one ad, such as a missing row, skip
					// that ad.
					String productShow = listProductHasAdv.get(0);
					long lastShowTime = 0;
					for (int i = 0; i < listJsObj.size(); i++) {
						try {
							int advId = listJsObj.get(i).getInt(ID_KEY);
							lastShowTime = TableProductAdv.getProductAdvById(
									SessionData.getReadableDb(), advId)
									.getLastShowTime();
							if (lastShowTime > 0)
								break;
						} catch (Exception e) {

							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
					for (int i = 0; i < listJsObj.size(); i++) {
						try {
							int advId = listJsObj.get(i).getInt(ID_KEY);
							long lastTime = TableProductAdv.getProductAdvById(
									SessionData.getReadableDb(), advId)
									.getLastShowTime();
							if (lastTime > 0) {
								if (lastShowTime > lastTime) {
									lastShowTime = lastTime;
									productShow = listProductHasAdv.get(i);

								}
							}
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}

					}
					ALog.e("product show encode", productShow); // product shown least recently
					// Reloads every ad of the chosen product, not just the ones collected above.
					ArrayList<JSONObject> listJsObjOfProduct = new ArrayList<JSONObject>();
					try {
						String productIdDecode = URLDecoder.decode(
								productShow, "utf-8");
						JSONArray jsArr = getJsonArrayFromJSONObject(bMenu,
								productIdDecode);
						for (int i = 0; i < jsArr.length(); i++) {
							try {
								listJsObjOfProduct.add(jsArr.getJSONObject(i));
							} catch (JSONException e) {
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
						}
					} catch (UnsupportedEncodingException e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}

					ArrayList<JSONObject> listJsObjOfProductNeverShow = new ArrayList<JSONObject>();
					// Ads of the chosen product whose id has no row yet are the never-shown ads of
					// that product.
					ArrayList<Integer> listIdOfProductDb = TableProductAdv
							.getAllAdvIdOfProduct(SessionData.getReadableDb(),
									productShow);
					for (JSONObject json : listJsObjOfProduct) {
						int advId = getIntFromJSONObject(json, ID_KEY);
						if (!listIdOfProductDb.contains(advId)) {
							listJsObjOfProductNeverShow.add(json);
						}
					}
					if (!listJsObjOfProductNeverShow.isEmpty()) {
						ArrayList<Long> listEndDate = new ArrayList<Long>();
						for (JSONObject json : listJsObjOfProductNeverShow) {
							String endTime = getStringFromJSONObject(json,
									END_TIME_KEY);
							if (endTime != null) {
								listEndDate
										.add(timeToMilliseconds(endTime));
							} else {
								listEndDate.add((long) -1);
							}

						}
						int index = listEndDate.indexOf(getMinValueInList(listEndDate));
						JSONObject jsObjShow = listJsObjOfProductNeverShow.get(index);
						int advId = getIntFromJSONObject(jsObjShow, ID_KEY);
						// getIntFromJSONObject yields 0 for a missing id, so an ad without a
						// positive id is neither recorded nor shown.
						if (advId > 0) {
							TableProductAdv productAdv = new TableProductAdv(advId,
									productShow, System.currentTimeMillis(), null);
							TableProductAdv.insertProductAdv(
									SessionData.getWriteableDb(), productAdv);
							ALog.e("product show encode", productShow);
							lastType = showMain(jsObjShow, null);
							if (lastType != null) {
								productAdv.setLastType(lastType);
								productAdv.setLastShowTime(System
										.currentTimeMillis());
								TableProductAdv.updateProductAdv(
										SessionData.getWriteableDb(), productAdv);
							}
						}
					} else {
						// Every ad of the product has been shown; the one whose last show time is
						// smallest, under getMinValueInList's rules, is picked.
						ArrayList<Long> listShowedTime = new ArrayList<Long>();
						for (JSONObject json : listJsObjOfProduct) {
							int advId = getIntFromJSONObject(json, ID_KEY);
							listShowedTime.add(TableProductAdv
									.getProductAdvById(
											SessionData.getWriteableDb(), advId)
									.getLastShowTime());
						}

						int index = listShowedTime
								.indexOf(getMinValueInList(listShowedTime));
						JSONObject jsShow = listJsObjOfProduct.get(index);
						TableProductAdv productAdv = TableProductAdv
								.getProductAdvById(SessionData.getReadableDb(),
										getIntFromJSONObject(jsShow, ID_KEY));
						// Frequency gate, with n = number of B ads found and the counters changed
						// only by normal or webview shows and by skips. For frequence 5 and n 2
						// starting from zero, runs 1–3 skip (not-shown 1, 2, 3). Run 4 shows (3 ≥
						// 5−2), run 5 shows (2 > 1 showed), and run 6 skips (2 > 2 fails),
						// resetting showed to 0.
						if (listProductHasAdv.size() >= frequence) {
							lastType = showMain(jsShow,
									productAdv.getLastType());
						} else if (mAdvShowedCount > 0) {
							if (listProductHasAdv.size() > mAdvShowedCount) {
								lastType = showMain(jsShow,
										productAdv.getLastType());
							} else {
								updateNotShowCount();
								toHomeScreen();
							}
						} else {
							if (mAdvNotShowCount >= (frequence - listProductHasAdv
									.size())) {
								lastType = showMain(jsShow,
										productAdv.getLastType());
							} else {
								updateNotShowCount();
								toHomeScreen();
							}
						}

						// Only a returned type updates the row, so its last type and show time
						// feed the next rotation and recency choice.
						if (lastType != null) {
							productAdv.setLastType(lastType);
							productAdv.setLastShowTime(System
									.currentTimeMillis());
							TableProductAdv.updateProductAdv(
									SessionData.getWriteableDb(), productAdv);
						}

					}

				} else {

					updateNotShowCount();
					toHomeScreen();
				}

			}
		} else {

			// Menu C
			ArrayList<Integer> listIdAdvMenuCDb = TableAdvMenuC
					.getAllAdvMenuCId(SessionData.getReadableDb());

			// Parallel lists of C ad ids and their objects; an entry whose id cannot be read is
			// dropped from both.
			ArrayList<Integer> listIdResponse = new ArrayList<Integer>();
			ArrayList<JSONObject> listJsMenuC = new ArrayList<JSONObject>();
			for (int i = 0; i < cMenu.length(); i++) {
				try {
					JSONObject json = cMenu.getJSONObject(i);
					int id = Integer.parseInt(json.getString(ID_KEY));
					listIdResponse.add(id);
					listJsMenuC.add(json);

				} catch (JSONException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}

			// Ids with no row are never-shown candidates; the others have their row counted one
			// more time.
			ArrayList<Integer> listIdNeverShown = new ArrayList<Integer>();
			for (int id : listIdResponse) {
				if (!listIdAdvMenuCDb.contains(id)) {
					listIdNeverShown.add(id);
				} else {
					TableAdvMenuC advMenuC = TableAdvMenuC.getAdvMenuC(
							SessionData.getReadableDb(), id);
					advMenuC.setCount(advMenuC.getCount() + 1);
					TableAdvMenuC.updateAdvMenuC(SessionData.getWriteableDb(),
							advMenuC);
				}
			}

			if (listIdNeverShown.size() != 0) {
				ArrayList<Long> listEndDate = new ArrayList<Long>();
				for (int id : listIdNeverShown) {
					try {
						// A missing end_time throws here, and the catch records -1 for that id.
						String endTime = listJsMenuC.get(listIdResponse.indexOf(id)).getString(END_TIME_KEY);
						listEndDate.add(timeToMilliseconds(endTime));
					} catch (JSONException e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
						listEndDate.add((long) -1);
					}
				}
				int index = listEndDate.indexOf(getMinValueInList(listEndDate));
				int idShow = listIdNeverShown.get(index);
				JSONObject jsObjShow = listJsMenuC.get(listIdResponse
						.indexOf(idShow));
				// Inserted before showing, like the B path, so the id counts as shown even if
				// showMain returns nothing.
				TableAdvMenuC advMenuC = new TableAdvMenuC(idShow,
						System.currentTimeMillis(), null);
				TableAdvMenuC.insertAdvMenuC(SessionData.getWriteableDb(),
						advMenuC);
				lastType = showMain(jsObjShow, null);
				if (lastType != null) {
					advMenuC.setLastType(lastType);
					advMenuC.setLastShowTime(System.currentTimeMillis());
					TableAdvMenuC.updateAdvMenuC(SessionData.getWriteableDb(),
							advMenuC);
				}
			} else {
				// get frequence
				int frequence = 0;

				// Largest frequence among all C ads, parsed like the B path.
				for (JSONObject json : listJsMenuC) {
					int frequenceJson = Integer.parseInt(getStringFromJSONObject(
							json, FREQUENCE_KEY));
					if (frequence < frequenceJson) {
						frequence = frequenceJson;
					}
				}

				if (listIdResponse.size() > 0) {
					ALog.i("adv C show", listIdResponse.size() + "_");
					// Unlike the B path, times are compared without skipping zero. Example: [500,
					// 0, 300] selects the second id, since 0 replaces 500 and 300 is not smaller.
					int idShow = listIdResponse.get(0);
					long lastShowTime = (TableAdvMenuC.getAdvMenuC(
							SessionData.getReadableDb(),
							listIdResponse.get(0))).getLastShowTime();
					long lastTime;
					for (int i = 1; i < listIdResponse.size(); i++) {
						lastTime = (TableAdvMenuC.getAdvMenuC(
								SessionData.getReadableDb(),
								listIdResponse.get(i))).getLastShowTime();
						if (lastShowTime > lastTime) {
							lastShowTime = lastTime;
							idShow = listIdResponse.get(i);
						}
					}
					JSONObject jsShow = listJsMenuC.get(listIdResponse
							.indexOf(idShow));
					TableAdvMenuC advMenuC = TableAdvMenuC.getAdvMenuC(
							SessionData.getReadableDb(), idShow);
					// Same gate as the B path, with n counting C ads.
					if (listIdResponse.size() >= frequence) {
						lastType = showMain(jsShow, advMenuC.getLastType());
					} else if (mAdvShowedCount > 0) {
						if (listIdResponse.size() > mAdvShowedCount) {
							lastType = showMain(jsShow,
									advMenuC.getLastType());
						} else {
							updateNotShowCount();
							toHomeScreen();
						}
					} else {
						if (mAdvNotShowCount >= (frequence - listIdResponse
								.size())) {
							lastType = showMain(jsShow,
									advMenuC.getLastType());
						} else {
							updateNotShowCount();
							toHomeScreen();
						}
					}
					if (lastType != null) {
						advMenuC.setLastType(lastType);
						advMenuC.setLastShowTime(System.currentTimeMillis());
						TableAdvMenuC.updateAdvMenuC(
								SessionData.getWriteableDb(), advMenuC);
					}
				} else {
					updateNotShowCount();
					toHomeScreen();
				}
			}
		}

	}

	/**
	 * Expects "yyyy-MM-dd HH:mm:ss" or any form that yields at least 14 digits once '-', ' ' and
	 * ':' are removed. Fields are read by position and set in the device's default time zone.
	 */
	public long timeToMilliseconds(String time) {
		String result = time.replace("-", "").replace(" ", "").replace(":", "");
		int year = Integer.parseInt(result.substring(0, 4));
		int month = Integer.parseInt(result.substring(4, 6));
		int day = Integer.parseInt(result.substring(6, 8));
		int hour = Integer.parseInt(result.substring(8, 10));
		int minute = Integer.parseInt(result.substring(10, 12));
		int second = Integer.parseInt(result.substring(12, 14));
		Calendar calendar = Calendar.getInstance();
		// Calendar months are zero-based
		calendar.set(year, month - 1, day, hour, minute, second);
		return calendar.getTimeInMillis();
	}

	/**
	 * Returns the smallest positive value, but the first element seeds the minimum
	 * unconditionally, and an empty list gives 0. Example: [1500, -1, 1200] gives 1200, while [-1,
	 * 1700, 1500] gives -1, because no positive value is below -1.
	 */
	public long getMinValueInList(ArrayList<Long> listEndTime) {
		long min;
		if (listEndTime.size() == 0) {
			min = 0;
		} else {
			min = listEndTime.get(0);
			for (long value : listEndTime) {
				if (value < min && value > 0)
					min = value;
			}

		}
		return min;
	}

	/**
	 * Sets showed to the loaded count plus one and clears the skip count; each edit commits on its
	 * own.
	 */
	public void updateShowedCount() {
		mSharedPreference.edit().putInt(ADV_SHOWED_COUNT, (mAdvShowedCount + 1))
				.commit();
		mSharedPreference.edit().putInt(ADV_NOT_SHOW_COUNT, 0).commit();
	}

	/**
	 * Mirror of updateShowedCount: clears the showed count and stores the loaded skip count plus
	 * one.
	 */
	public void updateNotShowCount() {
		mSharedPreference.edit().putInt(ADV_SHOWED_COUNT, 0).commit();
		mSharedPreference.edit()
				.putInt(ADV_NOT_SHOW_COUNT, (mAdvNotShowCount + 1)).commit();
	}

	/**
	 * Sets mAdvId, then reads every display block, each null when absent. Fallback orders: after
	 * webview, try kiip, admob, normal, webview. After normal, try webview, kiip, admob, normal.
	 * After vpon, popad or admob, try webview, kiip, normal, admob. With no type, kiip, or coupon
	 * without a block, try coupon, normal, webview, admob, kiip.
	 */
	public String showMain(JSONObject jsShow, String lastType) {
		int advId = getIntFromJSONObject(jsShow, ID_KEY);
		mAdvId = advId;
		JSONObject jsDisplay = getJsonFromJSONObject(jsShow, DISPLAY_KEY);
		JSONObject jsNormal = getJsonFromJSONObject(jsDisplay, "normal");
		JSONObject jsWebview = getJsonFromJSONObject(jsDisplay, "webview");
		JSONObject jsKiip = getJsonFromJSONObject(jsDisplay, "kiip");
		JSONObject jsCoupon = getJsonFromJSONObject(jsDisplay, "coupon");
		JSONObject jsAdmob = getJsonFromJSONObject(jsDisplay, "admob");
		ALog.e("showMain", "lastType: " + lastType);
		// Display types rotate by the type shown last time, and the returned type is what the
		// caller stores. A kiip result goes straight home, so it leads back to the coupon-first
		// order, as does "coupon" with no coupon block. When no branch matches, nothing is
		// shown and the incoming type is returned unchanged.
		if (lastType == null || lastType.equals("kiip")
				|| (lastType.equals("coupon") && jsCoupon == null)) {
			if (jsCoupon != null) {
				showCoupon(jsCoupon, advId);
				lastType = "coupon";
			} else if (jsNormal != null) {
				showNormalMain(jsNormal, advId);
				lastType = "normal";
			} else if (jsWebview != null) {
				showWebviewMain(jsWebview, advId);
				lastType = "webview";
			} else if (jsAdmob != null) {
				showAdmobInterstitial(advId);
				lastType = "admob";
			} else if (jsKiip != null) {
				showKiipMain(jsKiip, advId);
				lastType = "kiip";
			} else {
				// No block present: a skip is counted, and the null type is returned so the caller
				// records nothing.
				updateNotShowCount();
				toHomeScreen();
			}
		} else if (lastType.equals("webview")) {
			if (jsKiip != null) {
				showKiipMain(jsKiip, advId);
				lastType = "kiip";
			} else if (jsAdmob != null) {
				showAdmobInterstitial(advId);
				lastType = "admob";
			} else if (jsNormal != null) {
				showNormalMain(jsNormal, advId);
				lastType = "normal";
			} else if (jsWebview != null) {
				showWebviewMain(jsWebview, advId);
				lastType = "webview";
			} else {
				updateNotShowCount();
				toHomeScreen();
			}
		} else if (lastType.equals("normal")) {
			if (jsWebview != null) {
				showWebviewMain(jsWebview, advId);
				lastType = "webview";
			} else if (jsKiip != null) {
				showKiipMain(jsKiip, advId);
				lastType = "kiip";
			} else if (jsAdmob != null) {
				showAdmobInterstitial(advId);
				lastType = "admob";
			} else if (jsNormal != null) {
				showNormalMain(jsNormal, advId);
				lastType = "normal";
			} else {
				updateNotShowCount();
				toHomeScreen();
			}
		} else if (lastType.equals("vpon")) {
			if (jsWebview != null) {
				showWebviewMain(jsWebview, advId);
				lastType = "webview";
			} else if (jsKiip != null) {
				showKiipMain(jsKiip, advId);
				lastType = "kiip";
			} else if (jsNormal != null) {
				showNormalMain(jsNormal, advId);
				lastType = "normal";
			} else if (jsAdmob != null) {
				showAdmobInterstitial(advId);
				lastType = "admob";
			} else {
				updateNotShowCount();
				toHomeScreen();
			}
		} else if (lastType.equals("popad")) {
			if (jsWebview != null) {
				showWebviewMain(jsWebview, advId);
				lastType = "webview";
			} else if (jsKiip != null) {
				showKiipMain(jsKiip, advId);
				lastType = "kiip";
			} else if (jsNormal != null) {
				showNormalMain(jsNormal, advId);
				lastType = "normal";
			} else if (jsAdmob != null) {
				showAdmobInterstitial(advId);
				lastType = "admob";
			} else {
				updateNotShowCount();
				toHomeScreen();
			}
		} else if (lastType.equals("admob")) {
			if (jsWebview != null) {
				showWebviewMain(jsWebview, advId);
				lastType = "webview";
			} else if (jsKiip != null) {
				showKiipMain(jsKiip, advId);
				lastType = "kiip";
			} else if (jsNormal != null) {
				showNormalMain(jsNormal, advId);
				lastType = "normal";
			} else if (jsAdmob != null) {
				showAdmobInterstitial(advId);
				lastType = "admob";
			} else {
				updateNotShowCount();
				toHomeScreen();
			}
		} else if (lastType.equals("coupon") && jsCoupon != null) {
			showCoupon(jsCoupon, advId);
			lastType = "coupon";
		}
		return lastType;
	}

	/**
	 * Closes the ad first via onBtnCloseClick, then starts the save. The task keeps running while
	 * the activity finishes and reads mAdvId and mCouponImage from this instance.
	 */
	public void onClickCoupon(View v) {
		if (!mCouponSaved) {
			mCouponSaved = true;
			onBtnCloseClick(null);
			new SaveImageCoupon().execute();
		}
	}

	/**
	 * Downloads the coupon image and stores it as a file row plus a photo row in the album. An
	 * album with id 0 is replaced by a fresh lookup by name, which finds the album a previous
	 * getCouponAlbum call inserted.
	 */
	public void saveCouponToDatabase(TableAlbum album) {
		try {
			if (album.getId() == 0) {
				album = getCouponAlbum();
			}

			SQLiteDatabase db = SessionData.getWriteableDb();
			// The download happens before any insert, so a connection failure leaves no rows
			// behind.
			Bitmap bm = bitmapFromUrl(mCouponImage);

			byte[] photoData = EncodeImageUtil.encodeBitmapPreview(bm);

			TableFile file = new TableFile();

			file.setAlbumId(album.getId());
			Calendar c = Calendar.getInstance();
			file.setCreatedTime(c.getTime().toString());
			file.setLastUpdateTime(c.getTime().toString());
			file.setPreviewBytes(photoData);
			file.setIsDeleted(0);
			TableFile.insertFile(db, file);

			// Links the photo to the file just inserted by reading the last file id, so no other
			// file insert may run in between.
			int fileId = TableFile.getLastFileIdInDb(SessionData
					.getWriteableDb());
			TablePhoto photo = new TablePhoto();
			photo.setFileId(fileId);
			byte[] picData = photoData;
			photo.setBytes(picData);
			int mWidth = 0;
			int mHeight = 0;
			SharedPreferences prefs = getSharedPreferences(
					NewEditPhotoActivity.class.getSimpleName(), 0);
			// Uses the photo view size the editor stored, under its keys as spelled there; when
			// both are 0 the full display size is used.
			mWidth = prefs.getInt("phtotoview_width", 0);
			mHeight = prefs.getInt("photoview_height", 0);
			if (mWidth == 0 && mHeight == 0) {
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					display.getSize(size);
					mWidth = size.x;
					mHeight = size.y;
				} else {
					mWidth = display.getWidth(); // deprecated
					mHeight = display.getHeight(); // deprecated
				}
			}

			float mPosX = (float) mWidth / 2;
			float mPosY = (float) mHeight / 2;
			photo.setPosX(mPosX);
			photo.setPosY(mPosY);

			// Fit-inside zoom is the smaller ratio. Example: view 1080×1920 and bitmap 540×1200
			// give scaleW 2.0 and scaleH 1.6, so zoom is 1.6.
			float scaleW = (float) (mWidth) / (float) (bm.getWidth());
			float scaleH = (float) (mHeight) / (float) (bm.getHeight());
			ALog.e("", "scaleW: " + scaleW + " - scaleH: " + scaleH
					+ " - mWidth: " + mWidth + " - mHeight: " + mHeight
					+ " - bm.getWidth(): " + bm.getWidth()
					+ " - bm.getHeight(): " + bm.getHeight());
			if (scaleW > scaleH) {
				photo.setZoomLevel(scaleH);
			} else {
				photo.setZoomLevel(scaleW);
			}
			photo.setRotation(0);
			photo.setZOrder(0);

			TablePhoto.insertPhoto(db, photo);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Connects to the result of ServerUrl.of for the encoded URL and decodes the body.
	 * BitmapFactory returns null for undecodable data, and the stream and connection are closed in
	 * either case.
	 */
	public Bitmap bitmapFromUrl(String url) throws IOException {
		HttpURLConnection connLoad = (HttpURLConnection) new URL(ServerUrl.of(encodeURL(url))).openConnection();
		try {
			connLoad.connect();
			InputStream input = connLoad.getInputStream();
			try {
				Bitmap mBitmap = BitmapFactory.decodeStream(input);
				return mBitmap;
			} finally {
				input.close();
			}
		} finally {
			connLoad.disconnect();
		}
	}

	/**
	 * Only the last path segment is encoded, and every occurrence of that text in the URL is
	 * replaced. For example, ".../dir/a b.png" becomes ".../dir/a%20b.png".
	 */
	public String encodeURL(String url) {
		try {
			String[] splitUrl = url.split("\\/");
			String urlEncoder = URLEncoder.encode(
					splitUrl[splitUrl.length - 1], "utf-8").replace("+", "%20");
			url = url.replace(splitUrl[splitUrl.length - 1], urlEncoder);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Returns the first non-draft album with the coupon name, or inserts one. Insert errors are
	 * only logged, and the new object is returned either way.
	 */
	public TableAlbum getCouponAlbum() {
		ArrayList<TableAlbum> albums = TableAlbum
				.getAllAlbumsWithoutDraft(SessionData.getWriteableDb());
		for (TableAlbum tableAlbum : albums) {
			if (tableAlbum.getName().equals(COUPON_ALBUM)) {
				return tableAlbum;
			}
		}
		TableAlbum newAlbum = new TableAlbum();
		newAlbum.setName(COUPON_ALBUM);
		newAlbum.setIsDefault(false);
		newAlbum.setIsDraft(false);
		try {
			TableAlbum.insertAlbum(SessionData.getWriteableDb(), newAlbum);
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		for (TableAlbum tableAlbum : albums) {
			if (tableAlbum.getName().equals(COUPON_ALBUM)) {
				return tableAlbum;
			}
		}
		AnalyticUtils.sendEvent("AdvActivity", "createCouponAlbum ",
				"Done", 1);
		return newAlbum;
	}

	/**
	 * Reports the coupon save for the current ad, then stores the image, off the UI thread.
	 */
	public class SaveImageCoupon extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			HttpUtils.postSaveAdvCoupon(2, mAdvId);
			TableAlbum album = getCouponAlbum();
			saveCouponToDatabase(album);
			return null;
		}

	}

	public void showCoupon(JSONObject jsShow, int advId) {
		// Coupon displays do not call updateShowedCount, so they leave both frequency counters
		// unchanged.
		HttpUtils.postAdvView(2, advId);
		mWebviewAdv.setVisibility(View.VISIBLE);
		mSvNormalAdv.setVisibility(View.GONE);

		// The coupon layout is shown together with the WebView; its click goes to onClickCoupon.
		RelativeLayout rlCoupon = (RelativeLayout) findViewById(R.id.rlCoupon);
		rlCoupon.setVisibility(View.VISIBLE);

		try {
			String url = jsShow.getString(URL_COUPON_KEY);
			mCouponImage = jsShow.getString(URL_COUPON_IMAGE);
			ALog.e("", "url: " + url);
			mWebviewAdv.getSettings().setJavaScriptEnabled(true);
			mWebviewAdv.loadUrl(url);
			mWebviewAdv.getSettings().setBuiltInZoomControls(true);
			mWebviewAdv.getSettings().setSupportZoom(true);
			mWebviewAdv.getSettings().setUseWideViewPort(true);
			mWebviewAdv.getSettings().setLoadWithOverviewMode(true);
		} catch (JSONException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
	}

	/**
	 * Fills up to three image slots from the images block; a slot is only set up when its URL is
	 * present. A missing images block leaves every URL null, so no images are loaded.
	 */
	public void showNormalMain(JSONObject jsShow, int advId) {

		// Post request to tell server we are viewing this adv
		HttpUtils.postAdvView(2, advId);
		updateShowedCount();

		mWebviewAdv.setVisibility(View.INVISIBLE);
		mSvNormalAdv.setVisibility(View.VISIBLE);
		JSONObject normalJs = null;
		try {
			normalJs = jsShow.getJSONObject(IMAGES_KEY);
		} catch (JSONException e) {

			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		final String imUrl1 = getStringFromJSONObject(normalJs, "1");
		final String imUrl2 = getStringFromJSONObject(normalJs, "2");
		final String imUrl3 = getStringFromJSONObject(normalJs, "3");

		JSONObject thumbSizeJson = getJsonFromJSONObject(jsShow, THUMB_SIZE_KEY);
		int width1 = getIntFromJSONObject(
				getJsonFromJSONObject(thumbSizeJson, "1"), WIDTH_KEY);
		int height1 = getIntFromJSONObject(
				getJsonFromJSONObject(thumbSizeJson, "1"), HEIGHT_KEY);
		int width2 = getIntFromJSONObject(
				getJsonFromJSONObject(thumbSizeJson, "2"), WIDTH_KEY);
		int height2 = getIntFromJSONObject(
				getJsonFromJSONObject(thumbSizeJson, "2"), HEIGHT_KEY);
		int width3 = getIntFromJSONObject(
				getJsonFromJSONObject(thumbSizeJson, "3"), WIDTH_KEY);
		int height3 = getIntFromJSONObject(
				getJsonFromJSONObject(thumbSizeJson, "3"), HEIGHT_KEY);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenWidth = displaymetrics.widthPixels;

		JSONObject imLinkJs = getJsonFromJSONObject(jsShow, IMAGES_URL_KEY);
		final String imLink1 = getStringFromJSONObject(imLinkJs, "1");
		final String imLink2 = getStringFromJSONObject(imLinkJs, "2");
		final String imLink3 = getStringFromJSONObject(imLinkJs, "3");
		ImageLoader loader = ImageLoader.getInstance();

		if (imUrl1 != null) {
			ImageView imView1 = ((ImageView) findViewById(R.id.imageView1));
			// An image exactly 640 wide or wider than the screen is scaled to screen width with
			// its aspect kept. Example: 640×960 on a 1080-pixel screen becomes 1080×1620, with a
			// 20 dp bottom margin. The condition keeps the divisor positive.
			if (width1 == 640 || width1 > screenWidth) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						screenWidth, (screenWidth * height1) / width1);
				params.bottomMargin = (int) (20 * displaymetrics.density);
				imView1.setLayoutParams(params);
			}
			loader.displayImage(imUrl1, imView1);
			imView1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Links with the browser marker open externally without it; other links
					// replace the image list with the WebView.
					if (imLink1 != null) {
						ALog.e(TAG, "showNormal Url1:" + imLink1);
						if (imLink1.contains("target=_browser")) {
							String url = getUrlWithOutBrowserParam(imLink1);
							try {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse(url)));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else {
							mWebviewAdv.setVisibility(View.VISIBLE);
							mSvNormalAdv.setVisibility(View.GONE);
							mWebviewAdv.loadUrl(imLink1);
							mWebviewAdv.getSettings()
									.setBuiltInZoomControls(true);
							mWebviewAdv.getSettings().setSupportZoom(true);
							mWebviewAdv.getSettings().setUseWideViewPort(true);
							mWebviewAdv.getSettings().setLoadWithOverviewMode(
									true);
						}
					}
				}
			});
		}
		if (imUrl2 != null) {
			ImageView imView2 = ((ImageView) findViewById(R.id.imageView2));
			if (width2 == 640 || width2 > screenWidth) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						screenWidth, (screenWidth * height2) / width2);
				params.bottomMargin = (int) (20 * displaymetrics.density);
				imView2.setLayoutParams(params);
			}
			loader.displayImage(imUrl2, imView2);
			imView2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (imLink2 != null) {
						if (imLink2.contains("target=_browser")) {
							String url = getUrlWithOutBrowserParam(imLink2);
							try {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse(url)));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else {
							mWebviewAdv.setVisibility(View.VISIBLE);
							mSvNormalAdv.setVisibility(View.GONE);
							mWebviewAdv.loadUrl(imLink2);
							mWebviewAdv.getSettings()
									.setBuiltInZoomControls(true);
							mWebviewAdv.getSettings().setSupportZoom(true);
							mWebviewAdv.getSettings().setUseWideViewPort(true);
							mWebviewAdv.getSettings().setLoadWithOverviewMode(
									true);
						}

					}

				}
			});
		}
		if (imUrl3 != null) {
			ImageView imView3 = ((ImageView) findViewById(R.id.imageView3));
			if (width3 == 640 || width3 > screenWidth) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						screenWidth, (screenWidth * height3) / width3);
				params.bottomMargin = (int) (20 * displaymetrics.density);
				imView3.setLayoutParams(params);
			}
			loader.displayImage(imUrl3, imView3);
			imView3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (imLink3 != null) {
						if (imLink3.contains("target=_browser")) {
							String url = getUrlWithOutBrowserParam(imLink3);
							try {

								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse(url)));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else {
							mWebviewAdv.setVisibility(View.VISIBLE);
							mSvNormalAdv.setVisibility(View.GONE);
							mWebviewAdv.loadUrl(imLink3);
							mWebviewAdv.getSettings()
									.setBuiltInZoomControls(true);
							mWebviewAdv.getSettings().setSupportZoom(true);
							mWebviewAdv.getSettings().setUseWideViewPort(true);
							mWebviewAdv.getSettings().setLoadWithOverviewMode(
									true);
						}

					}

				}
			});
		}
		// The list has no page load, so the progress bar is finished here directly.
		mSeekBar.setProgress(200);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mSeekBar.setVisibility(View.GONE);
				btnClose.setVisibility(View.VISIBLE);
				savingTitle.setVisibility(View.INVISIBLE);
			}
		}, 500L);
	}

	/**
	 * Counts as a show, fills the area below the header with the WebView, enables window hardware
	 * acceleration, and loads the ad URL with JavaScript and zoom enabled.
	 */
	public void showWebviewMain(JSONObject jsShow, int advId) {
		HttpUtils.postAdvView(2, advId);
		updateShowedCount();

		// -1 is MATCH_PARENT for both width and height.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1,
				-1);
		params.addRule(RelativeLayout.BELOW, R.id.relativeLayout1);
		mWebviewAdv.setLayoutParams(params);

		mWebviewAdv.setVisibility(View.VISIBLE);
		mSvNormalAdv.setVisibility(View.GONE);
		getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		try {
			String url = jsShow.getString(URL_KEY);
			ALog.i(TAG, "showWebviewMain URL :" + url);
			mWebviewAdv.getSettings().setJavaScriptEnabled(true);
			mWebviewAdv.getSettings().setBuiltInZoomControls(true);
			mWebviewAdv.getSettings().setSupportZoom(true);
			mWebviewAdv.getSettings().setUseWideViewPort(true);
			mWebviewAdv.getSettings().setLoadWithOverviewMode(true);
			mWebviewAdv.loadUrl(url);
		} catch (JSONException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}

	}

	/**
	 * The kiip block is not rendered; this goes home directly, which is why showMain treats a last
	 * type of kiip like no type.
	 */
	public void showKiipMain(JSONObject jsShow, int advId) {
		toHomeScreen();
	}

	/**
	 * Shows a blocking loading dialog, then loads an interstitial. A loaded ad is shown, a failure
	 * goes home only while the activity is in the foreground, and closing it goes home. Like
	 * coupons, it leaves the frequency counters unchanged.
	 */
	private void showAdmobInterstitial(final int advId) {
		// Post request to tell server we are viewing this adv
		HttpUtils.postAdvView(2, advId);

		mAdDialog = new ProgressDialog(this);

		mAdDialog.setMessage(getResources().getString(R.string.loading));
		mAdDialog.setCanceledOnTouchOutside(false);
		mAdDialog.setCancelable(false);
		mAdDialog.show();

		final InterstitialAd interstitial = new InterstitialAd(AdvActivity.this);
		interstitial
				.setAdUnitId(getResources().getString(R.string.admob_id_adv_screen));

		interstitial.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				ALog.i("admob", "onAdLoaded");
				if (mAdDialog != null) {
					mAdDialog.dismiss();
				}
				interstitial.show();
				super.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				ALog.i("admob", "onAdFailedToLoad");
				if (mAdDialog != null) {
					mAdDialog.dismiss();
				}
				if (mActiRunning)
					toHomeScreen();
				super.onAdFailedToLoad(errorCode);
			}

			@Override
			public void onAdClosed() {
				ALog.i("admob", "onAdClosed");
				if (mAdDialog != null) {
					mAdDialog.dismiss();
				}
				toHomeScreen();
				super.onAdClosed();
			}

		});
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("C6D2A0136730C8AA3842528AA802DBDC").build();

		interstitial.loadAd(adRequest);

		// The bar is completed at once instead of tracking the ad load.
		mSeekBar.setProgress(200);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mSeekBar.setVisibility(View.GONE);
				btnClose.setVisibility(View.VISIBLE);
				savingTitle.setVisibility(View.INVISIBLE);
			}
		}, 500L);
	}

	/**
	 * Null-tolerant getters used across the selection code: string and object lookups give null,
	 * int gives 0, array gives an empty array. org.json's getString also returns numbers as text.
	 */
	public String getStringFromJSONObject(JSONObject js, String key) {
		String result = null;
		if (js == null) {
			result = null;
		} else {
			try {
				result = js.getString(key);
			} catch (JSONException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		}
		return result;
	}

	public int getIntFromJSONObject(JSONObject js, String key) {
		int result = 0;
		if (js != null) {
			try {
				result = js.getInt(key);
			} catch (JSONException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		}
		return result;
	}

	public JSONObject getJsonFromJSONObject(JSONObject js, String key) {
		JSONObject result = null;
		if (js == null) {
			result = null;
		} else {
			try {
				result = js.getJSONObject(key);
			} catch (JSONException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		}
		return result;
	}

	public JSONArray getJsonArrayFromJSONObject(JSONObject js, String key) {
		JSONArray result = new JSONArray();
		if (js != null) {
			try {
				result = js.getJSONArray(key);
			} catch (JSONException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Fetches the ad response when the intent carried none and hands it to showMainFromJson on the
	 * UI thread.
	 */
	private class GetAdvDetails extends
			AsyncTask<ArrayList<String>, Void, Void> {
		/**
		 * Replaced by the fetch result, which may be null.
		 */
		private JSONObject jsObj = new JSONObject();

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(ArrayList<String>... params) {

			ArrayList<String> listProductIdentify = params[0];
			String url;

			// The SIM country is preferred, the locale country is the fallback, and the code is
			// upper-cased. Example: "jp" with ids ["a","b"] yields
			// country=JP&product_identifiers=a,b, followed by the two user request suffixes.
			String countryCode = null;
			TelephonyManager tm = (TelephonyManager) AdvActivity.this
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				countryCode = tm.getSimCountryIso();
			}

			ALog.i("country", "tm: " + countryCode + " local:"
					+ Locale.getDefault().getCountry());

			if (countryCode == null || countryCode.equals("")) {
				countryCode = Locale.getDefault().getCountry();
			}

			// set country
			countryCode = countryCode.toUpperCase();
			url = String.format(
					"https://stamp.service.example/api/get_advs_v2?client_type=2&country=%s&product_identifiers=",
					countryCode);

			if (!listProductIdentify.isEmpty()) {
				// append product identifiers
				url += listProductIdentify.get(0);
				for (int i = 1; i < listProductIdentify.size(); i++) {
					url += "," + listProductIdentify.get(i);
				}

			}
			url += SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
			ALog.d("GetAdvDetails", "url=" + url);
			jsObj = HttpUtils.getJSONFromUrl(url);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (jsObj != null) {
				try {
					showMainFromJson(jsObj);
				} catch (NullPointerException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
					toHomeScreen();
				}
			} else {
				// Offline, only the error dialog is shown and the activity stays open; when online
				// with a null response, the user goes home.
				if (!HttpUtils.internetAvailable(AdvActivity.this)) {
					// no connection: just show the system dialog
					try {
						DialogUtil.showDialog(AdvActivity.this,
								R.string.error, R.string.internet_error_message)
								.show();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					// server error or no adv details
					toHomeScreen();

				}
			}
		}

	}

	/**
	 * Routes link taps: Play Store links go to the store app, marked links to the browser, and
	 * product links back home.
	 */
	public class MyWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			ALog.i("webview adv", "should url:" + url);
			if (url.contains(PLAY_HTML)
					&& PapeUtils.checkInstalledApp(getResources().getString(
							R.string.app_google_play_package), AdvActivity.this)) {
				String s = PLAY_APP
						+ url.substring(PLAY_HTML.length(), url.length());
				ALog.i("webview adv", "play url:" + s);
				if (s.contains("/?target=_browser")) {
					s = s.replace("/?target=_browser", "");
				}
				ALog.i("webview adv", "finally play url:" + s);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));
			} else if (url.contains("target=_browser")) {
				String urlWithOutBrowserParam = getUrlWithOutBrowserParam(url);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(urlWithOutBrowserParam)));
			} else {
				// A obnorix product link resets the back stack to the home screen, opens the link
				// in WebViewActivity on top, and closes this activity. Afterwards the default
				// result is still returned.
				if (url != null && url.startsWith("obnorix://?product_id")) {
					// delete draft
					if (NewEditPhotoActivity.getInstance() != null) {
						NewEditPhotoActivity.getInstance().deleteDraft();
					}
					Intent i = new Intent(AdvActivity.this,
							HomeScreenActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);

					Intent intent = new Intent(AdvActivity.this,
							WebViewActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);

					SessionData.setmFlagScreen(Define.BACK_TO_HOME_SCREEN);

					finish();

				}

				return super.shouldOverrideUrlLoading(view, url);
			}
			// Returning true tells the WebView the link was handled and must not load.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			ALog.i("onPageStarted: ", "onPageStarted");
			savingTitle.setVisibility(View.VISIBLE);
			for (int i = 1; i < 20; i++) {
				final int progress = i;
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						mSeekBar.setProgress(100 + progress * 5);
					}
				}, 600);
				if (isPageFinished) {
					isPageFinished = false;
					break;
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			ALog.i("onPageFinished: ", "onPageFinished");
			isPageFinished = true;
			btnWebBack.setVisibility(View.VISIBLE);
			btnWebForward.setVisibility(View.VISIBLE);
			btnClose.setVisibility(View.VISIBLE);
			savingTitle.setVisibility(View.INVISIBLE);
			advTitle.setVisibility(View.VISIBLE);
			if (mWebviewAdv.canGoBack()) {
				btnWebBack.setImageDrawable(getResources().getDrawable(
						R.drawable.web_back_on));
			} else {
				btnWebBack.setImageDrawable(getResources().getDrawable(
						R.drawable.web_back_off));
			}
			if (mWebviewAdv.canGoForward()) {
				btnWebForward.setImageDrawable(getResources().getDrawable(
						R.drawable.web_next_on));
			} else {
				btnWebForward.setImageDrawable(getResources().getDrawable(
						R.drawable.web_next_off));
			}
			mSeekBar.setProgress(200);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mSeekBar.setVisibility(View.GONE);
					btnClose.setVisibility(View.VISIBLE);
				}
			}, 500L);
		}

		/**
		 * Same toolbar handling as onPageFinished, but isPageFinished is left unchanged.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			ALog.i("onReceivedError", "onReceivedError");
			super.onReceivedError(view, errorCode, description, failingUrl);
			btnWebBack.setVisibility(View.VISIBLE);
			btnWebForward.setVisibility(View.VISIBLE);
			btnClose.setVisibility(View.VISIBLE);
			savingTitle.setVisibility(View.INVISIBLE);
			advTitle.setVisibility(View.VISIBLE);
			if (mWebviewAdv.canGoBack()) {
				btnWebBack.setImageDrawable(getResources().getDrawable(
						R.drawable.web_back_on));
			} else {
				btnWebBack.setImageDrawable(getResources().getDrawable(
						R.drawable.web_back_off));
			}
			if (mWebviewAdv.canGoForward()) {
				btnWebForward.setImageDrawable(getResources().getDrawable(
						R.drawable.web_next_on));
			} else {
				btnWebForward.setImageDrawable(getResources().getDrawable(
						R.drawable.web_next_off));
			}
			mSeekBar.setProgress(200);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mSeekBar.setVisibility(View.GONE);
					btnClose.setVisibility(View.VISIBLE);
				}
			}, 500L);
		}

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			ALog.i("onReceivedSslError", "onReceivedSslError");
			// Defers to the default handling, which cancels the load.
			super.onReceivedSslError(view, handler, error);
		}
	}

	public void onBtnCloseClick(View view) {
		ALog.d("AdvActivity", "onBtnCloseClick");
		toHomeScreen();
	}

	/**
	 * Hides the bar before navigating; the resulting page callbacks restore it.
	 */
	public void onBtnWebBackClick(View view) {
		mSeekBar.setVisibility(View.GONE);
		mWebviewAdv.goBack();
	}

	public void onBtnWebForwardClick(View view) {
		mSeekBar.setVisibility(View.GONE);
		mWebviewAdv.goForward();
	}

	/**
	 * Deletes the editor's draft when an editor instance exists. In the foreground, or in the
	 * background without mUseAppNoApi, it clears the stack down to the home screen and finishes.
	 * In the background with mUseAppNoApi, it only stores the flag, which onResume consumes.
	 */
	public void toHomeScreen() {
		ALog.i(TAG, "toHomeScreen");
		if (NewEditPhotoActivity.getInstance() != null) {
			NewEditPhotoActivity.getInstance().deleteDraft();
		}
		if (mActiRunning) {
			Intent i = new Intent(this, HomeScreenActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
		} else {

			if (!mUseAppNoApi) {
				Intent i = new Intent(this, HomeScreenActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();
			} else {
				mSharedPreference.edit()
						.putBoolean(USE_APP_NO_API_ADV, mUseAppNoApi).commit();
			}

		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		ALog.d("AdvActivity", "Poptart#onDismiss");
		toHomeScreen();
	}

	public void setWebviewAdv() {
		mWebviewAdv.getSettings().setJavaScriptEnabled(true);
		mWebviewAdv.setWebViewClient(new MyWebClient());
	}

	/**
	 * Saves to the album in the background, then starts ad selection from the intent JSON, or from
	 * a server fetch when the intent has none.
	 */
	public class SaveToAlbum extends AsyncTask<TableAlbum, Integer, Void> {

		String jsonAdv;

		/**
		 * Reads the intent here, so the extras are in place before execute is called in onCreate.
		 */
		public SaveToAlbum() {
			mAlbumName = getIntent().getStringExtra("AlbumName");
			jsonAdv = getIntent().getStringExtra(JSON_ADV_KEY);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				pDialog = new Dialog(AdvActivity.this);
				pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				pDialog.setContentView(R.layout.dialog_loading);
				pDialog.setCanceledOnTouchOutside(false);
				pDialog.setCancelable(false);

				Window window = pDialog.getWindow();
				WindowManager.LayoutParams wlp = window.getAttributes();

				wlp.gravity = Gravity.CENTER;
				window.setBackgroundDrawable(new ColorDrawable(
						Color.TRANSPARENT));
				window.setAttributes(wlp);

				ImageView imv = (ImageView) pDialog.findViewById(R.id.dialog);
				// Ion loads the animated loading image from assets into the dialog.
				Ion.with(imv).load("file:///android_asset/loading.gif");
				pDialog.show();
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		}

		@Override
		protected Void doInBackground(TableAlbum... params) {
			try {
				TableAlbum album = params[0];
				// Passes this task to the editor; its doProgress reaches onProgressUpdate. Any
				// failure, including a missing editor instance, is logged and selection still
				// follows.
				NewEditPhotoActivity.getInstance().setNullSaveDraftAsync();
				NewEditPhotoActivity.getInstance().saveToAlbumNew(album, this,
						mAlbumName);

			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			AnalyticUtils.sendEvent("SavePhotoActivity", "SaveToAlbum", "Save",
					1);
			// Invalid intent JSON goes home; a missing extra falls back to GetAdvDetails with the
			// product list.
			if (jsonAdv != null) {
				try {
					json = new JSONObject(jsonAdv);
					try {
						showMainFromJson(json);
					} catch (NullPointerException e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
						toHomeScreen();
					}
				} catch (JSONException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
					toHomeScreen();
				}
			} else {
				new GetAdvDetails().execute(mListProduct);
			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			ALog.e("onProgressUpdate", "onProgressUpdate===== " + values[0]);
			// Values of 20 or less are ignored, so the bar never drops below its starting point.
			if (values[0] > 20) {
				mSeekBar.setProgress(values[0]);
				ALog.e("SeekBar Update", "Percent:  " + values[0]);
			}
		}

		/**
		 * publishProgress is protected, so this public wrapper lets code outside the task report
		 * save progress.
		 */
		public void doProgress(int value) {
			publishProgress(value);
			ALog.e("doProgress", "doProgress===== " + value);
		}

	}
}
