package com.obnorix.ui.newphotos;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.CategoryFileObject;
import com.obnorix.custom.CheckDownloadedFile;
import com.obnorix.custom.view.PhotoView;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.http.HttpUtils;
import com.obnorix.sgtk.SGTKClient;
import com.obnorix.smps.SMPSClient;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.buyproduct.activities.DownloadCategoryActivity;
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
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.lorlatix.multitouch.controller.ImageEntity;
import org.lorlatix.multitouch.controller.ImageItem;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity{
	
    private HashMap<String, String> mCateData;
	private ProgressDialog mDialog;
	private SaveDataToFile mSaveDataToFile;
	private long mDownloadId;
	private AsyncTask<Void, Integer, Void> mSubAsync;
	
	private PhotoView photoView;
	private boolean useDraft;
	
	boolean mIsActivityFinish;
	private boolean mFromPrintCombini;
	
	private SaveDraftToAlbum mSaveDraftAlbumAsync;
	
	private SQLiteDatabase db;
	private class LoadingPhotoFb extends AsyncTask<String, Void, Drawable>{
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(NewEditPhotoActivity.this);
			dialog.setMessage(getResources().getString(R.string.please_wait));
			dialog.setCancelable(false);
			dialog.show();
		}
		@Override
		protected Drawable doInBackground(String... params) {
			Drawable drawable = DownloadUtil.loadImageFromWebOperations(params[0], true);
			return drawable;
		}
		
		@Override
		protected void onPostExecute(Drawable result) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}			
			ImageItem img = (ImageItem)photoView.getCurrentSelectedImg();
			if(img!=null){
				if(img.isTemplate() && result!=null){
					openCropDialog(((BitmapDrawable)result).getBitmap());
				}else{
					if(result!=null){
						photoView.addImage(result, ImageEntity.ImageEntityType.PHOTO);
					}
					else {
						Toast.makeText(getApplicationContext(), 
								getResources().getString(R.string.message_fb_error), 
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else{
				if(result!=null){
					photoView.addImage(result, ImageEntity.ImageEntityType.PHOTO);
				}
				else {
					Toast.makeText(getApplicationContext(), 
							getResources().getString(R.string.message_fb_error), 
							Toast.LENGTH_LONG).show();
				}
			}
			
			//do save photo
			Runnable runner = new Runnable(){

				@Override
				public void run() {
					saveImageItemDraft();
				}
				
			};
			
			Thread t = new Thread(runner);
			t.start();
			
		}
		
	}
	
	public class SaveDataToFile extends AsyncTask<Void, Integer, Void> {
		private final JSONObject jsObj;
		private boolean mSuccess = true;

		public SaveDataToFile(JSONObject js) {
			jsObj = js;
		}

		@Override
		protected Void doInBackground(Void... params) {
			String url = null;
			try {
				url = jsObj.getString(DownloadCategoryActivity.PACK_URL_TAG);
			} catch (JSONException e) {
				mSuccess = false;
				ALog.e("TAG", "ERROR = " + e.getMessage());
				DialogUtil.showDialog(
						NewEditPhotoActivity.this,
						R.string.error,
						R.string.internet_error_message)
						.show();
				return null;
			}

			ALog.i("ProgressDownload onPostExecute",
					"DOWNLOAD URL: " + url);

			int start = url.indexOf("=") + 1;
			String fileName = new File(url.substring(start)).getName();
			if (fileName.length() == 0 || fileName.equals(".")
					|| fileName.equals("..")) {
				mSuccess = false;
				return null;
			}
			ALog.d("ProgressDownload onPostExecute", "DOWNLOADED FILENAME: "
					+ fileName);
			mCateData.put("fileName", fileName);

			Uri uri = Uri.parse(url);
			mDownloadId = HttpUtils.downloadFile(
					NewEditPhotoActivity.this, uri, mCateData);
			ALog.d("DownloadCategoryActivity.doInBackground",
					"downloadId=" + mDownloadId);
			if (mDownloadId != -1) {
				final CategoryFileObject categoryObj = new CategoryFileObject();
				categoryObj
						.setProductName(mCateData.get("product_name"));
				categoryObj.setOwner(mCateData.get("owner"));
				categoryObj.setDuration(mCateData.get("duration"));
				categoryObj.setSellType(mCateData.get("sell_type"));
				categoryObj.setSellFrom(mCateData.get("sell_from"));
				categoryObj.setSellTo(mCateData.get("sell_to"));
				categoryObj.setImage(mCateData.get("image"));
				categoryObj.setProductIdentifier(mCateData
						.get("product_identifier"));
				categoryObj.setProductType(mCateData.get("product_type"));
				categoryObj.setFileName(fileName);

				final String imgUrl = mCateData.get("image");
				boolean isExist = DownloadUtil
						.existImageCacheWithURL(NewEditPhotoActivity.this, imgUrl);
				if (isExist) {
					ALog.i("URL Image", imgUrl + "  exist");
					Bitmap bm = DownloadUtil.getImageCacheFromURL(
							NewEditPhotoActivity.this, imgUrl);
					categoryObj.setPreviewByte(EncodeImageUtil
							.encodeBitmap(bm));
					categoryObj.setDownloadedTime(System
							.currentTimeMillis());
					saveCateObjToFile(mDownloadId, categoryObj);
				} else {
					ALog.i("DownloadUtil Image", " DownloadUtil LoadImageTask");
					new DownloadUtil.LoadImageTask(imgUrl,
							new DownloadUtil.LoadImageTaskCallback() {

								@Override
								public void onLoadImageComplete(
										Drawable drawable) {
									categoryObj
											.setPreviewByte(EncodeImageUtil
													.encodeDrawable(drawable));
									categoryObj
											.setDownloadedTime(System
													.currentTimeMillis());
									saveCateObjToFile(mDownloadId,
											categoryObj);
								}

							}).execute();
				}
			} else {
				mSuccess = false;
			}

			if (!isCancelled()) {
				mSubAsync = new AsyncTask<Void, Integer, Void>() {
					@Override
					protected Void doInBackground(Void... aparams) {
						double progress = 0;
						DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
						while (progress < 100 && !isCancelled()) {
							Log.e("AsyncTask<Void, Void, Void>",
									"doInBackground____");
							if (!HttpUtils
									.internetAvailable(NewEditPhotoActivity.this))
								break;
							Cursor c = downloadManager
									.query(new DownloadManager.Query()
											.setFilterById(mDownloadId));
							if (c != null && c.moveToFirst()) {
								int sizeIndex = c
										.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
								int downloadedIndex = c
										.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
								long size = c.getInt(sizeIndex);
								long downloaded = c.getInt(downloadedIndex);
								if (size != -1)
									progress = downloaded * 100.0 / size;
								else if (downloaded > 0) {
									try {
										Thread.sleep(2000);
										return null;
									} catch (InterruptedException e) {
										ALog.e("TAG",
												"ERROR = "
														+ e.getMessage());
									}
								}
								ALog.e("", "progress: " + progress
										+ "||size:" + size
										+ "||downloaded:" + downloaded);
								
								if(!c.isClosed() || c!=null){
									c.close();
								}
								Integer percent = (int) Math.round(progress);
								publishProgress(percent);
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									ALog.e("TAG",
											"ERROR = "
													+ e.getMessage());
								}
							} else {
								break;
							}
						}

						return null;
					}

					@Override
					protected void onProgressUpdate(Integer... values) {
						String msg = getResources().getString(
								R.string.msg_download_again)
								+ "\n" + "Downloading " + values[0] + "%";
						mDialog.setMessage(msg);
						super.onProgressUpdate(values);
					}

					@Override
					protected void onPostExecute(Void aresult) {
						super.onPostExecute(aresult);

						if (!isCancelled()) {
							try {
								CheckDownloadedFile checkDownloadedFile = new CheckDownloadedFile(
										NewEditPhotoActivity.this, 25);
								checkDownloadedFile.checkDownload();
							} catch (Exception e) {
								ALog.e("TAG",
										"ERROR = " + e.getMessage());
							}
						}
					}

				};
				if (Build.VERSION.SDK_INT >= 11) {
					mSubAsync.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				} else {
					mSubAsync.execute(new Void[0]);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ALog.e("DownloadCategoryActivity.SaveDataToFile",
					"onPostExecute");
			if (!mSuccess) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				DialogUtil.showDialog(
						NewEditPhotoActivity.this,
						R.string.error,
						R.string.internet_error_message)
						.show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			String msg = getResources().getString(
					R.string.msg_download_again)
					+ "\n"
					+ "Unzipping " + values[0] + "%";
			mDialog.setMessage(msg);
			super.onProgressUpdate(values);
		}

		public void doProgress(int value) {
			publishProgress(value);
		}

		private void saveCateObjToFile(long filename,
				CategoryFileObject categoryObj) {
			if (!isCancelled()) {
				ObjectOutputStream oos = null;
				try {
					File folder = getDir("papedata", Context.MODE_PRIVATE);
					if (!folder.exists()) {
						folder.mkdirs();
					}

					File out = new File(folder, filename + "");

					oos = new ObjectOutputStream(new FileOutputStream(out));
					oos.writeObject(categoryObj);

					ALog.e("SaveDataToFile onPostExecute",
							"SAVE FILENAME: " + filename);

				} catch (FileNotFoundException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				} catch (IOException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				} finally {
					if (oos != null) {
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
	private class ProgressDownload extends AsyncTask<String, Void, Void> {
		private JSONObject jsObj;
		@Override
		protected Void doInBackground(String... params) {
			final String product_identifier = params[0]; 
			String BUY_PRODUCT_URL = "http://stamp.example/store/api/buy"
					+ "?client_type=2"
					+ "&type=buy"
					+ "&product_identifier=" + product_identifier 
					+ SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
				
			ALog.d("ProgressDownload inBackground", "BUY_PRODUCT_URL: "
					+ BUY_PRODUCT_URL);

			jsObj = HttpUtils.getJSONFromUrl(BUY_PRODUCT_URL);
			ALog.d("ProgressDownload.doInbackground", "jsObj=" + jsObj);
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (jsObj == null || !HttpUtils.internetAvailable(NewEditPhotoActivity.this)) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				DialogUtil.showDialog(NewEditPhotoActivity.this, R.string.error,
						R.string.internet_error_message).show();
			} else {
				mSaveDataToFile = new SaveDataToFile(jsObj);
				mSaveDataToFile.execute();
			}
		}
	}	
	
	private class SaveDraftToAlbum extends AsyncTask<TableAlbum, Void, Void>{

		@Override
		protected Void doInBackground(TableAlbum... params) {
			try {
				if(!mIsActivityFinish && !mFromPrintCombini){
			    	ALog.e("sleep save", "begin sleep");
					Thread.sleep(2000);
				    if (!mIsActivityFinish && !isCancelled()){
				    	ALog.e("sleep save", "finish sleep:"+isCancelled());
						saveToAlbum(params[0], null);
						ALog.i("AsyncTask", "not cancel");
				    }
				}
			} catch (InterruptedException e) {
				ALog.e("sleep save", "exception sleep");
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			return null;
		}
		
	}

	protected class SaveDraftToDatabase extends AsyncTask<Void, Void, Void>{
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(NewEditPhotoActivity.this);
			dialog.setMessage(getResources().getString(R.string.saving));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			db = SessionData.getReadableDb();
			TableAlbum totalDraftAlbum = TableAlbum.getDraftAlbum(db);			
			cancelSaveDraftAsync();
			mSaveDraftAlbumAsync = null;
			saveToAlbum(totalDraftAlbum, null);
			ALog.e("save draft to album", "save draft click");
			deleteDraft();
			saveToDraft();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			
			if(useDraft){
				SharedPreferences prefs = getSharedPreferences(SessionData.PAPE_PREFS, MODE_PRIVATE);
				Editor e = prefs.edit();
				e.putBoolean("editedPhoto", true);//set editedPhoto = true;
				e.commit();
			}
			
			NewEditPhotoActivity.this.finish();
		}
	}

	private class SaveFileToDatabase extends AsyncTask<Void, Integer, Void>{
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(NewEditPhotoActivity.this);
			dialog.setTitle(getResources().getString(R.string.saving));
			dialog.setMessage("0%");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Bitmap bmp = getBitmapScreen();
			CameraRollUtil.saveBitmapToCameraRoll(NewEditPhotoActivity.this, bmp);
			deleteDraft();
			saveToFile(this);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			SessionData.IS_EDIT_PHOTO = false;
			SharedPreferences prefs = getSharedPreferences(SessionData.PAPE_PREFS, MODE_PRIVATE);
			Editor e = prefs.edit();
			e.putBoolean("editedPhoto", true);//set editedPhoto = true;
			e.commit();
			
			NewEditPhotoActivity.this.finish();
		}
		
		public void doProgress(int value){
			publishProgress(value);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			dialog.setMessage(values[0] + "%");
			ALog.e("onProgressUpdate", "onProgressUpdate===== "+values[0]);
		}
	}
}
