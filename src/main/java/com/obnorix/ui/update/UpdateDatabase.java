/*
 * Seeds the app database with default backgrounds, fonts, stamps and templates read from bundled
 * assets, as an AsyncTask that does work only when any of four completion flags in shared
 * preferences is unset. onPreExecute takes a snapshot of those flags, doInBackground decides from
 * the snapshot which assets to load, and onPostExecute marks the missing flags done and, unless
 * opened from the photo editor, moves on to the home screen. Each category loader reads an XML
 * index from assets and hands each listed zip to insertNewDefaultItemCategory. Template zips go
 * through unzipAssetTemplateToDb and insertTemplateToDb, which scale stored layouts to the screen
 * width. Progress builds up in mPercent on a 0–360 scale, and setTextProgress shows it as 0–100.
 */
package com.obnorix.ui.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.db.table.TableItem;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.db.table.TablePhoto;
import com.obnorix.db.table.TableTemplateFile;
import com.obnorix.db.table.TableText;
import com.obnorix.ui.HomeScreenActivity;
import com.obnorix.ui.TemplateScreenActivity;
import com.obnorix.ui.dialog.add_text.TextDrawable;
import com.obnorix.utils.BitmapUtil;
import com.obnorix.utils.Decompress;
import com.obnorix.utils.EncodeImageUtil;
import com.obnorix.utils.JSONUtil;
import com.obnorix.utils.NewXmlReader;
import com.obnorix.utils.ParcelableBundleArrayList;
import com.obnorix.utils.SessionData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs with no input or result. All configuration comes from the constructors and from the
 * preference snapshot taken in onPreExecute, so doInBackground and onPostExecute depend on
 * onPreExecute having run first, which execute() guarantees.
 */
public class UpdateDatabase extends AsyncTask<Void, Void, Void> {

    /**
     * Used only to post progress text to the UI thread. The second constructor leaves it null, and
     * it is then never dereferenced, because mTvPercent is null too and guards every use.
     */
    private Activity mUpdateActivity;
    /**
     * Optional blocking dialog from the second constructor. It is shown only when some update step
     * is pending, and onPostExecute dismisses it whenever it is set.
     */
    private ProgressDialog mDialog;
    private TextView mTvPercent;
    /**
     * Last whole progress step drawn by setTextProgress, on the same 0–360 scale as mPercent. The
     * next call starts counting from here.
     */
    int mOldPercent;
    /**
     * Snapshots of the four preference flags, read in onPreExecute and used unchanged by
     * doInBackground and onPostExecute. False means that update step has not been done yet.
     */
    boolean mUpdated;
    boolean mUpdateTempV27;
    boolean mUpdateTempV34;
    boolean mUpdateTempV36;
    /**
     * Preference keys for those flags, all stored in the SessionData.PAPE_PREFS file.
     */
    public static final String IS_UPDATED = "is_updated";
    public static final String IS_UPDATED_TEMP_V27 = "is_updated_temp_v27";
    public static final String IS_UPDATED_TEMP_V34 = "is_updated_temp_v34";
    public static final String IS_UPDATED_TEMP_V36 = "is_updated_temp_v36";
    private Context mContext;
    /**
     * Compared against the raw, unencoded product id from the stamp XML. A matching entry is
     * skipped and never inserted.
     */
    public static final String CHRISTMAS_STAMP_PRO_ID = "{46D5BE57-21C1-E2CA-926D-D9B6A45F431B}";
    /**
     * Plays the same role for entries in the background XML.
     */
    public static final String CHRISTMAS_BACKGROUND_PRO_ID = "{9F3065D5-D576-507A-E171-CC5087F0DBFC}"; // christmas
                                                                                                        // bg
    boolean mInNewEditPhoto = false;

    /**
     * Running progress total on a 0–360 scale. Each loader that runs adds up to mChangeSum to it.
     */
    float mPercent;
    /**
     * Amount added at each loop step. Each loader recomputes it from mChangeSum and its number of
     * entries.
     */
    float mChange;
    /**
     * Progress budget for one loader. doInBackground sets it so that the budgets of the loaders
     * that run add up to 360.
     */
    float mChangeSum;

    /**
     * Preview icons for the default stamp categories, indexed by an entry's position in the stamp
     * XML, skipped entries included. The XML may therefore list at most as many entries as this
     * array holds.
     */
    public static final int[] LIST_ICON_STAMP_DEFAULT = {
            R.drawable.icon_christmas,
            R.drawable.icon_fancy_girl,
            R.drawable.icon_kiss
    };

    /**
     * Preview icons for the default backgrounds, indexed by position in the background XML in the
     * same way.
     */
    public static final int[] LIST_ICON_BACKGROUND_DEFAULT = {
            R.drawable.icon_bg_christmas,
            R.drawable.icon_bg_colorful,
            R.drawable.icon_bg_dot
    };

    /**
     * Constructor for a screen that shows a numeric percentage in tv, with no dialog.
     * mInNewEditPhoto stays false here, so context must be an Activity for the cast in
     * onPostExecute.
     */
    public UpdateDatabase(Activity activity, Context context, TextView tv) {
        mContext = context;
        mTvPercent = tv;
        mUpdateActivity = activity;
        mPercent = 0;
        mChange = 0;
        mChangeSum = 0;
    }

    /**
     * Constructor for use with a ProgressDialog and no percentage text. Progress steps still sleep
     * but draw nothing.
     */
    public UpdateDatabase(Context context, Boolean inNewEditPhoto, ProgressDialog dialog) {
        mContext = context;
        mInNewEditPhoto = inNewEditPhoto;
        mDialog = dialog;
        mPercent = 0;
        mChange = 0;
        mChangeSum = 0;
    }

    @Override
    protected void onPreExecute() {
        // Each flag defaults to false when absent, so a fresh install runs every step.
        SharedPreferences pref = mContext.getSharedPreferences(
                SessionData.PAPE_PREFS, Context.MODE_PRIVATE);
        mUpdated = pref.getBoolean(IS_UPDATED, false);
        mUpdateTempV27 = pref.getBoolean(IS_UPDATED_TEMP_V27, false);
        mUpdateTempV34 = pref.getBoolean(IS_UPDATED_TEMP_V34, false);
        mUpdateTempV36 = pref.getBoolean(IS_UPDATED_TEMP_V36, false);
        // The dialog appears only if some step is pending. It is made non-cancelable so it stays
        // up until onPostExecute dismisses it.
        if (!mUpdated || !mUpdateTempV27 || !mUpdateTempV34 || !mUpdateTempV36) {
            if (mDialog != null) {
                mDialog.setMessage(mContext.getResources().getString(R.string.msg_update_database));
                mDialog.setCancelable(false);
                mDialog.show();
            }
        }
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        SQLiteDatabase db = SessionData.getWriteableDb();
        // Clears the template table through deleteAllTemplate whenever the V34 or V36 template
        // step is pending, before any templates are recreated below.
        if (!mUpdateTempV36 || !mUpdateTempV34) {
            TableTemplateFile.deleteAllTemplate(db);
        }

        boolean isCreateDefaultTemp;
        // True only when all three template flags are already set. In that case
        // createDefaultTemplate is not called anywhere below.
        if (mUpdateTempV27 && mUpdateTempV34 && mUpdateTempV36) {
            isCreateDefaultTemp = true;
        } else {
            isCreateDefaultTemp = false;
        }

        // First-run path: the categories are missing, so all three category loaders run, followed
        // by the template loader if templates are pending.
        if (!mUpdated) {
            setTextProgress(0);
            if (!isCreateDefaultTemp) {
                // Splits the 360-step budget across the loaders that will run. Four loaders at 90
                // each are used when templates are rebuilt, and three at 120 each otherwise, so
                // the display ends near 100 either way.
                mChangeSum = 90f;
            } else {
                mChangeSum = 120f;
            }
            // create new default background
            createNewDefaultBackground(db);

            // create default font
            createNewDefaultFont(db);

            // create new default stamp
            createNewDefaultStamp(db);

            // create new default template
            if (!isCreateDefaultTemp) {
                // Runs after the category loaders, because template backgrounds, stamps and fonts
                // are resolved against the categories they insert.
                createDefaultTemplate(db);
            }
        }

        // Upgrade path where the categories already exist but templates are pending. The template
        // loader alone gets the whole 360 budget.
        if (mUpdated && !isCreateDefaultTemp) {
            setTextProgress(0);
            mChangeSum = 360f;
            createDefaultTemplate(db);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        // Each flag that was unset before this run is now stored as done. Errors caught inside the
        // loaders are only logged, so the flags are set even when some entries failed.
        if (!mUpdated) {
            SharedPreferences pref = mContext.getSharedPreferences(
                    SessionData.PAPE_PREFS, Context.MODE_PRIVATE);
            pref.edit().putBoolean(IS_UPDATED, true).commit();
        }
        if (!mUpdateTempV27) {
            SharedPreferences pref = mContext.getSharedPreferences(
                    SessionData.PAPE_PREFS, Context.MODE_PRIVATE);
            pref.edit().putBoolean(IS_UPDATED_TEMP_V27, true).commit();
        }

        if (!mUpdateTempV34) {
            SharedPreferences pref = mContext.getSharedPreferences(
                    SessionData.PAPE_PREFS, Context.MODE_PRIVATE);
            // The editor lays out drafts and photos created before this time with the older aspect.
            pref.edit().putBoolean(IS_UPDATED_TEMP_V34, true)
                    .putString("update_time_v34", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
                            Locale.US).format(new Date())).commit();
        }

        // Once all four flags are stored, a later run of this task skips every loading step and
        // only closes the dialog and navigates.
        if (!mUpdateTempV36) {
            SharedPreferences pref = mContext.getSharedPreferences(
                    SessionData.PAPE_PREFS, Context.MODE_PRIVATE);
            pref.edit().putBoolean(IS_UPDATED_TEMP_V36, true).commit();
        }

        // Unless launched from the photo editor, moves on to the home screen and closes the
        // launching screen. The cast requires mContext to be an Activity at this point.
        if (!mInNewEditPhoto) {
            Intent i = new Intent(mContext, HomeScreenActivity.class);
            mContext.startActivity(i);
            ((Activity) mContext).finish();
        }
        super.onPostExecute(result);
    }

    /**
     * Animates the counter from the last drawn step up to ceil(percent). Each step posts its value
     * divided by 3.6 and truncated, then sleeps 15 ms, so going from 0 to 360 shows 0 to 100 and
     * takes at least about 5.4 seconds of sleep. It must run off the UI thread because it sleeps.
     * A call with 0 after earlier progress draws nothing but resets the start point to 0.
     */
    public void setTextProgress(float percent) {
        int length = (int) Math.ceil(percent);
        // The start step is inclusive, so the last value of the previous call is drawn once more.
        for (int i = mOldPercent; i <= length; i++) {
            // Example: step 180 shows 50, and step 100 gives 27.77…, shown as 27.
            final int text = (int) ((float) i / 3.6);
            if (mTvPercent != null) {
                // TextView changes must happen on the UI thread, and this method runs in
                // doInBackground.
                mUpdateActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mTvPercent.setText(text + "");
                    }
                });

            }
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mOldPercent = length;

    }

    /**
     * Loads the default stamp categories listed in the stamp XML asset. Progress rises by
     * mChangeSum in total. With a list of n entries, half the budget is spread over the parse loop
     * and half over the insert loop; with a single entry, the whole budget goes to its one insert
     * step. Entries with the Christmas stamp id still advance progress before they are skipped.
     */
    public void createNewDefaultStamp(SQLiteDatabase db) {
        AssetManager am = mContext.getAssets();

        String xml = null;
        try {
            // Reads the whole XML index in one read sized by available() and decodes it with the
            // platform default charset. On failure xml stays null and is still passed to the
            // parser.
            InputStream is = am.open("stamp_default/stamp_default.xml");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            xml = new String(buffer);
        } catch (IOException e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
        // parse stamp xml file
        NewXmlReader xmlReader = new NewXmlReader();
        Bundle mapStampMetaData = xmlReader.getBundleFromXML(xml);

        // get parse xml
        ArrayList<String> listStampName = new ArrayList<String>();
        ArrayList<String> listStampFile = new ArrayList<String>();
        ArrayList<String> listStampProductId = new ArrayList<String>();

        // Pull out the stamp-list
        Bundle bundleForStampList = mapStampMetaData.getBundle("stamp-list");
        // The code handles both shapes the parser can return for "stamp": one Bundle, or a
        // ParcelableBundleArrayList of them.
        Parcelable parsedStamp = bundleForStampList.getParcelable("stamp");
        // parce becomes 2 when the parse loop also advanced progress, so the insert loop takes
        // only the other half of the budget. It stays 1 when the parse loop added nothing.
        int parce = 1;
        if (parsedStamp instanceof Bundle) {
            // Here is where we'll get the stamp attribute.
            // We can't getString() on the mapStampMetaData bundle.
            Bundle stampAttributes = (Bundle) parsedStamp;
            listStampName.add(stampAttributes.getString("name"));
            listStampFile.add(stampAttributes.getString("zipname"));
            listStampProductId.add(stampAttributes.getString("productid"));
            ALog.i("parse stamp", "instanceof");
        } else {
            // The key is "stamp" and the value is a list of bundles.
            ParcelableBundleArrayList stamps = (ParcelableBundleArrayList) parsedStamp;
            // For loop to iterate the bundles
            parce = 2;
            // Example: with mChangeSum 90 and 3 stamps, each parse step adds 15 and each insert
            // step adds another 15, for 90 in total.
            mChange = (mChangeSum / (stamps.size() * 2));
            for (int i = 0; i < stamps.size(); i++) {
                mPercent += mChange;
                setTextProgress(mPercent);
                listStampName.add(stamps.get(i).getString("name"));
                listStampFile.add(stamps.get(i).getString("zipname"));
                listStampProductId.add(stamps.get(i).getString("productid"));
                ALog.i("parse stamp", "bundle list");
            }
        }

        try {
            mChange = mChangeSum / (listStampFile.size() * parce);
            // unzip zip stamp file and insert stamp category to database with
            // data are unzipped above
            for (int i = 0; i < listStampFile.size(); i++) {
                mPercent += mChange;
                setTextProgress(mPercent);
                String assetFileName = "stamp_default/" + listStampFile.get(i);
                String productId = listStampProductId.get(i);
                // Compared before URL-encoding, so this matches the id exactly as written in the
                // XML.
                if (productId.equals(CHRISTMAS_STAMP_PRO_ID)) {
                    continue;
                }
                // Category identifiers are stored URL-encoded, and insertTemplateToDb encodes ids
                // the same way before its lookups. For example, "{A-1}" becomes "%7BA-1%7D".
                productId = URLEncoder.encode(productId, "utf-8");
                String stampName = listStampName.get(i);

                // encode stamp category preview
                byte[] previewByte = EncodeImageUtil.encodeDrawable(mContext.getResources()
                        .getDrawable(LIST_ICON_STAMP_DEFAULT[i]));
                // The icon index i follows XML order, not the count of inserted entries, so each
                // icon stays paired with its XML position even after a skip.
                insertNewDefaultItemCategory(db, productId, previewByte, assetFileName, "stamp",
                        stampName);
            }

        } catch (IOException e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
    }

    /**
     * Follows the same flow as createNewDefaultStamp, using the background XML and zips. The
     * progress budget is split the same way, entries with the Christmas background id are skipped
     * after advancing progress, and previews come from LIST_ICON_BACKGROUND_DEFAULT by XML
     * position.
     */
    public void createNewDefaultBackground(SQLiteDatabase db) {
        AssetManager am = mContext.getAssets();
        String xml = null;
        try {
            InputStream is = am.open("background_default/background_default.xml");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            xml = new String(buffer);
        } catch (IOException e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
        // parse background xml file
        NewXmlReader xmlReader = new NewXmlReader();

        Bundle mapStampMetaData = xmlReader.getBundleFromXML(xml);

        // get parse xml
        ArrayList<String> listName = new ArrayList<String>();
        ArrayList<String> listFile = new ArrayList<String>();
        ArrayList<String> listProductId = new ArrayList<String>();

        // Pull out the background-list
        Bundle bundleForStampList = mapStampMetaData.getBundle("background-list");
        Parcelable parsedStamp = bundleForStampList.getParcelable("background");

        int parce = 1;
        if (parsedStamp instanceof Bundle) {
            // Here is where we'll get the background attribute.
            // We can't getString() on the mapStampMetaData bundle.
            Bundle stampAttributes = (Bundle) parsedStamp;
            listName.add(stampAttributes.getString("name"));
            listFile.add(stampAttributes.getString("zipname"));
            listProductId.add(stampAttributes.getString("productid"));
            ALog.i("parse stamp", "instanceof");
        } else {
            // The key is "background" and the value is a list of bundles.
            ParcelableBundleArrayList stamps = (ParcelableBundleArrayList) parsedStamp;
            // For loop to iterate the bundles
            parce = 2;
            mChange = (mChangeSum / (stamps.size() * 2));
            for (int i = 0; i < stamps.size(); i++) {
                mPercent += mChange;
                setTextProgress(mPercent);
                listName.add(stamps.get(i).getString("name"));
                listFile.add(stamps.get(i).getString("zipname"));
                listProductId.add(stamps.get(i).getString("productid"));
                ALog.i("parse stamp", "bundle list");
            }
        }

        try {
            mChange = mChangeSum / (listFile.size() * parce);
            // unzip zip background file and insert background category to database with
            // data are unzipped above
            for (int i = 0; i < listFile.size(); i++) {
                mPercent += mChange;
                setTextProgress(mPercent);
                String assetFileName = "background_default/" + listFile.get(i);
                String productId = listProductId.get(i);
                // As with stamps, the raw XML id is compared before encoding.
                if (productId.equals(CHRISTMAS_BACKGROUND_PRO_ID)) {
                    continue;
                }
                productId = URLEncoder.encode(productId, "utf-8");
                String stampName = listName.get(i);

                // encode background category preview
                byte[] previewByte = EncodeImageUtil.encodeDrawable(mContext.getResources()
                        .getDrawable(LIST_ICON_BACKGROUND_DEFAULT[i]));
                insertNewDefaultItemCategory(db, productId, previewByte, assetFileName,
                        "background", stampName);
            }

        } catch (IOException e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
    }

    /**
     * Follows the same flow for fonts, with two differences: no entry is skipped, and every
     * category gets a null preview. Categories inserted here get isDefault 1, which
     * insertTemplateToDb checks when resolving the font of a template text.
     */
    public void createNewDefaultFont(SQLiteDatabase db) {
        AssetManager am = mContext.getAssets();
        String xml = null;
        try {
            InputStream is = am.open("font_default/font_default.xml");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            xml = new String(buffer);
        } catch (IOException e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
        // parse font xml file
        NewXmlReader xmlReader = new NewXmlReader();
        Bundle mapStampMetaData = xmlReader.getBundleFromXML(xml);

        // get parse xml
        ArrayList<String> listName = new ArrayList<String>();
        ArrayList<String> listFile = new ArrayList<String>();
        ArrayList<String> listProductId = new ArrayList<String>();

        // Pull out the font-list
        Bundle bundleForStampList = mapStampMetaData.getBundle("font-list");
        Parcelable parsedStamp = bundleForStampList.getParcelable("font");
        int parce = 1;
        if (parsedStamp instanceof Bundle) {
            // Here is where we'll get the font attribute.
            // We can't getString() on the mapStampMetaData bundle.
            Bundle stampAttributes = (Bundle) parsedStamp;
            listName.add(stampAttributes.getString("name"));
            listFile.add(stampAttributes.getString("zipname"));
            listProductId.add(stampAttributes.getString("productid"));
            ALog.i("parse font", "instanceof");
        } else {
            // The key is "font" and the value is a list of bundles.
            ParcelableBundleArrayList stamps = (ParcelableBundleArrayList) parsedStamp;
            // For loop to iterate the bundles
            parce = 2;
            mChange = (mChangeSum / (stamps.size() * 2));
            for (int i = 0; i < stamps.size(); i++) {
                mPercent += mChange;
                setTextProgress(mPercent);
                listName.add(stamps.get(i).getString("name"));
                listFile.add(stamps.get(i).getString("zipname"));
                listProductId.add(stamps.get(i).getString("productid"));
                ALog.i("parse font", "bundle list");
            }
        }
        try {
            mChange = mChangeSum / (listFile.size() * parce);
            // unzip zip font file and insert font category to database with
            // data are unzipped above
            for (int i = 0; i < listFile.size(); i++) {
                mPercent += mChange;
                setTextProgress(mPercent);
                String assetFileName = "font_default/" + listFile.get(i);
                // Encoded right away, since fonts have no raw-id check to make first.
                String productId = URLEncoder.encode(listProductId.get(i), "utf-8");
                String fontName = listName.get(i);

                // font categories have no preview
                byte[] previewByte = null;

                insertNewDefaultItemCategory(db, productId, previewByte, assetFileName, "font",
                        fontName);
            }

        } catch (IOException e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
    }

    /**
     * Upserts a default category keyed by its encoded product id. An existing row is updated in
     * place and keeps its id; otherwise a new row is inserted and its id is taken from the insert.
     * The zip's contents are then unpacked under that id. If unpacking reports failure, the
     * category is deleted, including a row that existed before this call.
     */
    public void insertNewDefaultItemCategory(SQLiteDatabase db, String productId,
            byte[] previewByte, String assetFileName, String productType, String itemName) {
        TableItemCategory itemCate = TableItemCategory.getItemCategoryByIdentifier(db, productId);
        boolean foundFlag = true;
        if (itemCate == null) {
            foundFlag = false;
            itemCate = new TableItemCategory();
        }

        itemCate.setName(itemName);
        itemCate.setPreview(previewByte);
        itemCate.setProductType(productType);
        itemCate.setProductIdentifier(productId);
        // Brings a previously deleted row back as live and marked default.
        itemCate.setIsDeleted(0);
        itemCate.setIsDefault(1);

        // This id is only meaningful for an existing row. For a new one, the insert result
        // replaces it below.
        long cateId = itemCate.getId();
        if (foundFlag) {
            TableItemCategory.updateItemCategory(db, itemCate);
        } else {
            cateId = TableItemCategory.insertItemCategory(db, itemCate);
        }

        // Row ids are long but are narrowed to int here and in deleteCategory.
        boolean unzipSuccessFlag = Decompress.unzipAssetToDatabase(mContext, db, (int) cateId,
                assetFileName, productType);
        if (!unzipSuccessFlag) {
            // delete inserted category
            try {
                TableItemCategory.deleteCategory(db, (int) cateId);
            } catch (Exception e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
        }
    }

    /**
     * Reads a template zip from assets entirely in memory. The .json entry becomes the layout
     * object, and every other non-empty file is treated as an image, downscaled by
     * BitmapUtil.resizeBitmap and re-encoded. It then inserts the template and returns true when
     * the zip had at least one entry. Any exception, including one from insertTemplateToDb, is
     * logged and gives false, and createDefaultTemplate ignores the result.
     */
    public boolean unzipAssetTemplateToDb(Context context, SQLiteDatabase db, String assetFileName,
            byte[] previewBytes) {
        try {
            // create asset manager
            AssetManager assetManager = context.getAssets();
            InputStream is = assetManager.open(assetFileName);
            ZipInputStream zin = new ZipInputStream(is);
            ZipEntry ze = null;
            int size = 0;

            // list images & json info to insert template data
            ArrayList<String> imgNameList = new ArrayList<String>();
            ArrayList<byte[]> imgByteList = new ArrayList<byte[]>();
            ArrayList<Float> imgScaleList = new ArrayList<Float>();
            JSONObject jObj = null;

            while ((ze = zin.getNextEntry()) != null) {
                ALog.v("Decompress", "Unzipping " + ze.getName());
                // Counts every entry, directories included. This count alone decides the return
                // value.
                size++;
                if (!ze.isDirectory()) {
                    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                    int buffersize = 1024;
                    byte[] buffer = new byte[buffersize];
                    int bytesRead = 0;
                    // Copies the current entry in 1 KB chunks until the zip stream reports the end
                    // of that entry.
                    while ((bytesRead = zin.read(buffer)) > 0) {
                        byteBuffer.write(buffer, 0, bytesRead);
                    }
                    byte[] bytes = byteBuffer.toByteArray();

                    if (bytes != null && bytes.length > 0) {
                        // Any entry whose name contains ".json" is parsed as the layout. If
                        // several match, the last one parsed wins, and a parse failure keeps the
                        // previous value.
                        if (ze.getName().contains(".json")) {
                            String returnString = new String(bytes, "UTF-8");
                            ALog.i("template json", returnString + "___");
                            try {
                                jObj = new JSONObject(returnString);
                            } catch (JSONException e) {
                                ALog.e("TAG", "ERROR = " + e.getMessage());
                            }
                        } else {
                            BitmapFactory.Options options = new BitmapFactory.Options();

                            // Without inJustDecodeBounds this decodes the whole image and discards
                            // the result. Only outWidth, the original width, is kept.
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                            Bitmap bmapTest = BitmapUtil.resizeBitmap(bytes);
                            float scaleResize = 1;
                            if (bmapTest != null) {
                                // scaleResize is the original width over the resized width; for
                                // example, 2048 over 1024 gives 2.0. insertTemplateToDb multiplies
                                // photo zoom by it, so the smaller stored image is drawn at the
                                // same size. If resizing returns null, the original bytes are kept
                                // with a scale of 1.
                                scaleResize = (float) options.outWidth / bmapTest.getWidth();
                                bytes = EncodeImageUtil.encodeBitmap(bmapTest);
                            }

                            ALog.e("scaleResize", scaleResize + "");
                            // The three lists stay parallel: the same index gives an entry's name,
                            // bytes and scale.
                            imgNameList.add(ze.getName());
                            imgByteList.add(bytes);
                            imgScaleList.add(scaleResize);
                        }
                    }

                    // Entries with no bytes are still closed but are not stored.
                    zin.closeEntry();
                    byteBuffer.close();
                }
            }
            zin.close();
            // Runs only after every entry is read, because the layout may refer to images stored
            // later in the zip.
            insertTemplateToDb(db, jObj, previewBytes, imgNameList, imgByteList,
                    imgScaleList);

            return (size != 0);
        } catch (FileNotFoundException e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
            return false;
        } catch (IOException e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
            return false;
        } catch (Exception e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes one template row plus its stamps, texts and photos from the layout JSON, scales
     * coordinates from the template's width to the screen's width, and returns the new template
     * id. Objects are inserted in objArray order, with that index used as z-order. A JSONException
     * stops the loop, leaving the template row and any objects already inserted in place.
     */
    public int insertTemplateToDb(SQLiteDatabase db, JSONObject jObj, byte[] previewBytes,
            ArrayList<String> imgNameList, ArrayList<byte[]> imgByteList,
            ArrayList<Float> imgScaleList) {

        int tWidth = JSONUtil.getIntFromJSON(jObj, "width");
        int tHeight = JSONUtil.getIntFromJSON(jObj, "height");
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        int widthScreen = dm.widthPixels;
        int heightScreen = dm.heightPixels;

        BitmapDrawable bottomBar = (BitmapDrawable) mContext.getResources().getDrawable(
                R.drawable.edit_bg_bottom_tool);
        // Heights in pixels of the editor's bottom and top bar images. They feed only the height
        // ratio, which is overwritten below.
        int bottom_bar = bottomBar.getBitmap().getHeight();

        BitmapDrawable topBar = (BitmapDrawable) mContext.getResources().getDrawable(
                R.drawable.edit_bg_top_bar1);
        int top_bar = topBar.getBitmap().getHeight();

        float ratioWidth = 1;
        float ratioHeight = 1;

        // If the template size is missing or not positive, both ratios stay 1 and coordinates are
        // copied unscaled.
        if (tWidth > 0 && tHeight > 0) {
            ratioWidth = ((float) heightScreen - bottom_bar - top_bar - getStatusBarHeight())
                    / tHeight;
            // Screen width over template width, for example 1080 / 640 = 1.6875. Since this single
            // ratio is applied to both axes, the layout keeps its aspect and is fitted to the
            // width.
            ratioHeight = ((float) widthScreen) / tWidth;
            ALog.e("ratio screen", tHeight + ":" + tWidth + "||" + ratioWidth + ":" + ratioHeight);
            // both axes use the width ratio
            ratioWidth = ratioHeight;
        }

        TableTemplateFile templateFile = new TableTemplateFile();
        Calendar c = Calendar.getInstance();
        // Stored in Date.toString() form.
        templateFile.setCreatedTime(c.getTime().toString());
        templateFile.setIsDeleted(0);
        templateFile.setIsDefault(1);
        templateFile.setPreviewBytes(previewBytes);

        String bgName = JSONUtil.getStringFromJSON(
                JSONUtil.getJSONObjectFromJSON(jObj, "background"), "name");
        String bgProIden = JSONUtil.getStringFromJSON(
                JSONUtil.getJSONObjectFromJSON(jObj, "background"), "product_identifier");
        // A background is linked only when its product id resolves to an existing category.
        // Otherwise no background fields are set on the template.
        if (bgProIden != null) {
            try {
                bgProIden = URLEncoder.encode(bgProIden, "utf-8");
            } catch (UnsupportedEncodingException e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
            ALog.e("bgProIden", bgProIden);
            TableItemCategory cate = TableItemCategory
                    .getItemCategoryByIdentifier(db, bgProIden);
            if (cate != null) {
                templateFile.setBackgroundCategoryId(cate.getId());
                // Turns the JSON name into the stored item name. The text from the first "-" up to
                // the first "." is removed, so "bg-01.png" becomes "bg.png". A name lacking either
                // character is looked up under "fullsize/" instead.
                if (bgName.contains("-") && bgName.contains(".")) {
                    String cut = bgName.substring(bgName.indexOf("-"), bgName.indexOf("."));
                    bgName = bgName.replace(cut, "");
                } else {
                    bgName = "fullsize/" + bgName;
                }
                ALog.e("bgName", bgName);
                templateFile.setBackgroundFileName(bgName);
                TableItemProduct bgItem = TableItemProduct.getItemProduct(db, cate.getId(),
                        bgName);
                // The background bytes are copied into the template row only when the item exists.
                if (bgItem != null) {
                    ALog.e("bgItem", bgItem.getId() + "_" + bgItem.getItemBytes().length);
                    templateFile.setBackgroundBytes(bgItem.getItemBytes());
                }
            }
        }

        // Inserted before its objects so that they can reference templateId.
        long templateId = TableTemplateFile.insertFile(db, templateFile);

        float modelScale = (ratioWidth + ratioHeight) / 2;
        // Both ratios are equal, so this geometric mean is simply that ratio, for example 1.6875.
        double imgScale = (Math.sqrt(ratioWidth * ratioHeight));

        try {
            float scale = (float) imgScale;

            JSONArray objArray = jObj.getJSONArray("objArray");
            for (int i = 0; i < objArray.length(); i++) {
                JSONObject obj = objArray.getJSONObject(i);

                // Objects whose type is not stamp, text or image match no branch and are skipped.
                String type = JSONUtil.getStringFromJSON(obj, "type");
                if (type.equals("stamp")) {
                    // insert stamp to db
                    TableItem item = new TableItem();
                    item.setTemplateId((int) templateId);

                    String name = JSONUtil.getStringFromJSON(
                            JSONUtil.getJSONObjectFromJSON(obj, type), "name");
                    // Keeps only the text after the last "-" and drops leading zeros, so
                    // "heart-007" becomes "7", matching the stored item name.
                    if (name.contains("-")) {
                        name = name.substring(name.lastIndexOf("-") + 1);
                        while (name.startsWith("0")) {
                            name = name.substring(1);
                        }
                    }

                    ALog.e("stamp name", name);
                    String proIden = JSONUtil.getStringFromJSON(
                            JSONUtil.getJSONObjectFromJSON(obj, type), "product_identifier");
                    try {
                        // Encoded as in insertNewDefaultItemCategory, so the lookup matches stored
                        // identifiers.
                        proIden = URLEncoder.encode(proIden, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        ALog.e("TAG", "ERROR = " + e.getMessage());
                    }
                    TableItemCategory cate = TableItemCategory.getItemCategoryByIdentifier(db,
                            proIden);
                    if (cate != null) {
                        TableItemProduct itemPro = TableItemProduct.getItemProduct(db,
                                cate.getId(), name);
                        // If the category or the item cannot be found, the stamp is still
                        // inserted, just with no file name set.
                        if (itemPro != null) {
                            // stamp item
                            item.setItemFilename("__ITEMDOWNLOADEDPREFIX" + itemPro.getId());
                        }
                    }

                    // The JSON x and y are read as ints before scaling. Zoom is the JSON scale
                    // times the layout scale, and rotation is copied unchanged.
                    item.setPosX(JSONUtil.getIntFromJSON(obj, "x") * ratioWidth);
                    item.setPosY(JSONUtil.getIntFromJSON(obj, "y") * ratioHeight);
                    item.setZoomLevel(JSONUtil.getFloatFromJSON(obj, "scale") * scale);
                    item.setRotation(JSONUtil.getFloatFromJSON(obj, "rotate"));
                    item.setZOrder(i);

                    TableItem.insertItem(db, item);
                    ALog.i("insertItem", name);

                } else if (type.equals("text")) {
                    JSONObject json = JSONUtil.getJSONObjectFromJSON(obj, type);
                    TableText text = new TableText();
                    text.setTemplateId((int) templateId);

                    String textStr = JSONUtil.getStringFromJSON(json, "Text");
                    // Texts with blank content are skipped entirely. z-order still uses i, so
                    // later objects keep their own index.
                    if (textStr == null || textStr.trim().isEmpty())
                        continue;

                    String proIden = JSONUtil.getStringFromJSON(
                            JSONUtil.getJSONObjectFromJSON(obj, type), "product_identifier");
                    try {
                        proIden = URLEncoder.encode(proIden, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        ALog.e("TAG", "ERROR = " + e.getMessage());
                    }

                    /*
                     * JSON file text doesn't contain font zipped name in it so we have to get
                     * fontFileName to check Font is default or not
                     */
                    String fontFileName = JSONUtil.getStringFromJSON(json, "fontFileName");

                    String fontName = null;
                    String fontStyle = "-";

                    // The steps below set fontName and fontStyle in stages. First they come from
                    // fontFileName or fontName in the JSON. They are then overridden from the
                    // installed default font category if one matches, or else from fontZipName
                    // when it is present. "-" means the regular style.
                    fontName = JSONUtil.getStringFromJSON(json, "fontName");

                    // Text using default font
                    if (fontFileName != null) {
                        // fontZipName belongs to basic font of iOS several versions and default
                        // font (Font category)
                        if (TemplateScreenActivity.isOldDefaultFont(proIden) != null) {
                            // For old default fonts, the name comes from this lookup and the style
                            // from the file-name suffix. The BoldItalic test comes first because
                            // such a suffix also contains Italic and Bold; for example,
                            // "Foo-BoldItalic" gives "BItalic".
                            fontName = TemplateScreenActivity.isOldDefaultFont(proIden);

                            // This family is matched only on the file name containing Bold, which
                            // gives the style "B"; otherwise the style stays "-".
                            if (fontName.equals("AmericanTypewriter")) {
                                if (fontFileName.contains("Bold")) {
                                    fontStyle = "B";
                                }
                            } else if (fontFileName.contains("-")) {
                                fontStyle = fontFileName.substring(fontFileName.lastIndexOf("-") + 1);
                                if (fontStyle.contains("BoldItalic")) {
                                    fontStyle = "BItalic";
                                } else if (fontStyle.contains("Italic")) {
                                    fontStyle = "Italic";
                                } else if (fontStyle.contains("Bold")) {
                                    fontStyle = "Bold";
                                } else if (fontStyle.contains("Oblique")) {
                                    fontStyle = "Oblique";
                                } else if (fontStyle.contains("Olique")) {
                                    fontStyle = "Olique";
                                } else
                                    // regular font
                                    fontStyle = "-";
                            }
                        } else {
                            // Other fonts split the file name at its last "_", so "Lato_Bold"
                            // gives the name "Lato" and the style "Bold". Without a "_", the whole
                            // file name becomes the font name.
                            if (fontFileName.contains("_")) {
                                fontStyle = fontFileName.substring(fontFileName.lastIndexOf("_") + 1);
                                fontName = fontFileName.substring(0, fontFileName.lastIndexOf("_"));
                            } else
                                fontName = fontFileName;
                        }

                    } else {
                        // Splits at the last "-", so "Name-Light" gives the name "Name" and the
                        // style "Light".
                        if (fontName.contains("-")) { // If this font is Hershey font category
                            fontStyle = fontName.substring(fontName.lastIndexOf("-") + 1);
                            fontName = fontName.substring(0, fontName.lastIndexOf("-"));
                        }
                    }

                    ALog.i("tempscreen", "fontname:" + fontName);

                    TableItemCategory cate = TableItemCategory.getItemCategoryByIdentifier(db,
                            proIden);
                    // Only categories marked as default take this path, and the style chosen so
                    // far selects among the category's items.
                    if (cate != null && cate.getIsDefault() > 0) {
                        ArrayList<TableItemProduct> listFontItem = TableItemProduct
                                .getAllItemsOfCategory(db, cate.getId());

                        String dirFont = null;
                        if (listFontItem.size() == 1) {
                            dirFont = listFontItem.get(0).getName();
                        } else {
                            // use the first font item unless one matches the style
                            dirFont = listFontItem.get(0).getName();
                            // Matching is by substring, so the first item whose name contains the
                            // style wins. With "-", that is the first name containing a hyphen,
                            // and "Bold" can also match a BoldItalic item listed earlier.
                            if (fontStyle != null) {
                                for (TableItemProduct fontItem : listFontItem) {
                                    if (fontItem.getName().contains(fontStyle)) {
                                        dirFont = fontItem.getName();
                                        break;
                                    }
                                }
                            }
                        }

                        // Item names may be full paths under the obnorix/papefont folder on
                        // external storage. The part after that prefix, if present, is parsed as
                        // the file name.
                        File dirObnorix = Environment.getExternalStorageDirectory();
                        File dirObnorixFont = new File(dirObnorix.toString() + "/"
                                + "obnorix" + "/"
                                + "papefont");

                        String SPLIT_KEY = dirObnorixFont.toString() + "/";
                        // A regex alternation of font extensions, used with split to drop the
                        // extension. The "." in it matches any character.
                        String FONT_TYPE = ".ttf|.TTF|.otf|.OTF";
                        String[] fontNameFull = dirFont.split(SPLIT_KEY);
                        // If this font is Hershey font category
                        String fontNameSimple = "";
                        if (fontNameFull.length > 1) {
                            fontNameSimple = fontNameFull[1];
                        } else {
                            fontNameSimple = fontNameFull[0];
                        }

                        // For example, "Lato_Bold.ttf" gives the name "Lato" and the style "Bold",
                        // while "Lato.ttf" gives "Lato" with the style "-".
                        String[] fontComponent = fontNameSimple.split("_");
                        if (fontComponent.length >= 2) {
                            fontName = fontComponent[0];
                            fontStyle = fontComponent[1].split(FONT_TYPE)[0];
                        } else {
                            fontName = fontComponent[0].split(FONT_TYPE)[0];
                            fontStyle = "-";
                        }
                    } else {
                        /*
                         * Otherwise take the font name and style from the zipped font name in
                         * the JSON file.
                         */
                        String fontZipFileName = JSONUtil.getStringFromJSON(json, "fontZipName");
                        // Uses the same "_" split as above. When fontZipName is absent, the
                        // earlier name and style remain.
                        if (fontZipFileName != null) {
                            if (fontZipFileName.contains("_")) {
                                fontName = fontZipFileName.substring(0,
                                        fontZipFileName.lastIndexOf("_"));
                                fontStyle = fontZipFileName.substring(
                                        fontZipFileName.lastIndexOf("_") + 1,
                                        fontZipFileName.length());
                            } else {
                                fontName = fontZipFileName;
                                fontStyle = "-";
                            }
                            ALog.i("tempscreen", "cate fontZipName:" + fontName);
                        }

                    }
                    ALog.i("tempscreen", "fontName:" + fontName + " style:" + fontStyle);
                    text.setFont(fontName);
                    text.setStyle(fontStyle);

                    // Channels are stored as 0–1 floats and truncated to 0–255, so 0.5 gives 127.
                    int rText = (int) (JSONUtil.getFloatFromJSON(json, "TextColorR") * 255);
                    int gText = (int) (JSONUtil.getFloatFromJSON(json, "TextColorG") * 255);
                    int bText = (int) (JSONUtil.getFloatFromJSON(json, "TextColorB") * 255);
                    text.setColor(JSONUtil.getIntFromColor(rText, gText, bText));
                    text.setText(JSONUtil.getStringFromJSON(json, "Text"));
                    text.setFontSize(JSONUtil.getIntFromJSON(json, "fontSize"));

                    // Set value.
                    text.setPosX(JSONUtil.getIntFromJSON(obj, "x") * ratioWidth);
                    text.setPosY(JSONUtil.getIntFromJSON(obj, "y") * ratioHeight);

                    float textScale;
                    // Zoom combines the JSON scale, the font size relative to
                    // TextDrawable.DEFAULT_TEXT_SIZE, and the layout scale.
                    textScale = text.getFontSize() / TextDrawable.DEFAULT_TEXT_SIZE * scale;
                    text.setZoomLevel(JSONUtil.getFloatFromJSON(obj, "scale") * textScale);
                    text.setRotation(JSONUtil.getFloatFromJSON(obj, "rotate"));
                    text.setZOrder(i);
                    text.setNewVersion(1);

                    ALog.e("text", fontName + "_" + fontStyle + "_Size:" + text.getFontSize() + "_"
                            + "Zoom" + text.getZoomLevel());
                    TableText.insertText(db, text);
                } else if (type.equals("image")) {
                    // insert photo to db
                    TablePhoto photo = new TablePhoto();
                    String imgName = JSONUtil.getStringFromJSON(
                            JSONUtil.getJSONObjectFromJSON(obj, type), "imageData");
                    int mask = JSONUtil.getIntFromJSON(JSONUtil.getJSONObjectFromJSON(obj, type),
                            "mask");

                    // imageData must equal a zip entry name exactly, including any folder path,
                    // because indexOf looks it up among the names collected by
                    // unzipAssetTemplateToDb.
                    float imgScaleTemp = imgScaleList.get(imgNameList.indexOf(imgName));

                    byte[] bytes = imgByteList.get(imgNameList.indexOf(imgName));
                    photo.setBytes(bytes);

                    photo.setTemplateId((int) templateId);
                    photo.setMaskId(mask);

                    // Photo zoom also multiplies by the resize factor. For example, a scale of
                    // 0.5, a factor of 2.0 and a layout scale of 1.6875 give 1.6875, so the
                    // downscaled image appears at its original size.
                    photo.setPosX(JSONUtil.getIntFromJSON(obj, "x") * ratioWidth);
                    photo.setPosY(JSONUtil.getIntFromJSON(obj, "y") * ratioHeight);
                    photo.setZoomLevel(JSONUtil.getFloatFromJSON(obj, "scale") * imgScaleTemp
                            * scale);
                    photo.setRotation(JSONUtil.getFloatFromJSON(obj, "rotate"));
                    photo.setZOrder(i);
                    TablePhoto.insertPhoto(db, photo);
                }
            }

        } catch (JSONException e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }

        return (int) templateId;
    }

    /**
     * Loads the default templates from the template XML index, where each entry names a zip and a
     * preview image. Progress uses the same half-and-half budget split as the category loaders.
     * Each preview asset is read into memory and passed with its zip to unzipAssetTemplateToDb. An
     * IOException on one entry is logged, and the loop goes on to the next.
     */
    public void createDefaultTemplate(SQLiteDatabase db) {
        AssetManager am = mContext.getAssets();

        String xml = null;
        try {
            InputStream is = am.open("template_default/template_default.xml");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            xml = new String(buffer);
        } catch (IOException e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
        // parse template xml file
        NewXmlReader xmlReader = new NewXmlReader();
        Bundle mapStampMetaData = xmlReader.getBundleFromXML(xml);

        // get parse xml
        ArrayList<String> listPreview = new ArrayList<String>();
        ArrayList<String> listFile = new ArrayList<String>();

        // Pull out the template-list
        Bundle bundleForStampList = mapStampMetaData.getBundle("template-list");
        Parcelable parsedTemplate = bundleForStampList.getParcelable("template");
        int parce = 1;
        if (parsedTemplate instanceof Bundle) {
            // Here is where we'll get the template attribute.
            // We can't getString() on the mapStampMetaData bundle.
            Bundle templateAttributes = (Bundle) parsedTemplate;
            listPreview.add(templateAttributes.getString("preview"));
            listFile.add(templateAttributes.getString("zipname"));
        } else {
            // No id check applies here, so every listed template is unpacked.
            ParcelableBundleArrayList templates = (ParcelableBundleArrayList) parsedTemplate;
            parce = 2;
            mChange = (mChangeSum / (templates.size() * 2));
            for (int i = 0; i < templates.size(); i++) {
                mPercent += mChange;
                setTextProgress(mPercent);
                listPreview.add(templates.get(i).getString("preview"));
                listFile.add(templates.get(i).getString("zipname"));
            }
        }

        mChange = mChangeSum / (listFile.size() * parce);
        // unzip zip template file and insert template to database with its preview
        for (int i = 0; i < listFile.size(); i++) {
            mPercent += mChange;
            setTextProgress(mPercent);
            String assetFileName = "template_default/" + listFile.get(i);
            try {
                InputStream is = mContext.getAssets().open(
                        "template_default/" + listPreview.get(i));
                int size = is.available();
                byte[] previewBytes = new byte[size];
                is.read(previewBytes);
                is.close();

                // The preview bytes are stored as read, with no resizing, while the images inside
                // the zip are resized.
                unzipAssetTemplateToDb(mContext, db, assetFileName, previewBytes);
            } catch (IOException e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
        }
    }

    /**
     * Returns the height in pixels of the system status bar, taken from the platform's
     * status_bar_height dimension, or 0 if that resource is not found. insertTemplateToDb
     * subtracts it from the available screen height.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            result = mContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
