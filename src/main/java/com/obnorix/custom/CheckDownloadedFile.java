/*
 * Finishes pack downloads queued with the system DownloadManager: each queued download leaves a
 * serialized CategoryFileObject in the app's private papedata folder, named by its download id.
 * checkDownload scans those records and queries each id. For a finished download it starts
 * UnzipFileAsync, which writes the category row, unzips the pack into the database and reports the
 * outcome to the calling screen. Failed downloads are either re-requested through the calling
 * screen or reported with a dialog, and records are deleted once they reach a final state.
 * RestoreDownloadFile fetches a pack URL from the server, enqueues the download and writes a new
 * record for a later checkDownload call to pick up.
 */
package com.obnorix.custom;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.obnorix.R;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.http.HttpUtils;
import com.obnorix.sgtk.SGTKClient;
import com.obnorix.smps.SMPSClient;
import com.obnorix.ui.HomeScreenActivity;
import com.obnorix.ui.PreviewPhotoActivity;
import com.obnorix.ui.PreviewPhotoActivityNew;
import com.obnorix.ui.TemplateScreenActivity;
import com.obnorix.ui.buyproduct.activities.DownloadCategoryActivity;
import com.obnorix.ui.buyproduct.web.WebStoreActivity;
import com.obnorix.ui.dialog.add_text.AddTextDialogFragment;
import com.obnorix.ui.newphotos.NewEditPhotoActivity;
import com.obnorix.utils.Decompress;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.SessionData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckDownloadedFile {

	/**
	 * The FROM_ constants name the screen that created this checker. Every UI callback below is
	 * gated on mFromActivity matching one of them and on that screen's getInstance() being
	 * non-null, so a screen with no live instance is skipped rather than called.
	 */
	public static final int FROM_HOMESCREEN = 21;
	public static final int FROM_TEMPLATESCREEN = 22;
	public static final int FROM_DOWNLOAD_CATEGORY = 23;
	public static final int FROM_PREVIEW_PHOTO = 24;
	public static final int FROM_NEW_EDIT_PHOTO = 25;
	public static final int FROM_PREVIEW_PHOTO_NEW = 26;
	public static final int FROM_WEB_STORE = 27;

	private Context mContext;
	/**
	 * Fixed at construction, this picks the single screen whose callbacks fire; a value matching
	 * none of the FROM_ constants skips every screen callback, leaving only record deletion and
	 * the dialogs shown through mContext.
	 */
	private int mFromActivity;

	public CheckDownloadedFile( Context context, int fromActivity) {
		mContext = context;
		mFromActivity = fromActivity;
	}
	
	
	/**
	 * Checks every saved download record in the private "papedata" folder
	 * against the DownloadManager and handles finished or failed downloads.
	 * If there are no records, the saved-data dialogs are dismissed.
	 */
	synchronized public void checkDownload() {
		// Calls on the same instance run one at a time because the method is synchronized, but two
		// separate instances can still scan the folder together.
		ALog.i("CHECK FILE DOWNLOAD", "START");
		// Each file here is named by a DownloadManager id and holds one serialized
		// CategoryFileObject, as written by RestoreDownloadFile.
		File privateFolder = mContext.getDir("papedata", Context.MODE_PRIVATE);
		File[] files = privateFolder.listFiles();
		if (files != null && files.length > 0){
			ALog.i("CHECK FILE DOWNLOAD", "FILE:" + files.length);
			// index counts records visited so far, so it equals files.length only on the last one;
			// the failure branch uses this to show its dialog once. With three records, index is
			// 1, 2 and then 3.
			int index = 0;
			for (File file : files){
				index ++;
				// The file name must parse as an int; a non-numeric name makes parseInt throw
				// NumberFormatException, which nothing here catches, ending the scan.
				long savedID = Integer.parseInt(file.getName());
				ALog.i("CHECK FILE DOWNLOAD",file.getName());
				CategoryFileObject cfo = null;
				DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
				// Filtering by the saved id gives a cursor with at most one row.
				DownloadManager.Query query = new DownloadManager.Query().setFilterById(savedID);
				Cursor c = manager.query(query);
				ObjectInputStream input = null;
				
				// Any read or class failure is only logged and leaves cfo null, which makes the
				// record be deleted below.
				try {
				      input = new ObjectInputStream(new FileInputStream(file));
				      cfo = (CategoryFileObject) input.readObject();
				} catch (StreamCorruptedException e) {
				      ALog.e("TAG", "ERROR = " + e.getMessage()) ;
				} catch (FileNotFoundException e) {
				      ALog.e("TAG", "ERROR = " + e.getMessage()) ;
				} catch (IOException e) {
				      ALog.e("TAG", "ERROR = " + e.getMessage()) ;
				} catch (ClassNotFoundException e){
					  ALog.e("TAG", "ERROR = " + e.getMessage()) ;
				} finally {
					try {
						if (input != null){
							input.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// An unreadable record is deleted. When the query returns no cursor, a readable
				// record is kept so a later call can try again.
				if (cfo == null || c == null){
					if (c != null){
						c.close();
					}
					if (cfo == null){
						file.delete();
					}
					continue;
				}
				// If DownloadManager has no row for this id, the else branch deletes the record.
				if (c.moveToFirst()) {
					ALog.d("checkDownload", "Move to First") ;
					int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
					int status = c.getInt(columnIndex);
					int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
					int reason = c.getInt(columnReason);
					ALog.d("CheckDownloadedFile", "status=" + status);
					
					// PAUSED and PENDING only log and keep the record, so the next checkDownload
					// call looks at it again.
					switch (status) {
						case DownloadManager.STATUS_PAUSED:
							String statusText = "";
							switch(reason){
								case DownloadManager.PAUSED_QUEUED_FOR_WIFI: 
									statusText = "PAUSED_QUEUED_FOR_WIFI";
									break;
								case DownloadManager.PAUSED_UNKNOWN: 
									statusText = "PAUSED_UNKNOWN";
									break;
								case DownloadManager.PAUSED_WAITING_FOR_NETWORK: 
									statusText = "PAUSED_WAITING_FOR_NETWORK";
									break;
								case DownloadManager.PAUSED_WAITING_TO_RETRY:
									statusText = "PAUSED_WAITING_TO_RETRY";
									break;
								}
							ALog.d("CheckDownloadedFile", "DownloadManager.STATUS_PAUSE : "
									+ statusText);
							break;
						case DownloadManager.STATUS_PENDING:
							ALog.d("CheckDownloadedFile", "DownloadManager.STATUS_PENDING");
							break;
						case DownloadManager.STATUS_RUNNING:
							ALog.d("CheckDownloadedFile", "DownloadManager.STATUS_RUNNING");
							// Sizes are read with getInt and widened to long. With 500 of 500
							// bytes the case falls through into the success handling; with 300 of
							// 500 it breaks and the record is kept.
							columnIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
							int columnIndexDownload = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
							long filesize = c.getInt(columnIndex);
							long bytesDownload = c.getInt(columnIndexDownload);
							if (filesize != bytesDownload){
								break;
							}
							// All bytes received: handle it as a finished download
						case DownloadManager.STATUS_SUCCESSFUL:
							// The finished file is looked for in the public Downloads folder under
							// obnorix, using the name stored in the record.
							String fileName = cfo.getFileName();
	
							
							ALog.d("CheckDownloadedFile", "DownloadManager.STATUS_SUCCESSFUL: " + fileName);
							String fullPath = Environment
									.getExternalStoragePublicDirectory(
											Environment.DIRECTORY_DOWNLOADS)
									.getAbsolutePath();
		
							fullPath = fullPath + "/" + "obnorix" + "/" + fileName;
						
							
							final File f = new File(fullPath);
							ALog.d("checkDownload", "File : " + fullPath + "||" + file.getPath() + "\n File Exit:" + f.exists());
							
							// The record is deleted right after the task starts, so a later scan
							// won't unzip the same pack again; the result reaches the screen
							// through the task's onPostExecute.
							if (f.exists()) {
								new UnzipFileAsync(fullPath, f, cfo).execute();
								file.delete();
							} else {
								// If the finished file is missing, the record is dropped and the
								// download buttons restored. The template screen gets the internet
								// error; any other caller gets the generic download failure
								// dialog.
								file.delete();
								if (mFromActivity == FROM_DOWNLOAD_CATEGORY && DownloadCategoryActivity.getInstance() != null){
									DownloadCategoryActivity.getInstance().setDownloadButton();
								}
								
								if (mFromActivity == FROM_WEB_STORE && WebStoreActivity.getInstance() != null){
									WebStoreActivity.getInstance().setDownloadButton();
								}
								
								if (mFromActivity == FROM_TEMPLATESCREEN && TemplateScreenActivity.getInstance() != null){
									TemplateScreenActivity.getInstance().dismissDownloadingDialog();
									Dialog d = DialogUtil.showDialog(mContext, 
											R.string.error, R.string.internet_error_message);
									if (d!=null) {
										d.show();
									}
								}else {
									Dialog d = DialogUtil.showDialog(
											mContext, R.string.download, R.string.failed_to_download_file_without_download_again);
									if (d != null){
										try {
											d.show();
										} catch (Exception e) {
											ALog.e("TAG", "ERROR = " + e.getMessage()) ;
										}
									}
								}
							}
							break;
						case DownloadManager.STATUS_FAILED:
							// The state of network type 0 decides, together with the SDK level,
							// whether a failed download is simply requested again.
							ConnectivityManager conMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo mobileInfo = conMan.getNetworkInfo(0);
							NetworkInfo.State mobile = mobileInfo != null ? mobileInfo.getState() : null;
							boolean isMobileData = false;
							boolean isFromKitKat = false;
							if ( mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING){
								isMobileData = true;
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
								isFromKitKat = true;
							}
							columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
							ALog.d("CheckDownloadedFile", "DownloadManager.STATUS_FAILED REASON:" + c.getInt(columnReason));
							// A redownload happens when the failure reason equals 1002, or when
							// that connection is connected or connecting on KitKat or later. The
							// owning screen is asked to download again and the record is dropped.
							if ( (c.getInt(columnReason) == 1002) || (isMobileData && isFromKitKat) ) {
								
								if (mFromActivity == FROM_DOWNLOAD_CATEGORY && DownloadCategoryActivity.getInstance() != null) {
									DownloadCategoryActivity.getInstance().redownloadWhenSpecialError();
								}
								
								if (mFromActivity == FROM_WEB_STORE && WebStoreActivity.getInstance() != null) {
									WebStoreActivity.getInstance().redownloadWhenSpecialError();
								}
								
								if (mFromActivity == FROM_TEMPLATESCREEN && TemplateScreenActivity.getInstance() != null) {
									TemplateScreenActivity.getInstance().downloadAgain();
								}
								file.delete();
							} else {
								
								// For any other failure, the calling screen's saved-data dialog is
								// closed and its download button reset for each failed record.
								if (mFromActivity == FROM_DOWNLOAD_CATEGORY && DownloadCategoryActivity.getInstance() != null){
									DownloadCategoryActivity.getInstance().dismissSavedDataDialog();
									DownloadCategoryActivity.getInstance().setDownloadButton();
								}
								
								if (mFromActivity == FROM_WEB_STORE && WebStoreActivity.getInstance() != null){
									WebStoreActivity.getInstance().dismissSavedDataDialog();
									WebStoreActivity.getInstance().setDownloadButton();
								}
								
								// Only a failure on the last record in the listing shows the
								// dialog; earlier failed records are deleted silently. With three
								// records, a failure at index 1 or 2 is silent, while one at index
								// 3 shows the dialog.
								if (!(index < files.length)){
									if (mFromActivity == FROM_TEMPLATESCREEN && TemplateScreenActivity.getInstance() != null){
										TemplateScreenActivity.getInstance().dismissDownloadingDialog();
									}
									Dialog d = DialogUtil.showDialog(mContext, 
											R.string.download, R.string.failed_to_download_file_without_download_again);
									file.delete();
									if (d != null){
										try {
											d.show();
										} catch (Exception e) {
											ALog.e("TAG", "ERROR = " + e.getMessage()) ;
										}
									}
								}else {
									file.delete();
								}
							}
			
							break;
						}
					}else {
						file.delete();
					}
					c.close();
				}
			
			}else {
				// An empty or unlistable folder means nothing is pending, so the calling screen's
				// saved-data dialog is closed and its download button re-enabled.
				ALog.i("CHECK FILE DOWNLOAD", "FILE NULL");
				if (mFromActivity == FROM_DOWNLOAD_CATEGORY && DownloadCategoryActivity.getInstance() != null){
					DownloadCategoryActivity.getInstance().dismissSavedDataDialog();
					DownloadCategoryActivity.getInstance().setDownloadButton();
				}
				
				if (mFromActivity == FROM_WEB_STORE && WebStoreActivity.getInstance() != null){
					WebStoreActivity.getInstance().dismissSavedDataDialog();
					WebStoreActivity.getInstance().setDownloadButton();
				}
		}
	}

	/**
	 * Imports one downloaded zip into the database off the main thread. Then, on the main thread,
	 * it deletes the zip and tells the screen chosen by mFromActivity whether the import
	 * succeeded.
	 */
	private class UnzipFileAsync extends AsyncTask<Void, Void, Boolean>{
		private String mPath;
		private File f;
		private CategoryFileObject cfo;
		public UnzipFileAsync( String fullPath, File file, CategoryFileObject mCfo) {
			this.mPath = fullPath;
			this.f = file;
			
			ALog.e("UnzipFileAsync", "file exist: " + this.f.exists() + ", path: " + this.f.getAbsolutePath());
			this.cfo = mCfo;
			
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			ALog.e("cfo.getProductIdentifier", cfo.getProductIdentifier());
			boolean isExist = true;
			// Looks up the category by product identifier. An existing row keeps its id and is
			// updated; otherwise a new row is inserted. Fields are overwritten from the record,
			// the update time is set to the downloaded time, and the deleted flag is cleared.
			TableItemCategory itemCate = TableItemCategory.getItemCategoryByIdentifier(SessionData.getDb(), cfo.getProductIdentifier());
			if (itemCate == null){
				isExist = false;
				itemCate = new TableItemCategory();
			}
			itemCate.setName(cfo.getProductName());
			itemCate.setOwner(cfo.getOwner());
			itemCate.setPreview(cfo.getPreviewByte());
			itemCate.setSellFrom(cfo.getSellFrom());
			itemCate.setSellTo(cfo.getSellTo());
			itemCate.setSellType(cfo.getSellType());
			// The duration is stored as a String in the record and parsed here, so a non-numeric
			// value throws NumberFormatException.
			itemCate.setDuration( Integer.parseInt(cfo.getDuration()));
			itemCate.setProductType(cfo.getProductType());
			itemCate.setProductIdentifier(cfo.getProductIdentifier());
			itemCate.setDownloadedTime(cfo.getDownloadedTime());
			itemCate.setUpdateTime(cfo.getDownloadedTime());
			itemCate.setIsDeleted(0);
			// For an update this is the existing row's id; for a new row it is replaced by the
			// value insertItemCategory returns.
			long categoryId = itemCate.getId();
			
			if(isExist){
				ALog.e("checkdl", "updateItemCategory");
				TableItemCategory.updateItemCategory(SessionData.getDb(), itemCate);
				
			}else{
				ALog.e("checkdl", "insertItemCategory");
				categoryId = TableItemCategory.insertItemCategory(SessionData.getWriteableDb(), itemCate);
			}
			
			boolean UnzipSuccessFlag;
			try {
				ALog.e("unzipFile", "zipFile exist:" + this.f.exists() + ", path: " + this.f.getAbsolutePath());
				// If the zip is gone by now, false is returned without unzipping, and the category
				// row written above stays in place.
				if(!this.f.exists()){
					return false;
				}
				UnzipSuccessFlag = Decompress.unzipToDatabase(SessionData.getWriteableDb(), (int) categoryId, this.f, cfo.getProductType(),mPath);
			} catch (OutOfMemoryError error){
				if (!isExist){
					try{
						TableItemCategory.deleteCategory(SessionData.getWriteableDb(), (int) categoryId);
					} catch (Exception e) {
						ALog.e("TAG", "ERROR = " + e.getMessage()) ;
					}
				}
				return false;
			}
			ALog.e("TAG", "UnzipSuccessFlag = " + UnzipSuccessFlag) ;
			// A false result from the unzip deletes the category by id, whether it was just
			// inserted or already existed.
			if (!UnzipSuccessFlag){
				try{
					TableItemCategory.deleteCategory(SessionData.getWriteableDb(), (int) categoryId);
				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage()) ;
				}
			}else{
				// For font packs the id is set on the object, because a new row's id is only known
				// from the insert. The category's fonts are then added to the shared font list.
				if (cfo.getProductType().equals("font")) {
					itemCate.setId((int) categoryId);
					addFontToList(itemCate);
				}
			}
			return UnzipSuccessFlag;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// The zip is removed whatever the result. If the immediate delete fails, it is
			// scheduled for deletion when the VM exits.
			if (f.exists()) {
				Log.e("delete", "delete file: , path: " + this.f.getAbsolutePath());
				boolean delete = f.delete();
				if (!delete) {
					ALog.e("File not deleted", "not delete");
					f.deleteOnExit();
				}	
			} else {
				// If the zip was already gone and the import failed, the template screen requests
				// the pack again, unless its error flag is set. It then returns before the
				// per-screen handling below.
				if (!result && mFromActivity == FROM_TEMPLATESCREEN && TemplateScreenActivity.getInstance() != null && !TemplateScreenActivity.getInstance().getHasErrorImageTemp()) {
					ALog.i("CheckDownloadFile", "download again template pack because file deleted.");
					TemplateScreenActivity.getInstance().downloadAgain();
					return;
				}
			}
			try {
				ALog.e("CheckDownloadFile Unzip", 
					"PreviewPhotoActivity: " + PreviewPhotoActivity.getInstance() + 
					"\nPreviewPhotoActivityNEW: " + PreviewPhotoActivityNew.getInstance() + 
					"\nTemplateScreenActivity: " + TemplateScreenActivity.getInstance() + 
					"\nDownloadCategoryActivity: " + DownloadCategoryActivity.getInstance() + 
					"\nHomeScreenActivity: " + HomeScreenActivity.getInstance());
				
				// Each case calls the screen's downloadProducts on success, or dismisses its
				// dialog on failure. Any exception thrown by these callbacks is caught and logged
				// below.
				switch (mFromActivity) {
					
					// The new edit photo screen only dismisses its downloading dialog, whatever
					// the result.
					case FROM_NEW_EDIT_PHOTO:
						if (NewEditPhotoActivity.getInstance() != null){
							NewEditPhotoActivity.getInstance().dismissDownloadingDialog();
						}
						break;
						
					case FROM_PREVIEW_PHOTO:
						if (PreviewPhotoActivity.getInstance() != null) {
							if (result) {
								PreviewPhotoActivity.getInstance().downloadProducts();
								
							} else {
								PreviewPhotoActivity.getInstance().dismissDownloadingDialog();
								
							}
						}
						break;
						
					case FROM_PREVIEW_PHOTO_NEW:
						if (PreviewPhotoActivityNew.getInstance() != null) {
							if (result) {
								PreviewPhotoActivityNew.getInstance().downloadProducts();
								
							} else {
								PreviewPhotoActivityNew.getInstance().dismissDownloadingDialog();
								
							}
						}
						break;
						
					case FROM_HOMESCREEN:
						if (HomeScreenActivity.getInstance() != null) {
							if (result) {
								HomeScreenActivity.getInstance().downloadProducts();
								
							} else {
								HomeScreenActivity.getInstance().dismissDownloadingDialog();
								
							}
						}
						break;
					case FROM_TEMPLATESCREEN:
						if (TemplateScreenActivity.getInstance() != null) {
							if (result) {
								TemplateScreenActivity.getInstance().downloadProducts();
								
							} else {
								TemplateScreenActivity.getInstance().dismissDownloadingDialog();
								Dialog d = DialogUtil.showDialog(mContext, 
										R.string.error, R.string.internet_error_message);
								d.show();
							}
						}
						break;
					// On success the category is marked downloaded and its download button
					// disabled. On failure the button is restored and a failure dialog is shown
					// from the activity itself.
					case FROM_DOWNLOAD_CATEGORY:
						if (DownloadCategoryActivity.getInstance() != null){
							if (result){
								DownloadCategoryActivity.getInstance().dismissSavedDataDialogWhenSuccess();
								DownloadCategoryActivity.getInstance().disableDownloadButton();
								DownloadCategoryActivity.getInstance().setDownloadedCategory(true);
							}else{
								DownloadCategoryActivity.getInstance().dismissSavedDataDialog();
								DownloadCategoryActivity.getInstance().setDownloadButton();
								Dialog d = DialogUtil.showDialog(DownloadCategoryActivity.getInstance(), 
										R.string.download, R.string.failed_to_download_file_without_download_again);
								if (d != null){
									d.show();
								}
							}
						}
						break;
						
					case FROM_WEB_STORE:
						if (WebStoreActivity.getInstance() != null){
							if (result){
								WebStoreActivity.getInstance().dismissSavedDataDialogWhenSuccess();
							}else{
								WebStoreActivity.getInstance().dismissSavedDataDialog();
								WebStoreActivity.getInstance().setDownloadButton();
								Dialog d = DialogUtil.showDialog(WebStoreActivity.getInstance(), 
										R.string.download, R.string.failed_to_download_file_without_download_again);
								if (d != null){
									d.show();
								}
							}
						}
						break;
				}
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage()) ;
			}
		}
		
	}

	/**
	 * Streams src into dst in 1024-byte chunks until read returns no more data. FileOutputStream
	 * creates dst or overwrites it.
	 */
	private void copy(File src, File dst) throws FileNotFoundException, IOException {
		ALog.e("copy", "src:" + src.exists());
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}
	
	/**
	 * Asks the server for a product's pack URL, enqueues the download through HttpUtils and writes
	 * the matching papedata record. The info map uses the keys that setMapInfo produces.
	 */
	private class RestoreDownloadFile extends AsyncTask<Void, Void, Void>{

		private Map<String, String> info;
		private byte[] preview;
		private JSONObject jsObj;
		private ProgressDialog dialog;
		private File file;

		public RestoreDownloadFile(Map<String, String> info, byte[] previewByte, File file) {
			this.info = info;
			this.preview = previewByte;
			this.file = file;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(mContext);
			dialog.setMessage(mContext.getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			// The progress dialog is always created, so the dismiss in onPostExecute is safe to
			// call, but it is shown only when no TemplateScreenActivity instance exists.
			if (TemplateScreenActivity.getInstance() == null){
				dialog.show();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Without a product identifier no request is made; jsObj stays null, and onPostExecute
			// takes its error path.
			String product_identifier = info.get("product_identifier");
			if (product_identifier != null) {
				// The query carries the product identifier plus the user parameters that
				// SMPSClient and SGTKClient supply.
				String URL = "http://stamp.example/app/api/buy?client_type=2&type=buy&product_identifier=" + product_identifier + SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
				ALog.d("RestoreDownloadFile inBackground", "BUY_PRODUCT_URL: " + URL) ;
				jsObj = HttpUtils.getJSONFromUrl(URL);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			String product_identifier = info.get("product_identifier");
			
			if (product_identifier != null && jsObj != null) {
				
				try {
					String url = jsObj.getString(DownloadCategoryActivity.PACK_URL_TAG);
					ALog.d("RestoreDownloadFile onPostExecute", "DOWNLOAD URL: " + url) ;
					
					// The file name is everything after the first '='. For "a?name=pack.zip" this
					// gives "pack.zip"; with no '=', indexOf returns -1, so index becomes 0 and
					// the whole URL is used.
					char ch = '=';
					int index = url.indexOf(ch)+1;
					String fileName = url.substring(index);
					ALog.d("RestoreDownloadFile onPostExecute", "DOWNLOADED FILENAME: " + fileName) ;
					info.put("fileName", fileName);
					Uri link = Uri.parse(url);
					long downloadReference = HttpUtils.downloadFile(mContext, link, info);
					// A reference of -1 means nothing was enqueued, so no record is written.
					if (downloadReference != -1) {
						CategoryFileObject cfo = new CategoryFileObject();
						cfo.setProductName(info.get("product_name"));
						cfo.setOwner(info.get("owner"));
						cfo.setDuration(info.get("duration"));
						cfo.setSellType(info.get("sell_type"));
						cfo.setSellFrom(info.get("sell_from"));
						cfo.setSellTo(info.get("sell_to"));
						cfo.setImage(info.get("image"));
						cfo.setProductIdentifier(info.get("product_identifier"));
						cfo.setProductType(info.get("product_type"));
						ALog.d("RestoreDownloadFile onPostExecute", "product_type" + info.get("product_type")) ;
						cfo.setFileName(fileName);
						cfo.setPreviewByte(preview);
						ObjectOutputStream input = null;
						
						try {
						      File folder = mContext.getDir("papedata", Context.MODE_PRIVATE);
						      if (!folder.exists()){
						    	  folder.mkdirs();
						      }
						      // The record is named by the download reference, so checkDownload
						      // can parse the name back into the id for its DownloadManager query.
						      File file = new File(folder, downloadReference+"");
						      input = new ObjectOutputStream(new FileOutputStream(file));
						      input.writeObject(cfo);
						      ALog.d("SaveDataToFile onPostExecute", "SAVE FILENAME: " + downloadReference) ;
						} catch (FileNotFoundException e) {
							ALog.e("TAG", "ERROR = " + e.getMessage()) ;
						} catch (IOException e) {
							ALog.e("TAG", "ERROR = " + e.getMessage()) ;
						} finally {
							try {
							      if (input != null) {
							        input.flush();
							        input.close();
							      }
							} catch (IOException ex) {
							      ex.printStackTrace();
							}
							// This finally block sees the task's file field, not the local record
							// declared inside the try, so it deletes the file given to the
							// constructor.
							if(file.exists()){
								file.delete();
							}
						}
					}
				} catch (JSONException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage()) ;
				}
			} else {
				// Reached when there is no identifier or no server response; only the template
				// screen is told, and it gets the internet error dialog.
				if (mFromActivity == FROM_TEMPLATESCREEN && TemplateScreenActivity.getInstance() != null){
					TemplateScreenActivity.getInstance().dismissDownloadingDialog();
					Dialog d = DialogUtil.showDialog(mContext, 
							R.string.error, R.string.internet_error_message);
					d.show();
				}
			}
		}
	}
	
	/**
	 * Builds the key map that RestoreDownloadFile reads from a saved record. Preview bytes are not
	 * included here; they go to that task's constructor separately.
	 */
	private Map<String, String> setMapInfo(CategoryFileObject cfo) {
		Map<String, String> info = new HashMap<String, String>();
		info.put("product_name", cfo.getProductName());
		info.put("owner", cfo.getOwner());
		info.put("image", cfo.getImage());
		info.put("sell_type", cfo.getSellType());
		info.put("sell_from", cfo.getSellFrom());
		info.put("sell_to", cfo.getSellTo());
		info.put("duration", cfo.getDuration());
		info.put("product_identifier", cfo.getProductIdentifier());
		info.put("product_type", cfo.getProductType());
		info.put("fileName", cfo.getFileName());
		return info;
	}
	
	/**
	 * Reads the category's products, whose names are font file paths, and builds one FontItem. The
	 * first distinct path gives the font name and first style, and later paths add styles. The
	 * result goes to the front of HomeScreenActivity.sFonts when that list exists.
	 */
	public void addFontToList(TableItemCategory category) {
		ALog.e("addFontToList","category: "  + category.getId());
		AddTextDialogFragment.FontItem fontItem = null;
		
		ArrayList<TableItemProduct> itemProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(), category.getId());
		List<String> dirList = new ArrayList<String>();
		for (int j = 0; j < itemProductList.size(); j++) {
			String dirFont = itemProductList.get(j).getName();
			dirList.add(dirFont);
			ALog.e("", j + " - dirFont: " + dirFont);
		}
		String temp = null;
		for (String dirFont : dirList) {
			// temp only skips a path equal to the one just before it; duplicates that are not
			// adjacent are still added.
			if ( !dirFont.equals(temp)){
				File obnoRix = Environment.getExternalStorageDirectory();
				File papeFont = new File(obnoRix.toString() + "/" + "obnorix" + "/" + "papefont");
				String keySplit = papeFont.toString() + "/";
				ALog.e("keySplit", "keySplit: " + keySplit);
				// Strips the external-storage obnorix/papefont/ prefix. A path without that prefix
				// yields one piece and is used whole. Both this split and the extension split
				// below take regular expressions.
				String[] splittedFont = dirFont.split(keySplit);
				String fontFileName;
				if (splittedFont.length > 1){
					fontFileName = splittedFont[1];
				} else {
					fontFileName = splittedFont[0];
				}
				// "Roboto_Bold.ttf" gives name "Roboto" and style "Bold". "Roboto.ttf" gives name
				// "Roboto" and style "-". "A_B_C.ttf" gives name "A" and style "B", dropping the
				// third part.
				String[] fontNameAndStyle = fontFileName.split("_");
				String fontName;
				String fontStyle;
				if (fontNameAndStyle.length >= 2) {
					fontName = fontNameAndStyle[0];
					fontStyle = fontNameAndStyle[1].split(".ttf|.TTF|.otf|.OTF") [0];
				} else {
					fontName = fontNameAndStyle[0].split(".ttf|.TTF|.otf|.OTF") [0];
					fontStyle = "-";
				}
				ALog.e("Check download", " ******* Font dir: " + dirFont + " - Font name : " + fontName + "- Font style: " + fontStyle);
				// The font name comes from the first path only; later paths add just their style,
				// even if their name part differs.
				if (fontItem == null) {
					fontItem = getFontFromSdcard(fontName, fontStyle, dirFont);
				} else {
					fontItem.addStyle(getStyleFromSdcard(fontStyle, dirFont));
				}
				
				temp = dirFont;
			}
		}
		
		// A category with no products leaves fontItem null, so nothing is added to the list.
		if (fontItem != null){
			fontItem.setProductIdentifier(category.getProductIdentifier());
			if (HomeScreenActivity.sFonts != null) {
				HomeScreenActivity.sFonts.add(0, fontItem);
			}
			
		}
	}
	
	/**
	 * Creates a FontItem with the given name and a single style built from the font path.
	 */
	private AddTextDialogFragment.FontItem getFontFromSdcard(String fontName, String fontStyle, String fontPath) {
		AddTextDialogFragment.FontItem font = new AddTextDialogFragment.FontItem(fontName);
		font.addStyle(getStyleFromSdcard(fontStyle, fontPath));
		return font;
	}
	
	/**
	 * The StyleItem receives mContext along with the style name and font file path.
	 */
	private AddTextDialogFragment.StyleItem getStyleFromSdcard(String styleName, String fontPath) {
		AddTextDialogFragment.StyleItem style = new AddTextDialogFragment.StyleItem(mContext, styleName, fontPath);
		return style;
	}
}
