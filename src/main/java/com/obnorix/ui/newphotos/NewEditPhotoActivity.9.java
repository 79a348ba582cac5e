package com.obnorix.ui.newphotos;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.CustomGalleryAlbumActivity;
import com.obnorix.custom.view.PhotoView;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.db.table.TableDraftFile;
import com.obnorix.db.table.TableFile;
import com.obnorix.db.table.TableItem;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.db.table.TablePhoto;
import com.obnorix.db.table.TableText;
import com.obnorix.ui.AdvActivity;
import com.obnorix.ui.SavePhotoActivity;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.dialog.add_text.TextDrawable;
import com.obnorix.utils.BitmapUtil;
import com.obnorix.utils.EncodeImageUtil;
import com.obnorix.utils.SessionData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import org.lorlatix.multitouch.controller.ImageEntity;
import org.lorlatix.multitouch.controller.ImageItem;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity 
{
	private SQLiteDatabase db;
	private String mPhotoDirPath; // path of the file the camera writes the photo to
	private PhotoView photoView;
	private ArrayList<TableItemCategory> mBackgroundCategoryList;
	private ArrayList<TableItemCategory> mItemCategoryList;
	private int mBackgroundCategoryID; // Use for Save to file
	private LoadDraftFromDatabase mLoadDraft;
	private LoadTemplateFromDatabase mLoadTemplate;
	public boolean mHasNotLoadedDraft;
	public Boolean mIsTemplate;
	
	int mTemplateId;
	private Drawable mBackgroundDrawable;
	private String mBackgroundPath;
	private String mBackgroundName;
	private int mCurrentFileId;
	private boolean isGetPhoto;
	
	private int mDraftUsedId;	// if 0, the draft is looked up in the database
		
	private SaveDraftToAlbum mSaveDraftAlbumAsync;
	private boolean useDraft;
	
	/**
	 * Download list of deleted items again
	 */
	public void showDialogDownloadDeletedItem(final ArrayList<TableItemCategory> cateDeletedList)
	{
		AlertDialog.Builder mDialogDisk = new AlertDialog.Builder(this);
		mDialogDisk.setMessage(R.string.msg_need_download_deleted_item);
		mDialogDisk.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					dialog.dismiss();
				}
				catch (Exception ex)
				{
					ALog.e("TAG", "ERROR = " + ex.getMessage());
				}
				finish();
			}
		});
		mDialogDisk.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>()
				{
					ProgressDialog proDialog = new ProgressDialog(NewEditPhotoActivity.this);
					@Override
					protected void onPreExecute()
					{
						proDialog.setMessage(getResources().getString(R.string.redownloading));
						proDialog.setCancelable(false);
						proDialog.show();
					}
					
					@Override
					protected Void doInBackground(Void... params)
					{
						ALog.i("CAte LIST", cateDeletedList.size() +"");
						boolean hasFontCate = false;
						for(TableItemCategory cate : cateDeletedList)
						{
							// The category and all of its product rows are marked not deleted
							// before they are re-added, so the lists and the database agree.
							TableItemCategory.updateIsDeleted(db, cate.getId(), 0);
							int isDelete = 0;
							TableItemProduct.updateIsDeletedColumnForAllRows(db, cate.getId(), isDelete);
							String type = cate.getProductType();
							if (type.equals("stamp"))
							{
								mItemCategoryList.add(cate);
							}
							else if (type.equals("background"))
							{
								mBackgroundCategoryList.add(cate);
							}
							else if (type.equals("font"))
							{
								hasFontCate = true;
							}
						}
						
						// Fonts are reloaded once, after the loop, however many font categories
						// were restored.
						if (hasFontCate)
						{
							loadFontCategory();
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result)
					{
						proDialog.dismiss();
						
						// After restoring, the screen content is loaded again: a template, or the
						// stored draft when mHasNotLoadedDraft is set, or the edited file when
						// IS_EDIT_PHOTO is set.
						if (mIsTemplate)
						{
							if (!mHasNotLoadedDraft)
							{
								mLoadTemplate = new LoadTemplateFromDatabase();
								mLoadTemplate.execute(mTemplateId);
							}
							else
							{
								TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
								if (tdf != null)
								{
									mLoadDraft = new LoadDraftFromDatabase(true);
									mLoadDraft.execute(tdf.getId());
									ALog.e("LoadDraftFromDatabase", "template");
								}
							}
						}
						else
						{
							if ((SessionData.IS_EDIT_PHOTO) || (!useDraft))
							{
								if (SessionData.IS_EDIT_PHOTO)
								{
									new LoadFileFromDatabase().execute(mCurrentFileId);
								}
								
							}
							
						}
					}
				};
				
				// From Honeycomb on, execute() runs tasks one at a time. The thread pool lets this
				// task start without waiting behind other AsyncTasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				{
					async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} 
				else 
				{
					async.execute();
				}
			}
		});
		
		AlertDialog dialogError = mDialogDisk.create();
		dialogError.show();
	}
	
	
	
	/**
	 * cancel(true) only sets the flag and may interrupt. The save loops poll isCancelled and stop
	 * between steps.
	 */
	public void cancelSaveDraftAsync()
	{
		if (mSaveDraftAlbumAsync != null)
		{
			mSaveDraftAlbumAsync.cancel(true);
			ALog.i("cancelSaveDraftAsync", "mSaveDraftAlbumAsync iscancel:" + mSaveDraftAlbumAsync.isCancelled());
		}
	}
	
	public void setNullSaveDraftAsync()
	{
		mSaveDraftAlbumAsync = null;
	}
	
	/**
	 * Create a byte array of preview image
	 */
	public byte[] createPreviewBytes()
	{
		Bitmap bmPhoto = getBitmapScreen();
		byte[] preview = EncodeImageUtil.encodeBitmap(bmPhoto);		
		if (preview == null)
		{
			photoView.setDrawingCacheEnabled(true);
			preview = EncodeImageUtil.encodeBitmapPreview(photoView.getDrawingCache());
			photoView.setDrawingCacheEnabled(false);
		}
		
		return preview;
	}
	
	
	public void saveToAlbum(final TableAlbum album, final SavePhotoActivity.SaveToAlbum asyncTask)	
	{
		ALog.e("NewEditPhotoActivity", "Save Draft ------ ");
		// While an existing photo is being edited, nothing is written here.
		if (!SessionData.IS_EDIT_PHOTO)
		{
			if (mSaveDraftAlbumAsync != null && mSaveDraftAlbumAsync.isCancelled()&& asyncTask == null) // This code when cancel button in action.
			{
				return; // Do nothing!!
			}
			
			// Open a database for reading and writing
			db = SessionData.getWriteableDb();
			ArrayList<MultiTouchEntity> list = photoView.getmImages();
			
			// install progressive bar
			final int numberImage = list.size() + 1;
			// Integer division leaves a remainder, so the last entity forces progress to 100. For
			// example, 6 entities give numberImage 7 and percentAdd 14: the steps are 14, 28, ...
			// 84, and then 100 instead of 98. With an empty list the only step is 100 / 1 = 100.
			final int percentAdd = 100 / numberImage;
			int percent = percentAdd;
			
			
			// Check DraftFile exist or not?
			int draftFileId = mDraftUsedId;
			if (draftFileId == 0)
			{
				TableDraftFile draftFile = TableDraftFile.getDraftFile(db);
				if (draftFile != null)
					draftFileId = draftFile.getId();
			}
				
			try
			{
				TableFile file = new TableFile();
				int fileIdDraft = TableFile.getFileIdByDraftId(db, draftFileId);
				// A draft save reuses the stored file row of the draft. A save driven by asyncTask
				// removes that row and starts a fresh one, so the album copy does not share the
				// draft's row.
				if(fileIdDraft >= 0 && asyncTask == null)
				{
					file = TableFile.getFileByID(db, fileIdDraft);
				}
				else
				{
					// Otherwise drop the file stored for the draft
					TableFile.deleteFile(db, fileIdDraft);
				}
						
				// save Draft Id to connect with db by some table
				ALog.i("draftFile.getId()", "_" + draftFileId);
				if (album != null){ file.setAlbumId(album.getId()); }
				// Only draft saves carry the draft id. Album saves must not be linked back to the
				// draft.
				if (draftFileId != 0 && asyncTask == null)
				{
					file.setDraftId(draftFileId);					
				}
				
				file.setBackgroundBytes(EncodeImageUtil.encodeDrawablePreview(mBackgroundDrawable));
				ALog.i("SAVETOALBUM", "BACKGROUND PATH: " + mBackgroundPath);
				
				Calendar c = Calendar.getInstance();
				file.setCreatedTime(c.getTime().toString());
				file.setLastUpdateTime(c.getTime().toString());
				
				// create a preview byte for file
				Bitmap preView = null;
				// Before layout the view width is 0, so the view's own mWidth and mHeight are used
				// instead. If both are 0, preView stays null and the encoded bytes fall back
				// below.
				if(photoView.getWidth() > 0)
				{
					preView = photoView.getBitmap(photoView.getWidth(), photoView.getHeight(), mBackgroundDrawable);
				}
				else if (photoView.getmHeight() > 0)
				{
					preView = photoView.getBitmap(photoView.getmWidth(), photoView.getmHeight(), mBackgroundDrawable);
				}
				byte[] previewBytes = EncodeImageUtil.encodeBitmapPreview(preView);
				// Falls back to a screen capture, and then to the drawing cache, when encoding the
				// rendered preview gives nothing.
				if(previewBytes == null)
				{
					previewBytes = createPreviewBytes();
				}
				file.setPreviewBytes(previewBytes);
				
				file.setBackgroundCategoryId(mBackgroundCategoryID);
				file.setBackgroundFileName(mBackgroundName);
				file.setIsDeleted(0);
				
				int fileId;
				// The cancel flag is honoured only for draft saves (asyncTask == null). This check
				// runs before any file row is written, so a cancelled draft save leaves the
				// database untouched.
				if (mSaveDraftAlbumAsync != null && mSaveDraftAlbumAsync.isCancelled() && asyncTask == null)
				{
					return;
				}
					
				// This needs fileIdDraft > 0, while the load above accepts >= 0. An id of 0 is
				// therefore read but then saved as a new row.
				if(fileIdDraft > 0 && asyncTask == null) // Exist the draft 
				{
					TableFile.updateFile(db, file); // Only update the data without delete it.
					fileId = fileIdDraft;
				}
				else
				{
					TableFile.insertFile(db, file);
					
					// This takes the newest file id in the database as the id of the row just
					// inserted. No other file insert may run between the two calls.
					fileId = TableFile.getLastFileIdInDb(SessionData.getWriteableDb());
				}
				
				ALog.e("NEW FILE", "ID: " + fileId);

	        	// progressive bar
	        	if (asyncTask != null)
	        		asyncTask.doProgress(percent);
	        	
				for(int i = 0; i < list.size(); i++)
				{
	        		// Breaking here leaves the file row and the entities already inserted in
	        		// place. A cancelled draft can end up with only part of its items.
	        		if (mSaveDraftAlbumAsync != null && mSaveDraftAlbumAsync.isCancelled() && asyncTask == null)
					{
						break;
					}
	        		
					MultiTouchEntity entity = list.get(i);
					if(((ImageItem) entity).getmType() == ImageEntity.ImageEntityType.ITEM)
					{
						TableItem item = new TableItem();
						item.setFileId(fileId);
						item.setItemFilename(((ImageItem) entity).getmFileName());
						ALog.e("SAVE ITEM", "PATH: " + ((ImageItem) entity).getmFileName());
						item.setPosX(entity.getCenterX());
						item.setPosY(entity.getCenterY());
						item.setZoomLevel(entity.getScaleX()); 
						item.setRotation(entity.getAngle());
						// The list index is stored as z-order, so reloading in ascending zOrder
						// restores the stacking order on screen.
						item.setZOrder(i);
						TableItem.insertItem(db, item);
					}
					else if(((ImageItem) entity).getmType() == ImageEntity.ImageEntityType.PHOTO)
					{
						TablePhoto photo = new TablePhoto();
						byte[] bytes = null; 
						bytes = (EncodeImageUtil.encodeDrawable(((ImageItem) entity).getmDrawable()));
						photo.setFileId(fileId);
						photo.setBytes(bytes);
						photo.setPosX(entity.getCenterX());
						photo.setPosY(entity.getCenterY());
						
						// Facebook photos are stored with the drawable-to-bitmap scale taken out
						if (entity.getIsFacebook())
						{
							float scale = SessionData.getScaleDrawableToBitmap();
							photo.setZoomLevel(entity.getScaleX()/scale);
						}
						else
						{
							photo.setZoomLevel(entity.getScaleX());
						}
						
						photo.setRotation(entity.getAngle());
						photo.setZOrder(i);
						ALog.e("PHOTO SCALE 6 ", entity.getScaleX() + " --------- " + photo.getZoomLevel());
						TablePhoto.insertPhoto(db, photo);
					}
					else if ( ((ImageItem) entity).getmType() == ImageEntity.ImageEntityType.TEXT)
					{
						TableText text = new TableText();
						TextDrawable drawable = (TextDrawable) ((ImageItem) entity).getmDrawable();
						
						text.setFileId(fileId);
						text.setColor(drawable.getTextColor());
						text.setFont(drawable.getFontName());
						String insert = drawable.getFontStyle();
						text.setStyle(insert);
						text.setText(drawable.getText());
						text.setFontSize(drawable.getTextSize());
						text.setPosX(entity.getCenterX());
						text.setPosY(entity.getCenterY());
						text.setZoomLevel(entity.getScaleX());
						text.setRotation(entity.getAngle());
						text.setZOrder(i);
						text.setNewVersion(1);
						ALog.v("TEXT FONT SIZE", drawable.getTextSize() + "");
						ALog.v("TEXT SCALE", entity.getScaleX() + "");
						TableText.insertText(db, text);
					}
					
					percent += percentAdd;
		        	if (asyncTask != null)
		        	{
			        	if (i != list.size() - 1)
			        		asyncTask.doProgress(percent);
			        	else
			        		asyncTask.doProgress(100);
		        	}
		        	
				}
			}
			catch (SQLiteFullException e)
			{
				showDialogDiskIsFull();
			}
		}
	}
	
	public void saveToAlbumNew(final TableAlbum album, final AdvActivity.SaveToAlbum asyncTask, String comment)	
	{
		ALog.e("NewEditPhotoActivity", "Save Draft ------ ");
		if (!SessionData.IS_EDIT_PHOTO)
		{
			// A cancelled draft save returns before any database work. Album saves with a task
			// ignore the cancel flag.
			if (mSaveDraftAlbumAsync != null && mSaveDraftAlbumAsync.isCancelled()&& asyncTask == null) // This code when cancel button in action.
			{
				return; // Do nothing!!
			}
			
			// Open a database for reading and writing
			db = SessionData.getWriteableDb();
			ArrayList<MultiTouchEntity> list = photoView.getmImages();
			
			// install progressive bar
			final int numberImage = list.size() + 1;
			final int percentAdd = 100 / numberImage;
			int percent = percentAdd;
			
			
			// Check DraftFile exist or not?
			int draftFileId = mDraftUsedId;
			if (draftFileId == 0)
			{
				TableDraftFile draftFile = TableDraftFile.getDraftFile(db);
				if (draftFile != null)
					draftFileId = draftFile.getId();
			}
				
			try
			{
				TableFile file = new TableFile();
				int fileIdDraft = TableFile.getFileIdByDraftId(db, draftFileId);
				if(fileIdDraft >= 0 && asyncTask == null)
				{
					file = TableFile.getFileByID(db, fileIdDraft);
				}
				else
				{
					// Otherwise drop the file stored for the draft
					TableFile.deleteFile(db, fileIdDraft);
				}
						
				// save Draft Id to connect with db by some table
				ALog.i("draftFile.getId()", "_" + draftFileId);
				file.setComment(comment);
				// album must not be null here, since its id is read without a check.
				file.setAlbumId(album.getId());
				if (draftFileId != 0 && asyncTask == null)
				{
					file.setDraftId(draftFileId);
				}				
				
				file.setBackgroundBytes(EncodeImageUtil.encodeDrawablePreview(mBackgroundDrawable));
				ALog.i("SAVETOALBUM", "BACKGROUND PATH: " + mBackgroundPath);
				
				Calendar c = Calendar.getInstance();
				file.setCreatedTime(c.getTime().toString());
				file.setLastUpdateTime(c.getTime().toString());
				ALog.i("SAVETOALBUM", "setCreatedTime: " + c.getTime().toString());
				
				
				// create a preview byte for file
				Bitmap preView = null;
				if(photoView.getWidth() > 0)
				{
					preView = photoView.getBitmap(photoView.getWidth(), photoView.getHeight(), mBackgroundDrawable);
				}
				else if (photoView.getmHeight() > 0)
				{
					preView = photoView.getBitmap(photoView.getmWidth(), photoView.getmHeight(), mBackgroundDrawable);
				}
				// Unlike saveToAlbum, there is no fallback to createPreviewBytes, so a null
				// preview is stored as is.
				byte[] previewBytes = EncodeImageUtil.encodeBitmapPreview(preView);
				file.setPreviewBytes(previewBytes);
				
				file.setBackgroundCategoryId(mBackgroundCategoryID);
				file.setBackgroundFileName(mBackgroundName);
				file.setIsDeleted(0);
				
				int fileId;
				if (mSaveDraftAlbumAsync != null && mSaveDraftAlbumAsync.isCancelled() && asyncTask == null)
				{
					return;
				}
					
				if(fileIdDraft > 0 && asyncTask == null) // Exist the draft 
				{
					TableFile.updateFile(db, file); // Only update the data without delete it.
					fileId = fileIdDraft;
				}
				else
				{
					TableFile.insertFile(db, file);
					
					fileId = TableFile.getLastFileIdInDb(SessionData.getWriteableDb());
				}
				
				ALog.e("NEW FILE", "ID: " + fileId);

	        	// progressive bar
	        	if (asyncTask != null)
	        		asyncTask.doProgress(percent);
	        	
				for(int i = 0; i < list.size(); i++)
				{
	        		if (mSaveDraftAlbumAsync != null && mSaveDraftAlbumAsync.isCancelled() && asyncTask == null)
					{
						break;
					}
	        		
					MultiTouchEntity entity = list.get(i);
					if(((ImageItem) entity).getmType() == ImageEntity.ImageEntityType.ITEM)
					{
						TableItem item = new TableItem();
						item.setFileId(fileId);
						item.setItemFilename(((ImageItem) entity).getmFileName());
						ALog.e("SAVE ITEM", "PATH: " + ((ImageItem) entity).getmFileName());
						item.setPosX(entity.getCenterX());
						item.setPosY(entity.getCenterY());
						item.setZoomLevel(entity.getScaleX());
						item.setRotation(entity.getAngle());
						item.setZOrder(i);
						TableItem.insertItem(db, item);
					}
					else if(((ImageItem) entity).getmType() == ImageEntity.ImageEntityType.PHOTO)
					{
						TablePhoto photo = new TablePhoto();
						byte[] bytes = null; 
						bytes = (EncodeImageUtil.encodeDrawable(((ImageItem) entity).getmDrawable()));
						photo.setFileId(fileId);
						photo.setBytes(bytes);
						photo.setPosX(entity.getCenterX());
						photo.setPosY(entity.getCenterY());
						
						// Facebook photos are stored with the drawable-to-bitmap scale taken out
						if (entity.getIsFacebook())
						{
							float scale = SessionData.getScaleDrawableToBitmap();
							photo.setZoomLevel(entity.getScaleX()/scale);
						}
						else
						{
							photo.setZoomLevel(entity.getScaleX());
						}
						
						photo.setRotation(entity.getAngle());
						photo.setZOrder(i);
						ALog.e("PHOTO SCALE 6 ", entity.getScaleX() + " --------- " + photo.getZoomLevel());
						TablePhoto.insertPhoto(db, photo);
					}
					else if ( ((ImageItem) entity).getmType() == ImageEntity.ImageEntityType.TEXT)
					{
						TableText text = new TableText();
						TextDrawable drawable = (TextDrawable) ((ImageItem) entity).getmDrawable();
						
						text.setFileId(fileId);
						text.setColor(drawable.getTextColor());
						text.setFont(drawable.getFontName());
						String insert = drawable.getFontStyle();
						text.setStyle(insert);
						text.setText(drawable.getText());
						text.setFontSize(drawable.getTextSize());
						text.setPosX(entity.getCenterX());
						text.setPosY(entity.getCenterY());
						text.setZoomLevel(entity.getScaleX());
						text.setRotation(entity.getAngle());
						text.setZOrder(i);
						text.setNewVersion(1);
						ALog.v("TEXT FONT SIZE", drawable.getTextSize() + "");
						ALog.v("TEXT SCALE", entity.getScaleX() + "");
						TableText.insertText(db, text);
					}
					
					percent += percentAdd;
		        	if (asyncTask != null)
		        	{
			        	if (i != list.size() - 1)
			        		asyncTask.doProgress(percent);
			        	else
			        		asyncTask.doProgress(100);
		        	}
		        	
				}
			}
			catch (SQLiteFullException e)
			{
				showDialogDiskIsFull();
			}
		}
	}
	//----photo action--------------------------------------------
	/**
	 * Show photo dialog
	 */
	
	public void showPhotoDialog()
	{
		AlertDialog.Builder mDialogAlert = new AlertDialog.Builder(this);
		mDialogAlert.setTitle(R.string.title_add_picture);
		int resourceId = R.array.arrPhotoDialog;
		mDialogAlert.setItems(resourceId, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				ALog.i("PHOTO DIALOG", "ID: " + which);
				doPhotoDialogAction(which);
			}
		});

		mDialogAlert.create().show();
	}

	/**
	 * The ids follow the order of R.array.arrPhotoDialog: 0 is the camera, 1 is the custom gallery
	 * and 2 is the system picker. The request codes 9998, 9996 and 9997 must match those handled
	 * in the result callback.
	 */
	private void doPhotoDialogAction(int id)
	{
		switch (id)
		{
			case 0: // take photo
				Intent mCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File photo = null;
				
				try
				{
					// create dir temp
					File dir = BitmapUtil.createDirectory("temp");
					photo = BitmapUtil.createImageFile(dir);
					// The path is kept so the captured file can be found when the camera returns.
					// If file creation fails it is null, and the camera is still started without
					// EXTRA_OUTPUT.
					mPhotoDirPath = photo.getAbsolutePath();
					mCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
				}
				catch (IOException e)
				{
					ALog.e("TAG", "ERROR = " + e.getMessage());
					mPhotoDirPath = null;
				}
				// Marks that a photo request is in progress. The same flag is set for all three
				// sources.
				isGetPhoto = true;
				SharedPreferences prefs = getSharedPreferences("NewEditPhotoActivity", 0);
				// The current image count is written to preferences before leaving for the camera,
				// so it can be read back after the result arrives.
				prefs.edit().putInt("size_images_list", photoView.getSizeImagesList()).commit();
				startActivityForResult(mCaptureIntent, 9998);
				break;
			case 1: // custom gallery
				Intent mGalleryIntent = new Intent(this, CustomGalleryAlbumActivity.class);
				isGetPhoto = true;
				startActivityForResult(mGalleryIntent, 9996);
				break;
			case 2: // system image picker
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				isGetPhoto = true;
				i.setType("image/*");
				startActivityForResult(i, 9997);
				break;
		}
	}
}
