package com.obnorix.ui.newphotos;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.ViewSwitcher;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.view.PhotoView;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.db.table.TableDraftFile;
import com.obnorix.db.table.TableItem;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.db.table.TablePhoto;
import com.obnorix.db.table.TableTemplateFile;
import com.obnorix.db.table.TableText;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.newphotos.newUI.CirclePageIndicator;
import com.obnorix.ui.newphotos.newUI.ScreenSlidePageFragment;
import com.obnorix.utils.CameraRollUtil;
import com.obnorix.utils.DecodeImageUtil;
import com.obnorix.utils.DownloadUtil;
import com.obnorix.utils.SessionData;
import java.util.ArrayList;
import java.util.Calendar;
import org.lorlatix.multitouch.controller.ImageEntity;
import org.lorlatix.multitouch.controller.ImageItem;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {


    private ViewPager mItemPager;

    private PhotoView photoView;
    public byte[] mPreviewByteSave;

    private String mBackgroundName;
    private Drawable mBackgroundDrawable;
    private int mBackgroundCategoryID;

    private SaveDraftToAlbum mSaveDraftAlbumAsync;

    /**
     * Saves the current draft into the album passed as album[0] after a delay. It is skipped
     * entirely when the activity is finishing or mFromPrintCombini is set.
     */
    private class SaveDraftToAlbum extends AsyncTask<TableAlbum, Void, Void> {

        @Override
        protected Void doInBackground(TableAlbum... album) {

            try {
                // Debounced save. The task waits two seconds and then checks again. If the
                // activity finishes or the task is cancelled during the wait, nothing is written.
                // A cancel(true) that interrupts the sleep ends up in the catch below, which also
                // skips the save.
                if (!mIsActivityFinish && !mFromPrintCombini) {
                    ALog.e("sleep save", "begin sleep");
                    Thread.sleep(2000);
                    if (!mIsActivityFinish && !isCancelled()) {
                        ALog.e("sleep save", "finish sleep:" + isCancelled());
                        saveToAlbum(album[0], null);
                        ALog.i("AsyncTask", "not cancel");
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt here means the task was cancelled while it waited, so returning
                // without saving is the intended result.
                ALog.e("sleep save", "exception sleep");
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
            return null;
        }
    }


    /**
     * Loads a saved template by id, restores its background and layers into photoView, and then
     * starts a fresh draft based on it.
     */
    @SuppressLint("NewApi")
    private class LoadTemplateFromDatabase extends AsyncTask<Integer, Void, Void> {
        ArrayList<TableItem> itemList;
        ArrayList<TablePhoto> photoList;
        ArrayList<TableText> textList;
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(NewEditPhotoActivity.this);
            dialog.setMessage(getString(R.string.loading));
            // The dialog cannot be cancelled, so the user cannot interact with photoView until the
            // template has finished loading.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            int tempUseId = params[0];

            // db is kept in the field because onPostExecute and the insert thread below reuse it.
            db = SessionData.getWriteableDb();
            TableTemplateFile currentTemplate = TableTemplateFile.getTemplateByID(db,
                    tempUseId);

            Log.e("currentTemplate", tempUseId + " - currentTemplate: " + currentTemplate);
            if (currentTemplate != null) {
                TableTemplateFile.updateLastUseTime(db, tempUseId);
                mBackgroundCategoryID = currentTemplate.getBackgroundCategoryId();
                mBackgroundName = currentTemplate.getBackgroundFileName();
                mPreviewByteSave = currentTemplate.getBackgroundBytes();
                mBackgroundDrawable = DecodeImageUtil.decodeBlobToDrawable(
                        mPreviewByteSave, photoView.getWidth(), photoView.getHeight(),
                        getResources());

                Log.e("CURRENT TEMPLATE ID", "ID: " + mTemplateId);
                itemList = TableItem.getAllItemsOfTemplate(db, mTemplateId);
                photoList = TablePhoto.getAllPhotosOfTemplate(db, mTemplateId);
                textList = TableText.getAllTextOfTemplate(db, mTemplateId);

                // Usage counts are rebuilt from the template's items. Clearing first stops a
                // second load from adding onto the previous totals.
                mListProducrUsedCount.clear();
                mListProductUsed.clear();

                // mMaxZOrder ends up as the highest z-order across items, photos and texts. It is
                // never reset here, so it can only grow across loads.
                for (TableItem item : itemList) {
                    if (item.getZOrder() > mMaxZOrder) {
                        mMaxZOrder = item.getZOrder();
                    }
                    // Product usage is only counted when not editing an existing photo. The
                    // z-order scan above runs either way.
                    if (!SessionData.IS_EDIT_PHOTO) {
                        String path = item.getItemFilename();
                        // Downloaded items are stored under "__ITEMDOWNLOADEDPREFIX" followed by
                        // the product id, the same name built in the click handlers below.
                        // Stripping the prefix must leave only digits, or parseInt throws
                        // NumberFormatException and aborts the whole load.
                        if(path != null && path.contains("__ITEMDOWNLOADEDPREFIX")){
                            path = path.replace("__ITEMDOWNLOADEDPREFIX", "");
                            int intPath = Integer.parseInt(path);
                            TableItemProduct product = TableItemProduct.getItemById(
                                    SessionData.getReadableDb(), intPath);
                            // Items whose product or category no longer exists in the database are
                            // left out of the usage counts rather than failing the load.
                            if(product != null){
                                TableItemCategory cate = TableItemCategory.getCategoryById(
                                        SessionData.getReadableDb(),
                                        product.getCategoryId());
                                if(cate != null){
                                    String productIdentifier = cate.getProductIdentifier();
                                    ALog.e("PRODUCT IDENTIFIER", productIdentifier + "___");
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
                ALog.d("LOAD LIST SIZE from draft database", "ITEM: " + itemList.size()
                        + " PHOTO: " + photoList.size() + "TEXT: " + textList.size()
                        + ", max order = " + mMaxZOrder);
                photoView.loadTemplateFromDb(itemList, photoList, textList);

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissing can throw if the activity window is already gone by the time the task
            // finishes. That must not stop the background from being applied.
            try{
                dialog.dismiss();
            }
            catch(Exception ex){
                ALog.e("TAG", "ERROR = " + ex.getMessage());
            }

            if (mBackgroundDrawable != null) {
                // View.setBackground exists only from API 16. Older versions need the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= 16) {
                    photoView.setBackground(mBackgroundDrawable);
                } else {
                    photoView.setBackgroundDrawable(mBackgroundDrawable);
                }
            } else {
                // White is the fallback when no template was found or its background did not
                // decode.
                photoView.setBackgroundColor(Color.WHITE);
            }
            photoView.invalidate();

            // Each load creates a new draft with the next free id instead of overwriting an
            // existing draft.
            currentDraft = new TableDraftFile();
            currentDraft.setId(TableDraftFile.getNextDraftFileId(db));
            Calendar c = Calendar.getInstance();
            currentDraft.setCreatedTime(c.getTime().toString());
            currentDraft.setLastUpdateTime(c.getTime().toString());
            currentDraft.setBackgroundBytes(mPreviewByteSave);
            currentDraft.setBackgroundCategoryId(mBackgroundCategoryID);
            currentDraft.setBackgroundFileName(mBackgroundName);

            // Database writes run on a separate thread. The draft row is inserted before its image
            // items, and the album save is only scheduled afterwards.
            Runnable runner = new Runnable() {

                @Override
                public void run() {
                    TableDraftFile.insertFile(db, currentDraft);
                    ArrayList<MultiTouchEntity> mImages = photoView.getmImages();
                    // Every entity in photoView is cast to ImageItem. Any other MultiTouchEntity
                    // type here would throw ClassCastException.
                    if (mImages != null && !mImages.isEmpty()) {
                        for (MultiTouchEntity entity : mImages) {
                            insertImageItem((ImageItem) entity);
                        }
                    }
                    // No album save is scheduled while mIsLoadingPhoto is set.
                    if (!mIsLoadingPhoto) {
                        TableAlbum draftAlbum = TableAlbum.getDraftAlbum(db);
                        cancelSaveDraftAsync();
                        // Reassigning the field drops the only reference to the earlier task, so
                        // cancelSaveDraftAsync has to run first.
                        mSaveDraftAlbumAsync = new SaveDraftToAlbum();
                        mSaveDraftAlbumAsync.execute(draftAlbum);
                        ALog.e("save draft to album", "load template");

                    }
                }
            };
            Thread t = new Thread(runner);
            t.start();
        }
    }

    /**
     * Downloads a background image, writes it to the camera roll, and decodes it back from that
     * file scaled to photoView's size.
     */
    private class LoadingBackgroundFromWeb extends AsyncTask<String, Void, Drawable> {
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
            String url = params[0];
            ALog.e("", "LoadingBackgroundFromWeb url: " + url);
            Drawable drawable = DownloadUtil.loadImageFromWebOperations(url, true);

            String path = CameraRollUtil.saveDrawableToCameraRoll(
                    NewEditPhotoActivity.this, drawable);

            float screenW = photoView.getWidth();
            float screenH = photoView.getHeight();

            return DecodeImageUtil.decodeFileToDrawable(NewEditPhotoActivity.this,
                    path, screenW, screenH);

        }

        @Override
        protected void onPostExecute(Drawable result) {
            try{
                dialog.dismiss();
            }
            catch(Exception ex){
                ALog.e("TAG", "ERROR = " + ex.getMessage());
            }

            // A null result leaves the current background and mBackgroundDrawable unchanged.
            if (result != null) {

                mBackgroundDrawable = result;
                if (Build.VERSION.SDK_INT >= 16) {
                    photoView.setBackground(mBackgroundDrawable);
                } else {
                    photoView.setBackgroundDrawable(mBackgroundDrawable);
                }

            }
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * mListProductUsed and mListProducrUsedCount are parallel lists. The count at index i belongs
     * to the identifier at index i, so both must always be added to or cleared together.
     */
    private ArrayList<String> mListProductUsed;
    private ArrayList<Integer> mListProducrUsedCount;

    /**
     * Loads the products of one category without their image bytes and fills the item pager and
     * picker views. The bytes are fetched only when a product is tapped.
     */
    private class LoadItemProductNew extends AsyncTask<Void, Void, Void> {
        private final View view;
        private final int cateId;
        LoadItemImages loadItemImagesAsync;
        private String cateProductIdentifier;
        private ArrayList<TableItemProduct> itemProductList;

        public LoadItemProductNew(View v, int cateId,
                String cateProductId) {
            this.view = v;
            this.cateId = cateId;
            this.cateProductIdentifier = cateProductId;
        }

        @Override
        protected void onCancelled() {
            if (loadItemImagesAsync != null) {
                loadItemImagesAsync.cancel(true);
            }
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ALog.e("LoadItemProduct", "start_doInBackground");
            // Only metadata is loaded here. Image bytes are read per product in the click
            // handlers, which keeps this query small for large categories.
            itemProductList = TableItemProduct
                    .getAllItemsOfCategoryWithoutBytes(
                            SessionData.getReadableDb(), cateId);
            ALog.e("LoadItemProduct", "end_doInBackground");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            if (!this.isCancelled()) {
                final ViewSwitcher vscherItem = (ViewSwitcher) view
                        .findViewById(R.id.vscherItem);
                ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(),
                        itemProductList);
                mItemPager.setAdapter(pagerAdapter);

                CirclePageIndicator indicator =
                        (CirclePageIndicator) view.findViewById(R.id.indicator);
                indicator.invalidate();
                indicator.setViewPager(mItemPager, 0);
                indicator.setOnPageChangeListener(pageChangeListener);

                int width = getResources().getDimensionPixelSize(R.dimen.item_picker_width);

                // One square LayoutParams instance of item_picker_width pixels, with 10px margins,
                // is shared by every picker view.
                TableRow.LayoutParams lps = new TableRow.LayoutParams(
                        width, width);
                lps.setMargins(10, 10, 10, 10);

                // Both arrays are sized to the full list and filled one slot per product,
                // independent of the groups of three.
                final ImageView[] imageViews = new ImageView[itemProductList
                        .size()];
                final int[] productIds = new int[itemProductList.size()];
                // each pass lays out up to three products
                for (int i = 0; i < itemProductList.size(); i++) {
                    final ImageView imgv1 = new ImageView(NewEditPhotoActivity.this);
                    imgv1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    final ImageView imgv2 = new ImageView(NewEditPhotoActivity.this);
                    imgv2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    final ImageView imgv3 = new ImageView(NewEditPhotoActivity.this);
                    imgv3.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    final TableItemProduct product1 = itemProductList.get(i);
                    imageViews[i] = imgv1;
                    productIds[i] = product1.getId();

                    // Tapping a product decodes its stored bytes, counts one use for this
                    // category's identifier, and adds the image under a name that encodes the
                    // product id. That name lets a reloaded template recover the product. The
                    // draft is then saved off the UI thread.
                    imgv1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Drawable d = null;
                            try {
                                d = DecodeImageUtil
                                        .decodeBlobToDrawble(
                                                TableItemProduct
                                                        .getBytesOfItemById(
                                                                SessionData
                                                                        .getDb(),
                                                                product1.getId()),
                                                getResources());
                            } catch (Exception ex) {
                                ALog.e("TAG", "ERROR = " + ex.getMessage());
                            }
                            if (d != null) {
                                if (!mListProductUsed
                                        .contains(cateProductIdentifier)) {
                                    mListProductUsed.add(cateProductIdentifier);
                                    mListProducrUsedCount.add(1);
                                } else {
                                    int index = mListProductUsed
                                            .indexOf(cateProductIdentifier);
                                    int count = mListProducrUsedCount
                                            .get(index);
                                    mListProducrUsedCount.set(index,
                                            count + 1);
                                }
                                String name = "__ITEMDOWNLOADEDPREFIX"
                                        + product1.getId();
                                ALog.i("item name", name);
                                photoView.addImage(d,
                                        ImageEntity.ImageEntityType.ITEM, name);
                                Runnable runner = new Runnable() {

                                    @Override
                                    public void run() {
                                        saveImageItemDraft();
                                    }
                                };
                                Thread t = new Thread(runner);
                                t.start();

                            }
                            // The picker is hidden even when decoding failed and nothing was
                            // added.
                            try {
                                view.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                ALog.e("TAG", "ERROR = " + ex.getMessage());
                            }
                        }
                    });

                    imgv1.setLayoutParams(lps);
                    // The loop advances i by hand between the three views, and the for header's
                    // i++ then moves to the first product of the next group. With 7 products,
                    // passes start at 0, 3 and 6. The last pass breaks right after product 6, so
                    // imgv2 and imgv3 of that pass get no product.
                    i = i + 1;
                    if (i >= itemProductList.size()) {
                        break;
                    }

                    final TableItemProduct product2 = itemProductList.get(i);
                    imageViews[i] = imgv2;
                    productIds[i] = product2.getId();

                    imgv2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Drawable d = null;
                            try {
                                d = DecodeImageUtil
                                        .decodeBlobToDrawble(
                                                TableItemProduct
                                                        .getBytesOfItemById(
                                                                SessionData
                                                                        .getDb(),
                                                                product2.getId()),
                                                getResources());
                            } catch (Exception ex) {
                                ALog.e("TAG", "ERROR = " + ex.getMessage());
                            }
                            if (d != null) {
                                if (!mListProductUsed
                                        .contains(cateProductIdentifier)) {
                                    mListProductUsed.add(cateProductIdentifier);
                                    mListProducrUsedCount.add(1);
                                } else {
                                    int index = mListProductUsed
                                            .indexOf(cateProductIdentifier);
                                    int count = mListProducrUsedCount
                                            .get(index);
                                    mListProducrUsedCount.set(index,
                                            count + 1);
                                }
                                String name = "__ITEMDOWNLOADEDPREFIX"
                                        + product2.getId();
                                photoView.addImage(d,
                                        ImageEntity.ImageEntityType.ITEM, name);
                                Runnable runner = new Runnable() {

                                    @Override
                                    public void run() {
                                        saveImageItemDraft();
                                    }
                                };
                                Thread t = new Thread(runner);
                                t.start();
                            }
                            try {
                                view.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                ALog.e("TAG", "ERROR = " + ex.getMessage());
                            }
                        }
                    });

                    imgv2.setLayoutParams(lps);
                    i = i + 1;
                    if (i >= itemProductList.size()) {
                        break;
                    }

                    final TableItemProduct product3 = itemProductList.get(i);
                    imageViews[i] = imgv3;
                    productIds[i] = product3.getId();

                    imgv3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Drawable d = null;
                            try {
                                d = DecodeImageUtil
                                        .decodeBlobToDrawble(
                                                TableItemProduct
                                                        .getBytesOfItemById(
                                                                SessionData
                                                                        .getDb(),
                                                                product3.getId()),
                                                getResources());
                            } catch (Exception ex) {
                                ALog.e("TAG", "ERROR = " + ex.getMessage());
                            }
                            if (d != null) {
                                if (!mListProductUsed
                                        .contains(cateProductIdentifier)) {
                                    mListProductUsed.add(cateProductIdentifier);
                                    mListProducrUsedCount.add(1);
                                } else {
                                    int index = mListProductUsed
                                            .indexOf(cateProductIdentifier);
                                    int count = mListProducrUsedCount
                                            .get(index);
                                    mListProducrUsedCount.set(index,
                                            count + 1);
                                }
                                String name = "__ITEMDOWNLOADEDPREFIX"
                                        + product3.getId();
                                photoView.addImage(d,
                                        ImageEntity.ImageEntityType.ITEM, name);
                                Runnable runner = new Runnable() {

                                    @Override
                                    public void run() {
                                        saveImageItemDraft();
                                    }
                                };
                                Thread t = new Thread(runner);
                                t.start();
                            }
                            try {
                                view.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                ALog.e("TAG", "ERROR = " + ex.getMessage());
                            }
                        }
                    });

                    imgv3.setLayoutParams(lps);
                }

                // The second child of the switcher is shown only after the pager and indicator are
                // set up.
                vscherItem.setDisplayedChild(1);
            }

        }
    }

    /**
     * Pages products for the item pager. The page count depends on SessionData.PRODUCT_TYPE.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        private ArrayList<TableItemProduct> products;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public ScreenSlidePagerAdapter(FragmentManager fm, ArrayList<TableItemProduct> itemProductList) {
            super(fm);
            products = itemProductList;
            ALog.e("ScreenSlidePagerAdapter", "size :" + products.size());
            this.getItem(0);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page fragment receives its position together with the whole product list.
            return ScreenSlidePageFragment.create(position, products);
        }



        @Override
        public int getCount() {
            // This is ceiling division into pages: 4 products per page for backgrounds, 8
            // otherwise. For example, 10 products give (10+3)/4 = 3 background pages or (10+7)/8 =
            // 2 item pages. An empty list gives 0 pages.
            return (SessionData.PRODUCT_TYPE == "background") ? (products.size() + 3) / 4
                    // if is background , there are 4 products per page
                    // if is item, there are 8 products per page
                    : (products.size() + 7) / 8;
        }
    }

    int mTemplateId;
    private TableDraftFile currentDraft;
    private SQLiteDatabase db;
    private boolean mIsLoadingPhoto;
    private int mMaxZOrder;

}
