package com.obnorix.ui.newphotos;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;

import com.obnorix.R;
import com.obnorix.config.Define;
import com.obnorix.custom.ALog;
import com.obnorix.custom.view.PhotoView;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.db.table.TableDraftFile;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.db.table.TablePhoto;
import com.obnorix.http.HttpUtils;
import com.obnorix.newcropimage.CropImageActivity2;
import com.obnorix.ui.HomeScreenActivity;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.utils.BitmapUtil;
import com.obnorix.utils.DecodeImageUtil;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.EncodeImageUtil;
import com.obnorix.utils.SessionData;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import org.lorlatix.multitouch.controller.ImageEntity.ImageEntityType;
import org.lorlatix.multitouch.controller.ImageItem;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {

    /**
     * Static, so the flag is shared by every instance. It is reset to true after each save request
     * returns.
     */
    public static Boolean sIsNotSave = true;

    /**
     * Static and shared, set before an image is picked for a template slot. It applies to one pick
     * and is cleared after the gallery and camera results.
     */
    public static boolean mIsTemplatePhotoPress = false;

    private SQLiteDatabase db;

    public String mPicturePath;

    public Boolean isNewBackground = false;

    private Drawable mBackgroundDrawable;

    private String mBackgroundPath;

    /**
     * -1 for gallery and bundled asset backgrounds. Otherwise it is the category of the downloaded
     * product.
     */
    private int mBackgroundCategoryID;

    private String mBackgroundName;

    private String mPhotoDirPath;

    /**
     * Offset for photos added in one multi-select batch. It grows by 50 per photo.
     */
    private int mTranslate;

    private LoadDraftFromDatabase mLoadDraft;

    private String mBackgroundProductIdentifier;

    /**
     * When negative, this id is passed straight to the draft loader. Otherwise the stored draft
     * file is used.
     */
    private int mDraftUsedId;

    private ArrayList<String> mListSelectPath;

    private boolean mIsLoadingPhoto;

    private Boolean mOutHeapSize;

    public MultiTouchEntity mCurrentSelectedImg;

    private PhotoView photoView;

    /**
     * When true, the next returning result loads the draft instead of applying its own image, and
     * then clears this flag.
     */
    public boolean mHasNotLoadedDraft;

    public boolean mIsGalleryBackground;

    String IF_IS_GET_IMAGE_FROM_WEB;

    private class LoadBackgroundCategory extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Sets the shared product type before the query starts. Each loader overwrites it, so
            // the value reflects whichever loader started last.
            SessionData.PRODUCT_TYPE = "background";
        }

        @Override
        protected Void doInBackground(Void... params) {
            mBackgroundCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(
                    SessionData.getReadableDb(), "background");
            return null;
        }
    }

    private class LoadFontCategory extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SessionData.PRODUCT_TYPE = "font";
        }

        @Override
        protected Void doInBackground(Void... params) {
            mFontCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(
                    SessionData.getReadableDb(), "font");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Font products are loaded only after the font categories are available.
            new LoadFontProduct().execute();
            super.onPostExecute(result);
        }
    }

    private class LoadItemCategory extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SessionData.PRODUCT_TYPE = "stamp";
        }

        @Override
        protected Void doInBackground(Void... params) {
            mItemCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(
                    SessionData.getReadableDb(), "stamp");
            return null;
        }
    }

    /**
     * Saves the draft album after a short delay that a newer save can cancel.
     */
    private class SaveDraftToAlbum extends AsyncTask<TableAlbum, Void, Void> {
        @Override
        protected Void doInBackground(TableAlbum... draftAlbum) {
            try {
                // Skipped entirely once the activity is finishing or when mFromPrintCombini is
                // set. Only the first album argument is ever saved.
                if (!mIsActivityFinish && !mFromPrintCombini) {
                    ALog.e("sleep save", "begin sleep");
                    // The two-second wait lets a newer save cancel this one before it writes.
                    // cancelSaveDraftAsync cancels the pending task, and the flags are checked
                    // again after waking, so a burst of edits ends in a single save. A cancel that
                    // interrupts the sleep lands in the catch below and saves nothing.
                    Thread.sleep(2000);
                    if (!mIsActivityFinish && !isCancelled()) {
                        ALog.e("sleep save", "finish sleep:" + isCancelled());
                        saveToAlbum(draftAlbum[0], null);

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

    private SaveDraftToAlbum mSaveDraftAlbumAsync;

    /**
     * Dispatches results from the pickers, camera, crop, background, save and tutorial screens by
     * request code. Most branches also trigger the pending draft load first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        ALog.e("onActivityResult", "onActivityResultttttttttttttt !" + mHasNotLoadedDraft);

        // Every result clears the "is_capture_photo" flag before dispatching, whatever the request
        // code.
        SharedPreferences pref = getSharedPreferences("NewEditPhotoActivity", 0);
        pref.edit().putBoolean("is_capture_photo", false).commit();

        switch (requestCode) {

            case 1010:

                ALog.e("onActivityResult", "VIEW_FEATURE_REQUEST_CODE");

                AsyncTask<Void, Void, Void> loadItemCategory = new LoadItemCategory();
                AsyncTask<Void, Void, Void> loadBackgroundCategory = new LoadBackgroundCategory();
                AsyncTask<Void, Void, Void> loadFontCategory = new LoadFontCategory();

                // On API 11 and later the three loaders run in parallel on the thread pool, since
                // execute() would run them one after another there. Each onPreExecute overwrites
                // SessionData.PRODUCT_TYPE on this thread as it is started, so "font" is the value
                // left afterwards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    loadItemCategory.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    loadBackgroundCategory.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    loadFontCategory.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    loadItemCategory.execute();
                    loadBackgroundCategory.execute();
                    loadFontCategory.execute();
                }

                break;

            case 9990:
                ALog.e("onActivityResult", "VIEW_FEATURE_REQUEST_CODE");
                new LoadItemCategory().execute();
                break;

            case 1001:
                ALog.e("onActivityResult", "VIEW_FEATURE_REQUEST_CODE_BACKGROUND");
                new LoadBackgroundCategory().execute();
                break;

            case 9995:

                ALog.e("onActivityResult", "FACEBOOK_ALBUMS_PICKER_REQUEST_CODE");

                break;

            case 9997:

                ALog.e("onActivityResult", "GET_IMAGE_GALLERY_DEVICE_REQUEST_CODE- data: ");

                if (resultCode == RESULT_OK && data != null) {

                    String picturePath = null;
                    Uri selectedImage = data.getData();
                    // Content URIs are resolved to a file path through the MediaStore DATA column.
                    // Other schemes use the URI path directly. If the query yields no cursor, the
                    // NullPointerException is caught and picturePath stays null, so nothing is
                    // added.
                    if (selectedImage.getScheme().startsWith("content")) {
                        String[] filePathColumn = {
                            MediaStore.Images.Media.DATA
                        };
                        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn,
                                null, null, null);
                        try {
                            cursor.moveToFirst();
                        } catch (NullPointerException npe) {
                            ALog.e("TAG", "ERROR = " + npe.getMessage());
                        }
                        ALog.e("onActivityResult", "cursor.moveToFirst()");
                        if (cursor != null && cursor.getCount() > 0) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            picturePath = cursor.getString(columnIndex);
                            cursor.close();
                        }
                    } else {
                        picturePath = selectedImage.getPath();
                    }

                    if (picturePath != null) {

                        // Any draft load still in progress is dismissed and cancelled, so it
                        // cannot overwrite the newly picked image.
                        if (mLoadDraft != null) {
                            mLoadDraft.dialog.dismiss();
                            mLoadDraft.cancel(true);
                        }

                        // While a draft is still waiting to load, the picked image is not placed
                        // on the canvas. The draft is reloaded instead, and the path is kept in
                        // mPicturePath unless a template was pressed, which gets an error dialog.
                        if (mHasNotLoadedDraft) {
                            mHasNotLoadedDraft = false;

                            if (mIsTemplatePhotoPress) {
                                mIsTemplatePhotoPress = false;
                                DialogUtil.showDialog(NewEditPhotoActivity.this,
                                        R.string.error,
                                        R.string.get_image_error_message)
                                        .show();
                            } else {
                                mPicturePath = picturePath;
                            }

                            // A negative mDraftUsedId is passed to the loader as is. Otherwise
                            // mDraftUsedId is ignored and the stored draft file's id is used, and
                            // nothing loads if there is none. The same rule repeats in every
                            // branch below.
                            if (mDraftUsedId < 0) {
                                new LoadDraftFromDatabase(true).execute(mDraftUsedId);
                                ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
                            } else {
                                TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData
                                        .getWriteableDb());
                                if (tdf != null) {
                                    new LoadDraftFromDatabase(true).execute(tdf.getId());
                                    ALog.e("onActivityResult", "mRunDraft true");
                                }
                            }

                        } else {

                            if (picturePath != null) {

                                // Paths containing the IF_IS_GET_IMAGE_FROM_WEB marker are
                                // downloaded by LoadingPhotoFb, and only when a connection is
                                // available. All others are read from storage.
                                if (picturePath.indexOf(IF_IS_GET_IMAGE_FROM_WEB) == -1) {

                                    ImageItem image = (ImageItem) photoView.getCurrentSelectedImg();

                                    if (image != null) {

                                        // When the selected item is a template slot, the picked
                                        // image goes to the crop dialog to fill that slot instead
                                        // of being added as a new photo.
                                        if (image.isTemplate()) {

                                            openCropDialog(BitmapUtil.getBitmapFromSdCard(
                                                    picturePath, getResources()));

                                        } else {

                                            photoView.addImage(BitmapUtil.getDrawableFromSdCard(
                                                    picturePath, getResources()),
                                                    ImageEntityType.PHOTO);
                                        }

                                    } else {
                                        photoView.addImage(BitmapUtil.getDrawableFromSdCard(
                                                picturePath, getResources()),
                                                ImageEntityType.PHOTO);
                                    }

                                    // The draft is saved off the UI thread after the canvas
                                    // change. The same pattern follows every add below.
                                    Runnable runner = new Runnable() {

                                        @Override
                                        public void run() {
                                            saveImageItemDraft();

                                        }
                                    };
                                    Thread t = new Thread(runner);
                                    t.start();

                                } else {
                                    // load image from the web
                                    if (HttpUtils.internetAvailable(NewEditPhotoActivity.this)) {
                                        new LoadingPhotoFb().execute(picturePath);
                                    } else {
                                        DialogUtil.showDialog(NewEditPhotoActivity.this,
                                                R.string.error,
                                                R.string.internet_error_message).show();
                                    }
                                }
                            }
                        }

                        ALog.e("onActivityResult", "photoView.toString(): " + picturePath);
                    }

                } else {
                    if (mHasNotLoadedDraft) {
                        mHasNotLoadedDraft = false;

                        if (mDraftUsedId < 0) {
                            new LoadDraftFromDatabase(true).execute(mDraftUsedId);

                            ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
                        } else {
                            TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData
                                    .getWriteableDb());
                            if (tdf != null) {
                                new LoadDraftFromDatabase(true).execute(tdf.getId());
                                ALog.e("onActivityResult", "mRunDraft true");
                            }
                        }
                    }
                }

                mIsTemplatePhotoPress = false;
                break;

            case 9998:

                ALog.e("onActivityResult", "CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, mPhotoDirPath: "
                        + mPhotoDirPath);
                // Any result other than RESULT_CANCELED is treated as a captured photo.
                if (resultCode != RESULT_CANCELED) {
                    ALog.e("RESULT_CANCELED", "RESULT_CANCELED false");
                    // mPhotoDirPath is null when the activity was recreated while the camera was
                    // open. The capture path is then restored from the "image_path" preference.
                    if (mPhotoDirPath == null) {
                        SharedPreferences prefs = getSharedPreferences("NewEditPhotoActivity", 0);
                        mPhotoDirPath = prefs.getString("image_path", "");
                    }
                    if (mHasNotLoadedDraft) {
                        mHasNotLoadedDraft = false;
                        if (mLoadDraft != null) {
                            mLoadDraft.dialog.dismiss();
                            mLoadDraft.cancel(true);
                        }
                        if (mIsTemplatePhotoPress) {
                            mIsTemplatePhotoPress = false;
                            DialogUtil.showDialog(NewEditPhotoActivity.this,
                                    R.string.error,
                                    R.string.get_image_error_message)
                                    .show();
                        } else {
                            mPhotoDirPath = null;
                        }
                        if (mDraftUsedId < 0) {
                            new LoadDraftFromDatabase(true).execute(mDraftUsedId);
                            ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
                        } else {
                            TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData
                                    .getWriteableDb());
                            if (tdf != null) {
                                new LoadDraftFromDatabase(true).execute(tdf.getId());
                                ALog.e("onActivityResult", "mRunDraft true");
                            }
                        }

                    } else {
                        // Decoding or adding the captured file can fail. The exception is logged
                        // and the canvas is left unchanged.
                        try {
                            ImageItem image = (ImageItem) photoView.getCurrentSelectedImg();

                            if (image != null) {

                                if (image.isTemplate()) {

                                    openCropDialog(BitmapUtil.getBitmapFromSdCard(mPhotoDirPath,
                                            getResources()));

                                } else {
                                    photoView.addImage(BitmapUtil.getDrawableFromSdCard(
                                            mPhotoDirPath, getResources()), ImageEntityType.PHOTO);
                                }

                            } else {
                                photoView.addImage(BitmapUtil.getDrawableFromSdCard(mPhotoDirPath,
                                        getResources()), ImageEntityType.PHOTO);
                            }

                            Runnable runner = new Runnable() {

                                @Override
                                public void run() {
                                    saveImageItemDraft();

                                }
                            };
                            Thread t = new Thread(runner);
                            t.start();
                        } catch (Exception e) {
                            ALog.e("TAG", "ERROR = " + e.getMessage());
                        }
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    if (mHasNotLoadedDraft) {
                        mHasNotLoadedDraft = false;

                        if (mDraftUsedId < 0) {
                            new LoadDraftFromDatabase(true).execute(mDraftUsedId);
                            ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
                        } else {
                            TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData
                                    .getWriteableDb());
                            if (tdf != null) {
                                new LoadDraftFromDatabase(true).execute(tdf.getId());
                                ALog.e("onActivityResult", "mRunDraft true");
                            }
                        }
                    }
                    ALog.e("RESULT_CANCELED", "RESULT_CANCELED false");
                }
                mIsTemplatePhotoPress = false;

                break;

            case 9999:
                ALog.e("onActivityResult", "BACKGROUND_REQUEST_CODE");
                if (resultCode == RESULT_OK && data != null) {

                    // The current background is pushed before being replaced, so the change can be
                    // undone. The same push happens for gallery backgrounds under request 1000.
                    photoView.pushChangeBackgroundToStack(mBackgroundDrawable);
                    isNewBackground = true;

                    String name = data.getStringExtra("path");

                    mIsGalleryBackground = data.getBooleanExtra("is_gallery", false);

                    // Gallery backgrounds have no category or name: the category id is -1 and the
                    // name is empty, and the path is kept as returned.
                    if (mIsGalleryBackground) {
                        mBackgroundPath = name;
                        mBackgroundCategoryID = -1;
                        mBackgroundName = "";

                        if (mHasNotLoadedDraft) {
                            mHasNotLoadedDraft = false;

                            if (mDraftUsedId < 0) {
                                new LoadDraftFromDatabase(true).execute(mDraftUsedId);
                                ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
                            } else {
                                TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData
                                        .getWriteableDb());
                                if (tdf != null) {
                                    new LoadDraftFromDatabase(true).execute(tdf.getId());
                                    ALog.e("onActivityResult", "mRunDraft true");
                                }
                            }

                        } else {

                            addBackgroundToScreen();

                        }

                        ALog.e("onActivityResult", "BACKGROUND_REQUEST_CODE mIsGalleryBackground");
                    } else {
                        ALog.e("onActivityResult", "BACKGROUND_REQUEST_CODE NOT NOT mIsGalleryBackground");
                        float screenWidth = photoView.getWidth();
                        float screenHeight = photoView.getHeight();

                        // Downloaded backgrounds arrive as "__ITEMDOWNLOADEDPREFIX" followed by
                        // the numeric product id. The image bytes, category and name come from the
                        // product row, and the product identifier comes from its category.
                        if (name.contains("__ITEMDOWNLOADEDPREFIX")) {
                            mBackgroundPath = name;
                            TableItemProduct toSaveItemObject = TableItemProduct.getItemById(
                                    SessionData.getReadableDb(),
                                    Integer.parseInt(mBackgroundPath.replace(
                                            "__ITEMDOWNLOADEDPREFIX", "")));

                            byte[] imgbg = toSaveItemObject.getItemBytes();
                            // The background is decoded at the size of photoView, not the device
                            // screen.
                            mBackgroundDrawable = DecodeImageUtil.decodeBlobToDrawable(imgbg,
                                    (int) screenWidth, (int) screenHeight, getResources());
                            mBackgroundCategoryID = toSaveItemObject.getCategoryId();
                            mBackgroundName = toSaveItemObject.getName();
                            try {
                                TableItemCategory cate = TableItemCategory.getCategoryById(SessionData.getReadableDb(),
                                        toSaveItemObject.getCategoryId());
                                final String productIdentifier = cate.getProductIdentifier();
                                ALog.e("PRODUCT IDENTIFIER", productIdentifier + "___");

                                mBackgroundProductIdentifier = productIdentifier;
                                Runnable runner = new Runnable() {

                                    @Override
                                    public void run() {
                                        updateBackgroundDraft();

                                    }
                                };
                                Thread t = new Thread(runner);
                                t.start();
                            } catch (java.lang.IllegalArgumentException e) {
                                ALog.i("Failure delivering result ResultInfo",
                                        "Failure delivering result ResultInfo");
                            }
                        } else {
                            // Any other name is a bundled asset under "background/". Like gallery
                            // backgrounds, it has category -1 and an empty name.
                            mBackgroundPath = "background/" + name;
                            AssetManager assests = getAssets();
                            InputStream stream;
                            try {
                                stream = assests.open(mBackgroundPath);
                                mBackgroundDrawable = DecodeImageUtil.decodeStreamToDrawable(stream,
                                        (int) screenWidth, (int) screenHeight, getResources());
                                mBackgroundCategoryID = -1;
                                mBackgroundName = "";

                                Runnable runner = new Runnable() {

                                    @Override
                                    public void run() {
                                        updateBackgroundDraft();

                                    }
                                };
                                Thread t = new Thread(runner);
                                t.start();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }

                        // A failed decode leaves a plain white background. setBackground needs API
                        // 16, so older devices use the deprecated setter.
                        if (mBackgroundDrawable != null) {
                            if (Build.VERSION.SDK_INT >= 16) {
                                photoView.setBackground(mBackgroundDrawable);
                            } else {
                                photoView.setBackgroundDrawable(mBackgroundDrawable);
                            }
                        } else {
                            photoView.setBackgroundColor(Color.WHITE);
                        }
                    }

                } else if (resultCode == RESULT_CANCELED) {
                    if (mHasNotLoadedDraft) {
                        mHasNotLoadedDraft = false;

                        if (mDraftUsedId < 0) {
                            new LoadDraftFromDatabase(true).execute(mDraftUsedId);
                            ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
                        } else {
                            TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData
                                    .getWriteableDb());
                            if (tdf != null) {
                                new LoadDraftFromDatabase(true).execute(tdf.getId());
                                ALog.e("onActivityResult", "mRunDraft true");
                            }
                        }
                    }
                    ALog.e("RESULT_CANCELED", "RESULT_CANCELED false");
                }
                // Whatever the result, the product type goes back to "stamp" and the stamp
                // categories are reloaded.
                SessionData.PRODUCT_TYPE = "stamp";
                new LoadItemCategory().execute();
                break;

            case 1000:
                ALog.e("onActivityResult", "GET_BACKGROUND_GALLERY_REQUEST_CODE");
                if (resultCode == RESULT_OK && data != null) {

                    String picturePath;
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {
                        MediaStore.Images.Media.DATA
                    };
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null,
                            null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    photoView.pushChangeBackgroundToStack(mBackgroundDrawable);
                    isNewBackground = true;
                    showBackgroundFromGallery(picturePath);
                } else if (resultCode == RESULT_CANCELED && mHasNotLoadedDraft) {
                    mHasNotLoadedDraft = false;

                    if (mDraftUsedId < 0) {
                        new LoadDraftFromDatabase(true).execute(mDraftUsedId);
                        ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
                    } else {
                        TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData
                                .getWriteableDb());
                        if (tdf != null) {
                            new LoadDraftFromDatabase(true).execute(tdf.getId());
                            ALog.e("onActivityResult", "mRunDraft true");
                        }
                    }
                }
                break;

            case 9994:
                ALog.e("onActivityResult", "SAVE_PHOTO_REQUEST_CODE");
                // A successful save ends editing. The draft is deleted, and HomeScreenActivity is
                // brought back with CLEAR_TOP | SINGLE_TOP so the editor leaves the back stack.
                if (resultCode == RESULT_OK) {
                    ALog.i("SAVE_PHOTO_REQUEST_CODE", "RESULT_OK");
                    deleteDraft();
                    Intent i = new Intent(NewEditPhotoActivity.this, HomeScreenActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    finish();
                } else {
                    ALog.i("SAVE_PHOTO_REQUEST_CODE", "RESULT_CANCEL");
                }

                // Reset whether the save succeeded or was cancelled.
                sIsNotSave = true;
                break;

            case 9993:
                // The crop target is the item selected now. If nothing is selected, an OK result
                // only shows an error.
                mCurrentSelectedImg = photoView.getCurrentSelectedImg();
                ALog.e("onActivityResult", "CROP_PHOTO_REQUEST_CODE \n" + SessionData.getScaleImage()
                        + "\n" + SessionData.getRotationImage());
                // The draft is reloaded here for any crop result, unless the "draft_empty"
                // preference is set.
                if (mHasNotLoadedDraft) {
                    mHasNotLoadedDraft = false;
                    SharedPreferences prefs = getSharedPreferences("NewEditPhotoActivity", 0);
                    ALog.e("draft_empty", prefs.getBoolean("draft_empty", false) + "");
                    if (!prefs.getBoolean("draft_empty", false)) {
                        if (mDraftUsedId < 0) {
                            new LoadDraftFromDatabase(true).execute(mDraftUsedId);
                            ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);

                        } else {
                            TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData
                                    .getWriteableDb());
                            if (tdf != null) {
                                new LoadDraftFromDatabase(true).execute(tdf.getId());
                                ALog.e("onActivityResult", "mRunDraft true");
                            }
                        }
                    }
                }
                Bitmap bitmap;
                if (resultCode == RESULT_OK) {
                    ALog.i("ON RESULT", "CROP_PHOTO_REQUEST_CODE OK");
                    if (mCurrentSelectedImg == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        builder.setTitle("Error")
                                .setMessage(R.string.msg_error_crop)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                    }
                                });
                        AlertDialog alert = builder.create();

                        alert.show();

                    } else {

                        try {

                            bitmap = CropImageActivity2.getCroppedBitmap();

                            // A template slot keeps its own width and height, so the crop is
                            // resized to fit the slot.
                            if (((ImageItem) mCurrentSelectedImg).isTemplate()) {
                                ALog.i("newedit", "photo temp drawable:" + mCurrentSelectedImg.getHeight());
                                bitmap = resizeBitMapTemplate(bitmap, mCurrentSelectedImg.getWidth(),
                                        mCurrentSelectedImg.getHeight());
                                ALog.i("newedit", "photo temp bitmap:" + bitmap.getHeight());
                            } else {
                                // A free photo is scaled back by the inverse of the scale used for
                                // cropping. Example: a scale of 2.0 gives a factor of 0.5.
                                bitmap = resizeBitMap(bitmap, 1.0f / SessionData.getScaleImage());
                            }
                            if (bitmap != null) {
                                // The shared cropped bitmap is cleared only after a usable result
                                // exists.
                                CropImageActivity2.clearCroppedBitmap();
                                Drawable result = new BitmapDrawable(getResources(), bitmap);
                                final long id = ((ImageItem) mCurrentSelectedImg).getId();
                                // The index is taken before setCroppedImaged. The drawable is then
                                // read back from that slot, so the bytes written to TablePhoto are
                                // the ones the view actually holds, not the local result.
                                int index = photoView.getmImages().indexOf(mCurrentSelectedImg);
                                photoView.setCroppedImaged(mCurrentSelectedImg, result);
                                Drawable d = ((ImageItem) photoView.getmImages().get(index))
                                        .getmDrawable();
                                ALog.i("crop result", "drawable :" + result.getIntrinsicHeight() + " d:"
                                        + d.getIntrinsicHeight());

                                final byte[] photoData = EncodeImageUtil.encodeDrawable(d);

                                Runnable runner = new Runnable() {

                                    @Override
                                    public void run() {
                                        // The stored photo gets the cropped bytes and stops being
                                        // a template. A delayed draft save then replaces any save
                                        // still pending.
                                        TablePhoto.updatePhotoBytes(db, (int) id, photoData);
                                        TablePhoto.updateIsTemplate(db, (int) id, false);

                                        TableAlbum draftAlbum = TableAlbum.getDraftAlbum(db);
                                        cancelSaveDraftAsync();

                                        mSaveDraftAlbumAsync = new SaveDraftToAlbum();
                                        mSaveDraftAlbumAsync.execute(draftAlbum);
                                        ALog.e("save draft to album", "updatePhotoBytes CROP");

                                    }
                                };
                                Thread t = new Thread(runner);
                                t.start();

                                displayBar();

                            }
                        } catch (java.lang.IllegalArgumentException e) {
                            ALog.i("Failure delivering result ResultInfo",
                                    "Failure delivering result ResultInfo");
                        }
                    }
                } else {
                    ALog.i("ON RESULT", "CROP_PHOTO_REQUEST_CODE CANCEL");
                }
                break;
            case 9996:

                ALog.e("onActivityResult", "GET_IMAGE_GALLERY_REQUEST_CODE- data: ");

                if (resultCode == RESULT_OK && data != null) {
                    // Cancel any running draft load before the multi-select result is handled.
                    if (mLoadDraft != null) {
                        mLoadDraft.dialog.dismiss();
                        mLoadDraft.cancel(true);
                    }
                    mListSelectPath = data.getStringArrayListExtra("gallery_list_path");

                    // As with a single pick, a pending draft takes priority. The selected paths
                    // are kept in mListSelectPath but are not added here.
                    if (mHasNotLoadedDraft) {
                        mHasNotLoadedDraft = false;

                        if (mIsTemplatePhotoPress) {
                            mIsTemplatePhotoPress = false;
                            DialogUtil.showDialog(NewEditPhotoActivity.this,
                                    R.string.error,
                                    R.string.get_image_error_message)
                                    .show();
                        }

                        if (mDraftUsedId < 0) {
                            new LoadDraftFromDatabase(true).execute(mDraftUsedId);
                            ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
                        } else {
                            TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData
                                    .getWriteableDb());
                            if (tdf != null) {
                                new LoadDraftFromDatabase(true).execute(tdf.getId());
                                ALog.e("onActivityResult", "mRunDraft true");
                            }
                        }

                    } else {

                        mTranslate = 0;

                        new AsyncTask<Void, Drawable, Void>() {

                            private ProgressDialog dialog;

                            private Boolean outMaxImage = false;

                            private int count = 0;

                            @Override
                            protected void onPreExecute() {
                                dialog = new ProgressDialog(NewEditPhotoActivity.this);
                                dialog.setMessage(getResources().getString(R.string.loading));
                                dialog.setCancelable(false);
                                dialog.show();

                            }

                            @Override
                            protected Void doInBackground(Void... params) {
                                mIsLoadingPhoto = true;
                                int numberPhoto = photoView.getNumberPhoto();

                                for (int i = 0; i < mListSelectPath.size(); i++) {
                                    String path = mListSelectPath.get(i);
                                    // This counts the photos already on the canvas plus the one
                                    // about to be added. Example: max 10, 8 photos present, 3
                                    // selected: i=0 gives 9, i=1 gives 10, i=2 gives 11 and stops,
                                    // so only two are added and the limit dialog shows afterwards.
                                    // NOT_LIMIT_IMAGE disables the check.
                                    if ((i + numberPhoto + 1) > Define.NUMBER_IMAGE_ADD_MAX
                                            && !Define.NOT_LIMIT_IMAGE) {
                                        outMaxImage = true;
                                        mIsLoadingPhoto = false;
                                        break;
                                    }
                                    // mIsLoadingPhoto is cleared either on the last path or when
                                    // the limit is hit. onPostExecute clears it again in case the
                                    // list was empty.
                                    if (i == mListSelectPath.size() - 1) {
                                        mIsLoadingPhoto = false;
                                    }
                                    // Each file is decoded on the worker thread and handed to
                                    // onProgressUpdate, which adds it on the UI thread.
                                    publishProgress(BitmapUtil.getDrawableFromSdCard(path,
                                            getResources()));
                                }
                                return null;
                            }

                            @Override
                            protected void onProgressUpdate(Drawable... values) {

                                // When mOutHeapSize is set, decoded images are dropped. The error
                                // dialog appears only for the first one, because count gates it.
                                if (mOutHeapSize) {
                                    if (count == 0) {

                                        DialogUtil.showDialog(NewEditPhotoActivity.this,
                                                getString(R.string.error),
                                                getString(R.string.out_heap_size),
                                                new DialogUtil.DialogOnClickListener() {

                                                    @Override
                                                    public void onOKButtonOnClick() {

                                                    }
                                                });
                                    }
                                    count++;
                                } else {
                                    // Each added photo is shifted 50 further than the previous one
                                    // in this batch, so they don't stack exactly: the first lands
                                    // at 50, the second at 100. mTranslate is reset to 0 before
                                    // the task starts.
                                    mTranslate += 50;
                                    ImageItem image = (ImageItem) photoView
                                            .getCurrentSelectedImg();
                                    if (image != null) {
                                        // With a template slot selected, each image is offered to
                                        // the crop dialog rather than added.
                                        if (image.isTemplate()) {
                                            openCropDialog(EncodeImageUtil.drawableToBitmap(
                                                    values[0]));
                                        } else {
                                            photoView.addImage(values[0], ImageEntityType.PHOTO,
                                                    mTranslate);
                                        }
                                    } else {
                                        photoView.addImage(values[0], ImageEntityType.PHOTO,
                                                mTranslate);
                                    }

                                    Runnable runner = new Runnable() {

                                        @Override
                                        public void run() {
                                            saveImageItemDraft();

                                        }
                                    };
                                    Thread t = new Thread(runner);
                                    t.start();

                                }

                                super.onProgressUpdate(values);
                            }

                            @Override
                            protected void onPostExecute(Void result) {

                                dialog.dismiss();

                                mIsLoadingPhoto = false;
                                // The limit dialog reports the maximum number of images, not how
                                // many were skipped.
                                if (outMaxImage && !Define.NOT_LIMIT_IMAGE) {
                                    DialogUtil
                                            .showDialog(
                                                    NewEditPhotoActivity.this,
                                                    getString(R.string.error),
                                                    String.format(
                                                            getString(R.string.larger_than_max),
                                                            Define.NUMBER_IMAGE_ADD_MAX),
                                                    new DialogUtil.DialogOnClickListener() {

                                                        @Override
                                                        public void onOKButtonOnClick() {

                                                        }
                                                    });

                                }
                                super.onPostExecute(result);
                            }
                        }.execute();

                    }

                } else {

                    // A failed or empty multi-select shows an error and still triggers any pending
                    // draft load.
                    DialogUtil.alert(getApplicationContext(), getString(R.string.get_image_error));

                    if (mHasNotLoadedDraft) {
                        mHasNotLoadedDraft = false;

                        if (mDraftUsedId < 0) {
                            new LoadDraftFromDatabase(true).execute(mDraftUsedId);
                            ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
                        } else {
                            TableDraftFile tdf = TableDraftFile.getDraftFile(SessionData
                                    .getWriteableDb());
                            if (tdf != null) {
                                new LoadDraftFromDatabase(true).execute(tdf.getId());
                                ALog.e("onActivityResult", "mRunDraft true");
                            }
                        }
                    }

                }

                // The template-press flag is cleared after every gallery result, so it applies to
                // one pick only.
                mIsTemplatePhotoPress = false;

                break;

            case 255:
                ALog.e("onActivityResult", "GET_FONT_REQUEST_CODE");
                AsyncTask<Void, Void, Void> loadFont = new LoadFontCategory();
                loadFont.execute();
                break;

            case 9991:

                ALog.e("onActivityResult", "FIRST_TUTORIAL_REQUEST_CODE");
                // After the first tutorial, first use is turned off and persisted under "first" in
                // the PAPE_PREFS file.
                SharedPreferences preferences = getSharedPreferences(SessionData.PAPE_PREFS, 0);
                SharedPreferences.Editor editor = preferences.edit();
                SessionData.setFirstUse(false);
                editor.putBoolean("first", SessionData.isFirstUse());
                editor.commit();
                // Window animations are turned off when returning from the tutorial screens.
                getWindow().setWindowAnimations(0);

                break;

            case 9992:
                ALog.e("onActivityResult", "RESULT CANCEL");
                getWindow().setWindowAnimations(0);
                break;

            default:
                break;

        }

    }

}
