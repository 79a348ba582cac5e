package com.obnorix.ui.newphotos;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.ViewSwitcher;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.view.PhotoView;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.http.HttpUtils;
import com.obnorix.ui.HomeScreenActivity;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.dialog.add_text.AddTextDialogFragment;
import com.obnorix.utils.BitmapUtil;
import com.obnorix.utils.DecodeImageUtil;
import com.obnorix.utils.DownloadUtil;
import com.obnorix.utils.EncodeImageUtil;
import com.obnorix.utils.NewXmlReader;
import com.obnorix.utils.ParcelableBundleArrayList;
import com.obnorix.utils.SessionData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.lorlatix.multitouch.controller.ImageEntity;

/**
 * Suppresses NewApi lint checks for the whole class, so calls above the minimum SDK are not
 * flagged here; the executor calls below are guarded by SDK_INT checks.
 */
@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {

    /**
     * Static, so it outlives any one instance; LoadFontProduct pushes a finished font list into
     * mTextDialog only while this is true.
     */
    public static boolean sIsShowingTextDialog = false;

    // Views
    private PhotoView photoView;

    // Variables
    private AddTextDialogFragment mTextDialog;

    private ArrayList<TableItemCategory> mFontCategoryList;
    private ArrayList<TableItemCategory> mItemCategoryList;

    private ArrayList<AddTextDialogFragment.FontItem> mFonts;
    /**
     * Parallel to mListProducrUsedCount: the count at index k belongs to the identifier at index
     * k, so both lists must always be appended and updated together.
     */
    private ArrayList<String> mListProductUsed;
    private ArrayList<Integer> mListProducrUsedCount;
    /**
     * Preview bitmaps shown in the item dialog; LoadItemImages appends to it and reuses an entry
     * when a new preview matches one already held.
     */
    private ArrayList<Bitmap> mBitmapDialog;

    private class LoadItemCategory extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the background query starts.
            SessionData.PRODUCT_TYPE = "stamp";
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Get Item Category List
            mItemCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(
                    SessionData.getReadableDb(), "stamp");

            return null;
        }
    }

    /**
     * Builds one FontItem per font category from the font files listed in the database, then
     * appends the fonts described by the bundled fonts.xml asset.
     */
    private class LoadFontProduct extends AsyncTask<Void, Void, ArrayList<AddTextDialogFragment.FontItem>> {

        private ArrayList<TableItemProduct> itemProductList;
        LoadItemImages loadItemImagesAsync;

        @Override
        protected void onCancelled() {
            if(loadItemImagesAsync != null)
            {
                loadItemImagesAsync.cancel(true);
            }
            super.onCancelled();
        }

        @Override 
        protected ArrayList<AddTextDialogFragment.FontItem> doInBackground(Void... params) {
            // Create the fonts list
            final ArrayList<AddTextDialogFragment.FontItem> fontsProduct = new ArrayList<AddTextDialogFragment.FontItem>();
            if(mFontCategoryList != null && mFontCategoryList.size() > 0)
            {
                // Walks categories from last to first, so the resulting list is in reverse
                // category order.
                for(int ii = mFontCategoryList.size()-1;ii>=0;ii--){
                    AddTextDialogFragment.FontItem fontProduct = null;
                    String dirFont, dirBefore = null;
                    TableItemCategory fontCategory = mFontCategoryList.get(ii); // Get Category
                    int cateId = fontCategory.getId();
                    itemProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(
                            SessionData.getReadableDb(), cateId);
                    List<String> arrayName = new ArrayList<String>();
                    for (int i = 0; i < itemProductList.size(); i++) {
                        dirFont = itemProductList.get(i).getName();
                        arrayName.add(dirFont);
                        ALog.e("", i + " - dirFont: " + dirFont);
                    }
                    // Sorting puts equal names next to each other, so comparing each name with
                    // dirBefore is enough to skip duplicates.
                    Collections.sort(arrayName);
                    for (String name : arrayName) {
                        dirFont = name;
                        if (!dirFont.equals(dirBefore)) {
                            String fontName, fontStyle;
                            String keySplit;
                            File sdcard = Environment.getExternalStorageDirectory();
                            File folderDir = new File(sdcard.toString() + "/" + "obnorix" + "/" + "papefont");
                            keySplit = folderDir.toString() + "/";
                            ALog.e("keySplit", "keySplit: " + keySplit);
                            // split() treats keySplit as a regex. For
                            // "/sdcard/obnorix/papefont/Roboto_Bold.ttf" the part after the
                            // folder prefix, "Roboto_Bold.ttf", ends up in temp[0]; a bare name
                            // without the prefix is kept as it is.
                            String temp[] = dirFont.split(keySplit);
                            if (temp.length > 1) {
                                temp[0] = temp[1];
                            }
                            // Only the first two underscore parts are used: "Roboto_Bold.ttf"
                            // gives name "Roboto" and style "Bold". Any third part is dropped.
                            temp = temp[0].split("_");
                            String hello;
                            if (temp.length >= 2) {
                                fontName = temp[0];
                                fontStyle = temp[1].split(".ttf|.TTF|.otf|.OTF")[0];
                            } else {
                                hello = temp[0];
                                temp = hello.split(".ttf|.TTF|.otf|.OTF");
                                fontName = temp[0];
                                fontStyle = "-";
                            }
                            ALog.e("", " ******* Font dir: " + dirFont + " - Font name : "
                                    + fontName + "- Font style: " + fontStyle);
                            // The first file in sorted order creates the FontItem and fixes its
                            // name. Later files in the same category only add styles, and their
                            // own font names are ignored.
                            if (fontProduct == null) {
                                fontProduct = getFontFromSdcard(fontName, fontStyle, dirFont);
                            } else {
                                fontProduct.addStyle(getStyleFromSdcard(fontStyle, dirFont));
                            }
                            dirBefore = dirFont;
                        }
                    }
                    // A category with no products leaves fontProduct null and adds nothing.
                    if(fontProduct != null)
                    {
                        fontProduct.setProductIdentifier(fontCategory.getProductIdentifier());
                        fontsProduct.add(fontProduct);
                    }
                }
                return fontsProduct;
            }else {
                return fontsProduct;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<AddTextDialogFragment.FontItem> fonts) {
            super.onPostExecute(fonts);

            if (!isCancelled()) {
                try {
                    // Bundled fonts from the asset are appended after the fonts found in the
                    // database, so they come last in the list.
                    InputStream ims = getAssets().open("fonts/fonts.xml");
                    int size = ims.available();
                    byte[] buffer = new byte[size];
                    ims.read(buffer);
                    ims.close();
                    String xml = new String(buffer);
                    NewXmlReader xmlReader = new NewXmlReader();
                    Bundle bundleXml = xmlReader.getBundleFromXML(xml);
                    Bundle fontListBundle = bundleXml.getBundle("font-list");
                    Parcelable fontBundle = fontListBundle.getParcelable("font");
                    // The parsed XML holds a single Bundle when there is one <font> entry and a
                    // ParcelableBundleArrayList when there are several.
                    if (!(fontBundle instanceof Bundle)) {
                        ParcelableBundleArrayList fontsList = (ParcelableBundleArrayList) fontBundle;

                        for (int i = 0; i < fontsList.size(); i++) {
                            fonts.add(parseFontBundle(fontsList.get(i)));
                        }
                    } else {
                        fonts.add(parseFontBundle((Bundle) fontBundle));
                    }

                } catch (IOException e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }

                mFonts = fonts;
                // Shared through a static field so other screens can read the same list.
                HomeScreenActivity.sFonts = mFonts;

                if (sIsShowingTextDialog) {
                    ALog.e("loadfontproduct", "sIsShowingTextDialog: true");
                    if(mTextDialog != null)
                    {
                        mTextDialog.updateFontList(mFonts);
                    }
                }
            }
        }
    }

    private class LoadItemProduct extends AsyncTask<Void, Void, Void> {

        private ArrayList<TableItemProduct> itemProductList;
        private final Dialog dialog;
        private final int cateId;
        private String cateProductIdentifier;

        public LoadItemProduct(Dialog d, int cateId, String cateProductId) {
            dialog = d;
            this.cateId = cateId;
            this.cateProductIdentifier = cateProductId;
        }

        LoadItemImages loadItemImagesAsync;

        @Override
        protected void onCancelled() {
            if(loadItemImagesAsync != null)
                loadItemImagesAsync.cancel(true);
            super.onCancelled();
        }

        @Override protected Void doInBackground(Void... params) {
            ALog.e("LoadItemProduct", "start_doInBackground");
            itemProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(
                    SessionData.getReadableDb(), cateId);
            ALog.e("LoadItemProduct", "end_doInBackground");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isCancelled()) {
                // Views are looked up on the dialog passed in, not on the activity layout.
                final ViewSwitcher vscherItem = (ViewSwitcher) dialog.findViewById(R.id.vscherItem);
                final HorizontalScrollView hsvItem = (HorizontalScrollView) dialog.findViewById(R.id.hsv_item);
                TableRow tableRow1 = (TableRow) dialog.findViewById(R.id.tableRow1);
                TableRow tableRow2 = (TableRow) dialog.findViewById(R.id.tableRow2);
                TableRow tableRow3 = (TableRow) dialog.findViewById(R.id.tableRow3);

                tableRow1.setVisibility(View.VISIBLE);
                tableRow2.setVisibility(View.VISIBLE);
                tableRow3.setVisibility(View.VISIBLE);

                tableRow1.removeAllViews();
                tableRow2.removeAllViews();
                tableRow3.removeAllViews();

                int width = getResources().getDimensionPixelSize(R.dimen.item_picker_width);
                // One LayoutParams instance is shared by every item view, so changing it later
                // would affect all of them. Margins are raw pixels.
                TableRow.LayoutParams lps = new TableRow.LayoutParams(width, width);
                lps.setMargins(10, 10, 10, 10);

                // Both arrays are indexed by position in itemProductList, not by row, so
                // LoadItemImages pairs view i with product i.
                final ImageView[] imageViews = new ImageView[itemProductList.size()];
                final int[] productIds = new int[itemProductList.size()];

                // Each pass takes up to three products. i is advanced inside the body and again by
                // the loop, so products are dealt across the rows in turn. With 7 products, row 1
                // gets 0, 3 and 6, row 2 gets 1 and 4, and row 3 gets 2 and 5. An empty list adds
                // no views.
                for (int i = 0; i < itemProductList.size(); i++) {
                    ImageView imgv1 = new ImageView(NewEditPhotoActivity.this);
                    imgv1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ImageView imgv2 = new ImageView(NewEditPhotoActivity.this);
                    imgv2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ImageView imgv3 = new ImageView(NewEditPhotoActivity.this);
                    imgv3.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    final TableItemProduct product1 = itemProductList.get(i);
                    imageViews[i] = imgv1;
                    productIds[i] = product1.getId();
                    imgv1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Drawable d = null;

                            try {
                                // Full image bytes are read from the database only on tap; the
                                // grid itself shows resized previews.
                                d = DecodeImageUtil.decodeBlobToDrawble(
                                        TableItemProduct.getBytesOfItemById(SessionData.getDb(),
                                                product1.getId()),
                                        getResources());
                            }
                            catch (Exception e) {
                                // A failed decode leaves d null. Nothing is added or counted, but
                                // the dialog is still dismissed.
                                ALog.e("TAG", "ERROR = "+e.getMessage());
                            }

                            if (d != null) {

                                // Usage is counted per category product identifier, not per item,
                                // so picking two items from one pack gives that identifier a count
                                // of 2.
                                if(mListProductUsed.contains(cateProductIdentifier) == false) {
                                    mListProductUsed.add(cateProductIdentifier);
                                    mListProducrUsedCount.add(1);
                                } else {
                                    int index = mListProductUsed.indexOf(cateProductIdentifier);
                                    int count = mListProducrUsedCount.get(index);
                                    mListProducrUsedCount.set(index, count+1);
                                }

                                // For product id 42 this gives "__ITEMDOWNLOADEDPREFIX42".
                                String name = "__ITEMDOWNLOADEDPREFIX" + product1.getId();
                                ALog.i("item name", name);

                                photoView.addImage(d, ImageEntity.ImageEntityType.ITEM, name);


                                Runnable runner = new Runnable() {
                                    public void run() {
                                        saveImageItemDraft();
                                    }
                                };
                                // Runs on a new thread so the tap handler returns without waiting
                                // for it.
                                Thread t = new Thread(runner);
                                t.start();
                            }
                            try {
                                // Any exception from dismiss() is caught and logged so it does not
                                // escape the click handler.
                                dialog.dismiss();
                            }
                            catch (Exception e) {
                                ALog.e("TAG", "ERROR = "+e.getMessage());
                            }
                        }
                    });

                    imgv1.setLayoutParams(lps);
                    tableRow1.addView(imgv1);

                    // Stops once the list is used up; otherwise this pass goes on to the next row.
                    if (++i >= itemProductList.size()) {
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
                                d = DecodeImageUtil.decodeBlobToDrawble(
                                        TableItemProduct.getBytesOfItemById(SessionData.getDb(),
                                                product2.getId()),
                                        getResources());
                            }
                            catch (Exception e) {
                                ALog.e("TAG", "ERROR = "+e.getMessage());
                            }

                            if (d != null) {

                                if(mListProductUsed.contains(cateProductIdentifier) == false) {
                                    mListProductUsed.add(cateProductIdentifier);
                                    mListProducrUsedCount.add(1);
                                } else {
                                    int index = mListProductUsed.indexOf(cateProductIdentifier);
                                    int count = mListProducrUsedCount.get(index);
                                    mListProducrUsedCount.set(index, count+1);
                                }

                                String name = "__ITEMDOWNLOADEDPREFIX" + product2.getId();
                                photoView.addImage(d, ImageEntity.ImageEntityType.ITEM, name);

                                Runnable runner = new Runnable() {
                                    public void run() {
                                        saveImageItemDraft();
                                    }
                                };
                                Thread t = new Thread(runner);
                                t.start();
                            }
                            try {
                                dialog.dismiss();
                            }
                            catch (Exception e) {
                                ALog.e("TAG", "ERROR = "+e.getMessage());
                            }
                        }
                    });

                    imgv2.setLayoutParams(lps);
                    tableRow2.addView(imgv2);

                    // Same stop check as above, before the third row.
                    if ((++i) >= itemProductList.size()) {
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
                                d = DecodeImageUtil.decodeBlobToDrawble(
                                        TableItemProduct.getBytesOfItemById(SessionData.getDb(),
                                                product3.getId()),
                                        getResources());
                            }
                            catch (Exception e) {
                                ALog.e("TAG", "ERROR = "+e.getMessage());
                            }

                            if (d != null) {

                                if(mListProductUsed.contains(cateProductIdentifier) == false) {
                                    mListProductUsed.add(cateProductIdentifier);
                                    mListProducrUsedCount.add(1);
                                } else {
                                    int index = mListProductUsed.indexOf(cateProductIdentifier);
                                    int count = mListProducrUsedCount.get(index);
                                    mListProducrUsedCount.set(index, count+1);
                                }

                                String name = "__ITEMDOWNLOADEDPREFIX" + product3.getId();
                                photoView.addImage(d, ImageEntity.ImageEntityType.ITEM, name);


                                Runnable runner = new Runnable() {
                                    public void run() {
                                        saveImageItemDraft();
                                    }
                                };
                                Thread t = new Thread(runner);
                                t.start();
                            }
                            try {
                                dialog.dismiss();
                            }
                            catch (Exception e) {
                                ALog.e("TAG", "ERROR = "+e.getMessage());
                            }
                        }
                    });

                    imgv3.setLayoutParams(lps);
                    tableRow3.addView(imgv3);
                }

                hsvItem.scrollTo(0, 0);
                // Shows the second child of the switcher once the grid is filled.
                vscherItem.setDisplayedChild(1);

                // Views are already in place with no image; their previews are filled in as
                // LoadItemImages publishes them.
                loadItemImagesAsync = new LoadItemImages(imageViews, productIds);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // From Honeycomb on, execute() runs tasks one at a time on a shared serial
                    // executor; the thread pool lets preview loading run alongside other tasks.
                    loadItemImagesAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    loadItemImagesAsync.execute();
                }
            }
        }
    }

    /**
     * Loads preview bitmaps for the given views, either from database rows by product id or from
     * files under the "item/" asset folder. Exactly one of the two sources is set.
     */
    private class LoadItemImages extends AsyncTask<Void, Object, Void> {

        ImageView[] imageViews;
        String[] filenames;
        int[] productIds;

        private LoadItemImages(ImageView[] imageViews, String[] filenames) {
            this.imageViews = imageViews;
            this.filenames = filenames;
            productIds = null;
        }

        private LoadItemImages(ImageView[] imageViews, int[] productIds) {
            this.imageViews = imageViews;
            filenames = null;
            this.productIds = productIds;
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (productIds != null) {
                // Cancellation is checked before each item, so a cancelled task stops between
                // images rather than within one.
                for (int i = 0; i < productIds.length && isCancelled() == false; i++) {
                    try {
                        Boolean isSame = false;
                        byte[] buffer = TableItemProduct.getBytesOfItemById(SessionData.getDb(), productIds[i]);

                        Bitmap bmp = BitmapUtil.resizePreviewByte(buffer);
                        int j;
                        for (j = 0; j < mBitmapDialog.size(); j++) {
                            if(mBitmapDialog.get(j) != null && mBitmapDialog.get(j).sameAs(bmp)){
                                isSame = true;
                                break;
                            }
                        }
                        if(isSame == false){
                            mBitmapDialog.add(bmp);
                            publishProgress(imageViews[i], bmp);
                        }else{
                            // The new copy is recycled and the cached bitmap is shown instead, so
                            // identical previews share one Bitmap.
                            bmp.recycle();
                            publishProgress(imageViews[i], mBitmapDialog.get(j));
                        }
                    }
                    catch (Exception e) {
                        ALog.e("TAG", "ERROR = "+e.getMessage());
                    }
                }
            }
            else if (filenames != null) {
                AssetManager am = getAssets();

                for (int i = 0; i < filenames.length && isCancelled() == false; i++) {
                    try {
                        InputStream ims = am.open("item/" + filenames[i]);
                        int size = ims.available();
                        byte[] buffer = new byte[size];
                        ims.read(buffer);
                        ims.close();

                        Bitmap bmp = BitmapUtil.resizePreviewByte(buffer);
                        // Asset previews are not checked for duplicates; each one is added.
                        mBitmapDialog.add(bmp);
                        publishProgress(imageViews[i], bmp);
                    }
                    catch  (IOException e) {
                        ALog.e("TAG", "ERROR = "+e.getMessage());
                    }
                    catch (Exception e) {
                        ALog.e("TAG", "ERROR = "+e.getMessage());
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            // Expects exactly [ImageView, Bitmap], as published by doInBackground.
            if (values.length == 2) {
                try {
                    ImageView iv = (ImageView) values[0];
                    Bitmap bmp = (Bitmap) values[1];
                    iv.setImageBitmap(bmp);
                }
                catch (Exception e) {
                    ALog.e("TAG", "ERROR = "+e.getMessage());
                }
            }
        }
    }

    /**
     * Fetches a pack's icon URL from the product detail API and stores its encoded bytes as the
     * preview of category cateId.
     */
    private class LoadIconOfPack extends AsyncTask<String, Void, Void> {

        private int cateId;

        public LoadIconOfPack(int cateId) {
            this.cateId = cateId;
        }

        @Override
        protected Void doInBackground(String... params) {
            String productIdentify = params[0];
            String url = "http://stamp.app.example/app/api/get_product_detail_v2?client_type=2&with_bg_color=1"
                    + "&product_identifier=" + productIdentify;
            ALog.d("LoadIconOfPark", "url=" + url);
            JSONObject jsObj = HttpUtils.getJSONFromUrl(url);
            // Stays empty when the request returns null or the JSON has no "image" key, and then
            // nothing is stored.
            String urlIcon = "";
            if (jsObj != null) {
                try {
                    urlIcon = jsObj.getString("image");
                    // Removes every backslash from the URL string.
                    urlIcon = urlIcon.replace("\\", "");

                } catch (JSONException e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            }

            if (urlIcon.length() != 0) {
                if (DownloadUtil.existImageCacheWithURL(NewEditPhotoActivity.this, urlIcon)) {
                    ALog.i("URL Image", urlIcon + "  exist");
                    Bitmap previewBmp = DownloadUtil.getImageCacheFromURL(NewEditPhotoActivity.this, urlIcon);
                    byte[] previewByte = EncodeImageUtil.encodeBitmap(previewBmp);
                    // An encoding over 1,000,000 bytes is replaced by the smaller preview encoding
                    // before it is written.
                    if(previewByte != null && previewByte.length > 1000000)
                    {
                        previewByte = EncodeImageUtil.encodeBitmapPreview(previewBmp);
                    }
                    TableItemCategory.updatePreviewBytes(SessionData.getWriteableDb(), cateId, previewByte);
                }
                else {
                        ALog.i("DownloadUtil Image", " DownloadUtil LoadImageTask");
                        // When the image is not cached, it is downloaded and stored from the
                        // callback. That happens after this task has already returned.
                        DownloadUtil.LoadImageTask async = new DownloadUtil.LoadImageTask(urlIcon,
                        new DownloadUtil.LoadImageTaskCallback() {
        
                            @Override
                            public void onLoadImageComplete(Drawable drawable) {
                                byte[] previewByte = EncodeImageUtil.encodeDrawable(drawable);
                                if(previewByte != null && previewByte.length > 1000000)
                                {
                                    previewByte = EncodeImageUtil.encodeDrawablePreview(drawable);
                                }
                                TableItemCategory.updatePreviewBytes(SessionData.getWriteableDb(), cateId, previewByte);
                            }
                        });
        
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        else {
                            async.execute();
                        }
                }
            }

            return null;
        }
    }
}
