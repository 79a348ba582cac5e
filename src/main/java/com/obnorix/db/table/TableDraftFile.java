/*
 * Maps rows of the draft_file SQLite table to plain objects and provides static helpers that
 * create, copy, update, read and delete those rows. A draft is made by reading one row of the file
 * table, inserting a copy into draft_file under a new id derived from an existing draft id, and
 * then copying that file's items, photos and texts over to the new id. Background blob reads first
 * try an ordinary cursor read. When that throws, they re-read the other columns without the blob
 * and fetch the blob separately, finally through chunked substr queries. Timestamps are stored as
 * "yyyy/MM/dd HH:mm:ss" strings, which getDraftFile sorts by.
 */
package com.obnorix.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnorix.custom.ALog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Instances only hold row values; the static methods do all database work and read or write the
 * private fields directly.
 */
public class TableDraftFile {
    public static final String TABLE_DRAFT_FILE = "draft_file";
    /**
     * Written explicitly as the primary key by insertFile instead of being assigned by SQLite; the
     * draft creators pick it from getMinIdOfDraftFiles.
     */
    private int mId;
    private byte[] mBackgroundBytes;
    private String mCreatedTime;
    private String mLastUpdateTime;
    private String mBackgroundFileName;
    /**
     * Stays -1 until a row value is loaded or set, and insertFile stores whatever value is here.
     */
    private int mBackgroundCategoryId = -1;
    private int mIsDeleted = 0;

    /**
     * Column names of draft_file only; the file-table queries in the draft creators use literal
     * column names instead of these constants.
     */
    public static final class TableDraftFileKey {
        public static final String ID = "id";
        public static final String BACKGROUND_BYTES = "background_bytes";
        public static final String CREATED_TIME = "created_time";
        public static final String LAST_UPDATE_TIME = "last_update_time";
        public static final String BACKGROUND_FILE_NAME = "background_file_name";
        public static final String BACKGROUND_CATEGORY_ID = "background_category_id";
        public static final String IS_DELETED = "is_deleted";
    }

    /**
     * id is INTEGER PRIMARY KEY, so it aliases SQLite's rowid and accepts the explicit, possibly
     * negative, ids insertFile supplies.
     */
    public static void createTable(SQLiteDatabase db) {
        String CREATE_TABLE_QUERY = "CREATE TABLE " + TABLE_DRAFT_FILE + "("
                + TableDraftFileKey.ID + " INTEGER PRIMARY KEY,"
                + TableDraftFileKey.BACKGROUND_BYTES + " BLOB,"
                + TableDraftFileKey.CREATED_TIME + " TIMESTAMP,"
                + TableDraftFileKey.LAST_UPDATE_TIME + " TIMESTAMP,"
                + TableDraftFileKey.BACKGROUND_FILE_NAME + " TEXT, "
                + TableDraftFileKey.BACKGROUND_CATEGORY_ID + " INTEGER, "
                + TableDraftFileKey.IS_DELETED + " INTEGER)";

        db.execSQL(CREATE_TABLE_QUERY);
    }

    /**
     * Only draft_file is dropped here; item, photo and text rows are not touched by this call.
     */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DRAFT_FILE);
    }

    /**
     * Copies file row fileId into a new draft row plus its items, photos and texts, and returns
     * the draft, or null when no file row has that id.
     */
    public static final TableDraftFile newDraftFileFromFile(SQLiteDatabase db, int fileId) {
        String selectQuery = "SELECT " +
                "background_bytes" + ", " +
                "background_category_id" + ", " +
                "background_file_name" + ", " +
                "is_deleted" +
                " FROM " + "file" +
                " WHERE " + "id" + "=" + fileId + " LIMIT 1";

        // fileId is an int, so the concatenated WHERE clause can only hold digits.
        Cursor cursor = db.rawQuery(selectQuery, null);

        TableDraftFile rowDraftFile = null;

        // With no matching file row nothing is inserted or copied, and the method returns null.
        if (cursor.moveToFirst()) {
            TableFile rowFile = new TableFile();
            rowDraftFile = new TableDraftFile();
            rowFile.setId(fileId);

            try {
                rowFile.setBackgroundBytes(cursor.getBlob(cursor.getColumnIndex("background_bytes")));
                rowFile.setBackgroundCategoryId(cursor.getInt(cursor.getColumnIndex("background_category_id")));
                rowFile.setBackgroundFileName(cursor.getString(cursor.getColumnIndex("background_file_name")));
                rowFile.setIsDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")));
            } catch (Exception e) {
                // Fields set on rowFile before the failing read keep their values, and the retry
                // below overwrites all four when the second query finds the row.
                ALog.e("TAG", "ERROR = " + e.getMessage());

                // Retry without the background blob, then load the blob separately
                String query2 = String.format(Locale.US,
                        "SELECT %s, %s, %s FROM %s WHERE %s=" + "%d" + " LIMIT 1",
                        "background_category_id",
                        "background_file_name",
                        "is_deleted",
                        "file",
                        "id",
                        fileId
                );
                Cursor cur = db.rawQuery(query2, null);

                if (cur.moveToFirst()) {
                    rowFile.setBackgroundCategoryId(cur.getInt(cur.getColumnIndex("background_category_id")));
                    rowFile.setBackgroundFileName(cur.getString(cur.getColumnIndex("background_file_name")));
                    rowFile.setIsDeleted(cur.getInt(cur.getColumnIndex("is_deleted")));
                    // The blob is fetched by TableFile's own id-based reader rather than through
                    // this cursor.
                    rowFile.setBackgroundBytes(TableFile.getBackgroundBytesById(db, fileId));
                }
                cur.close();
            }

            // ID generation for draft file
            int tempDraftId = getMinIdOfDraftFiles(db);
            // Example: if getMinIdOfDraftFiles returns 0 (empty table) the draft gets -2, and if
            // it returns -4 the draft gets -5.
            if (tempDraftId == 0) {
                rowDraftFile.setId(-2);
            } else {
                rowDraftFile.setId(tempDraftId - 1);
            }

            // Copy data from file to draft file
            rowDraftFile.setBackgroundBytes(rowFile.getBackgroundBytes());
            rowDraftFile.setBackgroundCategoryId(rowFile.getBackgroundCategoryId());
            rowDraftFile.setBackgroundFileName(rowFile.getBackgroundFileName());
            rowDraftFile.setIsDeleted(rowFile.getIsDeleted());

            // The draft row is inserted before the child copies, so it already exists under its
            // new id when items, photos and texts are copied to it; the created and update times
            // are stamped in the database but not on rowDraftFile.
            insertFile(db, rowDraftFile);

            // Copy items, photos, and texts
            TableItem.copyAllItemsFromFileToFile(db, fileId, rowDraftFile.getId());
            TablePhoto.copyAllPhotosFromFileToFile(db, fileId, rowDraftFile.getId());
            TableText.copyAllTextsFromFileToFile(db, fileId, rowDraftFile.getId());
        }
        // The returned object carries no created or last update time, because those are set only
        // in the inserted row.
        cursor.close();
        return rowDraftFile;
    }

    /**
     * Unlike newDraftFileFromFile, this finds the source row by the file table's draft_id column,
     * and so does the blob fallback. The child copies pass fileId, the draft's id, as their file id.
     */
    public static final TableDraftFile newDraftFileFromFile2(SQLiteDatabase db, int fileId) {
        String selectQuery = "SELECT " + "background_bytes" + ", " +
                "background_category_id" + ", " +
                "background_file_name" + ", " +
                "is_deleted" +
                " FROM " + "file" +
                " WHERE " + "draft_id" + "=" + fileId + " LIMIT 1";
        Cursor cursor = db.rawQuery(selectQuery, null);

        TableDraftFile rowDraftFile = null;
        if (cursor.moveToFirst()) {
            TableFile rowFile = new TableFile();
            rowDraftFile = new TableDraftFile();
            // rowFile's id is the draft_id value here, not the file table's own id, and it is not
            // used again in this method.
            rowFile.setId(fileId);
            try {
                rowFile.setBackgroundBytes(cursor.getBlob(cursor.getColumnIndex("background_bytes")));
                rowFile.setBackgroundCategoryId(cursor.getInt(cursor.getColumnIndex("background_category_id")));
                rowFile.setBackgroundFileName(cursor.getString(cursor.getColumnIndex("background_file_name")));
                rowFile.setIsDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")));
            } catch (Exception e) {
                e.printStackTrace();

                String query2 = String.format(Locale.US, "SELECT %s, %s, %s FROM %s WHERE %s=" + "%d" + " LIMIT 1",
                        "background_category_id", "background_file_name",
                        "is_deleted", "file", "draft_id", fileId);
                Cursor cur = db.rawQuery(query2, null);

                if (cur.moveToFirst()) {
                    rowFile.setBackgroundCategoryId(cur.getInt(cur.getColumnIndex("background_category_id")));
                    rowFile.setBackgroundFileName(cur.getString(cur.getColumnIndex("background_file_name")));
                    rowFile.setIsDeleted(cur.getInt(cur.getColumnIndex("is_deleted")));
                    rowFile.setBackgroundBytes(TableFile.getBackgroundBytesById(db, TableFile.getFileIdByDraftId(db, fileId)));
                }
                cur.close();
            }

            // The new id is derived the same way as in newDraftFileFromFile: 0 gives -2, otherwise
            // one below the returned id.
            int tempDraftId = getMinIdOfDraftFiles(db);
            if (tempDraftId == 0) rowDraftFile.setId(-2);
            else rowDraftFile.setId(tempDraftId - 1);

            rowDraftFile.setBackgroundBytes(rowFile.getBackgroundBytes());
            rowDraftFile.setBackgroundCategoryId(rowFile.getBackgroundCategoryId());
            rowDraftFile.setBackgroundFileName(rowFile.getBackgroundFileName());
            rowDraftFile.setIsDeleted(rowFile.getIsDeleted());

            insertFile(db, rowDraftFile);

            TableItem.copyAllItemsFromFileToFile(db, fileId, rowDraftFile.getId());
            TablePhoto.copyAllPhotosFromFileToFile(db, fileId, rowDraftFile.getId());
            TableText.copyAllTextsFromFileToFile(db, fileId, rowDraftFile.getId());
        }

        cursor.close();

        return rowDraftFile;
    }

    // Inserting a single file in database
    public static long insertFile(SQLiteDatabase db, TableDraftFile rowFile) {
        ContentValues values = new ContentValues();

        Date tempDate = new Date();
        // Zero-padded fields ordered from year down to second make string order match time order,
        // which the ORDER BY in getDraftFile relies on; Locale.US keeps the digits ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
                Locale.US);
        String curDate = sdf.format(tempDate);
        // The id comes from the object rather than from SQLite, so inserting an id that already
        // exists fails on the primary key.
        values.put(TableDraftFileKey.ID, rowFile.mId);
        values.put(TableDraftFileKey.BACKGROUND_BYTES, rowFile.mBackgroundBytes);
        // Creation and last update times get the same string, so a new draft starts with equal
        // values in both columns.
        values.put(TableDraftFileKey.CREATED_TIME, curDate);
        values.put(TableDraftFileKey.LAST_UPDATE_TIME, curDate);
        values.put(TableDraftFileKey.BACKGROUND_CATEGORY_ID, rowFile.getBackgroundCategoryId());
        values.put(TableDraftFileKey.BACKGROUND_FILE_NAME, rowFile.getBackgroundFileName());
        values.put(TableDraftFileKey.IS_DELETED, rowFile.getIsDeleted());

        // SQLiteDatabase.insert returns the new rowid, which equals the given id here, or -1 when
        // the insert fails.
        long id = db.insert(TABLE_DRAFT_FILE, null, values);

        return id;
    }

    // Updating single file
    public static int updateIsDeletedColumn(SQLiteDatabase db, int fileId, int isDeleted) {
        // Only is_deleted changes; last_update_time is left alone, so flagging a draft does not
        // move it in getDraftFile's ordering.
        ContentValues values = new ContentValues();
        values.put(TableDraftFileKey.IS_DELETED, isDeleted);

        // updating row
        int result = db.update(TABLE_DRAFT_FILE, values, TableDraftFileKey.ID
                + " = ?", new String[]{"" + fileId});

        // Returns the number of rows updated, which is 0 when no draft has this id.
        return result;
    }

    /**
     * Replaces only the blob and stamps a new update time; category id, file name and is_deleted
     * keep their stored values.
     */
    public static int updateBackground(SQLiteDatabase db, int fileID, byte[] background_bytes) {
        ContentValues values = new ContentValues();

        Date tempDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
                Locale.US);
        String curDate = sdf.format(tempDate);
        values.put(TableDraftFileKey.BACKGROUND_BYTES, background_bytes);
        values.put(TableDraftFileKey.LAST_UPDATE_TIME, curDate);

        // updating row
        int result = db.update(TABLE_DRAFT_FILE, values, TableDraftFileKey.ID
                + " = ?", new String[]{"" + fileID});

        return result;

    }

    /**
     * Like the three-argument overload but also overwrites category id and file name; is_deleted
     * and created_time are untouched.
     */
    public static int updateBackground(SQLiteDatabase db, int fileID, int backgroundCategoryID, String backgroundFileName, byte[] background_bytes) {
        ContentValues values = new ContentValues();

        Date tempDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
                Locale.US);
        String curDate = sdf.format(tempDate);
        values.put(TableDraftFileKey.BACKGROUND_BYTES, background_bytes);
        values.put(TableDraftFileKey.LAST_UPDATE_TIME, curDate);
        values.put(TableDraftFileKey.BACKGROUND_CATEGORY_ID, backgroundCategoryID);
        values.put(TableDraftFileKey.BACKGROUND_FILE_NAME, backgroundFileName);

        // updating row
        int result = db.update(TABLE_DRAFT_FILE, values, TableDraftFileKey.ID
                + " = ?", new String[]{"" + fileID});

        return result;

    }

    /**
     * Writes every mutable column from the object with a fresh update time; created_time and id
     * are not changed.
     */
    public static int updateDraftFile(SQLiteDatabase db, TableDraftFile file) {
        ContentValues values = new ContentValues();

        Date tempDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
                Locale.US);
        String curDate = sdf.format(tempDate);
        values.put(TableDraftFileKey.BACKGROUND_BYTES, file.mBackgroundBytes);
        values.put(TableDraftFileKey.LAST_UPDATE_TIME, curDate);
        values.put(TableDraftFileKey.BACKGROUND_CATEGORY_ID, file.getBackgroundCategoryId());
        values.put(TableDraftFileKey.BACKGROUND_FILE_NAME, file.getBackgroundFileName());
        values.put(TableDraftFileKey.IS_DELETED, file.getIsDeleted());

        // updating row
        int result = db.update(TABLE_DRAFT_FILE, values, TableDraftFileKey.ID
                + " = ?", new String[]{"" + file.mId});

        return result;

    }

    /**
     * Same columns as updateDraftFile, but the object's own mLastUpdateTime is written back
     * instead of the current time, so the stored ordering time comes from the object; if that
     * field was never set, the column becomes NULL.
     */
    public static int backupDraftFile(SQLiteDatabase db, TableDraftFile file) {
        ContentValues values = new ContentValues();

        values.put(TableDraftFileKey.BACKGROUND_BYTES, file.mBackgroundBytes);
        values.put(TableDraftFileKey.LAST_UPDATE_TIME, file.mLastUpdateTime);
        values.put(TableDraftFileKey.BACKGROUND_CATEGORY_ID, file.getBackgroundCategoryId());
        values.put(TableDraftFileKey.BACKGROUND_FILE_NAME, file.getBackgroundFileName());
        values.put(TableDraftFileKey.IS_DELETED, file.getIsDeleted());

        // updating row
        int result = db.update(TABLE_DRAFT_FILE, values, TableDraftFileKey.ID
                + " = ?", new String[]{"" + file.mId});

        return result;

    }

    // Deleting single file
    public static int deleteDraftFile(SQLiteDatabase db, int fileId) {
        int result = 0;
        // Id 0 is skipped entirely, so nothing is deleted and 0 is returned.
        if (fileId != 0) {
            // Child rows are removed before the draft row itself; the result counts only rows
            // deleted from draft_file, so 1 or 0.
            TableItem.deleteAllItemsOfFile(db, fileId);
            TablePhoto.deleteAllPhotosOfFile(db, fileId);
            TableText.deleteAllTextsOfFile(db, fileId);

            result = db.delete(TABLE_DRAFT_FILE, TableDraftFileKey.ID
                    + " = ?", new String[]{"" + fileId});
        }

        return result;
    }

    /**
     * Returns the draft with this id, or null when none exists; created and last update times are
     * not loaded into the object.
     */
    public static TableDraftFile getFileByID(SQLiteDatabase db, int fileId) {
        String selectQuery = "SELECT * FROM " + TABLE_DRAFT_FILE + " WHERE "
                + TableDraftFileKey.ID + "=" + fileId + " LIMIT 1";

        Cursor cursor = db.rawQuery(selectQuery, null);

        TableDraftFile file = null;
        if (cursor.moveToFirst()) {
            file = new TableDraftFile();
            file.setId(fileId);

            // Reading the blob through this cursor can throw, and the catch below then reloads the
            // scalar columns without it.
            try {

                file.setBackgroundBytes(cursor.getBlob(cursor
                        .getColumnIndex(TableDraftFileKey.BACKGROUND_BYTES)));
                file.setBackgroundCategoryId(cursor
                        .getInt(cursor
                                .getColumnIndex(TableDraftFileKey.BACKGROUND_CATEGORY_ID)));
                file.setBackgroundFileName(cursor
                        .getString(cursor
                                .getColumnIndex(TableDraftFileKey.BACKGROUND_FILE_NAME)));
                file.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableDraftFileKey.IS_DELETED)));

            } catch (Exception e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
                // Retry without the background blob, then load the blob separately
                String query2 = String.format(Locale.US,
                        "SELECT %s, %s, %s FROM %s WHERE %s=" + "%d" + " LIMIT 1",
                        TableDraftFileKey.BACKGROUND_CATEGORY_ID,
                        TableDraftFileKey.BACKGROUND_FILE_NAME,
                        TableDraftFileKey.IS_DELETED,
                        TABLE_DRAFT_FILE,
                        TableDraftFileKey.ID,
                        fileId);
                // This query leaves out background_bytes, so reading it avoids the blob that made
                // the first read fail.
                Cursor cur = db.rawQuery(query2, null);

                if (cur.moveToFirst()) {

                    file.setBackgroundCategoryId(cur
                            .getInt(cur
                                    .getColumnIndex(TableDraftFileKey.BACKGROUND_CATEGORY_ID)));
                    file.setBackgroundFileName(cur
                            .getString(cur
                                    .getColumnIndex(TableDraftFileKey.BACKGROUND_FILE_NAME)));
                    file.setIsDeleted(cur.getInt(cur.getColumnIndex(TableDraftFileKey.IS_DELETED)));
                    // The blob comes from the chunked reader in this class, which does not depend
                    // on the whole blob fitting into one cursor read.
                    file.setBackgroundBytes(getBackgroundBytesById(db, fileId));
                }

                cur.close();
            }
        }

        cursor.close();
        return file;
    }

    /**
     * Returns the blob of draft fileId, trying a single read first and then falling back to
     * reading it in pieces of at most MAX_BYTE_COUNTER bytes.
     */
    public static byte[] getBackgroundBytesById(SQLiteDatabase db, int fileId) {
        // Chunk size for the substr fallback; each piece is read in its own query.
        final int MAX_BYTE_COUNTER = 1000000;
        byte[] bytes = null;

        String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=" + "%d", TableDraftFileKey.BACKGROUND_BYTES, TABLE_DRAFT_FILE,
                TableDraftFileKey.ID, fileId);
        Cursor cur = db.rawQuery(query, null);
        // Both the null check and the column count guard the getBlob call; if either fails, the
        // method goes on to the length query.
        if (cur != null && cur.getColumnCount() != 0) {

            if (cur.moveToFirst()) {
                try {
                    // On success this closes the cursor and returns at once.
                    bytes = cur.getBlob(
                            cur.getColumnIndex(TableDraftFileKey.BACKGROUND_BYTES));

                    // The early return skips the chunked path entirely when the whole blob can be
                    // read in one go.
                    cur.close();
                    return bytes;

                } catch (Exception e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            }

            cur.close();
        }

        // currIndex starts at 1 because SQLite substr positions are 1-based.
        int length = 0;
        int currIndex = 1;

        // length() of a BLOB is its byte count, which sizes the output array before any chunk is
        // read.
        query = String.format(Locale.US, "SELECT length(%s) FROM %s WHERE %s=" + "%d", TableDraftFileKey.BACKGROUND_BYTES, TABLE_DRAFT_FILE,
                TableDraftFileKey.ID, fileId);
        cur = db.rawQuery(query, null);
        if (cur != null && cur.getColumnCount() != 0) {

            if (cur.moveToFirst()) {
                // The column is looked up by the literal expression text, since the query gives it
                // no alias and SQLite names such a column after its text.
                length = cur.getInt(cur
                        .getColumnIndex("length(" + TableDraftFileKey.BACKGROUND_BYTES + ")"));

                ALog.e("length", "" + length);
            }

            cur.close();
        }

        // If no row matched, length stays 0 and an empty array is returned rather than null.
        bytes = new byte[length];

        // Read the blob in chunks to stay within the cursor window size
        while (currIndex <= length) {
            // Example: for a 2,500,000-byte blob the loop reads substr at 1, 1000001 and 2000001,
            // and the last piece holds 500,000 bytes.
            String columnName = String.format(Locale.US, "substr(%s,%d,%d)", TableDraftFileKey.BACKGROUND_BYTES, currIndex, MAX_BYTE_COUNTER);

            query = String.format(Locale.US, "SELECT " + columnName + " FROM %s WHERE %s=" + "%d", TABLE_DRAFT_FILE,
                    TableDraftFileKey.ID, fileId);
            cur = db.rawQuery(query, null);
            if (cur != null && cur.getColumnCount() != 0) {

                if (cur.moveToFirst()) {

                    byte[] byte1 = cur.getBlob(
                            cur.getColumnIndex(columnName));

                    ALog.e("byte1.length", "" + byte1.length);

                    // Copy offset is currIndex - 1 to turn SQLite's 1-based position into a
                    // 0-based array index, and byte1.length is used because the last piece may be
                    // shorter than MAX_BYTE_COUNTER.
                    System.arraycopy(byte1, 0, bytes, currIndex - 1, byte1.length);

                    // In the 2,500,000-byte example, currIndex goes from 2000001 to 3000001, which
                    // is above length and ends the loop.
                    currIndex += MAX_BYTE_COUNTER;
                }

                cur.close();
            }
        }

        ALog.e("bytes.length", "" + bytes.length);

        return bytes;
    }

    // Getting All file
    public static ArrayList<TableDraftFile> getAllDraftFile(SQLiteDatabase db) {
        // The blob column is left out of this query, so each row's blob is loaded by a separate
        // getBackgroundBytesById call, which runs at least one more query per row.
        String query = String.format("SELECT %s, %s, %s, %s FROM %s", TableDraftFileKey.ID,
                TableDraftFileKey.BACKGROUND_CATEGORY_ID,
                TableDraftFileKey.BACKGROUND_FILE_NAME,
                TableDraftFileKey.IS_DELETED,
                TABLE_DRAFT_FILE);

        Cursor cur = db.rawQuery(query, null);

        // An empty table yields an empty list, never null; created and last update times are not
        // loaded.
        ArrayList<TableDraftFile> fileList = new ArrayList<TableDraftFile>();
        // looping through all rows and adding to list
        if (cur.moveToFirst()) {
            do {
                TableDraftFile file = new TableDraftFile();
                file.setId(cur.getInt(cur
                        .getColumnIndex(TableDraftFileKey.ID)));
                file.setBackgroundBytes(getBackgroundBytesById(db, file.getId()));
                file.setBackgroundCategoryId(cur
                        .getInt(cur
                                .getColumnIndex(TableDraftFileKey.BACKGROUND_CATEGORY_ID)));
                file.setBackgroundFileName(cur
                        .getString(cur
                                .getColumnIndex(TableDraftFileKey.BACKGROUND_FILE_NAME)));
                file.setIsDeleted(cur.getInt(cur.getColumnIndex(TableDraftFileKey.IS_DELETED)));
                fileList.add(file);
            } while (cur.moveToNext());
        }
        cur.close();

        return fileList;
    }

    /**
     * Returns the draft with the greatest last_update_time string, or null when the table is
     * empty.
     */
    public static TableDraftFile getDraftFile(SQLiteDatabase db) {
        TableDraftFile tdf = new TableDraftFile();

        Cursor cur = db.rawQuery("SELECT * FROM draft_file " + " ORDER BY " + TableDraftFileKey.LAST_UPDATE_TIME
                + " DESC " + " limit 1", null);
        try {
            if (cur.moveToFirst()) {

                tdf.setId(cur.getInt(cur.getColumnIndex(TableDraftFileKey.ID)));
                tdf.setBackgroundBytes(cur.getBlob(cur.getColumnIndex(TableDraftFileKey.BACKGROUND_BYTES)));
                tdf.setCreatedTime(cur.getString(cur.getColumnIndex(TableDraftFileKey.CREATED_TIME)));
                tdf.setLastUpdateTime(cur.getString(cur.getColumnIndex(TableDraftFileKey.LAST_UPDATE_TIME)));
                tdf.setBackgroundCategoryId(cur.getInt(cur.getColumnIndex(TableDraftFileKey.BACKGROUND_CATEGORY_ID)));
                tdf.setBackgroundFileName(cur.getString(cur.getColumnIndex(TableDraftFileKey.BACKGROUND_FILE_NAME)));
                tdf.setIsDeleted(cur.getInt(cur.getColumnIndex(TableDraftFileKey.IS_DELETED)));
            } else {
                // tdf becomes null only on this branch; in the catch path it stays a fresh object
                // even if the retries find no row.
                tdf = null;
            }
        } catch (Exception e) {
            // The retry is split in two: scalar columns first, then the blob alone, so a blob that
            // cannot be read does not block the other fields.
            ALog.e("TAG", "ERROR = " + e.getMessage());

            Cursor cur2 = null;
            String buildSQL2 = "SELECT id , created_time , last_update_time, background_category_id, background_file_name, is_deleted FROM "
                    + TABLE_DRAFT_FILE + " ORDER BY " + TableDraftFileKey.LAST_UPDATE_TIME + " DESC " + " limit 1";
            try {
                cur2 = db.rawQuery(buildSQL2, null);

                if (cur2.moveToFirst()) {
                    tdf.setId(cur2.getInt(cur2.getColumnIndex(TableDraftFileKey.ID)));
                    tdf.setCreatedTime(cur2.getString(cur2.getColumnIndex(TableDraftFileKey.CREATED_TIME)));
                    tdf.setLastUpdateTime(cur2.getString(cur2.getColumnIndex(TableDraftFileKey.LAST_UPDATE_TIME)));
                    tdf.setBackgroundCategoryId(cur2.getInt(cur2.getColumnIndex(TableDraftFileKey.BACKGROUND_CATEGORY_ID)));
                    tdf.setBackgroundFileName(cur2.getString(cur2.getColumnIndex(TableDraftFileKey.BACKGROUND_FILE_NAME)));
                    tdf.setIsDeleted(cur2.getInt(cur2.getColumnIndex(TableDraftFileKey.IS_DELETED)));
                }
            } catch (Exception e1) {
                ALog.e("TAG", "ERROR = " + e.getMessage());

            } finally {
                if (cur2 != null) {
                    cur2.close();
                }
            }

            Cursor cur3 = null;
            String buildSQL3 = "SELECT background_bytes FROM " + TABLE_DRAFT_FILE + " ORDER BY "
                    + TableDraftFileKey.LAST_UPDATE_TIME + " DESC " + " limit 1";
            try {
                // Uses the same ordering as the first query, so it targets the same most recent
                // row as cur2 did.
                cur3 = db.rawQuery(buildSQL3, null);

                if (cur3.moveToFirst()) {
                    tdf.setBackgroundBytes(cur3.getBlob(cur3.getColumnIndex(TableDraftFileKey.BACKGROUND_BYTES)));
                }
            } catch (Exception e2) {
                ALog.e("TAG", "ERROR = " + e2.getMessage());
                // The chunked reader is keyed by the id read in cur2; if that read failed too,
                // tdf's id is still 0.
                tdf.setBackgroundBytes(getBackgroundBytesById(db, tdf.getId()));

            } finally {
                if (cur3 != null) {
                    cur3.close();
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        // The outer finally closes cur on every path, after the nested retries have closed their
        // own cursors.
        return tdf;
    }

    /**
     * Returns the id of whichever row the unordered LIMIT 1 query yields first, or 0 when
     * draft_file is empty; the full row is loaded into tdf but only its id is used.
     */
    public static int getMinIdOfDraftFiles(SQLiteDatabase db) {

        TableDraftFile tdf = new TableDraftFile();
        int minId = 0;

        // There is no ORDER BY or min() here, so the row chosen is the one SQLite returns first.
        Cursor cur = db.rawQuery("SELECT * FROM " + TABLE_DRAFT_FILE
                + " limit 1", null);
        try {
            if (cur.moveToFirst()) {

                tdf.setId(cur.getInt(cur.getColumnIndex(TableDraftFileKey.ID)));
                tdf.setBackgroundBytes(cur.getBlob(cur.getColumnIndex(TableDraftFileKey.BACKGROUND_BYTES)));
                tdf.setCreatedTime(cur.getString(cur.getColumnIndex(TableDraftFileKey.CREATED_TIME)));
                tdf.setLastUpdateTime(cur.getString(cur.getColumnIndex(TableDraftFileKey.LAST_UPDATE_TIME)));
                tdf.setBackgroundCategoryId(cur.getInt(cur.getColumnIndex(TableDraftFileKey.BACKGROUND_CATEGORY_ID)));
                tdf.setBackgroundFileName(cur.getString(cur.getColumnIndex(TableDraftFileKey.BACKGROUND_FILE_NAME)));
                tdf.setIsDeleted(cur.getInt(cur.getColumnIndex(TableDraftFileKey.IS_DELETED)));
            } else {
                // A null tdf is what makes an empty table return 0, which the draft creators turn
                // into id -2.
                tdf = null;
            }
        } catch (Exception e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());

            Cursor cur2 = null;
            String buildSQL2 = "SELECT id , created_time , last_update_time, background_category_id, background_file_name, is_deleted FROM "
                    + TABLE_DRAFT_FILE + " limit 1";
            try {
                cur2 = db.rawQuery(buildSQL2, null);

                if (cur2.moveToFirst()) {
                    tdf.setId(cur2.getInt(cur2.getColumnIndex(TableDraftFileKey.ID)));
                    tdf.setCreatedTime(cur2.getString(cur2.getColumnIndex(TableDraftFileKey.CREATED_TIME)));
                    tdf.setLastUpdateTime(cur2.getString(cur2.getColumnIndex(TableDraftFileKey.LAST_UPDATE_TIME)));
                    tdf.setBackgroundCategoryId(cur2.getInt(cur2.getColumnIndex(TableDraftFileKey.BACKGROUND_CATEGORY_ID)));
                    tdf.setBackgroundFileName(cur2.getString(cur2.getColumnIndex(TableDraftFileKey.BACKGROUND_FILE_NAME)));
                    tdf.setIsDeleted(cur2.getInt(cur2.getColumnIndex(TableDraftFileKey.IS_DELETED)));
                }
            } catch (Exception e1) {
                ALog.e("TAG", "ERROR = " + e.getMessage());

            } finally {
                if (cur2 != null) {
                    cur2.close();
                }
            }

            Cursor cur3 = null;
            String buildSQL3 = "SELECT background_bytes FROM " + TABLE_DRAFT_FILE + " limit 1";
            try {
                cur3 = db.rawQuery(buildSQL3, null);

                if (cur3.moveToFirst()) {
                    tdf.setBackgroundBytes(cur3.getBlob(cur3.getColumnIndex(TableDraftFileKey.BACKGROUND_BYTES)));
                }
            } catch (Exception e2) {
                ALog.e("TAG", "ERROR = " + e.getMessage());

            } finally {
                if (cur3 != null) {
                    cur3.close();
                }
            }

        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        // On the catch path tdf is never null, so a failed retry still returns 0 from its unset
        // id.
        if (tdf != null) {
            minId = tdf.mId;
        }

        return minId;
    }

    /**
     * Uses SQL min(id) instead: if the smallest id is negative the result is one below it,
     * otherwise -2.
     */
    public static int getNextDraftFileId(SQLiteDatabase db) {
        int nextId = -2;
        Cursor cur = db.rawQuery("SELECT min(" + TableDraftFileKey.ID + ") as min_id FROM " + TABLE_DRAFT_FILE
                + " limit 1", null);

        if (cur.moveToFirst()) {
            int curMinId = cur.getInt(cur.getColumnIndex("min_id"));
            // Example: min -5 gives -6, while a min of 0 or 3 leaves nextId at -2.
            if (curMinId < 0) nextId = curMinId - 1;
        }

        cur.close();

        return nextId;
    }

    public static String getCreateTimeOfFile(SQLiteDatabase db, int file_draft_id) {

        // The id is compared with a quoted literal; SQLite applies the INTEGER column's numeric
        // affinity to that literal, so '5' matches id 5.
        String selectQuery = "SELECT " + TableDraftFileKey.CREATED_TIME
                + " FROM " + TABLE_DRAFT_FILE + " WHERE "
                + TableDraftFileKey.ID + "=" + "'" + file_draft_id + "'";

        Cursor cursor = db.rawQuery(selectQuery, null);

        String createTime = null;

        if (cursor.moveToFirst()) {
            createTime = cursor
                    .getString(cursor
                            .getColumnIndex(TableDraftFileKey.CREATED_TIME));
        }

        // Returns null when no draft has this id.
        cursor.close();
        return createTime;
    }

    public void setIsDeleted(int param) {
        mIsDeleted = param;
    }

    public int getIsDeleted() {
        return mIsDeleted;
    }

    public void setBackgroundFileName(String param) {
        mBackgroundFileName = param;
    }

    public String getBackgroundFileName() {
        return mBackgroundFileName;
    }

    public void setBackgroundCategoryId(int param) {
        mBackgroundCategoryId = param;
    }

    public int getBackgroundCategoryId() {
        return mBackgroundCategoryId;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    /**
     * Returns the stored array itself, so changes to it by the caller are seen by this object too.
     */
    public byte[] getBackgroundBytes() {
        return mBackgroundBytes;
    }

    public void setBackgroundBytes(byte[] backgroundBytes) {
        this.mBackgroundBytes = backgroundBytes;
    }

    public String getCreatedTime() {
        return mCreatedTime;
    }

    public void setCreatedTime(String createdTime) {
        this.mCreatedTime = createdTime;
    }

    public String getLastUpdateTime() {
        return mLastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.mLastUpdateTime = lastUpdateTime;
    }

}
