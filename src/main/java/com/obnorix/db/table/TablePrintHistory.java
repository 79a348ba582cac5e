/*
 * Maps the print_history SQLite table to a plain row object. Static methods create or drop the
 * table, insert, update, delete and query rows, and the instance fields mirror one row's columns.
 * Write methods read the fields of the passed object directly, and read methods build one new
 * object per row through the setters. createTable must run before any other call on a fresh
 * database. SQLite assigns the id on insert, so insertPrintHistory ignores mId, while the update
 * methods use it or a passed id as their only key.
 */
package com.obnorix.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class TablePrintHistory {
    public static final String TABLE_PRINT_HISTORY = "print_history";
    /**
     * TablePrintHistoryData.deleteAddRowsWithoutTemp compares its print_type column against this
     * value and keeps the rows that match it.
     */
    public static final int TYPE_TEMP = 0;
    public static final int TYPE_BROTHER_LPAN = 12;
    public static final int TYPE_CONVENI = 15;
    public static final int TYPE_PRINT_SEAL = 16;
    public static final int TYPE_BROTHER_HAGAKI = 17;
    public static final int TYPE_PRINT_MUSUBI = 18;
    public static final int TYPE_NY_CARD = 19;

    /**
     * These column names are shared by the CREATE statement, every ContentValues key and every
     * cursor lookup. Because the table is created with IF NOT EXISTS, renaming a key here does not
     * change a table that already exists.
     */
    public static final class TablePrintHistoryKey {
        public static final String ID = "id";
        public static final String CREATE_TIME = "create_time";
        public static final String LIST_PHOTO_ID = "list_photo_id";
        public static final String PRINT_TYPE = "print_type";
        public static final String PRINT_NUMBER = "print_number";
        public static final String PHOTO_COUNT = "photo_count";
        public static final String OLD_HIS_ID = "old_his_id";
    }

    /**
     * Ignored by insertPrintHistory and used as the WHERE key by updatePrintHistory. It stays 0 on
     * a new object until setId is called.
     */
    private int mId;
    private String mCreateTime;
    private String mListPhotoId;
    private int mPhotoCount;
    private int mPrintType;
    private String mPrintNumber;
    private int mOldHisId;


    public static void createTable(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from reusing ids of deleted rows. The query methods rely on
        // ascending ids, since they sort by id to get the newest rows first.
        String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE_PRINT_HISTORY
                + "(" + TablePrintHistoryKey.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TablePrintHistoryKey.CREATE_TIME + " TEXT,"
                + TablePrintHistoryKey.LIST_PHOTO_ID + " TEXT,"
                + TablePrintHistoryKey.PRINT_NUMBER + " TEXT,"
                + TablePrintHistoryKey.PRINT_TYPE + " INTEGER,"
                + TablePrintHistoryKey.PHOTO_COUNT + " INTEGER,"
                + TablePrintHistoryKey.OLD_HIS_ID + " INTEGER" + ")";

        db.execSQL(CREATE_TABLE_QUERY);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRINT_HISTORY);
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert. The id is not written back into
     * row, so the caller must keep the return value. Null strings are stored as SQL NULL.
     */
    public static long insertPrintHistory(SQLiteDatabase db, TablePrintHistory row) {
        ContentValues values = new ContentValues();
        values.put(TablePrintHistoryKey.CREATE_TIME, row.mCreateTime);
        values.put(TablePrintHistoryKey.LIST_PHOTO_ID, row.mListPhotoId);
        values.put(TablePrintHistoryKey.PHOTO_COUNT, row.mPhotoCount);
        values.put(TablePrintHistoryKey.PRINT_TYPE, row.mPrintType);
        values.put(TablePrintHistoryKey.PRINT_NUMBER, row.mPrintNumber);
        values.put(TablePrintHistoryKey.OLD_HIS_ID, row.mOldHisId);
        long result = db.insert(TABLE_PRINT_HISTORY, null, values);
        return result;
    }


    /**
     * Overwrites all six data columns of the row whose id equals row.mId. If no row has that id,
     * nothing changes and no error is raised.
     */
    public static void updatePrintHistory(SQLiteDatabase db, TablePrintHistory row) {
        ContentValues values = new ContentValues();
        values.put(TablePrintHistoryKey.CREATE_TIME, row.mCreateTime);
        values.put(TablePrintHistoryKey.LIST_PHOTO_ID, row.mListPhotoId);
        values.put(TablePrintHistoryKey.PHOTO_COUNT, row.mPhotoCount);
        values.put(TablePrintHistoryKey.PRINT_TYPE, row.mPrintType);
        values.put(TablePrintHistoryKey.PRINT_NUMBER, row.mPrintNumber);
        values.put(TablePrintHistoryKey.OLD_HIS_ID, row.mOldHisId);
        db.update(TABLE_PRINT_HISTORY, values,
                TablePrintHistoryKey.ID + " = ?",
                new String[]{row.mId + ""});
    }


    /**
     * Changes only print_number and leaves the other columns as they are, so the caller need not
     * load the full row first.
     */
    public static void updatePrintNumber(SQLiteDatabase db, int printHisId, String number) {
        ContentValues values = new ContentValues();
        values.put(TablePrintHistoryKey.PRINT_NUMBER, number);
        db.update(TABLE_PRINT_HISTORY, values, TablePrintHistoryKey.ID + " = ?", new String[]{printHisId + ""});
    }

    public static void updatePrintOldHisID(SQLiteDatabase db, int printHisId, int oldID) {
        ContentValues values = new ContentValues();
        values.put(TablePrintHistoryKey.OLD_HIS_ID, oldID);
        db.update(TABLE_PRINT_HISTORY, values, TablePrintHistoryKey.ID + " = ?", new String[]{printHisId + ""});
    }


    /**
     * Returns the number of rows deleted, which is 0 or 1 because id is the primary key. Rows in
     * print_history_data that point at this id are not touched here.
     */
    public static int deletePrintHistory(SQLiteDatabase db, int printHisId) {
        return db.delete(TABLE_PRINT_HISTORY, TablePrintHistoryKey.ID + " = ?",
                new String[]{printHisId + ""});
    }

    /**
     * Empties the table but keeps its schema. The AUTOINCREMENT counter is not reset, so later ids
     * continue from the highest one ever used.
     */
    public static void deleteAllRows(SQLiteDatabase db) {
        db.execSQL("DELETE FROM " + TABLE_PRINT_HISTORY);
    }


    /**
     * Returns null when no row has the id. Columns are looked up by name, so their order in SELECT
     * * does not matter, and NULL integer columns come back as 0 through getInt.
     */
    public static TablePrintHistory getPrintHistoryById(SQLiteDatabase db, int printHisId) {
        String selectQuery = "SELECT * FROM " + TABLE_PRINT_HISTORY + " WHERE "
                + TablePrintHistoryKey.ID + "='" + printHisId + "' LIMIT 1";

        Cursor cur = db.rawQuery(selectQuery, null);
        TablePrintHistory printHis = null;
        if (cur.moveToFirst()) {
            printHis = new TablePrintHistory();

            printHis.setId(cur.getInt(cur.getColumnIndex(TablePrintHistoryKey.ID)));
            printHis.setCreateTime(cur.getString(cur.getColumnIndex(TablePrintHistoryKey.CREATE_TIME)));
            printHis.setListPhotoId(cur.getString(cur.getColumnIndex(TablePrintHistoryKey.LIST_PHOTO_ID)));
            printHis.setPhotoCount(cur.getInt(cur.getColumnIndex(TablePrintHistoryKey.PHOTO_COUNT)));
            printHis.setPrintType(cur.getInt(cur.getColumnIndex(TablePrintHistoryKey.PRINT_TYPE)));
            printHis.setPrintNumber(cur.getString(cur.getColumnIndex(TablePrintHistoryKey.PRINT_NUMBER)));
            printHis.setOldHisId(cur.getInt(cur.getColumnIndex(TablePrintHistoryKey.OLD_HIS_ID)));
        }
        // The cursor is closed whether or not a row was found, before the result is returned.
        cur.close();

        return printHis;
    }

    /**
     * Rows come back newest first, because ids only grow and the query sorts by id DESC. The
     * result is an empty list, never null, when no row has the type.
     */
    public static ArrayList<TablePrintHistory> getAllPrintHistoriesByType(SQLiteDatabase db, int printType) {
        String selectQuery = "select * from " + TABLE_PRINT_HISTORY
                + " WHERE " + TablePrintHistoryKey.PRINT_TYPE + "='" + printType + "'"
                + " ORDER BY " + TablePrintHistoryKey.ID + " DESC";

        ArrayList<TablePrintHistory> listPrintHis = new ArrayList<>();
        Cursor cur = db.rawQuery(selectQuery, null);
        // The moveToFirst guard skips the loop on an empty result. The do/while then reads each
        // row exactly once.
        if (cur.moveToFirst()) {
            do {
                TablePrintHistory printHis = new TablePrintHistory();
                printHis.setId(cur.getInt(cur.getColumnIndex(TablePrintHistoryKey.ID)));
                printHis.setCreateTime(cur.getString(cur.getColumnIndex(TablePrintHistoryKey.CREATE_TIME)));
                printHis.setListPhotoId(cur.getString(cur.getColumnIndex(TablePrintHistoryKey.LIST_PHOTO_ID)));
                printHis.setPhotoCount(cur.getInt(cur.getColumnIndex(TablePrintHistoryKey.PHOTO_COUNT)));
                printHis.setPrintType(cur.getInt(cur.getColumnIndex(TablePrintHistoryKey.PRINT_TYPE)));
                printHis.setPrintNumber(cur.getString(cur.getColumnIndex(TablePrintHistoryKey.PRINT_NUMBER)));
                printHis.setOldHisId(cur.getInt(cur.getColumnIndex(TablePrintHistoryKey.OLD_HIS_ID)));

                listPrintHis.add(printHis);

            } while (cur.moveToNext());
        }
        cur.close();
        return listPrintHis;
    }


    /**
     * The accessors are plain; the query methods fill each object through the setters.
     */
    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(String createTime) {
        this.mCreateTime = createTime;
    }

    public String getListPhotoId() {
        return mListPhotoId;
    }

    public void setListPhotoId(String listPhotoId) {
        mListPhotoId = listPhotoId;
    }

    public int getPhotoCount() {
        return mPhotoCount;
    }

    public void setPhotoCount(int photoNumber) {
        this.mPhotoCount = photoNumber;
    }

    public int getPrintType() {
        return mPrintType;
    }

    public void setPrintType(int printType) {
        this.mPrintType = printType;
    }

    public String getPrintNumber() {
        return mPrintNumber;
    }

    public void setPrintNumber(String printNumber) {
        mPrintNumber = printNumber;
    }

    public int getOldHisId() {
        return mOldHisId;
    }

    public void setOldHisId(int oldHisId) {
        mOldHisId = oldHisId;
    }
}
