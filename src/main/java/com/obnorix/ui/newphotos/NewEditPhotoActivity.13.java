package com.obnorix.ui.newphotos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.CustomGalleryAlbumActivity;
import com.obnorix.custom.view.PhotoView;
import com.obnorix.db.table.TableDraftFile;
import com.obnorix.db.table.TableFile;
import com.obnorix.db.table.TableItem;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.db.table.TablePhoto;
import com.obnorix.db.table.TableText;
import com.obnorix.http.HttpUtils;
import com.obnorix.newcropimage.CropImageActivity2;
import com.obnorix.sgtk.SGTKClient;
import com.obnorix.smps.SMPSClient;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.dialog.add_text.AddTextDialogFragment;
import com.obnorix.ui.newphotos.newUI.CirclePageIndicator;
import com.obnorix.ui.newphotos.newUI.ScreenSlidePageFragment;
import com.obnorix.utils.BitmapUtil;
import com.obnorix.utils.SessionData;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONObject;
import org.lorlatix.multitouch.controller.ImageItem;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {
	/**
	 * Returns the most recently stored instance, which may be null.
	 */
	public static NewEditPhotoActivity getInstance() {
		return NewEditPhotoActivity.mActivity;
	}

	private static NewEditPhotoActivity mActivity;

	private Button mBtnNewScreenOk;
	private TableFile mFileDraftBackup;
	private TableDraftFile mDraftNotChange;
	private ProgressDownload mProgressDownload;
	private SaveDataToFile mSaveDataToFile;
	private AsyncTask<Void, Integer, Void> mSubAsync;


	private int mDraftUsedId = 0;

	private ArrayList<TableItem> itemListBackup;
	private ArrayList<TablePhoto> photoListBackup;
	private ArrayList<TableText> textListBackup;
	private ArrayList<TableItemCategory> mBackgroundCategoryList;
	private PhotoView photoView;

	private String  mPhotoDirPath;
	private boolean isGetPhoto;
	private int mMaskId;
	private String mMaskProductId;
	private float mMaskRotation;

	private Drawable mBackgroundDrawable;

	private ProgressDialog mDialog;
	public boolean mIsShowPhotoDialogTemplate;
	
	public static boolean mIsTemplatePhotoPress = false;
	private SQLiteDatabase db;
	
	private HashMap<String, String> mCateData;
	private long mDownloadId;
	private Boolean TEST = false;
	public Boolean mDownloadOldStampDefault = false;
	private ArrayList<AddTextDialogFragment.FontItem> mFonts;
	
	// Background
	private ViewPager mBackgroundPager;
	private String mBackgroundPath;
	private String[] mBackgroundFileName;
	public ArrayList<AddTextDialogFragment.FontItem> getmFonts() {
		return mFonts;
	}
	// Page changes of the background pager need no handling
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
	
	private class LoadItemCategory extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the UI thread before the query runs. getCount reads this value to choose the
			// page size.
			SessionData.PRODUCT_TYPE = "stamp";
		}

		@Override
		protected Void doInBackground(Void... params) {
			mItemCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb(), "stamp");
			return null;
		}
	}

	private class GetCategoryTask extends AsyncTask<String, Void, Void> {

		JSONObject obj;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(NewEditPhotoActivity.this);
			String percent = getResources().getString(R.string.msg_download_again) + "\n" + "Downloading 0%";
			mDialog.setMessage(percent);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			// Cancelling the dialog stops whichever of the download, save and sub tasks exist. It
			// also removes the DownloadManager entry when a download id is set.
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
					// -1 means no DownloadManager request is recorded.
					if (mDownloadId != -1) {
						DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
						downloadManager.remove(mDownloadId);
					}
					
					Log.e("ProgressDownload", "canceled click");
				}
			});

			mDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			// Cleared on every run so fields from an earlier product never carry over. If the
			// request returns null the map stays empty.
			mCateData.clear();
			if (params[0].equals("%7B8107BF1C-E5B8-2773-4DAA-7AC6033AD49C%7D")) {
				mDownloadOldStampDefault = true;
			}

			String url = "https://stamp.shop.example/app/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier=" + params[0] + SMPSClient.getSMPSUserReq()+SGTKClient.getSGTKUserReq();
			ALog.e("Url",""+url);
			obj = HttpUtils.getJSONFromUrl(url);
			ALog.e("JSON",""+obj);
			try {
				if (obj == null)
					return null;
				// A missing key throws at that field, which leaves the map filled only up to that
				// point. The exception is only logged.
				mCateData.put("categoryId", obj.getString("categoryId"));
				mCateData.put("product_name", obj.getString("product_name"));
				mCateData.put("owner", obj.getString("owner"));
				mCateData.put("image", obj.getString("image").replace("\\", ""));
				mCateData.put("sell_type", obj.getString("sell_type"));
				mCateData.put("sell_from", obj.getString("sell_from"));
				mCateData.put("sell_to", obj.getString("sell_to"));
				mCateData.put("duration", obj.getString("duration"));

				String identifier = obj.getString("product_identifier");
				try {
					// The identifier is stored already URL-encoded, and that is the value handed
					// to ProgressDownload. If encoding fails, the raw identifier is kept.
					identifier = URLEncoder.encode(identifier, "utf-8");
				} catch (UnsupportedEncodingException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
				mCateData.put("product_identifier", identifier);
				mCateData.put("product_type", obj.getString("product_type"));
				mCateData.put("intro_imagr1_url", obj.getString("intro_imagr1_url"));
				mCateData.put("intro_imagr2_url", obj.getString("intro_imagr2_url"));
				mCateData.put("description_html", obj.getString("description_html"));
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A null response is reported as the item having been deleted from the server, and no
			// download starts.
			if (obj == null) {
				if(mDialog != null)
					mDialog.dismiss();
				Toast.makeText(NewEditPhotoActivity.this, getResources().getString(R.string.item_has_been_deleted_from_server), Toast.LENGTH_SHORT).show();
			}
			else{
				mProgressDownload = new ProgressDownload();
				mProgressDownload.execute(mCateData.get("product_identifier"));
			}
		}
	}

	public String getBackgroundPath() {
		return mBackgroundPath;
	}

	private Bitmap resizeBitMap(Bitmap bitmap, float scale) {
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		// Both sides are scaled by the same factor, so the aspect ratio is kept.
		width = width * scale / SessionData.getScaleDrawableToBitmap();
		height = height * scale / SessionData.getScaleDrawableToBitmap();
		Bitmap bitmapResize = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
		// The source bitmap is recycled, so callers must not use the bitmap they passed in after
		// this returns.
		bitmap.recycle();
		return bitmapResize;
	}

	private Bitmap resizeBitMapTemplate(Bitmap bitmap, int w, int h) {
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		float scale;
		// Take the smaller of the two ratios so the whole image fits inside w x h with its aspect
		// kept. For example, 2000x1000 into 500x500 gives ratios 0.25 and 0.5, so it scales by
		// 0.25 to 500x250 before the drawable-to-bitmap division.
		if ((float) w / width < (float) h / height)
			scale = (float) w / width;
		else
			scale = (float) h / height;
		ALog.i("newedit", "photo resizeBitMapTemplate:" +
				"h-w:" + height + "||" + width + "|| scale:" + scale);

		// && binds tighter than ||, so any non-zero mask id qualifies on its own. When a mask
		// applies and the crop screen is not using another mask, the bitmap is stretched to
		// exactly w x h and its aspect ratio is ignored.
		if ((mMaskId != 0 || mMaskProductId != null && !mMaskProductId.isEmpty())
				&& !CropImageActivity2.sUseOtherMask) {
			width = w / SessionData.getScaleDrawableToBitmap();
			height = h / SessionData.getScaleDrawableToBitmap();
		} else {
			width = width * scale / SessionData.getScaleDrawableToBitmap();
			height = height * scale / SessionData.getScaleDrawableToBitmap();
		}
		ALog.i("newedit", "photo resizeBitMap:h-w:" + height + "||" + width);
		Bitmap bitmapResize = Bitmap.createScaledBitmap(bitmap, (int) width,
				(int) height, true);
		bitmap.recycle();
		return bitmapResize;
	}

	private class DeleteFromDatabase extends AsyncTask<Void, Void, Void> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(NewEditPhotoActivity.this);
			dialog.setMessage(getResources().getString(R.string.deleting));
			dialog.setCancelable(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// restore the used draft, otherwise delete the file of the current draft
			if (mDraftUsedId != 0) {
				backupDraftFile();
				// The backed-up file row is restored only after the draft's rows are restored.
				TableFile.backupFile(db, mFileDraftBackup);
			} else {
				// With no draft in use, only the file linked to the current draft is removed, and
				// only when that id is positive.
				TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
				if (tdf != null) {
					int fileIdDraft = TableFile.getFileIdByDraftId(SessionData.getWriteableDb(), tdf.getId());
					ALog.e("file draft id", "delete : " + fileIdDraft + " : draftid" + tdf.getId());
					if (fileIdDraft > 0)
						TableFile.deleteFile(SessionData.getWriteableDb(), fileIdDraft);
				}
			}

			deleteDraft();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}

			// The activity closes once the delete or restore has finished, whether or not the
			// dialog dismissed cleanly.
			finish();
		}

		public void backupDraftFile() {
			ALog.e("DeleteFromDatabase", "backupDraftFile");
			// Old rows of the draft are deleted before the backups are inserted with their
			// original ids.
			TableDraftFile.backupDraftFile(db, mDraftNotChange);
			TableItem.deleteAllItemsOfFile(db, mDraftNotChange.getId());
			TablePhoto.deleteAllPhotosOfFile(db, mDraftNotChange.getId());
			TableText.deleteAllTextsOfFile(db, mDraftNotChange.getId());
			for (TableItem item : itemListBackup) {
				TableItem.insertItemWithId(db, item);
			}
			for (TablePhoto photo : photoListBackup) {
				TablePhoto.insertPhotoWithId(db, photo);
			}
			for (TableText text : textListBackup) {
				TableText.insertTextWithId(db, text);
			}
		}
	}

	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
		private ArrayList<TableItemProduct> products;

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public ScreenSlidePagerAdapter(FragmentManager fm,
				ArrayList<TableItemProduct> itemProductList) {
			super(fm);
			products = itemProductList;
			ALog.e("ScreenSlidePagerAdapter", "size :" + products.size());
			getItem(0);
		}

		@Override
		public Fragment getItem(int position) {
			return ScreenSlidePageFragment.create(position, products);
		}

		@Override
		public int getCount() {
			// Background pages hold four products and other pages eight, and adding one less than
			// the page size before dividing rounds up. For example, 10 backgrounds give (10+3)/4 =
			// 3 pages, and 0 products give no page.
			if (SessionData.PRODUCT_TYPE == "background")
				return (products.size() + 3) / 4;
			else
				return (products.size() + 7) / 8;
		}

	}

	public static void clearPrivatePreferences(Context context) {
		ALog.e("______________CLEAR_PRIVATE_DATA______________", "______________CLEAR_PRIVATE_DATA______________");
		SharedPreferences prefs = context.getSharedPreferences("NewEditPhotoActivity", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Sets the flag to false rather than removing the key.
		editor.putBoolean("has_not_loaded_draft", false);
		editor.commit();
	}

	public void displayBar() {
		photoView.displayBar();
	}

	public void showPhotoDialogTemplate() {
		hideButton();
		// Prevents a second picker from opening while one is showing. The flag is reset on cancel
		// and on any choice.
		if (!mIsShowPhotoDialogTemplate) {
			mIsShowPhotoDialogTemplate = true;

			// The selected image's mask settings are captured now so they can be passed to the
			// crop screen later.
			ImageItem image = (ImageItem) photoView.getCurrentSelectedImg();
			mMaskId = image.getMaskId();
			mMaskProductId = image.getMaskProductId();
			mMaskRotation = image.getMaskRotation();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_add_picture);
			int resourceId = R.array.arrPhotoDialogTemplate;
			builder.setItems(resourceId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ALog.i("PHOTO DIALOG", "ID: " + which);
					doPhotoDialogActionTemplate(which);
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mIsShowPhotoDialogTemplate = false;
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private void doPhotoDialogActionTemplate(int id) {
		// Every choice, including the last "none" option, re-allows the picker.
		mIsShowPhotoDialogTemplate = false;
		mIsTemplatePhotoPress = true;
		switch (id) {
		case 0: {
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			try {
				// If the temp file cannot be created, the camera starts without EXTRA_OUTPUT and
				// mPhotoDirPath is null.
				File f = BitmapUtil.createImageFile(BitmapUtil.createDirectory("temp"));
				mPhotoDirPath = f.getAbsolutePath();
				i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
			} catch (IOException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
				mPhotoDirPath = null;
			}
			isGetPhoto = true;
			SharedPreferences prefs = getSharedPreferences("NewEditPhotoActivity", MODE_PRIVATE);
			// The current image count is written to preferences before leaving for the camera.
			prefs.edit().putInt("size_images_list", photoView.getSizeImagesList()).commit();
			// Each source uses its own request code: 9998 camera, 9996 album screen, 9997 content
			// picker, and 9993 for the crop screen.
			startActivityForResult(i, 9998);
			break;
		}
		case 1: {
			Intent i = new Intent(NewEditPhotoActivity.this, CustomGalleryAlbumActivity.class);
			isGetPhoto = true;
			startActivityForResult(i, 9996);
			break;
		}
		case 2:
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			isGetPhoto = true;
			i.setType("image/*");
			startActivityForResult(i, 9997);
			break;
		case 3:
			// Clears the selection and the template-press flag instead of picking a photo.
			mIsTemplatePhotoPress = false;
			photoView.setPositionImageSelected(-1);
			break;
		default:
			break;
		}
	}

	private void openCropDialog(Bitmap bmp) {
		// OK stays disabled while the crop screen is launched. When bmp is null it is never
		// re-enabled here.
		mBtnNewScreenOk.setEnabled(false);

		if (bmp == null) {
			Toast.makeText(this, "Can't get this photo!", Toast.LENGTH_SHORT).show();
		} else {
			// The bitmap is handed over through a static setter rather than the intent extras.
			CropImageActivity2.setSourceBitmap(bmp);
			Intent i = new Intent(this, CropImageActivity2.class);
			i.putExtra("mask_id", mMaskId);
			i.putExtra("mask_product_id", mMaskProductId);
			i.putExtra("mask_rotation", mMaskRotation);
			ALog.e("NewEdit", "photo mask rotation = " + mMaskRotation);
			startActivityForResult(i, 9993);

			mBtnNewScreenOk.setEnabled(true);
		}

	}

	public Boolean isTemplate() {
		ImageItem item = (ImageItem) photoView.getCurrentSelectedImg();
		if (item == null)
			return false;
		return item.isTemplate();
	}

	public Bitmap getBitmapScreen() {
		return photoView.getBitmap(photoView.getmWidth(), photoView.getmHeight(), mBackgroundDrawable);
	}

	public SaveDataToFile getSaveDataToFile() {
		return mSaveDataToFile;
	}

	public void dismissDownloadingDialog() {
		if (mDialog != null)
			mDialog.dismiss();
		
		// Runs only when the product fetched was the default stamp identifier checked in
		// GetCategoryTask. It marks the old default stamp as done and reloads the stamp
		// categories.
		if (!TEST && mDownloadOldStampDefault) {
			SharedPreferences pref = getSharedPreferences(SessionData.PAPE_PREFS, MODE_PRIVATE);
			pref.edit().putBoolean("PRE_OLD_STAMP_DEFAULT", false).commit();
			new LoadItemCategory().execute();
		}
	}

	private class LoadBackgroundCategory extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Switches the page size used by ScreenSlidePagerAdapter to four per page.
			SessionData.PRODUCT_TYPE = "background";
		}

		@Override
		protected Void doInBackground(Void... params) {
			mBackgroundCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb(), "background");
			return null;
		}
	}

	private class LoadBackgroundProductNew extends AsyncTask<Void, Void, Void> {
		private ArrayList<TableItemProduct> backgroundProductList;
		private final int cateId;
		private String cateProductIdentifier;
		private final View view;
		LoadItemImages loadBackgroundImagesAsync;


		public LoadBackgroundProductNew(View v, int id, String cateProductId) {
			view = v;
			cateId = id;
			cateProductIdentifier = cateProductId;
		}

		@Override
		protected void onCancelled() {
			// Cancelling this task also cancels the image loader it may have started.
			if (loadBackgroundImagesAsync != null)
				loadBackgroundImagesAsync.cancel(true);
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... params) {
			backgroundProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(), cateId);
			// drop thumbnail entries
			ArrayList<String> fileNameTemp = new ArrayList<String>();
			// Walk backwards so that remove(i) only shifts entries already visited. add(0, ...)
			// keeps the names in the list's original order.
			for(int i = backgroundProductList.size()-1; i >= 0; i--) {
				TableItemProduct product = backgroundProductList.get(i);
				if(product != null && !product.getName().contains("thumbnails")) {
					fileNameTemp.add(0, "__ITEMDOWNLOADEDPREFIX" + product.getId());
				}else {
					backgroundProductList.remove(i);
				}
			}
			for(int i = 0; i < backgroundProductList.size(); i++) {
				TableItemProduct product = backgroundProductList.get(i);
				fileNameTemp.add("__ITEMDOWNLOADEDPREFIX" + product.getId());
			}

			// A null entry goes first in both the product list and the name array. With 3 kept
			// products the list holds 4 entries.
			backgroundProductList.add(0, null);

			fileNameTemp.add(0, null);

			mBackgroundFileName = fileNameTemp.toArray(new String[fileNameTemp.size()]);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A cancelled load leaves the pager and switcher untouched.
			if (!isCancelled()) {
				ViewSwitcher vscherBackground = (ViewSwitcher) view.findViewById(R.id.vscherBackground);

				ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(
						getSupportFragmentManager(), backgroundProductList);
				mBackgroundPager.setAdapter(pagerAdapter);

				CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
				indicator.invalidate();
				indicator.setViewPager(mBackgroundPager, 0);
				indicator.setOnPageChangeListener(pageChangeListener);

				int width = getResources().getDimensionPixelSize(R.dimen.item_picker_width);

				TableRow.LayoutParams lps = new TableRow.LayoutParams(width, width);
				lps.setMargins(10, 10, 10, 10);

				// Child 1 of the switcher is shown once the pager has its adapter.
				vscherBackground.setDisplayedChild(1);
			}
		}
	}
}
