/*
 * Loads item categories from the readable database on a background thread, and wraps an in-app
 * billing helper whose asynchronous setup starts in the constructor. The setup listener records
 * whether setup succeeded, and queryInventory reads that flag to decide between starting an
 * asynchronous inventory query and reporting null to the caller's SetDataCallBack straight away.
 * getItemCategoryList returns whatever the last background load stored, which is null until a load
 * has finished. After disposeIabHelper clears the helper, a query with setup marked successful
 * ends in the null-helper branch, which also calls back with null.
 */
package com.obnorix.ui.buyproduct.activities;

import android.app.Dialog;
import android.content.Context;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.obnorix.custom.ALog;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.utils.SessionData;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for get categories data
 */
public class Category {

    private static final String TAG = "Buy Product";
    public static final String ZIP_FILE_NAME_KEY = "fileName";

    /**
     * Volatile so that callers of getItemCategoryList on other threads see the list written by the
     * thread in queryCategory. It stays null until that load finishes, and it keeps its old value
     * if the load throws.
     */
    private volatile ArrayList<TableItemCategory> mItemCategoryList = null;
    private Context mContext;
    private IabHelper mIabHelper;
    /**
     * Written only by the setup listener. Until that listener runs, queryInventory treats the
     * helper as not ready and calls back with null.
     */
    private boolean isSetupSuccess = false;
    /**
     * A failed result sets the flag to false and a successful one sets it to true. A result that
     * reports neither leaves the flag unchanged.
     */
    private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            if (result.isFailure()) {
                isSetupSuccess = false;
            } else if (result.isSuccess()) {
                isSetupSuccess = true;
            }
        }
    };

    /**
     * Gets the inventory, or null on every failure path of queryInventory, together with the
     * dialog passed to that call, so the receiver can dismiss it.
     */
    public static interface SetDataCallBack {
        void setDataToList(Inventory inv, Dialog dialog);
    }

    /**
     * Groups the key strings that name category fields, such as id, product type, sale window,
     * flags, images and duration.
     */
    public static class CategoryTag {

        public static final String TAG_CATEGORY_ID = "categoryId";
        public static final String TAG_PRODUCT_TYPE = "product_type";
        public static final String TAG_PRODUCT_IDENTIFIER = "product_identifier";
        public static final String TAG_OWNER = "owner";
        public static final String TAG_PRODUCT_NAME = "product_name";
        public static final String TAG_SELL_TYPE = "sell_type";
        public static final String TAG_SELL_FROM = "sell_from";
        public static final String TAG_SELL_TO = "sell_to";
        public static final String TAG_FEATURE = "featured";
        public static final String TAG_RECOMMENDED = "recommended";
        public static final String TAG_POPULAR = "popular";
        public static final String TAG_HOT = "hot";
        public static final String TAG_TOP_DOWNLOAD = "download";
        public static final String TAG_IMAGE = "image";
        public static final String TAG_IMAGE_HOT = "image_hot";
        public static final String TAG_IMAGE_MAIN = "image_main";
        public static final String TAG_ITEMS = "items";
        public static final String TAG_DURATION = "duration";
        public static final String TAG_DESCRIPTION_HTML = "description_html";
        public static final String TAG_CAROUSEL_IMAGE_URL = "carousel_image_url";
        public static final String TAG_INTRO_IMAGR1_URL = "intro_imagr1_url";
        public static final String TAG_INTRO_IMAGR2_URL = "intro_imagr2_url";
    }
    
    /**
     * Setup completes later on the helper's own schedule. Any queryInventory call made before the
     * listener fires sees isSetupSuccess as false.
     */
    public Category(Context context) {
        mContext = context;
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mIabHelper = new IabHelper(mContext, base64EncodedPublicKey);
        // enable debug logging (for a production application, you should set this to false).
        mIabHelper.enableDebugLogging(true);
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mIabHelper.startSetup(mOnIabSetupFinishedListener);
    }

    /**
     * Returns null until a queryCategory thread has stored a result. The reference is shared with
     * the caller.
     */
    public ArrayList<TableItemCategory> getItemCategoryList() {
        return mItemCategoryList;
    }

    /**
     * Each call starts a new thread, and that thread's result replaces the field. When several
     * calls overlap, whichever thread finishes last wins.
     */
    public void queryCategory(){
        Runnable r = new Runnable() {
            public void run() {
                try {
                    mItemCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Thread t1 = new Thread(r);
        t1.start();
    }

    /**
     * Returns true only when an asynchronous query was started, and then the callback runs later
     * from the query listener. In every other branch the callback runs synchronously with null
     * before false is returned. moreSkus must not be null, because its toString is logged first.
     */
    public boolean queryInventory(List<String> moreSkus, final SetDataCallBack setDataCallBack, final Dialog pdDialog) {
        ALog.e("queryInventory", moreSkus.toString());
        boolean isPerforming = false;
        if (!isSetupSuccess) {
            ALog.e(TAG, "Query error." + "isSetupSuccess");
            setDataCallBack.setDataToList(null, pdDialog);
        } else {
            
        if (mIabHelper != null) {
            // Just register a listener to set the inventory item list. Don't enable any button.
            mIabHelper.flagEndAsync();

            
            // This checks the helper's own setup state in addition to the listener flag. The
            // flagEndAsync call above clears the helper's in-progress marker, so the new async
            // query is not refused because an earlier operation is still marked as running.
            if (mIabHelper.isSetupDone()) {
                // Passing true asks the helper to fetch item details as well as purchases.
                // moreSkus names the extra product ids to look up.
                mIabHelper.queryInventoryAsync(true, moreSkus, 
                        new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result,
                            Inventory inventory) {
                        ALog.d(TAG, "Query inventory finished.");
                        // Is it a failure?
                        if (result.isFailure()) {
                            ALog.e("queryInventory", "+ result.getMessage(): " + result.getMessage());
                            // The early return stops the success path from also firing, so the
                            // callback runs once per query.
                            setDataCallBack.setDataToList(null, pdDialog);
                            return;
                        } else {
                            ALog.d(TAG, "Query inventory was successful.");
                            ALog.d(TAG, "Initial inventory query finished; enabling main UI.");
                        }
                        //set data to list   
                        setDataCallBack.setDataToList(inventory, pdDialog);
                    }
                });
                // Set only after the asynchronous call has been issued.
                isPerforming = true;
            } else {
                ALog.e(TAG, "Query error." + "mIabHelper not setup done");
                setDataCallBack.setDataToList(null, pdDialog);
            }
        } else {
            ALog.e(TAG, "Query error." + "mIabHelper = null");
            setDataCallBack.setDataToList(null, pdDialog);
        }
        }
        return isPerforming;
    }

    /**
     * dispose Iabhelper
     */
    public void disposeIabHelper(){
        try {
            if (mIabHelper != null) {
                mIabHelper.dispose();
            }
            mIabHelper = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * return Helper
     */
    public IabHelper getIabHelper() {
        // Can return null once disposeIabHelper has completed.
        return mIabHelper;
    }
}
