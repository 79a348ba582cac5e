/*
 * Shows the photos of one album in a swipeable, zoomable pager and offers save, email, share,
 * delete, print and edit actions on the photo currently shown. onCreate reads the album id and
 * start position from the intent, and setPreviewImage loads the album's file rows on a background
 * task before it builds the pager, the tap detector that toggles the overlay bars, and the
 * per-photo comment text. Editing runs as a chain of steps. onBtnEditClick builds a draft, and
 * checkExpireAndDeletedBackground and checkExpireAndDeletedItems sort the categories that draft
 * uses into expired, restorable and to-download groups. RestoreProduct and the GetCategoryTask,
 * ProgressDownload and SaveDataToFile tasks then handle those groups before NewEditPhotoActivity
 * is opened. Later steps read state that earlier steps fill in: mFiles,
 * mDeletedCategoryListToDownload, mCateData and mDownloadId.
 */
package com.obnorix.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.CategoryFileObject;
import com.obnorix.custom.CheckDownloadedFile;
import com.obnorix.custom.view.MyViewPager;
import com.obnorix.custom.view.TouchImageView;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.db.table.TableDraftFile;
import com.obnorix.db.table.TableFile;
import com.obnorix.db.table.TableItem;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.db.table.TableText;
import com.obnorix.http.HttpUtils;
import com.obnorix.sgtk.SGTKClient;
import com.obnorix.smps.SMPSClient;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.buyproduct.activities.DownloadCategoryActivity;
import com.obnorix.ui.dialog.add_text.AddTextDialogFragment;
import com.obnorix.ui.newphotos.NewEditPhotoActivity;
import com.obnorix.ui.print.PrintTypeOptionsActivity;
import com.obnorix.utils.AnalyticUtils;
import com.obnorix.utils.CameraRollUtil;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.DownloadUtil;
import com.obnorix.utils.EncodeImageUtil;
import com.obnorix.utils.SessionData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewPhotoActivityNew extends BaseActivity {
	
	/**
	 * Preference keys kept in the shared PAPE_PREFS file. EDITED_PHOTO is written when leaving
	 * this screen and is read and removed again in onResume.
	 */
	public static class EditedAlbum{		
		public static final String EDITED_ALBUM = "editedAlbum";
		public static final String EDITED_PHOTO = "editedPhoto";
	}
	
	/**
	 * Key name for the start position. onCreate reads the same literal "photoPosition" from the
	 * intent extras.
	 */
	public static class PhotoKey{
		public static final String PHOTO_POSITION = "photoPosition";
	}

	private MyViewPager mViewPager;
	private RelativeLayout mLBottom;
	private RelativeLayout mLTop;
	private LinearLayout mLlBarBottom;
	/**
	 * Editor on the PAPE_PREFS file, created once in onCreate. Each write through it is followed
	 * by commit, so the value is on disk before the next screen reads it.
	 */
	private SharedPreferences.Editor mEditor;
	/**
	 * When true, saveImage writes into the share subfolder, which onDestroy empties, instead of
	 * the top-level photo folder. Only the email and share options set it.
	 */
	public boolean mIsShare=false;
	
	private TextView mTvComment;

	/**
	 * One progress dialog shared by the edit-loading step and the category download chain. It is
	 * dismissed in onPause, on download failure, and when the download queue runs empty.
	 */
	private ProgressDialog mDialog;
	private int mAlbumId;
	/**
	 * Absolute path of the file most recently written by saveImage. sendEmail, shareForm and the
	 * share option read it, so saveImage has to run first.
	 */
	public String mPathFile;
	private GestureDetector mDetector;

	/**
	 * Tracks whether the top bar, bottom bar and bottom menu are shown. The single-tap handler
	 * flips it, and the tab click listeners force it to true.
	 */
	private Boolean mNavigationVisible = false;
	
	private int mScreenW;
	private int mScreenH;
	/**
	 * Set in onResume and cleared in onPause, so getInstance returns a non-null value only while
	 * this activity is in the resumed state.
	 */
	public static PreviewPhotoActivityNew instance;
	private final String TEMP_PHOTO = "TempPhoto.jpg";
	private boolean mIsEditedPhoto = false;
	private SharedPreferences mSharedPreference;
	
	public static final String KEY_FILE = "file://";
	public static final String KEY_GOOGLEPLAY = "MainActivity";
	public static final String TYPE_SHARE="image/jpeg";
	private static final String TYPE_IMAGE=".jpg";
	private static final String FOLDER="share";
	private String mAlbumName;
	/**
	 * Package names for share targets. The first four entries are the strings "0" to "3" rather
	 * than package names.
	 */
	public static final String[] NAME_PACKAGE_APP={"0","1","2","3","jp.naver.line.android","com.instagram.android",
		"com.kakao.talk","com.tumblr","com.tencent.mm","jp.mixi",
		"com.whatsapp","com.sina.weibo","com.renren.xiaonei.android",
		"com.tencent.mobileqq","com.tencent.WBlog","com.zing.zalo","com.path" };	
	
	/**
	 * Id of the photo row being edited. It is sent as the "id" extra when
	 * SessionData.IS_EDIT_PHOTO is true.
	 */
	private int mCurrentPhotoId;
	/**
	 * Queue of categories whose files must be downloaded again before editing can start.
	 * checkDeletedItemToDownload and downloadProducts each take entries from index 0, and
	 * onBtnEditClick clears it at the start of every edit.
	 */
	private ArrayList<TableItemCategory> mDeletedCategoryListToDownload = new ArrayList<TableItemCategory>();
	/**
	 * Product details filled by GetCategoryTask. ProgressDownload reads the encoded identifier
	 * from it, SaveDataToFile copies fields into the saved metadata, and the whole map is handed
	 * to HttpUtils.downloadFile.
	 */
	private HashMap<String, String> mCateData = new HashMap<String, String>();
	
	/**
	 * The download-progress polling task started by SaveDataToFile. It is held here so that
	 * cancelling the progress dialog can stop it.
	 */
	private AsyncTask<Void, Void, Void> mSubAsync;
	private SaveDataToFile mSaveDataToFile;
	private ProgressDownload mProgressDownload;
	public static final long DOWNLOAD_ID_NONE = -1;
	public static final int EDIT_PHOTO_REQUEST_CODE = 1000;
	/**
	 * Id returned by HttpUtils.downloadFile. DOWNLOAD_ID_NONE means nothing has been queued, so
	 * the cancel handler only removes a download from DownloadManager when this holds a real id.
	 */
	private long mDownloadId = DOWNLOAD_ID_NONE;
	/**
	 * Draft id passed to the editor under DRAFT_ID_KEY when the album is a draft album.
	 */
	private int mCurrentDraftId;
	public static final String USE_DRAFT_KEY = "use_draft";
	public static final String DRAFT_ID_KEY = "draft_id";
	/**
	 * Set by GetCategoryTask for one fixed product identifier. dismissDownloadingDialog then
	 * writes a preference based on it.
	 */
	public Boolean mDownloadOldStampDefault = false;
	public static final String DELETED_CATEGORY_INVENTORY_NAME = "deleted_category_inventory";
	
	/**
	 * File rows of the album in pager order, so a pager position is a direct index into this list.
	 * It stays null until the background query in setPreviewImage completes.
	 */
	ArrayList<TableFile> mFiles;
	private int mCurrentPhotoPosition;
	
	public static PreviewPhotoActivityNew getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_screen_photo_new);
		
		// The print button container is hidden and the menu bar's weight sum is fixed at 3 for the
		// buttons that remain.
		RelativeLayout rlPrintBtnContainer = (RelativeLayout) findViewById(R.id.rlPrintBtn);
		rlPrintBtnContainer.setVisibility(View.GONE);
		LinearLayout llMenuBar = (LinearLayout) findViewById(R.id.llMenuBar);
		llMenuBar.setWeightSum(3);
		// Screen size comes from the Display getters. mScreenW is read later when pages are built.
		mScreenW = this.getWindowManager().getDefaultDisplay().getWidth();
		mScreenH = this.getWindowManager().getDefaultDisplay().getHeight();
		mSharedPreference = getSharedPreferences(SessionData.PAPE_PREFS, 0);
		mEditor = mSharedPreference.edit();

		mLTop = (RelativeLayout) findViewById(R.id.rlLayout_AlbumPhoto_Top);
		mLBottom = (RelativeLayout) findViewById(R.id.rlLayout_AlbumPhoto_Bottom);
		mLlBarBottom = (LinearLayout) findViewById(R.id.llBottomBar);
		mViewPager = (MyViewPager) findViewById(R.id.viewPager);
		mTvComment = (TextView) findViewById(R.id.tvComment);
		mTvComment.setMovementMethod(new ScrollingMovementMethod());
		
		// The bars stay hidden until the album rows have loaded; setPreviewImage makes them
		// visible.
		mLTop.setVisibility(View.INVISIBLE);
		mLBottom.setVisibility(View.INVISIBLE);
		mLTop.setOnClickListener(tabTopClick);
		mLBottom.setOnClickListener(tabBottomClick);
		// getExtras() is used without a null check, so the intent must carry the "name",
		// "photoPosition" and "id" extras.
		if (mSharedPreference != null) {
			mAlbumName = getIntent().getExtras().getString("name");
			int photoPos = getIntent().getExtras().getInt("photoPosition");
			mAlbumId = getIntent().getExtras().getInt("id");
			setPreviewImage(mAlbumId, photoPos);
		}
	}
	
	@Override
	protected void onResume() {
		// The static instance is published before the super call, and it stays set only until
		// onPause clears it.
		instance = this;
		super.onResume();
		// NewEditPhotoActivity's private preferences are cleared on every resume, including the
		// first one.
		NewEditPhotoActivity.clearPrivatePreferences(this);
		if(mSharedPreference != null){
			// The flag is set after an edit has been saved. It is removed before the reload so the
			// reload happens once, and mIsEditedPhoto keeps the fact so that
			// backToAlbumDetailScreen can pass it on. The pager restarts at position 0.
			if(mSharedPreference.getBoolean(EditedAlbum.EDITED_PHOTO, false)){
			mEditor.remove(EditedAlbum.EDITED_PHOTO);
			mEditor.commit();
			mIsEditedPhoto = true;
			setPreviewImage(mAlbumId,0); 
			NewEditPhotoActivity.sIsNotSave = true;
			ALog.e("Preview Activity", "onResume "+ mSharedPreference);
			}
		}
	}

	@Override
	protected void onPause() {
		// The static instance is cleared so no other code can reach this activity while it is
		// paused; the shared dialog is also closed to avoid leaving it attached to a window that
		// is going away.
		instance = null;
		if (mDialog != null)
			mDialog.dismiss();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		backToAlbumDetailScreen();
	}
	
	/**
	 * Stores mIsEditedPhoto under EDITED_PHOTO so the calling screen can see whether a photo was
	 * deleted or edited. It then releases the page bitmaps and finishes.
	 */
	private void backToAlbumDetailScreen() {
		mEditor.putBoolean(EditedAlbum.EDITED_PHOTO, mIsEditedPhoto);
		mEditor.commit();
		// The adapter is still null if the album rows have not loaded yet, for example when back
		// is pressed during loading.
		if(mViewPager.getAdapter() != null){
			((ViewPagerAdapter) mViewPager.getAdapter()).destroyAll(mViewPager);
		}
		System.gc();
		finish();
	}
	
	private void sendEmail(){
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/image");   
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_send_mail));
        emailIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.data_send_mail));
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(KEY_FILE+mPathFile));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.title_send_mail)));
	}

	private void savePhotoToCameraRoll() {
		// Writes need mounted external storage. Otherwise only a toast is shown and no task
		// starts.
		final String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(PreviewPhotoActivityNew.this, R.string.sdcard_unmout, Toast.LENGTH_LONG).show();
		} else {
			final PreviewPhotoActivityNew ppan = this;
			
			new AsyncTask<String, String, String>() {
				ProgressDialog pDialog;
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					pDialog = new ProgressDialog(ppan);
					pDialog.setMessage(ppan.getString(R.string.savingPhotoMessage));
					pDialog.setIndeterminate(false);
					pDialog.setCancelable(false);
					pDialog.show();
				}

				@Override
				protected String doInBackground(String... params) {
					try{
						// Reads the preview bytes of the page currently shown and hands them to
						// CameraRollUtil. Any exception is turned into a message string returned
						// as the result.
						TableFile photo = mFiles.get(mViewPager.getCurrentItem());
						byte[] preview = TableFile.getPreviewById(SessionData.getWriteableDb(), photo.getId());
						CameraRollUtil.saveToCameraRoll(PreviewPhotoActivityNew.this, preview);
					} catch (Exception e){
						ALog.e("TAG","ERROR = "+e.getMessage());
						return String.valueOf(e.getMessage());
					}
					return null;
				}

				@Override
				protected void onPostExecute(String file_url) {
					try{
						pDialog.dismiss();
						AnalyticUtils.sendEvent("PreviewPhotoActivity", "savePhotoToCameraRoll ", "Save To CameraRoll", 1L);
					} catch (Exception e){
						e.printStackTrace();
					}
					// A null result means success. Any non-null message selects the error toast
					// instead.
					Toast.makeText(ppan, file_url == null ? R.string.saved : R.string.error, Toast.LENGTH_LONG).show();
				}
				
			}.execute();
		}
	}
	
	/**
	 * Loads the album's file rows off the UI thread and then sets up the pager at photoPos.
	 * onResume also calls it to reload after an edit.
	 */
	private void setPreviewImage(final int albumId, final int photoPos){
		final PreviewPhotoActivityNew ppan = this;
		new AsyncTask<String, String, String>() {
			ProgressDialog pDialog;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = new ProgressDialog(ppan);
				pDialog.setMessage(ppan.getString(R.string.loadingPhotoMessage));
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
			}

			@Override
				protected String doInBackground(String... params) {
					// mFiles is replaced on each call. The new adapter built below receives the
					// same list reference.
					mFiles = TableFile.getListId(SessionData.getWriteableDb(), albumId);
					return null;
				}
			
				@Override
				protected void onPostExecute(String file_url) {
					try{
						pDialog.dismiss();
					} catch (Exception e){
						ALog.e("TAG","ERROR = "+e.getMessage());
					}
					// An empty album has nothing to show, so the screen closes straight away
					// through the normal back path.
					if(mFiles.isEmpty()){
						backToAlbumDetailScreen();
					} else {				
						// One detector serves both the pager and every TouchImageView, since
						// instantiateItem passes mDetector to each page. A single tap hides the
						// three bars when they are shown and shows them when they are hidden.
						mDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
						    @Override
						    public boolean onSingleTapUp(MotionEvent e) {
						    	ALog.i("onSingleTapUp", "onSingleTapUp:"+ String.valueOf(mNavigationVisible));
						        if (mNavigationVisible) {
						            mLTop.setVisibility(View.INVISIBLE);
						            mLBottom.setVisibility(View.INVISIBLE);
						            mLlBarBottom.setVisibility(View.INVISIBLE);						           
						            mNavigationVisible = false;
						        } else {
						            mLTop.setVisibility(View.VISIBLE);
						            mLBottom.setVisibility(View.VISIBLE);
						            mNavigationVisible = true;
						            mLlBarBottom.setVisibility(View.VISIBLE);							
						        }
						        return super.onSingleTapUp(e);
						    }
						});
		
						View.OnTouchListener mGestureListener = new View.OnTouchListener() {
							
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								ALog.i("mGestureListener", "onTouch");
								// Touches are consumed only if the detector exists and reports the
								// event as handled.
								return mDetector != null && mDetector.onTouchEvent(event);
							}
						};			
						
						// The comment for the start photo is set here. Later pages get theirs from
						// onPageSelected. photoPos must be a valid index into mFiles, or this get
						// throws.
						mTvComment.setText(mFiles.get(photoPos).getComment());
						mTvComment.scrollTo(0, 0);
						// An empty comment hides the text view, so no blank box covers the photo.
						if (mTvComment.getText().toString().isEmpty()) {
							mTvComment.setVisibility(View.INVISIBLE);
						}else{
							mTvComment.setVisibility(View.VISIBLE);
						}
						
						// All bars are shown once loading finishes, whatever the value of
						// mNavigationVisible.
						mLTop.setVisibility(View.VISIBLE);
						mLBottom.setVisibility(View.VISIBLE);
						mLlBarBottom.setVisibility(View.VISIBLE);
						
						mViewPager.setAdapter(new ViewPagerAdapter(mFiles));
						mViewPager.setOnTouchListener(mGestureListener);
						mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		
							@Override
							public void onPageSelected(int position) {
								ALog.e("onPageSelected", "onPageSelected:" + position);
								// The comment view is scrolled back to the top before the new
								// page's text replaces the old text.
								mTvComment.scrollTo(0, 0);
								mTvComment.setText(mFiles.get(position).getComment());
								if (mTvComment.getText().toString().isEmpty()) {
									mTvComment.setVisibility(View.INVISIBLE);
								}else{
									mTvComment.setVisibility(View.VISIBLE);
								}
							}
		
							@Override
							public void onPageScrolled(int position, float positionOffset,
									int positionOffsetPixels) {
								ALog.i("onPageScrolled", "onPageScrolled:" + position + "||"
										+ positionOffset + "||" + positionOffsetPixels);
							}
		
							@Override
							public void onPageScrollStateChanged(int state) {
								ALog.e("onPageScrollStateChanged", "onPageScrollStateChanged:"
										+ state);
							}
						});
						
						// Jumps to the requested photo after the adapter and listeners are in
						// place.
						mViewPager.setCurrentItem(photoPos);
					}
				}
				
			}
		.execute();
	}

	/**
	 * Classifies the draft's background category into one of four cases, stored in type. 0 means
	 * usable, 1 means expired, 2 means deleted but with preview bytes kept (so it can be
	 * restored), and 3 means deleted without a preview (so it must be downloaded). Every case
	 * except cancelling the expiry prompt goes on to checkExpireAndDeletedItems.
	 */
	private void checkExpireAndDeletedBackground(final TableDraftFile currentDraft){
		int type = 0;

		int backgroundCateId = currentDraft.getBackgroundCategoryId();
		// A negative background category id means the draft has no downloaded background, so only
		// its items and texts are checked.
		if(backgroundCateId > -1){
			TableItemCategory cate = TableItemCategory.getCategoryById(SessionData.getWriteableDb(), backgroundCateId);
			if(cate != null){
				int duration = cate.getDuration();
				// Whole days since the category was downloaded; integer division drops partial
				// days. For example, 3.9 days gives 3, which with a duration of 3 is not yet
				// expired (3 < 3 is false), while 4 days is expired. A duration of 0 or less never
				// expires.
				int date = (int)((System.currentTimeMillis() - cate.getDownloadedTime())/(1000*60*60*24));
				if(duration > 0 && duration < date){
					type = 1;
					// The draft's background is cleared and the draft marked as deleted only if
					// the category row is not already flagged as deleted.
					if(cate.getIsDeleted() <= 0){
						TableDraftFile.updateBackground(SessionData.getWriteableDb(), currentDraft.getId(), null);
						TableDraftFile.updateIsDeletedColumn(SessionData.getWriteableDb(), currentDraft.getId(), 1);
					}
				}
				else{
					// For a non-expired category that is flagged as deleted, the case depends on
					// whether preview bytes were kept. Either way the draft loses its background.
					if(cate.getIsDeleted() > 0){
						type = (cate.getPreview() != null) ? 2 : 3;
						TableDraftFile.updateBackground(SessionData.getWriteableDb(), currentDraft.getId(), null);
						TableDraftFile.updateIsDeletedColumn(SessionData.getWriteableDb(), currentDraft.getId(), 1);
					}
				}				
			}

			final String title = getString(R.string.message);
			final SQLiteDatabase db = SessionData.getWriteableDb();
			switch(type){
			case 0:
				checkExpireAndDeletedItems(TableItem.getAllItemsOfFile(db, currentDraft.getId()), TableText.getAllTextOfFile(db, currentDraft.getId()));
				break;
			case 1:
				// cate is non-null here, because type only becomes 1 inside the cate != null
				// block.
				String message = getString(R.string.background_is_expired, currentDraft.getBackgroundFileName(), cate.getName());
				message = message.concat(".\n");	
				message = message.concat(getString(R.string.are_you_want_to_delete));
				Dialog downloadDialog = DialogUtil.showConfirmDialog(this, title, message, new DialogUtil.ConfirmDialogOnClickListener(){

					@Override
					public void onOKButtonOnClick() {
						checkExpireAndDeletedItems(TableItem.getAllItemsOfFile(db, currentDraft.getId()), TableText.getAllTextOfFile(db, currentDraft.getId()));
					}

					@Override
					public void onCancelButtonOnClick() {

					}

				});
				downloadDialog.show();
				break;
			case 2:
				// A final copy is needed for use inside the anonymous task. That task clears the
				// deleted flag on the category and on all its products before the item check
				// continues on the UI thread.
				final TableItemCategory cate2 = cate;
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						TableItemCategory.updateIsDeleted(db, cate2.getId(), 0);
						TableItemProduct.updateIsDeletedColumnForAllRows(db, cate2.getId(), 0);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						checkExpireAndDeletedItems(TableItem.getAllItemsOfFile(db, currentDraft.getId()), TableText.getAllTextOfFile(db, currentDraft.getId()));
					}					
					
				};
				task.execute();
				break;
			case 3:
				// Queued for download. checkExpireAndDeletedItems then adds any item or text
				// categories and starts the downloads.
				mDeletedCategoryListToDownload.add(cate);
				checkExpireAndDeletedItems(TableItem.getAllItemsOfFile(db, currentDraft.getId()), TableText.getAllTextOfFile(db, currentDraft.getId()));
				break;
			}
		}
		else{
			checkExpireAndDeletedItems(TableItem.getAllItemsOfFile(SessionData.getWriteableDb(), currentDraft.getId()), TableText.getAllTextOfFile(SessionData.getWriteableDb(), currentDraft.getId()));
		}
	}
	
	/**
	 * Gathers ids of deleted categories used by the draft's stickers and texts. It then prompts
	 * about expired ones, restores those with kept previews, queues the rest for download, and
	 * opens the editor directly when nothing is affected.
	 */
	private void checkExpireAndDeletedItems(ArrayList<TableItem> itemList, ArrayList<TableText> textList){
		ArrayList<Integer> deletedCateIdList = new ArrayList<Integer>();

		final SQLiteDatabase db = SessionData.getReadableDb();
		for(TableItem item : itemList){
			String path = item.getItemFilename();
			// Downloaded item filenames carry a marker followed by the product id. For example,
			// "__ITEMDOWNLOADEDPREFIX42" gives product 42. parseInt throws if anything other than
			// digits remains after the marker is removed.
			if(path.contains("__ITEMDOWNLOADEDPREFIX")){
				int id = Integer.parseInt(path.replace("__ITEMDOWNLOADEDPREFIX", ""));
				TableItemProduct product = TableItemProduct.getItemById(db, id);
				if(product != null){
					if(product.getIsDeleted() > 0 && !deletedCateIdList.contains(product.getCategoryId())){
						deletedCateIdList.add(product.getCategoryId());
					}
				}
			}
		}
		for(TableText text : textList){
			ALog.i("checkExpireAndDeletedItems", "identifier:"+text.getProductIdentifier());

			int cateId;
			TableItemCategory cate;
			
			// A text bound to a product identifier is checked through its category. If that
			// category is deleted and any of its font files is missing on storage, the category
			// moves from the id list to the download queue. If every file is present, it stays in
			// the id list for classification below.
			if(text.getProductIdentifier() != null){				
				cateId = TableItemCategory.getCateIdByIdentifier(db, text.getProductIdentifier());
				cate = TableItemCategory.getCategoryById(db, cateId);
				if(cate != null && cate.getIsDeleted() > 0 && !deletedCateIdList.contains(cate.getId())){

					deletedCateIdList.add(cate.getId());
					ALog.i("new edit", "cate text:" + cate.getName() + "||" + text.getProductIdentifier());
					ArrayList<TableItemProduct> itemProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(db, cate.getId());
					for(TableItemProduct font : itemProductList){
						File fontFile = new File(font.getName());
						ALog.i("EditPhoto", "File exits:"+font.getName()+" - "+fontFile.exists());
						if(!fontFile.exists()){
							mDeletedCategoryListToDownload.add(cate);
							deletedCateIdList.remove((Integer)cate.getId());
							break;
						}
					}
				}
			}
			else{
				// Texts without an identifier are matched by font path. The plain name is tried
				// with each of the four extensions first, then "_" plus the style name. For font
				// "Foo" with style "Bold", the lookups are Foo.ttf, Foo.TTF, Foo.otf, Foo.OTF,
				// then Foo_Bold.ttf and so on.
				String dirFont= Environment.getExternalStorageDirectory().toString()+"/"+"obnorix"+"/"+"papefont"+"/";
				String itemName = dirFont + text.getFont();
				TableItemProduct product = null;
				ALog.i("tExt font", itemName);
				String[] listTypeFont = {".ttf",
						".TTF",
						".otf",
						".OTF"};
				int i;
				for(i = 0; i < listTypeFont.length; i++){
					// The found check sits at the top of each pass, so the first matching
					// extension stops the lookups.
					if(product != null)
						break;
					product = TableItemProduct.getItemByName(SessionData.getReadableDb(), itemName + listTypeFont[i]);
				}
				if(product == null){
					// getStyle() must not return null here. An empty style means the plain-name
					// lookups above are simply repeated.
					if(!text.getStyle().equals("")){
						itemName += "_"+text.getStyle();
					}
					for(i = 0; i < listTypeFont.length; i++){
						if(product != null)
							break;
						product = TableItemProduct.getItemByName(SessionData.getReadableDb(), itemName + listTypeFont[i]);
					}
				}
				//select cate
				if(product != null){
					if(product.getIsDeleted() > 0 && !deletedCateIdList.contains(product.getCategoryId())){
						deletedCateIdList.add(product.getCategoryId());
					}
				}
			}
		}
		
		ArrayList<TableItemCategory> expiredCategoryList = new ArrayList<TableItemCategory>();
		final ArrayList<TableItemCategory> deletedCategoryListRestorable = new ArrayList<TableItemCategory>();
		// Classification runs when either the id list or the queue filled by the background check
		// has entries.
		if(!deletedCateIdList.isEmpty() || !mDeletedCategoryListToDownload.isEmpty()){
			HashMap<Integer, Boolean> selectedMap = new HashMap<Integer, Boolean>();
			for(Integer cateId : deletedCateIdList){
				// selectedMap keeps any category id from being classified twice.
				Boolean isContainKey = selectedMap.get(cateId);
				if(isContainKey != null && isContainKey)
					continue;
				
				// Each id here came from an existing product or category, so the lookup is
				// expected to return a row.
				TableItemCategory cate = TableItemCategory.getCategoryById(SessionData.getWriteableDb(), cateId);
				int duration = cate.getDuration();
				long time = System.currentTimeMillis() - cate.getDownloadedTime();
				int date = (int)(time/(1000*60*60*24));
				// Same day-based expiry rule as for the background. A non-expired category goes to
				// the restore list if its preview bytes remain, and to the download queue
				// otherwise.
				if(duration > 0 && duration < date){
					if(!expiredCategoryList.contains(cate)){
						expiredCategoryList.add(cate);
					}
				}
				else if(cate.getPreview() != null && !deletedCategoryListRestorable.contains(cate)){
					deletedCategoryListRestorable.add(cate);
				}
				else if(!mDeletedCategoryListToDownload.contains(cate)){
					mDeletedCategoryListToDownload.add(cate);
				}
				selectedMap.put(cateId, true);
			}
			ALog.i("Has deleted item", expiredCategoryList.size()+":"+deletedCategoryListRestorable.size()+":"+mDeletedCategoryListToDownload.size());
			if(!expiredCategoryList.isEmpty()){
				final String title = getString(R.string.message);
				// The prompt lists the expired category names with commas between them and a
				// period after the last one. Three names A, B and C read "A, B, C.". Cancelling
				// the prompt ends the edit flow.
				String message = getString(R.string.there_are_has_been_expired, expiredCategoryList.size()) + ": ";
				for(int i = 0; i < expiredCategoryList.size()-1; i++){
					message = message.concat(expiredCategoryList.get(i).getName()).concat(", ");
				}
				message = message.concat(expiredCategoryList.get(expiredCategoryList.size()-1).getName());
				message = message.concat(".\n");	
				message = message.concat(getString(R.string.are_you_want_to_delete));
				Dialog downloadDialog = DialogUtil.showConfirmDialog(this, title, message, new DialogUtil.ConfirmDialogOnClickListener(){

					@Override
					public void onOKButtonOnClick() {
						if(!deletedCategoryListRestorable.isEmpty()){
							checkDeletedItemToRestore(deletedCategoryListRestorable);
						}
						else {				
							checkDeletedItemToDownload();
						}
					}

					@Override
					public void onCancelButtonOnClick() {

					}

				});
				downloadDialog.show();
			}
			else{
				// Restoring runs first. RestoreProduct's onPostExecute calls
				// checkDeletedItemToDownload, so the download queue is still handled afterwards.
				if(!deletedCategoryListRestorable.isEmpty()){
					checkDeletedItemToRestore(deletedCategoryListRestorable);
				}
				else {				
					checkDeletedItemToDownload();
				}
			}
		}
		else {				
			// Nothing is affected, so the editor opens at once. It gets the photo id when editing
			// a photo, or the draft flag and draft id when editing a draft.
			ALog.i("k co deleted item", String.valueOf(mCurrentPhotoId));
			Intent i = new Intent(this, NewEditPhotoActivity.class);
			if(SessionData.IS_EDIT_PHOTO){
				i.putExtra("id", mCurrentPhotoId);
				startActivity(i);
			}
			else{
				i.putExtra(USE_DRAFT_KEY, true);
				i.putExtra(DRAFT_ID_KEY, mCurrentDraftId);
				startActivity(i);
			}
		}
	}

	/**
	 * Runs the restore off the UI thread. The download step is triggered from its onPostExecute.
	 */
	private void checkDeletedItemToRestore(ArrayList<TableItemCategory> deletedCategoryListRestorable){
		RestoreProduct restoreProduct = new RestoreProduct();
		restoreProduct.execute(deletedCategoryListRestorable);
	}
	
	private void checkDeletedItemToDownload(){
		// Starts the first queued download behind a cancellable progress dialog. The first entry
		// is removed before GetCategoryTask runs, and downloadProducts takes later entries the
		// same way.
		if(!mDeletedCategoryListToDownload.isEmpty()){
			// The shared dialog is reused if it exists, so its message, cancel button and
			// listeners are set again on each call.
			if(mDialog == null){			
				mDialog = new ProgressDialog(this);
			}
			mDialog.setMessage(getResources().getString(R.string.msg_download_again));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			// Cancelling stops whichever of the three chained tasks exist and removes the system
			// download if one was queued.
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(mProgressDownload != null){
						mProgressDownload.cancel(true);
					}
					if(mSaveDataToFile != null){
						mSaveDataToFile.cancel(true);
					}
					if(mSubAsync != null){
						mSubAsync.cancel(true);
					}
					if(mDownloadId != DOWNLOAD_ID_NONE){
						DownloadManager downloadManager = (DownloadManager) PreviewPhotoActivityNew.this.getSystemService(Context.DOWNLOAD_SERVICE);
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
		}
		else {				
			// With nothing left to download, the editor opens with the same extras as in
			// checkExpireAndDeletedItems.
			Intent i = new Intent(this, NewEditPhotoActivity.class);
			if(SessionData.IS_EDIT_PHOTO){
				i.putExtra("id", mCurrentPhotoId);
			}
			else{
				i.putExtra(USE_DRAFT_KEY, true);
				i.putExtra(DRAFT_ID_KEY, mCurrentDraftId);
			}
			startActivity(i);
		}
	}
	
	@Override
	public void onBtnBackClick(View v){
		backToAlbumDetailScreen();
	}
	
	public void onBtnShareClick(View v){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		// Four options; index 3 (cancel) matches no case and only closes the list.
		final CharSequence[] options = { getString(R.string.tvStr_Dialog_SaveToRoll), 
								   getString(R.string.tvStr_Dialog_SendEmail), 
								   getString(R.string.tvStr_Share),
								   getString(R.string.cancel)};
		alertDialogBuilder.setTitle(R.string.tvStr_Dialog_Message);
		alertDialogBuilder.setItems(options,  new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					savePhotoToCameraRoll();			
					break;				
				case 1:
					// The email option writes a fresh copy into the share folder first, so
					// sendEmail attaches the file just written.
					mIsShare=true;
					saveImage();
					sendEmail();
					break;
		
				case 2:
					mIsShare=true;
					 // The share option passes the path of the saved copy to the share screen
					 // under PATH_FILE.
					 Intent intent = new Intent(PreviewPhotoActivityNew.this, PreviewPhotoShareNew.class);
					 saveImage();
					 intent.putExtra(PATH_FILE, mPathFile);
					 startActivity(intent);
					break;
				}
			}
		});
		alertDialogBuilder.setCancelable(true);		           
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
	 /**
	  * Evaluated once when the class loads, from the external storage directory at that time.
	  */
	 private final  static String PATH=Environment.getExternalStorageDirectory().getAbsolutePath()+"/DCIM/Obnorix/";
	 public static final String DATE_FORMAT = "yyyyMMddHHmmss";
	 public static final String PATH_FILE = "path_file";
	 /**
	  * Writes the current page's preview bytes to a JPEG named after the local time to the second,
	  * such as yyyyMMddHHmmss.jpg. Two saves in the same second use the same name, so the later
	  * save overwrites the earlier one.
	  */
	 public void saveImage() {
		    File folder = new File(PATH);
		    folder.mkdirs();
		    Date dNow = new Date();
			SimpleDateFormat timeFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
			timeFormat.setTimeZone(TimeZone.getDefault());
			String time = String.valueOf(timeFormat.format(dNow));
			mPathFile=PATH +time+TYPE_IMAGE;
		    // Share copies go into the share subfolder, which onDestroy deletes along with its
		    // files.
		    if(mIsShare){	
		    	String path=PATH+FOLDER+"/";
		    	File fol = new File(path);
		    	fol.mkdirs();
		    	mPathFile=path+time+TYPE_IMAGE;		    	
		    }		   	    
		    File f = new File(mPathFile);
		    try {
		    	TableFile photo = mFiles.get(mViewPager.getCurrentItem());
				byte[] preview = TableFile.getPreviewById(SessionData.getWriteableDb(), photo.getId());
		    	// A missing preview is raised as an IOException and caught below. In that case no
		    	// file is written, but mPathFile still holds the new path.
		    	if(preview == null){
		    		throw new IOException("No preview");
		    	}
		    	f.createNewFile();
		        FileOutputStream fo = new FileOutputStream(f);
		        try {
		        	fo.write(preview);
		        } finally {
		        	fo.close();
		        }
		        ALog.i("previewphotonew", "saveImage:"+mPathFile);
		    } catch (IOException e) {
		        ALog.d("TDDebug", "File error" + e.getMessage());
		    }
		}
	
	 /**
	  * Writes the photo and then targets a specific app. An installed activity matches when its
	  * ResolveInfo text contains keyApp, and the last match in the list wins. If no activity
	  * matches, the user is asked whether to search for the app in the store.
	  */
	 public void shareForm(final String keyApp,String title,String questionSetup){
		 saveImage();
		 Intent intent = new Intent(Intent.ACTION_SEND);
		 intent.setType(TYPE_SHARE);
		 intent.putExtra(Intent.EXTRA_STREAM,
		   Uri.parse(KEY_FILE+mPathFile));
		 ALog.e("KEY_FILE + mPathFile", "KEY_FILE + mPathFile: "+KEY_FILE+ mPathFile);
		 List<ResolveInfo> query = PreviewPhotoActivityNew.this.getPackageManager()
		   .queryIntentActivities(intent, 0);
		 int numQueFace = -1;
		 if (query != null) {
		  for (int i = 0; i < query.size(); i++) {
		   if (query.get(i).toString().indexOf(keyApp) != -1) {
		    numQueFace = i;
		   }
		  }
		 }
		 if (numQueFace != -1) {
		  ActivityInfo activity = query.get(numQueFace).activityInfo;
		  ComponentName name = new ComponentName(
		    activity.applicationInfo.packageName, activity.name);
		  intent.setComponent(name);
		  PreviewPhotoActivityNew.this.startActivity(intent);
		 } else {
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 builder.setTitle(title);
			 builder.setMessage(questionSetup)
		   .setCancelable(false)
		   .setPositiveButton(getResources().getString(R.string.yes),
		     new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int id) {

		       // The store search Uri comes from a format string resource filled with keyApp. One
		       // key value is swapped for a localized string resource instead.
		       String searchGgPlay=String.format(
		         getResources().getString(
		           R.string.search_google_play),
		         keyApp);             
		       if(keyApp.equals("tencent")){
		        searchGgPlay=String.format(
		          getResources().getString(
		            R.string.search_google_play),
		          getString(R.string.tencent));
		       }
		       Intent intent;
		       intent = new Intent(Intent.ACTION_VIEW, Uri.parse(searchGgPlay));
		       List<ResolveInfo> query = PreviewPhotoActivityNew.this.getPackageManager()
		         .queryIntentActivities(intent, 0);
		       int numQueFace = -1;
		       if (query != null) {
		        for (int i = 0; i < query.size(); i++) {
		         // The store activity is picked by finding KEY_GOOGLEPLAY in the ResolveInfo text.
		         // If none matches, the Yes button does nothing.
		         if (query.get(i).toString()
		           .indexOf(KEY_GOOGLEPLAY) != -1) {
		          numQueFace = i;
		         }
		        }
		       }
		       if (numQueFace != -1) {
		        ActivityInfo activity = query.get(numQueFace).activityInfo;
		        ComponentName name = new ComponentName(
		          activity.applicationInfo.packageName,
		          activity.name);
		        intent.setComponent(name);
		        PreviewPhotoActivityNew.this.startActivity(intent);
		       }
		      }
		     })
		   .setNegativeButton(getResources().getString(R.string.no),
		     new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int id) {
		       dialog.dismiss();
		      }
		     });
		  Dialog dialog = builder.create();
		  dialog.show();
		 }
		}
	  
	public void onBtnDeleteClick(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tvStr_DeletePhoto);
		builder.setMessage(R.string.tvStr_DeletePhotoMessage);
		builder.setNeutralButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					dialog.dismiss();
				}catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}	
		});
		// The delete action sits on the negative button and cancel on the neutral one.
		builder.setNegativeButton(R.string.delete_text, new DialogInterface.OnClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Marked as edited so that, on leaving, the previous screen learns the
						// album changed.
						mIsEditedPhoto = true;
						new AsyncTask<Void, Void, Void>(){
							ProgressDialog pDialog = new ProgressDialog(PreviewPhotoActivityNew.this);
							@Override
							protected void onPreExecute() {
								
								pDialog.setMessage(getResources().getString(R.string.deleting));
								pDialog.setCancelable(false);
								pDialog.show();
							}
							
							@Override
							protected Void doInBackground(Void... params) {
								
								// Deletes both the file row and the draft row linked to it, then
								// goes back to the album screen once the task finishes.
								TableFile photo = mFiles.get(mViewPager.getCurrentItem());
								TableFile.deleteFile(SessionData.getWriteableDb(),photo.getId());
								TableDraftFile.deleteDraftFile(SessionData.getWriteableDb(), photo.getDraftId());
								AnalyticUtils.sendEvent("PreviewPhotoActivity", "onBtnDeletePhotoClick", "Delete", 1L);
								return null;
							}
							
							@Override
							protected void onPostExecute(Void result) {
								pDialog.dismiss();
								backToAlbumDetailScreen();
							}
							
						}.execute();
					}
		});
		builder.create().show();
	}
	
	
	
	/**
	 * Prepares the current photo for editing. A draft album builds its draft from the stored draft
	 * id, and any other album builds one from the photo id. Both paths then run the category
	 * checks that end by opening NewEditPhotoActivity.
	 */
	public void onBtnEditClick(View view){
		if(mDialog == null)
			mDialog = new ProgressDialog(this);
		mDialog.setMessage(getResources().getString(R.string.loading));
		mDialog.show();
		
		TableAlbum album = TableAlbum.getAlbumById(SessionData.getWriteableDb(), mAlbumId);
		// The editing mode is stored both in SessionData.IS_EDIT_PHOTO and in the "is_edit_photo"
		// preference. The later steps choose the editor extras by SessionData.IS_EDIT_PHOTO.
		if(album != null && album.isIsDraft()){
			SessionData.IS_EDIT_PHOTO = false;
			SharedPreferences prefs = getSharedPreferences("NewEditPhotoActivity", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("is_edit_photo", false);
			editor.commit();

			// The download queue is cleared so leftovers from an earlier edit attempt are not
			// fetched again.
			mDeletedCategoryListToDownload.clear();
			mCurrentPhotoPosition = mViewPager.getCurrentItem();
			mCurrentDraftId = mFiles.get(mCurrentPhotoPosition).getDraftId();
			SQLiteDatabase db = SessionData.getWriteableDb();
			TableDraftFile currentDraft = TableDraftFile.newDraftFileFromFile2(db, mCurrentDraftId);
			checkExpireAndDeletedBackground(currentDraft);
		}
		else {
			SessionData.IS_EDIT_PHOTO = true;
			SharedPreferences prefs = getSharedPreferences("NewEditPhotoActivity", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("is_edit_photo", true);
			editor.commit();

			mDeletedCategoryListToDownload.clear();
			mCurrentPhotoPosition = mViewPager.getCurrentItem();
			mCurrentPhotoId = mFiles.get(mCurrentPhotoPosition).getId();
			SQLiteDatabase db = SessionData.getWriteableDb();
			TableDraftFile currentDraft = TableDraftFile.newDraftFileFromFile(db, mCurrentPhotoId);
			checkExpireAndDeletedBackground(currentDraft);
		}
	}
	
	public void onBtnPrintClick(View view){
		// Marks the editor preference as photo mode before opening the print options screen with
		// the current photo id.
		SharedPreferences prefs = 
				getSharedPreferences("NewEditPhotoActivity", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("is_edit_photo", true);
		editor.commit();

		Intent intent = new Intent(this, PrintTypeOptionsActivity.class);
		intent.putExtra("from_print_combini", true);
		intent.putExtra("id", mFiles.get(mViewPager.getCurrentItem()).getId());
		startActivity(intent);
	}
	
	/**
	 * Offers two print types. Index 0 stores print_type_key 15 and index 1 stores 19 in the
	 * "obnorix prefs" file before the editor opens; index 2 (cancel) does nothing. The list of
	 * photo ids this activity received is passed along unchanged.
	 */
	public void showPrintOptionsDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_add_picture);
		final String[] options = {
				getResources().getString(R.string.print_combini_text), 
				getResources().getString(R.string.print_new_year_card_text),
				getResources().getString(R.string.cancel_text)
				};
		builder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ALog.i("PHOTO DIALOG", "ID: " + which);
				Intent intent = new Intent(PreviewPhotoActivityNew.this, NewEditPhotoActivity.class);
				intent.putExtra("from_print_combini", true);
				intent.putExtra("photo_id", mFiles.get(mViewPager.getCurrentItem()).getId());
				intent.putIntegerArrayListExtra("list_photo_id", getIntent().getIntegerArrayListExtra("list_photo_id"));
				SharedPreferences prefs = 
						getSharedPreferences("obnorix prefs", 0);
				SharedPreferences.Editor editor = prefs.edit();
				switch(which){
				case 0:					
					editor.putInt("print_type_key", 15);
					editor.putBoolean("is_edit_photo", true);
					editor.commit();
					startActivity(intent);
					break;
				case 1:
					editor.putInt("print_type_key", 19);
					editor.putBoolean("is_edit_photo", true);
					editor.commit();
					startActivity(intent);
					break;
				case 2:
					break;
				}
			}
		});
		builder.create().show();
	}
	
	/**
	 * Tapping a bar keeps both bars shown and records them as visible, so the next tap on the
	 * photo hides them.
	 */
	private View.OnClickListener tabTopClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mLTop.setVisibility(View.VISIBLE);
			mLBottom.setVisibility(View.VISIBLE);
			mNavigationVisible = true;
		}
	};

	private View.OnClickListener tabBottomClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mLTop.setVisibility(View.VISIBLE);
			mLBottom.setVisibility(View.VISIBLE);
			mNavigationVisible = true;
		}
	};

	/**
	 * Builds one TouchImageView per photo by decoding its preview bytes from the database when the
	 * page is created. Each view is tracked by position so destroyAll can release bitmaps when the
	 * screen closes.
	 */
	private class ViewPagerAdapter extends PagerAdapter {
		ArrayList<TableFile> mFiles;
		/**
		 * Views by page position. Entries are added in instantiateItem and are not removed in
		 * destroyItem.
		 */
		SparseArray<TouchImageView> views = new SparseArray<TouchImageView>();

		public ViewPagerAdapter(ArrayList<TableFile> file) {
			mFiles = file;
		}

		@Override
		public int getCount() {
			return mFiles.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((TouchImageView) object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// The drawable is taken first and the view's bitmap cleared before recycling, so the
			// view never draws a recycled bitmap.
			BitmapDrawable bitmapDrawable = (BitmapDrawable) ((TouchImageView) object)
					.getDrawable();
			((TouchImageView) object).setImageBitmap(null);
			((MyViewPager) container).removeView((TouchImageView) object);
			if(bitmapDrawable != null){
				try{
					Bitmap bmp = bitmapDrawable.getBitmap();
					if(bmp != null){
						bmp.recycle();
					}
				} catch (Exception e){
					ALog.e("TAG","ERROR = "+e.getMessage());
				}
			}
			ALog.d("updateImage", "delete: "+position);
		}
		
		/**
		 * Releases every tracked page except the one currently shown, using the same
		 * clear-then-recycle order as destroyItem.
		 */
		public void destroyAll(View container) {
			for (int i = 0; i < mFiles.size(); i++) {
				if(i != mViewPager.getCurrentItem()){
					TouchImageView touchImageView = views.get(i);
					if(touchImageView != null){
						BitmapDrawable bitmapDrawable = (BitmapDrawable) touchImageView
								.getDrawable();
						touchImageView.setImageBitmap(null);
						((MyViewPager) container).removeView(touchImageView);
						if(bitmapDrawable != null){
							try{
								Bitmap bmp = bitmapDrawable.getBitmap();
								if(bmp != null){
									bmp.recycle();
								}
							} catch (Exception e){
								ALog.e("TAG","ERROR = "+e.getMessage());
							}
						}
					}
				}
			}
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page whenever the adapter reports a data
			// change.
			return POSITION_NONE;
		}
		@Override
		public Object instantiateItem(View container, int position) {
			// Each page gets the shared gesture detector, so single taps on a photo also toggle
			// the bars.
			TouchImageView myImage = new TouchImageView(
					PreviewPhotoActivityNew.this, mDetector);
			
			if (android.os.Build.VERSION.SDK_INT >= 9) {
				myImage.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
			}
			// While zoomed, paging is disabled so drags pan the image. Reaching the image border
			// turns swiping back on.
			myImage.setDragEventListener(new TouchImageView.DragEventListener() {
				@Override
				public void onDragToBorder() {
					mViewPager.setEnabled(true);
				}

				@Override
				public void onZoom() {
					mViewPager.setEnabled(false);
				}
			});
			
			int id = mFiles.get(position).getId();
			// The preview bytes are read from the database on the UI thread as each page is
			// created.
			byte[] preview = TableFile.getPreviewById(SessionData.getWriteableDb(), id);
			if(preview != null){
				try{
					BitmapFactory.Options opts = new BitmapFactory.Options();
		            // RGB_565 uses 2 bytes per pixel instead of 4. A 2000x1500 preview therefore
		            // takes about 6 MB rather than 12 MB.
		            opts.inPreferredConfig= Bitmap.Config.RGB_565;
					Bitmap bmp = BitmapFactory.decodeByteArray(preview, 0 ,preview.length, opts);
					float scale = (float)bmp.getHeight()/bmp.getWidth();
					float scaledWidth =  scale *mScreenW;				
					myImage.setImageBitmap(bmp);
				} catch (Exception e){
					ALog.e("TAG","ERROR = "+e.getMessage());
				}
			}
			
			((MyViewPager) container).addView(myImage, 0);			
			// The view is added at index 0 of the container, and its position is recorded for
			// destroyAll.
			views.put(position, myImage);
			
			return myImage;
		}

		/**
		 * No adapter state is kept: saveState returns null and restoreState ignores its input.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}

		@Override
		public Parcelable saveState() {
			
			return null;
		}

		@Override
		public void startUpdate(View container) {
		
		}

		@Override
		public void finishUpdate(View container) {
			
		}
	}
	
	@Override
	protected void onDestroy() {
		// Clear the temporary share folder
		File cacheDir = new File (PATH, FOLDER);
		// The folder is created if missing before listing. listFiles returns null if the folder
		// cannot be read, and the final delete succeeds only after the folder has been emptied.
		if (!cacheDir.exists()) {
	        cacheDir.mkdirs();
	    }
		
	    File[] files = cacheDir.listFiles();
	    if (files != null) {
	        for (File f : files) {
	            f.delete();
	        }
	    }
	    cacheDir.delete();
		super.onDestroy();
	}
	
	/**
	 * Handles a successful buy response. It reads the package URL, queues the file with the system
	 * download service, stores the category metadata under the download id, and starts a task that
	 * polls download progress.
	 */
	public class SaveDataToFile extends AsyncTask<Void, Integer, Void>{
		private final JSONObject jsObj;
		private boolean mSuccess = true;
		
		public SaveDataToFile(JSONObject js) {
			jsObj = js;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			String url = null;
			try {
				// A response without the package URL counts as a failure, and the task stops
				// before anything is queued.
				url = jsObj.getString(DownloadCategoryActivity.PACK_URL_TAG);
			} catch (JSONException e) {
				mSuccess = false;
				e.printStackTrace();
				DialogUtil.showDialog(PreviewPhotoActivityNew.this, R.string.error,
						R.string.internet_error_message).show();
				return null;
			}
			ALog.i("ProgressDownload onPostExecute", "DOWNLOAD URL: " + url);
	
			// The file name is the text after the first "=" in the URL. For example,
			// "...?file=pack.zip" gives "pack.zip". With no "=", indexOf returns -1, start becomes
			// 0, and the whole URL is used.
			int start = url.indexOf("=");
			start++;
			String fileName = url.substring(start);
			ALog.d("ProgressDownload onPostExecute", "DOWNLOADED FILENAME: " + fileName);
			mCateData.put("fileName", fileName);
	
			Uri uri = Uri.parse(url);
	
			mDownloadId = HttpUtils.downloadFile(PreviewPhotoActivityNew.this, uri, mCateData);
			ALog.d("DownloadCategoryActivity.doInBackground", "downloadId=" + mDownloadId);
	
			// -1 means the download could not be queued. That marks failure, and onPostExecute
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
	
		    	// The preview image comes from the cache if present. Otherwise it is loaded
		    	// asynchronously, and the metadata is saved from that callback. In both cases it
		    	// is saved under the download id.
		    	String imgUrl = mCateData.get("image");
		    	if(DownloadUtil.existImageCacheWithURL(PreviewPhotoActivityNew.this, imgUrl)){
		    		ALog.i("URL Image", imgUrl+"  exist");
					categoryObj.setPreviewByte(EncodeImageUtil.encodeBitmap(DownloadUtil.getImageCacheFromURL(PreviewPhotoActivityNew.this, imgUrl)));
					categoryObj.setDownloadedTime(System.currentTimeMillis());
					saveCateObjToFile(mDownloadId, categoryObj);
		    	}
		    	else{
		    		ALog.i("DownloadUtil Image", " DownloadUtil LoadImageTask");
					new DownloadUtil.LoadImageTask(imgUrl, new DownloadUtil.LoadImageTaskCallback(){
						@Override
						public void onLoadImageComplete(Drawable drawable) {
							categoryObj.setPreviewByte(EncodeImageUtil.encodeDrawable(drawable));
							categoryObj.setDownloadedTime(System.currentTimeMillis());
							saveCateObjToFile(mDownloadId, categoryObj);
						}
						
					}).execute();
	
				}
			}
			else {
				mSuccess = false;
			}
			
			// Polling starts only if this task was not cancelled before reaching this point.
			if(!isCancelled()){
				mSubAsync = new AsyncTask<Void, Void, Void>(){
					@Override
					protected Void doInBackground(Void... params) {					
						DownloadManager downloadManager = (DownloadManager) PreviewPhotoActivityNew.this.getSystemService(Context.DOWNLOAD_SERVICE);
						double progress = 0;
						// Polls every 100 ms until progress reaches 100. It also stops when
						// cancelled, when the network drops, or when the download row can no
						// longer be queried.
						while(progress < 100 && !this.isCancelled()){
							Log.e("AsyncTask<Void, Void, Void>", "doInBackground____");
							if(!HttpUtils.internetAvailable(PreviewPhotoActivityNew.this)){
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
							long size = c.getInt(sizeIndex);
							long downloaded = c.getInt(downloadedIndex);
							// Progress is a percentage, such as 512 of 2048 bytes giving 25. While
							// the total size is unknown (-1), only a successful or failed status
							// ends the loop.
							if (size != -1) progress = downloaded * 100.0 / size;
							else {
								int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
								if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
									progress = 100;
								}
							}
							ALog.e("", "progress: "+progress + "||size:"+size + "||downloaded:"+downloaded);
			
							if(!c.isClosed() || c != null){          		
								c.close();
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								ALog.e("TAG","ERROR = "+e.getMessage());
							}
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						// When polling ends without cancellation, CheckDownloadedFile is run to
						// process the download.
						if(!this.isCancelled()){
							try{
								CheckDownloadedFile checkDownloadedFile = new CheckDownloadedFile(PreviewPhotoActivityNew.this, 26);
								checkDownloadedFile.checkDownload();
							} catch (Exception e){
								ALog.e("TAG","ERROR = "+e.getMessage());
							}
						}
					}
				};
				// On Honeycomb and later, the thread pool executor lets polling run alongside
				// other tasks instead of waiting behind them on the default serial executor.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					mSubAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
				else {
					mSubAsync.execute(new Void[0]);
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ALog.e("DownloadCategoryActivity.SaveDataToFile", "onPostExecute");
			// On failure the shared dialog closes and an internet error dialog is shown.
			if (!mSuccess) {
				if (mDialog != null)
					mDialog.dismiss();
				DialogUtil.showDialog(PreviewPhotoActivityNew.this, R.string.error,
						R.string.internet_error_message).show();
			}
		}
		
		/**
		 * Serializes the metadata into the private "papedata" directory, in a file named after the
		 * download id, so later code can match a finished download to its category. Nothing is
		 * written if the task has been cancelled.
		 */
		private void saveCateObjToFile(final long downloadId, final CategoryFileObject categoryObj) {
			ObjectOutputStream oos = null;
			if(!isCancelled()){
				try {
					File folder = PreviewPhotoActivityNew.this.getDir("papedata", Context.MODE_PRIVATE);
					if (!folder.exists()) {
						folder.mkdirs();
					}
					File file = new File(folder, String.valueOf(downloadId));
					oos = new ObjectOutputStream(new FileOutputStream(file));
					oos.writeObject(categoryObj);
					ALog.e("SaveDataToFile onPostExecute", "SAVE FILENAME: " + downloadId);     
				} catch (FileNotFoundException e) {
					ALog.e("TAG","ERROR = "+e.getMessage());
				} catch (IOException e) {
					ALog.e("TAG","ERROR = "+e.getMessage());
				} finally {
					if(oos != null) {
						try {
							oos.flush();
							oos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Fetches the product details for one identifier into mCateData, then starts the buy request.
	 */
	private class GetCategoryTask extends AsyncTask<String, Void, Void> {
		JSONObject obj;

		@Override
		protected Void doInBackground(String... params) {
			// The map is cleared first so no fields from an earlier product remain.
			mCateData.clear();
			
			if(params[0].equals("%7B8107BF1C-E5B8-2773-4DAA-7AC6033AD49C%7D")){
				mDownloadOldStampDefault = true;
			}
			String url = "https://api.example/store/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier=" +
					params[0] +
					SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
			ALog.e("Url", url+"");
			obj = HttpUtils.getJSONFromUrl(url);
			ALog.e("JSON", obj+"");
			try {
				if(obj != null){
					mCateData.put("categoryId", obj.getString("categoryId"));
					mCateData.put("product_name", obj.getString("product_name"));
					mCateData.put("owner", obj.getString("owner"));
					// Backslashes are removed from the image URL before it is stored.
					mCateData.put("image", obj.getString("image").replace("\\", ""));
					mCateData.put("sell_type", obj.getString("sell_type"));
					mCateData.put("sell_from", obj.getString("sell_from"));
					mCateData.put("sell_to", obj.getString("sell_to"));
					mCateData.put("duration", obj.getString("duration"));
					String identifier = obj.getString("product_identifier");
					try {
						// The identifier is stored URL-encoded, because ProgressDownload appends
						// it to a query string as is.
						identifier = URLEncoder.encode(identifier, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					mCateData.put("product_identifier", identifier);
					mCateData.put("product_type", obj.getString("product_type"));
					mCateData.put("intro_imagr1_url", obj.getString("intro_imagr1_url"));
					mCateData.put("intro_imagr2_url", obj.getString("intro_imagr2_url"));
					mCateData.put("description_html", obj.getString("description_html"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A null response is reported as the item having been removed from the server.
			if(obj == null){
				if(mDialog != null)
					mDialog.dismiss();
				Toast.makeText(PreviewPhotoActivityNew.this,
						getResources().getString(R.string.item_has_been_deleted_from_server), Toast.LENGTH_SHORT)
						.show();
			}
			else {
				mProgressDownload = new ProgressDownload();
				mProgressDownload.execute(mCateData.get("product_identifier"));
			}
		}

	}
	
	/**
	 * Sends the buy request for the encoded identifier. On success it passes the response to
	 * SaveDataToFile.
	 */
	private class ProgressDownload extends AsyncTask<String, Void, Void> {

		private JSONObject jsObj;

		@Override
		protected Void doInBackground(String... params) {
			String product_identifier = params[0];

			String url = "https://api.example/store/api/buy?client_type=2&type=buy&product_identifier=" +
					product_identifier + SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
			ALog.d("ProgressDownload inBackground", "BUY_PRODUCT_URL: " + url);
			jsObj = HttpUtils.getJSONFromUrl(url);
			ALog.d("ProgressDownload.doInbackground", "jsObj=" + jsObj);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// A null response or no network connection ends the chain with an error dialog.
			if (jsObj == null || !HttpUtils.internetAvailable(PreviewPhotoActivityNew.this)) {
				if (mDialog != null)
					mDialog.dismiss();
				DialogUtil.showDialog(PreviewPhotoActivityNew.this, R.string.error,
						R.string.internet_error_message).show();
			} else {
				mSaveDataToFile = new SaveDataToFile(jsObj);
				mSaveDataToFile.execute();
			}
		}
	}
	
	/**
	 * Builds one font entry from a category's font files and adds it to the shared font list. The
	 * first file creates the entry, and each later distinct file adds a style to it.
	 */
	public void addFontToList(TableItemCategory category) {
		AddTextDialogFragment.FontItem fontItem = null;
	    String fontName = null;
	    String fontStyle = null;
	    ArrayList<TableItemProduct> itemProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(), category.getId());
	    List<String> dirList = new ArrayList<String>();
	    for (int j = 0; j< itemProductList.size(); j++) {
			String dirFont = itemProductList.get(j).getName();
			dirList.add(dirFont);
			ALog.e("", j+" - dirFont: " + dirFont);
		}
		String dirBefore = null;
	    for (int j = 0; j< dirList.size(); j++)
	    {
	    String dirFont = dirList.get(j);
	    if (dirFont.equals(dirBefore)) { // skip repeated entries
	        continue;
	    }
	    else
	    {
	        File rootDir = Environment.getExternalStorageDirectory();
	        File fontDir = new File(rootDir.toString() + "/" + "obnorix" + "/" + "papefont");
			String keySplit = fontDir.toString() + "/";
			ALog.e("keySplit", "keySplit: "+keySplit);
			// The path is split on the font directory prefix to leave the file name. For example,
			// ".../papefont/Foo_Bold.ttf" gives "Foo_Bold.ttf", which yields font "Foo" with style
			// "Bold". "Foo.otf" yields font "Foo" with style "-".
			String[] fontNameFull = dirFont.split(keySplit);
			String fontNameSimple;
			if(fontNameFull.length > 1){
				fontNameSimple = fontNameFull[1];
			} else {
				fontNameSimple = fontNameFull[0];
			}
	        String[] fontComponent = fontNameSimple.split("_");
			if(fontComponent.length >= 2){ // has style name
	            fontName = fontComponent[0];
				String styleFull = fontComponent[1];
	            String[] style = styleFull.split(".ttf|.TTF|.otf|.OTF"); // strip the font extension
	            fontStyle = style[0];
			} else { // has no style name
				String styleFull = fontComponent[0];
	            String[] style = styleFull.split(".ttf|.TTF|.otf|.OTF"); // strip the font extension
	            fontName = style[0];
	            fontStyle = "-";
			}
			
			ALog.e("", " ******* Font dir: "+dirFont+" - Font name : "+ fontName +"- Font style: "+fontStyle);
	            
			// The name from the first file names the whole entry. Names parsed from later files
			// are ignored, and only their styles are added.
			if (fontItem == null) {
				fontItem = getFontFromSdcard(fontName, fontStyle, dirFont);
	        }
	        else{
	        	fontItem.addStyle(getStyleFromSdcard(fontStyle, dirFont));
	        }
	        dirBefore = dirFont;
	    }
	    }  
	    // The entry is tagged with the category's identifier and added only if at least one file
	    // was parsed.
	    if(fontItem != null){
	    	fontItem.setProductIdentifier(category.getProductIdentifier());
		HomeScreenActivity.sFonts.add(fontItem);
	    }
	}

	private AddTextDialogFragment.FontItem getFontFromSdcard(String fontName, String styleName, String res) {
		AddTextDialogFragment.FontItem fontItem = new AddTextDialogFragment.FontItem(fontName);
		fontItem.addStyle(getStyleFromSdcard(styleName, res));
        return fontItem;
    }

	private AddTextDialogFragment.StyleItem getStyleFromSdcard(String styleName, String res) {
        return new AddTextDialogFragment.StyleItem(PreviewPhotoActivityNew.this, styleName, res);
    }
	
	/**
	 * Clears the deleted flags on each category that still has preview bytes, and on all of its
	 * products, and registers font categories again. It then moves on to the download queue.
	 */
	private class RestoreProduct extends AsyncTask<ArrayList<TableItemCategory>, Void, ArrayList<TableItemCategory>>{
		ProgressDialog proDialog = new ProgressDialog(PreviewPhotoActivityNew.this);
		
		@Override
		protected void onPreExecute() {
			proDialog.setMessage(getResources().getString(R.string.restoring));
			proDialog.setCancelable(false);
			// The restore dialog is shown only when the shared dialog exists and is not already
			// showing.
			if (mDialog != null && !mDialog.isShowing())
				proDialog.show();
		}
		
		@Override
		protected ArrayList<TableItemCategory> doInBackground(ArrayList<TableItemCategory>... params) {
			ArrayList<TableItemCategory> restoredList = new ArrayList<TableItemCategory>();
			SQLiteDatabase db = SessionData.getWriteableDb();
			for(TableItemCategory category : params[0]){
				// Categories without preview bytes are skipped here; they are the ones that need
				// downloading instead.
				if(category.getPreview() != null){
					TableItemCategory.updateIsDeleted(db, category.getId(), 0);
					TableItemProduct.updateIsDeletedColumnForAllRows(db, category.getId(), 0);
					restoredList.add(category);
					if (category.getProductType().equals("font")) {
						addFontToList(category);
					}
				}
			}
			return restoredList;
		}
		@Override
		protected void onPostExecute(ArrayList<TableItemCategory> result) {
			proDialog.dismiss();
			// Downloads queued earlier are handled next, and the editor opens once the queue is
			// empty.
			checkDeletedItemToDownload();
		}
	}
	
	public void dismissDownloadingDialog(){
		// When the fixed product from GetCategoryTask was part of the download, the
		// PRE_OLD_STAMP_DEFAULT preference is set to false before the dialog closes.
		if (mDownloadOldStampDefault){
			SharedPreferences pref = getSharedPreferences(SessionData.PAPE_PREFS, 0);
			pref.edit().putBoolean("PRE_OLD_STAMP_DEFAULT", false).commit();
		}
		if(mDialog != null)
			mDialog.dismiss();
	}
	
	/**
	 * Takes the next queued category and fetches it unless it is already downloaded; downloaded
	 * ones are skipped by calling itself again. Once the queue is empty, it closes the dialog and
	 * opens the editor with the same extras as the other paths.
	 */
	public void downloadProducts(){
		if(!mDeletedCategoryListToDownload.isEmpty()){
			TableItemCategory firstCate = mDeletedCategoryListToDownload.get(0);
			mDeletedCategoryListToDownload.remove(0);
			String firstProIden = firstCate.getProductIdentifier();					
			ALog.i("firstProIden", firstProIden);
			if(!TableItemCategory.isDownloaded(SessionData.getReadableDb(), firstProIden)){
				new GetCategoryTask().execute(firstProIden);
			}
			else {
				downloadProducts();
			}
		}
		else {
			if(mDialog != null)
				mDialog.dismiss();
			Intent i = new Intent(this, NewEditPhotoActivity.class);
			if(SessionData.IS_EDIT_PHOTO){
				i.putExtra("id", mCurrentPhotoId);
				startActivity(i);
			}
			else{
				i.putExtra(USE_DRAFT_KEY, true);
				i.putExtra(DRAFT_ID_KEY, mCurrentDraftId);
				startActivity(i);
			}
		}
	}
}
