package com.obnorix.ui.newphotos;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.view.PhotoView;
import com.obnorix.db.table.TableDraftFile;
import com.obnorix.db.table.TableFile;
import com.obnorix.db.table.TableItem;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.db.table.TablePhoto;
import com.obnorix.db.table.TableText;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.utils.BitmapUtil;
import com.obnorix.utils.DecodeImageUtil;
import com.obnorix.utils.SessionData;
import java.util.ArrayList;
import org.lorlatix.multitouch.controller.ImageEntity;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {

    private PhotoView photoView;

    private ArrayList<String> mListSelectPath;

    public byte[] mPreviewByteSave;

    private String mBackgroundPath, mBackgroundName;

    private Drawable mBackgroundDrawable;

    public String mPicturePath;

    private int mTranslate;

    private int mBackgroundCategoryID;

    private ArrayList<TableItemCategory> mFontCategoryList;

    public boolean mIsGalleryBackground;

    private TableDraftFile currentDraft;

    private TableFile mFileDraftBackup;

    private TableDraftFile mDraftNotChange;

    private SQLiteDatabase db;

    private ArrayList<String> mListProductUsed;

    private ArrayList<Integer> mListProducrUsedCount;

    private ArrayList<TableItem> itemListBackup;

    private ArrayList<TablePhoto> photoListBackup;

    private ArrayList<TableText> textListBackup;

    private int mMaxZOrder;

    @SuppressLint("NewApi")
    private class LoadDraftFromDatabase extends AsyncTask<Integer, Void, Void> {
        ProgressDialog dialog;
        ArrayList<TableItem> itemList = new ArrayList<TableItem>();
        ArrayList<TablePhoto> photoList = new ArrayList<TablePhoto>();
        ArrayList<TableText> textList = new ArrayList<TableText>();
        String categoryName;
        int backgroundStatus = 0;
        public Boolean mHasNotLoad;

        public LoadDraftFromDatabase() {
            mHasNotLoad = false;
        }

        public LoadDraftFromDatabase(Boolean hasNotLoad) {
            mHasNotLoad = hasNotLoad;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(NewEditPhotoActivity.this);
            dialog.setMessage(getString(R.string.loading));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Only a negative id is looked up directly; zero or any positive id ignores the value
            // and loads whatever getDraftFile returns.
            int draftUseId = Integer.valueOf(params[0]);
            db = SessionData.getWriteableDb();
            if (draftUseId < 0) {
                currentDraft = TableDraftFile.getFileByID(db, draftUseId);
                if (currentDraft != null) {
                    // Snapshot of the draft's background fields, taken before the checks below can
                    // clear the background or mark it deleted.
                    mDraftNotChange = new TableDraftFile();
                    mDraftNotChange.setBackgroundBytes(currentDraft.getBackgroundBytes());
                    mDraftNotChange.setId(currentDraft.getId());
                    mDraftNotChange.setLastUpdateTime(currentDraft.getLastUpdateTime());
                    mDraftNotChange.setBackgroundCategoryId(currentDraft.getBackgroundCategoryId());
                    mDraftNotChange.setBackgroundFileName(currentDraft.getBackgroundFileName());
                    mDraftNotChange.setIsDeleted(currentDraft.getIsDeleted());
                    mFileDraftBackup = TableFile.getFileByID(db, TableFile.getFileIdByDraftId(db, draftUseId));

                } else {
                    // Stops with nothing loaded, but onPostExecute still runs and falls back to a
                    // white background.
                    return null;
                }
            } else {
                currentDraft = TableDraftFile.getDraftFile(db);
            }

            if (currentDraft != null) {
                mBackgroundCategoryID = currentDraft.getBackgroundCategoryId();
                mBackgroundName = currentDraft.getBackgroundFileName();
                if (mBackgroundCategoryID > -1) {// background local
                    TableItemCategory cate = TableItemCategory.getCategoryById(SessionData.getWriteableDb(), mBackgroundCategoryID);
                    if (cate != null) {
                        categoryName = cate.getName();
                        int duration = cate.getDuration();
                        // Whole days since the category was downloaded; integer division
                        // truncates, so 36 hours gives 1.
                        int date = (int) ((System.currentTimeMillis() - cate
                                .getDownloadedTime()) / (1000 * 60 * 60 * 24));
                        // A duration of zero or less never expires. With a duration of 30, 31 days
                        // expires the background but exactly 30 does not.
                        if (duration > 0 && duration < date) {

                            // Status 1 means an expired background and 2 means a deleted category.
                            backgroundStatus = 1;
                            mBackgroundDrawable = null;
                            // -2 marks a background that has been dropped. It differs from -1,
                            // which the check above treats as a non-local background.
                            mBackgroundCategoryID = -2;
                            // The draft row is only cleared while the category is not yet flagged
                            // deleted.
                            if (cate.getIsDeleted() <= 0) {
                                TableDraftFile.updateBackground(SessionData
                                        .getWriteableDb(), currentDraft.getId(),
                                        null);
                                TableDraftFile.updateIsDeletedColumn(SessionData
                                        .getWriteableDb(), currentDraft.getId(),
                                        1);
                            }
                        } else if (cate.getIsDeleted() > 0) {
                            mBackgroundDrawable = null;
                            backgroundStatus = 2;
                            mBackgroundCategoryID = -2;
                            TableDraftFile.updateBackground(SessionData
                                    .getWriteableDb(), currentDraft.getId(),
                                    null);
                            TableDraftFile.updateIsDeletedColumn(SessionData
                                    .getWriteableDb(), currentDraft.getId(), 1);

                        } else {
                            TableItemProduct backgroundItem = TableItemProduct
                                    .getItemProduct(db, cate.getId(),
                                            mBackgroundName);
                            // If no product matches, mPreviewByteSave keeps whatever value it
                            // already held.
                            if (backgroundItem != null) {
                                mPreviewByteSave = backgroundItem
                                        .getItemBytes();
                            }

                            mBackgroundDrawable = DecodeImageUtil
                                    .decodeBlobToDrawable(mPreviewByteSave, -1,
                                            -1, getResources());
                        }
                    } else {
                        // The category row is gone, so the bytes saved in the draft itself are
                        // used instead.
                        mPreviewByteSave = currentDraft
                                .getBackgroundBytes();
                        mBackgroundDrawable = DecodeImageUtil
                                .decodeBlobToDrawable(mPreviewByteSave, -1,
                                        -1, getResources());
                    }
                } else { // background not local
                    mPreviewByteSave = currentDraft
                            .getBackgroundBytes();
                    mBackgroundDrawable = DecodeImageUtil
                            .decodeBlobToDrawable(mPreviewByteSave, -1,
                                    -1, getResources());
                }
                int currentDraftId = currentDraft.getId();
                ALog.e("CURRENT DRAFT ID", "ID: " + currentDraftId);
                itemList = TableItem.getAllItemsOfFile(db,
                        currentDraftId);
                photoList = TablePhoto.getAllPhotosOfFile(db,
                        currentDraftId);
                textList = TableText.getAllTextOfFile(db, currentDraftId);

                // Appended to the existing contents; the backup lists are not cleared first.
                itemListBackup.addAll(itemList);
                photoListBackup.addAll(photoList);
                textListBackup.addAll(textList);

                // These two lists run in parallel: the count at index i belongs to the identifier
                // at index i. They must always be cleared and grown together.
                mListProducrUsedCount.clear();
                mListProductUsed.clear();

                // mMaxZOrder is not reset here. It ends up as the highest z-order across items,
                // photos and texts, or its earlier value if that is higher.
                for (TableItem item : itemList) {
                    if (item.getZOrder() > mMaxZOrder) {
                        mMaxZOrder = item.getZOrder();
                    }
                    // Product usage is counted only outside edit-photo mode.
                    if (!SessionData.IS_EDIT_PHOTO) {
                        String path = item.getItemFilename();
                        // The prefix must be followed only by digits, so
                        // "__ITEMDOWNLOADEDPREFIX12" gives 12. Any other remainder makes parseInt
                        // throw NumberFormatException.
                        if (path.contains("__ITEMDOWNLOADEDPREFIX")) {
                            int itemProductId = Integer.parseInt(path.replace(
                                    "__ITEMDOWNLOADEDPREFIX", ""));
                            TableItemProduct product = TableItemProduct
                                    .getItemById(SessionData.getReadableDb(), itemProductId);

                            if (product != null) {
                                TableItemCategory cate = TableItemCategory
                                        .getCategoryById(SessionData.getReadableDb(), product.getCategoryId());
                                if (cate != null) {
                                    String productIdentifier = cate.getProductIdentifier();
                                    ALog.e("PRODUCT IDENTIFIER", productIdentifier + "___");
                                    // Each product identifier is counted once per item that uses
                                    // it. Two items from one category give a count of 2.
                                    if (!mListProductUsed.contains(productIdentifier)) {
                                        mListProductUsed.add(productIdentifier);
                                        mListProducrUsedCount.add(1);
                                    } else {
                                        int index = mListProductUsed.indexOf(productIdentifier);
                                        int count = mListProducrUsedCount.get(index);
                                        mListProducrUsedCount.set(index, count + 1);
                                    }
                                }

                            }
                        }
                    }
                }
                for (TablePhoto photo : photoList) {
                    if (photo.getZOrder() > mMaxZOrder) {
                        mMaxZOrder = photo.getZOrder();
                    }
                }
                for (TableText text : textList) {
                    if (text.getZOrder() > mMaxZOrder) {
                        mMaxZOrder = text.getZOrder();
                    }
                }
                ALog.d("LOAD LIST SIZE from draft database", "ITEM: "
                        + itemList.size() + " PHOTO: " + photoList.size()
                        + "TEXT: " + textList.size() + ", max order = "
                        + mMaxZOrder);
                photoView.loadFromDb(itemList, photoList, textList);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // A failed dismiss is only logged, so the rest of the setup still runs.
                dialog.dismiss();
            } catch (Exception e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
            ALog.e("LOAD BACKGROUND", "PATH: " + mBackgroundPath);

            if (mBackgroundDrawable != null) {
                // setBackground needs API 16; older versions use setBackgroundDrawable.
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    photoView.setBackground(mBackgroundDrawable);
                } else {
                    photoView.setBackgroundDrawable(mBackgroundDrawable);
                }
            } else {
                photoView.setBackgroundColor(Color.WHITE);
            }
            photoView.invalidate();
            // mPicturePath must not be null here. An empty string means there is no picture to
            // add.
            if (!mPicturePath.equals("")) {
                photoView.addImage(BitmapUtil.getDrawableFromSdCard(mPicturePath, getResources()),
                        ImageEntity.ImageEntityType.PHOTO);
                // After each added image the draft is saved on its own new thread, so one thread
                // is started per image.
                Runnable runner = new Runnable() {

                    @Override
                    public void run() {
                        saveImageItemDraft();
                    }

                };
                Thread t = new Thread(runner);
                t.start();
            }
            // The offset is increased before each image, so the first selected image lands at 100,
            // the second at 150, and so on.
            mTranslate = 50;

            for (String path : mListSelectPath) {
                mTranslate += 50;
                photoView.addImage(BitmapUtil.getDrawableFromSdCard(path, getResources()),
                        ImageEntity.ImageEntityType.PHOTO, mTranslate);
                Runnable runner = new Runnable() {

                    @Override
                    public void run() {
                        saveImageItemDraft();
                    }

                };
                Thread t = new Thread(runner);
                t.start();
            }
            if (mHasNotLoad) {
                // Mode 0 is MODE_PRIVATE; "image_path" defaults to empty when it was never stored.
                SharedPreferences preferences = getSharedPreferences(
                        "NewEditPhotoActivity", 0);
                String picturePath = preferences.getString("image_path", "");
                // The drawable is decoded before the empty-path check, so it is built even when it
                // goes unused.
                Drawable newImageDrawable = BitmapUtil.getDrawableFromSdCard(picturePath, getResources());
                ALog.e("LoadDraftFromDatabase", "picturePath Camera: "
                        + picturePath);
                if (!picturePath.equals("")) {
                    photoView.addImage(newImageDrawable, ImageEntity.ImageEntityType.PHOTO);
                    Runnable runner = new Runnable() {

                        @Override
                        public void run() {
                            saveImageItemDraft();
                        }

                    };
                    Thread t = new Thread(runner);
                    t.start();
                }
                ALog.e("LoadDraftFromDatabase", "photoView.getSizeImagesList(): "
                        + photoView.getSizeImagesList());

            }
            ALog.e("LoadDraftFromDatabase", "mIsGalleryBackground = " + mIsGalleryBackground + " === mBackgroundPath: " + mBackgroundPath);
            // Runs last, so a gallery background replaces the drawable or white color set above.
            if (mIsGalleryBackground) {
                addBackgroundToScreen();
            }

        }
    }

    /**
     * First load file from database, create a draft and call background task to
     * load this draft to design
     */
    @SuppressLint("NewApi")
    private class LoadFileFromDatabase extends AsyncTask<Integer, Void, Void> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(NewEditPhotoActivity.this);
            dialog.setMessage(getString(R.string.loading));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                int photoId = params[0];
                db = SessionData.getWriteableDb();
                // Copies the stored file into a new draft. Any failure is only logged, and
                // onPostExecute still runs.
                currentDraft = TableDraftFile.newDraftFileFromFile(db,
                        photoId);
                ALog.i("edit create draft id", currentDraft.getId() + "_");
            } catch (Exception e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                dialog.dismiss();
            } catch (Exception e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
            // This reads the current draft from the database again rather than using currentDraft.
            // If the copy failed, it picks up whatever draft already exists.
            TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
            if (tdf != null) {
                ALog.i("edit end draft", tdf.getId() + "_");
                // Chains the draft load only after the copy has finished; mHasNotLoad is false on
                // this path.
                new LoadDraftFromDatabase().execute(tdf.getId());
            }

        }
    }

    private class LoadFontCategory extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the background query starts.
            SessionData.PRODUCT_TYPE = "font";
        }

        @Override
        protected Void doInBackground(Void... params) {
            mFontCategoryList = TableItemCategory
                    .getAllItemCategoriesWithoutBytes(SessionData.getReadableDb(), "font");
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // Font products are loaded only after the category list is filled, so the two loads
            // never overlap.
            new LoadFontProduct().execute();
            super.onPostExecute(result);
        }
    }

}
