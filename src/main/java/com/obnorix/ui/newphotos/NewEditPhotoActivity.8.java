package com.obnorix.ui.newphotos;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.graphics.drawable.Drawable;
import com.obnorix.custom.ALog;
import com.obnorix.custom.view.PhotoView;
import com.obnorix.db.table.TableDraftFile;
import com.obnorix.db.table.TableFile;
import com.obnorix.db.table.TableItem;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.db.table.TablePhoto;
import com.obnorix.db.table.TableTemplateFile;
import com.obnorix.db.table.TableText;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.dialog.add_text.TextDrawable;
import com.obnorix.utils.EncodeImageUtil;
import com.obnorix.utils.SessionData;
import java.util.ArrayList;
import java.util.Calendar;
import org.lorlatix.multitouch.controller.ImageEntity;
import org.lorlatix.multitouch.controller.ImageItem;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

/**
 * Editor screen whose canvas entities are saved either as a draft or over an existing file, one
 * row per entity. The annotation suppresses lint warnings for API calls newer than the minimum
 * SDK.
 */
@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity
{
	/***********************************************************************************************
	 * PRIVATE FIELD
	 **********************************************************************************************/
	private int mDraftUsedId;
	private Drawable mBackgroundDrawable;
	private String mBackgroundName;
	/**
	 * Values of -2 or lower make saved drafts and files get isDeleted = 1.
	 */
	private int mBackgroundCategoryID;
	/**
	 * Chooses between loading the draft and the template once the template check finds nothing
	 * deleted.
	 */
	public boolean mHasNotLoadedDraft;
	int mTemplateId;
	/***********************************************************************************************
	 * PUBLIC FIELD
	 **********************************************************************************************/
	public Boolean isNewBackground = false;
	/**
	 * Background bytes written by saveToFile when isNewBackground is false.
	 */
	public byte[] mPreviewByteSave;
	/***********************************************************************************************
	 * PRIVATE VARIABLE
	 **********************************************************************************************/
	private TableDraftFile currentDraft;
	/**
	 * saveToDraft overwrites currentDraft only when this is true and currentDraft is set.
	 * Otherwise it inserts a new draft.
	 */
	private boolean useDraft;
    private PhotoView photoView;
    private int mCurrentFileId;
	private SQLiteDatabase db;
	private LoadDraftFromDatabase mLoadDraft;
	private LoadTemplateFromDatabase mLoadTemplate;
	/***********************************************************************************************
	 * PRIVATE METHOD
	 **********************************************************************************************/
	private void saveToDraft()
	{
		// Writes the canvas as a draft: the draft row first, then one item, photo or text row per
		// entity keyed by the draft id.
		db = SessionData.getWriteableDb();
		ArrayList <MultiTouchEntity> mImages = photoView.getmImages();
		TableDraftFile newDraft = new TableDraftFile();
		if(useDraft && currentDraft != null)
		{
			newDraft = currentDraft;
			Calendar c = Calendar.getInstance();

			newDraft.setLastUpdateTime(c.getTime().toString());
			newDraft.setBackgroundBytes(EncodeImageUtil.encodeDrawable(mBackgroundDrawable));
			newDraft.setBackgroundCategoryId(mBackgroundCategoryID);
			newDraft.setBackgroundFileName(mBackgroundName);

            // A background category id of -2 or lower marks the saved record as deleted, and -1
            // and above keeps it live. The same rule is applied below and in both saveToFile
            // methods.
            if(mBackgroundCategoryID > -2)
            {
                newDraft.setIsDeleted(0);
            }
            else
            {
                newDraft.setIsDeleted(1);
            }

			// newDraft is the same object as currentDraft, so this delete followed by the insert
			// replaces the row and keeps its id. Both log lines after the insert print that same
			// id.
			TableDraftFile.deleteDraftFile(db, currentDraft.getId());

			TableDraftFile.insertFile(db, newDraft);
			//update current draft
			currentDraft = newDraft;
			ALog.e("DRAFT OLD useDraft","ID: " + currentDraft.getId());
			ALog.e("DRAFT NEW useDraft","ID: " + newDraft.getId());
			ALog.e("DRAFT","UPDATE OLD");
		}
		else
		{
			//minID = 0 if = no draft >> create new with ID = -2
			//if = ID != 0 _> create new with ID = minID - 1
			int minId = TableDraftFile.getMinIdOfDraftFiles(db);
			// Draft ids are negative and count down. With no draft the minimum is 0, so the first
			// draft gets -2. Otherwise the new id is one below the current minimum, e.g. a minimum
			// of -4 gives -5.
			if(minId == 0)
			{
				newDraft.setId(-2);
				Calendar c = Calendar.getInstance();

				newDraft.setCreatedTime(c.getTime().toString());
				newDraft.setLastUpdateTime(c.getTime().toString());
				newDraft.setBackgroundBytes(EncodeImageUtil.encodeDrawable(mBackgroundDrawable));
				newDraft.setBackgroundCategoryId(mBackgroundCategoryID);
				newDraft.setBackgroundFileName(mBackgroundName);

                if(mBackgroundCategoryID > -2)
                {
                    newDraft.setIsDeleted(0);
                }
                else
                {
                    newDraft.setIsDeleted(1);
                }
				
				TableDraftFile.insertFile(db, newDraft);
				
				ALog.e("DRAFT NEW !useDraft","ID: " + newDraft.getId());
				ALog.e("DRAFT !useDraft","INSERT NEW");
			}
			else
			{
				newDraft.setId(minId - 1);
				Calendar c = Calendar.getInstance();

				newDraft.setCreatedTime(c.getTime().toString());
				newDraft.setLastUpdateTime(c.getTime().toString());
				newDraft.setBackgroundBytes(EncodeImageUtil.encodeDrawable(mBackgroundDrawable));
				newDraft.setBackgroundCategoryId(mBackgroundCategoryID);
				newDraft.setBackgroundFileName(mBackgroundName);

                if(mBackgroundCategoryID > -2)
                {
                    newDraft.setIsDeleted(0);
                }
                else
                {
                    newDraft.setIsDeleted(1);
                }

				TableDraftFile.insertFile(db, newDraft);
				
				ALog.e("DRAFT NEWWW !temp","ID: " + newDraft.getId());
				ALog.e("DRAFT !temp","INSERT NEW");
			}
		}
		
		//save item images
		for(int i = 0; i < mImages.size(); i ++)
		{
			MultiTouchEntity entity = mImages.get(i);
			// Every entity in the list is assumed to be an ImageItem, and any other class throws
			// ClassCastException. Entities whose type is none of ITEM, PHOTO or TEXT are not
			// saved.
			if(((ImageItem)entity).getmType() == ImageEntity.ImageEntityType.ITEM)
			{
				TableItem item = new TableItem();
				item.setFileId(newDraft.getId());
				item.setItemFilename(((ImageItem)entity).getmFileName());
				ALog.e("SAVE ITEM", "PATH: " +((ImageItem)entity).getmFileName());
				item.setPosX(entity.getCenterX());
				item.setPosY(entity.getCenterY());
				item.setZoomLevel(entity.getScaleX());
				item.setRotation(entity.getAngle());
				// The list index becomes the z-order, so stacking on reload follows the order of
				// photoView's image list.
				item.setZOrder(i);
				TableItem.insertItem(db, item);
			}
			else if(((ImageItem)entity).getmType() == ImageEntity.ImageEntityType.PHOTO)
			{
				TablePhoto photo = new TablePhoto();
				
				byte[] photoData = EncodeImageUtil.encodeDrawable(((ImageItem)entity).getmDrawable());
				photo.setFileId(newDraft.getId());
				photo.setBytes(photoData);
				photo.setPosX(entity.getCenterX());
				photo.setPosY(entity.getCenterY());
				// Draft photos store the zoom multiplied by the drawable-to-bitmap scale, while
				// saveToFile stores the raw scaleX. For example, scaleX 0.5 with a scale of 2 is
				// stored as 1.0.
				photo.setZoomLevel(entity.getScaleX()*SessionData.getScaleDrawableToBitmap());
				photo.setRotation(entity.getAngle());
				photo.setZOrder(i);
				ALog.e("PHOTO SCALE 4 ", "SCALEX 4: " + photo.getZoomLevel()+ "||"+SessionData.getScaleDrawableToBitmap());
				TablePhoto.insertPhoto(db, photo);
			}
			else if(((ImageItem)entity).getmType() == ImageEntity.ImageEntityType.TEXT)
			{
				TableText text = new TableText();
				// TEXT entities must carry a TextDrawable, or this cast throws.
				TextDrawable textDrawable = (TextDrawable)((ImageItem) entity).getmDrawable();
				text.setFileId(newDraft.getId());
				text.setColor(textDrawable.getTextColor());
				text.setFont(textDrawable.getFontName());
				String style = textDrawable.getFontStyle();
				text.setStyle(style);
				text.setText(textDrawable.getText());
				text.setFontSize(textDrawable.getTextSize());
				text.setPosX(entity.getCenterX());
				text.setPosY(entity.getCenterY());
				text.setZoomLevel(entity.getScaleX());
				text.setRotation(entity.getAngle());
				text.setZOrder(i);
				// Draft texts are always stored with version 1, whereas file saves copy the
				// drawable's own version.
				text.setNewVersion(1);
                text.setProductIdentifier(((ImageItem) entity).getProductIdentifier());
				ALog.v("TEXT FONT SIZE", "" + textDrawable.getTextSize());
				ALog.v("TEXT SCALE", "" + entity.getScaleX());
				TableText.insertText(db, text);
			}
		}
		ALog.e("finish", "finish save DRAFT");
	}

    /**
     * Overwrites file mCurrentFileId with the current canvas and reports progress to asyncTask,
     * ending at 100.
     */
    private void saveToFile(SaveFileToDatabase asyncTask)
    {
        db = SessionData.getWriteableDb();
        ArrayList <MultiTouchEntity> mImages = photoView.getmImages();
        int numberImage = mImages.size() + 1;
        // Integer division, so the steps can fall short of 100. For example, 2 entities give 3
        // parts of 33 (33, 66), so the last entity reports 100 directly. With no entities the step
        // is 100 and only the call after the deletes runs.
        int percentAdd = 100 / numberImage;
        int percent = percentAdd;

        Calendar c = Calendar.getInstance();

        //file to save
        TableFile currentFile = TableFile.getFileByID(db, mCurrentFileId);
        currentFile.setLastUpdateTime(c.getTime().toString());
        // A background that was not replaced reuses mPreviewByteSave instead of re-encoding the
        // drawable. isNewBackground is a boxed Boolean, so null here would throw on unboxing.
        if(isNewBackground)
        {
            ALog.e("mBackgroundDrawable", "mBackgroundDrawable NEWWWWWW");
            currentFile.setBackgroundBytes(EncodeImageUtil.encodeDrawable(mBackgroundDrawable));
        }
        else
        {
            ALog.e("mBackgroundDrawable", "mBackgroundDrawable SAVEEEEEEEEEE");
            currentFile.setBackgroundBytes(mPreviewByteSave);
        }
        currentFile.setPreviewBytes(createPreviewBytes());

        currentFile.setBackgroundCategoryId(mBackgroundCategoryID);
        currentFile.setBackgroundFileName(mBackgroundName);

        if(mBackgroundCategoryID > -2)
        {
            currentFile.setIsDeleted(0);
        }
        else
        {
            currentFile.setIsDeleted(1);
        }

        // The header is updated first, then all child rows are deleted and rewritten from the
        // canvas. Entities removed from the canvas therefore do not survive the save.
        TableFile.updateFile(db, currentFile);

        //delete all old items
        TableItem.deleteAllItemsOfFile(db, currentFile.getId());

        //delete all old photos
        TablePhoto.deleteAllPhotosOfFile(db, currentFile.getId());

        //delete all old texts
        TableText.deleteAllTextsOfFile(db, currentFile.getId());

        // The first step covers the header update and the deletes, and each entity then adds one
        // more step.
        asyncTask.doProgress(percent);

        //save item images
        for(int i = 0; i < mImages.size(); i ++)
        {
            MultiTouchEntity entity = mImages.get(i);
            if(((ImageItem)entity).getmType() == ImageEntity.ImageEntityType.ITEM)
            {
                TableItem item = new TableItem();
                item.setFileId(currentFile.getId());
                item.setItemFilename(((ImageItem)entity).getmFileName());
                ALog.e("SAVE ITEM", "PATH: " +((ImageItem)entity).getmFileName());
                item.setPosX(entity.getCenterX());
                item.setPosY(entity.getCenterY());
                item.setZoomLevel(entity.getScaleX());
                item.setRotation(entity.getAngle());
                item.setZOrder(i);
                TableItem.insertItem(db, item);
            }
            else if(((ImageItem)entity).getmType() == ImageEntity.ImageEntityType.PHOTO)
            {
                TablePhoto photo = new TablePhoto();
                byte[] photoData = EncodeImageUtil.encodeDrawable(((ImageItem)entity).getmDrawable());
                photo.setFileId(currentFile.getId());
                photo.setBytes(photoData);
                photo.setPosX(entity.getCenterX());
                photo.setPosY(entity.getCenterY());
                photo.setZoomLevel(entity.getScaleX());
                photo.setRotation(entity.getAngle());
                photo.setZOrder(i);
                ALog.e("PHOTO SCALE 5 ", "SCALEX 5: " + entity.getScaleX());
                TablePhoto.insertPhoto(db, photo);
            }
            else if(((ImageItem)entity).getmType() == ImageEntity.ImageEntityType.TEXT)
            {
                TableText text = new TableText();
                TextDrawable textDrawable = (TextDrawable)((ImageItem) entity).getmDrawable();
                text.setFileId(currentFile.getId());
                text.setColor(textDrawable.getTextColor());
                text.setFont(textDrawable.getFontName());
                String style = textDrawable.getFontStyle();
                text.setStyle(style);
                text.setText(textDrawable.getText());
                text.setFontSize(textDrawable.getTextSize());
                text.setPosX(entity.getCenterX());
                text.setPosY(entity.getCenterY());
                text.setZoomLevel(entity.getScaleX());
                text.setRotation(entity.getAngle());
                text.setZOrder(i);
                text.setNewVersion(textDrawable.getNewVersion());
                text.setProductIdentifier(((ImageItem) entity).getProductIdentifier());
                ALog.v("TEXT FONT SIZE", "" + textDrawable.getTextSize());
                ALog.v("TEXT SCALE", "" + entity.getScaleX());
                TableText.insertText(db, text);
            }

            percent += percentAdd;
            if(i != mImages.size() - 1)
            {
                asyncTask.doProgress(percent);
            }
            else
            {
                asyncTask.doProgress(100);
            }
        }
    }
	/**
	 * Same save as the overload above, without progress callbacks.
	 */
	private void saveToFile()
	{
		db = SessionData.getWriteableDb();
		ArrayList <MultiTouchEntity> mImages = photoView.getmImages();
        int numberImage = mImages.size() + 1;
		int percentAdd = 100 / numberImage;
		
		Calendar c = Calendar.getInstance();

		
		//file to save
		TableFile currentFile = TableFile.getFileByID(db, mCurrentFileId);
        currentFile.setLastUpdateTime(c.getTime().toString());
        if(isNewBackground)
        {
        	ALog.e("mBackgroundDrawable", "mBackgroundDrawable NEWWWWWW");
        	currentFile.setBackgroundBytes(EncodeImageUtil.encodeDrawable(mBackgroundDrawable));
        }
        else
        {
        	ALog.e("mBackgroundDrawable", "mBackgroundDrawable SAVEEEEEEEEEE");
        	currentFile.setBackgroundBytes(mPreviewByteSave);
        }
        currentFile.setPreviewBytes(createPreviewBytes());

    	currentFile.setBackgroundCategoryId(mBackgroundCategoryID);
		currentFile.setBackgroundFileName(mBackgroundName);

		if(mBackgroundCategoryID > -2)
        {
            currentFile.setIsDeleted(0);
        }
        else
        {
            currentFile.setIsDeleted(1);
        }
		TableFile.updateFile(db, currentFile);
		
		//delete all old items
		TableItem.deleteAllItemsOfFile(db, currentFile.getId());
		
		//delete all old photos
		TablePhoto.deleteAllPhotosOfFile(db, currentFile.getId());
		
		//delete all old texts
		TableText.deleteAllTextsOfFile(db, currentFile.getId());
		
		//save item images
		for(int i = 0; i < mImages.size(); i ++)
		{
			MultiTouchEntity entity = mImages.get(i);
			if(((ImageItem)entity).getmType() == ImageEntity.ImageEntityType.ITEM)
			{
				TableItem item = new TableItem();
				item.setFileId(currentFile.getId());
				item.setItemFilename(((ImageItem)entity).getmFileName());
				ALog.e("SAVE ITEM", "PATH: " +((ImageItem)entity).getmFileName());
				item.setPosX(entity.getCenterX());
				item.setPosY(entity.getCenterY());
				item.setZoomLevel(entity.getScaleX());
				item.setRotation(entity.getAngle());
				item.setZOrder(i);
				TableItem.insertItem(db, item);
			}
			else if(((ImageItem)entity).getmType() == ImageEntity.ImageEntityType.PHOTO)
			{
				TablePhoto photo = new TablePhoto();
				byte[] photoData = EncodeImageUtil.encodeDrawable(((ImageItem)entity).getmDrawable());
				photo.setFileId(currentFile.getId());
				photo.setBytes(photoData);
				photo.setPosX(entity.getCenterX());
				photo.setPosY(entity.getCenterY());
				photo.setZoomLevel(entity.getScaleX());
				photo.setRotation(entity.getAngle());
				photo.setZOrder(i);
				ALog.e("PHOTO SCALE 5 ", "SCALEX 5: " + entity.getScaleX());
				TablePhoto.insertPhoto(db, photo);
			}
			else if(((ImageItem)entity).getmType() == ImageEntity.ImageEntityType.TEXT)
			{
				TableText text = new TableText();
				TextDrawable textDrawable = (TextDrawable)((ImageItem) entity).getmDrawable();
				text.setFileId(currentFile.getId());
				text.setColor(textDrawable.getTextColor());
				text.setFont(textDrawable.getFontName());
				String style = textDrawable.getFontStyle();
				text.setStyle(style);
				text.setText(textDrawable.getText());
				text.setFontSize(textDrawable.getTextSize());
				text.setPosX(entity.getCenterX());
				text.setPosY(entity.getCenterY());
				text.setZoomLevel(entity.getScaleX());
				text.setRotation(entity.getAngle());
				text.setZOrder(i);
				text.setNewVersion(textDrawable.getNewVersion());
				text.setProductIdentifier(((ImageItem) entity).getProductIdentifier());
				ALog.v("TEXT FONT SIZE", "" + textDrawable.getTextSize());
				ALog.v("TEXT SCALE", "" + entity.getScaleX());
				TableText.insertText(db, text);
			}
		}
	}
	/***********************************************************************************************
	 * PUBLIC METHOD
	 **********************************************************************************************/
	public void deleteDraft()
	{
		// Only acts when mDraftUsedId is 0. Any other value leaves the stored draft in place.
		if(mDraftUsedId == 0)
		{
			//delete draft after save
			TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
			if(tdf != null)
			{
				db = SessionData.getWriteableDb();
				
				ALog.e("DRAFT OLD DELETE","ID: " + tdf.getId());
				int id = tdf.getId();
				try
				{
					TableDraftFile.deleteDraftFile(db, id);
				}
				catch (SQLiteFullException e) 
				{
					// A full disk during the delete shows a dialog instead of propagating the
					// exception.
					showDialogDiskIsFull();
				}
			}
		}
	}
    /**
     * Reads through the db field, so it must already be assigned. Each deleted category referenced
     * by a text's product identifier is collected once. If any exist, the download dialog is shown
     * instead of loading the file; otherwise loading starts with fileId.
     */
    private void checkHasDeletedFont(int fileId)
    {
        ArrayList<TableText> textList = TableText.getAllTextOfFile(db, fileId);
        ArrayList<TableItemCategory> cateDeletedList = new ArrayList<>();
        ArrayList<Integer> cateIdDeletedList = new ArrayList<>();
        for(TableText text : textList)
        {
            ALog.i("checkHasDeletedFont", "identifier:" + text.getProductIdentifier());
            if(text.getProductIdentifier() != null)
            {
                TableItemCategory cate = TableItemCategory.getCategoryById(db,TableItemCategory.getCateIdByIdentifier(db,text.getProductIdentifier()));
                // cateIdDeletedList keeps each category once even when several texts share it.
                if(cate != null && cate.getIsDeleted() > 0 && !cateIdDeletedList.contains(cate.getId()))
                {
                    cateDeletedList.add(cate);
                    cateIdDeletedList.add(cate.getId());
                    ALog.i("new edit","cate text:" + cate.getName() + "||" + text.getProductIdentifier());
                }
            }
        }
        if(!cateDeletedList.isEmpty())
        {
            showDialogDownloadDeletedItem(cateDeletedList);
        }
        else
        {
            new LoadFileFromDatabase().execute(fileId);
        }
    }

    /**
     * Gathers deleted categories referenced by the template's items, texts, photo masks and
     * background. Any hit shows the download dialog instead of loading. Texts and photos are read
     * through the db field, so it must be set.
     */
    private void checkTemplateHasDeletedItem(int templateId)
    {
        ArrayList<TableItem> itemList = TableItem.getAllItemsOfTemplate(db, templateId);
        ArrayList<TableText> textList = TableText.getAllTextOfTemplate(db, templateId);
        ArrayList<TablePhoto> photoList = TablePhoto.getAllPhotosOfTemplate(db, templateId);
        ArrayList<TableItemCategory> cateDeletedList = new ArrayList<>();
        ArrayList<Integer> cateIdDeletedList = new ArrayList<>();
        for(TableItem item :itemList)
        {
            String path = item.getItemFilename();
            if(path != null && path.contains("__ITEMDOWNLOADEDPREFIX"))
            {
                // The rest of the file name must be an integer, e.g. "__ITEMDOWNLOADEDPREFIX42"
                // gives 42. Anything else throws NumberFormatException.
                int itemProductId = Integer.parseInt(path.replace("__ITEMDOWNLOADEDPREFIX",""));
                TableItemProduct product = TableItemProduct.getItemById(SessionData.getReadableDb(),itemProductId);
                if(product != null)
                {
                    TableItemCategory cate = TableItemCategory.getCategoryById(SessionData.getReadableDb(), product.getCategoryId());
                    if(cate != null && cate.getIsDeleted() > 0 && !cateIdDeletedList.contains(cate.getId()))
                    {
                        ALog.i("checkTemplateHasDeletedItem","stamp:" + cate + "||"+cate.getProductIdentifier());
                        cateDeletedList.add(cate);
                        cateIdDeletedList.add(cate.getId());
                    }
                }
            }
        }
        for(TableText text : textList)
        {
            if(text.getProductIdentifier() != null)
            {
                TableItemCategory cate = TableItemCategory.getCategoryById(db,TableItemCategory.getCateIdByIdentifier(db,text.getProductIdentifier()));
                if(cate != null && cate.getIsDeleted() > 0 && !cateIdDeletedList.contains(cate.getId()))
                {
                    cateDeletedList.add(cate);
                    cateIdDeletedList.add(cate.getId());
                    ALog.i("new edit","cate text:" + cate.getId() + "||" + text.getProductIdentifier());
                }
            }
        }
        for(TablePhoto photo : photoList)
        {
            // Photos whose mask product id is null or empty are skipped.
            if(photo.getMaskProductId() != null && !photo.getMaskProductId().isEmpty())
            {
                TableItemCategory cate = TableItemCategory.getCategoryById(db,TableItemCategory.getCateIdByIdentifier(db, photo.getMaskProductId()));
                if(cate != null && cate.getIsDeleted() > 0 && !cateIdDeletedList.contains(cate.getId()))
                {
                    cateDeletedList.add(cate);
                    cateIdDeletedList.add(cate.getId());
                }
            }
        }


        // The background category is looked up through the mTemplateId field, not the templateId
        // argument.
        TableItemCategory bgCate = TableItemCategory.getCategoryById(db, TableTemplateFile.getBackgroundCategoryIdById(db, mTemplateId));
        if(bgCate != null && bgCate.getIsDeleted() > 0)
        {
            cateDeletedList.add(bgCate);
        }

        if(!cateDeletedList.isEmpty())
        {
            showDialogDownloadDeletedItem(cateDeletedList);
        }
        else
        {
            // With mHasNotLoadedDraft false the template is loaded. Otherwise the stored draft is
            // loaded, and if there is none nothing is loaded.
            if(! mHasNotLoadedDraft)
            {
                mLoadTemplate = new LoadTemplateFromDatabase();
                mLoadTemplate.execute(mTemplateId);
            }
            else
            {
                TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
                if(tdf != null)
                {
                    mLoadDraft = new LoadDraftFromDatabase(true);
                    mLoadDraft.execute(tdf.getId());
                    ALog.e("LoadDraftFromDatabase","template");
                }
            }
        }
    }
}
