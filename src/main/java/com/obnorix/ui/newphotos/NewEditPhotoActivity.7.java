package com.obnorix.ui.newphotos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.view.PhotoView;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.db.table.TableDraftFile;
import com.obnorix.db.table.TableFile;
import com.obnorix.db.table.TableItem;
import com.obnorix.db.table.TablePhoto;
import com.obnorix.db.table.TableText;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.dialog.add_text.TextDrawable;
import com.obnorix.utils.EncodeImageUtil;
import com.obnorix.utils.SessionData;
import java.util.ArrayList;
import java.util.Calendar;
import org.lorlatix.multitouch.controller.ImageEntity.ImageEntityType;
import org.lorlatix.multitouch.controller.ImageItem;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity
{

	private Drawable mBackgroundDrawable;

	private String mBackgroundName;

	/**
	 * the highest ZOrder given so far (smaller is lower, default is zero)
	 */
	private int mMaxZOrder = 0;

	/**
	 * the photo view
	 */
	private PhotoView photoView;

	public Boolean isNewBackground = false;
	private int mBackgroundCategoryID;

	/**
	 * Database
	 */
	private SQLiteDatabase db;

	private TableDraftFile currentDraft;
	
	private boolean useDraft;

	/**
	 * When the activity need a full progress loading
	 */
	private boolean mIsLoadingPhoto = false;

	/**
	 * The AsyncTask that saves the draft to the draft album
	 */
	private SaveDraftToAlbum mSaveDraftAlbumAsync;

	boolean mIsActivityFinish = false;

	/**
	 * AsyncTask to save Draft to the Album
	 */
	private class SaveDraftToAlbum extends AsyncTask<TableAlbum, Void, Void>
	{
		@Override
		protected Void doInBackground(TableAlbum... params)
		{
			try
			{

				// When the activity is finishing or mFromPrintCombini is set, the task returns at
				// once, with no wait and no album write.
				if (!mIsActivityFinish && !mFromPrintCombini)
				{

					ALog.e("sleep save", "begin sleep");
					// Every edit cancels the pending task and starts a new one, so this 2-second
					// wait means a burst of edits writes the album entry only once, after the last
					// edit.
					Thread.sleep(2000);

					// Check again after sleeping, the task may have been cancelled meanwhile
					if (!mIsActivityFinish && !isCancelled())
					{
						ALog.e("sleep save", "finish sleep:" + isCancelled());
						// params[0] is the draft album fetched by the caller just before execute.
						saveToAlbum(params[0], null);
						ALog.i("AsyncTask", "not cancel");
					}
				}
			}
			catch (InterruptedException e)
			{
				ALog.e("sleep save", "exception sleep");
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			return null;
		}

	}

	/**
	 * Show a dialog to choose what to do with the current photo
	 */
	private void showCancelDialog()
	{

		if (!SessionData.IS_EDIT_PHOTO)
		{
			if (!useDraft)
			{
				ALog.i("Current Draft", "ID: " + currentDraft);
				ArrayList<MultiTouchEntity> mImages = photoView.getmImages();
				// Nothing worth keeping: no new background, no images, and either no draft row or
				// no background drawable. The draft is discarded and the activity closes without
				// asking.
				if (!isNewBackground && (currentDraft == null || mBackgroundDrawable == null)
						&& (mImages == null || mImages.size() == 0))
				{
					if (currentDraft != null)
					{
						cancelSaveDraftAsync();
						TableDraftFile draft = TableDraftFile.getDraftFile(db);
						if (draft != null)
						{
							int fileID;
							int draftFileId = draft.getId();
							fileID = TableFile.getFileIdByDraftId(db, draftFileId);
							// A negative id means no file row is linked to the draft, so only the
							// draft itself is removed.
							if (fileID >= 0)
							{
								int res = TableFile.deleteFile(db, fileID);
								// If no file row was deleted, this returns early: the draft stays
								// and the activity stays open.
								if (res == 0)
								{
									return;
								}
							}
						}

						deleteDraft();
					}

					finish();
					return;
				}
			}

			// Show a dialog to make sure we cancel this photo
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.draft_album_name);

			// In draft mode, choices come from arrDraftDialog. When useDraft is set, they come
			// from arrEditPhotoDialog.
			int resArrayDialog = R.array.arrDraftDialog;
			if (useDraft) resArrayDialog = R.array.arrEditPhotoDialog;

			builder.setItems(resArrayDialog, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The 'which' argument contains the index position
					// of the selected item
					ALog.i("PHOTO DIALOG", "ID: " + which);
					doCancelDialogAction(which);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			// Show a dialog to make sure we cancel this photo
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.draft_album_name);

			builder.setItems(R.array.arrEditPhotoDialog, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The 'which' argument contains the index position
					// of the selected item
					ALog.i("PHOTO DIALOG", "ID: " + which);
					doCancelDialogAction(which);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Perfom the selected action from the cancel dialog
	 * 
	 * @param which contains the index position of the selected item
	 */
	private void doCancelDialogAction(int which)
	{
		// Stops any delayed album write first, so it cannot run after the chosen save or delete.
		cancelSaveDraftAsync();

		ALog.e("CANCEL ACTION", which + "");
		if (!SessionData.IS_EDIT_PHOTO)
		{
			// Index 0 saves and index 1 deletes. Any other index only cancels the delayed write.
			switch (which)
			{
			case 0:
				// save the layout to Draft Album
				(new SaveDraftToDatabase()).execute();
				break;

			case 1:
				new DeleteFromDatabase().execute();
				break;
			}
		}
		else
		{
			// When editing a photo, the working draft is removed before either choice runs.
			deleteDraft();

			switch (which)
			{
			case 0:
				(new SaveFileToDatabase()).execute();
				break;

			case 1:
				new DeleteFromDatabase().execute();
				break;
			}
		}

	}

	/**
	 * Update the background of the photo to draftFile
	 */
	private synchronized void updateBackgroundDraft()
	{
		// Checked again after each encode below, so a finish that happens while the background is
		// being encoded skips the database write.
		if(mIsActivityFinish) return;
		
		ALog.e("updateBackgroundDraft", "updateBackgroundDraft");
		
		db = SessionData.getWriteableDb();
		if (currentDraft != null)
		{
			currentDraft.setBackgroundBytes(EncodeImageUtil.encodeDrawable(mBackgroundDrawable));
			currentDraft.setBackgroundCategoryId(mBackgroundCategoryID);
			currentDraft.setBackgroundFileName(mBackgroundName);
			
			if (mIsActivityFinish) return;
			
			try
			{
				TableDraftFile.updateDraftFile(db, currentDraft);
			}
			catch (SQLiteFullException e)
			{
				showDialogDiskIsFull();
			}
		}
		else
		{
			// First change on a new photo: the draft row is created here, holding the background,
			// and later items attach to its id.
			currentDraft = new TableDraftFile();
			currentDraft.setId(TableDraftFile.getNextDraftFileId(db));
			Calendar calendar = Calendar.getInstance(); // creates calendar
			currentDraft.setCreatedTime(calendar.getTime().toString());
			currentDraft.setLastUpdateTime(calendar.getTime().toString());
			currentDraft.setBackgroundBytes(EncodeImageUtil.encodeDrawable(mBackgroundDrawable));
			currentDraft.setBackgroundCategoryId(mBackgroundCategoryID);
			currentDraft.setBackgroundFileName(mBackgroundName);
			
			if (mIsActivityFinish) return;
			
			TableDraftFile.insertFile(db, currentDraft);
		}

		// The undo button follows photoView.redoable(). This is posted to the UI thread so it can
		// be called from any thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (photoView.redoable())
				{
					undoEnable();
				}
				else
				{
					undoDisable();
				}
			}

		});

		// Insert the draft File to the table Album
		TableAlbum draftAlbum = TableAlbum.getDraftAlbum(db);
		// Cancelling and recreating the task restarts the 2-second delay.
		cancelSaveDraftAsync();

		mSaveDraftAlbumAsync = new SaveDraftToAlbum();
		mSaveDraftAlbumAsync.execute(draftAlbum);

		ALog.e("save draft to album", "updateBackgroundDraft");
	}

	/**
	 * Saves only the last entity in the view, which must be the one just added, and it must be an
	 * ImageItem. The draft row is created first if needed, because the item rows reference its id.
	 */
	public void saveImageItemDraft()
	{
		if (mIsActivityFinish) return;

		ArrayList<MultiTouchEntity> mImages = photoView.getmImages();

		if (mImages == null || mImages.isEmpty()) return;

		db = SessionData.getWriteableDb();

		// Create the draft File for working
		if (currentDraft == null)
		{
			currentDraft = new TableDraftFile();
			currentDraft.setId(TableDraftFile.getNextDraftFileId(db));
			Calendar calendar = Calendar.getInstance(); // creates calendar
			currentDraft.setCreatedTime(calendar.getTime().toString());
			currentDraft.setLastUpdateTime(calendar.getTime().toString());
			TableDraftFile.insertFile(db, currentDraft);
		}

		ALog.d("saveImageItemDraft", "id = " + currentDraft.getId());

		// get the last one (newly inserted)
		ImageItem entity = (ImageItem) mImages.get(mImages.size() - 1);

		// update ZOrder
		entity.setZOrder(++mMaxZOrder);

		// insert to database
		insertImageItem(entity);

		// We will not save Draft if is loading the photo
		// It reduces the loading time of progress bar
		if (mIsLoadingPhoto) return;

		// Insert the draft File to the table Album
		TableAlbum draftAlbum = TableAlbum.getDraftAlbum(db);

		cancelSaveDraftAsync();

		// An existing task object is replaced and run only once its status is FINISHED.
		if (mSaveDraftAlbumAsync != null)
		{
			if (mSaveDraftAlbumAsync.getStatus() == AsyncTask.Status.FINISHED)
			{
				mSaveDraftAlbumAsync = new SaveDraftToAlbum();
				if (mSaveDraftAlbumAsync.getStatus() == AsyncTask.Status.PENDING)
				{
					mSaveDraftAlbumAsync = new SaveDraftToAlbum();
					mSaveDraftAlbumAsync.execute(draftAlbum);
				}
			}
		}
		else
		{
			mSaveDraftAlbumAsync = new SaveDraftToAlbum();
			// If execute throws IllegalStateException, the album write is simply skipped.
			try
			{
				mSaveDraftAlbumAsync.execute(draftAlbum);
			}
			catch (IllegalStateException e)
			{

			}
		}

		ALog.e("save draft to album", "saveImageItemDraft");
	}
	
	/**
	 * Insert a {@link ImageItem} using given id to the draft
	 */
	public long insertImageItemWithId(ImageItem entity)
	{

		db = SessionData.getWriteableDb();

		long result = -1;

		if (entity.getmType() == ImageEntityType.ITEM)
		{
			TableItem item = new TableItem();
			item.setId((int) entity.getId());
			item.setFileId(currentDraft.getId());
			item.setItemFilename(entity.getmFileName());
			ALog.e("SAVE ITEM", "PATH: " + entity.getmFileName());
			item.setPosX(entity.getCenterX());
			item.setPosY(entity.getCenterY());
			item.setZoomLevel(entity.getScaleX());
			item.setRotation(entity.getAngle());
			item.setZOrder(entity.getZOrder());

			result = TableItem.insertItemWithId(db, item);
		}
		else if (entity.getmType() == ImageEntityType.PHOTO)
		{
			TablePhoto photo = new TablePhoto();
			Drawable drawable = entity.getmDrawable();
			byte[] bytes = EncodeImageUtil.encodeDrawable(drawable);
			photo.setId((int) entity.getId());
			photo.setFileId(currentDraft.getId());
			photo.setBytes(bytes);
			photo.setPosX(entity.getCenterX());
			photo.setPosY(entity.getCenterY());
			photo.setZoomLevel(entity.getScaleX());
			photo.setRotation(entity.getAngle());
			photo.setZOrder(entity.getZOrder());
			
			ALog.e("PHOTO SCALE 1 ", "SCALEX 1: " + entity.getScaleX());

			result = TablePhoto.insertPhotoWithId(db, photo);
		}
		else if (entity.getmType() == ImageEntityType.TEXT)
		{
			TableText text = new TableText();
			TextDrawable textDrawable = (TextDrawable) entity.getmDrawable();
			text.setId((int) entity.getId());
			text.setFileId(currentDraft.getId());
			text.setColor(textDrawable.getTextColor());
			text.setFont(textDrawable.getFontName());
			String fontStyle = textDrawable.getFontStyle();
			text.setStyle(fontStyle);
			text.setText(textDrawable.getText());
			text.setFontSize(textDrawable.getTextSize());
			text.setPosX(entity.getCenterX());
			text.setPosY(entity.getCenterY());
			text.setZoomLevel(entity.getScaleX());
			text.setRotation(entity.getAngle());
			text.setZOrder(entity.getZOrder());
			text.setProductIdentifier(entity.getProductIdentifier());
			
			ALog.v("TEXT FONT SIZE", textDrawable.getTextSize() + "");
			ALog.v("TEXT SCALE", entity.getScaleX() + "");

			result = TableText.insertTextWithId(db, text);

			// restore Id
			entity.setId(result);
		}

		return result;
	}

	/**
	 * Insert a {@link ImageItem} to the draft
	 */
	public long insertImageItem(ImageItem entity)
	{

		db = SessionData.getWriteableDb();

		long result = -1;

		if (entity.getmType() == ImageEntityType.ITEM)
		{
			TableItem item = new TableItem();
			item.setFileId(currentDraft.getId());
			item.setItemFilename(entity.getmFileName());
			ALog.e("SAVE ITEM", "PATH: " + entity.getmFileName());
			item.setPosX(entity.getCenterX());
			item.setPosY(entity.getCenterY());
			item.setZoomLevel(entity.getScaleX());
			item.setRotation(entity.getAngle());
			item.setZOrder(entity.getZOrder());

			result = TableItem.insertItem(db, item);

			// restore the Id
			entity.setId(result);
		}
		else if (entity.getmType() == ImageEntityType.PHOTO)
		{
			TablePhoto photo = new TablePhoto();
			Drawable drawable = entity.getmDrawable();
			byte[] bytes = EncodeImageUtil.encodeDrawable(drawable);
			if (bytes == null)
			{
				// fall back to the preview encoding
				bytes = EncodeImageUtil.encodeDrawablePreview(drawable);
			}
			photo.setFileId(currentDraft.getId());
			photo.setBytes(bytes);
			photo.setPosX(entity.getCenterX());
			photo.setPosY(entity.getCenterY());
			photo.setZoomLevel(entity.getScaleX());
			photo.setRotation(entity.getAngle());
			photo.setZOrder(entity.getZOrder());
			
			// Template photos are flagged 1 and keep their mask ids.
			if (entity.isTemplate())
			{
				ALog.e("entity.isTemplate", "AAAA");
				
				photo.setIsTempPhoto(1);				
				
				photo.setMaskId(entity.getMaskId());
				photo.setMaskProductId(entity.getMaskProductId());				
			}
			
			ALog.e("PHOTO SCALE 2 ", "SCALEX 2: " + entity.getScaleX());

			result = TablePhoto.insertPhoto(db, photo);

			// restore Id
			entity.setId(result);
		}
		else if (entity.getmType() == ImageEntityType.TEXT)
		{
			TableText text = new TableText();
			TextDrawable textDrawable = (TextDrawable) entity.getmDrawable();
			text.setFileId(currentDraft.getId());
			text.setColor(textDrawable.getTextColor());
			text.setFont(textDrawable.getFontName());
			String fontStyle = textDrawable.getFontStyle();
			text.setStyle(fontStyle);
			text.setText(textDrawable.getText());
			text.setFontSize(textDrawable.getTextSize());
			text.setPosX(entity.getCenterX());
			text.setPosY(entity.getCenterY());
			text.setZoomLevel(entity.getScaleX());
			text.setRotation(entity.getAngle());
			text.setZOrder(entity.getZOrder());
			text.setProductIdentifier(entity.getProductIdentifier());
			
			ALog.v("TEXT FONT SIZE", textDrawable.getTextSize() + "");
			ALog.v("TEXT SCALE", entity.getScaleX() + "");

			result = TableText.insertText(db, text);

			// restore Id
			entity.setId(result);
		}

		return result;
	}

	/**
	 * Deletes by the entity's id, so the entity must have gone through an insert first. The
	 * delayed album write is then restarted.
	 */
	public void deleteImageItemDraft(ImageItem entity)
	{
		db = SessionData.getWriteableDb();
		if (entity.getmType() == ImageEntityType.ITEM)
		{
			TableItem.deleteItem(db, entity.getId());
		}
		else if (entity.getmType() == ImageEntityType.PHOTO)
		{
			TablePhoto.deletePhoto(db, entity.getId());
		}
		else if (entity.getmType() == ImageEntityType.TEXT)
		{
			TableText.deleteText(db, entity.getId());
		}

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (photoView.redoable())
				{
					undoEnable();
				}
				else
				{
					undoDisable();
				}
			}

		});

		// Insert the draft File to the table Album
		TableAlbum draftAlbum = TableAlbum.getDraftAlbum(db);

		cancelSaveDraftAsync();

		mSaveDraftAlbumAsync = new SaveDraftToAlbum();
		mSaveDraftAlbumAsync.execute(draftAlbum);

		ALog.e("save draft to album", "deleteImageItemDraft");
	}

	/**
	 * update metadata of all item photo to database. Call this method to save
	 * the current layout
	 */
	public void updateAllMetadataImageItemDraft()
	{
		ArrayList<MultiTouchEntity> mImages = photoView.getmImages();

		if (mImages == null || mImages.isEmpty()) return;

		for (MultiTouchEntity entity : mImages)
		{
			updateMetadataImageItemDraft((ImageItem) entity);
		}
	}
	
	/**
	 * Update metadata of a {@link ImageItem} to database. Call this method to
	 * save the current layout
	 */
	public void updateMetadataImageItemDraft(ImageItem entity)
	{
		
		ArrayList<MultiTouchEntity> mImages = photoView.getmImages();

		// Returns without writing when the view holds no entities, even if an entity is given.
		if (mImages == null || mImages.isEmpty() || entity == null) return;

		// ITEM and PHOTO rows get only position, zoom and rotation. Z-order and file id are not
		// written. Uses the db field as set by an earlier call; this method does not fetch it.
		if (entity.getmType() == ImageEntityType.ITEM)
		{
			TableItem item = new TableItem();
			item.setId((int) entity.getId());
			item.setPosX(entity.getCenterX());
			item.setPosY(entity.getCenterY());
			item.setZoomLevel(entity.getScaleX());
			item.setRotation(entity.getAngle());

			TableItem.updateItemStatus(db, item);
			ALog.d("updateMetadataImageItemDraft", "ITEM id = " + entity.getId());
		}
		else if (entity.getmType() == ImageEntityType.PHOTO)
		{
			TablePhoto photo = new TablePhoto();
			photo.setId((int) entity.getId());
			photo.setPosX(entity.getCenterX());
			photo.setPosY(entity.getCenterY());
			photo.setZoomLevel(entity.getScaleX());
			photo.setRotation(entity.getAngle());
			
			ALog.e("PHOTO SCALE 3", "SCALEX 3 : " + entity.getScaleX());

			// Save Rotation Image
			SessionData.setRotationImage(photo.getRotation());
			
			try
			{
			TablePhoto.updateMetadataOfPhoto(db, photo);
			}
			catch (SQLiteFullException e)
			{
				showDialogDiskIsFull();
			}
			ALog.d("updateMetadataImageItemDraft", "PHOTO id = " + entity.getId());
		}
		else if (entity.getmType() == ImageEntityType.TEXT)
		{
			// Text rows also get their content and styling, since these can change after
			// insertion.
			TableText text = new TableText();
			TextDrawable textDrawable = (TextDrawable) entity.getmDrawable();
			text.setId((int) entity.getId());
			text.setColor(textDrawable.getTextColor());
			text.setFont(textDrawable.getFontName());
			String fontStyle = textDrawable.getFontStyle();
			text.setStyle(fontStyle);
			text.setText(textDrawable.getText());
			text.setFontSize(textDrawable.getTextSize());
			text.setPosX(entity.getCenterX());
			text.setPosY(entity.getCenterY());
			text.setZoomLevel(entity.getScaleX());
			text.setRotation(entity.getAngle());
			text.setProductIdentifier(entity.getProductIdentifier());

			TableText.updateText(db, text);
			ALog.d("updateMetadataImageItemDraft", "TEXT id = " + entity.getId());
		}

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (photoView.redoable())
				{
					undoEnable();
				}
				else
				{
					undoDisable();
				}
			}
		});

		// Insert the draft File to the table Album
		TableAlbum draftAlbum = TableAlbum.getDraftAlbum(db);
		cancelSaveDraftAsync();

		mSaveDraftAlbumAsync = new SaveDraftToAlbum();
		mSaveDraftAlbumAsync.execute(draftAlbum);

		ALog.e("save draft to album", "updateMetadataImageItemDraft");
	}

	/**
	 * Must be called on the UI thread because it builds and shows a dialog.
	 */
	public void showDialogDiskIsFull()
	{
		AlertDialog builder = new AlertDialog.Builder(this).create();
		builder.setMessage(this.getResources().getString(R.string.dialog_disk_is_full));
		builder.setButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
