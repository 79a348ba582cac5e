/*
 * Maps rows of the item_category SQLite table to and from instances of this class, which also
 * carries one row's values in its fields and accessors. Writes go through ContentValues filled
 * from a row object, while reads run raw queries and copy each cursor column into a fresh object
 * through its setters. Many list queries filter by the shared SessionData.PRODUCT_TYPE value, and
 * the list builders sort rows into groups whose order the caller sees. Deletion is mostly a flag:
 * is_deleted is set to 1 and the preview bytes are cleared, and TableItemProduct is called to do
 * the same for the category's products. Only deleteCategory removes rows, and it deletes the
 * products before the category.
 */
package com.obnorix.db.table;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnorix.custom.ALog;
import com.obnorix.db.DatabaseManager;
import com.obnorix.utils.SessionData;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Static helpers manage the table and an instance holds one row; rows built by the WithoutBytes
 * and expired queries never read the preview column, so getPreview() stays null on them.
 */
public class TableItemCategory {

    /**
     * Table name used by every query here; getLastFileIdByProductType also spells it out as a
     * literal, so a rename must change both.
     */
    public static final String TABLE_ITEM_CATEGORY = "item_category";

    /**
     * Create table item category
     *
     * @param db
     */
    public static void createTable(SQLiteDatabase db) {
        // id is INTEGER PRIMARY KEY AUTOINCREMENT, so ids start at 1 and are never reused; callers
        // rely on this by treating -1 as "no row". The TIMESTAMP columns are read back with
        // getString, and the flag columns hold 0 or 1.
        String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE_ITEM_CATEGORY + "("
                + TableItemCategoryKey.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TableItemCategoryKey.NAME + " TEXT,"
                + TableItemCategoryKey.OWNER + " TEXT,"
                + TableItemCategoryKey.PREVIEW + " BLOB,"
                + TableItemCategoryKey.SELL_TYPE + " TEXT,"
                + TableItemCategoryKey.SELL_FROM + " TIMESTAMP,"
                + TableItemCategoryKey.SELL_TO + " TIMESTAMP,"
                + TableItemCategoryKey.DURATION + " INTEGER,"
                + TableItemCategoryKey.PRODUCT_IDENTIFIER + " TEXT,"
                + TableItemCategoryKey.PRODUCT_TYPE + " TEXT,"
                + TableItemCategoryKey.DOWNLOAD_TIME + " INTEGER,"
                + TableItemCategoryKey.IS_DELETED + " INTEGER,"
                + TableItemCategoryKey.UPDATE_TIME + " INTEGER,"
                + TableItemCategoryKey.IS_DEFAULT + " INTEGER)";
        // Because of IF NOT EXISTS, running this on a database that already has the table leaves
        // the table and its rows as they are.
        db.execSQL(CREATE_TABLE_QUERY);
    }

    /**
     * Drop table item category
     *
     * @param db
     */
    public static void dropTable(SQLiteDatabase db) {
        // Removes the table together with all its rows; createTable must run again before any
        // other method here can be used.
        String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS " + TABLE_ITEM_CATEGORY;
        db.execSQL(DROP_TABLE_QUERY);
    }

    /**
     * Insert item to database
     *
     * @param db
     * @param rowItemCategory
     * @return
     */
    public static long insertItemCategory(SQLiteDatabase db, TableItemCategory rowItemCategory) {
        // id is left out of the values, so SQLite assigns the next AUTOINCREMENT id and any mId
        // set on the object is ignored.
        ContentValues value = new ContentValues();
        value.put(TableItemCategoryKey.NAME, rowItemCategory.mName);
        value.put(TableItemCategoryKey.OWNER, rowItemCategory.mOwner);
        value.put(TableItemCategoryKey.PREVIEW, rowItemCategory.mPreview);
        value.put(TableItemCategoryKey.SELL_TYPE, rowItemCategory.mSellType);
        value.put(TableItemCategoryKey.SELL_FROM, rowItemCategory.mSellFrom);
        value.put(TableItemCategoryKey.SELL_TO, rowItemCategory.mSellTo);
        value.put(TableItemCategoryKey.DURATION, rowItemCategory.mDuration);
        value.put(TableItemCategoryKey.PRODUCT_IDENTIFIER, rowItemCategory.mProductIdentifier);
        value.put(TableItemCategoryKey.PRODUCT_TYPE, rowItemCategory.mProductType);
        value.put(TableItemCategoryKey.DOWNLOAD_TIME, rowItemCategory.mDownloadedTime);
        value.put(TableItemCategoryKey.UPDATE_TIME, rowItemCategory.mUpdateTime);
        value.put(TableItemCategoryKey.IS_DELETED, rowItemCategory.mIsDeleted);
        value.put(TableItemCategoryKey.IS_DEFAULT, rowItemCategory.mIsDefault);

        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        long t = db.insert(TABLE_ITEM_CATEGORY, null, value);
        return t;
    }

    /**
     * Update a item category in table item category
     *
     * @param db
     * @param rowItemCategory
     */
    public static void updateItemCategory(SQLiteDatabase db, TableItemCategory rowItemCategory) {
        // Writes every column except id, matched by mId, so fields left unset on the object
        // overwrite stored data; a null mPreview clears the stored blob.
        ContentValues value = new ContentValues();
        value.put(TableItemCategoryKey.NAME, rowItemCategory.mName);
        value.put(TableItemCategoryKey.OWNER, rowItemCategory.mOwner);
        value.put(TableItemCategoryKey.PREVIEW, rowItemCategory.mPreview);
        value.put(TableItemCategoryKey.SELL_TYPE, rowItemCategory.mSellType);
        value.put(TableItemCategoryKey.SELL_FROM, rowItemCategory.mSellFrom);
        value.put(TableItemCategoryKey.SELL_TO, rowItemCategory.mSellTo);
        value.put(TableItemCategoryKey.DURATION, rowItemCategory.mDuration);
        value.put(TableItemCategoryKey.PRODUCT_IDENTIFIER, rowItemCategory.mProductIdentifier);
        value.put(TableItemCategoryKey.PRODUCT_TYPE, rowItemCategory.mProductType);
        value.put(TableItemCategoryKey.DOWNLOAD_TIME, rowItemCategory.mDownloadedTime);
        value.put(TableItemCategoryKey.UPDATE_TIME, rowItemCategory.mUpdateTime);
        value.put(TableItemCategoryKey.IS_DELETED, rowItemCategory.mIsDeleted);
        value.put(TableItemCategoryKey.IS_DEFAULT, rowItemCategory.mIsDefault);

        // updating row
        db.update(TABLE_ITEM_CATEGORY, value, TableItemCategoryKey.ID + " = ?",
                new String[]{rowItemCategory.mId + ""});
    }

    /**
     * Sets only downloaded_time for the row with this id and returns the number of rows changed, 0
     * when the id is missing. getAllExpiredCategoriesWithoutBytes measures expiry from this value.
     */
    public static int updateDownloadedTime(SQLiteDatabase db, int itemID, long downloadedTime) {
        ContentValues value = new ContentValues();
        value.put(TableItemCategoryKey.DOWNLOAD_TIME, downloadedTime);
        return db.update(TABLE_ITEM_CATEGORY, value, TableItemCategoryKey.ID + " = ?", new String[]{itemID + ""});

    }

    /**
     * Matches by product_identifier rather than id, so every row sharing the identifier gets the
     * new update_time; the return value is that row count.
     */
    public static int updateUpdatedTime(SQLiteDatabase db, String identifier, long updatedTime) {
        ContentValues value = new ContentValues();
        value.put(TableItemCategoryKey.UPDATE_TIME, updatedTime);
        return db.update(TABLE_ITEM_CATEGORY, value, TableItemCategoryKey.PRODUCT_IDENTIFIER + " = ?", new String[]{identifier});

    }

    /**
     * Changes only the flag, leaving the preview and the products' rows as they are;
     * getAllExpiredCategoriesWithoutBytes pairs it with updatePreviewBytes and the
     * TableItemProduct calls.
     */
    public static int updateIsDeleted(SQLiteDatabase db, int itemID, final int isDeleted) {
        ContentValues value = new ContentValues();
        value.put(TableItemCategoryKey.IS_DELETED, isDeleted);
        return db.update(TABLE_ITEM_CATEGORY, value, TableItemCategoryKey.ID + " = ?", new String[]{itemID + ""});

    }

    /**
     * Replaces the preview blob for one id; passing null stores NULL, which getBytesOfCategoryById
     * then returns as null.
     */
    public static int updatePreviewBytes(SQLiteDatabase db, int itemID, final byte[] mPreviewBytes) {
        ContentValues value = new ContentValues();
        value.put(TableItemCategoryKey.PREVIEW, mPreviewBytes);
        return db.update(TABLE_ITEM_CATEGORY, value, TableItemCategoryKey.ID + " = ?", new String[]{itemID + ""});

    }

    /**
     * Get a item category
     *
     * @param db
     * @return
     */
    public static final TableItemCategory getItemCategoryByIdentifier(SQLiteDatabase db, String identifier) {
        // Selects every column, preview included, of rows whose product_identifier equals the
        // argument exactly, so encoded and decoded forms of one identifier do not match each
        // other.
        String SELECT_QUERY = String.format("SELECT * FROM %s WHERE %s=?", TABLE_ITEM_CATEGORY,
                TableItemCategoryKey.PRODUCT_IDENTIFIER);
        Cursor cur = db.rawQuery(SELECT_QUERY, new String[]{identifier});

        // Stays null when no row matches; only the first matching row is read.
        TableItemCategory rowItemCategory = null;
        if (cur != null && cur.moveToFirst()) {
            try {
                rowItemCategory = new TableItemCategory();
                rowItemCategory.setId(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.ID)));
                rowItemCategory.setName(cur.getString(cur.getColumnIndex(TableItemCategoryKey.NAME)));
                rowItemCategory.setOwner(cur.getString(cur.getColumnIndex(TableItemCategoryKey.OWNER)));
                rowItemCategory.setPreview(cur.getBlob(cur.getColumnIndex(TableItemCategoryKey.PREVIEW)));
                rowItemCategory.setSellType(cur.getString(cur.getColumnIndex(TableItemCategoryKey.SELL_TYPE)));
                rowItemCategory.setSellFrom(cur.getString(cur.getColumnIndex(TableItemCategoryKey.SELL_FROM)));
                rowItemCategory.setSellTo(cur.getString(cur.getColumnIndex(TableItemCategoryKey.SELL_TO)));
                rowItemCategory.setDuration(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.DURATION)));
                rowItemCategory.setProductIdentifier(
                        cur.getString(cur.getColumnIndex(TableItemCategoryKey.PRODUCT_IDENTIFIER)));
                rowItemCategory.setProductType(cur.getString(cur.getColumnIndex(TableItemCategoryKey.PRODUCT_TYPE)));
                rowItemCategory.setDownloadedTime(cur.getLong(cur.getColumnIndex(TableItemCategoryKey.DOWNLOAD_TIME)));
                rowItemCategory.setUpdateTime(cur.getLong(cur.getColumnIndex(TableItemCategoryKey.UPDATE_TIME)));
                rowItemCategory.setIsDeleted(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.IS_DELETED)));
                rowItemCategory.setIsDefault(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.IS_DEFAULT)));

            } catch (Exception ex) {
                ALog.e("TAG", "ERROR = " + ex.getMessage());
            }
        }
        // Closed outside the if so the cursor is released whether or not a row was found.
        cur.close();
        return rowItemCategory;
    }

    /**
     * Returns the highest id for the given product type, or -1 when there is none or the query
     * throws; ordering by id DESC with LIMIT 1 picks the newest row.
     */
    public static int getLastFileIdByProductType(SQLiteDatabase db, String mProductType) {
        Cursor cursor = null;
        int id = -1;
        // Table and column names are written as literals here instead of through the constants.
        String sql = "SELECT id FROM item_category WHERE product_type = ? ORDER BY id DESC " +
                " LIMIT 1";
        ALog.i("getLastFileIdByProductType", sql);
        try {
            cursor = db.rawQuery(sql, new String[]{mProductType});
            // Column index is looked up by the name "id", matching the single selected column.
            if (cursor.moveToFirst()) id = cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.ID));
        } catch (Exception ex) {
            ALog.e("TAG", "ERROR = " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return id;
    }



    /**
     * Get all item categories
     *
     * @param db
     * @return
     */
    public static ArrayList<TableItemCategory> getAllItemCategories(SQLiteDatabase db) {
        // Passing false leaves out rows flagged deleted.
        return getAllItemCategories(db, false);
    }

    /* Get all item categories
     * @param db
     * @return
     */
    public static ArrayList<TableItemCategory> getAllItemCategories(SQLiteDatabase db,
                                                                    boolean isGetAll) {
        // Rows arrive in id DESC order and each kept row is inserted at index 0, so the list ends
        // in ascending id order; cursor ids 9, 4, 2 give [2, 4, 9].
        ArrayList<TableItemCategory> listItemCategory = new ArrayList<TableItemCategory>();

        // Filtered by the current SessionData.PRODUCT_TYPE, so the result depends on that value at
        // call time.
        Cursor cur = db.rawQuery("select * from " + TABLE_ITEM_CATEGORY + " WHERE " +
                        TableItemCategoryKey.PRODUCT_TYPE + "= ? ORDER BY " +
                        TableItemCategoryKey.ID + " DESC",
                new String[]{SessionData.PRODUCT_TYPE});

        TableItemCategory rowItemCategory = null;

        // looping through all rows and adding to list
        if (cur != null && cur.moveToFirst()) {
            do {
                try {
                    rowItemCategory = new TableItemCategory();
                    rowItemCategory.setId(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.ID)));
                    rowItemCategory.setName(cur.getString(cur.getColumnIndex(TableItemCategoryKey.NAME)));
                    rowItemCategory.setOwner(cur.getString(cur.getColumnIndex(TableItemCategoryKey.OWNER)));
                    rowItemCategory.setPreview(cur.getBlob(cur.getColumnIndex(TableItemCategoryKey.PREVIEW)));
                    rowItemCategory.setSellType(cur.getString(cur.getColumnIndex(TableItemCategoryKey.SELL_TYPE)));
                    rowItemCategory.setSellFrom(cur.getString(cur.getColumnIndex(TableItemCategoryKey.SELL_FROM)));
                    rowItemCategory.setSellTo(cur.getString(cur.getColumnIndex(TableItemCategoryKey.SELL_TO)));
                    rowItemCategory.setDuration(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.DURATION)));
                    rowItemCategory.setProductIdentifier(cur.getString(cur.getColumnIndex(TableItemCategoryKey
                            .PRODUCT_IDENTIFIER)));
                    rowItemCategory.setProductType(cur.getString(cur.getColumnIndex(TableItemCategoryKey.PRODUCT_TYPE)));
                    rowItemCategory.setDownloadedTime(cur.getLong(cur.getColumnIndex(TableItemCategoryKey
                            .DOWNLOAD_TIME)));
                    rowItemCategory.setUpdateTime(cur.getLong(cur.getColumnIndex(TableItemCategoryKey.UPDATE_TIME)));
                    rowItemCategory.setIsDeleted(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.IS_DELETED)));
                    rowItemCategory.setIsDefault(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.IS_DEFAULT)));

                    // Default rows are always left out; deleted rows are kept only when isGetAll
                    // is true. Example: is_deleted 1 and is_default 0 passes with isGetAll true
                    // and fails with false.
                    if ((rowItemCategory.getIsDeleted() == 0 || isGetAll) && rowItemCategory.getIsDefault() == 0) {
                        // Adding category to list
                        listItemCategory.add(0, rowItemCategory);
                    }
                } catch (Exception ex) {
                    // A failure on one row is logged and only that row is skipped; the loop goes
                    // on with the next row.
                    ALog.e("TAG", "ERROR = " + ex.getMessage());
                }
            } while (cur.moveToNext());
        }
        // The cursor is closed only after the full loop, since every row's values are copied into
        // objects first.
        cur.close();

        return listItemCategory;
    }

    /**
     * Returns rows of the current product type flagged deleted whose preview is still stored, in
     * ascending id order, with full preview blobs loaded.
     */
    public static ArrayList<TableItemCategory> getAllDeletedItemCategories(SQLiteDatabase db) {
        ArrayList<TableItemCategory> listItemCategory = new ArrayList<TableItemCategory>();

        Cursor cur = db.rawQuery("select * from " + TABLE_ITEM_CATEGORY + " WHERE " +
                        TableItemCategoryKey.PRODUCT_TYPE + "= ? ORDER BY " +
                        TableItemCategoryKey.ID + " DESC",
                new String[]{SessionData.PRODUCT_TYPE});

        TableItemCategory rowItemCategory = null;

        // looping through all rows and adding to list
        if (cur != null && cur.moveToFirst()) {
            do {
                try {
                    rowItemCategory = new TableItemCategory();
                    rowItemCategory.setId(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.ID)));
                    rowItemCategory.setName(cur.getString(cur.getColumnIndex(TableItemCategoryKey.NAME)));
                    rowItemCategory.setOwner(cur.getString(cur.getColumnIndex(TableItemCategoryKey.OWNER)));
                    rowItemCategory.setPreview(cur.getBlob(cur.getColumnIndex(TableItemCategoryKey.PREVIEW)));
                    rowItemCategory.setSellType(cur.getString(cur.getColumnIndex(TableItemCategoryKey.SELL_TYPE)));
                    rowItemCategory.setSellFrom(cur.getString(cur.getColumnIndex(TableItemCategoryKey.SELL_FROM)));
                    rowItemCategory.setSellTo(cur.getString(cur.getColumnIndex(TableItemCategoryKey.SELL_TO)));
                    rowItemCategory.setDuration(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.DURATION)));
                    rowItemCategory.setProductIdentifier(cur.getString(cur.getColumnIndex(TableItemCategoryKey
                            .PRODUCT_IDENTIFIER)));
                    rowItemCategory.setProductType(cur.getString(cur.getColumnIndex(TableItemCategoryKey.PRODUCT_TYPE)));
                    rowItemCategory.setDownloadedTime(cur.getLong(cur.getColumnIndex(TableItemCategoryKey
                            .DOWNLOAD_TIME)));
                    rowItemCategory.setUpdateTime(cur.getLong(cur.getColumnIndex(TableItemCategoryKey.UPDATE_TIME)));
                    rowItemCategory.setIsDeleted(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.IS_DELETED)));
                    rowItemCategory.setIsDefault(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.IS_DEFAULT)));
                    // A deleted row whose preview was cleared, as
                    // getAllExpiredCategoriesWithoutBytes does, reads back null and is left out; a
                    // flag other than exactly 1 is also left out.
                    if (rowItemCategory.getIsDeleted() == 1 && rowItemCategory.getPreview() != null) {
                        // Adding category to list
                        listItemCategory.add(0, rowItemCategory);
                    }
                } catch (Exception ex) {
                    ALog.e("TAG", "ERROR = " + ex.getMessage());
                }
            } while (cur.moveToNext());
        }
        cur.close();

        return listItemCategory;
    }

    /**
     * Returns only ids, kept in the query's id DESC order because they are appended, unlike the
     * object lists which are reversed.
     */
    public static ArrayList<Integer> getAllDeletedCateIds(SQLiteDatabase db) {
        ArrayList<Integer> listCateId = new ArrayList<Integer>();

        // Select All Query
        Cursor cur = db.rawQuery("select id from " + TABLE_ITEM_CATEGORY + " WHERE " +
                        TableItemCategoryKey.PRODUCT_TYPE + "= ? AND " +
                        TableItemCategoryKey.IS_DELETED + "='1' ORDER BY " +
                        TableItemCategoryKey.ID + " DESC",
                new String[]{SessionData.PRODUCT_TYPE});

        // looping through all rows and adding to list
        if (cur != null && cur.moveToFirst()) {
            do {
                // Only the id column is selected, so each row adds one Integer.
                listCateId.add(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.ID)));
            } while (cur.moveToNext());
        }
        cur.close();

        return listCateId;
    }

    /**
     * Get all item categories without bytes
     *
     * @param db
     * @return
     */
    public static ArrayList<TableItemCategory> getAllItemCategoriesWithoutBytes(SQLiteDatabase db) {
        // Builds the list shown for the current product type without loading preview blobs,
        // grouping non-deleted rows by kind. The final order is the fixed special category, then
        // the old font categories, then default categories, then the rest, each group in ascending
        // id order.
        ArrayList<TableItemCategory> listItemCategory = new ArrayList<TableItemCategory>();
        ArrayList<TableItemCategory> listItemDefaultCategory = new ArrayList<TableItemCategory>();
        TableItemCategory myBackgroundItemCategory = null;
        ArrayList<TableItemCategory> listOldFontCategory = new ArrayList<TableItemCategory>();
        // The identifiers from DatabaseManager are compared with the URL-decoded form of each
        // row's identifier.
        ArrayList<String> listOldFontID = new ArrayList<String>(Arrays.asList(DatabaseManager
                .LIST_OLD_FONT_DEFAULT_PRODUCT_ID));

        // Thirteen columns are listed and preview is not among them, so large blobs are never read
        // here.
        String SELECT_QUERY = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE"
                        + " %s=? ORDER BY %s DESC ",
                TableItemCategoryKey.ID,
                TableItemCategoryKey.NAME,
                TableItemCategoryKey.OWNER,
                TableItemCategoryKey.SELL_TYPE,
                TableItemCategoryKey.SELL_FROM,
                TableItemCategoryKey.SELL_TO,
                TableItemCategoryKey.DURATION,
                TableItemCategoryKey.PRODUCT_IDENTIFIER,
                TableItemCategoryKey.PRODUCT_TYPE,
                TableItemCategoryKey.DOWNLOAD_TIME,
                TableItemCategoryKey.IS_DELETED,
                TableItemCategoryKey.IS_DEFAULT,
                TableItemCategoryKey.UPDATE_TIME,
                TABLE_ITEM_CATEGORY,
                TableItemCategoryKey.PRODUCT_TYPE,
                TableItemCategoryKey.ID);

        Cursor cur = db.rawQuery(SELECT_QUERY, new String[]{SessionData.PRODUCT_TYPE});

        TableItemCategory rowItemCategory = null;

        // looping through all rows and adding to list
        if (cur != null && cur.moveToFirst()) {
            do {
                try {
                    rowItemCategory = new TableItemCategory();
                    rowItemCategory.setId(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.ID)));
                    rowItemCategory.setName(cur.getString(cur.getColumnIndex(TableItemCategoryKey.NAME)));
                    rowItemCategory.setOwner(cur.getString(cur.getColumnIndex(TableItemCategoryKey.OWNER)));
                    rowItemCategory.setSellType(cur.getString(cur.getColumnIndex(TableItemCategoryKey.SELL_TYPE)));
                    rowItemCategory.setSellFrom(cur.getString(cur.getColumnIndex(TableItemCategoryKey.SELL_FROM)));
                    rowItemCategory.setSellTo(cur.getString(cur.getColumnIndex(TableItemCategoryKey.SELL_TO)));
                    rowItemCategory.setDuration(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.DURATION)));
                    rowItemCategory.setProductIdentifier(cur.getString(cur.getColumnIndex(TableItemCategoryKey
                            .PRODUCT_IDENTIFIER)));
                    rowItemCategory.setProductType(cur.getString(cur.getColumnIndex(TableItemCategoryKey.PRODUCT_TYPE)));
                    rowItemCategory.setDownloadedTime(cur.getLong(cur.getColumnIndex(TableItemCategoryKey
                            .DOWNLOAD_TIME)));
                    rowItemCategory.setUpdateTime(cur.getLong(cur.getColumnIndex(TableItemCategoryKey.UPDATE_TIME)));
                    rowItemCategory.setIsDeleted(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.IS_DELETED)));
                    rowItemCategory.setIsDefault(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.IS_DEFAULT)));
                    // Deleted rows are skipped before any decoding.
                    if (rowItemCategory.getIsDeleted() == 0) {
                        // Decode the product identifier
                        String productIdentifierNormal = URLDecoder.decode(rowItemCategory
                                .getProductIdentifier(), "utf-8");

                        // URLDecoder.decode turns "%20" into a space and "+" into a space. A null
                        // identifier or a broken escape throws, and the row is then logged and
                        // left out.
                        if (listOldFontID.contains(productIdentifierNormal)) {
                            // Adding category to list
                            listOldFontCategory.add(0, rowItemCategory);

                        } else if (productIdentifierNormal.equals("{24E84993-237E-495E-78EE-665E776AE05D}")) {
                            // Rows are visited in id DESC order and each match overwrites the
                            // last, so with several matches the one with the lowest id is kept.
                            myBackgroundItemCategory = rowItemCategory;

                        } else {
                            // Checking if is a default category
                            if (rowItemCategory.getIsDefault() == 1) {
                                // Default rows are kept apart so that they can be placed in front
                                // of the ordinary rows below.
                                listItemDefaultCategory.add(0, rowItemCategory);
                            } else {
                                // Adding category to list
                                listItemCategory.add(0, rowItemCategory);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ALog.e("TAG", "ERROR = " + ex.getMessage());
                }
            } while (cur.moveToNext());

        }
        cur.close();
        
        // Each group was built by inserting at index 0. Example: others [5, 8], defaults [3], old
        // fonts [2] and the special row 1 become [1, 2, 3, 5, 8] after this call and the two
        // insertions after it.
        listItemCategory.addAll(0, listItemDefaultCategory);
        listItemCategory.addAll(0, listOldFontCategory);

        // add my background category
        if (myBackgroundItemCategory != null) {
            listItemCategory.add(0, myBackgroundItemCategory);
        }

        return listItemCategory;
    }

    /**
     * Works like the overload above but filters by the given product type rather than SessionData.
     * It orders by update_time DESC, so each group ends in ascending update_time order, and it
     * looks for a different fixed identifier.
     */
    public static ArrayList<TableItemCategory> getAllItemCategoriesWithoutBytes(SQLiteDatabase db, final String
            productType) {
        ArrayList<TableItemCategory> listItemCategory = new ArrayList<>();
        ArrayList<TableItemCategory> listItemDefaultCategory = new ArrayList<>();
        TableItemCategory myBackgroundCategory = null;
        ArrayList<TableItemCategory> listOldFontCategory = new ArrayList<>();
        ArrayList<String> listOldFontID = new ArrayList<>(Arrays.asList(DatabaseManager
                .LIST_OLD_FONT_DEFAULT_PRODUCT_ID));

        // Select All Query
        String query = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s=?" +
                        " ORDER BY %s DESC ",
                TableItemCategoryKey.ID,
                TableItemCategoryKey.NAME,
                TableItemCategoryKey.OWNER,
                TableItemCategoryKey.SELL_TYPE,
                TableItemCategoryKey.SELL_FROM,
                TableItemCategoryKey.SELL_TO,
                TableItemCategoryKey.DURATION,
                TableItemCategoryKey.PRODUCT_IDENTIFIER,
                TableItemCategoryKey.PRODUCT_TYPE,
                TableItemCategoryKey.DOWNLOAD_TIME,
                TableItemCategoryKey.IS_DELETED,
                TableItemCategoryKey.IS_DEFAULT,
                TableItemCategoryKey.UPDATE_TIME,
                TABLE_ITEM_CATEGORY,
                TableItemCategoryKey.PRODUCT_TYPE,
                TableItemCategoryKey.UPDATE_TIME);
        // The product type is bound as a parameter, so any characters in it are matched as plain
        // text.
        Cursor cursor = db.rawQuery(query, new String[]{ productType });
        TableItemCategory category;
        String productIdentifierNormal;
        // looping through all rows and adding to list
        if (cursor != null && cursor.moveToFirst()) {
            do {
                try {
                    category = new TableItemCategory();
                    category.setId(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.ID)));
                    category.setName(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.NAME)));
                    category.setOwner(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.OWNER)));
                    category.setSellType(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_TYPE)));
                    category.setSellFrom(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_FROM)));
                    category.setSellTo(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_TO)));
                    category.setDuration(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.DURATION)));
                    category.setProductIdentifier(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey
                            .PRODUCT_IDENTIFIER)));
                    category.setProductType(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.PRODUCT_TYPE)));
                    category.setDownloadedTime(cursor.getLong(cursor.getColumnIndex(TableItemCategoryKey
                            .DOWNLOAD_TIME)));
                    category.setUpdateTime(cursor.getLong(cursor.getColumnIndex(TableItemCategoryKey.UPDATE_TIME)));
                    category.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.IS_DELETED)));
                    category.setIsDefault(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.IS_DEFAULT)));
                    if (category.getIsDeleted() == 0) {
                        // Decode the product identifier
                        productIdentifierNormal = URLDecoder.decode(category.getProductIdentifier(), "utf-8");

                        if (listOldFontID.contains(productIdentifierNormal)) {
                            // Adding category to list
                            listOldFontCategory.add(0, category);

                        } else if (productIdentifierNormal.equals("{8107BF1C-E5B8-2773-4DAA-7AC6033AD49C}")) {
                            // As in the overload above, the last matching row visited is kept,
                            // here the one with the earliest update_time.
                            myBackgroundCategory = category;

                        } else {
                            // Checking if is a default category
                            if (category.getIsDefault() == 1) {
                                listItemDefaultCategory.add(0, category);

                            } else {
                                // Adding category to list
                                listItemCategory.add(0, category);
                            }
                        }
                    }
                } catch (Exception e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            } while (cursor.moveToNext());

        }
        cursor.close();

        // The same grouping order is applied: special row, old fonts, defaults, then the rest.
        listItemCategory.addAll(0, listItemDefaultCategory);
        listItemCategory.addAll(0, listOldFontCategory);

        // Add my stamp category
        if (myBackgroundCategory != null) {
            listItemCategory.add(0, myBackgroundCategory);
        }
        return listItemCategory;
    }

    /**
     * Get bytes of a category
     *
     * @param db
     * @return
     */
    @SuppressLint("DefaultLocale")
    public static byte[] getBytesOfCategoryById(SQLiteDatabase db, final int cateID) {
        // Try to read the whole preview at once
        String SELECT_QUERY = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
                TableItemCategoryKey.PREVIEW,
                TABLE_ITEM_CATEGORY,
                TableItemCategoryKey.ID,
                cateID);

        // The first attempt reads the whole blob at once. If a row is found and getBlob returns
        // normally, its result is returned, and a NULL preview returns null.
        Cursor cur = db.rawQuery(SELECT_QUERY, null);
        // A cursor with no columns is skipped; the method then falls through to the length query.
        if (cur != null && cur.getColumnCount() != 0) {
            if (cur.moveToFirst()) {
                try {
                    // If this read throws, the error is logged and the cursor closed below, and
                    // the preview is read again in pieces.
                    byte[] preview = cur.getBlob(cur.getColumnIndex(TableItemCategoryKey.PREVIEW));
                    cur.close();
                    return preview;
                } catch (Exception ex) {
                    ALog.e("TAG", "ERROR = " + ex.getMessage());
                }
            }
            cur.close();
        }

        // Count length of the preview
        SELECT_QUERY = String.format(Locale.US, "SELECT length(%s) FROM %s WHERE %s=%d",
                TableItemCategoryKey.PREVIEW,
                TABLE_ITEM_CATEGORY,
                TableItemCategoryKey.ID,
                cateID);

        // Stays 0 when there is no row, which yields an empty array and skips the loop.
        int length = 0;

        cur = db.rawQuery(SELECT_QUERY, null);
        if (cur != null && cur.getColumnCount() != 0) {
            if (cur.moveToFirst()) {
                // The column is looked up by the text "length(preview)", which SQLite uses as the
                // name of an unaliased expression, so it must match the PREVIEW constant.
                length = cur.getInt(cur.getColumnIndex("length(preview)"));
                ALog.e("length", "" + length);
            }
            cur.close();
        }

        // Read the preview in chunks
        String column;
        Cursor cursor;
        byte[] byte1;
        // SQLite substr counts from 1, so the first piece starts at 1 and is copied to array
        // offset startIndex - 1.
        int startIndex = 1;

        // The array is sized once from length(preview) and each piece is copied into it in place.
        byte[] bytes = new byte[length];
        // Each query reads at most 1,000,000 bytes of the blob.
        int subBytesLength = 1000000;
        // Example with length 2,500,000: pieces start at 1, 1,000,001 and 2,000,001 and fill
        // offsets 0, 1,000,000 and 2,000,000, and the last piece holds 500,000 bytes; startIndex
        // then becomes 3,000,001 and the loop stops.
        while (startIndex <= length) {
            // Get bytes of the next chunk
            column = String.format(Locale.US, "substr(%s,%d,%d)", TableItemCategoryKey.PREVIEW, startIndex, subBytesLength);
            SELECT_QUERY = String.format(Locale.US, "SELECT " + column + " FROM %s WHERE %s=%d",
                    TABLE_ITEM_CATEGORY,
                    TableItemCategoryKey.ID,
                    cateID);

            cursor = db.rawQuery(SELECT_QUERY, null);
            if (cursor != null && cursor.getColumnCount() != 0) {
                if (cursor.moveToFirst()) {
                    // The column is looked up by its full expression text, such as
                    // "substr(preview,1,1000000)", which is the name SQLite gives an unaliased
                    // expression.
                    byte1 = cursor.getBlob(cursor.getColumnIndex(column));
                    ALog.e("byte1.length", "" + byte1.length);

                    // Copy the chunk into the result
                    System.arraycopy(byte1, 0, bytes, startIndex - 1, byte1.length);

                    // startIndex moves forward only after a row is read, so each pass covers the
                    // next 1,000,000 bytes.
                    startIndex += subBytesLength;
                }
                cursor.close();
            }
        }
        ALog.e("bytes.length", "" + bytes.length);
        return bytes;
    }

    /**
     * Mark expired categories as deleted and return them, without bytes
     *
     * @param db
     * @return
     */

    public static ArrayList<TableItemCategory> getAllExpiredCategoriesWithoutBytes(SQLiteDatabase db) {
        // Besides returning rows, this method writes to the database. Each expired row not yet
        // deleted is flagged deleted and its preview set to NULL, and TableItemProduct is told to
        // flag its products and clear their bytes.
        ArrayList<TableItemCategory> listItemCategory = new ArrayList<TableItemCategory>();

        // Twelve columns are selected, without preview and is_default, so the returned objects
        // keep mIsDefault at 0 and a null preview.
        String SELECT_QUERY = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE"
                        + " %s=? ORDER BY %s DESC ",
                TableItemCategoryKey.ID,
                TableItemCategoryKey.NAME,
                TableItemCategoryKey.OWNER,
                TableItemCategoryKey.SELL_TYPE,
                TableItemCategoryKey.SELL_FROM,
                TableItemCategoryKey.SELL_TO,
                TableItemCategoryKey.DURATION,
                TableItemCategoryKey.PRODUCT_IDENTIFIER,
                TableItemCategoryKey.PRODUCT_TYPE,
                TableItemCategoryKey.DOWNLOAD_TIME,
                TableItemCategoryKey.UPDATE_TIME,
                TableItemCategoryKey.IS_DELETED,
                TABLE_ITEM_CATEGORY,
                TableItemCategoryKey.PRODUCT_TYPE,
                TableItemCategoryKey.ID);

        Cursor cur = db.rawQuery(SELECT_QUERY, new String[]{SessionData.PRODUCT_TYPE});
        TableItemCategory rowItemCategory = null;
        // One clock reading is taken for the whole loop, so every row is measured against the same
        // moment.
        long baseTime = System.currentTimeMillis();
        long mBaseTime;
        int usedDate;
        int duration;

        try {
            if (cur != null && cur.moveToFirst()) {
                do {
                    try {
                        duration = cur.getInt(cur.getColumnIndex(TableItemCategoryKey.DURATION));
                        mBaseTime = cur.getLong(cur.getColumnIndex(TableItemCategoryKey
                                .DOWNLOAD_TIME));
                        // days since download
                        usedDate = (int) ((baseTime - mBaseTime) / 8.64E07);
                        ALog.d("GetAllExpiredCategories", "usedDate = " + usedDate);
                        // usedDate is whole days since downloaded_time, truncated. Example:
                        // downloaded 10.5 days ago gives 907,200,000 ms / 86,400,000 = 10.5, cast
                        // to 10; with duration 7, 7 < 10 holds and the row counts as expired. A
                        // duration of 0 or less never expires.
                        if (duration < usedDate && duration > 0) {
                            rowItemCategory = new TableItemCategory();
                            rowItemCategory.setId(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.ID)));
                            rowItemCategory.setName(cur.getString(cur.getColumnIndex(TableItemCategoryKey.NAME)));
                            rowItemCategory.setOwner(cur.getString(cur.getColumnIndex(TableItemCategoryKey.OWNER)));
                            rowItemCategory.setSellType(cur.getString(cur.getColumnIndex(TableItemCategoryKey.SELL_TYPE)));
                            rowItemCategory.setSellFrom(cur.getString(cur.getColumnIndex(TableItemCategoryKey.SELL_FROM)));
                            rowItemCategory.setSellTo(cur.getString(cur.getColumnIndex(TableItemCategoryKey.SELL_TO)));
                            rowItemCategory.setDuration(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.DURATION)));
                            rowItemCategory.setProductIdentifier(cur.getString(cur.getColumnIndex(TableItemCategoryKey
                                    .PRODUCT_IDENTIFIER)));
                            rowItemCategory.setProductType(cur.getString(cur.getColumnIndex(TableItemCategoryKey
                                    .PRODUCT_TYPE)));
                            rowItemCategory.setDownloadedTime(cur.getLong(cur.getColumnIndex(TableItemCategoryKey
                                    .DOWNLOAD_TIME)));
                            rowItemCategory.setUpdateTime(cur.getLong(cur.getColumnIndex(TableItemCategoryKey
                                    .UPDATE_TIME)));
                            rowItemCategory.setIsDeleted(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.IS_DELETED)));
                            // Rows already flagged deleted are skipped, so running the method
                            // twice returns each expired row only once.
                            if (rowItemCategory.getIsDeleted() == 0) {
                                rowItemCategory.setIsDeleted(1);
                                updateIsDeleted(db, rowItemCategory.getId(), 1);
                                // The stored preview is cleared as well, so
                                // getAllDeletedItemCategories no longer lists this row.
                                updatePreviewBytes(db, rowItemCategory.getId(), null);

                                // The category id is passed to TableItemProduct so that its
                                // products follow the same flag and byte clearing.
                                TableItemProduct.updateIsDeletedColumnForAllRows(db, rowItemCategory.getId(), 1);
                                TableItemProduct.updateItemByteColumnForAllRows(db, rowItemCategory.getId(), null);

                                // Add category to list
                                listItemCategory.add(0, rowItemCategory);
                            }
                        }

                    } catch (Exception ex) {
                        // A failure on one row is logged and the loop goes on; updates already
                        // made for earlier rows are not undone.
                        ALog.e("TAG", "ERROR = " + ex.getMessage());
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        } catch (Exception ex) {
            ALog.e("TAG", "ERROR = " + ex.getMessage());
        }
        return listItemCategory;
    }

    /**
     * Delete a category
     *
     * @param db
     */
    public static void deleteCategory(SQLiteDatabase db, final int categoryID) {
        // The category's products are deleted first, then the category row itself.
        TableItemProduct.deleteAllItemOfCategory(db, categoryID);
        db.delete(TABLE_ITEM_CATEGORY, TableItemCategoryKey.ID + " = ?",
                new String[]{categoryID + ""});
    }

    public static TableItemCategory getCategoryById(SQLiteDatabase db, final int cateID) {
        // The id is written into the SQL as a quoted literal, and SQLite's integer affinity on the
        // id column lets '5' match id 5.
        String selectQuery = "SELECT * FROM " + TABLE_ITEM_CATEGORY + " WHERE " +
                TableItemCategoryKey.ID + "='" + cateID + "' LIMIT 1";

        Cursor cur = db.rawQuery(selectQuery, null);

        TableItemCategory rowItemCategory = null;
        // Returns null when no row has this id; otherwise every column is read, including the full
        // preview blob.
        if (cur.moveToFirst()) {
            rowItemCategory = new TableItemCategory();
            rowItemCategory.setId(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.ID)));
            rowItemCategory.setName(cur.getString(cur.getColumnIndex(TableItemCategoryKey.NAME)));
            rowItemCategory.setOwner(cur.getString(cur.getColumnIndex(TableItemCategoryKey.OWNER)));
            rowItemCategory.setPreview(cur.getBlob(cur.getColumnIndex(TableItemCategoryKey.PREVIEW)));
            rowItemCategory.setSellType(cur.getString(cur.getColumnIndex(TableItemCategoryKey.SELL_TYPE)));
            rowItemCategory.setSellFrom(cur.getString(cur.getColumnIndex(TableItemCategoryKey.SELL_FROM)));
            rowItemCategory.setSellTo(cur.getString(cur.getColumnIndex(TableItemCategoryKey.SELL_TO)));
            rowItemCategory.setDuration(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.DURATION)));
            rowItemCategory.setProductIdentifier(cur.getString(cur.getColumnIndex(TableItemCategoryKey
                    .PRODUCT_IDENTIFIER)));
            rowItemCategory.setProductType(cur.getString(cur.getColumnIndex(TableItemCategoryKey.PRODUCT_TYPE)));
            rowItemCategory.setDownloadedTime(cur.getLong(cur.getColumnIndex(TableItemCategoryKey.DOWNLOAD_TIME)));
            rowItemCategory.setUpdateTime(cur.getLong(cur.getColumnIndex(TableItemCategoryKey.UPDATE_TIME)));
            rowItemCategory.setIsDeleted(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.IS_DELETED)));
            rowItemCategory.setIsDefault(cur.getInt(cur.getColumnIndex(TableItemCategoryKey.IS_DEFAULT)));
        }
        cur.close();

        return rowItemCategory;
    }

    public static int getCateIdByIdentifier(SQLiteDatabase db, String productIdentifier) {
        String SELECT_QUERY = String.format("SELECT %s FROM %s WHERE %s=?",
                TableItemCategoryKey.ID,
                TABLE_ITEM_CATEGORY,
                TableItemCategoryKey.PRODUCT_IDENTIFIER);

        Cursor cur = db.rawQuery(SELECT_QUERY, new String[]{productIdentifier});

        // -1 means no row matches, since AUTOINCREMENT ids start at 1; with several matches the
        // first row returned is used.
        int mCateID = -1;
        if (cur != null && cur.moveToFirst()) {
            try {
                mCateID = cur.getInt(cur.getColumnIndex(TableItemCategoryKey.ID));
            } catch (Exception ex) {
                ALog.e("TAG", "ERROR = " + ex.getMessage());
            }
        }
        cur.close();

        return mCateID;
    }

    /**
     * Check if a category has been deleted
     *
     * @param db
     * @param id
     * @return
     */
    public static boolean isDeleted(SQLiteDatabase db, int id) {
        String SELECT_QUERY = String.format("SELECT %s FROM %s WHERE %s=?",
                TableItemCategoryKey.IS_DELETED,
                TABLE_ITEM_CATEGORY,
                TableItemCategoryKey.ID);

        Cursor cur = db.rawQuery(SELECT_QUERY, new String[]{id + ""});

        // A missing row leaves this at 0, so an unknown id reads as not deleted.
        int isDeleted = 0;
        if (cur != null && cur.moveToFirst()) {
            try {
                isDeleted = cur.getInt(cur.getColumnIndex(TableItemCategoryKey.IS_DELETED));
            } catch (Exception ex) {
                ALog.e("TAG", "ERROR = " + ex.getMessage());
            }
        }
        cur.close();

        // Any positive flag value counts as deleted.
        return isDeleted > 0;
    }

    /**
     * Check if a category has been downloaded
     *
     * @param db
     * @param productIdentifier
     * @return
     */
    public static boolean isDownloaded(SQLiteDatabase db, String productIdentifier) {
        // "%25" is an encoded percent sign, so such identifiers are decoded once. Example:
        // "a%2520b" becomes "a%20b". A decoding failure is printed and the identifier is left
        // unchanged.
        if (productIdentifier.contains("%25")) {
            try {
                productIdentifier = URLDecoder.decode(productIdentifier, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // The identifier must then match the stored one exactly.
        int id = getCateIdByIdentifier(db, productIdentifier);
        // True only when a row exists (id above 0) and it is not flagged deleted.
        return id > 0 && (!isDeleted(db, id));
    }

    /**
     * Get all product identifier
     *
     * @param db
     * @return list string of identifier
     */
    public static ArrayList<String> getAllProductIdentifier(SQLiteDatabase db, final String productType) {
        ArrayList<String> listIdentifier = new ArrayList<String>();

        // Select All Query
        String query = String.format("SELECT %s FROM %s WHERE %s=? AND %s!='1' ORDER BY %s DESC ",
                TableItemCategoryKey.PRODUCT_IDENTIFIER,
                TABLE_ITEM_CATEGORY,
                TableItemCategoryKey.PRODUCT_TYPE,
                TableItemCategoryKey.IS_DELETED,
                TableItemCategoryKey.UPDATE_TIME);

        // looping through all rows and adding to list
        Cursor cursor = db.rawQuery(query, new String[]{ productType });
        String identifier;
        // Identifiers are appended in update_time DESC order and kept in that order. Rows with
        // is_deleted NULL never match the != '1' test, so they are left out too.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                identifier = cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.PRODUCT_IDENTIFIER));
                // Identifiers are added as stored, without URL decoding.
                listIdentifier.add(identifier);
                ALog.i("getAllProductIdentifier", identifier + "");
            } while (cursor.moveToNext());
        }
        cursor.close();

        return listIdentifier;
    }

    /**
     * Get all product identifier without default
     *
     * @param db
     * @return
     */
    public static ArrayList<String> getAllProductIdentifierWithoutDefault(SQLiteDatabase db, final String productType) {
        // Adds the is_default != '1' test to the product type filter, leaving out deleted rows and
        // default rows, newest update_time first.
        ArrayList<String> listIdentifier = new ArrayList<String>();

        // Select All Query
        String query = String.format("SELECT %s FROM %s WHERE %s=? AND %s!='1' AND %s!='1' ORDER BY %s DESC ",
                TableItemCategoryKey.PRODUCT_IDENTIFIER,
                TABLE_ITEM_CATEGORY,
                TableItemCategoryKey.PRODUCT_TYPE,
                TableItemCategoryKey.IS_DELETED,
                TableItemCategoryKey.IS_DEFAULT,
                TableItemCategoryKey.UPDATE_TIME);

        // looping through all rows and adding to list
        Cursor cursor = db.rawQuery(query, new String[]{ productType });
        String identifier;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                identifier = cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.PRODUCT_IDENTIFIER));
                listIdentifier.add(identifier);
                ALog.i("getAllProductIdentifier", identifier + "");
            } while (cursor.moveToNext());
        }
        cursor.close();

        return listIdentifier;
    }

    /**
     * Get all product identifier without default
     *
     * @param db
     * @return
     */
    public static ArrayList<String> getAllProductIdentifierWithoutDefault(SQLiteDatabase db) {
        // The same filter as the overload above, but across every product type, since no
        // product_type condition is applied.
        ArrayList<String> listIdentifier = new ArrayList<String>();

        // Select All Query
        String query = String.format("SELECT %s FROM %s WHERE %s!='1' AND %s!='1' ORDER BY %s DESC ",
                TableItemCategoryKey.PRODUCT_IDENTIFIER,
                TABLE_ITEM_CATEGORY,
                TableItemCategoryKey.IS_DELETED,
                TableItemCategoryKey.IS_DEFAULT,
                TableItemCategoryKey.UPDATE_TIME);

        // looping through all rows and adding to list
        Cursor cursor = db.rawQuery(query, null);
        String identifier;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                identifier = cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.PRODUCT_IDENTIFIER));
                listIdentifier.add(identifier);
                ALog.i("getAllProductIdentifier", identifier + "");
            } while (cursor.moveToNext());
        }
        cursor.close();

        return listIdentifier;
    }

    /**
     * Column names for table item category
     *
     */
    public static final class TableItemCategoryKey {

        // Id column name
        public static final String ID = "id";

        // Name Column name
        public static final String NAME = "name";

        // Owner column name
        public static final String OWNER = "owner";

        // Preview column name
        public static final String PREVIEW = "preview";

        // Sell_type column column name
        public static final String SELL_TYPE = "sell_type";

        // Sell from time column column name
        public static final String SELL_FROM = "sell_from";

        // Sell to time column column name
        public static final String SELL_TO = "sell_to";

        // Duration column column name
        public static final String DURATION = "duration";

        // Product identifier column name
        public static final String PRODUCT_IDENTIFIER = "product_identifier";

        // Product type column name
        public static final String PRODUCT_TYPE = "product_type";

        // Downloaded time column name
        public static final String DOWNLOAD_TIME = "downloaded_time";

        // Updated time column name
        public static final String UPDATE_TIME = "update_time";

        // Is deleted column name
        public static final String IS_DELETED = "is_deleted";

        // Is default column name
        public static final String IS_DEFAULT = "is_default";
    }

    /**
     * Row id from the table, used as the key by updateItemCategory; insertItemCategory ignores it.
     */
    private int mId;
    private String mName;
    private String mOwner;
    /**
     * Preview blob; it is null on objects built by the WithoutBytes and expired queries.
     */
    private byte[] mPreview;
    private String mSellType;
    /**
     * The sell_from and sell_to values are kept as the strings read from the TIMESTAMP columns.
     */
    private String mSellFrom;
    private String mSellTo;
    /**
     * Number of days after mDownloadedTime before the row counts as expired; 0 or less means it
     * never expires.
     */
    private int mDuration;
    private String mProductIdentifier;
    private String mProductType;
    /**
     * Milliseconds value read from downloaded_time and used by the expiry check.
     */
    private long mDownloadedTime;
    private long mUpdateTime;
    /**
     * Flag read and written as 0 or 1; the starting value 0 means newly built rows insert as not
     * deleted.
     */
    private int mIsDeleted = 0;
    /**
     * Default-category flag; 1 places a row in the default group of the WithoutBytes lists and
     * leaves it out of getAllItemCategories.
     */
    private int mIsDefault = 0;

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getOwner() {
        return mOwner;
    }

    public void setOwner(String mOwner) {
        this.mOwner = mOwner;
    }

    public void setIsDeleted(int isDeleted) {
        this.mIsDeleted = isDeleted;
    }

    public int getIsDeleted() {
        return mIsDeleted;
    }

    public void setDownloadedTime(long downloadedTime) {
        mDownloadedTime = downloadedTime;
    }

    public long getDownloadedTime() {
        return mDownloadedTime;
    }

    public byte[] getPreview() {
        return mPreview;
    }

    /**
     * Stores the given array itself, so later changes to the caller's array show through this
     * object.
     */
    public void setPreview(byte[] image) {
        this.mPreview = image;
    }

    public String getSellType() {
        return mSellType;
    }

    public void setSellType(String sellType) {
        this.mSellType = sellType;
    }

    public String getSellFrom() {
        return mSellFrom;
    }

    public void setSellFrom(String sellFrom) {
        this.mSellFrom = sellFrom;
    }

    public String getSellTo() {
        return mSellTo;
    }

    public void setSellTo(String sellTo) {
        this.mSellTo = sellTo;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int mDuration) {
        this.mDuration = mDuration;
    }

    public String getProductIdentifier() {
        return mProductIdentifier;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.mProductIdentifier = productIdentifier;
    }

    public String getProductType() {
        return mProductType;
    }

    public void setProductType(String mProductType) {
        this.mProductType = mProductType;
    }

    public void setIsDefault(int isDefault) {
        this.mIsDefault = isDefault;
    }

    public int getIsDefault() {
        return mIsDefault;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public void setUpdateTime(long mUpdateTime) {
        this.mUpdateTime = mUpdateTime;
    }
}
