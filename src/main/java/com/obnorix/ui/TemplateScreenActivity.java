package com.obnorix.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.util.Inventory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.CategoryFileObject;
import com.obnorix.custom.CheckDownloadedFile;
import com.obnorix.custom.view.roundedimageview.RoundedImageView;
import com.obnorix.db.DatabaseManager;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.db.table.TableFile;
import com.obnorix.db.table.TableItem;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.db.table.TablePhoto;
import com.obnorix.db.table.TableTemplateFile;
import com.obnorix.db.table.TableText;
import com.obnorix.http.HttpUtils;
import com.obnorix.memory.MemoryManager;
import com.obnorix.sgtk.SGTKClient;
import com.obnorix.smps.SMPSClient;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.buyproduct.activities.Category;
import com.obnorix.ui.buyproduct.activities.Category.SetDataCallBack;
import com.obnorix.ui.buyproduct.activities.DownloadCategoryActivity;
import com.obnorix.ui.dialog.add_text.TextDrawable;
import com.obnorix.ui.newphotos.NewEditPhotoActivity;
import com.obnorix.utils.DecodeImageUtil;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.DownloadUtil;
import com.obnorix.utils.EncodeImageUtil;
import com.obnorix.utils.JSONUtil;
import com.obnorix.utils.SessionData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener for the two tab headers, rl_temp and rl_temp_history. onClick swaps
 * what mContainerLayout shows between the template grid in mTemplateLayout and the history list
 * built by TemplateHistoryScreen.
 */
public class TemplateScreenActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Set in every onResume and cleared only in onDestroy, so it stays non-null while the activity
	 * is paused or stopped behind another screen, not just while it is resumed.
	 */
	private static TemplateScreenActivity instance;

	/** Returns the currently resumed instance of this class, or null. */
	public static TemplateScreenActivity getInstance() {
		return instance;
	}

	/**
	 * Key names for reading the downloaded template JSON and the server product rows.
	 * TAG_TEXT_TYPE is the value of an object's type field for text objects, while TAG_TEXT names
	 * the field inside that object that holds the string. TAG_PRODUCT_IDENTIFIER also keys the
	 * maps kept in mTemplateCategoryList.
	 */
	public static class TemplateTag {
		public static final String TAG_OBJECT_ARRAY = "objArray";
		public static final String TAG_STAMP = "stamp";
		public static final String TAG_WIDTH = "width";
		public static final String TAG_HEIGHT = "height";
		public static final String TAG_TEXT_TYPE = "text";
		public static final String TAG_IMAGE = "image";
		public static final String TAG_X = "x";
		public static final String TAG_Y = "y";
		public static final String TAG_SCALE = "scale";
		public static final String TAG_ROTATE = "rotate";
		public static final String TAG_INDEX = "index";
		public static final String TAG_NAME = "name";
		public static final String TAG_TYPE = "type";
		public static final String TAG_TEXT = "Text";
		public static final String TAG_BACKGROUND = "background";
		public static final String TAG_FONT_NAME = "fontName";
		public static final String TAG_FONT_ZIP_NAME = "fontZipName";
		public static final String TAG_FONT_FILE_NAME = "fontFileName";
		public static final String TAG_COLOR_R = "TextColorR";
		public static final String TAG_COLOR_G = "TextColorG";
		public static final String TAG_COLOR_B = "TextColorB";
		public static final String TAG_FONT_SIZE = "fontSize";
		public static final String TAG_IMAGE_DATA = "imageData";
		public static final String TAG_MASK = "mask";
		public static final String TAG_MASK_PRODUCT_ID = "maskProductID";
		public static final String TAG_IMAGE_ROTATION = "rotation";
		public static final String TAG_PRODUCT_IDENTIFIER = "product_identifier";
	}

	/**
	 * Height-to-width ratio of every grid cell: a cell 495 px wide is (int) (495 * 1.3625) = 674
	 * px tall.
	 */
	public static final float TEMP_ASPECT_RATIO = 1.3625f;
	/**
	 * Corner radius given to each RoundedImageView cell; sOptions uses the same value 10 for
	 * images loaded from the server.
	 */
	private static final float IMAGE_ROUNDED_RADIUS = 10;
	private FrameLayout mContainerLayout;
	private View mTemplateLayout;
	private LinearLayout mLlTemplateCategory;
	/**
	 * mPage is the last page requested. It starts at FIRST_PAGE because static fields are
	 * initialised before instance fields, LoadMoreTemplate increments it before each request, and
	 * mSetDataCallBack compares it with FIRST_PAGE to choose a full redraw or an append. mLimit is
	 * both the page size sent to the server and the count that marks a full page, which is what
	 * brings back the load-more button.
	 */
	private int mPage = FIRST_PAGE, mLimit = 10;
	public static final String TIME_FORMAT = "yyyy/MM/dd HH:mm";
	public static final String USE_TEMPLATE_KEY = "use_template";
	public static final String TEMPLATE_ID_KEY = "template_id";
	/**
	 * Appended with mPage as the last query parameter of both product list requests.
	 */
	private static String PAGE_KEY = "&page=";
	private static int FIRST_PAGE = 1;
	/**
	 * Shared Universal Image Loader singleton that fills category cells from the image URL stored
	 * in each map.
	 */
	protected static ImageLoader sImageLoader = ImageLoader.getInstance();
	private Button mMoreBtn;
	private RelativeLayout mRlTemp, mRlLichsu;
	private TemplateHistoryScreen tempHistoryScreen;
	/**
	 * Product identifiers whose sell_type is sell or sell_forever, collected across every page
	 * without duplicates and passed to Category.queryInventory.
	 */
	private List<String> mSkuList = new ArrayList<String>();
	/**
	 * One map per server template product, in the order received, with later pages appended. A
	 * category cell's tag is its index into this list.
	 */
	private ArrayList<HashMap<String, String>> mTemplateCategoryList = new ArrayList<HashMap<String, String>>();
	/**
	 * Details of the dependent product being fetched, filled by GetCategoryTask. Once
	 * mIsJsonLoaded is true, SaveDataToFile and downloadAgain read this map instead of
	 * mTemplateCategoryList.
	 */
	private HashMap<String, String> mCateData = new HashMap<String, String>();
	/**
	 * mJson holds the template description passed to parseJSONAfterDownloaded. mIsJsonLoaded
	 * becomes true only when that parse succeeds and is reset to false when the user starts a new
	 * template download, so it tells the download steps whether the current pack is the template
	 * itself or one of its dependent products.
	 */
	private JSONObject mJson = null;
	private boolean mIsJsonLoaded = false;
	/**
	 * Index in mTemplateCategoryList of the template whose download was last started from a cell;
	 * -1 until then.
	 */
	private int mIndex = -1;
	/**
	 * Queue of URL-encoded product identifiers that the parsed template refers to;
	 * downloadProducts takes from the front until it is empty.
	 */
	private ArrayList<String> mListProIden = new ArrayList<String>();
	/**
	 * Scale from template coordinates to screen pixels, set by parseJSONAfterDownloaded and
	 * applied to every position and zoom in insertTemplateToDb. Both stay 1 if the template has no
	 * positive width and height.
	 */
	private float mRatioX = 1f, mRatioY = 1f;
	/**
	 * mListTemplateDb holds every template in the database and is loaded only when the server list
	 * cannot be fetched. mListTemplateDefaultDb holds the default templates shown ahead of the
	 * server products.
	 */
	private ArrayList<TableTemplateFile> mListTemplateDb = new ArrayList<TableTemplateFile>();
	private ArrayList<TableTemplateFile> mListTemplateDefaultDb = new ArrayList<TableTemplateFile>();
	/**
	 * Subtracted from each object's y before scaling. It starts at 0, and parseJSONAfterDownloaded
	 * sets it to 26 when the template height equals IP5_TEMP_HEIGHT.
	 */
	private int mIp5Offset = 0;
	private static final int IP5_TEMP_HEIGHT = 480;
	/**
	 * mPercentOfPack is the share of the progress bar given to each dependent product, 90 divided
	 * by the queue size. mPackNumber counts the dependent products taken from the queue; 0 means
	 * the template pack itself is downloading, which maps to the first 10 percent.
	 */
	private double mPercentOfPack = 1.0;
	private int mPackNumber = 0;
	/**
	 * Bar image placed as the last child of whichever list is on screen. A view can have only one
	 * parent, so every place that moves it first detaches it from its old parent.
	 */
	public ImageView mImvDraftBarTrans;
	
	/**
	 * Category cells get a gray rounded background before the load starts. Clearing it only on
	 * completion keeps that placeholder visible when a load fails or is cancelled.
	 */
	private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {}
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			view.setBackgroundColor(Color.TRANSPARENT);
		}
		@Override
		public void onLoadingCancelled(String imageUri, View view) {}
	};
	
	/**
	 * Built in onCreate with rounded corners of radius 10, a placeholder for loading, empty and
	 * failed URLs, disk cache on and memory cache off. RGB_565 bitmaps use half the memory per
	 * pixel of ARGB_8888.
	 */
	static DisplayImageOptions sOptions;

	/**
	 * Handles taps on server product cells, whose tag is an index into mTemplateCategoryList, or
	 * -1 for the blank-template cell.
	 */
	private OnClickListener mCategoryClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ALog.i("mCategoryClickListener", "Index: " + v.getTag());
			int index = (Integer) v.getTag();
			if (index == -1) {
				gotoEditPhotoScreen();
			} else if (index >= 0) {
				mIndex = index;
				String templateProId = mTemplateCategoryList.get(index).get(
						TemplateTag.TAG_PRODUCT_IDENTIFIER);
				// If a template is already stored under this product identifier, the editor opens
				// directly with that id. A negative id means it has never been downloaded, so a
				// download is offered after the heap check.
				int templateId = TableTemplateFile.getTemplateIdByProductIden(
						SessionData.getReadableDb(), templateProId);
				if (templateId >= 0) {
					ALog.e("templateId", templateId+"");
					gotoEditPhotoScreen(templateId);
				} else {
					// Checks free memory before downloading
					if (MemoryManager.gonnaOutOfHeapSize()) {
						DialogUtil.showDialog(TemplateScreenActivity.this,
								getString(R.string.error),
								getString(R.string.out_heap_size),
								new DialogUtil.DialogOnClickListener() {
									@Override
									public void onOKButtonOnClick() {
										// Nothing to do after clicking on Ok
									}
								});
					} else {
						showDialogDownloadTemplate(index);
					}
				}
			}
		}
	};

	/**
	 * Handles cells built from database templates and is shared by displayTemplateCategories and
	 * displayTemplateDb. mListTemplateDb is assigned only when the server list could not be
	 * fetched, so in the normal grid it stays empty and the tag indexes the default list instead.
	 */
	private OnClickListener mTemplateDbClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			int id;
			if (index == -1) {
				gotoEditPhotoScreen();
			} else if (index >= 0) {
				if(!mListTemplateDb.isEmpty()){
					id = mListTemplateDb.get(index).getId();
				}else{
					id = mListTemplateDefaultDb.get(index).getId();
				}
				gotoEditPhotoScreen(id);
			}
		}
	};

	/**
	 * Each tap starts a new LoadMoreTemplate, which requests the page after mPage.
	 */
	private OnClickListener mMoreBtnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ALog.i("mMoreBtnClickListener", "onClick");
			new LoadMoreTemplate().execute();
		}
	};
	
	/**
	 * Created in each onCreate and kept static. It performs the inventory query and then calls
	 * mSetDataCallBack.
	 */
	private static Category sCategory; 
	
	/**
	 * Runs after Category finishes its inventory query. Page 1 rebuilds the whole grid, and any
	 * later page appends from mTotalTempCate, the number of products already drawn. Exceptions
	 * while drawing are logged so the loading dialog is still dismissed.
	 */
	private SetDataCallBack mSetDataCallBack = new SetDataCallBack() {
		
		@Override
		public void setDataToList(Inventory inv, Dialog dialog) {
			try {
				if(mPage == FIRST_PAGE){
					displayTemplateCategories();
				}else{
					displayMoreTemplateCategories(mTotalTempCate);
				}
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			if(dialog != null){
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Number of server products already placed in the grid. displayMoreTemplateCategories starts
	 * from this index and then updates it to the new list size.
	 */
	private int mTotalTempCate;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template_screen);

		// Inflated once and kept, so onClick can put the same grid back into the container after
		// the history tab has replaced it.
		mTemplateLayout = LayoutInflater.from(TemplateScreenActivity.this)
				.inflate(R.layout.template_layout, null);
		mLlTemplateCategory = (LinearLayout) mTemplateLayout
				.findViewById(R.id.llTemplateCategory);

		mContainerLayout = (FrameLayout) findViewById(R.id.fl_template);
		mContainerLayout.addView(mTemplateLayout);
		mRlTemp = (RelativeLayout) findViewById(R.id.rl_temp);
		mRlLichsu = (RelativeLayout) findViewById(R.id.rl_temp_history);
		mRlTemp.setOnClickListener(this);
		mRlLichsu.setOnClickListener(this);

		// Built in code because it is added to and removed from mLlTemplateCategory as pages
		// arrive.
		mMoreBtn = new Button(this);
		mMoreBtn.setText(getResources().getString(R.string.temp_load_more));
		mMoreBtn.setBackgroundResource(R.drawable.temp_btn_loadmore);
		mMoreBtn.setOnClickListener(mMoreBtnClickListener);
		
		mImvDraftBarTrans = new ImageView(TemplateScreenActivity.this);
		mImvDraftBarTrans.setImageResource(R.drawable.temp_draft_bar_trans);
		mImvDraftBarTrans.setScaleType(ScaleType.FIT_XY);

		// The displayer radius of 10 matches IMAGE_ROUNDED_RADIUS, so server images and database
		// previews get the same corners.
		sOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer((int) 10))
				.showImageOnLoading(R.drawable.sns_null)
				.showImageForEmptyUri(R.drawable.sns_null).showImageOnFail(R.drawable.sns_null)
				.cacheInMemory(false).cacheOnDisc(true).bitmapConfig(Config.RGB_565).build();
		
		// The Category must exist before GetTemplateData finishes, because that task's
		// onPostExecute calls sCategory.queryInventory.
		sCategory = new Category(this);
		new GetTemplateData().execute();
	}

	@Override
	protected void onResume() {
		// Runs on every return to this screen. Zip files are removed on a separate thread so the
		// file work stays off the UI thread, and the draft count is reloaded because a draft may
		// have been saved in the editor.
		super.onResume();
		// Delete all downloaded zip files
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				File filesDownload = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + "obnorix");
				// listFiles returns null when the folder does not exist or cannot be read, so the
				// loop is skipped in that case. Only names containing .zip are deleted, and the
				// result of each delete is only logged.
				if (filesDownload.listFiles() != null) {
					for(File file : filesDownload.listFiles()){
						if(file.getName().contains(".zip")){
							ALog.e("Del file downloaded", file.getName() + " : " + file.delete());
						}
					}
				}
			}
		});
		thread.start();
		new LoadDraftCount().execute();
		
		instance = this;
		NewEditPhotoActivity.clearPrivatePreferences(this);
	}

	@Override
	protected void onPause() {
		// Dropping the history screen here makes the next tap on the history tab build a fresh
		// one.
		tempHistoryScreen = null;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	/**
	 * Rebuilds the whole grid for page 1. Cells are filled two per row in one sequence: a
	 * blank-template cell, then every default template from the database, then the server
	 * products. If the blank cell plus the defaults is an odd count, the last default row takes
	 * server product 0 in its second slot and the server rows start at index 1.
	 */
	private void displayTemplateCategories() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Two cells per row share 30 dp of margins. On a 1080 px screen with density 3, each cell
		// is (1080 - 90) / 2 = 495 px wide, and the margins below are 15 px at the sides and 30 px
		// above and below.
		int widthTemp = (int) (displaymetrics.widthPixels - 30
				* displaymetrics.density) / 2;
		int heightTemp = (int) (widthTemp * TEMP_ASPECT_RATIO);
		LayoutParams params = new LayoutParams(widthTemp, heightTemp);
		int margin = (int) (5 * displaymetrics.density);
		params.setMargins(margin, margin * 2, margin, margin * 2);
		ALog.e("displaymetrics", widthTemp + "__" + heightTemp + "||"
				+ displaymetrics.density);

		LayoutParams lineParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lineParams.setMargins(margin, 0, margin, 0);

		mMoreBtn.setLayoutParams(lineParams);

		// Clears any earlier content, including the offline list drawn by displayTemplateDb, the
		// load-more button and the draft bar, which are added back at the end.
		mLlTemplateCategory.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) TemplateScreenActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Starting at -1 makes the first row hold the blank-template cell followed by default
		// template 0. Because -1 is below any list size, this loop always runs at least once, so
		// there is always a trailing divider for the removal after the second loop.
		int idx = -1;
		for (; idx < mListTemplateDefaultDb.size(); idx += 2) {
			ALog.i("tempcategory", idx + "_");
			View convertView = (View) inflater.inflate(
					R.layout.template_category_row, null);
			RoundedImageView image1 = (RoundedImageView) convertView
					.findViewById(R.id.imageView1);
			RoundedImageView image2 = (RoundedImageView) convertView
					.findViewById(R.id.imageView2);

			image1.setCornerRadius(IMAGE_ROUNDED_RADIUS);
			image2.setCornerRadius(IMAGE_ROUNDED_RADIUS);
			image1.setLayoutParams(params);
			image2.setLayoutParams(params);

			image1.setImageBitmap(null);
			image2.setImageBitmap(null);

			image1.setTag(idx);
			image1.setOnClickListener(mTemplateDbClickListener);
			
			Bitmap bmp;
			// Slot -1 hides the image and shows the tv_temp_none text cell, whose own listener
			// opens the editor without a template.
			if (idx < 0) {
				image1.setImageResource(R.drawable.temp_none);
				image1.setVisibility(View.GONE);
				TextView tvTempNone = (TextView) convertView
						.findViewById(R.id.tv_temp_none);
				tvTempNone.setLayoutParams(params);
				tvTempNone.setVisibility(View.VISIBLE);
				tvTempNone.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						gotoEditPhotoScreen();
					}
				});
			} else {
				bmp = DecodeImageUtil.decodeBlobToBitmap(mListTemplateDefaultDb
						.get(idx).getPreviewBytes());
				image1.setImageBitmap(bmp);
			}
			// With an even number of default templates, the total cell count including the blank
			// cell is odd. The last row's second slot then takes server product 0 when there is
			// one; otherwise it stays empty.
			if (idx + 1 < mListTemplateDefaultDb.size()) {
				image2.setTag(idx + 1);
				image2.setOnClickListener(mTemplateDbClickListener);
				bmp = DecodeImageUtil
						.decodeBlobToBitmap(mListTemplateDefaultDb.get(idx + 1)
								.getPreviewBytes());
				image2.setImageBitmap(bmp);
			}else if(!mTemplateCategoryList.isEmpty()){
				image2.setBackgroundResource(R.drawable.template_bg_gray_corner);
				HashMap<String, String> cate = mTemplateCategoryList.get(0);
				image2.setTag(0);
				image2.setOnClickListener(mCategoryClickListener);
				sImageLoader.displayImage(cate.get(TemplateTag.TAG_IMAGE), image2, sOptions, imageLoadingListener);
			}

			mLlTemplateCategory.addView(convertView);
			ImageView imvTempMiddleLine = new ImageView(
					TemplateScreenActivity.this);
			imvTempMiddleLine.setImageResource(R.drawable.temp_middle_line);
			imvTempMiddleLine.setScaleType(ScaleType.FIT_XY);
			imvTempMiddleLine.setLayoutParams(lineParams);
			mLlTemplateCategory.addView(imvTempMiddleLine);
		}

		// Picks up where the slot sharing above left off. With 2 default templates, product 0
		// already sits in the last default row, so (2 + 1) % 2 = 1 starts at product 1; with 3
		// defaults the rows were full, so (3 + 1) % 2 = 0 starts at product 0.
		idx = (mListTemplateDefaultDb.size() + 1) % 2;
		// Recorded so the next page knows where its new products begin.
		mTotalTempCate = mTemplateCategoryList.size();
		for (; idx < mTemplateCategoryList.size(); idx += 2) {
			View convertView = (View) inflater.inflate(
					R.layout.template_category_row, null);
			ImageView image1 = (ImageView) convertView
					.findViewById(R.id.imageView1);
			ImageView image2 = (ImageView) convertView
					.findViewById(R.id.imageView2);

			image1.setImageBitmap(null);
			image2.setImageBitmap(null);

			image1.setLayoutParams(params);
			image2.setLayoutParams(params);

			image1.setTag(idx);
			image1.setOnClickListener(mCategoryClickListener);

			if (idx < 0) {
				image1.setImageResource(R.drawable.temp_none);
				image1.setVisibility(View.GONE);
				TextView tvTempNone = (TextView) convertView
						.findViewById(R.id.tv_temp_none);
				tvTempNone.setLayoutParams(params);
				tvTempNone.setVisibility(View.VISIBLE);
				tvTempNone.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						gotoEditPhotoScreen();
					}
				});
			} else {
				// The gray background shows until imageLoadingListener clears it on a completed
				// load.
				image1.setBackgroundResource(R.drawable.template_bg_gray_corner);
				HashMap<String, String> cate = mTemplateCategoryList.get(idx);
				sImageLoader.displayImage(cate.get(TemplateTag.TAG_IMAGE), image1, sOptions, imageLoadingListener);
			}
			// An odd number of remaining products leaves the last row's second slot empty, and
			// displayMoreTemplateCategories fills that slot first when the next page arrives.
			if (idx + 1 < mTemplateCategoryList.size()) {
				image2.setBackgroundResource(R.drawable.template_bg_gray_corner);
				HashMap<String, String> cate = mTemplateCategoryList.get(idx + 1);
				image2.setTag(idx + 1);
				image2.setOnClickListener(mCategoryClickListener);
				sImageLoader.displayImage(cate.get(TemplateTag.TAG_IMAGE), image2, sOptions, imageLoadingListener);
			}

			mLlTemplateCategory.addView(convertView);
			ImageView imvTempMiddleLine = new ImageView(
					TemplateScreenActivity.this);
			imvTempMiddleLine.setImageResource(R.drawable.temp_middle_line);
			imvTempMiddleLine.setScaleType(ScaleType.FIT_XY);
			imvTempMiddleLine.setLayoutParams(lineParams);
			mLlTemplateCategory.addView(imvTempMiddleLine);
		}
		// Remove last temp_middle_line
		mLlTemplateCategory.removeViewAt(mLlTemplateCategory.getChildCount() - 1);
		
		// A full page of mLimit products means more may exist; a shorter page leaves the button
		// out.
		if(mTemplateCategoryList.size() == mLimit){
			mLlTemplateCategory.addView(mMoreBtn);
		}
		
		// Kept as the last child so it sits below the grid and the button.
		mLlTemplateCategory.addView(mImvDraftBarTrans);
	}

	/**
	 * Appends a later page to the grid. beginIdx is the count of products already drawn, so
	 * mTemplateCategoryList from beginIdx onwards holds the new page. The button and the draft bar
	 * are removed first so the row views become the last children.
	 */
	private void displayMoreTemplateCategories(int beginIdx) {
		mLlTemplateCategory.removeView(mMoreBtn);
		mLlTemplateCategory.removeView(mImvDraftBarTrans);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int widthTemp = (int) (displaymetrics.widthPixels - 30
				* displaymetrics.density) / 2;
		int heightTemp = (int) (widthTemp * TEMP_ASPECT_RATIO);
		LayoutParams params = new LayoutParams(widthTemp, heightTemp);
		int margin = (int) (5 * displaymetrics.density);
		params.setMargins(margin, margin * 2, margin, margin * 2);
		ALog.e("displaymetrics", widthTemp + "||" + heightTemp + "||"
				+ displaymetrics.density);

		LayoutParams lineParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lineParams.setMargins(margin, 0, margin, 0);

		LayoutInflater inflater = (LayoutInflater) TemplateScreenActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int idx;
		// Cells drawn so far are the blank cell plus the defaults plus mTotalTempCate products, so
		// when defaults plus products is even the total is odd and the last row has a free second
		// slot. Example: 2 defaults and 10 products give 13 cells and odd is 0, so product 10 goes
		// into that slot and the loop starts at 11.
		int odd = (mListTemplateDefaultDb.size() + mTotalTempCate) % 2;
		if(!mTemplateCategoryList.isEmpty()){
			// After the button and bar are removed, the last child is a row, because page 1
			// dropped its trailing divider and this method adds each divider before its row.
			View view = mLlTemplateCategory.getChildAt(mLlTemplateCategory.getChildCount() - 1);
			ALog.i("displayMoreTemplateCategories", view + "");
			if(odd == 0){
				ImageView image2 = (ImageView) view.findViewById(R.id.imageView2);
				image2.setLayoutParams(params);
				image2.setImageBitmap(null);
				image2.setBackgroundResource(R.drawable.template_bg_gray_corner);
				HashMap<String, String> cate = mTemplateCategoryList.get(beginIdx);
				image2.setTag(beginIdx);
				image2.setOnClickListener(mCategoryClickListener);
				sImageLoader.displayImage(cate.get(TemplateTag.TAG_IMAGE), image2, sOptions, imageLoadingListener);
				idx = beginIdx + 1;
			}else{
				idx = beginIdx;
			}
		}else{
			idx = beginIdx;
		}
		// Updated before the loop so the next page begins after everything now in the list.
		mTotalTempCate = mTemplateCategoryList.size();
		for (; idx < mTemplateCategoryList.size(); idx += 2) {
			View convertView = (View) inflater.inflate(
					R.layout.template_category_row, null);
			ImageView image1 = (ImageView) convertView
					.findViewById(R.id.imageView1);
			ImageView image2 = (ImageView) convertView
					.findViewById(R.id.imageView2);

			image1.setImageBitmap(null);
			image2.setImageBitmap(null);

			image1.setLayoutParams(params);
			image2.setLayoutParams(params);

			image1.setTag(idx);
			image1.setOnClickListener(mCategoryClickListener);

			image1.setBackgroundResource(R.drawable.template_bg_gray_corner);
			HashMap<String, String> cate = mTemplateCategoryList.get(idx);
			sImageLoader.displayImage(cate.get(TemplateTag.TAG_IMAGE), image1, sOptions, imageLoadingListener);

			if (idx + 1 < mTemplateCategoryList.size()) {
				image2.setBackgroundResource(R.drawable.template_bg_gray_corner);
				image2.setTag(idx + 1);
				image2.setOnClickListener(mCategoryClickListener);
				HashMap<String, String> cate1 = mTemplateCategoryList.get(idx + 1);
				sImageLoader.displayImage(cate1.get(TemplateTag.TAG_IMAGE), image2, sOptions, imageLoadingListener);
			}

			// The divider goes before the row, unlike in displayTemplateCategories, so the list
			// never ends with a divider and the last child stays a row for the next append.
			ImageView imvTempMiddleLine = new ImageView(
					TemplateScreenActivity.this);
			imvTempMiddleLine.setImageResource(R.drawable.temp_middle_line);
			imvTempMiddleLine.setScaleType(ScaleType.FIT_XY);
			imvTempMiddleLine.setLayoutParams(lineParams);

			mLlTemplateCategory.addView(imvTempMiddleLine);
			mLlTemplateCategory.addView(convertView);
		}
		
		// Shows the button again only when this call added exactly mLimit new products.
		if ((mTemplateCategoryList.size() - beginIdx) == mLimit
				&& !mTemplateCategoryList.isEmpty()) {
			mLlTemplateCategory.addView(mMoreBtn);
		}
		mLlTemplateCategory.addView(mImvDraftBarTrans);
	}

	
	/**
	 * Offline grid of every template stored in the database, used when the product list request
	 * returns null. With hasNoneTemp true it clears the list and starts at -1, so the first row
	 * begins with the blank-template cell; with false it appends from index 0.
	 */
	private void displayTemplateDb(boolean hasNoneTemp){
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int widthTemp = (int) (displaymetrics.widthPixels - 30
				* displaymetrics.density) / 2;
		int heightTemp = (int) (widthTemp * TEMP_ASPECT_RATIO);
		LayoutParams params = new LayoutParams(widthTemp, heightTemp);
		int margin = (int) (5 * displaymetrics.density);
		params.setMargins(margin, margin * 2, margin, margin * 2);
		LayoutParams lineParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		
		lineParams.setMargins(margin, 0, margin, 0);
		mMoreBtn.setLayoutParams(lineParams);
		LayoutInflater inflater = (LayoutInflater) TemplateScreenActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int idx = 0;
		if(hasNoneTemp){
			idx = -1;
			mLlTemplateCategory.removeAllViews();
		}
		// Uses the same two-per-row pairing as displayTemplateCategories. A row's second slot gets
		// no image or listener when the count including the blank cell is odd.
		for (; idx < mListTemplateDb.size(); idx += 2) {
			View convertView = (View) inflater.inflate(
					R.layout.template_category_row, null);
			RoundedImageView image1 = (RoundedImageView) convertView
					.findViewById(R.id.imageView1);
			RoundedImageView image2 = (RoundedImageView) convertView
					.findViewById(R.id.imageView2);

			image1.setCornerRadius(IMAGE_ROUNDED_RADIUS);
			image2.setCornerRadius(IMAGE_ROUNDED_RADIUS);

			image1.setImageBitmap(null);
			image2.setImageBitmap(null);

			image1.setLayoutParams(params);
			image2.setLayoutParams(params);

			image1.setTag(idx);
			image1.setOnClickListener(mTemplateDbClickListener);
			
			Bitmap bmp;
			if (idx < 0) {
				image1.setImageResource(R.drawable.temp_none);
				image1.setVisibility(View.GONE);
				TextView tvTempNone = (TextView) convertView
						.findViewById(R.id.tv_temp_none);
				tvTempNone.setLayoutParams(params);
				tvTempNone.setVisibility(View.VISIBLE);
				tvTempNone.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						gotoEditPhotoScreen();
					}
				});
			} else {
				bmp = DecodeImageUtil.decodeBlobToBitmap(mListTemplateDb
						.get(idx).getPreviewBytes());
				image1.setImageBitmap(bmp);
			}
			if (idx + 1 < mListTemplateDb.size()) {
				image2.setTag(idx + 1);
				image2.setOnClickListener(mTemplateDbClickListener);
				bmp = DecodeImageUtil
						.decodeBlobToBitmap(mListTemplateDb.get(idx + 1)
								.getPreviewBytes());
				image2.setImageBitmap(bmp);
			}

			mLlTemplateCategory.addView(convertView);
			ImageView imvTempMiddleLine = new ImageView(
					TemplateScreenActivity.this);
			imvTempMiddleLine.setImageResource(R.drawable.temp_middle_line);
			imvTempMiddleLine.setScaleType(ScaleType.FIT_XY);
			imvTempMiddleLine.setLayoutParams(lineParams);
			mLlTemplateCategory.addView(imvTempMiddleLine);
		}
		// Remove last temp_middle_line
		mLlTemplateCategory.removeViewAt(mLlTemplateCategory.getChildCount() - 1);
		// The draft bar goes last, after the trailing divider has been removed.
		mLlTemplateCategory.addView(mImvDraftBarTrans);
	}
	
	
	/**
	 * Asks before downloading the template product at index in mTemplateCategoryList.
	 * mCategoryClickListener sets mIndex to the same index before calling here, and later steps
	 * read mIndex rather than this parameter.
	 */
	public void showDialogDownloadTemplate(final int index) {
		// Create the builder with a message and Yes/No listeners
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_download_template);
		// No and yes are attached to the neutral and negative buttons respectively. Only the yes
		// handler starts any work.
		builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing, but close the dialog
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Resets the per-download state so the pack counter, progress share and parse flag
				// left by an earlier template do not carry over. With mIsJsonLoaded false,
				// SaveDataToFile takes its data from mTemplateCategoryList at mIndex.
				mPackNumber = 0;
				mPercentOfPack = 1;
				mIsJsonLoaded = false;
				mProgressDownload = new ProgressDownload();
				mProgressDownload.execute(mTemplateCategoryList.get(index).get(TemplateTag.TAG_PRODUCT_IDENTIFIER));

				// The progress dialog stays open across the whole chain of downloads.
				// parseJSONAfterDownloaded and downloadProducts do nothing once it is no longer
				// showing, so closing it halts the chain.
				mDialog = new ProgressDialog(TemplateScreenActivity.this);
				mDialog.setMessage(getResources().getString(R.string.temp_download_msg)+"0%");
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.setCancelable(true);
				mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	dialog.cancel();
				    }
				});
				// The cancel button, which calls dialog.cancel, and the back key both reach this
				// listener, so both ways of cancelling stop the tasks and the system download.
				mDialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelDownloadProgress();
						Log.e("ProgressDownload", "canceled click");
					}
				});
				mDialog.show();
			}
		});

		// Create the AlertDialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Stops every part of the current download: the buy request, the enqueue task, the progress
	 * poller and the DownloadManager entry identified by mDownloadId. Tasks never started are null
	 * and skipped.
	 */
	private void cancelDownloadProgress() {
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
			DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			downloadManager.remove(mDownloadId);
		}
	}
	
	private void showDialogSDCardFull(){
		DialogUtil.alert(this, getResources().getString(R.string.temp_mes_full_memory));
	}

	/**
	 * Appends one map per product in jsArr to mTemplateCategoryList without clearing it;
	 * GetTemplateData clears first, while LoadMoreTemplate adds the next page. A missing key
	 * throws JSONException, which ends the loop, and products already added stay in the list.
	 */
	private void parsingTemplateJSON(JSONArray jsArr) {
		try {
			// Get Template data
			for (int i = 0; i < jsArr.length(); i++) {
				JSONObject obj = jsArr.getJSONObject(i);

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("categoryId", obj.getString("categoryId"));
				map.put("product_name",
						obj.getString("product_name"));
				map.put("owner", obj.getString("owner"));
				// Backslashes are stripped from image URLs so escaped slashes become plain ones
				// before the image loader uses them.
				map.put("image",
						obj.getString("image").replace("\\", ""));
				map.put("image_hot",
						obj.getString("image_hot").replace("\\", ""));
				map.put("intro_imagr1_url",
						obj.getString("intro_imagr1_url"));
				map.put("intro_imagr2_url",
						obj.getString("intro_imagr2_url"));
				map.put("carousel_image_url",
						obj.getString("carousel_image_url"));
				map.put("description_html",
						obj.getString("description_html"));
				map.put("sell_type", obj.getString("sell_type"));
				map.put("sell_from", obj.getString("sell_from"));
				map.put("sell_to", obj.getString("sell_to"));
				map.put("duration", obj.getString("duration"));
				String productIdentifier = obj.getString("product_identifier");
				// The identifier is stored URL-encoded, so a space becomes +, because it is pasted
				// directly into request URLs and compared with the encoded identifiers used
				// elsewhere in this class.
				try {
					productIdentifier = URLEncoder.encode(productIdentifier, "utf-8");
				} catch (UnsupportedEncodingException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
				map.put("product_identifier", productIdentifier);
				final String sellType = obj.getString("sell_type");
				if (sellType != null && (sellType.equals("sell") || sellType.equals("sell_forever"))) {
					// The contains check keeps the SKU list free of duplicates when the same
					// product reappears on a later page.
					if (!mSkuList.contains(productIdentifier)) {
						mSkuList.add(productIdentifier);
					}
				}
				map.put("product_type", obj.getString("product_type"));
				mTemplateCategoryList.add(map);
			}
		} catch (JSONException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
	}

	/**
	 * Fetches the next page of template products. Once Category has queried the inventory,
	 * mSetDataCallBack appends the page to the grid.
	 */
	private class LoadMoreTemplate extends AsyncTask<Void, Void, Void> {
		public ProgressDialog dialog;
		private JSONArray jsArr = new JSONArray();

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(TemplateScreenActivity.this);
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Incremented before the request, so a failed page is not retried with the same
			// number. mSetDataCallBack later sees mPage above FIRST_PAGE and appends instead of
			// redrawing.
			mPage++;
			String tm = null;
			// The country sent with the query is the SIM's country code, or the default locale's
			// country when there is no SIM code, upper-cased either way.
			TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (tel != null)
				tm = tel.getSimCountryIso();
			ALog.i("country", "tm: " + tm + " local:"
					+ Locale.getDefault().getCountry());
			if(tm == null || tm.equals("")){
				tm = Locale.getDefault().getCountry();
			}
			tm = tm.toUpperCase();
			// Same query as GetTemplateData except for the page number.
			String url = "http://stamp.example/app/api/get_list_product?client_type=2"
					+ "&type=" + "template"
					+ "&limit=" + mLimit 
					+ "&country=" + tm
					+ "&filter=" + "free" 
					+ PAGE_KEY + mPage;
			url += SMPSClient.getSMPSUserReq();
			url += SGTKClient.getSGTKUserReq();
			ALog.i("LOAD MORE TEMPLATE DATA", url);
			jsArr = HttpUtils.getJSONArrayFromUrl(url);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A null array means the request failed; the button is then removed so the user cannot
			// keep requesting pages.
			if (jsArr != null) {
				ALog.e("GetTemplateData", jsArr.toString());
				parsingTemplateJSON(jsArr);
				try {
					// Runs on the UI thread before handing the still-open dialog to the inventory
					// query, whose callback dismisses it after drawing.
					Thread.sleep(500);
					sCategory.queryInventory(mSkuList, mSetDataCallBack, dialog);
				} catch (InterruptedException e) {
					dismissDialog();
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			} else {
				mLlTemplateCategory.removeView(mMoreBtn);
				dismissDialog();
			}
		}

		/**
		 * Dismissal can throw when the window is already gone, so both exception types are caught
		 * and only printed.
		 */
		public void dismissDialog() {
			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * First load: reads the default templates from the database, then requests page 1 of free
	 * template products for the device's country. A null response switches to the offline grid of
	 * all stored templates.
	 */
	private class GetTemplateData extends AsyncTask<Void, Void, Void> {
		public ProgressDialog dialog;
		private JSONArray jsArr = new JSONArray();

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(TemplateScreenActivity.this);
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Assigned on the background thread before the request; the grid reads it only after
			// onPostExecute.
			mListTemplateDefaultDb = TableTemplateFile.getDefaultTemplates(SessionData.getReadableDb());
			String tm = null;
			TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (tel != null)
				tm = tel.getSimCountryIso();
			ALog.i("country", "tm: " + tm + " local:"
					+ Locale.getDefault().getCountry());
			if (tm == null || tm.equals("")) {
				tm =  Locale.getDefault().getCountry();
			}
			tm = tm.toUpperCase();
			
			String url = "http://stamp.example/app/api/get_list_product?client_type=2"
					+ "&type=" + "template"
					+ "&limit=" + mLimit 
					+ "&country=" + tm
					+ "&filter=" + "free" 
					+ PAGE_KEY + mPage;
			url += SMPSClient.getSMPSUserReq();
			url += SGTKClient.getSGTKUserReq();
			ALog.e("Template URL:" , url);
			jsArr = HttpUtils.getJSONArrayFromUrl(url);
			// On request failure, the stored templates become the offline grid drawn by
			// displayTemplateDb.
			if(jsArr == null){
				mListTemplateDb = TableTemplateFile.getAllTemplates(SessionData.getReadableDb());
			} else {
				ALog.e("GetTemplateData", jsArr.toString());
				// Cleared so that page 1 always starts the list fresh.
				mTemplateCategoryList.clear();
				parsingTemplateJSON(jsArr);
				if (!mTemplateCategoryList.isEmpty()) {
					ALog.e("mTemplateCategoryList", mTemplateCategoryList.get(0)
							.get("product_identifier")+"");
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The loading dialog cannot be cancelled, so the back key is handled here: it closes
			// the dialog and finishes the activity instead of leaving the user on an empty screen.
			dialog.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean consumed = false;
					switch (keyCode) {
					// On Back button pressed.
					case KeyEvent.KEYCODE_BACK:
						// Dismiss the dialog and finish the activity.
						dismissDialog();
						finish();
						setResult(RESULT_CANCELED);
						consumed = true;
						break;
					default:
						break;
					}
					return consumed;
				}
			});
			// A non-null array, even an empty one, goes through the inventory query, whose
			// callback draws the grid and dismisses the dialog. Null goes straight to the offline
			// grid.
			if (jsArr != null) {
				sCategory.queryInventory(mSkuList, mSetDataCallBack, dialog);
			} else{
				dismissDialog();
				displayTemplateDb(true);
			}
		}

		public void dismissDialog() {
			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void setHasErrorImageTemp(boolean hasError) {
		mHasErrorImageTemp = hasError;
	}
	public boolean getHasErrorImageTemp(){
		return mHasErrorImageTemp;
	}
	
	/**
	 * Fetches the details of one dependent product into mCateData and then starts its download
	 * through ProgressDownload. downloadProducts uses it for products not yet in the database.
	 */
	private class GetCategoryTask extends AsyncTask<String, Void, Void> {
		JSONObject obj;

		@Override
		protected Void doInBackground(String... params) {
			// Cleared first so keys from the previous product do not remain when this request
			// fails.
			mCateData.clear();
			// Get Data of this category
			String url = "http://stamp.example/app/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier="
					+ params[0];
			url += SMPSClient.getSMPSUserReq();
			url += SGTKClient.getSGTKUserReq();
			ALog.e("Url", url + "");
			obj = HttpUtils.getJSONFromUrl(url);
			ALog.e("JSON", obj + "");

			try {
				if (obj != null) {
					mCateData.put("categoryId",
							obj.getString("categoryId"));
					mCateData.put("product_name",
							obj.getString("product_name"));
					mCateData.put("owner",
							obj.getString("owner"));
					mCateData.put("image",
							obj.getString("image").replace("\\", ""));
					mCateData.put("sell_type",
							obj.getString("sell_type"));
					mCateData.put("sell_from",
							obj.getString("sell_from"));
					mCateData.put("sell_to",
							obj.getString("sell_to"));
					mCateData.put("duration",
							obj.getString("duration"));
					String identifier = obj.getString("product_identifier");
					// Unlike in parsingTemplateJSON, the identifier is URL-encoded here only when
					// it contains a left brace; other identifiers are stored as returned.
					try {
						if (identifier.contains("{"))
							identifier = URLEncoder
								.encode(identifier, "utf-8");
					} catch (UnsupportedEncodingException e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
					mCateData.put("product_identifier", identifier);
					mCateData.put("product_type",
							obj.getString("product_type"));
					mCateData.put("intro_imagr1_url",
							obj.getString("intro_imagr1_url"));
					mCateData.put("intro_imagr2_url",
							obj.getString("intro_imagr2_url"));
					mCateData.put("description_html",
							obj.getString("description_html"));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A null response means the product could not be fetched. The whole template download
			// stops, and the user is told the item was removed from the server.
			if (obj == null) {
				dismissDownloadingDialog();
				Toast.makeText(
						TemplateScreenActivity.this,
						getResources().getString(
								R.string.item_has_been_deleted_from_server),
						Toast.LENGTH_SHORT).show();
			} else {
				// mIsJsonLoaded is true at this point, so the chain that follows reads mCateData
				// rather than the template's own map.
				mProgressDownload = new ProgressDownload();
				mProgressDownload.execute(mCateData
						.get("product_identifier"));
			}
		}
	}

	/**
	 * References to the tasks of the running download, kept so that cancelDownloadProgress and
	 * downloadAgain can cancel them.
	 */
	private ProgressDownload mProgressDownload;
	private SaveDataToFile mSaveDataToFile;
	private ProgressDialog mDialog;
	private JSONObject mJsObj;
	/**
	 * Poller created by SaveDataToFile to follow the DownloadManager entry.
	 */
	private AsyncTask<Void, Integer, Void> mSubAsync;
	private boolean mHasErrorImageTemp = false;
	/**
	 * Id returned by HttpUtils.downloadFile for the current pack, or DOWNLOAD_ID_NONE. It also
	 * names the metadata file written by saveCateObjToFile.
	 */
	private long mDownloadId = DOWNLOAD_ID_NONE;
	public static final long DOWNLOAD_ID_NONE = -1;
	/**
	 * Highest percentage shown so far. updatePercent ignores smaller values so the dialog never
	 * moves backwards, and downloadProducts resets this to -1 before each product.
	 */
	private int mCurrentPercent = -1;
	/**
	 * Task to download template
	 * 
	 */
	private class ProgressDownload extends AsyncTask<String, Void, Void> {
		/**
		 * Calls the buy endpoint with the given URL-encoded identifier. The reply, which
		 * SaveDataToFile reads the pack URL from, is kept in mJsObj.
		 */
		@Override
		protected Void doInBackground(String... params) {
			String product_identifier = params[0];

			String url = "http://stamp.example/app/api/buy?client_type=2&" + "type=" + "buy"
					+ "&product_identifier=" + product_identifier;
			url += SMPSClient.getSMPSUserReq();
			url += SGTKClient.getSGTKUserReq();
			ALog.d("ProgressDownload inBackground", "BUY_PRODUCT_URL: " + url);
			mJsObj = HttpUtils.getJSONFromUrl(url);
			ALog.d("ProgressDownload.doInbackground", "jsObj="
					+ String.valueOf(mJsObj));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// A cancelled task does nothing more. Otherwise the reply and a connectivity check
			// decide between enqueuing the pack and showing the network error.
			if (!isCancelled()) {
				if (mJsObj != null && HttpUtils.internetAvailable(TemplateScreenActivity.this)) {
					mSaveDataToFile = new SaveDataToFile(mJsObj);
					// From API 11, plain execute runs tasks one at a time, so the thread pool lets
					// this task run alongside others such as the poller.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						mSaveDataToFile.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					} else {
						mSaveDataToFile.execute();
					}
				} else {
					dismissDownloadingDialog();
					DialogUtil
							.showDialog(TemplateScreenActivity.this,
									R.string.error,
									R.string.internet_error_message).show();
				}
			}
		}

	}

	/**
	 * Turns the buy reply into a DownloadManager download and writes the product's metadata to a
	 * file named after the download id. It also starts the poller that reports progress and runs
	 * the completion check.
	 */
	public class SaveDataToFile extends AsyncTask<Void, Integer, Void> {
		/**
		 * Latest percentage from the poller, from 0 to 100. saveCateObjToFile reads it to see
		 * whether the download has already made progress.
		 */
		private double progress;
		/**
		 * Covers only the setup of the download: false when the pack URL is missing or the enqueue
		 * returned no id.
		 */
		private boolean mSuccess = true;
		private final JSONObject jsObj;
		public SaveDataToFile(JSONObject js) {
			jsObj = js;
		}

		@Override
		protected Void doInBackground(Void... params) {
			String url = "";
			try {
				// The URL comes from the reply under DownloadCategoryActivity.PACK_URL_TAG.
				// Without it there is nothing to download, so the error dialog is shown through
				// runOnUiThread because this code runs in the background.
				url = jsObj.getString(DownloadCategoryActivity.PACK_URL_TAG);
			} catch (JSONException e) {
				mSuccess = false;
				ALog.e("TAG", "ERROR = " + e.getMessage());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogUtil
								.showDialog(TemplateScreenActivity.this,
										R.string.error, R.string.internet_error_message)
								.show();
					}
				});
				return null;
			}
			HashMap<String, String> cateData = new HashMap<String, String>();
			ALog.e("mIsJsonLoaded", mIsJsonLoaded+"");
			// With mIsJsonLoaded false this is the template itself at mIndex; true means a
			// dependent product fetched into mCateData. The chosen map is used directly, so the
			// fileName put below is written into that shared map.
			if(mIsJsonLoaded)
				cateData = mCateData;
			else if (mIndex >= 0)
				cateData = mTemplateCategoryList.get(mIndex);
			ALog.i("ProgressDownload onPostExecute", "DOWNLOAD URL: " + url);

			// The file name is the text after the first '=' up to the next '&', so for
			// a?f=pack.zip&v=2 it is pack.zip. With no '=', indexOf gives -1 and the text starts
			// at the beginning of the URL.
			int start = url.indexOf("=") + 1;
			String fileName = url.substring(start);
			if (fileName.contains("&")) {
				int end = fileName.indexOf("&");
				fileName = fileName.substring(0, end);
			}
			ALog.d("ProgressDownload onPostExecute", "DOWNLOADED FILENAME: "
					+ fileName);
			cateData.put("fileName", fileName);

			Uri uri = Uri.parse(url);
			// Removes any earlier entry first so an older download is not left running when
			// downloadAgain re-enters this path.
			if (mDownloadId != DOWNLOAD_ID_NONE) {
				DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				downloadManager.remove(mDownloadId);
			}
			mDownloadId = HttpUtils.downloadFile(TemplateScreenActivity.this, uri, cateData);
			ALog.d("SaveDataToFile.doInBackground", "downloadId="
					+ mDownloadId);
			// A download id means the enqueue succeeded, so the product's metadata is written to a
			// file named after that id for the completion check to find.
			if (mDownloadId != DOWNLOAD_ID_NONE) {

				// Category info saved to a file named after the download id
				final CategoryFileObject categoryObj = new CategoryFileObject();
				categoryObj.setProductName(cateData
						.get("product_name"));
				categoryObj.setOwner(cateData.get("owner"));
				categoryObj.setDuration(cateData.get("duration"));
				categoryObj.setSellType(cateData.get("sell_type"));
				categoryObj.setSellFrom(cateData.get("sell_from"));
				categoryObj.setSellTo(cateData.get("sell_to"));
				categoryObj.setImage(cateData.get("image"));
				categoryObj.setProductIdentifier(cateData
						.get("product_identifier"));
				categoryObj.setProductType(cateData.get("product_type"));
				categoryObj.setFileName(fileName);
				

				// The metadata file is written only once a preview is available: at once when the
				// banner image is already cached, otherwise after LoadImageTask fetches it.
				String imgUrl = cateData.get("image");
				if (DownloadUtil.existImageCacheWithURL(
						TemplateScreenActivity.this, imgUrl)) {
					ALog.i("URL Image", imgUrl + "  exist");
					categoryObj.setPreviewByte(EncodeImageUtil
							.encodeBitmap(DownloadUtil
									.getImageCacheFromURL(
											TemplateScreenActivity.this, imgUrl)));
					categoryObj.setDownloadedTime(System.currentTimeMillis());
					saveCateObjToFile(mDownloadId, categoryObj);
				} else {
					ALog.i("DownloadUtil Image", " DownloadUtil LoadImageTask");
					// If banner image is not held on cache, download at first
					DownloadUtil.LoadImageTask loadImageTask = new DownloadUtil.LoadImageTask(
							imgUrl,
							new DownloadUtil.LoadImageTaskCallback() {
								@Override
								public void onLoadImageComplete(
										final Drawable drawable) {
									// If this task has not been cancelled by the time the image
									// arrives, encoding runs on a further AsyncTask off the UI
									// thread, and the file is written in its onPostExecute.
									if (!isCancelled()) {
										new AsyncTask<Void, Void, Void>() {
											@Override
											protected Void doInBackground(
													Void... params) {
												// A dependent product's image is encoded with
												// encodeDrawable, and the template pack's image with
												// the preview encoder.
												if (mIsJsonLoaded) categoryObj.setPreviewByte(EncodeImageUtil
														.encodeDrawable(drawable));
												else categoryObj.setPreviewByte(EncodeImageUtil
														.encodeDrawablePreview(drawable));
												categoryObj
														.setDownloadedTime(System
																.currentTimeMillis());
												return null;
											}

											@Override
											protected void onPostExecute(
													Void result) {
												saveCateObjToFile(mDownloadId,
														categoryObj);
											}

										}.execute();
									}
								}
							});
					loadImageTask.execute();
				}
			} else {
				mSuccess = false;
			}

			// The poller is not started if the task was cancelled while enqueuing.
			if (!isCancelled()) {
				mSubAsync = new AsyncTask<Void, Integer, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
						progress = 0;
						int cort = 0;
						// Loops until the download reaches 100 percent, the poller is cancelled or
						// connectivity is lost. cort counts consecutive polls that found the
						// download paused.
						while (progress < 100 && !isCancelled()
								&& HttpUtils.internetAvailable(TemplateScreenActivity.this)) {
							Cursor c = downloadManager
									.query(new DownloadManager.Query()
											.setFilterById(mDownloadId));
							if (c != null && c.moveToFirst()) {
								int status = c.getInt(c
										.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
								// On API level 19 only, the 20th consecutive paused poll triggers
								// downloadAgain; any other status resets the count.
								if (status == DownloadManager.STATUS_PAUSED) {
									cort++;
									if (android.os.Build.VERSION.SDK_INT == 19
											&& cort == 20) {
										ALog.i("mSubAsync", "VERSION_CODES:"
												+ Build.VERSION.SDK_INT);
										downloadAgain();
									}
								} else {
									cort = 0;
								}
								if (status == DownloadManager.STATUS_FAILED) {
									int columnIndex = c
											.getColumnIndex(DownloadManager.COLUMN_REASON);
									ALog.d("DownloadManager",
											"DownloadManager.STATUS_FAILED REASON:"
													+ c.getInt(columnIndex));
									// Reason 1002 restarts the download on every API level.
									// Insufficient space cancels everything and tells the user on
									// the UI thread, and any other reason restarts the download
									// only on API level 19.
									if (c.getInt(columnIndex) == 1002) {
										downloadAgain();
									} else if (c.getInt(columnIndex) == DownloadManager.ERROR_INSUFFICIENT_SPACE){
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												cancelDownloadProgress();
												dismissDownloadingDialog();
												showDialogSDCardFull();
											}
										});
									}else if (android.os.Build.VERSION.SDK_INT == 19) {
										downloadAgain();
									}
								}

								int bytesIndex = c
										.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
								int progressIndex = c
										.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
								long totalBytes = c.getInt(bytesIndex);
								long downloadBytes = c.getInt(progressIndex);
								if (totalBytes > 0) {
									// Integer division of the two byte counts: 4500000 of 9000000
									// gives 50. The template pack (mPackNumber 0) shows progress /
									// 10, so 0 to 10 percent. Dependent pack n shows the n - 1
									// completed shares plus its part of its own share, offset by
									// 10: with 3 products each share is 30, so pack 2 at 50
									// percent shows (int) (30 + 15) + 10 = 55.
									progress = (100 * downloadBytes) / totalBytes;
									if (mPackNumber > 0){
										int percent = (int) ((mPackNumber - 1) *
												mPercentOfPack + (mPercentOfPack * progress / 100)) + 10;
										publishProgress(percent);
									}
									else{
										publishProgress((int) (progress/10));
									}
								} else if (downloadBytes > 0) {
									try {
										Thread.sleep(2000);
										if (c != null && (!c.isClosed()))
											c.close();
										return null;
									} catch (InterruptedException e) {
										ALog.e("TAG", "ERROR = " + e.getMessage());
									}
								}
								if (c != null && (!c.isClosed()))
									c.close();
							} else {
								if (c != null && (!c.isClosed()))
									c.close();
								break;
							}
						}

						return null;
					}

					@Override
					protected void onProgressUpdate(Integer... values) {
						// Delivered on the UI thread, where the dialog text can be changed.
						updatePercent(values[0]);
						super.onProgressUpdate(values);
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						// For a dependent pack the dialog jumps to the end of its share, e.g. 30 *
						// 2 + 10 = 70 after pack 2 of 3. The completion check then runs whether or
						// not progress reached 100.
						if (!isCancelled()){
							if (mPackNumber > 0) {
								updatePercent((int) (mPercentOfPack * mPackNumber) + 10);
							}
							try {
								// Wrapped in a try block so a failure in the check is logged
								// instead of ending the activity.
								CheckDownloadedFile check = new CheckDownloadedFile(
										TemplateScreenActivity.this,
										22);
								check.checkDownload();
							} catch (Exception e) {
								e.printStackTrace();
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
						}
					}

				};
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mSubAsync.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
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
			// Reports only setup failures; the download itself is followed by the poller started
			// above.
			if (!mSuccess) {
				dismissDownloadingDialog();
				DialogUtil
						.showDialog(TemplateScreenActivity.this,
								R.string.error, R.string.internet_error_message)
						.show();
			}
		}

		/**
		 * Serialises the product metadata to the private papedata directory, in a file named by
		 * the download id. Nothing is written if this task was cancelled.
		 */
		private void saveCateObjToFile(long downloadId,
				CategoryFileObject categoryObj) {
			if (!isCancelled()) {
				ObjectOutputStream oos = null;
				try {
					File folder = getDir("papedata", Context.MODE_PRIVATE);
					if (!folder.exists()) {
						folder.mkdirs();
					}
					File file = new File(folder, downloadId + "");
					oos = new ObjectOutputStream(new FileOutputStream(file));
					oos.writeObject(categoryObj);
					ALog.e("saveCateObjToFile", "SAVE FILENAME: " + downloadId);
					// When the poller has already recorded progress, the completion check it runs
					// at its end is also run here, now that the metadata file exists.
					if (progress > 0) {
						CheckDownloadedFile check = new CheckDownloadedFile(
								TemplateScreenActivity.this,
								22);
						check.checkDownload();
					}
				} catch (FileNotFoundException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				} catch (IOException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				} finally {
					// Flushing and closing in finally also runs after a failed write, so the
					// stream is not left open.
					if (oos != null) {
						try {
							oos.flush();
							oos.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
	}
	/**
	 * Restarts the current product from the buy request. It stops the running chain, then starts a
	 * new ProgressDownload for the same product, taken from mCateData when mIsJsonLoaded is true
	 * and from the template at mIndex otherwise. It is called from the poller's background thread.
	 */
	public void downloadAgain() {
		ALog.e("downloadAgain", "status:" + mSaveDataToFile.getStatus());
		// A task still pending is left alone; a running or finished task is cancelled together
		// with the download entry.
		if (mSaveDataToFile.getStatus() == Status.RUNNING || mSaveDataToFile.getStatus() == Status.FINISHED) {
			mSaveDataToFile.cancel(true);
			cancelDownloadProgress();
		}
		mProgressDownload = new ProgressDownload();
		if (mIsJsonLoaded) {
			mProgressDownload.execute(mCateData.get("product_identifier"));
		} else {
			mProgressDownload.execute(mTemplateCategoryList
					.get(mIndex).get("product_identifier"));
		}
	}

	/*
	 * Parses the downloaded template JSON and collects the products it needs
	 */
	public void parseJSONAfterDownloaded(JSONObject json) {
		// Reads the downloaded template description. Nothing happens when json is null or the
		// progress dialog has closed. Otherwise it queues every product the objects and the
		// background depend on, sets the screen ratios and the per-product progress share, and
		// marks the JSON as loaded for downloadProducts.
		ALog.e("TemplateScreen", json + "__");
		mJson = json;
		if (mJson != null) {
			if (mDialog.isShowing()) {
				try {
					JSONArray objArr = json
							.getJSONArray(TemplateTag.TAG_OBJECT_ARRAY);
					// Each object keeps its details in a sub-object named by its own type; for
					// example, type stamp reads its product_identifier from the stamp sub-object.
					for (int i = 0; i < objArr.length(); i++) {
						JSONObject jObj = objArr.getJSONObject(i);
						String type = JSONUtil.getStringFromJSON(jObj,
								TemplateTag.TAG_TYPE);
						String proIden = JSONUtil
								.getStringFromJSON(
										JSONUtil.getJSONObjectFromJSON(jObj,
												type),
										TemplateTag.TAG_PRODUCT_IDENTIFIER);
						// For an image object, the mask's product from maskProductID is queued
						// instead of the image's own identifier.
						if (type.equals(TemplateTag.TAG_IMAGE)) {
							proIden = JSONUtil
									.getStringFromJSON(
											JSONUtil.getJSONObjectFromJSON(jObj,
													type),
											TemplateTag.TAG_MASK_PRODUCT_ID);
							ALog.d("proIden", "mask product:" + proIden + "_");
						}
						try {
							// Identifiers are URL-encoded to match the encoded form stored
							// elsewhere. Empty identifiers, the literal string null and
							// identifiers already queued are left out.
							if (proIden != null && !proIden.isEmpty()) {
								proIden = URLEncoder.encode(proIden, "utf-8");
							}
							if (proIden != null && !proIden.isEmpty()
									&& !mListProIden.contains(proIden)
									&& !proIden.equals("null")) {
								ALog.d("proIden", proIden + "_");
								mListProIden.add(proIden);
							}
						} catch (UnsupportedEncodingException e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
					String bgProIden = JSONUtil
							.getStringFromJSON(
									JSONUtil.getJSONObjectFromJSON(json,
											TemplateTag.TAG_BACKGROUND),
									TemplateTag.TAG_PRODUCT_IDENTIFIER);
					// The background product is added without the duplicate check applied to
					// objects.
					if (bgProIden != null && !bgProIden.equals("null")) {
						try {
							bgProIden = URLEncoder.encode(bgProIden, "utf-8");
							ALog.d("bgProIden", bgProIden);
							mListProIden.add(bgProIden);
						} catch (UnsupportedEncodingException e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}

					int width = JSONUtil.getIntFromJSON(json,
							TemplateTag.TAG_WIDTH);
					int height = JSONUtil.getIntFromJSON(json,
							TemplateTag.TAG_HEIGHT);
					// Only a template exactly IP5_TEMP_HEIGHT units tall gets the offset.
					if (height == IP5_TEMP_HEIGHT) {
						mIp5Offset = 26;
					}
					
					DisplayMetrics displaymetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(
							displaymetrics);
					// The heights of the editor's top bar and bottom tool bar are measured from
					// their drawables.
					BitmapDrawable bottomBar = (BitmapDrawable) getResources()
							.getDrawable(R.drawable.edit_bg_bottom_tool);
					int bottom_bar = bottomBar.getBitmap().getHeight();
					BitmapDrawable topBar = (BitmapDrawable) getResources()
							.getDrawable(R.drawable.edit_bg_top_bar1);
					int top_bar = topBar.getBitmap().getHeight();
					// mRatioY is first computed from the height left after the bars and the status
					// bar, then replaced by mRatioX, so both axes use the width ratio and shapes
					// keep their proportions. A template 320 units wide on a 1080 px screen gives
					// 1080 / 320 = 3.375 for both.
					if (width > 0 && height > 0) {
						mRatioY = (displaymetrics.heightPixels - bottom_bar
								- getStatusBarHeight() - top_bar)
								/ (float) height;
						mRatioX = displaymetrics.widthPixels / (float) width;
						ALog.e("ratio screen", height + ":" + width + "||"
								+ mRatioY + ":" + mRatioX);
						mRatioY = mRatioX;
					}
					// The remaining 90 percent of the dialog is split evenly between the queued
					// products: 3 products get 30 each. With none queued, it keeps the value 1 set
					// when the download began.
					if (!mListProIden.isEmpty()) {
						mPercentOfPack = 90.0 / mListProIden.size();
					}
					// Set only after a successful parse. A JSONException leaves it false, and
					// downloadProducts then does nothing.
					mIsJsonLoaded = true;
				} catch (JSONException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Updates the dialog text only while the dialog is showing and only upwards, so late or
	 * out-of-order reports do not lower the figure.
	 */
	public void updatePercent(int percent) {
		if (mDialog != null && mDialog.isShowing() && percent > mCurrentPercent) {
			mDialog.setMessage(getResources().getString(R.string.temp_download_msg)+percent+"%");
			mCurrentPercent = percent;
		}
	}

	/**
	 * Dismissal errors are caught and printed because the dialog may belong to a window that is
	 * already gone.
	 */
	public void dismissDownloadingDialog() {
		try {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the next product from mListProIden on each call. An old default font or a product
	 * already in the database is skipped, the progress moves on one share, and the method calls
	 * itself for the next product; a missing product is fetched through GetCategoryTask. Once the
	 * queue is empty, the template is written to the database in the background and the editor
	 * opens with its id.
	 */
	public void downloadProducts() {
		ALog.i("Tempscreen", "downloadProducts- json loaded: " + mIsJsonLoaded);
		// Reset so the first percentage for the next product is shown even if it is lower than the
		// last one shown.
		mCurrentPercent = -1;
		if (mIsJsonLoaded) {
			if (mDialog.isShowing()) {
				// Low heap ends the chain: the error dialog is shown and the progress dialog is
				// closed.
				if (MemoryManager.gonnaOutOfHeapSize()) {
					DialogUtil
							.showDialog(this, getString(R.string.error),
									getString(R.string.out_heap_size),
									new DialogUtil.DialogOnClickListener() {
										@Override
										public void onOKButtonOnClick() {
											// Nothing to do after clicking on
											// Ok
										}
									});
					dismissDownloadingDialog();
				} else {
					if (!mListProIden.isEmpty()) {
						// Counted before the product is handled, so skipped products also move the
						// progress. With shares of 30, skipping product 1 shows (int) (30 * 1) +
						// 10 = 40.
						mPackNumber++;
						String firstProIden = mListProIden.get(0);
						ALog.i("firstProIden", firstProIden);
						// Each recursive call removes one identifier, so the recursion goes no
						// deeper than the queue length.
						if(isOldDefaultFont(firstProIden) != null){
							mListProIden.remove(firstProIden);
							updatePercent((int)(mPercentOfPack * mPackNumber) + 10);
							downloadProducts();
						}else if (!TableItemCategory.isDownloaded(SessionData.getReadableDb(),
								firstProIden)) {
							// Removed from the queue at once, so the next call, after this
							// product's download, takes the following one.
							new GetCategoryTask().execute(firstProIden);
							mListProIden.remove(firstProIden);
						} else {
							mListProIden.remove(firstProIden);
							updatePercent((int)(mPercentOfPack * mPackNumber) + 10);
							downloadProducts();
						}
					} else {
						// insertTemplateToDb queries the database and may load an image from the
						// network, so it runs off the UI thread; the editor then opens with the id
						// it returns.
						new AsyncTask<Void, Void, Integer>() {
							@Override
							protected Integer doInBackground(Void... params) {
								int templateId = insertTemplateToDb();
								return templateId;
							}
							@Override
							protected void onPostExecute(Integer result) {
								dismissDownloadingDialog();
								gotoEditPhotoScreen(result);
							};
						}.execute();
					}
				}
			}
		}
	}

	/**
	 * Looks the identifier up in DatabaseManager's parallel arrays of old default font product ids
	 * and font names. It URL-decodes the identifier before each comparison and returns the
	 * matching name, or null when none matches.
	 */
	public static String isOldDefaultFont(String identifier) {
		for (int i = 0; i < DatabaseManager.LIST_OLD_FONT_DEFAULT_PRODUCT_ID.length; i++) {
			try {
				identifier = URLDecoder.decode(identifier, "utf8");
				if (identifier.equals(DatabaseManager.LIST_OLD_FONT_DEFAULT_PRODUCT_ID[i])) {
					return DatabaseManager.LIST_OLD_FONT_DEFAULT_NAME[i];
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Writes the downloaded template into the database and returns its new id. The template row
	 * gets the product identifier and preview of the entry at mIndex and the background from
	 * mJson. Each object in mJson with a non-zero scale then becomes a stamp item, text or photo
	 * row, scaled with mRatioX, mRatioY and mIp5Offset and given its array index as z-order.
	 * Background, stamp, text and mask categories that were marked deleted are restored.
	 */
	public int insertTemplateToDb() {
		ALog.e("mTemplateCategoryList", mTemplateCategoryList.get(0)
				.get("product_identifier")+"");
		SQLiteDatabase db = SessionData.getWriteableDb();
		// add template to db
		TableTemplateFile template = new TableTemplateFile();
		// Both times record the same moment, stored as Date.toString text.
		Calendar c = Calendar.getInstance();
		template.setCreatedTime(c.getTime().toString());
		template.setLastUpdateTime(c.getTime().toString());
		template.setIsDeleted(0);

		String productIden = mTemplateCategoryList.get(mIndex).get(
				TemplateTag.TAG_PRODUCT_IDENTIFIER);
		String imgUrl = mTemplateCategoryList.get(mIndex).get(TemplateTag.TAG_IMAGE);
		template.setProductIdentifier(productIden);
		byte[] previewBytes = TableItemCategory
				.getBytesOfCategoryById(
						db,
						TableItemCategory.getCateIdByIdentifier(db,
								productIden));
		// The preview comes, in this order, from the bytes stored with the downloaded category,
		// from a network load when the banner is not cached, or from the cached image.
		if (previewBytes != null) {
			template.setPreviewBytes(previewBytes);
			ALog.e("insertTemplateToDb", "template PreviewBytes:"
					+ template.getPreviewBytes().length);
		} else if (!DownloadUtil.existImageCacheWithURL(this, imgUrl)) {
			Drawable d = DownloadUtil.loadImageFromWebOperations(imgUrl, true);
			template.setPreviewBytes(EncodeImageUtil
					.encodeDrawablePreview(d));
			ALog.e("insertTemplateToDb", "template.getPreviewBytes:"
					+ template.getPreviewBytes().length);
		}else {
			Bitmap bmp = DownloadUtil.getImageCacheFromURL(this,
					imgUrl);
			template.setPreviewBytes(EncodeImageUtil
					.encodeBitmapPreview(bmp));
			ALog.e("insertTemplateToDb", "template.getPreviewBytes cache:"
					+ template.getPreviewBytes().length);
		}

		// add background bytes to db
		String bgName = JSONUtil.getStringFromJSON(JSONUtil
				.getJSONObjectFromJSON(mJson, TemplateTag.TAG_BACKGROUND),
				TemplateTag.TAG_NAME);
		
		String bgProIden = JSONUtil
				.getStringFromJSON(
						JSONUtil.getJSONObjectFromJSON(mJson,
								TemplateTag.TAG_BACKGROUND),
						TemplateTag.TAG_PRODUCT_IDENTIFIER);
		// When the background names a product, its category is found by the encoded identifier. If
		// marked deleted, it is restored with all its items, and the matching item's bytes become
		// the template background.
		if (bgProIden != null) {
			try {
				bgProIden = URLEncoder.encode(bgProIden, "utf-8");
			} catch (UnsupportedEncodingException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			ALog.e("bgProIden", bgProIden);
			TableItemCategory bgCate = TableItemCategory
					.getItemCategoryByIdentifier(db, bgProIden);
			
			if (bgCate != null) {
				if(bgCate.getIsDeleted() > 0){
					TableItemCategory.updateIsDeleted(db, bgCate.getId(), 0);
					TableItemProduct.updateIsDeletedColumnForAllRows(db,bgCate.getId(), 0);
				}
				template.setBackgroundCategoryId(bgCate.getId());
				
				// The item name is derived from the background name. A name containing both - and
				// . loses the part from the first - up to the first ., so sky-large.png becomes
				// sky.png; any other name gets the fullsize/ prefix.
				if (bgName.contains("-") && bgName.contains(".")) {
					String cut = bgName.substring(bgName.indexOf("-"), bgName.indexOf("."));
					bgName = bgName.replace(cut, "");
				} else {
					bgName = "fullsize/" + bgName;
				}
				ALog.e("bgName", bgName);
				template.setBackgroundFileName(bgName);
				TableItemProduct bgItem = TableItemProduct
						.getItemProduct(db, bgCate.getId(),
								bgName);
				if (bgItem != null) {
					ALog.e("bgItem", bgItem.getId() + "_"
							+ bgItem.getItemBytes().length);
					template.setBackgroundBytes(bgItem.getItemBytes());
				}
			}
		}
	
		// add template to db
		long templateId = TableTemplateFile.insertFile(db, template);
		float ratioOfScaleImage = 0;
		float ratioOfScaleText = 0;

		// add photo, text, item to db
		try {
			ratioOfScaleImage = (mRatioX + mRatioY) / 2;
			// Geometric mean of the two ratios. Since parseJSONAfterDownloaded made mRatioY equal
			// to mRatioX, it equals mRatioX, e.g. sqrt(3.375 * 3.375) = 3.375; it scales every
			// zoom below.
			ratioOfScaleText = (float) Math.sqrt(mRatioX * mRatioY);
			if (mJson != null) {
				JSONArray objArr = mJson
						.getJSONArray(TemplateTag.TAG_OBJECT_ARRAY);
				for (int i = 0; i < objArr.length(); i++) {
					JSONObject jObj = objArr.getJSONObject(i);
					String type = JSONUtil.getStringFromJSON(jObj,
							TemplateTag.TAG_TYPE);
					
					float scale = JSONUtil.getFloatFromJSON(jObj, TemplateTag.TAG_SCALE);
					// Objects whose scale is zero are skipped entirely.
					if(scale != 0){
						if (type.equals(TemplateTag.TAG_STAMP)) {
							TableItem item = new TableItem();
							item.setTemplateId((int) templateId);
							String name = JSONUtil
									.getStringFromJSON(JSONUtil
											.getJSONObjectFromJSON(jObj, type),
											TemplateTag.TAG_NAME);
							// Stamp names are reduced to the text after the last -, with leading
							// zeros dropped, so flower-007 becomes 7.
							if (name.contains("-")) {
								name = name.substring(name.lastIndexOf("-") + 1);
								while (name.startsWith("0")) {
									name = name.substring(1);
								}
							}
							ALog.e("stamp name", name);
							String proIden = JSONUtil
									.getStringFromJSON(
											JSONUtil.getJSONObjectFromJSON(
													jObj, type),
											TemplateTag.TAG_PRODUCT_IDENTIFIER);
							try {
								proIden = URLEncoder
										.encode(proIden, "utf-8");
							} catch (UnsupportedEncodingException e) {
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
							TableItemCategory cate = TableItemCategory
									.getItemCategoryByIdentifier(db, proIden);
							// The item file name is set from the product row id only when both the
							// category and a product of that name exist; otherwise the row is
							// inserted without a file name.
							if (cate != null) {
								if(cate.getIsDeleted() > 0){
									TableItemCategory.updateIsDeleted(db, cate.getId(), 0);
									TableItemProduct.updateIsDeletedColumnForAllRows(db,cate.getId(), 0);
								}
								TableItemProduct itemPro = TableItemProduct
										.getItemProduct(db, cate.getId(),
												name);
								if (itemPro != null) {
									item.setItemFilename("__ITEMDOWNLOADEDPREFIX" + itemPro.getId());
								}
							}
							// Template coordinates become screen pixels: x 100 with ratio 3.375
							// gives 337.5. y is shifted by mIp5Offset before scaling, so y 126
							// with offset 26 also gives 337.5.
							item.setPosX(JSONUtil.getIntFromJSON(jObj,
									TemplateTag.TAG_X) * mRatioX);
							item.setPosY((JSONUtil.getIntFromJSON(jObj,
									TemplateTag.TAG_Y) - mIp5Offset) * mRatioY);
							item.setZoomLevel(JSONUtil.getFloatFromJSON(jObj,
									TemplateTag.TAG_SCALE)*ratioOfScaleText);
							item.setRotation(JSONUtil.getFloatFromJSON(jObj,
									TemplateTag.TAG_ROTATE));
							item.setZOrder(i);
							TableItem.insertItem(db, item);
							ALog.i("insertItem", name);
						} else if (type.equals(TemplateTag.TAG_TEXT_TYPE)) {
							JSONObject textJson = JSONUtil
									.getJSONObjectFromJSON(jObj, type);
							TableText text = new TableText();
							text.setTemplateId((int) templateId);
							String textStr = JSONUtil
									.getStringFromJSON(textJson,
											TemplateTag.TAG_TEXT);
							// Blank text objects are skipped, and no row is written for them.
							if(textStr == null || textStr.trim().isEmpty()){
								continue;
							}
							String proIden = JSONUtil
									.getStringFromJSON(
											JSONUtil.getJSONObjectFromJSON(
													jObj, type),
											TemplateTag.TAG_PRODUCT_IDENTIFIER);
							try {
								proIden = URLEncoder.encode(proIden, "utf-8");
								text.setProductIdentifier(proIden);
							} catch (UnsupportedEncodingException e) {
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
							
							String fontFileName = JSONUtil.getStringFromJSON(textJson, TemplateTag.TAG_FONT_FILE_NAME);
							String style = "-";
							String fontName = JSONUtil
									.getStringFromJSON(textJson,
											TemplateTag.TAG_FONT_NAME);
							
							// The font name and style come first from fontFileName, otherwise from
							// fontName split at its last -, and may be replaced below by a default
							// category's font files or the fontZipName field. Old default fonts
							// take their name from isOldDefaultFont; other file names are split at
							// the last _, so Serif_Bold gives name Serif and style Bold. The style
							// - means plain.
							if(fontFileName != null){
								if(isOldDefaultFont(proIden) != null){
									fontName = isOldDefaultFont(proIden);
									if(fontName.equals("AmericanTypewriter")){
										if(fontFileName.contains("Bold")){
											style = "B";
										}
									}else{
										if(fontFileName.contains("-")){
											style = fontFileName.substring(fontFileName.lastIndexOf("-") + 1);
											
											// BoldItalic is tested before Italic and Bold because
											// it contains both words.
											if(style.contains("BoldItalic")){
												style = "BItalic";
												
											}else if(style.contains("Italic")){
												style = "Italic";
												
											}else if(style.contains("Bold")){
												style = "Bold";
												
											}else if(style.contains("Oblique")){
												style = "Oblique";
												
											}else if(style.contains("Olique")){
												style = "Olique";
											}else{
												style = "-";
											}
										}
									}
								}else{
									if(fontFileName.contains("_")){
										style = fontFileName.substring(fontFileName.lastIndexOf("_") + 1);
										fontName = fontFileName.substring(0, fontFileName.lastIndexOf("_"));
									}else{
										fontName = fontFileName;
									}
								}
								
							}else if(fontName.contains("-")){
								style = fontName.substring(fontName.lastIndexOf("-") + 1);
								fontName = fontName.substring(0, fontName.lastIndexOf("-"));
							}
							
							ALog.i("tempscreen", "fontname:" + fontName);
							TableItemCategory cate = TableItemCategory
									.getItemCategoryByIdentifier(db, proIden);
							
							// Restoring a deleted font category also restores every font item in
							// it.
							if(cate != null && cate.getIsDeleted() > 0){
								ALog.i("tempscreen", "cate text:" + cate.getId() + "|| delete:" + cate.getIsDeleted());
								if(cate.getIsDeleted() > 0){
									TableItemCategory.updateIsDeleted(db, cate.getId(), 0);
									TableItemProduct.updateIsDeletedColumnForAllRows(db,cate.getId(), 0);
								}
								// reset list font for Home and SaveText
								HomeScreenActivity.sFonts = null;
							}
							
							// For a default font category, the name and style come from its stored
							// font files. The first item whose name contains the style, or else
							// the first item, has the font directory prefix removed and is split
							// at _, so Sans_Bold.ttf gives name Sans and style Bold. FONT_TYPE is
							// used as a regular expression to cut off the extension.
							if (cate != null && cate.getIsDefault() > 0) {
								// get font style & font name from the font
								// items of the default category
								ArrayList<TableItemProduct> listFontItem = TableItemProduct
										.getAllItemsOfCategory(db, cate.getId());
								String FONT_TYPE = ".ttf|.TTF|.otf|.OTF", fontNameSimple = "", dirFont = "";
								File rootDir = Environment
										.getExternalStorageDirectory();
								File fontDir = new File(rootDir.toString()
										+ "/" + "obnorix" + "/"
										+ "papefont");
								String keySplit = fontDir.toString() + "/";
								dirFont = listFontItem.get(0).getName();
								// finding style as in item name
								if (style != null) {
									for (TableItemProduct item : listFontItem) {
										if (item.getName().contains(style)) {
											dirFont = item.getName();
											break;
										}
									}
								}
								String[] fontNameFull = dirFont.split(keySplit);
								if (fontNameFull.length > 1) {
									fontNameSimple = fontNameFull[1];
								} else {
									fontNameSimple = fontNameFull[0];
								}
								String[] fontComponent = fontNameSimple
										.split("_");
								if (fontComponent.length >= 2) {
									fontName = fontComponent[0];
									style = fontComponent[1].split(FONT_TYPE)[0];
								} else {
									fontName = fontComponent[0].split(FONT_TYPE)[0];
									style = "-";
								}

							} else {
								// Other categories take the name and style from fontZipName, split
								// at its last _, when that field is present.
								String fontNameSimple = JSONUtil
										.getStringFromJSON(textJson,
												TemplateTag.TAG_FONT_ZIP_NAME);
								if (fontNameSimple != null) {
									if (fontNameSimple.contains("_")) {
										fontName = fontNameSimple
												.substring(
														0,
														fontNameSimple
																.lastIndexOf("_"));
										style = fontNameSimple
												.substring(
														fontNameSimple.lastIndexOf("_") + 1,
														fontNameSimple.length());
									} else {
										fontName = fontNameSimple;
										style = "-";
									}
									ALog.i("tempscreen", "cate fontZipName:" + fontName);
								}
							}
							ALog.i("tempscreen", "fontName:" + fontName + " style:"
									+ style);
							text.setFont(fontName);
							text.setStyle(style);
							// Colour channels arrive as fractions from 0 to 1 and are truncated to
							// the range 0 to 255, so 0.5 gives 127.
							int colorR = (int) (JSONUtil.getFloatFromJSON(textJson,
									TemplateTag.TAG_COLOR_R) * 255);
							int colorG = (int) (JSONUtil.getFloatFromJSON(textJson,
									TemplateTag.TAG_COLOR_G) * 255);
							int colorB = (int) (JSONUtil.getFloatFromJSON(textJson,
									TemplateTag.TAG_COLOR_B) * 255);
							text.setColor(JSONUtil.getIntFromColor(
									colorR, colorG, colorB));
							text.setText(JSONUtil
									.getStringFromJSON(textJson,
											TemplateTag.TAG_TEXT));
							
							// The Zaptino font size is scaled up
							if(fontName.equals("Zaptino")){
								text.setFontSize(JSONUtil.getIntFromJSON(textJson,TemplateTag.TAG_FONT_SIZE)*2.25f);
							}else{
								text.setFontSize(JSONUtil.getIntFromJSON(textJson, TemplateTag.TAG_FONT_SIZE));
							}
							
							text.setPosX(JSONUtil.getIntFromJSON(jObj,
									TemplateTag.TAG_X) * mRatioX);
							text.setPosY((JSONUtil.getIntFromJSON(jObj,
									TemplateTag.TAG_Y) - mIp5Offset) * mRatioY);
							// Zoom is relative to the default text size and the screen ratio
							float zoom = (text.getFontSize()/TextDrawable.DEFAULT_TEXT_SIZE) * ratioOfScaleText;
							// Example: a font size equal to DEFAULT_TEXT_SIZE, a ratio of 3.375
							// and a scale of 1.2 give 1 * 3.375 * 1.2 = 4.05.
							zoom *= scale;
							text.setZoomLevel(zoom);
							
							text.setRotation(JSONUtil.getFloatFromJSON(jObj,
									TemplateTag.TAG_ROTATE));
							text.setZOrder(i);
							text.setNewVersion(1);
							ALog.e("text", fontName + "_" + style + "_Size:"
									+ text.getFontSize() + "_Zoom" + text.getZoomLevel());
							TableText.insertText(db, text);
						} else if (type.equals(TemplateTag.TAG_IMAGE)) {
							TablePhoto photo = new TablePhoto();

							JSONObject jsonImage = JSONUtil
									.getJSONObjectFromJSON(jObj, type);
							// Image data is looked up in the template's own product category,
							// found by productIden, not in a per-object product.
							TableItemCategory cate = TableItemCategory
									.getItemCategoryByIdentifier(db, productIden);
							
							String imgName = JSONUtil
									.getStringFromJSON(
											jsonImage,
											TemplateTag.TAG_IMAGE_DATA);
							int maskId = JSONUtil.getIntFromJSON(jsonImage,
									TemplateTag.TAG_MASK);
							float ratioScaleNewStan = 1;
							if (cate != null) {
								ALog.e("template photo", "cate ID:" + cate.getId()
										+ "|| imagename:" + imgName);
								int itemId = TableItemProduct
										.getIdOfItemProduct(db, cate.getId(),
												imgName);
								TableItemProduct item = TableItemProduct
										.getItemById(db, itemId);
								if (item != null) {
									photo.setBytes(item.getItemBytes());
									// A stored item supplies its bytes and the scale SessionData
									// keeps for its id, which multiplies the zoom below. With no
									// item, the photo has no bytes and the factor stays 1.
									ratioScaleNewStan = SessionData.getScaleByItemId(item.getId());
								}
							}
							photo.setTemplateId((int) templateId);
							photo.setMaskId(maskId);
							photo.setPosX(JSONUtil.getIntFromJSON(jObj,
									TemplateTag.TAG_X) * mRatioX);
							photo.setPosY((JSONUtil.getIntFromJSON(jObj,
									TemplateTag.TAG_Y) - mIp5Offset) * mRatioY);
							photo.setZoomLevel(JSONUtil.getFloatFromJSON(jObj,
									TemplateTag.TAG_SCALE)
									* ratioScaleNewStan * ratioOfScaleText);
							photo.setRotation(JSONUtil.getFloatFromJSON(jObj,
									TemplateTag.TAG_ROTATE));
							photo.setZOrder(i);
							photo.setMaskRotation(JSONUtil.getFloatFromJSON(
								jsonImage, TemplateTag.TAG_IMAGE_ROTATION));
							try {
								String maskProductId = JSONUtil
										.getStringFromJSON(jsonImage,
												TemplateTag.TAG_MASK_PRODUCT_ID);
								// The mask product's category is restored if it was marked
								// deleted, so the mask remains listed.
								if (maskProductId != null) {
									maskProductId = URLEncoder
											.encode(maskProductId, "utf-8");
									photo.setMaskProductId(maskProductId);
									TableItemCategory maskCate = TableItemCategory
											.getItemCategoryByIdentifier(db,
													maskProductId);
									if(maskCate != null && maskCate.getIsDeleted() > 0){
										TableItemCategory.updateIsDeleted(db, maskCate.getId(), 0);
										TableItemProduct.updateIsDeletedColumnForAllRows(db,maskCate.getId(), 0);
									}
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							ALog.e("Tempscreen", "photo mask rotation = "
								+ photo.getMaskRotation());
							TablePhoto.insertPhoto(db, photo);
						}
					}
				}

				// Clear the stored item id and scale lists
				SessionData.setListItemId(new ArrayList<Integer>());
				SessionData.setListScale(new ArrayList<Float>());
			} else {
				// With no mJson, no object rows are written and 0 is returned instead of the new
				// id.
				return 0;
			}
		} catch (JSONException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return (int) templateId;
	}

	/**
	 * Platform status bar height in pixels, looked up by name in the android package; 0 when that
	 * resource is absent.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public FrameLayout getContainerLayout() {
		return mContainerLayout;
	}

	/**
	 * Switches tabs: the template tab restores the grid and its styling, and the history tab
	 * builds and shows the history list. The tab text and icon views are looked up on each click.
	 */
	@Override
	public void onClick(View v) {
		TextView tv = (TextView) findViewById(R.id.tv_template);
		ImageView imv = (ImageView) findViewById(R.id.iv_temp);

		TextView tv_history = (TextView) findViewById(R.id.tv_history);
		ImageView imv_his = (ImageView) findViewById(R.id.iv_history);

		switch (v.getId()) {
		// Only logged; onCreate registers this listener on rl_temp and rl_temp_history alone.
		case R.id.rl_temp_vuong:
			ALog.e("onclick", "vuong");
			break;
		case R.id.rl_temp:
			ALog.e("onclick", "dai");
			mRlTemp.setBackgroundResource(R.drawable.template_tab_bg_active_2x);
			tv.setTextColor(Color.WHITE);
			imv.setImageResource(R.drawable.template_tab_icon_list_active_2x);
			mRlLichsu.setBackgroundResource(R.drawable.template_tab_bg_2x);
			tv_history.setTextColor(getResources().getColor(
					R.color.temp_bar_active));
			imv_his.setImageResource(R.drawable.template_tab_icon_clock_2x);
			mContainerLayout.removeAllViews();
			mContainerLayout.addView(mTemplateLayout);
			// If the history list has taken the draft bar, it is moved back under the grid.
			if (mImvDraftBarTrans.getParent() != null
					&& mImvDraftBarTrans.getParent() != mLlTemplateCategory) {
				((ViewGroup) mImvDraftBarTrans.getParent()).removeView(mImvDraftBarTrans);
				mLlTemplateCategory.addView(mImvDraftBarTrans);
			}
			break;
		case R.id.rl_temp_history:
			ALog.e("onclick", "lich su");
			// Created lazily; attach rebuilds the list from the database on every tap of the tab.
			if (tempHistoryScreen == null)
				tempHistoryScreen = new TemplateHistoryScreen();
			mRlTemp.setBackgroundResource(R.drawable.template_tab_bg_2x);
			tv.setTextColor(getResources().getColor(R.color.temp_bar_active));
			imv.setImageResource(R.drawable.template_tab_icon_list_2x);

			mRlLichsu.setBackgroundResource(R.drawable.template_tab_bg_active_2x);

			tv_history.setTextColor(Color.WHITE);
			imv_his.setImageResource(R.drawable.template_tab_icon_clock_active_2x);
			tempHistoryScreen.attach();
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the editor with no template. When this screen was opened with from_print_combini, that
	 * flag and the list_photo_id and list_front_res lists are passed on unchanged.
	 */
	private void gotoEditPhotoScreen() {
		Intent i = new Intent(this, NewEditPhotoActivity.class);
		i.putExtra("use_draft", false);
		i.putExtra("first", SessionData.isFirstUse());
		if (getIntent().getBooleanExtra("from_print_combini", false)) {
			i.putExtra("from_print_combini", true);
			i.putIntegerArrayListExtra(
					"list_photo_id", getIntent()
							.getIntegerArrayListExtra(
									"list_photo_id"));
			i.putIntegerArrayListExtra(
					"list_front_res",
					getIntent()
							.getIntegerArrayListExtra("list_front_res"));
		}

		startActivity(i);
	}

	/**
	 * Opens the editor on the stored template with the given id, passing on the same
	 * from_print_combini extras as the blank variant.
	 */
	private void gotoEditPhotoScreen(int templateId) {
		Intent i = new Intent(this, NewEditPhotoActivity.class);
		i.putExtra(USE_TEMPLATE_KEY, true);
		i.putExtra(TEMPLATE_ID_KEY, templateId);
		if (getIntent().getBooleanExtra("from_print_combini", false)) {
			i.putExtra("from_print_combini", true);
			i.putIntegerArrayListExtra("list_photo_id", getIntent()
							.getIntegerArrayListExtra("list_photo_id"));
			i.putIntegerArrayListExtra("list_front_res", getIntent()
							.getIntegerArrayListExtra("list_front_res"));
		}

		startActivity(i);
	}

	/**
	 * Counts the files in the draft album off the UI thread and shows a button linking to it when
	 * there is at least one. With no draft album the count is 0 and the button is hidden.
	 */
	private class LoadDraftCount extends AsyncTask<Void, Void, Integer> {
		private TableAlbum draftAlbum;

		@Override
		protected Integer doInBackground(Void... params) {
			SQLiteDatabase db = SessionData.getReadableDb();
			draftAlbum = TableAlbum.getDraftAlbum(db);
			int draftCount = 0;
			if (draftAlbum != null) {
				draftCount = TableFile.getNumberOfFileInAlbum(db,
						draftAlbum.getId());
			}
			ALog.d("LoadDraftCount", "draftCount:" + draftCount);
			return draftCount;
		}

		@Override
		protected void onPostExecute(Integer draftCount) {
			Button btnDraft = (Button) findViewById(R.id.btnDraftInTemp);
			if (draftCount > 0) {
				btnDraft.setVisibility(View.VISIBLE);
				// For a draft album holding 3 files, the label is "> " followed by the album name
				// string and "(3)".
				String text = "> "
						+ getResources().getString(R.string.draft_album_name)
						+ "(" + draftCount + ")";
				btnDraft.setText(text);
				btnDraft.setTextColor(Color.WHITE);
				btnDraft.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent i = new Intent(TemplateScreenActivity.this,
								AlbumDetailActivityNew.class);
						i.putExtra("id", draftAlbum.getId());
						i.putExtra("name", draftAlbum.getName());
						i.putExtra("from_template_screen", true);
						startActivity(i);
					}
				});
			} else {
				btnDraft.setVisibility(View.GONE);
			}
			super.onPostExecute(draftCount);
		}

	}

	/**
	 * The history tab: the templates in the database, most recently used first, two to a row.
	 * Tapping one opens it in the editor.
	 */
	private class TemplateHistoryScreen {
		/**
		 * Builds a new vertical list on each call from all stored templates, two per row; a row's
		 * second slot stays empty when the count is odd. It then moves the draft bar to the end of
		 * this list and replaces the container's content with a ScrollView around it.
		 */
		void attach() {
			ArrayList<TableTemplateFile> templates = TableTemplateFile.getAllTemplatesByTime(SessionData.getReadableDb());
			// Same cell size as the grid, (1080 - 90) / 2 = 495 px wide and 674 px tall at density
			// 3, but without margins.
			int widthTemp = (getResources().getDisplayMetrics().widthPixels - (int) (30 * getResources().getDisplayMetrics().density)) / 2;
			LayoutParams params = new LayoutParams(widthTemp, (int) (widthTemp * TEMP_ASPECT_RATIO));
			LinearLayout list = new LinearLayout(TemplateScreenActivity.this);
			list.setOrientation(LinearLayout.VERTICAL);
			LayoutInflater inflater = getLayoutInflater();
			for (int idx = 0; idx < templates.size(); idx += 2) {
				View row = inflater.inflate(R.layout.template_category_row, null);
				int[] imageIds = { R.id.imageView1, R.id.imageView2 };
				for (int k = 0; k < 2; k++) {
					RoundedImageView image = (RoundedImageView) row.findViewById(imageIds[k]);
					image.setLayoutParams(params);
					image.setCornerRadius(IMAGE_ROUNDED_RADIUS);
					if (idx + k < templates.size()) {
						final TableTemplateFile template = templates.get(idx + k);
						image.setImageBitmap(DecodeImageUtil.decodeBlobToBitmap(template.getPreviewBytes()));
						// template is final, so each listener keeps the template of its own cell.
						image.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								gotoEditPhotoScreen(template.getId());
							}
						});
					}
				}
				list.addView(row);
			}
			if (mImvDraftBarTrans.getParent() != null) {
				((ViewGroup) mImvDraftBarTrans.getParent()).removeView(mImvDraftBarTrans);
			}
			list.addView(mImvDraftBarTrans);
			ScrollView scroll = new ScrollView(TemplateScreenActivity.this);
			scroll.addView(list);
			// Replacing the container also detaches mTemplateLayout, which onClick re-adds when
			// the template tab is chosen.
			getContainerLayout().removeAllViews();
			getContainerLayout().addView(scroll);
		}
	}
}
