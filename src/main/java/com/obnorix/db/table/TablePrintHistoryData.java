/*
 * Stores per-image data for print history entries in print_history_data. Each row points at a
 * print_history id through history_id and carries a print type, a preview image as a BLOB and
 * three integers. Static methods create the table, write whole rows or single columns by id,
 * delete by id, by history id or by type, and read rows back; the instance holds one row. Previews
 * are first read whole with getBlob. If that throws, getPreviewById rereads the blob in slices
 * with SQL substr() and joins them into one array.
 */
package com.obnorix.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnorix.custom.ALog;

import java.util.ArrayList;
import java.util.Locale;

public class TablePrintHistoryData {
    public static final String TABLE_PRINT_HISTORY_DATA = "print_history_data";
    private static final int MAX_DATA_NUM = 10;

    /**
     * These column names are shared by the CREATE statement, the ContentValues keys and the cursor
     * lookups. getPreviewById also builds column names out of PREVIEW_BYTES.
     */
    public static final class TablePrintHistoryDataKey {
        public static final String ID = "id";
        public static final String HISTORY_ID = "history_id";
        public static final String PRINT_TYPE = "print_type";
        public static final String PREVIEW_BYTES = "preview_bytes";
        public static final String DIVIDER_NUM = "divider_num";
        public static final String ORDER_NUM = "order_num";
        public static final String MUSUBI_FRONT_RES = "musubi_front_res";
    }

    private int mId;
    private int mHistoryId;
    private byte[] mPreviewBytes;
    private int mPrintType;
    private int mDivideNum;
    private int mOrderNum;
    private int mMusubiFrontRes;


    /**
     * history_id has no foreign key constraint, so rows stay in place after their print_history
     * row is deleted, until a delete by history id or type removes them.
     */
    public static void createTable(SQLiteDatabase db) {
        String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE_PRINT_HISTORY_DATA
                + "(" + TablePrintHistoryDataKey.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TablePrintHistoryDataKey.HISTORY_ID + " INTEGER,"
                + TablePrintHistoryDataKey.PRINT_TYPE + " INTEGER,"
                + TablePrintHistoryDataKey.PREVIEW_BYTES + " BLOB,"
                + TablePrintHistoryDataKey.DIVIDER_NUM + " INTEGER,"
                + TablePrintHistoryDataKey.ORDER_NUM + " INTEGER,"
                + TablePrintHistoryDataKey.MUSUBI_FRONT_RES + " INTEGER" + ")";

        db.execSQL(CREATE_TABLE_QUERY);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRINT_HISTORY_DATA);
    }

    /**
     * Returns the new row id, or -1 on failure. mId is ignored. A null preview array is stored as
     * SQL NULL.
     */
    public static long insertPrintHistoryData(SQLiteDatabase db, TablePrintHistoryData row) {
        ContentValues values = new ContentValues();
        values.put(TablePrintHistoryDataKey.HISTORY_ID, row.mHistoryId);
        values.put(TablePrintHistoryDataKey.PREVIEW_BYTES, row.mPreviewBytes);
        values.put(TablePrintHistoryDataKey.PRINT_TYPE, row.mPrintType);
        values.put(TablePrintHistoryDataKey.DIVIDER_NUM, row.mDivideNum);
        values.put(TablePrintHistoryDataKey.ORDER_NUM, row.mOrderNum);
        values.put(TablePrintHistoryDataKey.MUSUBI_FRONT_RES, row.mMusubiFrontRes);

        long result = db.insert(TABLE_PRINT_HISTORY_DATA, null, values);

        return result;
    }

    /**
     * Writes every data column, including the blob, for the row whose id equals row.mId. The
     * object must therefore carry the full preview, or the stored one is replaced.
     */
    public static void updatePrintHistoryData(SQLiteDatabase db, TablePrintHistoryData row) {
        ContentValues values = new ContentValues();
        values.put(TablePrintHistoryDataKey.HISTORY_ID, row.mHistoryId);
        values.put(TablePrintHistoryDataKey.PREVIEW_BYTES, row.mPreviewBytes);
        values.put(TablePrintHistoryDataKey.PRINT_TYPE, row.mPrintType);
        values.put(TablePrintHistoryDataKey.DIVIDER_NUM, row.mDivideNum);
        values.put(TablePrintHistoryDataKey.ORDER_NUM, row.mOrderNum);
        values.put(TablePrintHistoryDataKey.MUSUBI_FRONT_RES, row.mMusubiFrontRes);

        db.update(TABLE_PRINT_HISTORY_DATA, values,
                TablePrintHistoryDataKey.ID + " = ?",
                new String[]{row.mId + ""});
    }

    /**
     * Like the other single-column updates below, this leaves the preview blob untouched, so the
     * large image never has to be loaded just to change a small field.
     */
    public static void updatePrintType(SQLiteDatabase db, int printHisDataId, int newType) {
        ContentValues values = new ContentValues();
        values.put(TablePrintHistoryDataKey.PRINT_TYPE, newType);
        db.update(TABLE_PRINT_HISTORY_DATA, values, TablePrintHistoryDataKey.ID + " = ?", new String[]{printHisDataId + ""});
    }

    public static void updateDivideNumAndOrderNum(SQLiteDatabase db, int printHisDataId, int divideNum, int orderNum) {
        ContentValues values = new ContentValues();
        values.put(TablePrintHistoryDataKey.DIVIDER_NUM, divideNum);
        values.put(TablePrintHistoryDataKey.ORDER_NUM, orderNum);
        db.update(TABLE_PRINT_HISTORY_DATA, values, TablePrintHistoryDataKey.ID + " = ?", new String[]{printHisDataId + ""});
    }

    public static void updateMusubiFrontRes(SQLiteDatabase db, int printHisDataId, int musubiFrontRes) {
        ContentValues values = new ContentValues();
        values.put(TablePrintHistoryDataKey.MUSUBI_FRONT_RES, musubiFrontRes);
        db.update(TABLE_PRINT_HISTORY_DATA, values, TablePrintHistoryDataKey.ID + " = ?", new String[]{printHisDataId + ""});
    }

    /**
     * Moves the row to another history and type in one statement, so the two columns are never
     * left half changed.
     */
    public static void updateHistoryIdAndType(SQLiteDatabase db, int printHisDataId, int historyId, int type) {
        ContentValues values = new ContentValues();
        values.put(TablePrintHistoryDataKey.HISTORY_ID, historyId);
        values.put(TablePrintHistoryDataKey.PRINT_TYPE, type);
        db.update(TABLE_PRINT_HISTORY_DATA, values, TablePrintHistoryDataKey.ID + " = ?", new String[]{printHisDataId + ""});
    }

    public static void deletePrintHistoryData(SQLiteDatabase db, int printHisDataId) {
        db.delete(TABLE_PRINT_HISTORY_DATA, TablePrintHistoryDataKey.ID + " = ?",
                new String[]{printHisDataId + ""});
    }


    /**
     * Returns null when no row has the id. If reading the whole blob throws (for example when it
     * is larger than the cursor window), the catch keeps the integers already read and refills
     * only the preview through the sliced reader.
     */
    public static TablePrintHistoryData getPrintHistoryDataById(SQLiteDatabase db, int printHisDataId) {
        String selectQuery = "SELECT * FROM " + TABLE_PRINT_HISTORY_DATA + " WHERE "
                + TablePrintHistoryDataKey.ID + "='" + printHisDataId + "' LIMIT 1";

        Cursor cur = db.rawQuery(selectQuery, null);
        TablePrintHistoryData printHisData = null;
        if (cur.moveToFirst()) {
            printHisData = new TablePrintHistoryData();
            printHisData.setId(cur.getInt(cur.getColumnIndex(TablePrintHistoryDataKey.ID)));
            printHisData.setPrintType(cur.getInt(cur.getColumnIndex(TablePrintHistoryDataKey.PRINT_TYPE)));
            printHisData.setHistoryId(cur.getInt(cur.getColumnIndex(TablePrintHistoryDataKey.HISTORY_ID)));
            printHisData.setDivideNum(cur.getInt(cur.getColumnIndex(TablePrintHistoryDataKey.DIVIDER_NUM)));
            printHisData.setOrderNum(cur.getInt(cur.getColumnIndex(TablePrintHistoryDataKey.ORDER_NUM)));
            printHisData.setMusubiFrontRes(cur.getInt(cur.getColumnIndex(TablePrintHistoryDataKey.MUSUBI_FRONT_RES)));
            try {
                byte[] bytes = cur.getBlob(cur.getColumnIndex(TablePrintHistoryDataKey.PREVIEW_BYTES));
                printHisData.setPreviewBytes(bytes);
            } catch (Exception e) {
                e.printStackTrace();
                byte[] bytes = getPreviewById(db, printHisDataId);
                printHisData.setPreviewBytes(bytes);
            }
        }

        cur.close();
        return printHisData;
    }


    // Reads the preview blob in chunks of maxLb bytes, for blobs too large to read at once.
    private static byte[] getPreviewById(SQLiteDatabase db, int printHisDataId) {
        // Each substr() slice is at most this many bytes. For example, with a length of 2,500,000
        // the loop reads from positions 1, 1,000,001 and 2,000,001. The last slice returns 500,000
        // bytes, which are copied to index 2,000,000, and i then becomes 3,000,001, which ends the
        // loop.
        int maxLb = 1000000;
        int lengthPreview = 0;
        String query = String.format(Locale.US, "SELECT length(%s) FROM %s WHERE %s=%d",
                TablePrintHistoryDataKey.PREVIEW_BYTES, TABLE_PRINT_HISTORY_DATA, TablePrintHistoryDataKey.ID, printHisDataId);

        Cursor cursor = db.rawQuery(query, null);
        // When no row matches or the blob is NULL, lengthPreview stays 0 (getInt reads NULL as 0)
        // and an empty array is returned.
        if (cursor != null && cursor.getColumnCount() != 0) {
            if (cursor.moveToFirst()) {
                // The query gives no alias, so the result column is named by its expression text.
                lengthPreview = cursor.getInt(cursor.getColumnIndex("length(" + TablePrintHistoryDataKey.PREVIEW_BYTES + ")"));
                ALog.e("length", "" + lengthPreview);
            }
            cursor.close();
        }

        byte[] bytes = new byte[lengthPreview];
        int i = 1;
        // substr() positions are 1-based, so the last byte is at lengthPreview
        while (i <= lengthPreview) {
            // The same expression string serves as the selected column and, later, as the column
            // name passed to getColumnIndex.
            query = String.format(Locale.US, "substr(%s,%d,%d)", TablePrintHistoryDataKey.PREVIEW_BYTES, i, maxLb);

            String query1 = String.format(Locale.US, "SELECT " + query + " FROM %s WHERE %s=%d",
                    TABLE_PRINT_HISTORY_DATA, TablePrintHistoryDataKey.ID, printHisDataId);

            Cursor cursor1 = db.rawQuery(query1, null);
            if (cursor1 != null && cursor1.getColumnCount() != 0) {
                if (cursor1.moveToFirst()) {
                    byte[] byte1 = cursor1.getBlob(cursor1.getColumnIndex(query));
                    ALog.e("byte1.length", byte1.length + "");
                    // i is a 1-based SQL position, so i - 1 is the matching offset in the array.
                    System.arraycopy(byte1, 0, bytes, i - 1, byte1.length);
                    i += maxLb;
                }
                cursor1.close();
            }
        }
        ALog.e("bytes.length", bytes.length + "");
        return bytes;
    }

    /**
     * Reads only the blob column, not the rest of the row. Returns null when no row matches. On a
     * read failure it falls back to the sliced reader, just as getPrintHistoryDataById does.
     */
    public static byte[] getPrintPreviewBytesById(SQLiteDatabase db, int printHisDataId) {
        byte[] bytes = null;
        String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
                TablePrintHistoryDataKey.PREVIEW_BYTES, TABLE_PRINT_HISTORY_DATA, TablePrintHistoryDataKey.ID, printHisDataId);

        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.getColumnCount() != 0) {
            if (cursor.moveToFirst()) {
                try {
                    bytes = cursor.getBlob(cursor.getColumnIndex(TablePrintHistoryDataKey.PREVIEW_BYTES));
                } catch (Exception e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                    bytes = getPreviewById(db, printHisDataId);
                }
            }
            cursor.close();
        }
        return bytes;
    }


    /**
     * There is no ORDER BY, so the ids come in whatever order SQLite returns them. The result is
     * an empty list when the history has no data.
     */
    public static ArrayList<Integer> getAllPrintDataIdOfPrintHistory(SQLiteDatabase db, int historyId) {
        String selectQuery = "SELECT " + TablePrintHistoryDataKey.ID + " FROM "
                + TABLE_PRINT_HISTORY_DATA + " WHERE "
                + TablePrintHistoryDataKey.HISTORY_ID + "=" + historyId;

        ArrayList<Integer> listHisDataId = new ArrayList<>();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                listHisDataId.add(cursor.getInt(cursor.getColumnIndex(TablePrintHistoryDataKey.ID)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return listHisDataId;
    }


    // To delete all image data of given history id.
    public static void deleteAllPrintDataOfPrintHistory(SQLiteDatabase db, int printHis) {
        db.delete(TABLE_PRINT_HISTORY_DATA, TablePrintHistoryDataKey.HISTORY_ID + " = ?", new String[]{printHis + ""});
    }

    /**
     * Removes rows of the given type across all histories, whatever their history_id.
     */
    public static void deleteAllPrintDataByType(SQLiteDatabase db, int type) {
        db.delete(TABLE_PRINT_HISTORY_DATA, TablePrintHistoryDataKey.PRINT_TYPE + " = ?", new String[]{type + ""});
    }

    /**
     * Deletes only the single row whose id getFirstDataIdOfPrintHistory returns. When the history
     * has no data that id is -1, which no AUTOINCREMENT id can equal, so nothing is deleted.
     */
    public static void deletePrintDataOfPrintHistory(SQLiteDatabase db, int printHis) {
        String query = "DELETE FROM " + TABLE_PRINT_HISTORY_DATA + " WHERE "
                + TablePrintHistoryDataKey.ID + "='" + getFirstDataIdOfPrintHistory(db, printHis) + "'";

        db.execSQL(query);
    }


    // Get first id of data of given history id.
    public static int getFirstDataIdOfPrintHistory(SQLiteDatabase db, int printHis) {
        // Without an ORDER BY, the row picked is whichever matching row the query yields first.
        // The result is -1 when the history has no rows.
        String selectQuery = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d LIMIT 1",
                TablePrintHistoryDataKey.ID, TABLE_PRINT_HISTORY_DATA, TablePrintHistoryDataKey.HISTORY_ID, printHis);
        int hisDataId = -1;

        Cursor cur = db.rawQuery(selectQuery, null);
        if (cur.moveToFirst()) {
            hisDataId = cur.getInt(cur.getColumnIndex(TablePrintHistoryDataKey.ID));
        }
        cur.close();
        ALog.i(TABLE_PRINT_HISTORY_DATA, "getFirstDataIdOfPrintHistory:" + hisDataId);
        return hisDataId;
    }


    /**
     * Clears every row of every type, TYPE_TEMP included, and keeps the table.
     */
    public static void deleteAddRows(SQLiteDatabase db) {
        db.execSQL("DELETE FROM " + TABLE_PRINT_HISTORY_DATA);
    }


    /**
     * Keeps only the rows whose print_type equals TablePrintHistory.TYPE_TEMP.
     */
    public static void deleteAddRowsWithoutTemp(SQLiteDatabase db) {
        db.execSQL("DELETE FROM " + TABLE_PRINT_HISTORY_DATA + " WHERE " + TablePrintHistoryDataKey.PRINT_TYPE + "!=" + TablePrintHistory.TYPE_TEMP);
    }


    /**
     * Deletes the one row of this type with the lowest id, which is the earliest inserted because
     * ids only grow. When no row has the type, the subquery yields NULL and id = NULL matches
     * nothing.
     */
    private static void deleteMinIdRowOfType(SQLiteDatabase db, int type) {
        ALog.i("TablePriHisData", "deleteMinIdRowOfType");
        String query = "DELETE FROM " + TABLE_PRINT_HISTORY_DATA + " WHERE " + TablePrintHistoryDataKey.ID + "="
                + "(SELECT MIN(" + TablePrintHistoryDataKey.ID + ") " + "FROM " + TABLE_PRINT_HISTORY_DATA
                + " WHERE " + TablePrintHistoryDataKey.PRINT_TYPE + "='" + type + "'" + ")";

        db.execSQL(query);
    }


    /**
     * Counts the rows of this type through the first result column. Returns 0 when none match.
     */
    public static int getNumberOfPrintDataByType(SQLiteDatabase db, int type) {
        String sql = "select count(*) as num from " + TABLE_PRINT_HISTORY_DATA + " WHERE " +
                TablePrintHistoryDataKey.PRINT_TYPE + "='" + type + "'";

        int number = 0;
        Cursor cur = db.rawQuery(sql, null);
        if (cur.moveToFirst()) {
            number = cur.getInt(0);
        }
        cur.close();

        ALog.i("PrintHistoryData", "getNumberOfPrintData:" + number);

        return number;
    }


    /**
     * Plain accessors; getPrintHistoryDataById fills a new object through the setters.
     */
    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getHistoryId() {
        return mHistoryId;
    }

    public void setHistoryId(int historyId) {
        this.mHistoryId = historyId;
    }

    public byte[] getPreviewBytes() {
        return mPreviewBytes;
    }

    /**
     * Stores the array reference as given, so later changes to the caller's array show up in this
     * object.
     */
    public void setPreviewBytes(byte[] previewBytes) {
        this.mPreviewBytes = previewBytes;
    }

    public int getPrintType() {
        return mPrintType;
    }

    public void setPrintType(int printType) {
        this.mPrintType = printType;
    }

    public int getDivideNum() {
        return mDivideNum;
    }

    public void setDivideNum(int divideNum) {
        this.mDivideNum = divideNum;
    }

    public int getOrderNum() {
        return mOrderNum;
    }

    public void setOrderNum(int orderNum) {
        this.mOrderNum = orderNum;
    }

    public int getMusubiFrontRes() {
        return mMusubiFrontRes;
    }

    public void setMusubiFrontRes(int resId) {
        mMusubiFrontRes = resId;
    }
}
