/*
 * Maps rows of the item_product SQLite table to objects of this class and back. Each instance
 * holds one row's id, category id, name, byte payload and deleted flag, and static methods create
 * or drop the table and insert, update, query and delete rows through a database handle the caller
 * passes in. Reads build instances through the setters, and the bytes column is read either in the
 * same query or through getBytesOfItemById. That method falls back to fetching the blob in slices
 * when reading it whole throws. Category-wide methods select by category_id, while single-row
 * methods select by id, by name, or by both category and name.
 */
package com.obnorix.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnorix.custom.ALog;

import java.util.ArrayList;
import java.util.Locale;

public class TableItemProduct
{
    public static final String TABLE_ITEM_PRODUCT = "item_product";

    /**
     * Returned by getIdOfItemProduct when no row matches the category and name.
     */
    public static final int ID_NONE = -1;

    /**
     * Column names shared by the schema, the ContentValues keys and the cursor lookups, so each
     * string must match the CREATE TABLE statement.
     */
    public static final class TableItemProductKey
    {
        public static final String ID = "id";
        public static final String CATEGORY_ID = "category_id";
        public static final String NAME = "name";
        public static final String ITEM_BYTES = "item_bytes";
        public static final String IS_DELETED = "is_deleted";
    }

    /**
     * Row id assigned by SQLite on insert; insertItemProduct ignores it, and updateItemProduct
     * uses it as the match key.
     */
    private int mId;
    private int mCategoryId;
    private String mName;
    /**
     * The setter and getter store and return this array by reference, so changes made to the array
     * after setItemBytes show through this object.
     */
    private byte[] mItemBytes;
    /**
     * Starts at 0, so an inserted row gets 0 in is_deleted unless setIsDeleted was called; the
     * schema itself gives the column no default.
     */
    private int mIsDeleted = 0;

    public static void createTable(SQLiteDatabase db)
    {
        // AUTOINCREMENT keeps ids from being reused after rows are deleted, and IF NOT EXISTS
        // makes a repeat call leave an existing table and its rows untouched.
        String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE_ITEM_PRODUCT + "(" + TableItemProductKey.ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT," + TableItemProductKey.CATEGORY_ID + " INTEGER," + TableItemProductKey.NAME
                + " TEXT," + TableItemProductKey.ITEM_BYTES + " BLOB, " + TableItemProductKey.IS_DELETED + " INTEGER " + ")";

        db.execSQL(CREATE_TABLE_QUERY);
    }

    public static void dropTable(SQLiteDatabase db)
    {
        // Drops the rows as well; createTable must run again before any other method here can use
        // the table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEM_PRODUCT);
    }

    public static long insertItemProduct(SQLiteDatabase db, TableItemProduct rowItemProduct)
    {
        ContentValues values = new ContentValues();
        values.put(TableItemProductKey.CATEGORY_ID, rowItemProduct.mCategoryId);
        values.put(TableItemProductKey.NAME, rowItemProduct.mName);
        values.put(TableItemProductKey.ITEM_BYTES, rowItemProduct.mItemBytes);
        values.put(TableItemProductKey.IS_DELETED, rowItemProduct.mIsDeleted);

        // Returns the new row id assigned by SQLite, or -1 if the insert failed; the id is not
        // written back into rowItemProduct.
        return db.insert(TABLE_ITEM_PRODUCT, null, values);
    }

    public static int updateItemIsDeleted(SQLiteDatabase db, int itemId, int isDeleted)
    {
        ContentValues values = new ContentValues();
        values.put(TableItemProductKey.IS_DELETED, isDeleted);

        // Returns the number of rows changed, which is 0 when no row has this id.
        return db.update(TABLE_ITEM_PRODUCT, values, TableItemProductKey.ID + " = ?", new String[]{"" + itemId});
    }

    public static int updateItemBytes(SQLiteDatabase db, int itemId, byte[] data)
    {
        ContentValues values = new ContentValues();
        values.put(TableItemProductKey.ITEM_BYTES, data);

        // Replaces the bytes of one row only; the return value is the count of changed rows.
        return db.update(TABLE_ITEM_PRODUCT, values, TableItemProductKey.ID + " = ?", new String[]{"" + itemId});
    }

    /**
     * Sets the deleted flag on every row of one category in a single statement and returns how
     * many rows changed.
     */
    public static int updateIsDeletedColumnForAllRows(SQLiteDatabase db, int cateID, int isDeleted)
    {
        ContentValues values = new ContentValues();
        values.put(TableItemProductKey.IS_DELETED, isDeleted);

        return db.update(TABLE_ITEM_PRODUCT, values, TableItemProductKey.CATEGORY_ID + " = ?",
                new String[]{"" + cateID});
    }

    /**
     * Writes the same byte array into every row of the category, replacing each row's own bytes.
     */
    public static int updateItemByteColumnForAllRows(SQLiteDatabase db, int cateId, byte[] data)
    {
        ContentValues values = new ContentValues();
        values.put(TableItemProductKey.ITEM_BYTES, data);

        return db.update(TABLE_ITEM_PRODUCT, values, TableItemProductKey.CATEGORY_ID + " = ?",
                new String[]{"" + cateId});
    }

    public static void updateItemProduct(SQLiteDatabase db, TableItemProduct rowItemProduct)
    {
        ContentValues values = new ContentValues();
        values.put(TableItemProductKey.CATEGORY_ID, rowItemProduct.mCategoryId);
        values.put(TableItemProductKey.NAME, rowItemProduct.mName);
        values.put(TableItemProductKey.ITEM_BYTES, rowItemProduct.mItemBytes);
        values.put(TableItemProductKey.IS_DELETED, rowItemProduct.mIsDeleted);

        // All four columns are overwritten from the object, so a null name or byte array clears
        // the stored value; the count of changed rows is discarded.
        db.update(TABLE_ITEM_PRODUCT, values, TableItemProductKey.ID + " = ?", new String[]{"" + rowItemProduct.mId});
    }

    /**
     * Getting All Items of Category
     */
    public static synchronized ArrayList<TableItemProduct> getAllItemsOfCategory(SQLiteDatabase db, int cateId)
    {
        // static synchronized locks the class, which serializes this method with
        // getAllItemsOfCategoryWithoutBytes and countItemsOfCategory only; the other methods do
        // not take that lock.
        ArrayList<TableItemProduct> itemList = new ArrayList<TableItemProduct>();
        // Leaves the bytes column out of the select and reads it per row below, so each item costs
        // one extra query, or several when the blob is fetched in slices.
        String query = String.format(Locale.US, "SELECT %s, %s, %s, %s FROM %s WHERE %s=%d", TableItemProductKey.ID,
                TableItemProductKey.CATEGORY_ID, TableItemProductKey.NAME, TableItemProductKey.IS_DELETED,
                TableItemProduct.TABLE_ITEM_PRODUCT, TableItemProductKey.CATEGORY_ID, cateId);

        Cursor cursor = db.rawQuery(query, null);
        ALog.e("TableItemProduct", "getAllItemsOfCategory___cateId: " + cateId);
        // With no matching rows the method returns an empty list, not null.
        if (cursor != null && cursor.getColumnCount() != 0)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    TableItemProduct item = new TableItemProduct();
                    item.setId(cursor.getInt(cursor.getColumnIndex(TableItemProductKey.ID)));
                    item.setCategoryId(cursor.getInt(cursor.getColumnIndex(TableItemProductKey.CATEGORY_ID)));
                    item.setName(cursor.getString(cursor.getColumnIndex(TableItemProductKey.NAME)));
                    item.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableItemProductKey.IS_DELETED)));
                    item.setItemBytes(getBytesOfItemById(db, item.getId()));

                    itemList.add(item);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }

        return itemList;
    }

    /**
     * Runs the same query and mapping as getAllItemsOfCategory but leaves itemBytes null, avoiding
     * the per-row blob reads.
     */
    public static synchronized ArrayList<TableItemProduct> getAllItemsOfCategoryWithoutBytes(SQLiteDatabase db, int cateId)
    {
        ArrayList<TableItemProduct> itemList = new ArrayList<TableItemProduct>();
        String selectQuery = String.format(Locale.US, "SELECT %s, %s, %s, %s FROM %s WHERE %s=%d", TableItemProductKey.ID,
                TableItemProductKey.CATEGORY_ID, TableItemProductKey.NAME, TableItemProductKey.IS_DELETED,
                TableItemProduct.TABLE_ITEM_PRODUCT, TableItemProductKey.CATEGORY_ID, cateId);
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null && cursor.getColumnCount() != 0)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    TableItemProduct item = new TableItemProduct();
                    item.setId(cursor.getInt(cursor.getColumnIndex(TableItemProductKey.ID)));
                    item.setCategoryId(cursor.getInt(cursor.getColumnIndex(TableItemProductKey.CATEGORY_ID)));
                    item.setName(cursor.getString(cursor.getColumnIndex(TableItemProductKey.NAME)));
                    item.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableItemProductKey.IS_DELETED)));

                    itemList.add(item);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }

        return itemList;
    }

    /**
     * Returns the bytes column of one row. It first tries to read the blob whole, and if that
     * throws it reads the blob's length and then consecutive substr() slices of up to 1,000,000
     * bytes.
     */
    public static byte[] getBytesOfItemById(SQLiteDatabase db, int itemId)
    {
        String selectQuery = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d", TableItemProductKey.ITEM_BYTES,
                TABLE_ITEM_PRODUCT, TableItemProductKey.ID, itemId);
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null && cursor.getColumnCount() != 0)
        {
            if (cursor.moveToFirst())
            {
                try
                {
                    byte[] tmpByte = cursor.getBlob(cursor.getColumnIndex(TableItemProductKey.ITEM_BYTES));
                    cursor.close();
                    // A NULL column comes back as null here. For an id with no row, the slice path
                    // below finds no length and returns an empty array rather than null.
                    return tmpByte;
                }
                catch (Exception e)
                {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            }
            cursor.close();
        }

        // Blob could not be read at once: read its length, then fetch it in chunks
        selectQuery = String.format(Locale.US, "SELECT length(%s) FROM %s WHERE %s=%d", TableItemProductKey.ITEM_BYTES,
                TABLE_ITEM_PRODUCT, TableItemProductKey.ID, itemId);
        cursor = db.rawQuery(selectQuery, null);

        // Stays 0 when no row matches, which gives an empty array and skips the loop.
        int length = 0;
        if (cursor != null && cursor.getColumnCount() != 0)
        {
            if (cursor.moveToFirst())
            {
                // The lookup name must match the expression text exactly, because SQLite names an
                // unaliased result column after its expression.
                length = cursor.getInt(cursor.getColumnIndex("length(" + TableItemProductKey.ITEM_BYTES + ")"));
                ALog.e("length", length + "");
            }
            cursor.close();
        }

        int position = 1;
        int partLength = 1000000;
        byte[] bytes = new byte[length];

        // substr() positions are 1-based
        while (position <= length)
        {
            // For a 2,500,000-byte blob, slices start at positions 1, 1,000,001 and 2,000,001 and
            // are copied to offsets 0, 1,000,000 and 2,000,000; the last slice holds 500,000
            // bytes. Position then becomes 3,000,001, and the loop ends.
            String column = String.format(Locale.US, "substr(%s,%d,%d)", TableItemProductKey.ITEM_BYTES, position, partLength);
            selectQuery = String.format(Locale.US, "SELECT " + column + " FROM %s WHERE %s=%d", TABLE_ITEM_PRODUCT,
                    TableItemProductKey.ID, itemId);
            cursor = db.rawQuery(selectQuery, null);
            if (cursor != null && cursor.getColumnCount() != 0)
            {
                if (cursor.moveToFirst())
                {
                    // The result column is named by the substr expression itself, so it is looked
                    // up with the same string.
                    byte[] byte1 = cursor.getBlob(cursor.getColumnIndex(column));
                    ALog.e("byte1.length", byte1.length + "");
                    // position - 1 converts the 1-based SQL position to the 0-based array offset.
                    System.arraycopy(byte1, 0, bytes, position - 1, byte1.length);
                    position += partLength;
                }
                cursor.close();
            }
        }

        ALog.e("bytes.length", bytes.length + "");
        return bytes;
    }

    /**
     * Getting Item By Item id
     */
    public static TableItemProduct getItemById(SQLiteDatabase db, int itemId)
    {
        // Reads every column, including the blob, in one query limited to the first match.
        String selectQuery = "SELECT * FROM " + TableItemProduct.TABLE_ITEM_PRODUCT + " WHERE "
                + TableItemProductKey.ID + "=" + itemId + " LIMIT 1";
        Cursor cursor = db.rawQuery(selectQuery, null);

        TableItemProduct item = null;

        if (cursor.moveToFirst())
        {
            item = new TableItemProduct();
            // The id comes from the argument, not from the cursor.
            item.setId(itemId);

            // If reading any column throws, the fields are filled again from a query without the
            // blob column, and the bytes come from getBytesOfItemById.
            try
            {
                item.setCategoryId(cursor.getInt(cursor.getColumnIndex(TableItemProductKey.CATEGORY_ID)));
                item.setName(cursor.getString(cursor.getColumnIndex(TableItemProductKey.NAME)));
                item.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableItemProductKey.IS_DELETED)));
                item.setItemBytes(cursor.getBlob(cursor.getColumnIndex(TableItemProductKey.ITEM_BYTES)));
            }
            catch (Exception e)
            {
                ALog.e("TAG", "ERROR = " + e.getMessage());

                String query = String.format(Locale.US, "SELECT %s, %s, %s FROM %s WHERE %s=%d LIMIT 1",
                        TableItemProductKey.CATEGORY_ID, TableItemProductKey.NAME, TableItemProductKey.IS_DELETED,
                        TABLE_ITEM_PRODUCT, TableItemProductKey.ID, itemId);
                Cursor repairCur = db.rawQuery(query, null);

                if (repairCur.moveToFirst())
                {
                    item.setCategoryId(repairCur.getInt(repairCur.getColumnIndex(TableItemProductKey.CATEGORY_ID)));
                    item.setName(repairCur.getString(repairCur.getColumnIndex(TableItemProductKey.NAME)));
                    item.setIsDeleted(repairCur.getInt(repairCur.getColumnIndex(TableItemProductKey.IS_DELETED)));

                    byte[] tmpBytes = getBytesOfItemById(db, itemId);
                    item.setItemBytes(tmpBytes);
                }
                repairCur.close();
            }
        }
        cursor.close();

        // null when no row has this id.
        return item;
    }

    public static TableItemProduct getItemByName(SQLiteDatabase db, String name)
    {
        // The name is bound as a parameter rather than formatted into the SQL, so quotes in it
        // need no escaping; if names repeat, only the first matching row is used.
        String queryString = String.format("SELECT * FROM %s WHERE %s=?", TABLE_ITEM_PRODUCT, TableItemProductKey.NAME);
        Cursor c = db.rawQuery(queryString, new String[]{name});

        TableItemProduct item = null;

        if (c.moveToFirst())
        {
            item = new TableItemProduct();
            item.setId(c.getInt(c.getColumnIndex(TableItemProductKey.ID)));
            item.setCategoryId(c.getInt(c.getColumnIndex(TableItemProductKey.CATEGORY_ID)));
            item.setName(c.getString(c.getColumnIndex(TableItemProductKey.NAME)));
            item.setItemBytes(c.getBlob(c.getColumnIndex(TableItemProductKey.ITEM_BYTES)));
            item.setIsDeleted(c.getInt(c.getColumnIndex(TableItemProductKey.IS_DELETED)));
        }

        c.close();

        // null when no row has this name.
        return item;
    }

    /**
     * Get Item Product by category id and name
     */
    public static TableItemProduct getItemProduct(SQLiteDatabase db, int cateId, String name)
    {
        String selectQuery = String.format(Locale.US, "SELECT * FROM %s WHERE %s=%d AND %s=?", TABLE_ITEM_PRODUCT,
                TableItemProductKey.CATEGORY_ID, cateId, TableItemProductKey.NAME);
        // String.valueOf turns a null name into the text "null", which is then matched literally.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(name)});

        TableItemProduct item = null;

        if (cursor != null && cursor.moveToFirst())
        {
            item = new TableItemProduct();
            item.setId(cursor.getInt(cursor.getColumnIndex(TableItemProductKey.ID)));
            item.setCategoryId(cursor.getInt(cursor.getColumnIndex(TableItemProductKey.CATEGORY_ID)));
            item.setName(cursor.getString(cursor.getColumnIndex(TableItemProductKey.NAME)));
            item.setItemBytes(cursor.getBlob(cursor.getColumnIndex(TableItemProductKey.ITEM_BYTES)));
            item.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableItemProductKey.IS_DELETED)));
        }
        cursor.close();

        // null when no row matches both the category and the name.
        return item;
    }

    public static void deleteAllItemOfCategory(SQLiteDatabase db, int cateId)
    {
        // Removes the rows outright, unlike updateIsDeletedColumnForAllRows, which only sets the
        // flag.
        db.delete(TABLE_ITEM_PRODUCT, TableItemProductKey.CATEGORY_ID + " = ?", new String[]{"" + cateId});
    }

    public static synchronized int countItemsOfCategory(SQLiteDatabase db, int cateId)
    {
        int count = 0;
        // The cnt alias gives the count column a fixed name for getColumnIndex below.
        String selectQuery = "SELECT count(*) as cnt FROM " + TABLE_ITEM_PRODUCT + " WHERE "
                + TableItemProductKey.CATEGORY_ID + "=" + cateId;

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.getColumnCount() != 0)
        {
            if (cursor.moveToFirst()) count = cursor.getInt(cursor.getColumnIndex("cnt"));
            cursor.close();
        }
        // 0 for a category with no rows.
        return count;
    }

    public static int getIdOfItemProduct(SQLiteDatabase db, int cateId, String name)
    {
        int id = ID_NONE;
        // Selects only the id column, so it does not read the blob the way getItemProduct does.
        String selectQuery = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d AND %s=?", TableItemProductKey.ID,
                TABLE_ITEM_PRODUCT, TableItemProductKey.CATEGORY_ID, cateId, TableItemProductKey.NAME);

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(name)});
        if (cursor != null && cursor.moveToFirst())
            id = cursor.getInt(cursor.getColumnIndex(TableItemProductKey.ID));
        cursor.close();

        return id;
    }

    /**
     * Scans the category's rows for the first name that contains "thumbnail" but not "_gray" and
     * returns that row's bytes, or null when none matches. For example, "cap_thumbnail" is picked
     * while "cap_thumbnail_gray" is skipped.
     */
    public static byte[] getMaskThumbnail(SQLiteDatabase db, int cateId)
    {
        String selectQuery = String.format(Locale.US, "SELECT * FROM %s WHERE %s=%d", TABLE_ITEM_PRODUCT,
                TableItemProductKey.CATEGORY_ID, cateId);
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null && cursor.getColumnCount() != 0)
        {
            do
            {
                try
                {
                    if ((!cursor.getString(cursor.getColumnIndex(TableItemProductKey.NAME)).contains("_gray")) &&
                            cursor.getString(cursor.getColumnIndex(TableItemProductKey.NAME)).contains("thumbnail"))
                    {
                        byte[] tmpByte = cursor.getBlob(cursor.getColumnIndex(TableItemProductKey.ITEM_BYTES));
                        // Closed here before the early return, because the close after the loop is
                        // then skipped.
                        cursor.close();
                        return tmpByte;
                    }
                }
                catch (Exception e)
                {
                    // An exception on one row, such as contains() called on a null name, is
                    // logged, and the scan moves on to the next row.
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            }
            while (cursor.moveToNext());
            cursor.close();
        }

        return null;
    }

    /**
     * Counterpart of getMaskThumbnail that returns the bytes of the first row whose name contains
     * "thumbnail_gray", or null when none does.
     */
    public static byte[] getMaskGrayThumbnail(SQLiteDatabase db, int cateId)
    {
        String selectQuery = String.format(Locale.US, "SELECT * FROM %s WHERE %s=%d", TABLE_ITEM_PRODUCT,
                TableItemProductKey.CATEGORY_ID, cateId);
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null && cursor.getColumnCount() != 0)
        {
            do
            {
                try
                {
                    if ((cursor.getString(cursor.getColumnIndex(TableItemProductKey.NAME)).contains("thumbnail_gray")))
                    {
                        byte[] tmpByte = cursor.getBlob(cursor.getColumnIndex(TableItemProductKey.ITEM_BYTES));
                        cursor.close();
                        return tmpByte;
                    }
                }
                catch (Exception e)
                {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            }
            while (cursor.moveToNext());
            cursor.close();
        }

        return null;
    }

    public void printf()
    {
        // Logs the id, category and name only; the bytes and the deleted flag are left out.
        ALog.d("TableItemProduct", "id: " + mId + ", categoryId: " + mCategoryId + ", name: " + mName);
    }

    public void setIsDeleted(int isDeleted)
    {
        mIsDeleted = isDeleted;
    }

    public int getIsDeleted()
    {
        return mIsDeleted;
    }

    public int getId()
    {
        return mId;
    }

    public void setId(int id)
    {
        mId = id;
    }

    public int getCategoryId()
    {
        return mCategoryId;
    }

    public void setCategoryId(int categoryId)
    {
        mCategoryId = categoryId;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public byte[] getItemBytes()
    {
        return mItemBytes;
    }

    public void setItemBytes(byte[] itemBytes)
    {
        this.mItemBytes = itemBytes;
    }

}
